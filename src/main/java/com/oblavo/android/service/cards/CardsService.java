package com.oblavo.android.service.cards;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.oblavo.android.service.PreferenceService;
import com.oblavo.android.service.deals.DealsService;

import javax.inject.Inject;

import roboguice.service.RoboIntentService;

/**
 * Intents are handled one at a time on the IntentService worker thread. The extra keys "a", "b"
 * and "c" must match between the static starters and onHandleIntent.
 */
public class CardsService extends RoboIntentService {

	public static void startNewBackup(Context context, 
			String email, String passcode) {
        Intent intent = new Intent(context, CardsService.class);
        intent.setAction("new_backup");
        intent.putExtra("a", email);
        intent.putExtra("b", passcode);
        context.startService(intent);
    }

	public static void startBackup(Context context) {
        Intent intent = new Intent(context, CardsService.class);
        intent.setAction("backup");
        context.startService(intent);
    }
	
	public static void startAutoSync(Context context) {
        Intent intent = new Intent(context, CardsService.class);
        intent.setAction("auto_sync");
        context.startService(intent);
    }
	
	public static void startRestore(Context context, String pin) {
        Intent intent = new Intent(context, CardsService.class);
        intent.setAction("restore");
        intent.putExtra("b", pin);
        context.startService(intent);
    }
	
	/*
	 * Sync (merge) Cards stored in the specified account
	 * username may be an email address or an account id
	 */
	public static void startSync(Context context, String username, String passcode) {
        Intent intent = new Intent(context, CardsService.class);
        intent.setAction("sync");
        intent.putExtra("b", passcode);
        intent.putExtra("c", username);
        context.startService(intent);
    }
	
	@Inject private PreferenceService settings;
	@Inject private CardSyncService syncService;
	@Inject private CardStore cardRepository;
	
	public CardsService() {
		super("CardService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {		
		String action = intent.getAction();
		// An intent with an unknown or missing action is ignored, and no broadcast is sent.
		if ("new_backup".equals(action)) {
			String email = intent.getStringExtra("a");
			String passcode = intent.getStringExtra("b");
			backupNewAccount(email, passcode);
		} else if ("backup".equals(action)) {
			runBackup();
		} else if ("auto_sync".equals(action)) {
			runAutoSync();
		} else if ("restore".equals(action)) {
			String pin = intent.getStringExtra("b");
			runRestore(pin);
		} else if ("sync".equals(action)) {
			String username = intent.getStringExtra("c");
			String passcode = intent.getStringExtra("b");
			runSync(username, passcode);
		}
	}
	
	/*
	 * Private helper methods
	 */
	private void backupNewAccount(String email, String passcode) {
		// Returns before any broadcast, so listeners waiting for BackupCompleted receive nothing
		// here.
		if (TextUtils.isEmpty(email) || TextUtils.isEmpty(passcode)) {
			return;
		}
		ServiceResult result = syncService.register(email, passcode);
		if (result.succeeded) {
			// The first signRequest result is used only for backupCards. The stored passcode is
			// re-signed against the account that backupCards returns.
			String sessionKey = syncService.signRequest(result.account, passcode);
			result = cardRepository.backupCards(result.account, email, sessionKey);
			if (result.succeeded) {
				settings.setConnectUserId(result.account);
				settings.setConnectUserSecurePasscode(syncService.signRequest(result.account, passcode));
				if (TextUtils.isEmpty(result.detail)) {
					settings.clearConnectUserEmail();
				} else {
					settings.setConnectUserEmail(result.detail);
				}
				
				// Clear backup required flag b/c we just backed up everything.
				settings.setBackupRequired(false);
			}
		}
		
		// Send broadcast to complete asynchronous request
		Intent reportIntent = new Intent("BackupCompleted");
		// ServiceResult must be storable as an Intent extra. Receivers read it under the "result"
		// key.
		reportIntent.putExtra("result", result);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reportIntent);
	}
	
	private void runBackup() {
		String accountId = settings.getConnectUserId();
		String email = settings.getConnectUserEmail();
		String sessionKey = settings.getConnectUserSecurePasscode();
		
		// With no backup pending, this method does nothing and sends neither broadcast.
		if (settings.isBackupRequired()) {
			// Send broadcast that we started a backup
			Intent reportIntent = new Intent("BackupStarted");
			LocalBroadcastManager.getInstance(this).sendBroadcast(reportIntent);
			
			ServiceResult result = cardRepository.backupCards(accountId, email, sessionKey);
			if (result.succeeded) {
				// Clear backup required flag b/c we just backed up everything.
				settings.setBackupRequired(false);
			}
			if (result.succeeded && result.message.equals("Catalog added")) {
				result.message = null; // Do not display message to user
			}
			
			// Send broadcast to complete asynchronous request
			reportIntent = new Intent("BackupCompleted");
			reportIntent.putExtra("result", result);
			LocalBroadcastManager.getInstance(this).sendBroadcast(reportIntent);
		}
	}
	
	/**
	 * Needs both a stored account id and a passcode. Without them it exits before AutoSyncStarted
	 * is sent.
	 */
	private void runAutoSync() {
		String accountId = settings.getConnectUserId();
		String email = settings.getConnectUserEmail();
		String sessionKey = settings.getConnectUserSecurePasscode();
		if (TextUtils.isEmpty(accountId) || TextUtils.isEmpty(sessionKey)) {
			return;
		}
		
		// Send broadcast that we started an auto sync
		Intent reportIntent = new Intent("AutoSyncStarted");
		LocalBroadcastManager.getInstance(this).sendBroadcast(reportIntent);
		
		// Starts as success so that syncCards still runs when no backup is pending.
		ServiceResult result = new ServiceResult(true, null);
		if (settings.isBackupRequired()) {
			result = cardRepository.backupCards(accountId, email, sessionKey);
			if (result.succeeded) {
				// Clear backup required flag b/c we just backed up everything.
				settings.setBackupRequired(false);
			}
		}
		if (result.succeeded) {
			// Runs only if the backup step, when there was one, succeeded. Its result is the one
			// that gets broadcast.
			result = cardRepository.syncCards(accountId, sessionKey);
		}
		if (result.succeeded && !TextUtils.isEmpty(result.detail)) {
			settings.setConnectUserEmail(result.detail);
		}
		
		// An "Already in sync" failure is reported as a silent success.
		if (!result.succeeded && result.message.equals("Already in sync")) {
			result.succeeded = true;
			result.message = null; // Do not display message to user
		}
		
		// Send broadcast to complete asynchronous request
		reportIntent = new Intent("AutoSyncCompleted");
		reportIntent.putExtra("result", result);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reportIntent);
	}
	
	private void runRestore(String pin) {
		// Send broadcast that we started a restore
		Intent reportIntent = new Intent("RestoreStarted");
		LocalBroadcastManager.getInstance(this).sendBroadcast(reportIntent);
		
		ServiceResult result = cardRepository.restoreByCode(pin);
		if (result.succeeded) {
			settings.setConnectUserId(result.account);
			// The signed value is stored, not the pin itself.
			settings.setConnectUserSecurePasscode(syncService.signRequest(result.account, pin));
			if (TextUtils.isEmpty(result.detail)) {
				settings.clearConnectUserEmail();
			} else {
				settings.setConnectUserEmail(result.detail);
			}
			
			// Clear backup required flag b/c we don't need to backup everything.
			settings.setBackupRequired(false);
			
			// Deals are refreshed only after a successful restore.
			DealsService.forceRefresh(this);
		}
		
		// Send broadcast to complete asynchronous request
		reportIntent = new Intent("RestoreCompleted");
		reportIntent.putExtra("result", result);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reportIntent);
	}	
	
	private void runSync(String username, String passcode) {
		String accountId, email;
		// A username containing "@" is treated as an email. The account id is then taken from
		// getSessionKey(passcode). Otherwise the username is used as the account id and no email
		// is sent.
		if (username.contains("@")) { // Email address
			email = username;
			accountId = syncService.getSessionKey(passcode);
		} else {
			accountId = username;
			email = null;
		}
		// Send broadcast that we started a sync
		Intent reportIntent = new Intent("SyncStarted");
		LocalBroadcastManager.getInstance(this).sendBroadcast(reportIntent);
				
		ServiceResult result = cardRepository.restoreBackup(accountId, 
				email, syncService.signRequest(accountId, passcode));
		if (result.succeeded) {
			settings.setConnectUserId(result.account);
			if (TextUtils.isEmpty(result.detail)) { // Is email in detail?
				settings.clearConnectUserEmail();
			} else {
				settings.setConnectUserEmail(result.detail);
			}
			// The stored passcode is signed against result.account, which may differ from the
			// accountId used for the request.
			settings.setConnectUserSecurePasscode(syncService.signRequest(result.account, passcode));
			
			// Clear backup required flag b/c we don't need to backup everything.
			settings.setBackupRequired(false);
			
			DealsService.forceRefresh(this);
		}
				
		// Send broadcast to complete asynchronous request
		reportIntent = new Intent("SyncCompleted");
		reportIntent.putExtra("result", result);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reportIntent);
	}
}
