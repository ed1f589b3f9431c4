/*
 * Checks PreferenceService against shared preferences. It must read a flag from the "default"
 * file, keep the next user update time separate from the last backup date, and let
 * AnalyticsTracker run once it has been created.
 */
package com.oblavo.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import com.google.inject.Injector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import roboguice.RoboGuice;

@RunWith(RobolectricTestRunner.class)
public class PreferenceServiceTest {

    private final Injector injector = RoboGuice.getInjector(RuntimeEnvironment.getApplication());

    @Test
    public void readsSettingsTheSettingsScreenWroteToTheDefaultFile() {
        // commit() writes synchronously, so the value is stored before the service reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("default", Context.MODE_PRIVATE).edit()
                .putBoolean("com.oblavo.android.service.h.autoSortEnabled", false).commit();

        assertFalse(injector.getInstance(PreferenceService.class).isAutoSortEnabled());
    }

    @Test
    public void lastBackupDateLeavesTheUserUpdateTimeAlone() {
        PreferenceService settings = injector.getInstance(PreferenceService.class);
        settings.setNextUserUpdateTime(5000L);

        settings.setLastBackupDate(9000L);

        assertEquals(5000L, settings.getNextUserUpdateTime());
    }

    @Test
    public void trackingAfterStartupFindsItsLocationManager() {
        injector.getInstance(PreferenceService.class);

        // There is no assertion: the test passes when tracking throws nothing after the service
        // above was created.
        AnalyticsTracker.trackCardAdded("Groceries", "Acme Foods", "Code 128");
    }
}
