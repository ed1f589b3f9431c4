/*
 * Refreshes the home screen on the DealsUpdateStarted and DealsUpdateCompleted broadcasts; it
 * keeps the default message id, so no progress dialog appears.
 */
package com.oblavo.android.ui;

class DealsUpdateProgressReceiver extends HomeRefreshReceiver {
	final HomeActivity homeActivity;
	
	DealsUpdateProgressReceiver(HomeActivity refreshActivity, HomeActivity homeActivity, ActionBarBaseActivity2 progressActivity) {
		super(refreshActivity, progressActivity);
		this.homeActivity = homeActivity;
	}

	@Override
	protected String getStartAction() {
		return "DealsUpdateStarted";
	}

	@Override
	protected String getCompleteAction() {
		return "DealsUpdateCompleted";
	}
}
