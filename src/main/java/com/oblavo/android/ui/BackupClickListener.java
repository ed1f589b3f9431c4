/*
 * Responds to the backup-restore settings click. Nothing happens without an SD card. If the backup
 * file is missing, a toast says so. If cards already exist, the RESTORE_COOKIE confirmation dialog
 * is shown first; otherwise the restore result is handled directly.
 */
package com.oblavo.android.ui;

import android.preference.Preference;
import android.widget.Toast;

import com.oblavo.android.R;

import java.io.File;

    class BackupClickListener implements Preference.OnPreferenceClickListener {
        final SettingsActivity activity;

        BackupClickListener(SettingsActivity activity) {
            this.activity = activity;
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            if (activity.appConfig.isSdCardPresent()) {
                File file = new File(activity.appConfig.getBackupPath());
                if (file.exists()) {
                    if (activity.cardStore.count() > 0) {
                        activity.showDialog(SettingsActivity.RESTORE_COOKIE);
                    } else {
                        activity.handleRestoreResult();
                    }
                } else {
                    Toast.makeText(activity, activity.getString(R.string.backup_not_found), Toast.LENGTH_SHORT).show();
                }
            }
            return true;
        }
    }
