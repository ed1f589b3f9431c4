/*
 * Links the backup start and completion broadcasts to the activity's progress display. When a
 * backup completes, it rebuilds the activity's options menu so the menu reflects the new state.
 */
package com.oblavo.android.ui.connect;

import android.content.Context;
import android.content.Intent;

import com.oblavo.android.R;
import com.oblavo.android.ui.ActionBarBaseActivity2;
import com.oblavo.android.ui.ProgressBroadcastReceiver;

class BackupReceiver extends ProgressBroadcastReceiver {

	/**
	 * The base constructor takes an ActionBarBaseActivity2, so the typed activity is kept here for
	 * the menu refresh; the only shown caller passes the same object for both arguments.
	 */
	final CardStarConnectActivity activity;

	BackupReceiver(final CardStarConnectActivity activity,
			final ActionBarBaseActivity2 backupActivity,
			final boolean launchIfNecessary) {
		super(backupActivity, launchIfNecessary);
		this.activity = activity;
	}

	@Override
	protected String getStartAction() {
		// These strings must match the actions passed to registerReceivers in
		// CardStarConnectActivity, or the broadcasts will never reach this receiver.
		return "BackupStarted";
	}

	@Override
	protected String getCompleteAction() {
		return "BackupCompleted";
	}

	@Override
	protected int getProgressMessageId() {
		return R.string.backup_progress_message;
	}

	@Override
	protected void onOperationCompleted(final Context context, Intent intent) {
		// ignore the intent data, just refresh the menu
		activity.invalidateOptionsMenu();
	}
}
