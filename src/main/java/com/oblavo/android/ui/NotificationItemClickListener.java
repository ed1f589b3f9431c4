/*
 * Opens a tapped notification. The row's offer is reloaded in full from the fragment's offer store
 * by its identifier and shown in the chosen target. The view is recorded in analytics before the
 * activity starts.
 */
package com.oblavo.android.ui;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;

import com.oblavo.android.model.Offer;
import com.oblavo.android.service.AnalyticsTracker;

class NotificationItemClickListener implements OnItemClickListener {
	final NotificationsListFragment fragment;
	
	NotificationItemClickListener(NotificationsListFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Offer notification = (Offer) parent.getItemAtPosition(position);
		// The redemption code, the link and the analytics fields are all read from the store's
		// copy, not from the list row object.
		Offer fullOffer = fragment.offerStore.findDeal(notification.getIdentifier());
		Intent intent = null;
		// ExpireOnWeb offers open their link as a URI in a viewer. All others open
		// OfferActivity with the offer.
		if ("ExpireOnWeb".equals(fullOffer.getRedemptionCode())) {
			intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(fullOffer.getLink()));
		} else {
			intent = new Intent(fragment.getActivity(), OfferActivity.class);
			intent.putExtra("com.oblavo.android.ui.OfferActivity.Deal", fullOffer);
		}
		AnalyticsTracker.trackDealShown(fullOffer.getIdentifier(), fullOffer.getType(), fullOffer.getMerchantName());
		fragment.startActivity(intent);
	}
}
