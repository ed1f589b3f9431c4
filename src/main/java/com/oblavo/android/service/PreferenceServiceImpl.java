/*
 * Stores each setting under its own fixed key in one injected SharedPreferences; every setter or
 * clear method commits a one-key edit synchronously, and every getter returns its default whenever
 * the key is absent, so a removed key reads the same as one never set. Connect-change notification
 * goes through a single PreferenceChangeListener built with this instance:
 * setConnectChangedListener stores the callback and registers or unregisters that listener, which
 * reads the callback field on each event. Several public accessors are not declared by
 * PreferenceService and can be reached only through this class.
 */
package com.oblavo.android.service;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.text.TextUtils;

import com.google.inject.Inject;

class PreferenceServiceImpl implements PreferenceService {

	/**
	 * Field-injected after construction; no method null-checks it, so none may run before
	 * injection.
	 */
	@Inject
	SharedPreferences preferences;

	/**
	 * Package-private so PreferenceChangeListener can read it when an event arrives; null means no
	 * callback.
	 */
	ConnectChangeListener connectChangeListener;

	/**
	 * Kept in a field because SharedPreferences holds registered listeners only weakly, and the
	 * same instance must be passed to unregister to remove the registration.
	 */
	private final OnSharedPreferenceChangeListener preferenceListener = new PreferenceChangeListener(this);

	@Override
	public boolean isAutoSortEnabled() {
		// Defaults to true, so auto sort is on until turned off; the show-new-deals and rotate
		// flags below also default to true.
		return preferences.getBoolean("com.oblavo.android.service.h.autoSortEnabled", true);
	}

	public void setAutoSortEnabled(boolean enabled) {
		final Editor editor = preferences.edit();
		editor.putBoolean("com.oblavo.android.service.h.autoSortEnabled", enabled);
		editor.commit();
	}

	@Override
	public boolean isShowNewDealsEnabled() {
		return preferences.getBoolean("com.oblavo.android.service.h.showNewDealsEnabled", true);
	}

	public void setShowNewDealsEnabled(boolean enabled) {
		final Editor editor = preferences.edit();
		editor.putBoolean("com.oblavo.android.service.h.showNewDealsEnabled", enabled);
		editor.commit();
	}

	public boolean isRotateWithScreenEnabled() {
		return preferences.getBoolean("com.oblavo.android.service.h.rotateWithScreenEnabled", true);
	}

	public void setRotateWithScreenEnabled(boolean enabled) {
		final Editor editor = preferences.edit();
		editor.putBoolean("com.oblavo.android.service.h.rotateWithScreenEnabled", enabled);
		editor.commit();
	}

	@Override
	public boolean isRememberLastSeenEnabled() {
		// Defaults to false, unlike the three flags above.
		return preferences.getBoolean("com.oblavo.android.service.h.rememberLastSeenEnabled", false);
	}

	public void setRememberLastSeenEnabled(boolean enabled) {
		final Editor editor = preferences.edit();
		editor.putBoolean("com.oblavo.android.service.h.rememberLastSeenEnabled", enabled);
		editor.commit();
	}

	@Override
	public long getLastChangesDownloadDate() {
		// 0 when never set, so elapsed time measured from it is the whole time since the epoch.
		return preferences.getLong("com.oblavo.android.service.h.lastChangesDownload", 0);
	}

	@Override
	public void setLastChangesDownloadDate(long date) {
		final Editor editor = preferences.edit();
		editor.putLong("com.oblavo.android.service.h.lastChangesDownload", date);
		editor.commit();
	}

	@Override
	public long getLastDealDownloadDate() {
		return preferences.getLong("com.oblavo.android.service.h.lastDealsDownload", 0);
	}

	@Override
	public void setLastDealDownloadDate(long date) {
		final Editor editor = preferences.edit();
		editor.putLong("com.oblavo.android.service.h.lastDealsDownload", date);
		editor.commit();
	}

	@Override
	public String getLastSeenCard() {
		// null when no card is stored.
		return preferences.getString("com.oblavo.android.service.h.lastSeenDeal", null);
	}

	@Override
	public void setLastSeenCard(String card) {
		final Editor editor = preferences.edit();
		editor.putString("com.oblavo.android.service.h.lastSeenDeal", card);
		editor.commit();
	}

	@Override
	public int getInstalledMerchantDatabaseVersion() {
		// 0 until a merchant database version is recorded.
		return preferences.getInt("com.oblavo.android.service.h.installedMerchantDatabaseVersion", 0);
	}

	@Override
	public void setInstalledMerchantDatabaseVersion(int version) {
		final Editor editor = preferences.edit();
		editor.putInt("com.oblavo.android.service.h.installedMerchantDatabaseVersion", version);
		editor.commit();
	}

	@Override
	public String getConnectUserId() {
		return preferences.getString("com.oblavo.android.service.h.connectUserId", null);
	}
	
	@Override
	public boolean hasConnectUserId() {
		// TextUtils.isEmpty treats null and "" alike, so after setConnectUserId("") this returns
		// false.
		return !TextUtils.isEmpty(getConnectUserId());
	}

	@Override
	public void setConnectUserId(String id) {
		// With a callback registered, a change to this key reaches onUserIdChanged through
		// PreferenceChangeListener.
		final Editor editor = preferences.edit();
		editor.putString("com.oblavo.android.service.h.connectUserId", id);
		editor.commit();
	}

	@Override
	public void clearConnectUserId() {
		final Editor editor = preferences.edit();
		// Removing a present key is also reported as a change, so a registered callback hears
		// onUserIdChanged here too; getConnectUserId then returns null.
		editor.remove("com.oblavo.android.service.h.connectUserId");
		editor.commit();
	}
	
	@Override
	public void setAutoBackup(boolean enabled) {
		final Editor editor = preferences.edit();
		editor.putBoolean("com.oblavo.android.service.h.autoBackup", enabled);
		editor.commit();
	}
	
	@Override
	public boolean shouldAutoBackup() {
		// Auto backup and auto sync both default to false.
		return preferences.getBoolean("com.oblavo.android.service.h.autoBackup", false);
	}
	
	@Override
	public void setAutoSync(boolean enabled) {
		final Editor editor = preferences.edit();
		editor.putBoolean("com.oblavo.android.service.h.autoSync", enabled);
		editor.commit();
	}
	
	@Override
	public boolean shouldAutoSync() {
		return preferences.getBoolean("com.oblavo.android.service.h.autoSync", false);
	}
	
	@Override
	public void setLastAutoSyncTime(long time) {
		final Editor editor = preferences.edit();
		editor.putLong("com.oblavo.android.service.h.nextAutoSyncTime", time);
		editor.commit();
	}
	
	@Override
	public long getLastAutoSyncTime() {
		// 0 when no time has been stored.
		return preferences.getLong("com.oblavo.android.service.h.nextAutoSyncTime", 0);
	}
	
	@Override
	public void setLaunchProtection(boolean enabled) {
		final Editor editor = preferences.edit();
		editor.putBoolean("com.oblavo.android.service.h.launchProtection", enabled);
		editor.commit();
	}

	@Override
	public boolean shouldLaunchProtect() {
		// Launch protection stays off unless explicitly enabled.
		return preferences.getBoolean("com.oblavo.android.service.h.launchProtection", false);
	}

	@Override
	public String getConnectUserSecurePasscode() {
		// null when no passcode is stored; clearConnectUserPasscode restores that state.
		return preferences.getString("com.oblavo.android.service.h.connectUserPasscode", null);
	}

	@Override
	public void setConnectUserSecurePasscode(String passcode) {
		final Editor editor = preferences.edit();
		editor.putString("com.oblavo.android.service.h.connectUserPasscode", passcode);
		editor.commit();
	}
	
	@Override
	public void clearConnectUserPasscode() {
		final Editor editor = preferences.edit();
		editor.remove("com.oblavo.android.service.h.connectUserPasscode");
		editor.commit();
	}
	
	@Override
	public void setAddedFirstCard(boolean added) {
		final Editor editor = preferences.edit();
		editor.putBoolean("com.oblavo.android.service.h.addedFirstCard", added);
		editor.commit();
	}
	
	public boolean hasAddedFirstCard() {
		return preferences.getBoolean("com.oblavo.android.service.h.addedFirstCard", false);
	}
	
	@Override
	public void setConnectChangedListener(ConnectChangeListener connectChangeListener) {
		// The field is set before registering, so the first event already sees the new callback.
		// Registering the same listener again leaves a single registration, and passing null
		// unregisters it, so no callback runs.
		this.connectChangeListener = connectChangeListener;
		if(connectChangeListener == null) {
			preferences.unregisterOnSharedPreferenceChangeListener(preferenceListener);
		} else {
			preferences.registerOnSharedPreferenceChangeListener(preferenceListener);
		}
	}
	
	@Override
	public void setRecentLaunchedVersion(int version) {
		Editor editor = preferences.edit();
		editor.putInt("com.oblavo.android.service.h.recentLaunchedVersion", version);
		editor.commit();
	}
	
	@Override
	public int getRecentLaunchedVersion() {
		// 0 before any version is recorded, so any positive version compares as newer.
		return preferences.getInt("com.oblavo.android.service.h.recentLaunchedVersion", 0);
	}
	
	@Override
	public void setBackupRequired(boolean required) {
		Editor editor = preferences.edit();
		editor.putBoolean("com.oblavo.android.service.h.backupRequired", required);
		editor.commit();		
	}

	@Override
	public boolean isBackupRequired() {
		// false until a backup is marked required.
		return preferences.getBoolean("com.oblavo.android.service.h.backupRequired", false);
	}
	
	@Override
	public boolean shouldNotifyBackup() {
		// Defaults to true, so backup reminders are on until turned off.
		return preferences.getBoolean("com.oblavo.android.service.h.shouldNotifyBackup", true);
	}
	
	
	@Override
	public void setNotifyBackup(boolean enabled) {
		final Editor editor = preferences.edit();
		editor.putBoolean("com.oblavo.android.service.h.shouldNotifyBackup", enabled);
		editor.commit();
	}
	
	@Override
	public boolean hasNotifyBackupCheckDate() {
		// contains() tells a stored date apart from the current-time default that
		// getNotifyBackupCheckDate returns when the key is absent.
		return preferences.contains("com.oblavo.android.service.h.notifyBackupDate");
	}
	
	@Override
	public long getNotifyBackupCheckDate() {
		// The default is evaluated on each call, so with no stored date every call returns the
		// current time at that call until setNotifyBackupCheckDate stores one.
		return preferences.getLong("com.oblavo.android.service.h.notifyBackupDate", System.currentTimeMillis());
	}
	
	@Override
	public void setNotifyBackupCheckDate(long date) {
		final Editor editor = preferences.edit();
		editor.putLong("com.oblavo.android.service.h.notifyBackupDate", date);
		editor.commit();
	}
	
	@Override
	public void setNotifyReviewVersion(String version) {
		final Editor editor = preferences.edit();
		editor.putString("com.oblavo.android.service.h.notifyReview", version);
		editor.commit();
	}

	@Override
	public String getNotifyReviewVersion() {
		// "1.0" when no version has been stored.
		return preferences.getString("com.oblavo.android.service.h.notifyReview", "1.0");
	}
	
	@Override
	public void setNotifyReviewDate(long date) {
		final Editor editor = preferences.edit();
		editor.putLong("com.oblavo.android.service.h.notifyReviewDate", date);
		editor.commit();
	}
	
	@Override
	public long getNotifyReviewDate() {
		// Unset reads as the current time of each call, as with getNotifyBackupCheckDate.
		return preferences.getLong("com.oblavo.android.service.h.notifyReviewDate", System.currentTimeMillis());
	}
	
	@Override
	public void setReviewAsk(boolean ask) {
		final Editor editor = preferences.edit();
		editor.putBoolean("com.oblavo.android.service.h.notifyReviewAsk", ask);
		editor.commit();
	}
	
	@Override
	public boolean getReviewAsk() {
		// Defaults to true until setReviewAsk stores a value.
		return preferences.getBoolean("com.oblavo.android.service.h.notifyReviewAsk", true);
	}
	
	@Override
	public void setConnectUserEmail(String email) {
		final Editor editor = preferences.edit();
		editor.putString("com.oblavo.android.service.h.connectUserEmail", email);
		editor.commit();
	}

	@Override
	public String getConnectUserEmail() {
		return preferences.getString("com.oblavo.android.service.h.connectUserEmail", null);
	}

	@Override
	public boolean hasConnectUserEmail() {
		// contains() only checks the key, so a stored empty email counts as present, unlike
		// hasConnectUserId, which also rejects empty.
		return preferences.contains("com.oblavo.android.service.h.connectUserEmail");
	}

	@Override
	public void clearConnectUserEmail() {
		// As with clearConnectUserId, removing a present key notifies a registered callback, here
		// through onEmailChanged.
		final Editor editor = preferences.edit();
		editor.remove("com.oblavo.android.service.h.connectUserEmail");
		editor.commit();
	}

	/**
	 * Not declared by PreferenceService; connectNeedsUpgrade defaults to true until this stores a
	 * value.
	 */
	public void setConnectNeedsUpgrade(boolean needsUpgrade) {
		final Editor editor = preferences.edit();
		editor.putBoolean("com.oblavo.android.service.h.connectNeedsUpgrade", needsUpgrade);
		editor.commit();
	}

	public boolean connectNeedsUpgrade() {
		return preferences.getBoolean("com.oblavo.android.service.h.connectNeedsUpgrade", true);
	}

	@Override
	public long getNextUserUpdateTime() {
		// 0 when unset, so any current time is already past it.
		return preferences.getLong("com.oblavo.android.service.h.nextUserUpdateTime", 0);
	}

	@Override
	public void setNextUserUpdateTime(long time) {
		final Editor editor = preferences.edit();
		editor.putLong("com.oblavo.android.service.h.nextUserUpdateTime", time);
		editor.commit();
	}

	public long getLastBackupDate() {
		// Reachable only through this class; 0 when no backup date is stored.
		return preferences.getLong("com.oblavo.android.service.h.lastBackupDate", 0);
	}

	@Override
	public void setLastBackupDate(long date) {
		final Editor editor = preferences.edit();
		editor.putLong("com.oblavo.android.service.h.lastBackupDate", date);
		editor.commit();
	}
}
