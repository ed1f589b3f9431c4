/*
 * Opens the licenses page in WebViewActivity, passing a localized title. The page loads from the
 * app's bundled assets through Android's android_asset file path. Returning true marks the click
 * as handled.
 */
package com.oblavo.android.ui;

import android.content.Intent;
import android.preference.Preference;

import com.oblavo.android.R;

    class LicensesClickListener implements Preference.OnPreferenceClickListener {
        final SettingsActivity activity;

        LicensesClickListener(SettingsActivity activity) {
            this.activity = activity;
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            Intent intent = new Intent(activity, WebViewActivity.class);
            intent.putExtra("url", "file:///android_asset/licenses.html");
            intent.putExtra("title", activity.getString(R.string.licenses));
            activity.startActivity(intent);
            return true;
        }
    }
