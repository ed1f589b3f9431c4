/*
 * Broadcast receiver that, for any intent it receives, posts a PassReloadRunnable to the list
 * fragment's activity so the loader restarts on the UI thread.
 */
package com.melvevex.passes.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class PassReloadReceiver extends BroadcastReceiver {
	final PassListFragment fragment;

	PassReloadReceiver(PassListFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		fragment.getActivity().runOnUiThread(new PassReloadRunnable(this));
	}
}
