/*
 * Serializable bean for a card's place: plain setters and getters, with id -1 and merchant empty
 * until set.
 */
package com.oblavo.android.model;

import java.io.Serializable;

/**
 * A place of a card, one row of Places, each field named for its column.
 */
public class Match implements Serializable {
    /**
     * Fixed, so serialized copies, including those inside a Card2, stay readable after field
     * changes.
     */
    private static final long serialVersionUID = 1L;

    /**
     * -1 until an id is set.
     */
    private long id = -1;
    private int count;
    private float distance;
    /**
     * Coordinates and radius are floats, unlike GeoPoint's double coordinates.
     */
    private float latitude;
    private float longitude;
    private String merchant = "";
    private float radius;
    /**
     * title and venueId stay null until set.
     */
    private String title;
    private String venueId;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public float getDistance() {
        return distance;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }

    public float getLatitude() {
        return latitude;
    }

    public void setLatitude(float latitude) {
        this.latitude = latitude;
    }

    public float getLongitude() {
        return longitude;
    }

    public void setLongitude(float longitude) {
        this.longitude = longitude;
    }

    public String getMerchant() {
        return merchant;
    }

    public void setMerchant(String merchant) {
        this.merchant = merchant;
    }

    public float getRadius() {
        return radius;
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getVenueId() {
        return venueId;
    }

    public void setVenueId(String venueId) {
        this.venueId = venueId;
    }

    public boolean hasVenueId() {
        // False for null and for an empty string.
        return venueId != null && venueId.length() > 0;
    }
}
