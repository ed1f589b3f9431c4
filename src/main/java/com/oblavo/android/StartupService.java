/*
 * Runs the app's startup work on a background intent thread. Creation opens a log file when
 * logging is enabled. Each intent then registers for push messages, skipping this on devices that
 * don't support them. It also starts the merchants and deals services and initialises the location
 * library. Finally it enables location updates only when at least one pass is stored.
 */
package com.oblavo.android;

import android.content.Intent;

import com.oblavo.android.service.deals.DealsService;
import com.oblavo.android.service.merchants.MerchantsService;
import com.melvevex.dates.FileLogPrinter;
import com.melvevex.passes.PassPreferences;
import com.melvevex.passes.cache.CacheUtils;
import com.melvevex.passes.pass.PassStore;
import com.google.inject.Inject;
import com.littlefluffytoys.littlefluffylocationlibrary.LocationLibrary;

import roboguice.service.RoboIntentService;

public class StartupService extends RoboIntentService {
	@Inject private PassPreferences settings;
	@Inject private PassStore passRepository;

	public StartupService() {
		super("StartupService");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// RoboIntentService injects fields during onCreate, so settings can be read only after
		// super.onCreate().
		if(settings.isLogging()) {
			FileLogPrinter.openLogFile(getApplicationContext());
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			// An UnsupportedOperationException is swallowed so the remaining startup steps still
			// run.
			CacheUtils.registerGcm(getApplication());
		} catch (UnsupportedOperationException ex) {
			// Not supported on this device
		}

		MerchantsService.startup(this);

		DealsService.startup(this);

		// Kick off position monitoring
		LocationLibrary.initialiseLibrary(getBaseContext(), "com.oblavo");

		// Enable location updates only if there are stored passes
		boolean anyPasses = passRepository.countPasses() > 0;
		// A count of zero turns location updates off; any positive count turns them on.
		PassStore.setLocationEnabled(this, anyPasses);
	}
}
