/*
 * Opens the terms-of-service page in WebViewActivity, with a localized title, and returns true to
 * mark the preference click handled.
 */
package com.oblavo.android.ui;

import android.content.Intent;
import android.preference.Preference;

import com.oblavo.android.R;

    class TermsClickListener implements Preference.OnPreferenceClickListener {
        final SettingsActivity activity;

        TermsClickListener(SettingsActivity activity) {
            this.activity = activity;
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            Intent intent = new Intent(activity, WebViewActivity.class);
            intent.putExtra("url", "http://www.walletapp.example/android/license.html");
            intent.putExtra("title", activity.getString(R.string.terms_of_service));
            activity.startActivity(intent);
            return true;
        }
    }
