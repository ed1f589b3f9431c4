/*
 * Reports app, card, deal and sponsor events to two analytics back ends at once: FlurryAgent and a
 * LocalyticsSession. All state is static. The context provider and LocationManager come from
 * static injection, and the session is created in onActivate, so onActivate has to run before any
 * event method. onDeactivate ends both sessions and stops location updates. Each public event
 * method logs to Flurry first, then refreshes the session's location, then tags the same event in
 * Localytics. Card, deal and sponsor events carry their fields as a string map.
 */
package com.oblavo.android.service;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.oblavo.android.service.localytics.LocalyticsSession;
import com.oblavo.android.util.Text;
import com.flurry.android.FlurryAgent;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.util.HashMap;
import java.util.Map;

import roboguice.util.Ln;

public final class FlurryEventService
{
    /**
     * Passed to FlurryAgent.onStartSession in onActivate.
     */
    public static final String FLURRY_API_KEY = "YOUR_FLURRY_API_KEY";

    /**
     * Each event name is sent unchanged to both back ends, so the same string appears in both sets
     * of reports.
     */
    private static final String APP_LAUNCH = "AppLaunch";
    private static final String APP_SHUTDOWN = "AppShutdown";
    private static final String APP_ERROR = "AppError";
    private static final String APP_BACKGROUND = "AppInBackground";
    private static final String APP_FOREGROUND = "AppInForeground";

    private static final String CARD_SHOWN = "CardShown";
    private static final String CARD_DELETED = "CardDeleted";
    private static final String CARD_ADDED = "CardAdded";

    private static final String DEAL_REDEEMED = "DealRedeemed";
    private static final String DEAL_SHOWN = "DealShown";
    private static final String DEAL_VISITED = "DealVisited";
    private static final String DEAL_ACCEPTED = "DealAccepted";

    private static final String SPONSOR_SHOWN = "SponsorShown";
    private static final String SPONSOR_CLICKED = "SponsorClicked";
    private static final String SPONSOR_VISITED = "SponsorVisited";
    private static final String SPONSOR_IMPRESSED = "SponsorImpressed";

    private static final String INFO_PHONE = "InfoPhone";
    private static final String INFO_WEB = "InfoWeb";
    private static final String INFO_LOCATOR = "InfoLocator";
    private static final String INFO_ACCOUNT = "InfoAccount";

    /**
     * Passed to the LocalyticsSession constructor in onActivate.
     */
    public static final String LOCALYTICS_KEY = "YOUR_LOCALYTICS_APP_KEY";

    /**
     * Used as the minimum time between updates in requestLocationUpdates, with a minimum distance
     * of 1.
     */
    private static final int GPSTIME_IN_SEC = 3000;

    /**
     * Filled by static injection, so these stay null until the injector has processed this class.
     * Every public method dereferences at least one of them.
     */
    @Inject
    protected static Provider<Context> _contextProvider;

    @Inject
    protected static LocationManager _locationManager;

    /**
     * Created by onActivate and shared by all methods; it is null before the first onActivate.
     */
    private static LocalyticsSession _localyticsSession;

    /**
     * One-shot listener: it hands the first fix to the session and then unregisters itself, so
     * each request from getLocalyticsLocation yields at most one location.
     */
    public static LocationListener _locationListener = new LocationListener()
    {
        public void onLocationChanged( Location loc )
        {
            _localyticsSession.setLocation( loc );
            Ln.i( "GPS was just set" );
            // Unregistering here stops further callbacks. removeListener does the same if
            // deactivation comes before any fix arrives.
            _locationManager.removeUpdates( this );
        }

        public void onProviderDisabled( String provider )
        {

        }

        public void onProviderEnabled( String provider )
        {

        }

        public void onStatusChanged( String provider, int status, Bundle extras )
        {

        }
    };

    /**
     * Starts the Flurry session and a fresh Localytics session with the current context, then
     * uploads any stored Localytics data right away.
     */
    public static void onActivate()
    {
        Context context = _contextProvider.get();
        FlurryAgent.onStartSession( context, FLURRY_API_KEY );
        // Every activation replaces any earlier session object with a new one.
        _localyticsSession = new LocalyticsSession( context, LOCALYTICS_KEY );
        _localyticsSession.open();
        localyticsUpload();
    }

    /**
     * Ends the Flurry session, closes the Localytics session and unregisters the location
     * listener, so no update reaches the session after deactivation.
     */
    public static void onDeactivate()
    {
        FlurryAgent.onEndSession( _contextProvider.get() );
        localyticsStop();
        removeListener();
    }

    /**
     * Goes only to Flurry: no Localytics event is tagged and no location is looked up.
     */
    public static void appError( String errorId, String message, String errorClass )
    {
        FlurryAgent.onError( errorId, message, errorClass );
    }

    /**
     * The location is refreshed before tagging so the Localytics event can carry the latest usable
     * fix. A newly requested update only affects later events, because the listener fires
     * asynchronously.
     */
    public static void appLaunch()
    {
        logFlurryEvent( APP_LAUNCH );
        getLocalyticsLocation();
        logLocalyticsEvent( APP_LAUNCH );
    }

    public static void appShutDown()
    {
        logFlurryEvent( APP_SHUTDOWN );
        getLocalyticsLocation();
        logLocalyticsEvent( APP_SHUTDOWN );
    }

    public static void appForeground()
    {
        logFlurryEvent( APP_FOREGROUND );
        getLocalyticsLocation();
        logLocalyticsEvent( APP_FOREGROUND );
    }

    public static void appBackground()
    {
        logFlurryEvent( APP_BACKGROUND );
        getLocalyticsLocation();
        logLocalyticsEvent( APP_BACKGROUND );
    }

    /**
     * Card events send title, merchant and symbology under the same keys to both back ends. A null
     * value is put into the map as is.
     */
    public static void cardAdded( String title, String merchant, String symbology )
    {
        logCardFlurryEvent( CARD_ADDED, title, merchant, symbology );
        getLocalyticsLocation();
        logCardLocalyticsEvent( CARD_ADDED, title, merchant, symbology );
    }

    public static void cardShown( String title, String merchant, String symbology )
    {
        logCardFlurryEvent( CARD_SHOWN, title, merchant, symbology );
        getLocalyticsLocation();
        logCardLocalyticsEvent( CARD_SHOWN, title, merchant, symbology );
    }

    public static void cardDeleted( String title, String merchant, String symbology )
    {
        logCardFlurryEvent( CARD_DELETED, title, merchant, symbology );
        getLocalyticsLocation();
        logCardLocalyticsEvent( CARD_DELETED, title, merchant, symbology );
    }

    public static void infoPhone( String title, String merchant, String symbology )
    {
        logCardFlurryEvent( INFO_PHONE, title, merchant, symbology );
        getLocalyticsLocation();
        logCardLocalyticsEvent( INFO_PHONE, title, merchant, symbology );
    }

    public static void infoWeb( String title, String merchant, String symbology )
    {
        logCardFlurryEvent( INFO_WEB, title, merchant, symbology );
        getLocalyticsLocation();
        logCardLocalyticsEvent( INFO_WEB, title, merchant, symbology );
    }

    public static void infoLocator( String title, String merchant, String symbology )
    {
        logCardFlurryEvent( INFO_LOCATOR, title, merchant, symbology );
        getLocalyticsLocation();
        logCardLocalyticsEvent( INFO_LOCATOR, title, merchant, symbology );
    }

    public static void infoAccount( String title, String merchant, String symbology )
    {
        logCardFlurryEvent( INFO_ACCOUNT, title, merchant, symbology );
        getLocalyticsLocation();
        logCardLocalyticsEvent( INFO_ACCOUNT, title, merchant, symbology );
    }

    /**
     * One map is built and the same instance is passed to both FlurryAgent and the Localytics
     * session.
     */
    public static void dealRedeemed( String identifier, String type )
    {
        Map<String, String> args = new HashMap<String, String>();
        args.put( "Type", type );
        args.put( "Identifier", identifier );
        FlurryAgent.onEvent( DEAL_REDEEMED, args );
        getLocalyticsLocation();
        // When onActivate has not yet run, the Localytics half is skipped with a warning, while
        // Flurry still receives the event.
        if( _localyticsSession != null )
        {
            _localyticsSession.tagEvent( DEAL_REDEEMED, args );
        }
        else
        {
            Ln.w( "Localytics session is null!" );
        }
    }

    public static void dealShown( String identifier, String type, String merchant )
    {
        Map<String, String> args = new HashMap<String, String>();
        args.put( "Type", type );
        args.put( "Identifier", identifier );
        args.put( "Merchant", merchant );
        FlurryAgent.onEvent( DEAL_SHOWN, args );
        getLocalyticsLocation();
        if( _localyticsSession != null )
        {
            _localyticsSession.tagEvent( DEAL_SHOWN, args );
        }
        else
        {
            Ln.w( "Localytics session is null!" );
        }
    }

    public static void dealVisited( String identifier, String type, String merchant )
    {
        Map<String, String> args = new HashMap<String, String>();
        args.put( "Type", type );
        args.put( "Identifier", identifier );
        args.put( "Merchant", merchant );
        FlurryAgent.onEvent( DEAL_VISITED, args );
        getLocalyticsLocation();
        if( _localyticsSession != null )
        {
            _localyticsSession.tagEvent( DEAL_VISITED, args );
        }
        else
        {
            Ln.w( "Localytics session is null!" );
        }
    }

    /**
     * Sponsor events use the keys "Sponsor Type" and "Sponsor Title", spaces included, so reports
     * must query those exact names.
     */
    public static void sponsorClicked( String sponsorType, String sponsorTitle )
    {
        logSponsorFlurryEvent( SPONSOR_CLICKED, sponsorType, sponsorTitle );
        getLocalyticsLocation();
        logSponsorLocalyticsEvent( SPONSOR_CLICKED, sponsorType, sponsorTitle );
    }

    public static void sponsorShown( String sponsorType, String sponsorTitle )
    {
        logSponsorFlurryEvent( SPONSOR_SHOWN, sponsorType, sponsorTitle );
        getLocalyticsLocation();
        logSponsorLocalyticsEvent( SPONSOR_SHOWN, sponsorType, sponsorTitle );
    }

    public static void sponsorVisited( String sponsorType, String sponsorTitle )
    {
        logSponsorFlurryEvent( SPONSOR_VISITED, sponsorType, sponsorTitle );
        getLocalyticsLocation();
        logSponsorLocalyticsEvent( SPONSOR_VISITED, sponsorType, sponsorTitle );
    }

    public static void sponsorImpressed( String sponsorType, String sponsorTitle )
    {
        logSponsorFlurryEvent( SPONSOR_IMPRESSED, sponsorType, sponsorTitle );
        getLocalyticsLocation();
        logSponsorLocalyticsEvent( SPONSOR_IMPRESSED, sponsorType, sponsorTitle );
    }

    /**
     * Both methods dereference the session that onActivate creates, so they need onActivate to
     * have run first.
     */
    public static void localyticsStop()
    {
        _localyticsSession.close();
    }

    public static void localyticsUpload()
    {
        _localyticsSession.upload();
    }

    /**
     * Builds its own map, separate from the one the Localytics helper builds, so changing the keys
     * here affects only Flurry.
     */
    private static void logCardFlurryEvent( String eventName, String title, String merchant, String symbology )
    {
        Map<String, String> args = new HashMap<String, String>();
        args.put( "Title", title );
        args.put( "Merchant", merchant );
        args.put( "Symbology", symbology );
        FlurryAgent.onEvent( eventName, args );
    }

    private static void logSponsorFlurryEvent( String eventName, String sponsorType, String sponsorTitle )
    {
        Map<String, String> args = new HashMap<String, String>();
        args.put( "Sponsor Type", sponsorType );
        args.put( "Sponsor Title", sponsorTitle );
        FlurryAgent.onEvent( eventName, args );
    }

    /**
     * Drops the Localytics half with a warning when there is no session yet.
     */
    private static void logCardLocalyticsEvent( String eventName, String title, String merchant, String symbology )
    {
        Map<String, String> args = new HashMap<String, String>();
        args.put( "Title", title );
        args.put( "Merchant", merchant );
        args.put( "Symbology", symbology );
        if( _localyticsSession != null )
        {
            _localyticsSession.tagEvent( eventName, args );
        }
        else
        {
            Ln.w( "Localytics session is null!" );
        }
    }

    private static void logSponsorLocalyticsEvent( String eventName, String sponsorType, String sponsorTitle )
    {
        Map<String, String> args = new HashMap<String, String>();
        args.put( "Sponsor Type", sponsorType );
        args.put( "Sponsor Title", sponsorTitle );
        if( _localyticsSession != null )
        {
            _localyticsSession.tagEvent( eventName, args );
        }
        else
        {
            Ln.w( "Localytics session is null!" );
        }
    }

    /**
     * Tags an event with no attributes. Only the app lifecycle methods use this.
     */
    private static void logLocalyticsEvent( String eventName )
    {
        _localyticsSession.tagEvent( eventName );
    }

    private static void logFlurryEvent( String eventName )
    {
        FlurryAgent.onEvent( eventName );
    }

    // Uses a last known location younger than 30 minutes, otherwise asks for an update.
    private static void getLocalyticsLocation()
    {
        // Coarse accuracy, medium power and no cost. With true, getBestProvider considers only
        // enabled providers and returns null when none matches.
        Criteria criteria = new Criteria();
        criteria.setAccuracy( Criteria.ACCURACY_COARSE );
        criteria.setPowerRequirement( Criteria.POWER_MEDIUM );
        criteria.setCostAllowed( false );
        String provider = _locationManager.getBestProvider( criteria, true );
        // With no provider, the session keeps whatever location it already has.
        if( !Text.isNullOrEmpty( provider ) )
        {
            Location loc = _locationManager.getLastKnownLocation( provider );
            // Because the comparison is <=, a fix exactly 1,800,000 ms old counts as stale and
            // triggers a new request, while one a millisecond younger is used directly.
            if( loc == null || loc.getTime() <= System.currentTimeMillis() - 30 * 60 * 1000 )
            {
                // Updates are requested only when the provider is enabled. The listener sets the
                // location later, when a fix arrives.
                if( _locationManager.isProviderEnabled( provider ) )
                    _locationManager.requestLocationUpdates( provider, GPSTIME_IN_SEC, 1, _locationListener );
            }
            else
            {
                _localyticsSession.setLocation( _locationManager.getLastKnownLocation( provider ) );
            }
        }
    }

    /**
     * Removing a listener that was never registered, or that already removed itself, has no effect
     * in LocationManager.
     */
    private static void removeListener()
    {
        if( _locationListener != null )
        {
            _locationManager.removeUpdates( _locationListener );
        }
    }
}
