/*
 * Refreshes the home screen on the MerchantsUpdateStarted and MerchantsUpdateCompleted broadcasts;
 * it keeps the default message id, so no progress dialog appears.
 */
package com.oblavo.android.ui;

class MerchantsUpdateProgressReceiver extends HomeRefreshReceiver {
	final HomeActivity homeActivity;
	
	MerchantsUpdateProgressReceiver(HomeActivity refreshActivity, HomeActivity homeActivity, ActionBarBaseActivity2 progressActivity) {
		super(refreshActivity, progressActivity);
		this.homeActivity = homeActivity;
	}

	@Override
	protected String getStartAction() {
		return "MerchantsUpdateStarted";
	}

	@Override
	protected String getCompleteAction() {
		return "MerchantsUpdateCompleted";
	}
}
