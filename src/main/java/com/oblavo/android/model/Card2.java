package com.oblavo.android.model;

import java.util.ArrayList;
import java.util.List;

import java.io.Serializable;

/**
 * A stored card: one row of Cards (column in brackets) with its places.
 * Code [name], Merchant [issuer], Title [memo], Symbology [format], Scanned [hidden],
 * Inverted [favorite], CodabarStart/End [startChar/endChar], Width [category], Favorite [locked],
 * Landscape [shared], Serial [barcode], Display [active].
 */
public class Card2 implements Serializable {
    private static final long serialVersionUID = 1L;

    private long cardId = -1;
    private String name = "";
    private String issuer = "";
    private String memo = "";
    private String format = "(Auto)";
    private boolean hidden;
    private boolean favorite;
    private String startChar;
    private String endChar;
    private String category = "(Auto)";
    private boolean locked;
    private boolean shared;
    private String barcode;
    private boolean active = true;
    private final List<Match> codes = new ArrayList<Match>();

    public long getCardId() {
        return cardId;
    }

    public void setCardId(long cardId) {
        this.cardId = cardId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMerchant() {
        return issuer;
    }

    public void setMerchant(String issuer) {
        this.issuer = issuer;
    }

    public String getTitle() {
        return memo;
    }

    public void setTitle(String memo) {
        this.memo = memo;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public boolean isScanned() {
        return hidden;
    }

    public void setScanned(boolean hidden) {
        this.hidden = hidden;
    }

    public boolean isInverted() {
        return favorite;
    }

    public void setInverted(boolean favorite) {
        this.favorite = favorite;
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
        return category;
    }

    public void setWidth(String category) {
        this.category = category;
    }

    public boolean isFavorite() {
        return locked;
    }

    public void setFavorite(boolean locked) {
        this.locked = locked;
    }

    public boolean isLandscape() {
        return shared;
    }

    public void setLandscape(boolean shared) {
        this.shared = shared;
    }

    public String getSerial() {
        return barcode;
    }

    public void setSerial(String barcode) {
        this.barcode = barcode;
    }

    public boolean isBarcodeDisplayed() {
        return active;
    }

    public void setBarcodeDisplayed(boolean active) {
        this.active = active;
    }

    public void setBarcodeDisplayedLegacy(boolean active) {
        this.active = active;
    }

    public boolean hasSerial() {
        return barcode != null && barcode.length() > 0;
    }

    public Match[] getPlaces() {
        return codes.toArray(new Match[codes.size()]);
    }

    public void addPlace(Match place) {
        codes.add(place);
    }

    public String getMerchantName() {
        return issuer;
    }

    public String getNumber() {
        return name;
    }

    public String getBarcodeFormat() {
        return format;
    }

    public String getLogoHash() {
        return memo;
    }
}
