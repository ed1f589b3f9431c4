/*
 * One injected instance keeps the viewed pass in memory and reads or writes the other settings in
 * SharedPreferences under fixed keys.
 */
package com.melvevex.passes;

import android.content.SharedPreferences;
import android.provider.Settings;

import com.google.inject.Inject;
import com.google.inject.Singleton;

/**
 * Pass settings: the pass on screen (it gets no update notification), the notification sounds,
 * logging to a file, and the last update tag given by the pass web services.
 */
@Singleton
public class PassPreferences {

	/**
	 * Filled by field injection, so the preference methods fail until the injector has set it.
	 */
	@Inject
	private SharedPreferences preferences;

	/** "typeId/serial" of the pass on screen, or null. */
	private volatile String viewedPass;

	public String getViewedPass() {
		return viewedPass;
	}

	public void setViewedPass(String passKey) {
		viewedPass = passKey;
	}

	/**
	 * Same effect as setViewedPass.
	 */
	public void onPassSelected(String passKey) {
		setViewedPass(passKey);
	}

	public String getUpdateNotificationRingtone() {
		// Falls back to the URI string of the system default notification sound when nothing is
		// stored.
		return preferences.getString("com.melvevex.passes.updateRingtone",
				Settings.System.DEFAULT_NOTIFICATION_URI.toString());
	}

	public String getLocationNotificationRingtone() {
		return preferences.getString("com.melvevex.passes.locationRingtone",
				Settings.System.DEFAULT_NOTIFICATION_URI.toString());
	}

	public boolean isLogging() {
		return preferences.getBoolean("com.melvevex.passes.logging", false);
	}

	public long getUpdateTag() {
		// 0 until a tag has been stored.
		return preferences.getLong("com.melvevex.passes.updateTag", 0);
	}

	public void setUpdateTag(long updateTag) {
		// commit writes synchronously before returning.
		preferences.edit().putLong("com.melvevex.passes.updateTag", updateTag).commit();
	}
}
