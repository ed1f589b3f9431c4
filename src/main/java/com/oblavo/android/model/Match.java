package com.oblavo.android.model;

import java.io.Serializable;

/**
 * A place of a card, one row of Places: Count [type], Distance [left], Latitude [top],
 * Longitude [right], Merchant [label], Radius [score], Title [value], VenueId [raw].
 */
public class Match implements Serializable {
    private static final long serialVersionUID = 1L;

    private long id = -1;
    private int type;
    private float left;
    private float top;
    private float right;
    private String label = "";
    private float score;
    private String value;
    private String raw;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getCount() {
        return type;
    }

    public void setCount(int type) {
        this.type = type;
    }

    public float getDistance() {
        return left;
    }

    public void setDistance(float left) {
        this.left = left;
    }

    public float getLatitude() {
        return top;
    }

    public void setLatitude(float top) {
        this.top = top;
    }

    public float getLongitude() {
        return right;
    }

    public void setLongitude(float right) {
        this.right = right;
    }

    public String getMerchant() {
        return label;
    }

    public void setMerchant(String label) {
        this.label = label;
    }

    public float getRadius() {
        return score;
    }

    public void setRadius(float score) {
        this.score = score;
    }

    public String getTitle() {
        return value;
    }

    public void setTitle(String value) {
        this.value = value;
    }

    public String getVenueId() {
        return raw;
    }

    public void setVenueId(String raw) {
        this.raw = raw;
    }

    public boolean hasVenueId() {
        return raw != null && raw.length() > 0;
    }
}
