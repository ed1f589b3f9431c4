/*
 * Refreshes the home screen on the RestoreStarted and RestoreCompleted broadcasts and, unlike
 * receivers that keep the default id, shows a dialog with the restore progress message while the
 * activity is resumed.
 */
package com.oblavo.android.ui;

import com.oblavo.android.R;

class RestoreProgressReceiver extends HomeRefreshReceiver {
	final HomeActivity homeActivity;
	
	RestoreProgressReceiver(HomeActivity refreshActivity, HomeActivity homeActivity, ActionBarBaseActivity2 progressActivity) {
		super(refreshActivity, progressActivity);
		this.homeActivity = homeActivity;
	}

	@Override
	protected String getStartAction() {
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
}
