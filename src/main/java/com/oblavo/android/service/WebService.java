/*
 * Talks to the app's backend over HTTP. It fetches deals for the merchants the user holds cards
 * for and fetches merchant changes, hands each response stream to the injected parser, and records
 * the download time in PreferenceService. The constructor builds a query string from the app's
 * version name, and every request appends it. As a Guice singleton, that string is computed once
 * per injector. The fetch methods block the calling thread while the request runs.
 */
package com.oblavo.android.service;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.oblavo.android.CardStarApplication;
import com.oblavo.android.model.Merchant;
import com.oblavo.android.service.card.CardService;
import com.oblavo.android.service.deal.DealsParser;
import com.oblavo.android.service.merchants.MerchantsParser;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

import roboguice.util.Ln;

@Singleton
public class WebService
{
	private static final String CHANGES_URL = "http://www.loyaltyapp.example/changes/changes.php";
	private static final String DEAL_URL = "http://www.loyaltyapp.example/deals.php";
	public static final String CHANGES_DOWNLOAD_FINISH = "changes_download_finshed";
	public static final String CHANGES_INTENT = "changes_intent";
	public static final String ICON_DOWNLOAD_FINISH = "deal_icon_finished";
	public static final String BACKGROUND_DOWNLOAD_FINISH = "deal_background_finished";

	@Inject
	private Provider<PreferenceService> _preferencesProvider;
	@Inject
	private Provider<ConnectivityManager> _connectivityManagerProvider;
	@Inject
	private Provider<DealsParser> _dealsParserProvider;
	@Inject
	private Provider<MerchantsParser> _merchantParserProvider;
	@Inject
	private CardService _cardService;
	private String _versionUrl;

	@Inject
	protected WebService( final CardStarApplication application )
	{
		// Determine the version of our application for use in requests to the
		// servers.
		try
		{
			PackageInfo packageInfo = application.getPackageManager().getPackageInfo( "com.oblavo.android", 0 );
			String version = packageInfo.versionName;
			// Keeps only the first two version parts. For example, "2.1.3" becomes "2.1", while
			// "2.1" or "2" stay whole because no second dot is found.
			int firstDecimal = version.indexOf( "." );
			if( firstDecimal != -1 )
			{
				int secondDecimal = version.indexOf( ".", firstDecimal + 1 );
				if( secondDecimal != -1 )
				{
					version = version.substring( 0, secondDecimal );
				}
			}
			_versionUrl = "?platform=android&v=" + version;
		}
		catch( PackageManager.NameNotFoundException e )
		{
			Ln.e( e, "Unable to determine application versionCode." );
			// If the package lookup fails, requests still carry the platform but no version.
			_versionUrl = "?platform=android";
		}
	}

	/**
	 * Returns true whenever the active network is connected, roaming or not, and false when there
	 * is no active network.
	 */
	public boolean hasInternet()
	{
		ConnectivityManager conMan = _connectivityManagerProvider.get();
		NetworkInfo info = conMan.getActiveNetworkInfo();
		if( info != null && info.isConnected() && info.isRoaming() )
		{
			return true;
		}
		else if( info != null && info.isConnected() )
		{
			return true;
		}

		return false;
	}

	/**
	 * Posts to the deals address with the version and merchant parameters and lets the parser
	 * consume the response. The download date is saved even when the response had no content. Any
	 * failure, including network errors, is logged and swallowed, and the date is then left
	 * unchanged.
	 */
	public void getDeals()
	{
		HttpClient httpclient = new DefaultHttpClient();

		try
		{
			HttpPost httprequest = new HttpPost( DEAL_URL + getUrlParametersForMerchants() );
			HttpResponse response = httpclient.execute( httprequest );
			InputStream instream = response.getEntity().getContent();
			if( instream != null )
			{
				DealsParser dealParser = _dealsParserProvider.get();
				dealParser.parseDealXML( instream );
			}
			Date downloadDate = new Date();
			PreferenceService prefs = _preferencesProvider.get();
			prefs.setLastDealDownloadDate( downloadDate.getTime() );
		}
		catch( Throwable t )
		{
			Ln.e( t, "Failed to parse downloaded deals" );
		}
	}

	/**
	 * Returns an empty list for a response without a body and the parsed merchants otherwise. It
	 * returns null on any exception, so callers must tell null apart from "no changes".
	 */
	public ArrayList<Merchant> getMerchantChanges()
	{
		try
		{
			HttpClient httpclient = new DefaultHttpClient();

			final HttpGet httprequest = new HttpGet( CHANGES_URL + _versionUrl );
			final HttpResponse response = httpclient.execute( httprequest );
			final InputStream instream = response.getEntity().getContent();
			ArrayList<Merchant> changedMerchants;
			if( instream == null )
			{
				changedMerchants = new ArrayList<Merchant>();
			}
			else
			{
				MerchantsParser merchantsParser = _merchantParserProvider.get();
				changedMerchants = merchantsParser.parseAndReturn( instream );
			}
			
			Date downloadDate = new Date();
			PreferenceService prefs = _preferencesProvider.get();
			prefs.setLastChangesDownloadDate( downloadDate.getTime() );

			return changedMerchants;
		}
		catch( Exception e )
		{
			Ln.e( e, "Failed to parse downloaded merchant changes" );
		}
		
		return null;
	}

	/**
	 * Because _versionUrl always begins with "?", every merchant parameter is joined with "&".
	 * With codes {12, 40} and version 2.1 the result is "?platform=android&v=2.1&m1=12&m2=40".
	 * Parameters are numbered from 1 in the order the card service returns the codes.
	 */
	private String getUrlParametersForMerchants()
	{
		final StringBuffer urlParameters = new StringBuffer();
		urlParameters.append( _versionUrl );

		final Integer[] merchantCodes = _cardService.getMerchantCodes();
		for( int i = 0; i < merchantCodes.length; i++ )
		{
			if( urlParameters.length() > 0 )
			{
				urlParameters.append( "&" );
			}
			else
			{
				urlParameters.append( "?" );
			}
			urlParameters.append( "m" );
			urlParameters.append( i + 1 );
			urlParameters.append( "=" );
			urlParameters.append( merchantCodes[ i ] );
		}

		return urlParameters.toString();
	}
}
