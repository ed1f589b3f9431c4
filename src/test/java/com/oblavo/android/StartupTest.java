/*
 * Checks the app's start-up. Starting the application and a boot broadcast must each queue
 * StartupService. One StartupService run must queue the merchants and deals refreshes and a push
 * registration, and must turn the location receiver on only once a pass exists. Robolectric
 * records started services instead of running them, so the tests read that queue and run
 * StartupService by hand.
 */
package com.oblavo.android;

import static com.melvevex.passes.TestPasses.install;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.melvevex.passes.TestPasses;
import com.melvevex.passes.location.LocationChangedReceiver;
import com.oblavo.android.service.deals.DealsService;
import com.oblavo.android.service.merchants.MerchantsService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void appStartAndBootStartTheStartupService() {
        assertEquals("2.3", CardStarApplication.getShortVersion());
        // StartupService is already first in the queue before the test sends anything, which shows
        // that creating the application queued it.
        assertEquals(StartupService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The boot broadcast reaches its receiver only when the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(StartupService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void startupRegistersForPushStartsTheRefreshesAndMonitorsLocationOnlyWithPasses() throws Exception {
        // Drops what the application's own start queued, so the loop below sees only what this run
        // queued.
        shadowOf(app).clearStartedServices();
        runStartupService();
        shadowOf(Looper.getMainLooper()).idle();

        List<String> started = new ArrayList<String>();
        Intent registration = null;
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            started.add(intent.getComponent().getClassName() + " " + intent.getAction());
            if (intent.getComponent().getClassName().equals(GCMIntentService.class.getName())) {
                registration = intent;
            }
        }
        // Compared as one string, so order matters: merchants, then deals, then registration.
        // Because this check runs first, registration is known to be set when it is read on the
        // next line.
        assertEquals("[" + MerchantsService.class.getName() + " startup, " + DealsService.class.getName() + " startup, "
                + GCMIntentService.class.getName() + " com.google.android.c2dm.intent.REGISTRATION]", started.toString());
        assertNotNull(registration.getStringExtra("registration_id"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, receiverState());

        install(TestPasses.startServer(), "S1", "10");
        // Runs again now that a pass is installed, and it is this run that changes the receiver
        // state.
        runStartupService();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, receiverState());
    }

    private void runStartupService() {
        Intent intent = new Intent(app, StartupService.class);
        // create() does not handle the intent, so onHandleIntent is called directly and runs on
        // the test thread.
        Robolectric.buildIntentService(StartupService.class, intent).create().get().onHandleIntent(intent);
    }

    private int receiverState() {
        return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, LocationChangedReceiver.class));
    }
}
