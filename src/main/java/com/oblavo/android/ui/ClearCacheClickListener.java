/*
 * Clears cached data from settings. The deals service is forced to refresh, the merchants service
 * is forced to update, and the app config cache is cleared, followed by a confirmation toast.
 * Returning true marks the click handled.
 */
package com.oblavo.android.ui;

import android.preference.Preference;
import android.widget.Toast;

import com.oblavo.android.R;
import com.oblavo.android.service.deals.DealsService;
import com.oblavo.android.service.merchants.MerchantsService;

    class ClearCacheClickListener implements Preference.OnPreferenceClickListener {
        final SettingsActivity activity;

        ClearCacheClickListener(SettingsActivity activity) {
            this.activity = activity;
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            DealsService.forceRefresh(activity);
            MerchantsService.forceUpdate(activity);
            activity.appConfig.clearCache();
            Toast.makeText(activity, activity.getString(R.string.prefs_cache_cleared_message),
                    Toast.LENGTH_SHORT).show();
            return true;
        }
    }
