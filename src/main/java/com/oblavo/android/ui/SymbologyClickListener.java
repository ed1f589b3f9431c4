/*
 * Starts EditSymbologyActivity for a result under request code 2. It passes the barcode, merchant,
 * inverted and scanned flags, symbology and Codabar start and end characters as extras.
 */
package com.oblavo.android.ui;

import android.content.Intent;
import android.view.View;

class SymbologyClickListener implements View.OnClickListener
{
	final EditCardActivity activity;
	
	SymbologyClickListener(EditCardActivity a)
	{
		activity = a;
	}
	
	@Override
	public void onClick(View v)
	{
		Intent symbologyIntent = new Intent(activity, EditSymbologyActivity.class);
		symbologyIntent.putExtra("bardcode", activity.barcode);
		symbologyIntent.putExtra("merchant", activity.card.getMerchant());
		symbologyIntent.putExtra("inverted", activity.inverted);
		symbologyIntent.putExtra("scanned", activity.scanned);
		// A scanned card sends the symbology captured by the scanner; otherwise it sends the
		// symbology the user chose.
		if(activity.scanned)
			symbologyIntent.putExtra("symbology", activity.scannedSymbology);
		else
			symbologyIntent.putExtra("symbology", activity.symbology);
		symbologyIntent.putExtra("codabar_start", activity.codabarStart);
		symbologyIntent.putExtra("codabar_end", activity.codabarEnd);

		activity.startActivityForResult(symbologyIntent, 2);
	}
}
