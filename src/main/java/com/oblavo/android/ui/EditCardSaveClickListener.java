/*
 * Click handler that asks the edit card activity to save the card.
 */
package com.oblavo.android.ui;

import android.view.View;

class EditCardSaveClickListener implements View.OnClickListener {

	final EditCardActivity activity;
	
	EditCardSaveClickListener(EditCardActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v) {
		activity.saveCard();
	}
}
