package com.melvevex.passes.pass;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * Serializable point with a radius and an optional name.
 */
public class GeoLocation implements Serializable {
	private double radius;
	private double latitude;
	private double longitude;
	private String locationName;

	public void setRadius(double radius) {
		this.radius = radius;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	
	public String getLocationName() {
		return locationName;
	}

	public void setLocationName(String locationName) {
		this.locationName = locationName;
	}

	/**
	 * True only for a non-null, non-empty name.
	 */
	public boolean hasLocationName() {
		return !TextUtils.isEmpty(locationName);
	}
}
