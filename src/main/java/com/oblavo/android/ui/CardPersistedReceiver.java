/*
 * Reloads the home screen when a CardPersisted broadcast arrives; the null start action never
 * matches any intent, so only the completion path runs.
 */
package com.oblavo.android.ui;

class CardPersistedReceiver extends HomeRefreshReceiver {
	final HomeActivity homeActivity;
	
	CardPersistedReceiver(HomeActivity refreshActivity, HomeActivity homeActivity, ActionBarBaseActivity2 progressActivity) {
		super(refreshActivity, progressActivity);
		this.homeActivity = homeActivity;
	}

	@Override
	protected String getStartAction() {
		return null;
	}

	@Override
	protected String getCompleteAction() {
		return "CardPersisted";
	}

}
