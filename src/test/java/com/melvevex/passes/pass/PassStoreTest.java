/*
 * Tests PassStore's install, verification, update and notification-settings paths against a stub
 * pass web service. It checks stored rows, image files, broadcasts, posted notifications and
 * server registrations. Update notifications are looked up by tag type/serial and id 1000. Helpers
 * apply a newly signed pass with a given balance through updatePass and find the newest broadcast
 * with a given action.
 */
package com.melvevex.passes.pass;

import static com.melvevex.passes.TestPasses.TYPE;
import static com.melvevex.passes.TestPasses.injector;
import static com.melvevex.passes.TestPasses.install;
import static com.melvevex.passes.TestPasses.installationId;
import static com.melvevex.passes.TestPasses.json;
import static com.melvevex.passes.TestPasses.pkpass;
import static com.melvevex.passes.TestPasses.token;
import static com.melvevex.passes.TestPasses.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;

import com.melvevex.passes.PassDatabaseHelper;
import com.melvevex.passes.PassPreferences;
import com.melvevex.passes.TestPasses;
import com.melvevex.passes.location.LocationChangedReceiver;
import com.oblavo.stubserver.PassWebServiceHandler;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PassStoreTest {

    private Application app;
    private PassStore store;
    private PassWebServiceHandler server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        store = injector().getInstance(PassStore.class);
        // Started before each test, because install publishes the pass on it.
        server = TestPasses.startServer();
    }

    @Test
    public void installStoresThePassAndStartsLocationMonitoring() throws Exception {
        byte[] pkpass = pkpass(json("S1", "10"), null);
        server.publish(TYPE, "S1", token("S1"), pkpass);
        File file = write(app.getCacheDir(), pkpass);

        assertTrue(store.verifyPass(file));
        store.installPass(store.parsePass(file, true), file);

        assertEquals(1, store.countPasses());
        assertEquals("10", store.loadPass(TYPE, "S1").getPrimaryFields().get("balance").getValue());
        // Reads the Locations table directly to prove the pass's coordinates and relevantText were
        // stored.
        Cursor location = injector().getInstance(PassDatabaseHelper.class).getReadableDatabase()
                .rawQuery("SELECT Latitude, Longitude, RelevantText FROM Locations WHERE SerialNumber=?", new String[] { "S1" });
        assertTrue(location.moveToFirst());
        assertEquals(TestPasses.LATITUDE, location.getDouble(0), 0.0001);
        assertEquals(TestPasses.LONGITUDE, location.getDouble(1), 0.0001);
        assertEquals("Coffee here", location.getString(2));
        location.close();
        // The pkpass holds no barcode.png, so install must have drawn it; logo.png is copied from
        // the archive.
        assertTrue(new File(store.getImagesRoot() + TYPE + "/S1/barcode.png").length() > 0);
        assertTrue(new File(store.getImagesRoot() + TYPE + "/S1/logo.png").exists());
        // The installed-pass broadcast carries a URI ending in type/serial.
        assertEquals("content:/Coffee/" + TYPE + "/S1", lastBroadcast("com.melvevex.lassie.PASS_INSTALLED").getDataString());
        // Installing a pass with a location enables the location receiver.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(app, LocationChangedReceiver.class)));
        // update notifications are on for a new pass: the device is registered with its web service
        assertNotNull(server.registration(installationId(), TYPE, "S1"));
    }

    @Test
    public void verificationFailsForAChangedFileOrManifest() throws Exception {
        // icon.png changed after signing breaks its manifest hash; manifest.json changed after
        // signing breaks the signature. Both must fail.
        assertFalse(store.verifyPass(write(app.getCacheDir(), pkpass(json("S1", "10"), "icon.png"))));
        assertFalse(store.verifyPass(write(app.getCacheDir(), pkpass(json("S1", "10"), "manifest.json"))));
    }

    @Test
    public void updateNotifiesOffScreenAndKeepsTheSettings() throws Exception {
        // Both settings are turned off before the update, so the test can see they are not reset.
        store.setNotificationSettings(install(server, "S1", "10"), false, false);

        update("S1", "20");

        Notification notification = shadowOf(notifications()).getNotification(TYPE + "/S1", 1000);
        // The %@ in changeMessage is replaced by the new value.
        assertEquals("Balance now 20", shadowOf(notification).getContentText().toString());
        PassInstance pass = store.loadPass(TYPE, "S1");
        assertEquals("20", pass.getPrimaryFields().get("balance").getValue());
        assertFalse(pass.isNotifyUpdates());
        assertFalse(pass.isNotifyLocation());
        // Only the balance changed, so it is the only key listed.
        assertEquals("[balance]", lastBroadcast("com.melvevex.lassie.PASS_CHANGED").getStringArrayListExtra("ChangedFieldKeys").toString());
    }

    @Test
    public void updateOfThePassOnScreenPostsNothingAndAnUnchangedPassIsStillSaved() throws Exception {
        install(server, "S1", "10");
        // Marks this pass as the one on screen, which must suppress the update notification.
        injector().getInstance(PassPreferences.class).setViewedPass(TYPE + "/S1");
        update("S1", "20");
        assertNull(shadowOf(notifications()).getNotification(TYPE + "/S1", 1000));

        injector().getInstance(PassPreferences.class).setViewedPass(null);
        // Same balance as the stored pass, yet the test expects a notification and the pass still
        // saved.
        update("S1", "20");
        assertNotNull(shadowOf(notifications()).getNotification(TYPE + "/S1", 1000));
        assertEquals("20", store.loadPass(TYPE, "S1").getPrimaryFields().get("balance").getValue());
    }

    @Test
    public void notificationSettingsAreStoredAndRegisterWithTheWebService() throws Exception {
        PassInstance pass = install(server, "S1", "10");

        // The arguments are update notifications, then location notifications; turning updates off
        // must remove the device's registration.
        store.setNotificationSettings(pass, false, true);
        assertNull(server.registration(installationId(), TYPE, "S1"));
        // Reloaded so the asserted values come from storage, not from the object passed in.
        pass = store.loadPass(TYPE, "S1");
        assertFalse(pass.isNotifyUpdates());
        assertTrue(pass.isNotifyLocation());

        store.setNotificationSettings(pass, true, false);
        assertNotNull(server.registration(installationId(), TYPE, "S1"));
        pass = store.loadPass(TYPE, "S1");
        assertTrue(pass.isNotifyUpdates());
        assertFalse(pass.isNotifyLocation());
    }

    @Test
    public void aPassWhosePathsLeadOutOfItsFolderIsRefusedAndWritesNothingThere() throws Exception {
        // A serial of ../../outside would lead paths out of the pass folders, so installPass must
        // throw IOException.
        File file = write(app.getCacheDir(), pkpass(json("../../outside", "10"), null));
        try {
            store.installPass(store.parsePass(file, true), file);
            fail("installed outside the passes folder");
        } catch (IOException expected) {
            // refused
        }
        // Checks the places the ../.. would reach from the files dir and from the images root, and
        // that no pass was counted.
        assertFalse(new File(app.getFilesDir().getParentFile(), "outside.pkpass").exists());
        assertFalse(new File(new File(store.getImagesRoot()).getParentFile(), "outside").exists());
        assertEquals(0, store.countPasses());
    }

    @Test
    public void aFieldWhoseIsRelativeIsAStringStillParses() throws Exception {
        // isRelative is given as the string "true" instead of a boolean, and parsing must still
        // succeed.
        File file = write(app.getCacheDir(), pkpass(json("S1", "10").replace("\"value\":\"10\"",
                "\"value\":\"10\",\"isRelative\":\"true\""), null));
        assertEquals("10", store.parsePass(file, false).getPrimaryFields().get("balance").getValue());
    }

    @Test
    public void aChangeMessageWithAPercentSignIsShownAndTheUpdateSaved() throws Exception {
        install(server, "S1", "10");

        // A literal % before %@ must come through unchanged, with only %@ replaced.
        File file = write(app.getCacheDir(), pkpass(json("S1", "20").replace("Balance now %@", "Up 5%, now %@"), null));
        store.updatePass(store.parsePass(file, true), file);

        Notification notification = shadowOf(notifications()).getNotification(TYPE + "/S1", 1000);
        assertEquals("Up 5%, now 20", shadowOf(notification).getContentText().toString());
        assertEquals("20", store.loadPass(TYPE, "S1").getPrimaryFields().get("balance").getValue());
    }

    @Test
    public void anUpdateKeepsEachNotificationSettingInItsOwnColumn() throws Exception {
        // Updates on and location off, two different values, so columns swapped by the update
        // would show.
        store.setNotificationSettings(install(server, "S1", "10"), true, false);

        update("S1", "20");

        PassInstance pass = store.loadPass(TYPE, "S1");
        assertTrue(pass.isNotifyUpdates());
        assertFalse(pass.isNotifyLocation());
    }

    /**
     * Not published on the server; the new pass goes straight to updatePass.
     */
    private void update(String serial, String balance) throws Exception {
        File file = write(app.getCacheDir(), pkpass(json(serial, balance), null));
        store.updatePass(store.parsePass(file, true), file);
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private Intent lastBroadcast(String action) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Searches from the end so the newest matching broadcast wins; returns null when none was
        // sent.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        return null;
    }
}
