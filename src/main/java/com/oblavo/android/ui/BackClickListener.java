/*
 * Handles the back button in the card editor. With unsaved changes it shows a cancelable dialog
 * tagged "ModifiedDialog"; otherwise it closes the editor at once.
 */
package com.oblavo.android.ui;

import android.view.View;

import com.oblavo.android.R;
import com.melvevex.ui.AlertDialogFragmentBuilder;

class BackClickListener implements View.OnClickListener
{
	final EditCardActivity activity;
	
	BackClickListener(EditCardActivity a) { activity = a; }
	
	@Override
	public void onClick(View v)
	{
		if(activity.modified)
		{
			AlertDialogFragmentBuilder frag = new AlertDialogFragmentBuilder();
			frag.setCancelable(true);
			frag.setMessageId(R.string.modified_alert_message);
			frag.setPositiveTextId(R.string.modified_alert_positive);
			frag.setNegativeTextId(R.string.modified_alert_negative);
	
			// ModifiedDialogExitListener and ModifiedDialogRefreshListener compare event text
			// against this same "ModifiedDialog" string.
			frag.show(activity, "ModifiedDialog");
		}
		else
		{
			activity.finish();
		}
	}
}
