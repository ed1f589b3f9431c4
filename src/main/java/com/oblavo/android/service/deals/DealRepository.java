/*
 * Declares the deal operations offered to the rest of the app: saving, hiding, marking viewed,
 * redeeming, finding and purging deals, plus loading a deal's banner image.
 */
package com.oblavo.android.service.deals;

import android.graphics.Bitmap;

import com.oblavo.android.model.Offer;

import java.util.ArrayList;

public interface DealRepository {
	void saveDeal(Offer offer);

	void hideDeal(String offerId);

	void hideDeals(String[] offerIds);

	void purgeExpired();

	void markViewed(String dealId);

	Offer findDeal(String offerId);

	boolean redeemDeal(Offer offer);

	ArrayList<Offer> findDealsByMerchant(String merchantName);

	Bitmap getBanner(Offer offer);

	ArrayList<Offer> getNotifiableDeals();

	void deleteAll();

	int countUnviewedNotifications();
}
