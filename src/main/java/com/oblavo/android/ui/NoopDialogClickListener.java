/*
 * Dialog button handler with an empty body, for buttons that need nothing beyond the dialog's own
 * dismissal.
 */
package com.oblavo.android.ui;

import android.content.DialogInterface;

class NoopDialogClickListener implements DialogInterface.OnClickListener
{
	final HomeActivity activity;
	
	NoopDialogClickListener(HomeActivity a) { activity = a; }
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// do nothing.
	}
}
