/*
 * Keeps the fragment's barcode field in step with the text box by copying the full text after
 * every edit. The other two callbacks do nothing.
 */
package com.oblavo.android.ui;

import android.text.Editable;
import android.text.TextWatcher;

class BarcodeTextWatcher implements TextWatcher
{
	final EditBarcodeFragment fragment;
	
	BarcodeTextWatcher(EditBarcodeFragment fragment)
	{
		this.fragment = fragment;
	}
	
	@Override
	public void onTextChanged(CharSequence sequence, int i, int i1, int i2)
	{
	}
	
	@Override
	public void beforeTextChanged(CharSequence sequence, int i, int i1, int i2)
	{
	}
	
	@Override
	public void afterTextChanged(Editable editable)
	{
		fragment.barcode = editable.toString();
	}
}
