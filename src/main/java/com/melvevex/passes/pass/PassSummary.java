/*
 * Plain getters and setters over four barcode strings. hasAltText lets callers test for
 * displayable alternative text without handling null and empty separately.
 */
package com.melvevex.passes.pass;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * Serializable barcode of a pass. Every field may be null.
 */
public class PassSummary implements Serializable {			
	private String message;
	private String format;
	private String messageEncoding;
	private String altText;				
	
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public String getFormat() {
		return format;
	}
	public void setFormat(String format) {
		this.format = format;
	}
	public String getMessageEncoding() {
		return messageEncoding;
	}
	public void setMessageEncoding(String messageEncoding) {
		this.messageEncoding = messageEncoding;
	}
	public String getAltText() {
		return altText;
	}
	public void setAltText(String altText) {
		this.altText = altText;
	}
	
	public boolean hasAltText() {
		// False for null and for an empty string, since TextUtils.isEmpty treats both as empty.
		return !TextUtils.isEmpty(altText);
	}
}
