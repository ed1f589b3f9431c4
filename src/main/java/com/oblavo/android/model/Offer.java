/*
 * Serializable bean for a deal: a banner and an icon, each with a hash and a hi-res variant, plus
 * link, phone, dates, barcode data, merchant names and a list of GeoPoint locations. The scalar
 * fields are plain state; only the location list has behaviour beyond get and set.
 */
package com.oblavo.android.model;

import java.util.ArrayList;
import java.util.List;

import java.io.Serializable;

/**
 * A deal, one row of Deals, each field named for its column (Start/End [startDate/endDate]); with
 * its locations (DealLocations).
 */
public class Offer implements Serializable {
    /**
     * Fixed, so serialized copies stay readable after fields are added or removed.
     */
    private static final long serialVersionUID = 1L;

    /**
     * -1 until an id is set.
     */
    private long offerId = -1;
    /**
     * Each image string has a matching hash field; the class never checks one against the other.
     */
    private String banner;
    private String bannerHash;
    /**
     * The hi-res banner and icon are separate fields; hasHiBanner tells whether the banner one is
     * filled.
     */
    private String hiBanner;
    private String hiBannerHash;
    private String title;
    private String description;
    private String link;
    private String phoneNumber;
    private String type;
    private String callToAction;
    /**
     * startDate, endDate and expires stay 0 until set; no order between them is enforced.
     */
    private long startDate;
    private long endDate;
    private long expires;
    private String identifier;
    private String symbology;
    private String barcodeValue;
    private String redemptionCode;
    /**
     * merchantName is one name; merchants is a separate single string, not split here.
     */
    private String merchantName;
    private String icon;
    private String iconHash;
    private String hiIcon;
    private String hiIconHash;
    /**
     * Kept as one string; nothing here parses it.
     */
    private String flags;
    private String merchants;
    private boolean viewed;
    private boolean hidden;
    /**
     * Final and never null, so hasLocations and getLocations need no null check; serialized with
     * its GeoPoints.
     */
    private final List<GeoPoint> locations = new ArrayList<GeoPoint>();

    public long getOfferId() {
        return offerId;
    }

    public void setOfferId(long offerId) {
        this.offerId = offerId;
    }

    public String getBanner() {
        return banner;
    }

    public void setBanner(String banner) {
        this.banner = banner;
    }

    public String getBannerHash() {
        return bannerHash;
    }

    public void setBannerHash(String bannerHash) {
        this.bannerHash = bannerHash;
    }

    public String getHiBanner() {
        return hiBanner;
    }

    public void setHiBanner(String hiBanner) {
        this.hiBanner = hiBanner;
    }

    public String getHiBannerHash() {
        return hiBannerHash;
    }

    public void setHiBannerHash(String hiBannerHash) {
        this.hiBannerHash = hiBannerHash;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCallToAction() {
        return callToAction;
    }

    public void setCallToAction(String callToAction) {
        this.callToAction = callToAction;
    }

    public long getStartDate() {
        return startDate;
    }

    public void setStartDate(long startDate) {
        this.startDate = startDate;
    }

    public long getEndDate() {
        return endDate;
    }

    public void setEndDate(long endDate) {
        this.endDate = endDate;
    }

    public long getExpires() {
        return expires;
    }

    public void setExpires(long expires) {
        this.expires = expires;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getSymbology() {
        return symbology;
    }

    public void setSymbology(String symbology) {
        this.symbology = symbology;
    }

    public String getBarcodeValue() {
        return barcodeValue;
    }

    public void setBarcodeValue(String barcodeValue) {
        this.barcodeValue = barcodeValue;
    }

    public String getRedemptionCode() {
        return redemptionCode;
    }

    public void setRedemptionCode(String redemptionCode) {
        this.redemptionCode = redemptionCode;
    }

    public String getMerchantName() {
        return merchantName;
    }

    public void setMerchantName(String merchantName) {
        this.merchantName = merchantName;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getIconHash() {
        return iconHash;
    }

    public void setIconHash(String iconHash) {
        this.iconHash = iconHash;
    }

    public String getHiIcon() {
        return hiIcon;
    }

    public void setHiIcon(String hiIcon) {
        this.hiIcon = hiIcon;
    }

    public String getHiIconHash() {
        return hiIconHash;
    }

    public void setHiIconHash(String hiIconHash) {
        this.hiIconHash = hiIconHash;
    }

    public String getFlags() {
        return flags;
    }

    public void setFlags(String flags) {
        this.flags = flags;
    }

    public String getMerchants() {
        return merchants;
    }

    public void setMerchants(String merchants) {
        this.merchants = merchants;
    }

    public void setViewed(boolean viewed) {
        this.viewed = viewed;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public boolean hasHiBanner() {
        // False for null and for an empty string.
        return hiBanner != null && hiBanner.length() > 0;
    }

    public List<GeoPoint> getLocations() {
        // The live list, not a copy: changes through it change the offer.
        return locations;
    }

    public void clearLocations() {
        // Clear, then addLocation each new point, to replace the whole set.
        locations.clear();
    }

    public void addLocation(GeoPoint location) {
        // Appends; duplicates are kept.
        locations.add(location);
    }

    public boolean hasLocations() {
        // True once any location has been added and not cleared since.
        return !locations.isEmpty();
    }
}
