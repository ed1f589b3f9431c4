/*
 * Drives location-based pass notifications end to end under Robolectric. It installs a pass with
 * one location and feeds simulated GPS fixes. It then runs the notification service the app starts
 * in response and checks the posted notification, looked up by tag type/serial and id 2000.
 */
package com.melvevex.passes.location;

import static com.melvevex.passes.TestPasses.TYPE;
import static com.melvevex.passes.TestPasses.injector;
import static com.melvevex.passes.TestPasses.install;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.littlefluffytoys.littlefluffylocationlibrary.LocationLibrary;
import com.melvevex.passes.TestPasses;
import com.melvevex.passes.pass.PassInstance;
import com.melvevex.passes.pass.PassStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocationNotificationTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void nearbyPassIsNotifiedUntilTheUserLeavesOrTurnsAlertsOff() throws Exception {
        // Initialised before any pass is installed or any fix is simulated.
        LocationLibrary.initialiseLibrary(app, "com.oblavo");
        PassInstance pass = install(TestPasses.startServer(), "S1", "10");

        // 0.0001 degree of longitude at latitude 52 is about 7 m (111 km × cos 52° × 0.0001), so
        // the device is at the pass location and a notification must appear.
        moveTo(TestPasses.LATITUDE, TestPasses.LONGITUDE + 0.0001);
        Notification nearby = shadowOf(notifications()).getNotification(TYPE + "/S1", 2000);
        assertNotNull(nearby);
        // The content text is the relevantText of the pass's location.
        assertEquals("Coffee here", shadowOf(nearby).getContentText().toString());

        // 0.01 degree of latitude is about 1.1 km, and the notification must be removed.
        moveTo(TestPasses.LATITUDE + 0.01, TestPasses.LONGITUDE);
        assertNull(shadowOf(notifications()).getNotification(TYPE + "/S1", 2000));

        // Back at the exact spot the notification returns.
        moveTo(TestPasses.LATITUDE, TestPasses.LONGITUDE);
        assertNotNull(shadowOf(notifications()).getNotification(TYPE + "/S1", 2000));
        // Third argument false turns location notifications off, which must remove the
        // notification at once without another fix.
        injector().getInstance(PassStore.class).setNotificationSettings(pass, true, false);
        assertNull(shadowOf(notifications()).getNotification(TYPE + "/S1", 2000));
    }

    /** A location fix, then the services that the app's receivers started for it. */
    private void moveTo(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // The fix is stamped with the current time.
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        // Runs the main looper so the receivers reacting to the fix finish before the started
        // services are read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        // Robolectric only records started services. Each one aimed at LocationNotificationService
        // is built and its onHandleIntent called directly on this thread; any other is taken off
        // the queue and dropped.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (started.getComponent().getClassName().equals(LocationNotificationService.class.getName())) {
                Robolectric.buildIntentService(LocationNotificationService.class, started).create().get().onHandleIntent(started);
            }
        }
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
