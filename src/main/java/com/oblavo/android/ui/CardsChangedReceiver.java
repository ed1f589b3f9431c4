/*
 * Home-screen broadcast receiver. For any broadcast it gets, it posts a CardsReloadRunnable to the
 * UI thread, so the activity's loader is restarted there.
 */
package com.oblavo.android.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class CardsChangedReceiver extends BroadcastReceiver
{
	final HomeActivity activity;
	
	CardsChangedReceiver(HomeActivity a)
	{
		activity = a;
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		activity.runOnUiThread(new CardsReloadRunnable(this));
	}
}
