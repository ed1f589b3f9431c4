/*
 * Stand-in for the old Google Analytics Android SDK's GoogleAnalyticsTracker (not served by any
 * registry): only the members the app calls; it records nothing and sends nothing anywhere.
 */
package com.google.android.apps.analytics;

import android.content.Context;

public class GoogleAnalyticsTracker {

    private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

    public static GoogleAnalyticsTracker getInstance() {
        return INSTANCE;
    }

    public void start(String accountId, Context context) {
    }

    public void trackPageView(String page) {
    }

    /**
     * Empty here; the real tracker stores events until dispatch() sends them.
     */
    public void trackEvent(String category, String action, String label, int value) {
    }

    public void dispatch() {
    }

    public void stop() {
    }
}
