/*
 * Event for a positive button click; text holds the tag of the dialog that fired it.
 */
package com.melvevex.ui;

public class PositiveClickEvent {
	private final String text;
	
	public PositiveClickEvent(String text) {
		this.text = text;
	}
	
	public String getText(){
		return text;
	}
}
