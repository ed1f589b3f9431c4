/*
 * Opens the barcode editing dialog from the card editor. It packs the merchant, barcode text,
 * scanned flag, symbology and Codabar start and end characters into fragment arguments, then shows
 * an EditBarcodeFragment.
 */
package com.oblavo.android.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

class BarcodeEditClickListener implements View.OnClickListener
{
	final EditCardActivity activity;
	
	BarcodeEditClickListener(EditCardActivity a)
	{
		activity = a;
	}
	
	@Override
	public void onClick(View v)
	{
		Bundle args = new Bundle(3);
		args.putString("merchant", activity.card.getMerchant());
		args.putString("barcode", activity.barcode);
		args.putBoolean("is_scanned", activity.scanned);
		
		// A scanned barcode passes the symbology captured by the scanner; a typed one passes the
		// symbology the user chose.
		if(activity.scanned)
			args.putString("symbology", activity.scannedSymbology);
		else
			args.putString("symbology", activity.symbology);

		args.putString("codabar_start", activity.codabarStart);
		args.putString("codabar_end", activity.codabarEnd);
		
		// The new fragment replaces any earlier one held in activity.barcodeFragment.
		activity.barcodeFragment = (EditBarcodeFragment)Fragment.instantiate(activity, EditBarcodeFragment.class.getName(), args);
		activity.barcodeFragment.show(activity.getSupportFragmentManager(), "EditBarcodeFragment");
	}
}
