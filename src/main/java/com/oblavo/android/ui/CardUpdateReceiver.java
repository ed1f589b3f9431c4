package com.oblavo.android.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.oblavo.android.model.Card2;

class CardUpdateReceiver extends BroadcastReceiver {
	final CardDetailsFragment cardDetailsFragment;
	
	CardUpdateReceiver(CardDetailsFragment cardDetailsFragment)
	{
		this.cardDetailsFragment = cardDetailsFragment;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.hasExtra("card")) {
			final Card2 card = (Card2) intent.getSerializableExtra("card");
			// Only a card whose id matches the displayed one replaces it. In that case cardUpdated
			// is set true.
			if (card != null && card.getCardId() == cardDetailsFragment.card.getCardId()) {
				cardDetailsFragment.card = card;
				cardDetailsFragment.cardUpdated = true;
			}
		}
	}
}
