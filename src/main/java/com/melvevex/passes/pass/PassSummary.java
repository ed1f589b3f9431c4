package com.melvevex.passes.pass;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * Serializable summary lines for a pass. Every field may be null.
 */
public class PassSummary implements Serializable {			
	private String title;
	private String subtitle;
	private String label;
	private String value;				
	
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getSubtitle() {
		return subtitle;
	}
	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}
	public String getLabel() {
		return label;
	}
	public void setLabel(String label) {
		this.label = label;
	}
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
	
	/**
	 * False for both a null and an empty value.
	 */
	public boolean hasValue() {
		return !TextUtils.isEmpty(value);
	}
}
