/*
 * Marks exactly one child dot as selected, so each dot's selected state can show which page is
 * current.
 */
package com.oblavo.android.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A row of dots, one child view per page; the dot of the current page is selected.
 */
public class PageIndicator extends LinearLayout {

	public PageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCurrentPage(int page) {
		for (int i = 0; i < getChildCount(); i++) {
			// A page outside 0..childCount-1 leaves every dot unselected.
			getChildAt(i).setSelected(i == page);
		}
	}
}
