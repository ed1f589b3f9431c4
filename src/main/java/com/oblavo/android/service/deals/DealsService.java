/*
 * Runs deal downloads on a background intent-service thread, started through the static helpers. A
 * request without a merchant id downloads all deals at most once per 12 hours unless forced. A
 * merchant id fetches only that merchant's deals. Both download paths then remove expired
 * sponsors. Local broadcasts announce when a download starts, and completion is always announced,
 * so listeners can show an updating state.
 */
package com.oblavo.android.service.deals;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.oblavo.android.service.DealsDownloader;
import com.oblavo.android.service.PreferenceService;
import com.oblavo.android.service.sponsors.SponsorService;

import javax.inject.Inject;

import roboguice.service.RoboIntentService;
import roboguice.util.Ln;

public class DealsService extends RoboIntentService {

	@Inject
	private PreferenceService preferences;

	@Inject
	private DealsDownloader dealsDownloader;

	@Inject
	private SponsorService sponsorsManager;

	/**
	 * Sets the action 'startup', but onHandleIntent reads only the extras, so this runs the same
	 * as start.
	 */
	public static void startup(Context context) {
		Intent mServiceIntent = new Intent(context, DealsService.class);
		mServiceIntent.setAction("startup");
		context.startService(mServiceIntent);
	}

	public static void start(Context context) {
		Intent mServiceIntent = new Intent(context, DealsService.class);
		context.startService(mServiceIntent);
	}

	public static void forceRefresh(Context context) {
		Intent mServiceIntent = new Intent(context, DealsService.class);
		mServiceIntent.putExtra("force", true);
		context.startService(mServiceIntent);
	}

	public static void startForMerchant(Context context, long merchantId) {
		Intent mServiceIntent = new Intent(context, DealsService.class);
		mServiceIntent.putExtra("merchantId", merchantId);
		context.startService(mServiceIntent);
	}

	public DealsService() {
		super("DealsService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			long merchantId = (intent != null) ? intent.getLongExtra(
					"merchantId", -1) : -1;
			// -1 is the default when no merchantId extra is present, and it selects the all-deals
			// path.
			if (merchantId == -1) {
				boolean force = intent.getBooleanExtra("force", false);
				// INTERVAL_HOUR * 12 is 43,200,000 ms. Example: after a download at T, a
				// non-forced request proceeds only at T + 43,200,000 or later.
				if (force
						|| (System.currentTimeMillis() >= preferences
								.getLastDealDownloadDate()
								+ AlarmManager.INTERVAL_HOUR * 12)) {
					// Set updating flag
					LocalBroadcastManager.getInstance(this).sendBroadcast(
							new Intent("DealsUpdateStarted"));

					Ln.d("Getting all latest deals. Forced: " + force);
					// The timestamp is stored only when downloadDeals reports success, so a failed
					// download is retried on the next request instead of waiting 12 hours.
					if (dealsDownloader.downloadDeals()) {
						// Set last update date.
						preferences.setLastDealDownloadDate(System
								.currentTimeMillis());
					}
				} else {
					// Returning still runs finally, so a throttled request sends
					// DealsUpdateCompleted without a matching DealsUpdateStarted, and it skips
					// removeExpired.
					return;
				}
			} else {
				// Set updating flag
				LocalBroadcastManager.getInstance(this).sendBroadcast(
						new Intent("DealsUpdateStarted"));

				Ln.d("Getting latest deals for a merchant");
				// The long merchant id is cast to int for the downloader.
				dealsDownloader
						.fetchDeals(new Integer[] { (int) merchantId }, false);
			}
			sponsorsManager.removeExpired();
		} finally {
			// Set complete
			LocalBroadcastManager.getInstance(this).sendBroadcast(
					new Intent("DealsUpdateCompleted"));
		}
	}
}
