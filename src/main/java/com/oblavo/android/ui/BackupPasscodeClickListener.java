/*
 * Dialog button handler that opens the passcode entry screen in backup mode, for a result under
 * request code 2000, and then turns off the backup notification.
 */
package com.oblavo.android.ui;

import android.content.DialogInterface;
import android.content.Intent;

import com.oblavo.android.ui.connect.ConnectAction;
import com.oblavo.android.ui.connect.PasscodeEntryActivity;

class BackupPasscodeClickListener implements DialogInterface.OnClickListener
{
	final HomeActivity activity;
	
	BackupPasscodeClickListener(HomeActivity a) { activity = a; }
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		Intent connectIntent = new Intent(activity, PasscodeEntryActivity.class);
		connectIntent.putExtra("mode", ConnectAction.Backup);
		activity.startActivityForResult(connectIntent, 2000);
		
		// The flag is cleared as soon as the screen is launched, whether or not the backup later
		// succeeds, because startActivityForResult returns at once.
		activity.appService.setNotifyBackup(false);
	}
}
