/*
 * Tracks whether the app as a whole is in the foreground, using resume and pause reports from base
 * activities plus a delayed BackgroundCheckRunnable. A pause posts the check one second later, and
 * a resume within that second cancels it, so moving between activities does not count as
 * backgrounding. On a resume after backgrounding it starts ConnectLaunchProtectionActivity when
 * preferences ask for it. While a connect user id is stored, a resume also starts a user update
 * once the stored next update time has passed.
 */
package com.oblavo.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;

import com.oblavo.android.service.AnalyticsTracker;
import com.oblavo.android.service.PreferenceService;
import com.oblavo.android.ui.connect.ConnectLaunchProtectionActivity;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import roboguice.util.Ln;

@Singleton
public class ActivityTracker {
	
	/**
	 * Static and volatile so the launch protection flow can set it through
	 * setLaunchProtectionInitialized. The next eligible resume and the background check both clear
	 * it.
	 */
	static volatile boolean launchProtectionInitialized = false;

	public static void setLaunchProtectionInitialized(boolean initialized) {
		Ln.v("Launch protection initialized: " + initialized);
		launchProtectionInitialized = initialized;
	}
	
	@Inject
	private PreferenceService accountService;
	
	/**
	 * Package-private so BackgroundCheckRunnable can read and write these flags. backgrounded
	 * starts true, so the first resume counts as coming from the background.
	 */
	boolean activityVisible = false;
	boolean backgrounded = true;
	boolean launchPending = false;
	private final Runnable backgroundRunnable = new BackgroundCheckRunnable(this);
    private final Handler handler = new Handler();
    
	ActivityTracker() {
	}

	public void onActivityPause() {
		Ln.v("Activity tracker: onPause");
		handler.postDelayed(this.backgroundRunnable, 1000);
		activityVisible = false;
	}

	public void onActivityResume(Activity activity, PreferenceService prefs) {
		Ln.v("Activity tracker: onResume");
		handler.removeCallbacks(backgroundRunnable);
		activityVisible = true;
		// launchPending blocks launch protection until the next background check clears it. If
		// protection was just initialized, this resume consumes that flag instead of starting the
		// activity again, and the return also skips the user update check below.
		if (prefs.shouldLaunchProtect() && backgrounded && !launchPending) {
			if (launchProtectionInitialized) {
				Ln.v("Setting launchProtectionInitialized to false");
				launchProtectionInitialized = false;
				launchPending = true;
				return;
			}
			Ln.v("Starting ConnectLaunchProtectionActivity");
			Intent intent = new Intent(activity, ConnectLaunchProtectionActivity.class);
			activity.startActivity(intent);
		}
		
		if (accountService.hasConnectUserId()) {
			// Example: with the stored time already past, the task runs and the next update
			// becomes due 180000 ms (three minutes) from now.
			if (accountService.getNextUserUpdateTime() < System.currentTimeMillis()) {
				UpdateUserTask updater = new UpdateUserTask(activity, accountService.getConnectUserId());
				updater.execute();
				accountService.setNextUserUpdateTime(System.currentTimeMillis() + 180000L);
			}
		}
	}

	/**
	 * Blocks launch protection until the app is next marked backgrounded, which resets
	 * launchPending.
	 */
	public void suppressLaunchProtection() {
		launchPending = true;
	}

	/**
	 * If the app was backgrounded, returns true and reset so it doesn't return
	 * true again until the app is backgrounded again.
	 */
	public boolean consumeBackgrounded() {
		Ln.v("Checking if app was backgrounded: " + this.backgrounded + " and clearing to false");
		boolean ret = this.backgrounded;
		backgrounded = false;
		if (ret) {
			// The foreground analytics event fires only on the call that consumes a true flag, so
			// repeated calls report it once.
			AnalyticsTracker.trackAppForeground();
		}
		return ret;
	}
}
