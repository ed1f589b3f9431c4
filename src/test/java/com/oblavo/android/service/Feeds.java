/*
 * Helpers shared by the service tests. They start the HTTP server with the feed handlers, reach
 * the application's RoboGuice injector, pick queued service starts by class, and record the
 * actions of local broadcasts into a live list.
 */
package com.oblavo.android.service;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.google.inject.Injector;
import com.oblavo.stubserver.FeedServer;
import com.oblavo.stubserver.StubServer;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

import roboguice.RoboGuice;

/** Test helpers: the feed server, the app's injector, the services it starts and its broadcasts. */
public final class Feeds {

    private Feeds() {
    }

    public static void startServer() throws Exception {
        FeedServer.install(StubServer.start());
    }

    public static Injector injector() {
        return RoboGuice.getInjector(RuntimeEnvironment.getApplication());
    }

    /** The intent of the next service of this class that the app started. */
    public static Intent nextStarted(Class<?> service) {
        // Takes intents off the started-service queue until one names the given class. Intents
        // passed over on the way are consumed and lost to later calls, and a matching intent is
        // expected to be queued.
        Intent intent;
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!intent.getComponent().getClassName().equals(service.getName()));
        return intent;
    }

    /** The actions of the local broadcasts received from now on, in order. */
    public static List<String> listen(String... actions) {
        final List<String> events = new ArrayList<String>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(intent.getAction());
            }
        };
        for (String action : actions) {
            // One receiver is registered once per action, each time with its own filter, and all
            // of them append to the same list. Delivery happens when the main looper runs.
            LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(receiver, new IntentFilter(action));
        }
        return events;
    }
}
