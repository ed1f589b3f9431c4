/*
 * Relays a location-change broadcast to LocationNotificationService, copying the serialized
 * LocationInfo extra under the same key so the service can read it. No other extras from the
 * broadcast are passed on.
 */
package com.melvevex.passes.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.Serializable;

import roboguice.util.Ln;

public class LocationChangedReceiver extends BroadcastReceiver {
	@Override	
	public void onReceive(Context context, Intent location) {
		Ln.d("Location change broadcast received");

		Intent intent = new Intent(context, LocationNotificationService.class);
		Serializable locationInfo = location.getSerializableExtra("com.littlefluffytoys.littlefluffylocationlibrary.LocationInfo");
		intent.putExtra("com.littlefluffytoys.littlefluffylocationlibrary.LocationInfo", locationInfo);
		context.startService(intent);
	}
}
