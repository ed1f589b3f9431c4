/*
 * Relays user id and email change callbacks to the fragment. It posts one shared RefreshRunnable
 * to the activity's UI thread, where the runnable reloads the fragment's connect info.
 */
package com.oblavo.android.ui.connect;

import com.oblavo.android.service.ConnectChangeListener;

class ConnectIdentityUpdater implements ConnectChangeListener {

	final ConnectIdentityFragment fragment;
	final Runnable refreshRunnable;

	ConnectIdentityUpdater(ConnectIdentityFragment fragment) {
		this.fragment = fragment;
		this.refreshRunnable = new RefreshRunnable(this);
	}

	@Override
	public void onUserIdChanged() {
		fragment.getActivity().runOnUiThread(refreshRunnable);
	}

	@Override
	public void onEmailChanged() {
		fragment.getActivity().runOnUiThread(refreshRunnable);
	}
}
