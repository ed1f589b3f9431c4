/*
 * Tests the push messaging service against the stub web service. It covers registering and
 * unregistering the device token with each pass's web service, parsing a list of updated serials,
 * and updating passes when a push message arrives. The stored update tag ties successive messages
 * together: each message fetches only the serials changed since the tag, then moves the tag
 * forward.
 */
package com.oblavo.android;

import static com.melvevex.passes.TestPasses.TYPE;
import static com.melvevex.passes.TestPasses.injector;
import static com.melvevex.passes.TestPasses.install;
import static com.melvevex.passes.TestPasses.installationId;
import static com.melvevex.passes.TestPasses.json;
import static com.melvevex.passes.TestPasses.pkpass;
import static com.melvevex.passes.TestPasses.token;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.melvevex.passes.PassPreferences;
import com.melvevex.passes.TestPasses;
import com.melvevex.passes.pass.ListResult;
import com.melvevex.passes.pass.PassStore;
import com.melvevex.passes.pass.PassWriter;
import com.oblavo.stubserver.PassWebServiceHandler;
import com.oblavo.stubserver.StubServer;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GCMIntentServiceTest {

    private Application app;
    private PassStore store;
    private PassWebServiceHandler server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        store = injector().getInstance(PassStore.class);
        server = TestPasses.startServer();
    }

    @Test
    public void registrationReachesTheWebServiceOfEachPassThatWantsUpdates() throws Exception {
        install(server, "S1", "10");
        // S2's notification settings are changed through the store right after it is installed,
        // and this is what keeps the registration below from reaching its web service.
        store.setNotificationSettings(install(server, "S2", "10"), false, true);

        // Registering with push token "push-1" must record that token for S1 on the server and
        // leave S2 unregistered. Unregistering must remove S1's entry again.
        new GCMIntentService().onRegistered(app, "push-1");
        assertEquals("push-1", server.registration(installationId(), TYPE, "S1"));
        assertNull(server.registration(installationId(), TYPE, "S2"));

        new GCMIntentService().onUnregistered(app, "push-1");
        assertNull(server.registration(installationId(), TYPE, "S1"));
    }

    @Test
    public void theUpdatedSerialsAreReadPastAKeyTheAppDoesNotKnow() throws Exception {
        // The reply has a "nextPage" key next to "lastUpdated" and "serialNumbers"; the parse must
        // skip that key and still read the serials.
        byte[] reply = "{\"nextPage\":{\"after\":\"S2\"},\"lastUpdated\":\"2013-05-01T10:00:00Z\",\"serialNumbers\":[\"S2\"]}"
                .getBytes(StandardCharsets.UTF_8);
        // The stub answers every request under "/more/" with status 200 and exactly reply.length
        // bytes.
        StubServer.start().handle("/more/", exchange -> {
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });

        // The last argument is the tag to list changes since, here 0.
        ListResult result = injector().getInstance(PassWriter.class)
                .getUpdatedSerialNumbers("http://passes.melvevex.test/more", installationId(), TYPE, 0);

        assertTrue(result.success);
        assertArrayEquals(new String[] { "S2" }, result.items);
    }

    /**
     * Only S2 has a newer version on the server. A message naming the pass type must fetch it and
     * store an update tag above zero.
     */
    @Test
    public void messageUpdatesThePassesChangedSinceTheStoredTag() throws Exception {
        install(server, "S1", "10");
        install(server, "S2", "10");
        server.publish(TYPE, "S2", token("S2"), pkpass(json("S2", "20"), null));

        new GCMIntentService().onMessage(app, new Intent().putExtra("passTypeIdentifier", TYPE));

        assertEquals("20", store.loadPass(TYPE, "S2").getPrimaryFields().get("balance").getValue());
        long tag = injector().getInstance(PassPreferences.class).getUpdateTag();
        assertTrue(tag > 0);

        // nothing changed since the tag: the pass is not fetched again
        server.publish(TYPE, "S2", token("S2"), pkpass(json("S2", "30"), null));
        // The tag is set one hour (3600000 ms) ahead, so the server reports no serial as changed
        // since it and S2 keeps its balance of 20 despite the published 30.
        injector().getInstance(PassPreferences.class).setUpdateTag(System.currentTimeMillis() + 3600000L);
        // This message carries no pass type, so the update has to run from what the app has
        // stored.
        new GCMIntentService().onMessage(app, new Intent());
        assertEquals("20", store.loadPass(TYPE, "S2").getPrimaryFields().get("balance").getValue());
    }
}
