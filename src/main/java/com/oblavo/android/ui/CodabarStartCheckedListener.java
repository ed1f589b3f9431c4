/*
 * When a Codabar start-character button becomes checked, it stores that button's tag string as the
 * start character, then refreshes the selectors and the barcode image. Unchecking does nothing.
 */
package com.oblavo.android.ui;

import android.widget.CompoundButton;

class CodabarStartCheckedListener implements CompoundButton.OnCheckedChangeListener
{
	final EditSymbologyActivity activity;
	
	CodabarStartCheckedListener(EditSymbologyActivity a)
	{
		activity = a;
	}
	
	@Override
	public void onCheckedChanged(CompoundButton button, boolean isChecked)
	{
		if(isChecked)
		{
			activity.codabarStart = (String)button.getTag();
			activity.updateCodabarSelectors();
			activity.updateBarcodeImage();
		}
	}
}
