package com.melvevex.passes.pass;

import java.io.Serializable;

/**
 * One displayed pass field. Serializable, so field types must stay Serializable. formatField reads
 * the date, both styles, visibility and name.
 */
public class PassField implements Serializable {
	private String name;
	private String rawText;
	private String date;
	private String prefix;
	private NumberStyle numberStyle;
	private String suffix;
	private DateStyle dateStyle;
	private DateStyle timeStyle;
	/**
	 * Alignment defaults to Natural, while numberStyle stays null until set.
	 */
	private TextAlignment alignment = TextAlignment.Natural;
	/**
	 * Defaults to false, and formatField then returns the stored date string unformatted.
	 */
	private boolean visible;
	public PassField() {
		// Both styles default to None, so an unset field shows no date or time part.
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

	public String getSuffix() {
		return suffix;
	}

	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}

	public void setRawText(String rawText) {
		this.rawText = rawText;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public String getRawText() {
		return rawText;
	}

	public String getDate() {
		return date;
	}

	public String getPrefix() {
		return prefix;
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

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}	
}
