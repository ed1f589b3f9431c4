/*
 * Serializable bean for a deal's merchant, barcode and redemption data; every field is plain state
 * with no checks, and only the id has a set default.
 */
package com.oblavo.android.model;

import java.io.Serializable;

public class Deal implements Serializable
{
	/**
	 * Fixed, so serialized copies survive added or removed fields.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * -1 until an id is set.
	 */
	private long _id = -1;
	private String _bannerUrl;
	private String _name;
	private String _description;
	private String _url;
	private String _phoneNumber;
	private String _type;
	private String _callToAction;
	/**
	 * Both dates stay 0 until set; the class puts no order on them.
	 */
	private long _activationDate;
	private long _expirationDate;
	private String _identifier;
	/**
	 * _symbology and _barcodeValue are independent strings; nothing here checks that one fits the
	 * other.
	 */
	private String _symbology;
	private String _barcodeValue;
	private String _redemptionCode;
	/**
	 * Holds a merchant as a string, not a Merchant object.
	 */
	private String _merchant;

	public long getId()
	{
		return _id;
	}

	public void setId( long id )
	{
		_id = id;
	}

	public String getBannerUrl()
	{
		return _bannerUrl;
	}

	public void setBannerUrl( String bannerUrl )
	{
		_bannerUrl = bannerUrl;
	}

	public String getName()
	{
		return _name;
	}

	public void setName( String name )
	{
		_name = name;
	}

	public String getDescription()
	{
		return _description;
	}

	public void setDescription( String description )
	{
		_description = description;
	}

	public String getUrl()
	{
		return _url;
	}

	/**
	 * Writes _url, the field getUrl reads; the setter and getter names differ.
	 */
	public void setLinkUrl( String url )
	{
		_url = url;
	}

	public String getPhoneNumber()
	{
		return _phoneNumber;
	}

	public void setPhoneNumber( String phoneNumber )
	{
		_phoneNumber = phoneNumber;
	}

	public String getType()
	{
		return _type;
	}

	public void setType( String type )
	{
		_type = type;
	}

	public String getCallToAction()
	{
		return _callToAction;
	}

	public void setCallToAction( String callToAction )
	{
		_callToAction = callToAction;
	}

	public long getActivationDate()
	{
		return _activationDate;
	}

	public void setActivationDate( long activationDate )
	{
		_activationDate = activationDate;
	}

	public long getExpirationDate()
	{
		return _expirationDate;
	}

	public void setExpirationDate( long expirationDate )
	{
		_expirationDate = expirationDate;
	}

	public String getIdentifier()
	{
		return _identifier;
	}

	public void setIdentifier( String identifier )
	{
		_identifier = identifier;
	}

	public String getSymbology()
	{
		return _symbology;
	}

	public void setSymbology( String symbology )
	{
		_symbology = symbology;
	}

	public String getBarcodeValue()
	{
		return _barcodeValue;
	}

	public void setBarcodeValue( String barcodeValue )
	{
		_barcodeValue = barcodeValue;
	}

	public String getRedemptionCode()
	{
		return _redemptionCode;
	}

	public void setRedemptionCode( String redemptionCode )
	{
		_redemptionCode = redemptionCode;
	}

	public String getMerchant()
	{
		return _merchant;
	}

	public void setMerchant( String merchant )
	{
		_merchant = merchant;
	}
}
