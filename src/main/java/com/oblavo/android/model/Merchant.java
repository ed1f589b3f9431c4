/*
 * Mutable bean for a merchant's name, group, login, contact, barcode symbology and sign-up data;
 * unlike the other model beans it is not Serializable, so it cannot travel in a Bundle as a
 * Serializable.
 */
package com.oblavo.android.model;

public class Merchant
{
	/**
	 * -1 until an id is set; every other field starts null, 0 or false.
	 */
	private long _id = -1;
	private String _name;
	private String _group;
	private String _login;
	/**
	 * _code and _symbologyCode are ints kept apart from the _symbology string; nothing here keeps
	 * the two symbology fields consistent.
	 */
	private int _code;
	private String _phone;
	private String _symbology;
	private int _symbologyCode;
	private String _web;
	private boolean _hidden;
	private String _alternateLogo;
	/**
	 * All zip codes, if any, share one string; the class does not split it.
	 */
	private String _zipCodes;
	private String _signUp;

	public long getId()
	{
		return _id;
	}

	public void setId( long id )
	{
		_id = id;
	}

	public String getName()
	{
		return _name;
	}

	public void setName( String name )
	{
		_name = name;
	}

	public String getGroup()
	{
		return _group;
	}

	public void setGroup( String group )
	{
		_group = group;
	}

	public String getLogin()
	{
		return _login;
	}

	public void setLogin( String login )
	{
		_login = login;
	}

	public int getCode()
	{
		return _code;
	}

	public void setCode( int code )
	{
		_code = code;
	}

	public String getPhone()
	{
		return _phone;
	}

	public void setPhone( String phone )
	{
		_phone = phone;
	}

	public String getSymbology()
	{
		return _symbology;
	}

	public void setSymbology( String symbology )
	{
		_symbology = symbology;
	}

	public int getSymbologyCode()
	{
		return _symbologyCode;
	}

	public void setSymbologyCode( int symbologyCode )
	{
		_symbologyCode = symbologyCode;
	}

	public String getWeb()
	{
		return _web;
	}

	public void setWeb( String web )
	{
		_web = web;
	}

	public boolean isHidden()
	{
		return _hidden;
	}

	public void setHidden( boolean hidden )
	{
		_hidden = hidden;
	}

	public String getAlternateLogo()
	{
		return _alternateLogo;
	}

	public void setAlternateLogo( String alternateLogo )
	{
		_alternateLogo = alternateLogo;
	}

	public String getZipCodes()
	{
		return _zipCodes;
	}

	public void setZipCodes( String zipCodes )
	{
		_zipCodes = zipCodes;
	}

	public String getSignUp()
	{
		return _signUp;
	}

	public void setSignUp( String signUp )
	{
		_signUp = signUp;
	}
}
