package com.oblavo.android.ui;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

class SymbologySpinnerListener implements AdapterView.OnItemSelectedListener
{
	final EditSymbologyActivity activity;
	/**
	 * This must be the adapter backing the spinner, so that a selected position maps to the right
	 * symbology string.
	 */
	private final ArrayAdapter adapter;
	
	SymbologySpinnerListener(EditSymbologyActivity a, ArrayAdapter s)
	{
		activity = a;
		adapter = s;
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
	{
		// The item at the selected position becomes the symbology string.
		activity.symbology = (String)adapter.getItem(position);

		// The Codabar selectors show only for exactly "Codabar". For any other symbology they are
		// INVISIBLE rather than GONE, so they keep their layout space.
		if("Codabar".equals(activity.symbology))
		{
			activity.codabarSelectors.setVisibility(View.VISIBLE);
		}
		else
		{
			activity.codabarSelectors.setVisibility(View.INVISIBLE);
		}
		
		// The selectors and image refresh on every selection.
		activity.updateCodabarSelectors();
		activity.updateBarcodeImage();
	}
	
	@Override
	public void onNothingSelected(AdapterView<?> parent)
	{
		
	}
}
