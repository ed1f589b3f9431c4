/*
 * Reports app, card, deal and sponsor events to a Localytics session and a Google Analytics
 * tracker held in static fields; init() creates them, release() closes and clears them, and track
 * calls skip whichever is null. Most track methods first call attachLocation(), which gives a
 * recent last-known location to the open session or requests updates through the one shared
 * listener that release() later removes. Localytics receives an event name plus a tag map; events
 * also sent to Google Analytics add a page view and a category, action and label event, dispatched
 * immediately.
 */
package com.oblavo.android.service;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.text.TextUtils;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.oblavo.android.service.localytics.LocalyticsSession;

import java.util.HashMap;
import java.util.Map;

import roboguice.util.Ln;

/**
 * All state is static, so every caller shares the same two back ends and location listener.
 */
public final class AnalyticsTracker {

	/**
	 * Filled by static injection; init() calls contextProvider.get() and attachLocation() uses
	 * locationManager with no null check, so both must be set before either runs.
	 */
	@Inject protected static LocationManager locationManager;
	@Inject protected static Provider<Context> contextProvider;

	/**
	 * Null means no session is open; every use in this class checks for null first.
	 */
	static LocalyticsSession localyticsSession;
	private static GoogleAnalyticsTracker googleTracker;
	
	/**
	 * One listener shared by every update request, so a single removeUpdates call in
	 * stopLocationUpdates cancels all of them.
	 */
	public static LocationListener locationListener = new AnalyticsLocationListener();

	/**
	 * Each back end is created only while its field is null, so repeated calls keep the existing
	 * instances; the new Localytics session is opened and then uploaded right away.
	 */
	public static void init() {
		final Context context = contextProvider.get();
		if (localyticsSession == null) {
			localyticsSession = new LocalyticsSession(context, "LOCALYTICS_APP_KEY");

			localyticsSession.open();
			localyticsSession.upload();
		}
		
		if (googleTracker == null) {
			googleTracker = GoogleAnalyticsTracker.getInstance();
			googleTracker.start("GOOGLE_ANALYTICS_ACCOUNT_ID", context);
		}
	}

	/**
	 * Location updates are stopped only inside the Localytics branch, so they remain registered if
	 * no session was open. Clearing both fields lets a later init() build fresh instances.
	 */
	public static void release() {
		if (localyticsSession != null) {
			localyticsSession.close();
			localyticsSession.upload();

			stopLocationUpdates();

			localyticsSession = null;
		}
		if (googleTracker != null) {
			googleTracker.dispatch();
			googleTracker.stop();
			
			googleTracker = null;
		}
	}


	public static void logBlank(String eventname, String attribute, String value) {
	}

	/**
	 * Every Google Analytics event in this class uses value -1, and the app events use an empty
	 * label; dispatch() sends the queued page view and event immediately.
	 */
	public static void trackAppLaunched() {
		attachLocation();
		
		if (localyticsSession != null) {
			localyticsSession.tagEvent("AppLaunched");
		}
		if (googleTracker != null) {
			googleTracker.trackPageView("/CardStarApplication");
			googleTracker.trackEvent("App", "Launched", "", -1);
			googleTracker.dispatch();
		}
	}

	/**
	 * Reported to Localytics only; no Google Analytics hit is made on shutdown.
	 */
	public static void trackAppShutdown() {
		attachLocation();
		
		if (localyticsSession != null) {
			localyticsSession.tagEvent("AppShutdown");
		}
	}

	/**
	 * The one app event that skips attachLocation(), so no location is set or requested for it.
	 */
	public static void trackAppSession() {
		if (localyticsSession != null) {
			localyticsSession.tagEvent("AppSession");
		}
		if (googleTracker != null) {
			googleTracker.trackPageView("/CardStarApplication");
			googleTracker.trackEvent("App", "Session", "", -1);
			googleTracker.dispatch();
		}
	}

	public static void trackAppForeground() {
		attachLocation();
		
		if (localyticsSession != null) {
			localyticsSession.tagEvent("AppInForeground");
		}
		if (googleTracker != null) {
			googleTracker.trackPageView("/CardStarApplication");
			googleTracker.trackEvent("App", "Foreground", "", -1);
			googleTracker.dispatch();
		}
	}

	public static void trackAppBackground() {
		attachLocation();

		if (localyticsSession != null) {
			localyticsSession.tagEvent("AppInBackground");
		}
		if (googleTracker != null) {
			googleTracker.trackPageView("/CardStarApplication");
			googleTracker.trackEvent("App", "Background", "", -1);
			googleTracker.dispatch();
		}
	}

	/**
	 * Localytics gets title, type and symbology through sendCardEvent, while Google Analytics gets
	 * only cardType as the event label; trackCardShown and trackCardDeleted follow the same split.
	 */
	public static void trackCardAdded(String cardTitle, String cardType, String cardSymbology) {
		attachLocation();
		
		sendCardEvent("CardAdded", cardTitle, cardType, cardSymbology);
		if (googleTracker != null) {
			googleTracker.trackPageView("/CardStarApplication");
			googleTracker.trackEvent("Card", "Added", cardType, -1);
			googleTracker.dispatch();
		}
	}

	public static void trackCardShown(String cardTitle, String cardType, String cardSymbology) {
		attachLocation();
		
		sendCardEvent("CardShown", cardTitle, cardType, cardSymbology);
		if (googleTracker != null) {
			googleTracker.trackPageView("/CardStarApplication");
			googleTracker.trackEvent("Card", "Shown", cardType, -1);
			googleTracker.dispatch();
		}
	}

	public static void trackCardDeleted(String cardTitle, String cardType, String cardSymbology) {
		attachLocation();
		
		sendCardEvent("CardDeleted", cardTitle, cardType, cardSymbology);
		if (googleTracker != null) {
			googleTracker.trackPageView("/CardStarApplication");
			googleTracker.trackEvent("Card", "Deleted", cardType, -1);
			googleTracker.dispatch();
		}
	}

	/**
	 * Localytics only; nothing goes to Google Analytics.
	 */
	public static void trackInfoLocator(String cardTitle, String cardType, String cardSymbology) {
		attachLocation();

		sendCardEvent("InfoLocator", cardTitle, cardType, cardSymbology);
	}

	/**
	 * dealType reaches Localytics only, and the Google Analytics label is dealIdentifier; the two
	 * deal methods below follow the same split with one extra tag.
	 */
	public static void trackDealRedeemed(String dealIdentifier, String dealType) {
		Map<String, String> tags = new HashMap<String, String>();
		tags.put("Type", dealType);
		tags.put("Identifier", dealIdentifier);
		attachLocation();
		if (localyticsSession != null) {
			localyticsSession.tagEvent("DealRedeemed", tags);
		} else {
			Ln.w("Localytics session is null!");
		}
		if (googleTracker != null) {
			googleTracker.trackPageView("/CardStarApplication");
			googleTracker.trackEvent("Deal", "Redeemed", dealIdentifier, -1);
			googleTracker.dispatch();
		}
	}

	public static void trackDealShown(String dealIdentifier, String dealType, String merchantName) {
		Map<String, String> tags = new HashMap<String, String>();
		tags.put("Type", dealType);
		tags.put("Identifier", dealIdentifier);
		tags.put("Merchant", merchantName);
		attachLocation();
		if (localyticsSession != null) {
			localyticsSession.tagEvent("DealShown", tags);
		} else {
			Ln.w("Localytics session is null!");
		}
		if (googleTracker != null) {
			googleTracker.trackPageView("/CardStarApplication");
			googleTracker.trackEvent("Deal", "Shown", dealIdentifier, -1);
			googleTracker.dispatch();
		}
	}

	public static void trackDealVisited(String dealIdentifier, String dealType, String dealUrl) {
		Map<String, String> tags = new HashMap<String, String>();
		tags.put("Type", dealType);
		tags.put("Identifier", dealIdentifier);
		tags.put("Merchant", dealUrl);
		attachLocation();
		if (localyticsSession != null) {
			localyticsSession.tagEvent("DealVisited", tags);
		} else {
			Ln.w("Localytics session is null!");
		}
		if (googleTracker != null) {
			googleTracker.trackPageView("/CardStarApplication");
			googleTracker.trackEvent("Deal", "Visited", dealIdentifier, -1);
			googleTracker.dispatch();
		}
	}

	/**
	 * The three sponsor events go to Localytics only, through sendSponsorEvent.
	 */
	public static void trackSponsorClicked(String sponsorType, String sponsorTitle) {
		attachLocation();
		
		sendSponsorEvent("SponsorClicked", sponsorType, sponsorTitle);
	}

	public static void trackSponsorShown(String sponsorType, String sponsorTitle) {
		attachLocation();

		sendSponsorEvent("SponsorShown", sponsorType, sponsorTitle);
	}

	public static void trackSponsorImpressed(String sponsorType, String sponsorTitle) {
		attachLocation();

		sendSponsorEvent("SponsorImpressed", sponsorType, sponsorTitle);
	}

	/**
	 * 
	 * @param event Name of the event
	 */
	private static void sendCardEvent(String event, String cardTitle, String cardType, String cardSymbology) {
		// HashMap accepts null values, so a null argument becomes a null tag value rather than an
		// error here.
		Map<String, String> tags = new HashMap<String, String>();
		tags.put("Title", cardTitle);
		tags.put("Merchant", cardType);
		tags.put("Symbology", cardSymbology);

		// With no open session the event is dropped and only a warning is logged.
		if (localyticsSession != null) {
			localyticsSession.tagEvent(event, tags);
		} else {
			Ln.w("Localytics session is null!");
		}
	}

	private static void sendSponsorEvent(String event, String sponsorType, String sponsorTitle) {
		Map<String, String> tags = new HashMap<String, String>();
		tags.put("Sponsor Type", sponsorType);
		tags.put("Sponsor Title", sponsorTitle);

		if (localyticsSession != null) {
			localyticsSession.tagEvent(event, tags);
		} else {
			Ln.w("Localytics session is null!");
		}
	}

	/**
	 * getBestProvider with enabledOnly true may return null when no enabled provider fits, and
	 * TextUtils.isEmpty treats null as empty, so in that case nothing happens.
	 */
	private static void attachLocation() {
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.POWER_MEDIUM);
		criteria.setPowerRequirement(Criteria.POWER_MEDIUM);
		criteria.setCostAllowed(false);
		String bestProvider = locationManager.getBestProvider(criteria, true);
		if (!TextUtils.isEmpty(bestProvider)) {
			// 1000l * 60 * 30 = 1,800,000 ms, computed as long; a fix stamped 20 minutes ago
			// passes, one stamped 40 minutes ago falls through to the update request.
			Location loc = locationManager.getLastKnownLocation(bestProvider);
			// Use the last known location only if it is at most 30 minutes old
			if (loc != null && loc.getTime() > (System.currentTimeMillis() - (1000l * 60 * 30))) {
				Ln.d("Location known and current");
				if (localyticsSession != null) {
					localyticsSession.setLocation(locationManager.getLastKnownLocation(bestProvider));
				}
			} else {
				if (locationManager.isProviderEnabled(bestProvider)) {
					Ln.d("Requesting location update");
					// Requests updates at least 3000 ms and 1 metre apart for the shared listener;
					// this runs even with no session open and lasts until removeUpdates.
					locationManager.requestLocationUpdates(bestProvider, 3000, 1f, locationListener);
				}
			}
		}
	}


	private static void stopLocationUpdates() {
		if (locationListener != null) {
			// Removes every request registered with the shared listener, including those made
			// while no session was open.
			locationManager.removeUpdates(locationListener);
		}
	}

}
