/*
 * Accepts UpdateEvent objects for the new-card activity; because handleUpdate has an empty body,
 * receiving one has no effect.
 */
package com.oblavo.android.ui;

import com.melvevex.ui.UpdateEvent;

import roboguice.event.EventListener;

class UpdateEventListener implements EventListener {
	final NewCardActivity newCardActivity;
	
	UpdateEventListener(NewCardActivity newCardActivity) {
		this.newCardActivity = newCardActivity;
	}

	@Override
	public void onEvent(Object event) {
		handleUpdate((UpdateEvent) event);
	}
	
	public void handleUpdate(UpdateEvent updateEvent) {
	}
}
