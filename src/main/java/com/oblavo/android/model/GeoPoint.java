/*
 * Immutable, serializable point with a radius in metres that converts to a platform Location.
 */
package com.oblavo.android.model;

import java.io.Serializable;

import android.location.Location;

/**
 * A place of a deal: latitude, longitude and radius in metres.
 */
public class GeoPoint implements Serializable {
    private static final long serialVersionUID = 1L;

    private final double latitude;
    private final double longitude;
    private final float accuracy;

    public GeoPoint(double latitude, double longitude, float accuracy) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getAccuracy() {
        return accuracy;
    }

    public Location toLocation() {
        // A new Location with an empty provider name on each call; its time, altitude and speed
        // keep their defaults.
        Location location = new Location("");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // The radius goes into Location's accuracy field.
        location.setAccuracy(accuracy);
        return location;
    }
}
