/*
 * Immutable holder for one barcode result: the barcode text, its symbology, the Codabar start and
 * end characters, and whether it came from scanning. ScanResultListener copies all five values
 * into the card editor.
 */
package com.oblavo.android.ui;

public class ScanResult
{
	private final String barcode;
	private final String symbology;
	private final String codabarStart;
	private final String codabarEnd;
	private final boolean scanned;
	
	public ScanResult(String barcode, String symbology, String codabarStart, String codabarEnd, boolean scanned)
	{
		this.barcode = barcode;
		this.symbology = symbology;
		this.codabarStart = codabarStart;
		this.codabarEnd = codabarEnd;
		this.scanned = scanned;
	}

	public String getBarcode()
	{
		return barcode;
	}

	public String getSymbology()
	{
		return symbology;
	}

	public boolean isScanned()
	{
		return scanned;
	}

	public String getCodabarStart()
	{
		return codabarStart;
	}

	public String getCodabarEnd()
	{
		return codabarEnd;
	}
}
