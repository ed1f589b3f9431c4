/*
 * Runs one second after an activity pause. If no activity has resumed meanwhile, it marks the
 * tracker backgrounded, re-enables launch protection, records a background event and clears the
 * launch protection initialized flag.
 */
package com.oblavo.android.ui;

import com.oblavo.android.service.AnalyticsTracker;

import roboguice.util.Ln;

class BackgroundCheckRunnable implements Runnable
{
	
	final ActivityTracker tracker;
	
	BackgroundCheckRunnable(ActivityTracker tracker) {
		this.tracker = tracker;
	}
	
    public void run() {
        tracker.backgrounded = !tracker.activityVisible;
        if (tracker.backgrounded) {
        	Ln.v("App is now marked as backgrounded");
        	tracker.launchPending = false;
        	AnalyticsTracker.trackAppBackground();
        	if (ActivityTracker.launchProtectionInitialized) {
        		Ln.v("Setting launchProtectionInitialized to false");
        		ActivityTracker.launchProtectionInitialized = false;
        	}
        }
    }
}
