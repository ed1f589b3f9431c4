/*
 * Event for a negative button click; text holds the tag of the dialog that fired it.
 */
package com.melvevex.ui;

public class NegativeClickEvent {
	private final String text;

	public NegativeClickEvent(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}
}
