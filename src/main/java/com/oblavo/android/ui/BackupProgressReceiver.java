/*
 * Refreshes the home screen on the BackupStarted and BackupCompleted broadcasts and, unlike
 * receivers that keep the default id, shows a dialog with the backup progress message while the
 * activity is resumed.
 */
package com.oblavo.android.ui;

import com.oblavo.android.R;

class BackupProgressReceiver extends HomeRefreshReceiver {
	final HomeActivity homeActivity;
	
	BackupProgressReceiver(HomeActivity refreshActivity, HomeActivity homeActivity, ActionBarBaseActivity2 progressActivity) {
		super(refreshActivity, progressActivity);
		this.homeActivity = homeActivity;
	}

	@Override
	protected String getStartAction() {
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
}
