/*
 * Deletes the selected notifications from the list. It collects each selected offer and its
 * identifier, removes those offers from the adapter, hides them in the offer store by identifier,
 * and restarts the fragment's loader 0.
 */
package com.oblavo.android.ui;

import android.widget.ListView;

import com.oblavo.android.model.Offer;
import com.melvevex.ui.MultiChoiceCallback;

class NotificationSelectionCallback implements MultiChoiceCallback {
	final NotificationsListFragment fragment;
	
	NotificationSelectionCallback(NotificationsListFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public void onDeleteItems(ListView listView, int[] positions) {
		String[] codes = new String[positions.length];
		Offer[] offers = new Offer[positions.length];
		// Change notification is switched off so that the removals below end in a single
		// notifyDataSetChanged.
		fragment.adapter.setNotifyOnChange(false);
		int count = 0;
		// Every item is read by its position before any is removed, because removing first would
		// shift the positions that come after it.
		for (int i : positions) {
			Offer offer = fragment.adapter.getItem(i);
			codes[count] = offer.getIdentifier();
			offers[count] = offer;
			count++;
		}
		for (Offer offer : offers) {
			fragment.adapter.remove(offer);
		}
		fragment.adapter.notifyDataSetChanged();
		fragment.offerStore.hideDeals(codes);
		fragment.getLoaderManager().restartLoader(0, null, fragment);
	}

	@Override
	public boolean canSelect(int position) {
		return true;
	}
}
