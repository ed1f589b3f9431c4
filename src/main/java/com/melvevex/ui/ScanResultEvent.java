/*
 * Immutable value passed on from the scanner: the decoded text and the numeric symbol type, both
 * fixed at construction.
 */
package com.melvevex.ui;

/**
 * A barcode read by the scanner: its text and its zbar symbol type.
 */
public class ScanResultEvent {
	private final String data;
	private final int type;

	public ScanResultEvent(String data, int type) {
		this.data = data;
		this.type = type;
	}

	public String getData() {
		return data;
	}

	public int getType() {
		return type;
	}
}
