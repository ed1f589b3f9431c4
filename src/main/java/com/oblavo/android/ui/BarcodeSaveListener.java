/*
 * Dialog button handler that fires a ScanResult through the fragment's event manager. The result
 * is built from the fragment's current barcode, symbology, codabar start and end, and scanned
 * flag.
 */
package com.oblavo.android.ui;

import android.content.DialogInterface;

class BarcodeSaveListener implements DialogInterface.OnClickListener
{
	final EditBarcodeFragment fragment;
	
	BarcodeSaveListener(EditBarcodeFragment fragment)
	{
		this.fragment = fragment;
	}
	
	@Override
	public void onClick(DialogInterface dialogInterface, int i)
	{
		fragment.eventManager.fire(new ScanResult(fragment.barcode, fragment.symbology, fragment.codabarStart,
				fragment.codabarEnd, fragment.isScanned));
	}
}
