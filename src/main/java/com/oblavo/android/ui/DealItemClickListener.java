/*
 * Opens a tapped deal. Offers marked ExpireOnWeb open their link with an ACTION_VIEW intent, and
 * all others open OfferActivity with the offer as an extra. A deal shown analytics event is
 * recorded either way, before the activity starts.
 */
package com.oblavo.android.ui;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;

import com.oblavo.android.model.Offer;
import com.oblavo.android.service.AnalyticsTracker;

class DealItemClickListener implements AdapterView.OnItemClickListener {

	final DealsListFragment fragment;
	
	DealItemClickListener(DealsListFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// The adapter item must be an Offer, or the cast fails.
		Offer offer = (Offer) parent.getItemAtPosition(position);
		Intent intent;
		// A redemption code of "ExpireOnWeb" means the link is opened as a URI instead of
		// OfferActivity.
		if ("ExpireOnWeb".equals(offer.getRedemptionCode())) {
			intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(offer.getLink()));
		} else {
			intent = new Intent(fragment.getActivity(), OfferActivity.class);
			intent.putExtra("com.oblavo.android.ui.OfferActivity.Deal", offer);
		}
		AnalyticsTracker.trackDealShown(offer.getIdentifier(), 
				offer.getType(), offer.getMerchantName());
		fragment.startActivity(intent);
		
	}

}
