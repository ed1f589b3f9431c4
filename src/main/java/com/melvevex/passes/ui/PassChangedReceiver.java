/*
 * Receives a pass-change broadcast and hands its intent to the UI thread of the container's
 * activity, where PassChangedRunnable reloads the passes.
 */
package com.melvevex.passes.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class PassChangedReceiver extends BroadcastReceiver {
	final PassContainerFragment container;
	
	PassChangedReceiver(PassContainerFragment container)
	{
		super();
		this.container = container;
	}
	
	public void onReceive(Context context, Intent intent) {
		container.getActivity().runOnUiThread(new PassChangedRunnable(this, intent));		
	}
}
