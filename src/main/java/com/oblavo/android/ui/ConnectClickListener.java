/*
 * Opens CardStarConnectActivity with a show_menu extra set to true and returns true to mark the
 * click handled.
 */
package com.oblavo.android.ui;

import android.content.Intent;
import android.preference.Preference;

import com.oblavo.android.ui.connect.CardStarConnectActivity;

    class ConnectClickListener implements Preference.OnPreferenceClickListener {
        final SettingsActivity activity;

        ConnectClickListener(SettingsActivity activity) {
            this.activity = activity;
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            Intent connectIntent = new Intent(activity, CardStarConnectActivity.class);
            connectIntent.putExtra("show_menu", true);
            activity.startActivity(connectIntent);
            return true;
        }
    }
