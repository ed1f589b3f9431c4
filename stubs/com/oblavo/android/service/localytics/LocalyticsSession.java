/*
 * Stand-in for the Localytics analytics SDK's LocalyticsSession (not served by any registry):
 * only the members the app calls; it records nothing and sends nothing anywhere.
 */
package com.oblavo.android.service.localytics;

import android.content.Context;
import android.location.Location;

import java.util.Map;

public class LocalyticsSession {

    public LocalyticsSession(Context context, String appKey) {
    }

    public void open() {
    }

    public void close() {
    }

    public void upload() {
    }

    public void tagEvent(String event) {
    }

    public void tagEvent(String event, Map<String, String> attributes) {
    }

    public void setLocation(Location location) {
    }
}
