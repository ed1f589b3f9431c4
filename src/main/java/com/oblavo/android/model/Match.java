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

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public float getLeft() {
        return left;
    }

    public void setLeft(float left) {
        this.left = left;
    }

    public float getTop() {
        return top;
    }

    public void setTop(float top) {
        this.top = top;
    }

    public float getRight() {
        return right;
    }

    public void setRight(float right) {
        this.right = right;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public float getScore() {
        return score;
    }

    public void setScore(float score) {
        this.score = score;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getRaw() {
        return raw;
    }

    public void setRaw(String raw) {
        this.raw = raw;
    }

    public boolean hasRaw() {
        return raw != null && raw.length() > 0;
    }
}
