/*
 * Dialog button handler that starts ScannerActivity with request code 1200 from the host activity,
 * so the result reaches the activity rather than the fragment. It then dismisses the dialog.
 */
package com.oblavo.android.ui;

import android.content.DialogInterface;
import android.content.Intent;

import com.melvevex.ui.ScannerActivity;

class ScanDialogClickListener implements DialogInterface.OnClickListener
{
	final EditBarcodeFragment fragment;
	
	ScanDialogClickListener(EditBarcodeFragment fragment)
	{
		this.fragment = fragment;
	}
	
	@Override
	public void onClick(DialogInterface dialogInterface, int i)
	{
		Intent intent = new Intent(fragment.getActivity(), ScannerActivity.class);
		fragment.getActivity().startActivityForResult(intent, 1200);
		fragment.dismiss();
	}
}
