/*
 * Handles a MerchantEvent in the new-card wizard. It looks up the merchant by id and, when the
 * merchant has an image URL, offers a quick-add dialog tagged MerchantQuickAdd; otherwise it just
 * selects the merchant.
 */
package com.oblavo.android.ui;

import com.oblavo.android.R;
import com.oblavo.android.model.Store;
import com.melvevex.ui.AlertDialogFragmentBuilder;

import roboguice.event.EventListener;

class MerchantQuickAddListener implements EventListener {
	final NewCardActivity newCardActivity;
	
	MerchantQuickAddListener(NewCardActivity newCardActivity) {
		this.newCardActivity = newCardActivity;
	}

	@Override
	public void onEvent(Object event) {
		handleMerchantQuickAdd((MerchantEvent) event);
	}
	
	public void handleMerchantQuickAdd(final MerchantEvent merchantEvent) {
		Store merchant = newCardActivity.merchantService.findMerchant(merchantEvent.getMerchantId());
		// An unknown id (null merchant) or a merchant without an image URL falls through to plain
		// selection, so the dialog appears only for known merchants that have an image.
		if (merchant != null && merchant.hasImageUrl()) {
			AlertDialogFragmentBuilder dialogBuilder = new AlertDialogFragmentBuilder();
			dialogBuilder.setMessageId(R.string.merchant_quick_add_message);
			dialogBuilder.setPositiveTextId(R.string.merchant_quick_add_positive);
			dialogBuilder.setNegativeTextId(android.R.string.cancel);
			dialogBuilder.show(newCardActivity, "MerchantQuickAdd");
		} else {
			newCardActivity.merchantSelector.selectMerchant(merchantEvent.getMerchantId());
		}
	}
}
