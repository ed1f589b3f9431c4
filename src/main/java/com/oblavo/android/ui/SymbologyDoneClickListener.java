/*
 * Returns the symbology editor's choices with RESULT_OK: the symbology, the scanned flag and the
 * Codabar start and end characters. It uses the same extra keys SymbologyClickListener sends them
 * under; the barcode and inverted flag are not returned.
 */
package com.oblavo.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

class SymbologyDoneClickListener implements View.OnClickListener
{
	final EditSymbologyActivity activity;
	
	SymbologyDoneClickListener(EditSymbologyActivity a)
	{
		activity = a;
	}
	
	@Override
	public void onClick(View v)
	{
		Intent data = new Intent();
		data.putExtra("symbology", activity.symbology);
		data.putExtra("scanned", activity.scanned);
		data.putExtra("codabar_start", activity.codabarStart);
		data.putExtra("codabar_end", activity.codabarEnd);

		activity.setResult(Activity.RESULT_OK, data);
		activity.finish();
	}
}
