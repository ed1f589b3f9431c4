/*
 * Stand-in for the Flurry analytics SDK's FlurryAgent (not served by any registry): only the
 * members the app calls; it records nothing and sends nothing anywhere.
 */
package com.flurry.android;

import android.content.Context;

import java.util.Map;

public final class FlurryAgent {

    private FlurryAgent() {
    }

    /**
     * Empty here, unlike Flurry's SDK, which opens a reporting session.
     */
    public static void onStartSession(Context context, String apiKey) {
    }

    public static void onEndSession(Context context) {
    }

    public static void onEvent(String event) {
    }

    public static void onEvent(String event, Map<String, String> parameters) {
    }

    public static void onError(String errorId, String message, String errorClass) {
    }
}
