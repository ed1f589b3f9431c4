/*
 * Forwards each ViewPager page selection to the owning TabbedPagerFragment so its tab follows a
 * swipe, and ignores scroll progress and scroll-state changes.
 */
package com.oblavo.android.ui;

import android.support.v4.view.ViewPager;

class PageChangeListener implements ViewPager.OnPageChangeListener {
    final TabbedPagerFragment fragment;

    PageChangeListener(TabbedPagerFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * A swipe selects the matching tab; the pager is already on the page.
     */
    @Override
    public void onPageSelected(int position) {
        fragment.selectPage(position, false);
    }

	/**
	 * Left empty on purpose, because only the final selection moves the tab.
	 */
	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}
}
