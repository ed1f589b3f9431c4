/*
 * Copies the fragment's barcode into its text field, then updates the field's input type for the
 * current symbology.
 */
package com.oblavo.android.ui;

class BarcodeTextSetter implements Runnable
{
	final EditBarcodeFragment fragment;
	
	BarcodeTextSetter(EditBarcodeFragment fragment)
	{
		this.fragment = fragment;
	}
	
	@Override
	public void run()
	{
		fragment.barcodeText.setText(fragment.barcode);
		fragment.updateInputType(fragment.symbology);
	}
	
	
}
