/*
 * Contract for the app's persisted settings and bookkeeping: display flags, download, sync and
 * backup times, connect account credentials, and backup and review reminder state. The connect
 * user id and email also have has and clear methods, and setConnectChangedListener lets a caller
 * hear when either value changes.
 */
package com.oblavo.android.service;

public interface PreferenceService {

	boolean isAutoSortEnabled();
	
	boolean isShowNewDealsEnabled();

	boolean isRememberLastSeenEnabled();
	
	long getLastChangesDownloadDate();
	void setLastChangesDownloadDate(long date);
	
	long getLastDealDownloadDate();
	void setLastDealDownloadDate(long date);
	
	String getLastSeenCard();
	void setLastSeenCard(String card);

	int getInstalledMerchantDatabaseVersion();
	void setInstalledMerchantDatabaseVersion(int version);
	
	String getConnectUserId();
	
	/**
	 * In PreferenceServiceImpl an empty id counts as absent, while hasConnectUserEmail there
	 * checks only that the key exists.
	 */
	boolean hasConnectUserId();
	
	void setConnectUserId(String id);
	
	void clearConnectUserId();
	
	String getConnectUserSecurePasscode();
	
	void setConnectUserSecurePasscode(String passcode);
	
	void clearConnectUserPasscode();
	
	void setAutoBackup(boolean enabled);
	boolean shouldAutoBackup();
	
	void setAutoSync(boolean enabled);
	boolean shouldAutoSync();
	
	void setLastAutoSyncTime(long time);
	long getLastAutoSyncTime();
	
	void setLaunchProtection(boolean protect);
	boolean shouldLaunchProtect();
	
	void setAddedFirstCard(boolean added);
	
	/**
	 * Passing null stops notifications in PreferenceServiceImpl.
	 */
	void setConnectChangedListener(ConnectChangeListener connectChangeListener);
	
	void setRecentLaunchedVersion(int version);
	int getRecentLaunchedVersion();
	
	void setBackupRequired(boolean required);
	boolean isBackupRequired();
	
	boolean shouldNotifyBackup();
	void setNotifyBackup(boolean enabled);
	
	boolean hasNotifyBackupCheckDate();
	/**
	 * In PreferenceServiceImpl an unset date reads as the current time, so
	 * hasNotifyBackupCheckDate is the way to tell unset apart.
	 */
	long getNotifyBackupCheckDate();
	void setNotifyBackupCheckDate(long date);
	
	void setNotifyReviewVersion(String version);
	String getNotifyReviewVersion();
	
	void setNotifyReviewDate(long date);
	long getNotifyReviewDate();
	
	void setReviewAsk(boolean ask);
	boolean getReviewAsk();
	
	void setConnectUserEmail(String email);
	String getConnectUserEmail();
	boolean hasConnectUserEmail();
	void clearConnectUserEmail();
	
	long getNextUserUpdateTime();
	void setNextUserUpdateTime(long time);

	void setLastBackupDate(long date);
}
