/*
 * Handles a change to the launch-protection checkbox in settings. Turning it off is accepted at
 * once. Turning it on is always rejected here and instead opens PasscodeEntryActivity for a
 * result. If no connect user id is stored and the network is down, a network error dialog appears
 * instead.
 */
package com.oblavo.android.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.Preference;

import com.oblavo.android.R;
import com.oblavo.android.ui.connect.ConnectAction;
import com.oblavo.android.ui.connect.PasscodeEntryActivity;
import com.oblavo.android.util.NetworkUtils;

    class LaunchProtectionChangeListener implements Preference.OnPreferenceChangeListener {
        final SettingsActivity activity;

        LaunchProtectionChangeListener(SettingsActivity activity) {
            this.activity = activity;
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // Only the enable path is intercepted. Returning true in the else branch lets the
            // checkbox turn off directly.
            if (((Boolean) newValue) == true) {
                boolean proceed = true;

                // Both conditions must hold to block: a device that already has a connect user id
                // can go on to passcode entry without a network.
                if (!activity.preferences.hasConnectUserId() && !NetworkUtils.isNetworkAvailable(activity)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(R.string.connect_error_title);
                    builder.setMessage(R.string.network_error);
                    builder.show();
                    proceed = false;

                }

                if (proceed) {
                    Intent passcodeIntent = new Intent(activity, PasscodeEntryActivity.class);
                    passcodeIntent.putExtra("mode", ConnectAction.LaunchProtection);
                    // The result comes back to SettingsActivity under REQUEST_LOCK.
                    // LaunchProtectionEventListener in this package later sets the preference and
                    // checkbox from a CardResultEvent.
                    activity.startActivityForResult(passcodeIntent, SettingsActivity.REQUEST_LOCK);
                }

                // Return false; the preference is not changed here
                return false;
            } else {
                return true;
            }
        }
    }
