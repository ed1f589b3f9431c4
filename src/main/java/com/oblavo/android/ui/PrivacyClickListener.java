/*
 * Opens the privacy policy web page in WebViewActivity, with a localized title, and returns true
 * to mark the click handled.
 */
package com.oblavo.android.ui;

import android.content.Intent;
import android.preference.Preference;

import com.oblavo.android.R;

    class PrivacyClickListener implements Preference.OnPreferenceClickListener {
        final SettingsActivity activity;

        PrivacyClickListener(SettingsActivity activity) {
            this.activity = activity;
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            Intent intent = new Intent(activity, WebViewActivity.class);
            intent.putExtra("url", "http://www.walletapp.example/android/privacy.html");
            intent.putExtra("title", activity.getString(R.string.privacy_policy));
            activity.startActivity(intent);
            return true;
        }
    }
