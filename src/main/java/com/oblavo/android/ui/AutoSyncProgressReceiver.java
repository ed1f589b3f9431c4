/*
 * Refreshes the home screen on the AutoSyncStarted and AutoSyncCompleted broadcasts; it keeps the
 * default message id, so no progress dialog appears.
 */
package com.oblavo.android.ui;

class AutoSyncProgressReceiver extends HomeRefreshReceiver {
	final HomeActivity homeActivity;
	
	AutoSyncProgressReceiver(HomeActivity refreshActivity, HomeActivity homeActivity, ActionBarBaseActivity2 progressActivity) {
		super(refreshActivity, progressActivity);
		this.homeActivity = homeActivity;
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
