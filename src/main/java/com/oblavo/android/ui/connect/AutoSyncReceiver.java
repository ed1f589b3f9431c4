/*
 * Connects the passcode screen, the card service and the progress receivers for the connect
 * account. The screen shows a single pager page with ConnectIdentityFragment. Menu items start
 * PasscodeEntryActivity with request codes 1000, 2000 and 3000, and the upgrade dialog uses 5000.
 * onActivityResult maps each code to a CardsService call using the returned "connectAccount" and
 * "passcode" extras. Four receivers are registered in onCreate and unregistered in onDestroy, and
 * they drive a shared progress counter through showProgress and hideProgress.
 */
package com.oblavo.android.ui.connect;

import com.oblavo.android.ui.ActionBarBaseActivity2;
import com.oblavo.android.ui.ProgressBroadcastReceiver;

/**
 * Sends auto-sync start and completion broadcasts through the base progress receiver. Unlike the
 * other three receivers, it supplies no progress message or completion handler and uses the base
 * constructor without the launch flag.
 */
class AutoSyncReceiver extends ProgressBroadcastReceiver {

	final CardStarConnectActivity activity;

	AutoSyncReceiver(final CardStarConnectActivity activity,
			final ActionBarBaseActivity2 autoSyncActivity) {
		super(autoSyncActivity);
		this.activity = activity;
	}

	@Override
	protected String getStartAction() {
		return "AutoSyncStarted";
	}

	@Override
	protected String getCompleteAction() {
		return "AutoSyncCompleted";
	}
}
