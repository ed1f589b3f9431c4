/*
 * Moves the wizard pager forward one page, or finishes the wizard with true on the last page. With
 * 3 pages, a click on page 0 or 1 moves forward and a click on page 2 finishes.
 */
package com.oblavo.android.ui;

import android.view.View;
import android.view.View.OnClickListener;

class NextPageClickListener implements OnClickListener {
	final NewCardActivity newCardActivity;
	
	NextPageClickListener(NewCardActivity newCardActivity) {
		this.newCardActivity = newCardActivity;
	}

	@Override
	public void onClick(View view) {
		int current = newCardActivity.pager.getCurrentItem(); 
		if (current < newCardActivity.pagesAdapter.getCount() - 1) {
			newCardActivity.pager.setCurrentItem(current + 1);
		} else {
			NewCardActivity.finishWizard(newCardActivity, true);
		}
	}
}
