/*
 * Serializable bean for one card, with setters, getters and several alias methods; its places sit
 * in an internal list that callers reach only through a copied array or addPlace.
 */
package com.oblavo.android.model;

import java.util.ArrayList;
import java.util.List;

import java.io.Serializable;

/**
 * A stored card: one row of Cards with its places; each field is named for its column, except
 * Symbology [format], CodabarStart/End [startChar/endChar] and Display [barcodeDisplayed].
 */
public class Card2 implements Serializable {
    /**
     * Fixed, so serialized copies stay readable after fields are added or removed; changing it
     * makes old copies fail to load.
     */
    private static final long serialVersionUID = 1L;

    /**
     * -1 until an id is set.
     */
    private long cardId = -1;
    /**
     * code and merchant start empty rather than null.
     */
    private String code = "";
    private String merchant = "";
    private String title = "";
    /**
     * format and width start as the text (Auto).
     */
    private String format = "(Auto)";
    private boolean scanned;
    private boolean inverted;
    /**
     * startChar and endChar stay null until set.
     */
    private String startChar;
    private String endChar;
    private String width = "(Auto)";
    private boolean favorite;
    private boolean landscape;
    private String serial;
    /**
     * Starts true, unlike the other flags.
     */
    private boolean barcodeDisplayed = true;
    /**
     * Final and never null; serialized together with its Match entries.
     */
    private final List<Match> places = new ArrayList<Match>();

    public long getCardId() {
        return cardId;
    }

    public void setCardId(long cardId) {
        this.cardId = cardId;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMerchant() {
        return merchant;
    }

    public void setMerchant(String merchant) {
        this.merchant = merchant;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public boolean isScanned() {
        return scanned;
    }

    public void setScanned(boolean scanned) {
        this.scanned = scanned;
    }

    public boolean isInverted() {
        return inverted;
    }

    public void setInverted(boolean inverted) {
        this.inverted = inverted;
    }

    public String getStartChar() {
        return startChar;
    }

    public void setStartChar(String startChar) {
        this.startChar = startChar;
    }

    public String getEndChar() {
        return endChar;
    }

    public void setEndChar(String endChar) {
        this.endChar = endChar;
    }

    public String getWidth() {
        return width;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public boolean isLandscape() {
        return landscape;
    }

    public void setLandscape(boolean landscape) {
        this.landscape = landscape;
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public boolean isBarcodeDisplayed() {
        return barcodeDisplayed;
    }

    public void setBarcodeDisplayed(boolean barcodeDisplayed) {
        this.barcodeDisplayed = barcodeDisplayed;
    }

    /**
     * Same effect as setBarcodeDisplayed.
     */
    public void setBarcodeDisplayedLegacy(boolean barcodeDisplayed) {
        this.barcodeDisplayed = barcodeDisplayed;
    }

    public boolean hasSerial() {
        // False for null and for an empty string.
        return serial != null && serial.length() > 0;
    }

    public Match[] getPlaces() {
        // A new array on each call, so changing it leaves the card's list as it was.
        return places.toArray(new Match[places.size()]);
    }

    public void addPlace(Match place) {
        // Appends without checking for duplicates.
        places.add(place);
    }

    public String getMerchantName() {
        // Alias of getMerchant.
        return merchant;
    }

    public String getNumber() {
        // Alias of getCode.
        return code;
    }

    public String getBarcodeFormat() {
        // Alias of getFormat.
        return format;
    }
}
