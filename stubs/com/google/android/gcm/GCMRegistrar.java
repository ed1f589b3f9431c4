/*
 * Stand-in for the GCM client library's GCMRegistrar (no push service runs here). register()
 * makes a registration id on this device and hands it to the app the way the push service
 * does: as a REGISTRATION broadcast, which GCMBroadcastReceiver passes to the app's
 * GCMIntentService. The id and the "registered on server" state are kept in preferences.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {

	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	private GCMRegistrar() {
	}

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);
	}

	public static void register(Context context, String... senderIds) {
		Intent intent = new Intent(ACTION_REGISTRATION);
		intent.setPackage(context.getPackageName());
		// The sender ids are ignored here.
		intent.putExtra("registration_id", UUID.randomUUID().toString().replace("-", ""));
		context.sendBroadcast(intent);
	}

	/** The registration id, or "" when this install is not registered. */
	public static String getRegistrationId(Context context) {
		return preferences(context).getString("regId", "");
	}

	static void setRegistrationId(Context context, String registrationId) {
		preferences(context).edit().putString("regId", registrationId).commit();
	}

	public static void setRegisterOnServerLifespan(Context context, long lifespan) {
		preferences(context).edit().putLong("onServerLifeSpan", lifespan).commit();
	}

	public static void setRegisteredOnServer(Context context, boolean flag) {
		// With no lifespan set, this stub makes the expiry the current time; the GCM library
		// defaults the lifespan to seven days.
		preferences(context).edit().putBoolean("onServer", flag)
				.putLong("onServerExpirationTime", System.currentTimeMillis()
						+ preferences(context).getLong("onServerLifeSpan", 0)).commit();
	}
}
