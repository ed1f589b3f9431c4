/*
 * Reloads the connect info of the owning updater's fragment. ConnectIdentityUpdater posts it to
 * the UI thread.
 */
package com.oblavo.android.ui.connect;

class RefreshRunnable implements Runnable {

	final ConnectIdentityUpdater owner;

	RefreshRunnable(ConnectIdentityUpdater owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		owner.fragment.refreshConnectInfo();
	}
}
