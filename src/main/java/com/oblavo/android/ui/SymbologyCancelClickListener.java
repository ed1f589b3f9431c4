/*
 * Closes the symbology editor with RESULT_CANCELED and no result data, so the choices made on that
 * screen are discarded.
 */
package com.oblavo.android.ui;

import android.app.Activity;
import android.view.View;

class SymbologyCancelClickListener implements View.OnClickListener
{
	final EditSymbologyActivity activity;
	
	SymbologyCancelClickListener(EditSymbologyActivity a)
	{
		activity = a;
	}
	
	@Override
	public void onClick(View v)
	{
		activity.setResult(Activity.RESULT_CANCELED);
		activity.finish();
	}
}
