/*
 * Receives a pass refresh broadcast and runs PassRefreshRunnable with its intent on the UI thread
 * of the container's activity.
 */
package com.melvevex.passes.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class PassRefreshReceiver extends BroadcastReceiver {
	final PassContainerFragment container;
	
	PassRefreshReceiver(PassContainerFragment container) {
		super();
		this.container = container;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		container.getActivity().runOnUiThread(new PassRefreshRunnable(this, intent));
	}
}
