package com.oblavo.android.ui;

/**
 * Holds one string that cannot change; getValues returns that single value.
 */
public class ValueHolder {

    private final String value;

    public ValueHolder(String _value) {
        super();
        value = _value;

    }

    public String getValues() {
        return value;
    }

}
