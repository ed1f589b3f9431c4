/*
 * Lets a list row view be bound to a Card.
 */
package com.oblavo.android.widgets;

import com.oblavo.android.model.Card;

public interface ListViewItem {
	public void setCard(Card card);
}
