/*
 * Serializable bean for a sponsor row with two sets of setters: the column-named ones and short
 * aliases (setKey, setBanner, setBackground, setStart, setEnd) that write the same fields, plus
 * hash and hi-res setters that discard their input.
 */
package com.oblavo.android.model;

import java.io.Serializable;

/**
 * A sponsor, one row of Sponsors. The feed parser sets it by its own key names.
 */
public class Receipt implements Serializable {
    /**
     * Fixed, so serialized copies stay readable after fields change.
     */
    private static final long serialVersionUID = 1L;

    /**
     * -1 until a row id is set.
     */
    private long rowId = -1;
    /**
     * identifier, type and bannerUrl start empty, so their getters return null only if a caller
     * sets null; the other strings start null.
     */
    private String identifier = "";
    private String type = "";
    private String bannerUrl = "";
    private String backgroundUrl;
    private String title;
    private String link;
    private String actionLabel;
    /**
     * Both dates stay 0 until set.
     */
    private long startDate;
    private long endDate;
    private String callToAction;
    private String sponsorType;

    public long getRowId() {
        return rowId;
    }

    public void setRowId(long rowId) {
        this.rowId = rowId;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getBannerUrl() {
        return bannerUrl;
    }

    public void setBannerUrl(String bannerUrl) {
        this.bannerUrl = bannerUrl;
    }

    public String getBackgroundUrl() {
        return backgroundUrl;
    }

    public void setBackgroundUrl(String backgroundUrl) {
        this.backgroundUrl = backgroundUrl;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getActionLabel() {
        return actionLabel;
    }

    public void setActionLabel(String actionLabel) {
        this.actionLabel = actionLabel;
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

    public String getCallToAction() {
        return callToAction;
    }

    public void setCallToAction(String callToAction) {
        this.callToAction = callToAction;
    }

    public String getSponsorType() {
        return sponsorType;
    }

    public void setSponsorType(String sponsorType) {
        this.sponsorType = sponsorType;
    }

    public void setKey(String sponsorType) {
        // Writes sponsorType, the same field setSponsorType writes; the last call wins.
        this.sponsorType = sponsorType;
    }

    public void setBackground(String backgroundUrl) {
        // Alias of setBackgroundUrl.
        this.backgroundUrl = backgroundUrl;
    }

    public void setBanner(String bannerUrl) {
        // Alias of setBannerUrl.
        this.bannerUrl = bannerUrl;
    }

    public void setStart(long startDate) {
        // Alias of setStartDate.
        this.startDate = startDate;
    }

    public void setEnd(long endDate) {
        // Alias of setEndDate.
        this.endDate = endDate;
    }

    // The feed's banner hashes and hi-res banner have no column.
    public void setBannerHash(String bannerHash) {
    }

    /**
     * Discards its argument, like setBannerHash.
     */
    public void setHiBanner(String hiBanner) {
    }

    /**
     * Also discards its argument.
     */
    public void setHiBannerHash(String hiBannerHash) {
    }
}
