/*
 * Provides a per-installation id: the first request derives a UUID and writes it without dashes to
 * an INSTALLATION file in the app's files directory, and later runs read that file back.
 * getInstallationId() is synchronized and keeps the result in a field, so the file is read at most
 * once per instance.
 */
package com.oblavo.android.service;

import android.app.Application;
import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.UUID;

@Singleton
public class InstallationIdProviderImpl implements InstallationIdProvider {

	private String installationId;

	@Inject
	private Provider<Application> applicationProvider;

	/**
	 * new String(bytes) uses the platform default charset, matching the plain getBytes() used when
	 * writing.
	 */
	private static String readInstallationFile(File installation) throws IOException {
		final RandomAccessFile f = new RandomAccessFile(installation, "r");
		byte[] bytes = new byte[(int) f.length()];
		f.readFully(bytes);
		f.close();
		return new String(bytes);
	}

	private static void writeInstallationFile(Context context, File installation) throws IOException {
		final String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		final UUID uuid;
		
		try {
			
			// For a null ANDROID_ID or that one listed value, the telephony device id is tried
			// next. Name-based UUIDs repeat for the same input, so a deleted file is recreated
			// with the same id unless the random fallback ran.
			if ("9774d56d682e549c".equals(id) || id == null) {
				// Try the device hardware id as an alternative.
				final String deviceId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
				if (deviceId != null) {
					uuid = UUID.nameUUIDFromBytes(deviceId.getBytes("utf8"));
				} else {
					// Couldn't get a good id, so just generate a random UUID.
					uuid = UUID.randomUUID();
				}
			} else {
				uuid = UUID.nameUUIDFromBytes(id.getBytes("utf8"));				
			}
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
		final FileOutputStream out = new FileOutputStream(installation);
		// Writes 32 hex digits; for example 123e4567-e89b-12d3-a456-426614174000 becomes
		// 123e4567e89b12d3a456426614174000.
		out.write(uuid.toString().replace("-", "").getBytes());
		out.close();
	}

	@Inject
	private InstallationIdProviderImpl() {}

	@Override
	public synchronized String getInstallationId() {
		if(installationId == null) {
			final Context context = applicationProvider.get();
			final File installation = new File(context.getFilesDir(), "INSTALLATION");
			try {
				if (!installation.exists()) {
					writeInstallationFile(context, installation);
				}

				installationId = readInstallationFile(installation);
			} catch (Exception e) {
				// Any failure leaves installationId null, so the next call tries again.
				throw new RuntimeException(e);
			}
		}
		return installationId;
	}
}
