/*
 * Sets up process-wide state when the app starts, then starts StartupService. It creates a
 * four-thread pool that is shut down in onTerminate. It also reads the installed version name and
 * publishes it, plus a shortened form cut before the second dot, through static getters.
 */
package com.oblavo.android;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import roboguice.util.Ln;

public class CardStarApplication extends Application {
	private ExecutorService executor;
	/**
	 * Both version strings stay empty until onCreate runs, and they remain empty if the package
	 * lookup throws.
	 */
	private static String versionName = "";
    private static String shortVersion = "";

	public static String getVersionName() {
		return versionName;
	}

    public static String getShortVersion() { return shortVersion; }

	@Override
	public void onCreate() {
		super.onCreate();

		executor = Executors.newFixedThreadPool(4);

        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            shortVersion = versionName;

            int i = versionName.indexOf(".");
            if (i != -1) {
                int lookFrom = i + 1;
                int todot = versionName.indexOf(".", lookFrom);
                if (todot != -1) {
                    shortVersion = versionName.substring(0, todot);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Ln.e(e);
        }

		// startService returns the started component or null, and the log shows which.
		Ln.d("StartupService started? " + startService(new Intent(this, StartupService.class)));
	}

	@Override
	public void onTerminate() {
		executor.shutdownNow();
		super.onTerminate();
	}
}
