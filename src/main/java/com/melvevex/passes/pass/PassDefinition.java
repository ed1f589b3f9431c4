/*
 * Serializable data holder for one pass. It keeps the pass identity (type identifier and serial
 * number), template, colours, barcode, locations, web service details and five field sections.
 * PassInstance reads most values through its delegating getters and builds its storage paths and
 * pass key from the type identifier and serial number. Each field-map setter copies the given map
 * into a new LinkedHashMap, so later changes to the caller's map are not seen, and the caller's
 * order is kept when that map is ordered. Each map stays null until its setter runs.
 */
package com.melvevex.passes.pass;

import android.graphics.Color;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class PassDefinition implements Serializable {
	/**
	 * version, teamIdentifier and relevantDate have setters but no getters in this class.
	 */
	private int version;
	private String typeIdentifier;
	private String organizationName;
	private String serialNumber;
	/**
	 * PassType, like every other field type, must be Serializable, or serializing a definition
	 * fails.
	 */
	private PassType template;
	private Date relevantDate;
	/**
	 * The setter stores this array as given, and getLocations returns the same array, so changes
	 * made through either side show here.
	 */
	private GeoLocation[] locations;
	private String teamIdentifier;
	private String webServiceUrl;
	private String authenticationToken;
	private String logoText;
	/**
	 * Defaults until the parser sets them: white foreground, black background, white label.
	 */
	private int foregroundColor = Color.WHITE;
	private int backgroundColor = Color.BLACK;
	private int labelColor = Color.WHITE;
	private PassSummary barcode;
	private LinkedHashMap<String, PassField> primaryFields;
	private LinkedHashMap<String, PassField> secondaryFields;
	private LinkedHashMap<String, PassField> auxiliaryFields;
	private LinkedHashMap<String, PassField> backFields;
	private LinkedHashMap<String, PassField> headerFields;
	
	public PassType getTemplate() {
		return template;
	}

	public void setTemplate(PassType template) {
		this.template = template;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public String getOrganizationName() {
		return organizationName;
	}

	public void setOrganizationName(String organizationName) {
		this.organizationName = organizationName;
	}

	public void setTeamIdentifier(String teamIdentifier) {
		this.teamIdentifier = teamIdentifier;
	}

	public String getWebServiceUrl() {
		return webServiceUrl;
	}

	public void setWebServiceUrl(String webServiceUrl) {
		this.webServiceUrl = webServiceUrl;
	}

	public GeoLocation[] getLocations() {
		return locations;
	}

	public void setLocations(GeoLocation[] locations) {
		this.locations = locations;
	} 

	public void setRelevantDate(Date relevantDate) {
		this.relevantDate = relevantDate;
	}
	
	public PassSummary getBarcode() {
		return barcode;
	}

	public void setBarcode(PassSummary barcode) {
		this.barcode = barcode;
	}

	public int getLabelColor() {
		return labelColor;
	}

	public void setLabelColor(int labelColor) {
		this.labelColor = labelColor;
	}

	/**
	 * Declared to return HashMap, which LinkedHashMap extends, so the stored map is returned
	 * without copying.
	 */
	public HashMap<String, PassField> getBackFields() {
		return backFields;
	}

	public void setBackFields(Map<String, PassField> backFields) {
		// A null map throws NullPointerException from the LinkedHashMap copy constructor; the
		// other field setters behave the same way.
		this.backFields = new LinkedHashMap<String, PassField>(backFields);
	}

	public void setTypeIdentifier(String typeIdentifier) {
		this.typeIdentifier = typeIdentifier;
		
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}	
	
	public void setAuthenticationToken(String authenticationToken) {
		this.authenticationToken = authenticationToken;
	}

	public void setLogoText(String logoText) {
		this.logoText = logoText;
	}
	
	public void setForegroundColor(int foregroundColor) {
		this.foregroundColor = foregroundColor;
	}

	public void setBackgroundColor(int backgroundColor) {
		this.backgroundColor = backgroundColor;
	}
	
	public void setPrimaryFields(Map<String, PassField> primaryFields) {
		this.primaryFields = new LinkedHashMap<String, PassField>(primaryFields);
	}
	
	public void setSecondaryFields(Map<String, PassField> secondaryFields) {
		this.secondaryFields = new LinkedHashMap<String, PassField>(secondaryFields);
	}
	
	public void setAuxiliaryFields(Map<String, PassField> auxiliaryFields) {
		this.auxiliaryFields = new LinkedHashMap<String, PassField>(auxiliaryFields);
	}
	
	public void setHeaderFields(Map<String, PassField> headerFields) {
		this.headerFields = new LinkedHashMap<String, PassField>(headerFields);
	}

	public String getAuthenticationToken() {
		return authenticationToken;
	}
	
	/**
	 * Returns the stored map itself, so callers that modify it change this definition.
	 */
	public Map<String, PassField> getPrimaryFields() {
		return primaryFields;
	}
	
	public Map<String, PassField> getSecondaryFields() {
		return secondaryFields;
	}

	public Map<String, PassField> getAuxiliaryFields() {
		return auxiliaryFields;
	}
	
	public Map<String, PassField> getHeaderFields() {
		return headerFields;
	}

	public int getForegroundColor() {
		return foregroundColor;
	}

	public int getBackgroundColor() {
		return backgroundColor;
	}
	
	public String getLogoText() {
		return logoText;
	}
	
	public String getTypeIdentifier() {
		return typeIdentifier;
	}

	public String getSerialNumber() {
		return serialNumber;
	}
}
