/*
 * Contract for storing, querying, redeeming and expiring deals and fetching their banner images;
 * DealsModule binds it to DealsServiceImpl as a singleton.
 */
package com.oblavo.android.service.deal;

import android.database.Cursor;
import android.graphics.Bitmap;

import com.oblavo.android.model.Card;
import com.oblavo.android.model.Deal;

public interface DealsService {

    void persistDeal(Deal deal);

    Bitmap getDealBanner(Deal deal);

    void deleteExpiredDeals();

    int getDealCountForCard(Card card);

    boolean markDealRedeemed(Deal deal);

    Deal getDeal(String dealIdentifier);

    Cursor getDealsForMerchantCursor(String merchantIdentifier);

    void markMerchantDealsRedeemed(String merchant);
}
