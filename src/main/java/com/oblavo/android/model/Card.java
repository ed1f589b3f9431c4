/*
 * Holds one card as a plain serializable bean: its code, merchant, title and barcode symbology,
 * the Codabar start and end characters, three display and state flags, and a numeric id. Getters
 * and setters only read and write fields and do no validation, so any value, including null, is
 * stored exactly as given.
 */
package com.oblavo.android.model;

import java.io.Serializable;

public class Card implements Serializable
{
	/**
	 * Java serialization compares this value when it reads a Card back, and a mismatch makes
	 * deserialization fail.
	 */
	private static final long serialVersionUID = 1L;

	private String _code;
	private String _merchant;
	private String _title;
	private String _symbology;
	private boolean _inverted;
	private boolean _scanned;
	private boolean _showBarcode;
	private long _id;
	private String _codabarStart;
	private String _codabarEnd;
	
	/**
	 * A new card has id -1 until setId is called, display defaults for merchant and symbology, and
	 * all flags false. Code, title and the Codabar characters stay null.
	 */
	public Card()
	{
		_id = -1;
		_merchant = "Select Merchant";
		_symbology = "(Auto)";
		_inverted = false;
		_scanned = false;
		_showBarcode = false;
	}

	public String getCode()
	{
		return _code;
	}

	public void setCode( String code )
	{
		_code = code;
	}

	public String getMerchant()
	{
		return _merchant;
	}

	public void setMerchant( String merchant )
	{
		_merchant = merchant;
	}

	public String getTitle()
	{
		return _title;
	}

	public void setTitle( String title )
	{
		_title = title;
	}

	public String getSymbology()
	{
		return _symbology;
	}

	public void setSymbology( String symbology )
	{
		_symbology = symbology;
	}

	public boolean isInverted()
	{
		return _inverted;
	}

	public void setInverted( boolean inverted )
	{
		_inverted = inverted;
	}

	public boolean isScanned()
	{
		return _scanned;
	}

	public void setScanned( boolean scanned )
	{
		_scanned = scanned;
	}

	public boolean isShowBarcode()
	{
		return _showBarcode;
	}

	public void setShowBarcode( boolean showBarcode )
	{
		_showBarcode = showBarcode;
	}

	public String getCodabarStart()
	{
		return _codabarStart;
	}

	public void setCodabarStart( String codabarStart )
	{
		_codabarStart = codabarStart;
	}

	public String getCodabarEnd()
	{
		return _codabarEnd;
	}

	public void setCodabarEnd( String codabarEnd )
	{
		_codabarEnd = codabarEnd;
	}
    
    public void setId(long id)
    {
    	_id = id;
    }
    
    public long getId()
    {
    	return _id;
    }
}
