/*
 * Keeps the new-card wizard in step with its pager: each newly selected page moves the page
 * indicator to that position and then calls updateNavigation. Scroll callbacks are ignored.
 */
package com.oblavo.android.ui;

import android.support.v4.view.ViewPager;

class NewCardPageChangeListener implements ViewPager.OnPageChangeListener {
    final NewCardActivity newCardActivity;

    NewCardPageChangeListener(NewCardActivity newCardActivity) {
        this.newCardActivity = newCardActivity;
    }

    @Override
    public void onPageSelected(int position) {
        newCardActivity.pageIndicator.setCurrentPage(position);
        newCardActivity.updateNavigation();
    }

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}
}
