/*
 * Calls the pass delete and download tasks directly, without any screen, against the stub web
 * service, and checks the files, the registrations and the location receiver that each task leaves
 * behind. Each call() runs the task on the test thread, so the assertions can follow it at once
 * with no polling.
 */
package com.melvevex.passes.ui;

import static com.melvevex.passes.TestPasses.TYPE;
import static com.melvevex.passes.TestPasses.injector;
import static com.melvevex.passes.TestPasses.install;
import static com.melvevex.passes.TestPasses.installationId;
import static com.melvevex.passes.TestPasses.json;
import static com.melvevex.passes.TestPasses.pkpass;
import static com.melvevex.passes.TestPasses.token;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentName;
import android.content.pm.PackageManager;

import com.melvevex.passes.TestPasses;
import com.melvevex.passes.location.LocationChangedReceiver;
import com.melvevex.passes.pass.PassStore;
import com.oblavo.stubserver.PassWebServiceHandler;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PassTasksTest {

    private Application app;
    private PassStore store;
    private PassWebServiceHandler server;

    /**
     * Each test starts its own stub server; the store comes from the same injector that install()
     * uses.
     */
    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        store = injector().getInstance(PassStore.class);
        server = TestPasses.startServer();
    }

    /**
     * Deleting one of two passes must remove its pkpass file and its image directory and
     * unregister it, while LocationChangedReceiver stays enabled. Deleting the last pass must
     * disable that receiver.
     */
    @Test
    public void deleteRemovesThePassUnregistersAndStopsLocationMonitoringWhenNoneIsLeft() throws Exception {
        install(server, "S1", "10");
        install(server, "S2", "10");

        new DeletePassTask(app, TYPE, "S1", null).call();

        assertEquals(1, store.countPasses());
        assertFalse(new File(app.getFilesDir(), TYPE + "/S1.pkpass").exists());
        // Images are kept apart from the pass files, under the store's images root, then the type,
        // then the serial, so that directory is checked on its own.
        assertFalse(new File(store.getImagesRoot() + TYPE + "/S1").exists());
        assertNull(server.registration(installationId(), TYPE, "S1"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, receiverState());

        new DeletePassTask(app, TYPE, "S2", null).call();
        assertEquals(0, store.countPasses());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, receiverState());
    }

    /**
     * After a newer version is published under the pass's token, the download task must replace
     * the stored pass and keep its pkpass file in the type directory.
     */
    @Test
    public void refreshDownloadsTheLatestPassFromItsWebService() throws Exception {
        install(server, "S1", "10");
        server.publish(TYPE, "S1", token("S1"), pkpass(json("S1", "20"), null));

        new DownloadPassTask(app, store.loadPass(TYPE, "S1")).call();

        assertEquals("20", store.loadPass(TYPE, "S1").getPrimaryFields().get("balance").getValue());
        assertTrue(new File(app.getFilesDir(), TYPE + "/S1.pkpass").exists());
    }

    /**
     * Reads the enabled state that the package manager holds for LocationChangedReceiver, which
     * the delete task switches.
     */
    private int receiverState() {
        return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, LocationChangedReceiver.class));
    }
}
