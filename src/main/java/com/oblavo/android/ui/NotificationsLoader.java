package com.oblavo.android.ui;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.oblavo.android.model.Offer;
import com.oblavo.android.service.deals.DealRepository;

import java.util.ArrayList;

/**
 * Loads the notification deals that are not hidden.
 */
class NotificationsLoader extends AsyncTaskLoader<ArrayList<Offer>> {
	private final DealRepository offerStore;

	NotificationsLoader(Context context, DealRepository offerStore) {
		super(context);
		this.offerStore = offerStore;
	}

	@Override
	protected void onStartLoading() {
		forceLoad();
	}

	@Override
	public ArrayList<Offer> loadInBackground() {
		return offerStore.getNotifiableDeals();
	}
}
