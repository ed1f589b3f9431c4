/*
 * On each UnlinkEvent, invalidates the activity's options menu so it is created again before it is
 * next shown.
 */
package com.oblavo.android.ui.connect;

import roboguice.event.EventListener;

class MenuRefreshOnStateListener implements EventListener<UnlinkEvent> {

	final CardStarConnectActivity activity;

	MenuRefreshOnStateListener(CardStarConnectActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onEvent(UnlinkEvent event) {
		activity.invalidateOptionsMenu();
	}
}
