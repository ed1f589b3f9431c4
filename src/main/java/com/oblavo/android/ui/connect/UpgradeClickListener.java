/*
 * Handles the upgrade dialog's positive button. It opens the passcode screen in Upgrade mode with
 * request code 5000, and CardStarConnectActivity turns that result into a SetConnectEmailTask.
 */
package com.oblavo.android.ui.connect;

import android.content.DialogInterface;
import android.content.Intent;

class UpgradeClickListener implements DialogInterface.OnClickListener {

	final CardStarConnectActivity activity;
	
	UpgradeClickListener(CardStarConnectActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		Intent upgradeIntent = new Intent(activity, PasscodeEntryActivity.class);
		upgradeIntent.putExtra("mode", ConnectAction.Upgrade);
		activity.startActivityForResult(upgradeIntent, 5000);
	}
}
