/*
 * Flips the clicked checked text view and copies its new state into barcodeDisplayed. It then
 * rebuilds the barcode rows and marks the card as modified.
 */
package com.oblavo.android.ui;

import android.view.View;
import android.widget.CheckedTextView;

class InvertToggleClickListener implements View.OnClickListener
{
	final EditCardActivity activity;
	
	InvertToggleClickListener(EditCardActivity a)
	{
		activity = a;
	}
	
	@Override
	public void onClick(View v)
	{
		CheckedTextView tv = (CheckedTextView)v;
		tv.toggle();
		
		activity.barcodeDisplayed = tv.isChecked();
		activity.updateBarcodeRows();
		activity.modified = true;
	}
}
