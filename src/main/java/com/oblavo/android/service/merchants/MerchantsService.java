/*
 * Background IntentService that fetches merchant changes through DealsDownloader, saves them
 * through MerchantRepository and purges expired deals, running at most once per half day unless
 * forced. A run that passes the throttle broadcasts MerchantsUpdateStarted locally. Every run,
 * including one skipped by the throttle, ends by broadcasting MerchantsUpdateCompleted from the
 * finally block.
 */
package com.oblavo.android.service.merchants;

import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.oblavo.android.service.DealsDownloader;
import com.oblavo.android.service.PreferenceService;
import com.oblavo.android.service.deals.DealRepository;

import java.util.ArrayList;

import javax.inject.Inject;

import roboguice.service.RoboIntentService;
import roboguice.util.Ln;

public class MerchantsService extends RoboIntentService
{
  @Inject
  private PreferenceService updateTracker;

  @Inject
  private MerchantRepository merchantRepository;

  @Inject
  private DealsDownloader downloader;

  @Inject
  private DealRepository dealStore;

  public static void startup(Context context)
  {
    Intent i = new Intent(context, MerchantsService.class);
    i.setAction("startup");
    context.startService(i);
  }

  public static void start(Context context)
  {
    Intent i = new Intent(context, MerchantsService.class);
    context.startService(i);
  }

  /**
   * The force extra makes onHandleIntent skip the half-day check.
   */
  public static void forceUpdate(Context context)
  {
    Intent i = new Intent(context, MerchantsService.class);
    i.putExtra("force", true);
    context.startService(i);
  }

  public MerchantsService()
  {
    super("MerchantsService");
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    try {
      boolean forced = intent.getBooleanExtra("force", false);
      if (!forced) {
        // Example: after a successful download at 08:00, unforced runs return early until 20:00.
        if (System.currentTimeMillis() < updateTracker.getLastChangesDownloadDate() + AlarmManager.INTERVAL_HALF_DAY){
      	return;
        }
      }

      // Sent only after the throttle check, so a skipped run sends Completed without Started.
      LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("MerchantsUpdateStarted"));
      Ln.d("Getting merchant updates. Forced:" + forced);
      ArrayList<ContentValues> changes = downloader.fetchMerchantChanges();
      merchantRepository.saveMerchants(changes);
      dealStore
    	.purgeExpired();
      // Recorded only after the fetch and the purge succeed, so a failed fetch or an exception means
      // the next start retries, asking for the changes since the last successful check.
      if (changes != null) {
        updateTracker.setLastChangesDownloadDate(System.currentTimeMillis());
      }
    } finally {
      // Runs on early return and on exceptions too, so listeners waiting for the end of a run
      // always receive this broadcast.
      LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("MerchantsUpdateCompleted"));
    }
  }
}
