/*
 * Handles push-messaging callbacks for stored passes. On registration or unregistration, it
 * reports the device token change to every pass in the store's update table. On a message, it
 * picks all passes, or only those of the type named in the intent. It asks each pass's web service
 * which serials changed since the saved update tag. Then it downloads each serial the store holds
 * an auth token for, parses it from a temp file, and installs or updates it. Each callback injects
 * the fields itself before using them.
 */
package com.oblavo.android;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.melvevex.passes.PassPreferences;
import com.melvevex.passes.pass.ListResult;
import com.melvevex.passes.pass.PassInstance;
import com.melvevex.passes.pass.PassException;
import com.melvevex.passes.pass.PassStore;
import com.melvevex.passes.pass.PassStringTable;
import com.melvevex.passes.pass.PassWriter;
import com.melvevex.passes.pass.StreamResult;
import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.google.inject.Inject;
import com.oblavo.android.service.InstallationIdProvider;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.zip.ZipException;

import roboguice.RoboGuice;
import roboguice.util.Ln;

public class GCMIntentService extends GCMBaseIntentService {
	@Inject private InstallationIdProvider installationIds;
	@Inject private PassWriter passWebService;
	@Inject private PassPreferences settings;
	@Inject private PassStore passRepository;

	public GCMIntentService() {
		super("YOUR_GCM_SENDER_ID");
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		Ln.d("GCM Registered! id:" + registrationId);

		// Sets the server registration lifespan to five days (DAY_IN_MILLIS * 5 = 432,000,000 ms).
		GCMRegistrar.setRegisterOnServerLifespan(context, DateUtils.DAY_IN_MILLIS * 5);
		GCMRegistrar.setRegisteredOnServer(context, true);

		// The injected fields are used right below and are only set by this call, so it must come
		// first.
		RoboGuice.getInjector(context).injectMembers(this);

		// Inform all passes that the push token has changed
		PassStringTable passes = passRepository.getPassesWithUpdates();
		// Each row's key, extra, value and label are passed positionally; onMessage reads the key
		// as the service URL and the value as the pass type identifier.
		for(int i = 0; i < passes.size(); i++) {
			passWebService.registerDevice(registrationId,
				installationIds.getInstallationId(),
				passes.getKey(i),
				passes.getExtra(i),
				passes.getValue(i),
				passes.getLabel(i));
		}
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		Ln.d("GCM Unregistered! id:" + registrationId);

		GCMRegistrar.setRegisteredOnServer(context, false);

		RoboGuice.getInjector(context).injectMembers(this);

		// Inform all passes that the push token no longer exists
		PassStringTable passes = passRepository.getPassesWithUpdates();
		for(int i = 0; i < passes.size(); i++) {
			// Unlike registerDevice, this call takes no registration id, only the installation id
			// and the pass row.
			passWebService.unregisterDevice(installationIds.getInstallationId(),
				passes.getKey(i),
				passes.getExtra(i),
				passes.getValue(i),
				passes.getLabel(i));
		}
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		Ln.d("GCM Message received. " + intent);

		RoboGuice.getInjector(context).injectMembers(this);

		try {
			String deviceLibraryIdentifier = installationIds.getInstallationId();
			// The tag is read once, so every URL in this message is queried with the same tag even
			// though setUpdateTag changes it inside the loop.
			long previousUpdateTag = settings.getUpdateTag();

			PassStringTable passes;
			String eventPassTypeId = intent.getStringExtra("passTypeIdentifier");
			// TextUtils.isEmpty is true for both a missing extra (null) and "", and either case
			// updates all passes.
			if (TextUtils.isEmpty(eventPassTypeId)) {
				// push for all type identifiers
				passes = passRepository.getAllPasses();
			} else {
				// push for particular passes only
				Ln.d("Updating passes of type: " + eventPassTypeId);

				passes = passRepository.getPassesForType(eventPassTypeId);
			}

			// Check for updates for all passes in the device library for this device id
			for (int i = 0; i < passes.size(); i++) {
				String url = passes.getKey(i);
				String passTypeIdentifier = passes.getValue(i);
				Ln.d("Getting passes needing updating" +
					" - type: " + passTypeIdentifier +
					" from url: " + url +
					" since: " + new Date(previousUpdateTag).toString());
				ListResult listResult = passWebService.getUpdatedSerialNumbers(url, deviceLibraryIdentifier, passTypeIdentifier, previousUpdateTag);
				// For an unsuccessful result, this URL is skipped and the stored update tag is not
				// advanced.
				if (listResult.success) {
					// Store the latest update tag
					settings.setUpdateTag(listResult.timestamp);

					// Get all serials
					String[] serials = listResult.items;
					// The comma-joined list is only built when debug logging is on; for example,
					// serials {"A","B"} log as "A,B".
					if(Ln.isDebugEnabled()) {
						StringBuilder sb = new StringBuilder();
						for (int j = 0; j < serials.length; j++) {
							if (j > 0) {
								sb.append(',');
							}
							sb.append(serials[j]);
						}
						Ln.d("Serial numbers: " + sb.toString());
					}

					// Does this database have it to update?
					String[] authTokens = passRepository.getAuthTokens(url, passTypeIdentifier, serials);
					if (Ln.isDebugEnabled()) {
						StringBuilder sb = new StringBuilder();
						for (int j = 0; j < authTokens.length; j++) {
							if (j > 0) {
								sb.append(',');
							}
							// Only log whether a token exists, never the token itself
							sb.append(authTokens[j] != null ? "<present>" : "null");
						}
						Ln.d("Auth tokens for serials: " + sb.toString());
					}

					// Loop through each serial number, get the current pass and update it.
					for (int x = 0; x < serials.length; ++x) {
						String serial = serials[x];
						if (authTokens[x] == null) {
							// Don't have the pass for some reason
							Ln.d("Skipping pass not in database: " + serial);
							continue;
						}
						else {
							// Update this pass
							Ln.d("Getting pass: " + serial);

							StreamResult passResult = passWebService.getLatestPass(url, authTokens[x], passTypeIdentifier, serial);
							if (passResult.success) {
								// Create a temporary file for the downloaded pass
								File file = File.createTempFile("pass", "");
								try {
									// Write stream to file..
									BufferedInputStream in = new BufferedInputStream(passResult.stream);
									FileOutputStream out = new FileOutputStream(file);
									// A copy failure is only logged; the parse step below still
									// runs on whatever was written.
									org.apache.commons.io.IOUtils.copy(in, out);
									org.apache.commons.io.IOUtils.closeQuietly(out);
									org.apache.commons.io.IOUtils.closeQuietly(in);
								} catch (IOException ex) {
									Ln.e(ex, "Failed to download pkpass file");
								}

								try {
									PassInstance pass = passRepository.parsePass(file, true);
									// The pass is stamped with the list result's timestamp before
									// hasPass chooses between update and install.
									pass.setVersion(listResult.timestamp);

									if (passRepository.hasPass(pass)) {
										// Pass was updated
										passRepository.updatePass(pass, file);
									} else {
										// Pass was added
										passRepository.installPass(pass, file);
									}
								} catch (ZipException ex) {
									Ln.e(ex, "Failed to parse pass file");
								} catch (IOException ex) {
									Ln.e(ex, "Failed to parse pass file");
								} catch (PassException ex) {
									Ln.e("Failed to parse pass.json: " + ex.getMessage());
								} finally {
									file.delete();
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			// Any exception not caught inside stops processing of the remaining passes for this
			// message, and it is only logged.
			Ln.e(e);
		}
	}

	@Override
	protected void onError(Context context, String registrationId) {
		Ln.d("GCM Error: " + registrationId);
	}

	@Override
	protected boolean onRecoverableError(Context context, String registrationId) {
		Ln.d("GCM Recoverable Error: " + registrationId);

		// The base class's return value is passed back unchanged.
		return super.onRecoverableError(context, registrationId);
	}
}
