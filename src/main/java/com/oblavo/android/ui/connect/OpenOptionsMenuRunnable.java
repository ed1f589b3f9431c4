package com.oblavo.android.ui.connect;

/**
 * Opens the activity's options menu and clears the pending-menu flag.
 */
class OpenOptionsMenuRunnable implements Runnable {

	final CardStarConnectActivity activity;

	OpenOptionsMenuRunnable(CardStarConnectActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.openOptionsMenu();
		// Reset only after the open call, so the flag stays true while an open is still pending.
		activity.showMenu = false;
	}
}
