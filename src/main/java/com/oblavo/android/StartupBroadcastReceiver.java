/*
 * Starts StartupService for any broadcast it receives, because the intent's action is never
 * checked. It first injects its members through the application context.
 */
package com.oblavo.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import roboguice.RoboGuice;
import roboguice.util.Ln;

public class StartupBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		RoboGuice.injectMembers(context.getApplicationContext(), this);

		// Start the startup service now that the device has rebooted
		Ln.d("Device booted, starting StartupService");
		// startService returns the component or null, and the log records which.
		Ln.d("StartupService started? " + context.startService(new Intent(context, StartupService.class)));
	}
}
