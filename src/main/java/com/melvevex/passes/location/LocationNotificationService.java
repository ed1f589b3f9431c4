/*
 * Handles each relayed location update in turn on the IntentService worker thread. It asks
 * PassStore for pass entries near the reported latitude, longitude and accuracy. For each entry
 * with location notifications enabled, it posts an ongoing notification if the entry is nearby and
 * cancels it otherwise. Notifications are keyed by the tag "type/serial" with the fixed id 2000,
 * so a later update for the same pass replaces or removes the earlier one. The ringtone, the
 * images root and the notification manager come from injected collaborators.
 */
package com.melvevex.passes.location;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.app.NotificationCompat.Builder;
import android.text.TextUtils;

import com.oblavo.android.R;
import com.melvevex.passes.PassPreferences;
import com.melvevex.passes.pass.NearbyPasses;
import com.melvevex.passes.pass.PassStore;
import com.melvevex.passes.ui.ViewPassActivity;
import com.google.inject.Inject;
import com.littlefluffytoys.littlefluffylocationlibrary.LocationInfo;

import java.io.File;

import roboguice.service.RoboIntentService;
import roboguice.util.Ln;

public class LocationNotificationService extends RoboIntentService {
	@Inject
	private PassStore passStore;
	@Inject
	private NotificationManager notificationManager;
	@Inject
	private PassPreferences preferences;

	public LocationNotificationService() {
		super("LocationNotificationService");
	}
	
	/**
	 * @see IntentService#onHandleIntent(Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		// LocationChangedReceiver puts this extra under the same key; the cast assumes it holds a
		// LocationInfo.
		LocationInfo locationInfo = (LocationInfo) intent.getSerializableExtra("com.littlefluffytoys.littlefluffylocationlibrary.LocationInfo");
		NearbyPasses passes = passStore.findNearbyLocations(locationInfo.lastLat, locationInfo.lastLong, locationInfo.lastAccuracy);
		Ln.d("Handling updated location: " + locationInfo.lastLat + "," + locationInfo.lastLong + " Accuracy: " + locationInfo.lastAccuracy + " - Nearby count: " + passes.size());

		for (int i = 0; i < passes.size(); i++) {
			// Entries without location notifications are left alone: their notifications are
			// neither posted nor cancelled.
			if (passes.notifiesLocation(i)) {
				if (passes.isNearby(i)) {
					Builder builder = new Builder(this);
					builder.setSound(Uri.parse(preferences.getLocationNotificationRingtone()));
					builder.setWhen(System.currentTimeMillis());
					builder.setTicker(getString(R.string.pass_nearby_ticker, passes.getName(i)));
					builder.setContentTitle(passes.getName(i));
					String content = passes.getMessage(i);
					if(TextUtils.isEmpty(content)) {
						content = getString(R.string.nearby);
					}
					builder.setContentText(content);
					// Ongoing, so the user cannot swipe it away; it stays until the else branch
					// cancels it once the pass is no longer nearby.
					builder.setOngoing(true);
					
					Intent viewPass = new Intent(this, ViewPassActivity.class);
					viewPass.setData(passes.getUri(i));
					viewPass.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					// Request code 0 is shared by every pass, but each intent carries a different
					// data URI, so the PendingIntents stay distinct per pass.
					builder.setContentIntent(PendingIntent.getActivity(this, 0, viewPass, 1));
					// Builds root + type + separator + serial, e.g. "/img/" + "t" + "/" + "123"
					// gives "/img/t/123". getImagesRoot must end with a separator, because
					// none is added before the type.
					String imageFolder = passStore.getImagesRoot() + passes.getTypeIdentifier(i) + File.separator + passes.getSerialNumber(i);
					File icon = new File(imageFolder, "icon.png");
					// Without an icon file, the notification shows only the small icon set below.
					if(icon.exists()) {
						builder.setLargeIcon(BitmapFactory.decodeFile(icon.getAbsolutePath()));
					}
					builder.setSmallIcon(R.drawable.ic_stat_update);
					Ln.d("Submitting location notification for: " + passes.getSerialNumber(i));
					// The tag and id 2000 together identify this pass's notification; the cancel
					// call below must use the identical pair to remove it.
					notificationManager.notify(passes.getTypeIdentifier(i) + "/" + passes.getSerialNumber(i), 2000, builder.getNotification());
				} else {
					Ln.d("Cancelling location notification for: " + passes.getSerialNumber(i));
					notificationManager.cancel(passes.getTypeIdentifier(i) + "/" + passes.getSerialNumber(i), 2000);
				}
			}
		}
	}
}
