package com.oblavo.android.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblavo.android.R;
import com.oblavo.android.model.Card2;
import com.oblavo.android.model.Offer;
import com.oblavo.android.service.deals.DealRepository;
import com.oblavo.common.barcode.BarcodeGenerator;
import com.google.inject.Inject;

import roboguice.event.EventManager;
import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

/**
 * One offer: its title, text and banner, a button that draws the offer's barcode in the banner's
 * place, and one that opens the offer's link. The offer counts as viewed once shown; a card added
 * from here closes it.
 */
public class OfferActivity extends ActionBarBaseActivity2 {

	@InjectExtra("com.oblavo.android.ui.OfferActivity.Deal")
	Offer offer;

	@Inject
	DealRepository offersManager;

	@Inject
	private BarcodeGenerator barcodeGenerator;

	@Inject
	private EventManager eventManager;

	@InjectView(R.id.offer_image)
	ImageView imageView;

	@InjectView(R.id.offer_barcode_layout)
	View barcodeLayout;

	@InjectView(R.id.offer_barcode_button)
	View barcodeButton;

	@InjectView(R.id.offer_link_button)
	private Button linkButton;

	@InjectView(R.id.offer_description)
	private TextView descriptionText;

	boolean barcodeShown;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_offer);

		getSupportActionBar().setTitle(offer.getTitle());
		descriptionText.setText(offer.getDescription());

		// The barcode is the offer's number in its symbology; the link button carries the call to
		// action.
		if (TextUtils.isEmpty(offer.getBarcodeValue())) {
			barcodeButton.setVisibility(View.GONE);
		}
		if (TextUtils.isEmpty(offer.getLink())) {
			linkButton.setVisibility(View.GONE);
		} else if (!TextUtils.isEmpty(offer.getCallToAction())) {
			linkButton.setText(offer.getCallToAction());
		}

		eventManager.registerObserver(CardHolder.class, new CardAddedListener(this));
		new OfferBannerTask(this).execute();
		offersManager.markViewed(offer.getIdentifier());
	}

	/**
	 * The barcode button: asks first, since showing the barcode uses up a one-use offer.
	 */
	public void confirmBarcode(View view) {
		new AlertDialog.Builder(this)
				.setTitle(R.string.offer_barcode_title)
				.setMessage(R.string.offer_barcode_message)
				.setPositiveButton(R.string.show_barcode, new BarcodeDialogClickListener(this))
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	/**
	 * The link button: a "getcard:" link adds a card of the merchant it names, other links open.
	 */
	public void openLink(View view) {
		String link = offer.getLink();
		if (link.startsWith("getcard:")) {
			Card2 card = new Card2();
			card.setMerchant(link.substring("getcard:".length()));
			card.setTitle(card.getMerchant());
			new AddCardTask(this, card, false).execute();
		} else {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
		}
	}

	Bitmap createBarcodeBitmap() {
		return barcodeGenerator.renderBitmapWithOptions(offer.getMerchantName(), offer.getBarcodeValue(), offer.getSymbology(), false, null, null);
	}
}
