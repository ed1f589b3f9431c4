/*
 * Stand-in for LittleFluffyLocationLibrary's LocationLibrary: listens to the platform
 * LocationManager's providers and broadcasts each fix as
 * <prefix>.littlefluffylocationlibrary.LOCATION_CHANGED with the LocationInfo as extra.
 */
package com.littlefluffytoys.littlefluffylocationlibrary;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

public final class LocationLibrary {

	private static String broadcastPrefix = "";
	private static Context app;
	private static LocationListener listener;

	private LocationLibrary() {
	}

	public static void initialiseLibrary(Context context, String prefix) {
		// The context is ignored here.
		broadcastPrefix = prefix;
	}

	/** Listens to every provider; calling it again keeps one registration per provider. */
	public static synchronized void startAlarmAndListener(Context context) {
		app = context.getApplicationContext();
		if (listener == null) {
			listener = new LocationListener() {
				@Override
				public void onLocationChanged(Location location) {
					LocationInfo info = new LocationInfo(app);
					Intent intent = new Intent(broadcastPrefix + ".littlefluffylocationlibrary.LOCATION_CHANGED");
					intent.setPackage(app.getPackageName());
					intent.putExtra("com.littlefluffytoys.littlefluffylocationlibrary.LocationInfo", info);
					app.sendBroadcast(intent);
				}

				@Override
				public void onStatusChanged(String provider, int status, Bundle extras) {
				}

				@Override
				public void onProviderEnabled(String provider) {
				}

				@Override
				public void onProviderDisabled(String provider) {
				}
			};
		}
		LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		for (String provider : manager.getAllProviders()) {
			// Requests every fix from every provider with no minimum time or distance, unlike the
			// library, which uses periodic alarms and a passive listener.
			manager.requestLocationUpdates(provider, 0, 0, listener, Looper.getMainLooper());
		}
	}

	public static synchronized void stopAlarmAndListener(Context context) {
		LocationManager manager = (LocationManager) context.getApplicationContext()
				.getSystemService(Context.LOCATION_SERVICE);
		if (listener != null) {
			manager.removeUpdates(listener);
		}
	}
}
