/*
 * When a Codabar end-character button becomes checked, it stores that button's tag string as the
 * end character, then refreshes the selectors and the barcode image. Unchecking does nothing.
 */
package com.oblavo.android.ui;

import android.widget.CompoundButton;

class CodabarEndCheckedListener implements CompoundButton.OnCheckedChangeListener
{
	final EditSymbologyActivity activity;
	
	CodabarEndCheckedListener(EditSymbologyActivity a)
	{
		activity = a;
	}
	
	@Override
	public void onCheckedChanged(CompoundButton button, boolean isChecked)
	{
		if(isChecked)
		{
			activity.codabarEnd = (String)button.getTag();
			activity.updateCodabarSelectors();
			activity.updateBarcodeImage();
		}
	}
}
