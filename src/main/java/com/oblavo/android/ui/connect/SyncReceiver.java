/*
 * Links the sync start and completion broadcasts to the activity's progress display. When a sync
 * completes, it rebuilds the options menu so the menu reflects the current account state.
 */
package com.oblavo.android.ui.connect;

import android.content.Context;
import android.content.Intent;

import com.oblavo.android.R;
import com.oblavo.android.ui.ActionBarBaseActivity2;
import com.oblavo.android.ui.ProgressBroadcastReceiver;

class SyncReceiver extends ProgressBroadcastReceiver {

	/**
	 * The typed activity is kept for the menu refresh, while the base class receives the same
	 * activity as an ActionBarBaseActivity2.
	 */
	final CardStarConnectActivity activity;

	SyncReceiver(final CardStarConnectActivity activity,
			final ActionBarBaseActivity2 syncActivity,
			final boolean launchIfNecessary) {
		super(syncActivity, launchIfNecessary);
		this.activity = activity;
	}

	@Override
	protected String getStartAction() {
		// These must match the actions passed to registerReceivers in CardStarConnectActivity.
		return "SyncStarted";
	}

	@Override
	protected String getCompleteAction() {
		return "SyncCompleted";
	}

	@Override
	protected int getProgressMessageId() {
		return R.string.sync_progress_message;
	}

	@Override
	protected void onOperationCompleted(final Context context, Intent intent) {
		// ignore the intent data, just refresh the menu
		activity.invalidateOptionsMenu();
	}
}
