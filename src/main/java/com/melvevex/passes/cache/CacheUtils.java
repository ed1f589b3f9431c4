/*
 * Static helpers: push registration for the app, and the memory measures used to size caches.
 */
package com.melvevex.passes.cache;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.google.android.gcm.GCMRegistrar;

/**
 * Push registration and the sizes the memory caches are measured in.
 */
public final class CacheUtils {

	private CacheUtils() {
	}

	/** Registers for push messages unless this install has a registration id already. */
	public static void registerGcm(Application application) {
		// TextUtils.isEmpty treats null and empty alike, so either starts a registration.
		if (TextUtils.isEmpty(GCMRegistrar.getRegistrationId(application))) {
			GCMRegistrar.register(application, "YOUR_GCM_SENDER_ID");
		}
	}

	public static int memoryClassMb(Context context) {
		// The per-app heap limit in megabytes.
		return ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
	}

	public static int byteCountOf(Bitmap bitmap) {
		// Example: a 100 × 50 ARGB_8888 bitmap has 400 row bytes, so 400 × 50 = 20000.
		return bitmap.getRowBytes() * bitmap.getHeight();
	}
}
