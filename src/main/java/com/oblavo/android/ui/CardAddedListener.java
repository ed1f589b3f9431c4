/*
 * On a CardHolder event, closes the OfferActivity and shows a short card-added toast; onEvent
 * casts the event, so it must be a CardHolder.
 */
package com.oblavo.android.ui;

import android.widget.Toast;

import com.oblavo.android.R;

import roboguice.event.EventListener;

class CardAddedListener implements EventListener {
	final OfferActivity offerActivity;
	
	CardAddedListener(OfferActivity offerActivity) {
		this.offerActivity = offerActivity;
	}
	
	@Override
	public void onEvent(Object event) {
		handleCardAdded((CardHolder) event);
	}

	public void handleCardAdded(CardHolder card) {
		offerActivity.finish();
		Toast.makeText(offerActivity, R.string.card_added, Toast.LENGTH_SHORT).show();
	}
}
