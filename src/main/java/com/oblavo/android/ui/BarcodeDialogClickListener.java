/*
 * When the barcode dialog's button is clicked, draws the offer's barcode into the activity's image
 * view, swaps the barcode button for the barcode layout, and records the redemption in analytics.
 * Nothing changes on screen unless a bitmap was produced.
 */
package com.oblavo.android.ui;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.View;

import com.oblavo.android.service.AnalyticsTracker;

import roboguice.util.Ln;

class BarcodeDialogClickListener implements android.content.DialogInterface.OnClickListener {
	final OfferActivity offerActivity;
	
	BarcodeDialogClickListener(OfferActivity offerActivity) {
		this.offerActivity = offerActivity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Any exception while building the bitmap is logged, and the screen is left as it was.
		Bitmap bmp = null;
		try {
			bmp = offerActivity.createBarcodeBitmap();
		} catch (Exception e) {
			Ln.e("Error generating barcode image", e);
		}

		if (bmp != null) {
			offerActivity.barcodeShown = true;
			int bcHeight;
			int shortHeight;
			int defaultHeight;
			int height = offerActivity.getWindowManager().getDefaultDisplay().getHeight();
			int width = offerActivity.getWindowManager().getDefaultDisplay().getWidth();
			// At density 2.0 the default height is 370 px and the landscape height is 285 px; the
			// 85 is subtracted in raw pixels, after scaling.
			defaultHeight = (int) (185 * offerActivity.getResources().getDisplayMetrics().density);
			shortHeight = defaultHeight - 85;
			
			offerActivity.barcodeLayout.setVisibility(View.VISIBLE);
			offerActivity.barcodeButton.setVisibility(View.GONE);

			// Landscape displays get a shorter barcode
			if (width > height) {
				bcHeight = shortHeight;
			} else {
				bcHeight = defaultHeight;
			}

			// The barcode is stretched to the full display width without filtering.
			offerActivity.imageView.setImageBitmap(Bitmap.createScaledBitmap(bmp, width, bcHeight, false));

			// ExpireOnUse offers are redeemed as soon as their barcode is shown.
			if ("ExpireOnUse".equals(offerActivity.offer.getRedemptionCode())) {
				offerActivity.offersManager.redeemDeal(offerActivity.offer);
			}

			AnalyticsTracker.trackDealRedeemed(offerActivity.offer.getIdentifier(), offerActivity.offer.getType());
		}
	}
}
