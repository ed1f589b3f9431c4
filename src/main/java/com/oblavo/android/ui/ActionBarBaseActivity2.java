/*
 * Base activity that keeps a resumed flag and reports each resume and pause to the shared
 * ActivityTracker. It also records an app session on every resume and wraps LocalBroadcastManager
 * registration for subclasses.
 */
package com.oblavo.android.ui;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.oblavo.android.service.AnalyticsTracker;
import com.oblavo.android.service.PreferenceService;
import com.google.inject.Inject;

/**
 * Base activity that tracks its resumed state and reports resume/pause
 * to the {@link ActivityTracker}.
 */
public class ActionBarBaseActivity2 extends com.github.rtyley.android.sherlock.roboguice.activity.RoboSherlockFragmentActivity {
	
	@Inject
	protected PreferenceService appService;
	
	@Inject
	protected ActivityTracker activityTracker;

	/**
	 * Set at the start of onResume and onPause, before the superclass runs, so isActivityResumed
	 * reads true only between those two calls.
	 */
	private boolean resumed;
	
	public boolean isActivityResumed() {
		return resumed;
	}
	
	@Override
	protected void onPause() {
		resumed = false;
		super.onPause();
		activityTracker.onActivityPause();
	}

	@Override
	protected void onResume() {
		resumed = true;
		super.onResume();
		activityTracker.onActivityResume(this, appService);
		AnalyticsTracker.trackAppSession();
	}
	
	/**
	 * Registers the same receiver once per action, each time with its own single-action filter.
	 * Passing that receiver to unregisterReceiver2 removes all of its registrations.
	 */
	protected void registerReceivers(BroadcastReceiver receiver, String... actions) {
		for(String action: actions) {
			LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter(action));
		}
	}
	
	protected void unregisterReceiver2(BroadcastReceiver receiver) {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
	}
}
