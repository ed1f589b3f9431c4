/*
 * Mutable bean with the same fields as Receipt under underscore names, but not Serializable and
 * with no alias setters.
 */
package com.oblavo.android.model;

public class Sponsor
{
	/**
	 * -1 until an id is set; unlike Receipt, every string starts null, so getIdentifier, getType
	 * and getBannerUrl can return null on a fresh object.
	 */
	private long _id = -1;
	private String _identifier;
	private String _type;
	private String _bannerUrl;
	private String _backgroundUrl;
	private String _title;
	private String _link;
	private String _actionLabel;
	/**
	 * Both dates stay 0 until set; nothing orders them.
	 */
	private long _startDate;
	private long _endDate;
	private String _callToAction;
	/**
	 * Kept apart from _type; each has its own setter and getter.
	 */
	private String _sponsorType;

	public long getId()
	{
		return _id;
	}

	public void setId( long id )
	{
		_id = id;
	}

	public String getIdentifier()
	{
		return _identifier;
	}

	public void setIdentifier( String identifier )
	{
		_identifier = identifier;
	}

	public String getType()
	{
		return _type;
	}

	public void setType( String type )
	{
		_type = type;
	}

	public String getBannerUrl()
	{
		return _bannerUrl;
	}

	public void setBannerUrl( String bannerUrl )
	{
		_bannerUrl = bannerUrl;
	}

	public String getBackgroundUrl()
	{
		return _backgroundUrl;
	}

	public void setBackgroundUrl( String backgroundUrl )
	{
		_backgroundUrl = backgroundUrl;
	}

	public String getTitle()
	{
		return _title;
	}

	public void setTitle( String title )
	{
		_title = title;
	}

	public String getLink()
	{
		return _link;
	}

	public void setLink( String link )
	{
		_link = link;
	}

	public String getActionLabel()
	{
		return _actionLabel;
	}

	public void setActionLabel( String actionLabel )
	{
		_actionLabel = actionLabel;
	}

	public long getStartDate()
	{
		return _startDate;
	}

	public void setStartDate( long startDate )
	{
		_startDate = startDate;
	}

	public long getEndDate()
	{
		return _endDate;
	}

	public void setEndDate( long endDate )
	{
		_endDate = endDate;
	}

	public String getCallToAction()
	{
		return _callToAction;
	}

	public void setCallToAction( String callToAction )
	{
		_callToAction = callToAction;
	}

	public String getSponsorType()
	{
		return _sponsorType;
	}

	public void setSponsorType( String sponsorType )
	{
		_sponsorType = sponsorType;
	}
}
