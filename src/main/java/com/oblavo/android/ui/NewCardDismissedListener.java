/*
 * On a positive-click event, ends the new-card wizard by calling finishWizard with false; the
 * event's contents are never examined.
 */
package com.oblavo.android.ui;

import com.melvevex.ui.PositiveClickEvent;

import roboguice.event.EventListener;

class NewCardDismissedListener implements EventListener {
	final NewCardActivity newCardActivity;
	
	NewCardDismissedListener(NewCardActivity newCardActivity) {
		this.newCardActivity = newCardActivity;
	}
	
	@Override
	public void onEvent(Object event) {
		handleDismissed((PositiveClickEvent) event);
	}
	
	public void handleDismissed(PositiveClickEvent dismissEvent) {
		NewCardActivity.finishWizard(newCardActivity, false);
	}
}
