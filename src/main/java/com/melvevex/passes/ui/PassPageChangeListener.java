package com.melvevex.passes.ui;

import android.support.v4.view.ViewPager;

class PassPageChangeListener implements ViewPager.OnPageChangeListener {
	final PassContainerFragment fragment;

	PassPageChangeListener(PassContainerFragment fragment) {
		super();
		this.fragment = fragment;
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageSelected(int position) {
		// Only page selection matters; the scroll callbacks stay empty. The preferences get the
		// adapter's description of the new position.
		fragment.passPreferences.onPassSelected(fragment.adapter.describePass(position));
	}
}
