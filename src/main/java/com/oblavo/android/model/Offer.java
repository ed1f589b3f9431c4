package com.oblavo.android.model;

import java.util.ArrayList;
import java.util.List;

import java.io.Serializable;

/**
 * A deal, one row of Deals: Banner [name], BannerHash [logo], HiBanner [barcode], HiBannerHash [notes],
 * Title [merchant], Description [address], Link [phone], PhoneNumber [email], Type [website],
 * CallToAction [category], Start/End [startDate/endDate], Expires [lastUpdated], Identifier [code],
 * Symbology [promoCode], BarcodeValue [url], RedemptionCode [imageUrl], MerchantName [thumbnail],
 * Icon, IconHash, HiIcon, HiIconHash [extra1-4], Flags [options], Merchants [description],
 * Viewed [archived], Hidden [deleted]; with its locations (DealLocations).
 */
public class Offer implements Serializable {
    private static final long serialVersionUID = 1L;

    private long offerId = -1;
    private String name;
    private String logo;
    private String barcode;
    private String notes;
    private String merchant;
    private String address;
    private String phone;
    private String email;
    private String website;
    private String category;
    private long startDate;
    private long endDate;
    private long lastUpdated;
    private String code;
    private String promoCode;
    private String url;
    private String imageUrl;
    private String thumbnail;
    private String extra1;
    private String extra2;
    private String extra3;
    private String extra4;
    private String options;
    private String description;
    private boolean archived;
    private boolean deleted;
    private final List<GeoPoint> locations = new ArrayList<GeoPoint>();

    public long getOfferId() {
        return offerId;
    }

    public void setOfferId(long offerId) {
        this.offerId = offerId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public String getBarcode() {
        return barcode;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public String getMerchant() {
        return merchant;
    }

    public void setMerchant(String merchant) {
        this.merchant = merchant;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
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

    public long getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(long lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getPromoCode() {
        return promoCode;
    }

    public void setPromoCode(String promoCode) {
        this.promoCode = promoCode;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getExtra1() {
        return extra1;
    }

    public void setExtra1(String extra1) {
        this.extra1 = extra1;
    }

    public String getExtra2() {
        return extra2;
    }

    public void setExtra2(String extra2) {
        this.extra2 = extra2;
    }

    public String getExtra3() {
        return extra3;
    }

    public void setExtra3(String extra3) {
        this.extra3 = extra3;
    }

    public String getExtra4() {
        return extra4;
    }

    public void setExtra4(String extra4) {
        this.extra4 = extra4;
    }

    public String getOptions() {
        return options;
    }

    public void setOptions(String options) {
        this.options = options;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setArchived(boolean archived) {
        this.archived = archived;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public boolean hasBarcode() {
        return barcode != null && barcode.length() > 0;
    }

    public List<GeoPoint> getLocations() {
        return locations;
    }

    public void clearLocations() {
        locations.clear();
    }

    public void addLocation(GeoPoint location) {
        locations.add(location);
    }

    public boolean hasLocations() {
        return !locations.isEmpty();
    }
}
