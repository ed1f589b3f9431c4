/*
 * On each ConnectEvent, such as the one UnregisterTask fires after clearing credentials,
 * invalidates the options menu so it is recreated.
 */
package com.oblavo.android.ui.connect;

import roboguice.event.EventListener;

class MenuRefreshOnUserListener implements EventListener<ConnectEvent> {

	final CardStarConnectActivity activity;

	MenuRefreshOnUserListener(CardStarConnectActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onEvent(ConnectEvent event) {
		activity.invalidateOptionsMenu();
	}
}
