/*
 * Refreshes the home screen on the SyncStarted and SyncCompleted broadcasts and, unlike receivers
 * that keep the default id, shows a dialog with the sync progress message while the activity is
 * resumed.
 */
package com.oblavo.android.ui;

import com.oblavo.android.R;

class SyncProgressReceiver extends HomeRefreshReceiver {
	final HomeActivity homeActivity;
	
	SyncProgressReceiver(HomeActivity refreshActivity, HomeActivity homeActivity, ActionBarBaseActivity2 progressActivity) {
		super(refreshActivity, progressActivity);
		this.homeActivity = homeActivity;
	}

	@Override
	protected String getStartAction() {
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
}
