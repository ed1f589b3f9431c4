/*
 * Holds one pass location. Latitude, longitude and relevant text have getters here, while altitude
 * can be set but has no getter in this class.
 */
package com.melvevex.passes.pass;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * Serializable point with an altitude and an optional relevant text.
 */
public class GeoLocation implements Serializable {
	private double altitude;
	/**
	 * Longitude, latitude and altitude all default to 0.0 until set.
	 */
	private double longitude;
	private double latitude;
	private String relevantText;

	public void setAltitude(double altitude) {
		this.altitude = altitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	
	public String getRelevantText() {
		return relevantText;
	}

	public void setRelevantText(String relevantText) {
		this.relevantText = relevantText;
	}

	/**
	 * True only for a non-null, non-empty text.
	 */
	public boolean hasRelevantText() {
		return !TextUtils.isEmpty(relevantText);
	}
}
