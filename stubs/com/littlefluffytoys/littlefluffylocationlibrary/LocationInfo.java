/*
 * Stand-in for LittleFluffyLocationLibrary's LocationInfo: the latest location fix, read from
 * the platform LocationManager (the newest last known location of any provider).
 */
package com.littlefluffytoys.littlefluffylocationlibrary;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import java.io.Serializable;

public class LocationInfo implements Serializable {

	public float lastLat;
	public float lastLong;
	public int lastAccuracy;

	public LocationInfo(Context context) {
		refresh(context);
	}

	public void refresh(Context context) {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location newest = null;
		for (String provider : manager.getAllProviders()) {
			Location location = manager.getLastKnownLocation(provider);
			if (location != null && (newest == null || location.getTime() > newest.getTime())) {
				newest = location;
			}
		}
		if (newest != null) {
			lastLat = (float) newest.getLatitude();
			lastLong = (float) newest.getLongitude();
			lastAccuracy = (int) newest.getAccuracy();
		}
	}
}
