/*
 * Read-only holder for the fields of a stored card, filled only by Java deserialization since it
 * has no setters or constructor logic; callers read it through the getters.
 */
package com.oblavo.common.model;

import java.io.Serializable;

/**
 * A card as the first versions stored it (serialized in the legacy CardStore database); read once
 * when the cards database is created or upgraded.
 */
@Deprecated
public class Card implements Serializable {
    /**
     * Must stay 1L, or stored objects no longer deserialize into this class. Renaming a field
     * loses its stored value, and changing a field's type makes deserialization fail.
     */
    private static final long serialVersionUID = 1L;

    private String code;
    private String merchant;
    private String title;
    private String symbology;
    private boolean inverted;
    private boolean scanned;

    public String getCode() {
        return code;
    }

    public String getMerchant() {
        return merchant;
    }

    public String getTitle() {
        return title;
    }

    public String getSymbology() {
        return symbology;
    }

    public boolean isInverted() {
        return inverted;
    }

    public boolean isScanned() {
        return scanned;
    }
}
