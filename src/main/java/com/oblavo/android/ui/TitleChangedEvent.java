/*
 * Immutable event that carries one title string, fixed in the constructor and returned unchanged,
 * including null.
 */
package com.oblavo.android.ui;

/**
 * Holds one string that cannot change, the confirmed title; getValue returns that single value.
 */
public class TitleChangedEvent {

    private final String value;

    public TitleChangedEvent(String _value) {
        super();
        value = _value;

    }

    public String getValue() {
        return value;
    }

}
