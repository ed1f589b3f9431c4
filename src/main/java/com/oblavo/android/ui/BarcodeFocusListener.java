/*
 * Shows the soft keyboard for the fragment's barcode field when it gains focus and hides it when
 * focus leaves, using the fragment's input method manager.
 */
package com.oblavo.android.ui;

import android.view.View;
import android.view.inputmethod.InputMethodManager;

class BarcodeFocusListener implements View.OnFocusChangeListener
{
	final EditBarcodeFragment fragment;
	
	BarcodeFocusListener(EditBarcodeFragment fragment)
	{
		this.fragment = fragment;
	}
	
	@Override
	public void onFocusChange(View view, boolean hasFocus)
	{
		if (hasFocus)
		{
			fragment.inputMethodManager.showSoftInput(fragment.barcodeText, InputMethodManager.SHOW_IMPLICIT);
		}
		else
		{
			fragment.inputMethodManager.hideSoftInputFromWindow(fragment.barcodeText.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
		}
	}
}
