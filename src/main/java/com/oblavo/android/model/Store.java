package com.oblavo.android.model;

import java.io.Serializable;

/**
 * A merchant, one row of Merchants in merchant.db. Each getter returns the column noted beside
 * it.
 */
public class Store implements Serializable {
    private static final long serialVersionUID = 1L;

    private long id = -1;
    private String name;
    private String shortName;
    private String categoryGroup;
    private String login;
    private int merchantCode;
    private String phone;
    private int symbologyCode;
    private String web;
    private String zipCodes;
    private String signUp;
    private String contact;
    private String twitter;
    private String facebook;
    private String front;
    private String frontHash;
    private String hiFront;
    private String hiFrontHash;
    private String back;
    private String backHash;
    private String hiBack;
    private String hiBackHash;
    private String logo;
    private String logoHash;
    private String hiLogo;
    private String hiLogoHash;
    private String forceNumber;
    private String forceLocation;

    public void setId(long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    public void setCategoryGroup(String categoryGroup) {
        this.categoryGroup = categoryGroup;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public void setMerchantCode(int merchantCode) {
        this.merchantCode = merchantCode;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setSymbologyCode(int symbologyCode) {
        this.symbologyCode = symbologyCode;
    }

    public void setWeb(String web) {
        this.web = web;
    }

    public void setZipCodes(String zipCodes) {
        this.zipCodes = zipCodes;
    }

    public void setSignUp(String signUp) {
        this.signUp = signUp;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }

    public void setTwitter(String twitter) {
        this.twitter = twitter;
    }

    public void setFacebook(String facebook) {
        this.facebook = facebook;
    }

    public void setFront(String front) {
        this.front = front;
    }

    public void setFrontHash(String frontHash) {
        this.frontHash = frontHash;
    }

    public void setHiFront(String hiFront) {
        this.hiFront = hiFront;
    }

    public void setHiFrontHash(String hiFrontHash) {
        this.hiFrontHash = hiFrontHash;
    }

    public void setBack(String back) {
        this.back = back;
    }

    public void setBackHash(String backHash) {
        this.backHash = backHash;
    }

    public void setHiBack(String hiBack) {
        this.hiBack = hiBack;
    }

    public void setHiBackHash(String hiBackHash) {
        this.hiBackHash = hiBackHash;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public void setLogoHash(String logoHash) {
        this.logoHash = logoHash;
    }

    public void setHiLogo(String hiLogo) {
        this.hiLogo = hiLogo;
    }

    public void setHiLogoHash(String hiLogoHash) {
        this.hiLogoHash = hiLogoHash;
    }

    public void setForceNumber(String forceNumber) {
        this.forceNumber = forceNumber;
    }

    public void setForceLocation(String forceLocation) {
        this.forceLocation = forceLocation;
    }

    /** Name */
    public String getName() {
        return name;
    }

    /** Logo */
    public String getLogo() {
        return logo;
    }

    /** LogoHash */
    public String getLogoHash() {
        return logoHash;
    }

    /** HiLogo */
    public String getHiLogo() {
        return hiLogo;
    }

    /** HiLogoHash */
    public String getHiLogoHash() {
        return hiLogoHash;
    }

    /** Front */
    public String getFront() {
        return front;
    }

    /** FrontHash */
    public String getFrontHash() {
        return frontHash;
    }

    /** HiFront */
    public String getHiFront() {
        return hiFront;
    }

    /** HiFrontHash */
    public String getHiFrontHash() {
        return hiFrontHash;
    }

    /** Back */
    public String getBack() {
        return back;
    }

    /** BackHash */
    public String getBackHash() {
        return backHash;
    }

    /** HiBack */
    public String getHiBack() {
        return hiBack;
    }

    /** HiBackHash */
    public String getHiBackHash() {
        return hiBackHash;
    }

    /** SymbologyCode */
    public int getSymbologyCode() {
        return symbologyCode;
    }

    /** MerchantCode */
    public long getMerchantCode() {
        return merchantCode;
    }

    /** Phone */
    public String getPhone() {
        return phone;
    }

    /** Web */
    public String getWeb() {
        return web;
    }

    /** Login */
    public String getLogin() {
        return login;
    }

    /** Contact */
    public String getContact() {
        return contact;
    }

    /** Twitter */
    public String getTwitter() {
        return twitter;
    }

    /** Facebook */
    public String getFacebook() {
        return facebook;
    }

    /** ForceLocation */
    public String getForceLocation() {
        return forceLocation;
    }

    /** Front image present. */
    public boolean hasFront() {
        return front != null && front.length() > 0;
    }

    /** Back image present. */
    public boolean hasBack() {
        return back != null && back.length() > 0;
    }

    public boolean hasImageUrl() {
        return hasFront();
    }
}
