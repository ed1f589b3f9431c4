/*
 * Builds a list row that inflates its item layout once, keeps it as its only child, and shows a
 * card's name; setCard can be called again to rebind the row to another card.
 */
package com.oblavo.android.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblavo.android.R;
import com.oblavo.android.model.Card;
import com.oblavo.android.util.Text;

public class ReorderListViewItem extends LinearLayout implements ListViewItem {

	private View child;

	public ReorderListViewItem(Context context, Card card) {
		super(context);
		final View child_tmp = LayoutInflater.from(getContext()).
				inflate(R.layout.reorderlistitem, null);
		setChild(child_tmp);
		addView(child_tmp); 
		// Runs last because setCard finds the title view through the stored child.
		setCard(card);
	}

	@Override
	public void setCard(Card card) {
		final TextView titleText = (TextView) getChild().findViewById(R.id.merchantNameText);
			
		// A non-empty title is shown; a title that is null or "" falls back to the merchant name.
		// The card itself must not be null.
		if (!Text.isNullOrEmpty(card.getTitle())) {
			titleText.setText(card.getTitle());
		} else {
			titleText.setText(card.getMerchant());
		}			
	}

	private View getChild() {
		return child;
	}

	private void setChild(View v) {
		child = v;
	}
}
