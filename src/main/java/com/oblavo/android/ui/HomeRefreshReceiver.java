/*
 * Base class for the home-screen receivers. When an operation completes and the activity is
 * resumed, it updates the notification count and restarts loader 0 with the activity as callbacks;
 * otherwise it only sets needsReload.
 */
package com.oblavo.android.ui;

import android.content.Context;
import android.content.Intent;

abstract class HomeRefreshReceiver extends ProgressBroadcastReceiver {
	final HomeActivity activity;
	
	public HomeRefreshReceiver(HomeActivity activity, ActionBarBaseActivity2 progressActivity) {
		super(progressActivity);
		this.activity = activity;
	}

	@Override
	protected void onOperationCompleted(Context context, Intent intent) {
		if (activity.isActivityResumed()) {
			activity.updateNotificationCount();
			activity.getSupportLoaderManager().restartLoader(0, null, activity);
		} else {
			activity.needsReload = true;
		}
	}

}
