/*
 * Opens ScannerActivity from the fragment with request code 1200, so the result is delivered to
 * the fragment's onActivityResult rather than the activity's.
 */
package com.oblavo.android.ui;

import android.content.Intent;
import android.view.View;

import com.melvevex.ui.ScannerActivity;

class BarcodeScanButtonListener implements View.OnClickListener
{
	final EditBarcodeFragment fragment;
	
	BarcodeScanButtonListener(EditBarcodeFragment fragment)
	{
		this.fragment = fragment;
	}
	
	@Override
	public void onClick(View view)
	{
		Intent intent = new Intent(fragment.getActivity(), ScannerActivity.class);
		fragment.startActivityForResult(intent, 1200);
	}
}
