/*
 * Plain getters and setters over one field's data. The constructor and initializers give non-null
 * defaults to both styles and the alignment, while numberStyle and the text members start null.
 */
package com.melvevex.passes.pass;

import java.io.Serializable;

/**
 * One displayed pass field. Serializable, so field types must stay Serializable. formatField reads
 * the value, both styles, the relative flag and name.
 */
public class PassField implements Serializable {
	private String name;
	private String label;
	/**
	 * For a relative field, this must be an ISO date string that IsoDateUtils can parse, or
	 * formatField returns an empty string.
	 */
	private String value;
	private String currencyCode;
	/**
	 * Null until set; unlike the date and time styles, it has no default.
	 */
	private NumberStyle numberStyle;
	private String changeMessage;
	private DateStyle dateStyle;
	private DateStyle timeStyle;
	private TextAlignment alignment = TextAlignment.Natural;
	/**
	 * Defaults to false, and formatField then returns the stored value unformatted.
	 */
	private boolean relative;
	/**
	 * Both styles start as None. A relative field left that way gets a single space from
	 * formatField, because it appends a space and an empty time to an empty date.
	 */
	public PassField() {
		dateStyle = DateStyle.None;
		timeStyle = DateStyle.None;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public TextAlignment getAlignment() {
		return alignment;
	}

	public void setAlignment(TextAlignment alignment) {
		this.alignment = alignment;
	}

	public NumberStyle getNumberStyle() {
		return numberStyle;
	}

	public void setNumberStyle(NumberStyle numberStyle) {
		this.numberStyle = numberStyle;
	}

	public String getChangeMessage() {
		return changeMessage;
	}

	public void setChangeMessage(String changeMessage) {
		this.changeMessage = changeMessage;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public void setCurrencyCode(String currencyCode) {
		this.currencyCode = currencyCode;
	}

	public String getLabel() {
		return label;
	}

	public String getValue() {
		return value;
	}

	public String getCurrencyCode() {
		return currencyCode;
	}

	public DateStyle getDateStyle() {
		return dateStyle;
	}

	public void setDateStyle(DateStyle dateStyle) {
		this.dateStyle = dateStyle;
	}

	public DateStyle getTimeStyle() {
		return timeStyle;
	}

	public void setTimeStyle(DateStyle timeStyle) {
		this.timeStyle = timeStyle;
	}

	public boolean isRelative() {
		return relative;
	}

	public void setRelative(boolean relative) {
		this.relative = relative;
	}	
}
