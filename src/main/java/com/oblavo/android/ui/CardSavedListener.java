/*
 * Finishes the edit card activity when a CardHolder event arrives; the card inside the event is
 * not read.
 */
package com.oblavo.android.ui;

import roboguice.event.EventListener;

class CardSavedListener implements EventListener {
	
	final EditCardActivity activity;
	
	CardSavedListener(EditCardActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onEvent(Object event) {
		finishActivity((CardHolder) event);
	}
	
	public void finishActivity(CardHolder event) {
		activity.finish();
	}
}
