/*
 * Moves the wizard pager back one page; on the first page (index 0), a click does nothing.
 */
package com.oblavo.android.ui;

import android.view.View;
import android.view.View.OnClickListener;

class PreviousPageClickListener implements OnClickListener {
	final NewCardActivity newCardActivity;
	
	PreviousPageClickListener(NewCardActivity newCardActivity) {
		this.newCardActivity = newCardActivity;
	}

	@Override
	public void onClick(View v) {
		int current = newCardActivity.pager.getCurrentItem();
		if (current > 0) {
			newCardActivity.pager.setCurrentItem(current - 1);
		}	
	}
}
