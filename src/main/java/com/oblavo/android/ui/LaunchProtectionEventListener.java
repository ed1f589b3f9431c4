/*
 * Applies a CardResultEvent to SettingsActivity. The launch-protection preference and its checkbox
 * are both set to whether the card result succeeded, so a failed connect leaves protection off.
 */
package com.oblavo.android.ui;

import android.preference.CheckBoxPreference;

import roboguice.event.EventListener;

    class LaunchProtectionEventListener implements EventListener {
        final SettingsActivity activity;

        LaunchProtectionEventListener(SettingsActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onEvent(Object event) {
            applyLaunchProtection((CardResultEvent) event);
        }

        public void applyLaunchProtection(CardResultEvent event) {
            activity.preferences.setLaunchProtection(event.getCardResult().succeeded);
            // The checkbox is found by key and may be absent from the current screen, so a null
            // lookup only skips the UI update.
            CheckBoxPreference connectCheckbox = (CheckBoxPreference) activity.findPreference("com.oblavo.android.service.h.launchProtection");
            if (connectCheckbox != null) {
                connectCheckbox.setChecked(event.getCardResult().succeeded);
            }
        }
    }
