/*
 * Dialog button handler for the home screen that only turns off the backup notification through
 * the app service, and starts nothing.
 */
package com.oblavo.android.ui;

import android.content.DialogInterface;

class BackupDismissClickListener implements DialogInterface.OnClickListener
{
	final HomeActivity activity;
	
	BackupDismissClickListener(HomeActivity a) { activity = a; }
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		activity.appService.setNotifyBackup(false);
	}
}
