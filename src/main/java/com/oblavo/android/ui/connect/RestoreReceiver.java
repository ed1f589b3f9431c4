/*
 * Links the restore start and completion broadcasts to the activity's progress display. When a
 * restore completes, it rebuilds the options menu so item visibility reflects the restored state.
 */
package com.oblavo.android.ui.connect;

import android.content.Context;
import android.content.Intent;

import com.oblavo.android.R;
import com.oblavo.android.ui.ActionBarBaseActivity2;
import com.oblavo.android.ui.ProgressBroadcastReceiver;

class RestoreReceiver extends ProgressBroadcastReceiver {

	/**
	 * The typed activity is kept for the menu refresh, while the base class gets the
	 * ActionBarBaseActivity2; the shown caller passes the same object for both.
	 */
	final CardStarConnectActivity activity;

	RestoreReceiver(final CardStarConnectActivity activity,
			final ActionBarBaseActivity2 restoreActivity,
			final boolean launchIfNecessary) {
		super(restoreActivity, launchIfNecessary);
		this.activity = activity;
	}

	@Override
	protected String getStartAction() {
		// These must match the actions passed to registerReceivers in CardStarConnectActivity.
		return "RestoreStarted";
	}

	@Override
	protected String getCompleteAction() {
		return "RestoreCompleted";
	}

	@Override
	protected int getProgressMessageId() {
		return R.string.restore_progress_message;
	}

	@Override
	protected void onOperationCompleted(final Context context, Intent intent) {
		// ignore the intent data, just refresh the menu
		activity.invalidateOptionsMenu();
	}
}
