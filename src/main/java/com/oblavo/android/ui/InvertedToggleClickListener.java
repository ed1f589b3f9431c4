/*
 * Flips the clicked checked text view, stores the new checked state as the card's inverted flag,
 * and marks the card as modified.
 */
package com.oblavo.android.ui;

import android.view.View;
import android.widget.CheckedTextView;

class InvertedToggleClickListener implements View.OnClickListener
{
	final EditCardActivity activity;
	
	InvertedToggleClickListener(EditCardActivity a)
	{
		activity = a;
	}
	
	@Override
	public void onClick(View v)
	{
		CheckedTextView tv = (CheckedTextView)v;
		tv.toggle();
		
		activity.inverted = tv.isChecked();
		activity.modified = true;
	}
}
