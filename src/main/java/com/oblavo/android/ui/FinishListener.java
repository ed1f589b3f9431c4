/*
 * Closes the NewCardActivity when a CardHolder event arrives; the event is cast, but its card is
 * never read.
 */
package com.oblavo.android.ui;

import roboguice.event.EventListener;

class FinishListener implements EventListener {
	final NewCardActivity newCardActivity;
	
	FinishListener(NewCardActivity newCardActivity) {
		this.newCardActivity = newCardActivity;
	}
	
	@Override
	public void onEvent(Object event) {
		handleFinish((CardHolder) event);
	}
	
	public void handleFinish(CardHolder card) {
		newCardActivity.finish();
	}
}
