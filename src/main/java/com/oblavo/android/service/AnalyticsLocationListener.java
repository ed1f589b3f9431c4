package com.oblavo.android.service;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

/**
 * Hands the first location update to the analytics session, then stops the updates that
 * AnalyticsTracker requested.
 */
public class AnalyticsLocationListener implements LocationListener {

	@Override
	public void onLocationChanged(Location location) {
		if (AnalyticsTracker.localyticsSession != null) {
			AnalyticsTracker.localyticsSession.setLocation(location);
		}
		AnalyticsTracker.locationManager.removeUpdates(this);
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
}
