/*
 * Shows the app's settings screen from the preferences resource, stored in the shared preferences
 * file named "default", and attaches click or change listeners to its keys along with the app
 * version summary. Connect flows started from those listeners report back through
 * onActivityResult, which starts a backup, restore or sync through CardsService, or sets up launch
 * protection by comparing a passcode signature. The launch-protection tracker is notified on every
 * pause and resume. handleRestoreResult applies a legacy backup and then refreshes the dependent
 * services.
 */
package com.oblavo.android.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.oblavo.android.R;
import com.oblavo.android.service.AnalyticsTracker;
import com.oblavo.android.service.CacheStorage;
import com.oblavo.android.service.PreferenceService;
import com.oblavo.android.service.cards.CardStore;
import com.oblavo.android.service.cards.CardSyncService;
import com.oblavo.android.service.cards.CardsService;
import com.oblavo.android.service.deals.DealsService;
import com.oblavo.android.service.merchants.MerchantsService;
import com.oblavo.android.ui.connect.ConnectAction;
import com.oblavo.android.ui.connect.PasscodeEntryActivity;
import com.github.rtyley.android.sherlock.roboguice.activity.RoboSherlockPreferenceActivity;
import com.google.inject.Inject;

import roboguice.event.EventManager;

public class SettingsActivity extends RoboSherlockPreferenceActivity {

	@Inject protected ActivityTracker launchProtection;
	@Inject PreferenceService preferences;
	@Inject CacheStorage appConfig;
	@Inject CardStore cardStore;
	@Inject private CardSyncService passcodeHasher;
	@Inject private EventManager eventManager;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The file name must be set before the preferences resource is added, or the preferences
        // would read and write the default shared preferences file instead.
        getPreferenceManager().setSharedPreferencesName("default");

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.preferences_title);

        addPreferencesFromResource(R.xml.preferences);

        // setupPreferences looks up keys, so it can only run after the resource has been inflated.
        setupPreferences();

	        	setContentView(R.layout.act_preferences);

        // Card result events on this activity's event manager are handled by
        // LaunchProtectionEventListener.
        eventManager.registerObserver(CardResultEvent.class, new LaunchProtectionEventListener(this));
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        launchProtection.onActivityPause();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
		launchProtection.onActivityResume(this, preferences);
        AnalyticsTracker.trackAppSession();
    }
    
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up closes the screen, and the item is still passed to the superclass, whose
                // result is returned.
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
	
 
    private void setupPreferences() {
        Preference clearCache = findPreference("clear_cache");
        if (clearCache != null) clearCache.setOnPreferenceClickListener(new ClearCacheClickListener(this));
        Preference backup = findPreference("backup");
        if (backup != null) backup.setOnPreferenceClickListener(new BackupClickListener(this));
        Preference restore = findPreference("restore");
        if (restore != null) restore.setOnPreferenceClickListener(new ConnectClickListener(this));
        Preference lock = findPreference("com.oblavo.android.service.h.launchProtection");
        if (lock != null) {
        	lock.setOnPreferenceChangeListener(new LaunchProtectionChangeListener(this));
        }
        // Unlike the keys above, these four lookups are not null-checked, so "licenses",
        // "privacy_policy", "tos" and "version" must exist in the preferences resource or a
        // NullPointerException follows.
        findPreference("licenses").setOnPreferenceClickListener(new LicensesClickListener(this));
        findPreference("privacy_policy").setOnPreferenceClickListener(new PrivacyClickListener(this));
        findPreference("tos").setOnPreferenceClickListener(new TermsClickListener(this));
        
        try {
            // The installed versionName of this package becomes the summary of the "version"
            // entry.
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = info.versionName;
            findPreference("version").setSummary(version);
        } catch (PackageManager.NameNotFoundException e) {
        }
    }

    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
        // The RESTORE_COOKIE dialog asks before replacing cards; the positive button goes to
        // LogoutDialogListener and the negative to CancelDialogListener.
        case RESTORE_COOKIE:
        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        	builder.setMessage(R.string.replace_cards_message);
        	builder.setPositiveButton(R.string.replace_cards_positive, new LogoutDialogListener(this));
        	builder.setNegativeButton(R.string.replace_cards_negative, new CancelDialogListener(this));
        	dialog = builder.create();
        	break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }
    
    /**
     * RESTORE_COOKIE is a dialog id for onCreateDialog; the other four are request codes matched
     * in onActivityResult.
     */
    static final int RESTORE_COOKIE = 1000;
    static private final int BACKUP_REQUEST = 1000;
    static private final int RESTORE_REQUEST = 2000;
    static private final int SYNC_REQUEST = 3000;
    static final int REQUEST_LOCK = 4000;

    @SuppressWarnings("deprecation")
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // Only RESULT_OK results are acted on per request code, and those expect data to be
        // non-null and to carry the "connectAccount" and "passcode" extras.
        if (resultCode == RESULT_OK) {
            switch(requestCode) {
            case BACKUP_REQUEST:
                String email = data.getStringExtra("connectAccount");
                String passcode = data.getStringExtra("passcode");
            	CardsService.startNewBackup(this, email, passcode);
            	break;
            case RESTORE_REQUEST:
                String restoreCode = data.getStringExtra("passcode");
                CardsService.startRestore(this, restoreCode);
                
            	break;
            case SYNC_REQUEST:
                String synchronizeEmail = data.getStringExtra("connectAccount");
                String synchronizePasscode = data.getStringExtra("passcode");
            	CardsService.startSync(this, synchronizeEmail, synchronizePasscode);
                break;
            	case REQUEST_LOCK:
            		String lockEmail = data.getStringExtra("connectAccount");
            		String lockPasscode = data.getStringExtra("passcode");
            		
                    // When a stored passcode signature exists, the saved user id is signed with
                    // the newly entered passcode and compared to it. On a match protection is
                    // switched on and the checkbox ticked. On a mismatch the entry screen is shown
                    // again with an error under the same request code, which repeats until the
                    // codes match or the user cancels.
                    String savedLockCode = preferences.getConnectUserSecurePasscode();
            		// check existing user code.
            		if (!TextUtils.isEmpty(savedLockCode)) {
            			String savedLockUserId = preferences.getConnectUserId();
            			String signature = passcodeHasher.signRequest(savedLockUserId, lockPasscode);

                		if (signature.equals(savedLockCode)) {
                			preferences.setConnectUserId(savedLockUserId);
                			preferences.setLaunchProtection(true);
                    		CheckBoxPreference lock = (CheckBoxPreference)findPreference("com.oblavo.android.service.h.launchProtection");
                    		if (lock != null) {
                    			lock.setChecked(true);
                    		}
                    		ActivityTracker.setLaunchProtectionInitialized(true);
                		}
                		else {
                			Intent passcodeEntry = new Intent(this, PasscodeEntryActivity.class);
                			passcodeEntry.putExtra("mode", ConnectAction.LaunchProtection);
                			passcodeEntry.putExtra("message", getString(R.string.passcode_mismatch_error));
                    		startActivityForResult(passcodeEntry, REQUEST_LOCK);
                		}
            		}
            		else {
            			// With no stored signature, protection is marked initialized first, and
            			// ConnectUserTask is run with the entered email and passcode.
            			ActivityTracker.setLaunchProtectionInitialized(true);

            			new ConnectUserTask(this, lockEmail, lockPasscode).execute();
            		
            		}
            		break;
            }
        }
        else if (requestCode == REQUEST_LOCK) {
			// Any non-OK result from the lock request, such as a cancel, turns protection off and
			// unticks the box, keeping the preference and the checkbox in step.
			preferences.setLaunchProtection(false);
    		CheckBoxPreference lock = (CheckBoxPreference)findPreference("com.oblavo.android.service.h.launchProtection");
    		if (lock != null) {
    			lock.setChecked(false);
    		}
        }
    }
    
    final void handleRestoreResult() {
		// restoreLegacyBackup reports success as a boolean. Only on success does a backup start
		// (with a connect user and auto backup on), the deals and merchants services restart, and
		// a local "CardPersisted" broadcast tell its receivers that cards changed.
		if (cardStore.restoreLegacyBackup()) {
    		Toast.makeText(this, getString(R.string.backup_restored), Toast.LENGTH_SHORT).show();
    		
        	if (preferences.hasConnectUserId() && preferences.shouldAutoBackup()) {
        		CardsService.startBackup(this);
        	}
        	
			DealsService.start(this);
			MerchantsService.start(this);
        	
    		
            Intent nowChanged = new Intent("CardPersisted");
            LocalBroadcastManager.getInstance(this).sendBroadcast(nowChanged);
    	}
		else {
    		Toast.makeText(this, getString(R.string.backup_restore_failed), Toast.LENGTH_SHORT).show();
		}
    }

}
