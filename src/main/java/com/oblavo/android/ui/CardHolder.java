/*
 * Immutable wrapper around a single Card2, received by CardSavedListener as an event.
 */
package com.oblavo.android.ui;

import com.oblavo.android.model.Card2;

public class CardHolder {
	/** The card */
	private final Card2 card;

	public CardHolder(Card2 card) {
		this.card = card;
	}
}
