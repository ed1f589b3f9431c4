/*
 * Stores installed passes in three places: the pass package and its extracted pass.json under an
 * internal folder, images under an external folder, and rows in the SQLite "Passes" and
 * "Locations" tables. A new package is first checked with verifyPass and read with parsePass,
 * which can also extract its images. installPass or updatePass then copies the package with
 * savePass and writes the rows with saveToDatabase, which also registers or unregisters the pass
 * for pushed updates. Location tracking is switched on at install and off when the last pass is
 * deleted. findNearbyLocations compares a position with the stored locations and records which
 * passes are near. The two root paths are static fields set by the injected constructor, so paths
 * built from them are only valid after that constructor has run.
 */
package com.melvevex.passes.pass;

import android.annotation.SuppressLint;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.backup.BackupManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.oblavo.android.R;
import com.melvevex.passes.PassDatabaseHelper;
import com.melvevex.passes.PassPreferences;
import com.melvevex.passes.StorageDirs;
import com.melvevex.passes.cache.BlurUtils;
import com.melvevex.passes.cache.CmsProcessableStream;
import com.melvevex.passes.location.LocationChangedReceiver;
import com.melvevex.passes.ui.ViewPassActivity;
import com.google.android.gcm.GCMRegistrar;
import com.google.gson.stream.JsonReader;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.pdf417.encoder.Dimensions;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.littlefluffytoys.littlefluffylocationlibrary.LocationLibrary;
import com.oblavo.android.service.InstallationIdProvider;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.bouncycastle.cert.selector.X509CertificateHolderSelector;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerId;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaX509CertSelectorConverter;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.cert.CertStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import roboguice.util.Ln;

/**
 * One shared instance is injected everywhere, so the database handle and the static roots are set
 * up once and shared by all callers.
 */
@Singleton
public class PassStore {

	/** The bundled BouncyCastle, whatever provider the platform names "BC". */
	private static final java.security.Provider BOUNCY_CASTLE = new BouncyCastleProvider();

	/**
	 * Root of the internal pass folders; it always ends with a separator, so a type identifier can
	 * be appended directly.
	 */
	private static String passesRoot;
	/**
	 * Root of the external image folders; it always ends with a separator, like passesRoot.
	 */
	private static String imagesRoot;
	private final DisplayMetrics displayMetrics;
	/**
	 * A single writable handle opened in the constructor and used by every query, update and
	 * transaction below.
	 */
	private final SQLiteDatabase database;

	@Inject
	private PassPreferences settings;
	@Inject
	private PassFactory passFactory;
	@Inject
	private PassParser passParser;
	/**
	 * Registers or unregisters a pass for pushed updates; only setNotificationSettings and
	 * saveToDatabase use it.
	 */
	@Inject
	private PassWriter pushNotifier;
	@Inject
	private InstallationIdProvider installationIdProvider;
	/**
	 * Used only to cancel the nearby-location notification (id 2000). updatePass posts through its
	 * own manager fetched from the system service.
	 */
	@Inject
	private NotificationManager notificationManager;
	/**
	 * The Application is fetched through a provider when it is needed instead of being held from
	 * construction.
	 */
	@Inject
	private Provider<Application> applicationProvider;

	/**
	 * Any template other than Coupon, StoreCard or EventTicket falls back to the generic title
	 * resource.
	 */
	public static int getTypeTitle(PassInstance passModel) {
		int typeRes = R.string.generic_type_title;
		switch (passModel.getTemplate()) {
		case Coupon:
			typeRes = R.string.coupon_type_title;
			break;
		case StoreCard:
			typeRes = R.string.store_card_type_title;
			break;
		case EventTicket:
			typeRes = R.string.event_ticket_type_title;
			break;
		default:
			typeRes = R.string.generic_type_title;
			break;
		}
		return typeRes;
	}

	/**
	 * If a fragment tagged "back" is present, the back stack is popped at once before the new
	 * fragment is added. The transaction is begun before that pop but committed after it. Fade
	 * animations are set only on Honeycomb and later.
	 */
	public static void addFragment(FragmentManager manager, int resId,
			Fragment fragment, String tag, boolean addToBackStack) {
		FragmentTransaction ft = manager.beginTransaction();
		if (manager.findFragmentByTag("back") != null) {
			manager.popBackStackImmediate();
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			ft.setCustomAnimations(android.R.anim.fade_in,
					android.R.anim.fade_out, android.R.anim.fade_in,
					android.R.anim.fade_out);
		}
		if (addToBackStack) {
			ft.addToBackStack(null);
		}
		ft.add(resId, fragment, tag);
		ft.commit();
	}

	/**
	 * Turns LocationChangedReceiver on or off in the package manager without killing the app, then
	 * starts or stops the location library's alarm and listener to match. It is called with true
	 * on every install and with false when deletePass leaves no passes.
	 */
	public static void setLocationEnabled(Context context, boolean enabled) {
		final int NEW_STATE = (enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
				: PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
		ComponentName component = new ComponentName(context,
				LocationChangedReceiver.class);
		context.getPackageManager().setComponentEnabledSetting(component,
				NEW_STATE, PackageManager.DONT_KILL_APP);
		if (enabled) {
			Ln.d("ENABLING location library and LocationChangedReceiver");
			LocationLibrary.startAlarmAndListener(context);
		} else {
			Ln.d("Disabling location library and LocationChangedReceiver");
			LocationLibrary.stopAlarmAndListener(context);
		}
	}

	/**
	 * Each construction overwrites the static roots. Because the class is a singleton, this
	 * normally happens once.
	 */
	@Inject
	private PassStore(Application context, PassDatabaseHelper helper) {
		imagesRoot = StorageDirs.getExternalDir(context) + File.separator;
		passesRoot = StorageDirs.getInternalDir(context) + File.separator;
		displayMetrics = context.getResources().getDisplayMetrics();
		database = helper.getWritableDatabase();
	}

	/**
	 * Holds the trailing separator, so callers can append "typeId/serial" directly.
	 */
	public String getImagesRoot() {
		return imagesRoot;
	}

	/**
	 * deletePass uses this row count to switch location tracking off once it reaches zero.
	 */
	public long countPasses() {
		return DatabaseUtils.queryNumEntries(database, "Passes");
	}

	/**
	 * Returns only passes whose NotifyUpdates flag is 1. The four columns go to addEntry in the
	 * order URL, token, type, serial.
	 */
	public PassStringTable getPassesWithUpdates() {
		PassStringTable results = new PassStringTable();
		String[] columns = { "WebServiceUrl",
				"AuthToken",
				"PassTypeId",
				"SerialNumber" };
		String filter = "NotifyUpdates=1";
		Cursor cur = database.query("Passes", columns,
				filter, null, null, null, null);
		if (cur != null) {
			try {
				while (cur.moveToNext()) {
					results.addEntry(cur.getString(0), cur.getString(1), cur.getString(2), cur.getString(3));
				}
			} finally {
				cur.close();
			}
		}
		return results;
	}

	/**
	 * Rows come newest first by LastUpdated, and only type and serial are kept for each pass.
	 */
	public PassStringTable getPassesForOrg(String orgName) {
		PassStringTable results = new PassStringTable();
		String[] columns = { "PassTypeId",
				"SerialNumber" };
		String filter = "OrgName=?";
		Cursor cur = database.query("Passes", columns,
				filter, new String[] { orgName }, null, null,
				"LastUpdated DESC");
		if (cur != null) {
			try {
				while (cur.moveToNext()) {
					results.addValueOnly(cur.getString(0), cur.getString(1));
				}
			} finally {
				cur.close();
			}
		}
		return results;
	}

	public PassStringTable getAllPasses() {
		return getPassesForType(null);
	}

	/**
	 * A null or empty typeId means no filter. GROUP BY collapses rows into distinct (URL, type)
	 * pairs, so three passes of one type at the same URL give a single pair.
	 */
	public PassStringTable getPassesForType(String typeId) {
		PassStringTable results = new PassStringTable();
		String filter = null;
		String[] filterArgs = null;
		String[] columns = { "WebServiceUrl",
				"PassTypeId" };
		if (!TextUtils.isEmpty(typeId)) {
			filter = "PassTypeId=?";
			filterArgs = new String[] { typeId };
		}
		Cursor cur = database.query("Passes", columns,
				filter, filterArgs,
				"WebServiceUrl, PassTypeId", null, null);
		if (cur != null) {
			try {
				while (cur.moveToNext()) {
					results.addPair(cur.getString(0), cur.getString(1));
				}
			} finally {
				cur.close();
			}
		}
		return results;
	}

	/**
	 * The IN list has as many items as there are serial numbers, so the SQL is built as text with
	 * each value escaped as a quoted literal instead of bound arguments. The result is indexed
	 * like the input: for serials ["A","B"] with a row only for B, it returns [null, tokenB]. It
	 * returns null only if the cursor is null.
	 */
	public String[] getAuthTokens(String webServiceUrl, String typeId, String serialNumbers[]) {
		StringBuilder query = new StringBuilder();
		query.append("SELECT ");
		query.append("SerialNumber");
		query.append(", ");
		query.append("AuthToken");
		query.append(" FROM ");
		query.append("Passes");
		query.append(" WHERE ");
		query.append("PassTypeId");
		query.append('=');
		DatabaseUtils.appendEscapedSQLString(query, typeId);
		query.append(" AND ");
		query.append("SerialNumber");
		query.append(" IN (");
		for (int ix = 0; ix < serialNumbers.length; ++ix) {
			if (ix > 0) {
				query.append(',');
			}
			DatabaseUtils.appendEscapedSQLString(query, serialNumbers[ix]);
		}
		query.append(")");
		Cursor cur = database.rawQuery(query.toString(), null);
		String[] tokens = null;
		if (cur != null) {
			try {
				tokens = new String[serialNumbers.length];
				while (cur.moveToNext()) {
					String serialNumber = cur.getString(0);
					int ix = 0;
					// A linear search maps the row's serial back to its position in the input;
					// with duplicated serials, the first matching position receives the token.
					for (ix = 0; ix < serialNumbers.length; ++ix) {
						if (serialNumbers[ix].equals(serialNumber)) {
							break;
						}
					}
					tokens[ix] = cur.getString(1);
				}
			} finally {
				cur.close();
			}
		}
		return tokens;
	}

	/**
	 * Returns the millisecond timestamp saveToDatabase stored at the last save, or 0 when the pass
	 * has no row.
	 */
	public long getLastUpdated(PassInstance model) {
		long lastUpdate = 0;
		String[] columns = { "LastUpdated" };
		String filter = "PassTypeId=? AND SerialNumber=?";
		Cursor cursor = database.query("Passes", columns,
				filter,
				new String[] { model.getTypeIdentifier(),
						model.getSerialNumber() }, null, null, null);
		if (cursor != null && cursor.moveToFirst()) {
			try {
				lastUpdate = cursor.getLong(0);
			} finally {
				cursor.close();
			}
		}
		return lastUpdate;
	}

	/**
	 * The projection is empty because only the existence of a matching row matters.
	 */
	public boolean hasPass(PassInstance passModel) {
		String[] columns = new String[0];
		String filter = "PassTypeId=? AND SerialNumber=?";
		Cursor cursor = database.query("Passes", columns,
				filter, new String[] { passModel.getTypeIdentifier(),
						passModel.getSerialNumber() }, null, null, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					return true;
				}
			} finally {
				cursor.close();
			}
		}

		return false;
	}

	/**
	 * Tracking is enabled before anything is stored. If savePass throws, no row is written and no
	 * broadcast is sent. The broadcast goes out only after both the files and the rows exist, so
	 * receivers that look the pass up will find it.
	 */
	public void installPass(PassInstance source, File contents)
			throws IOException {
		setLocationEnabled(applicationProvider.get(), true);
		savePass(source.getDefinition(), contents);
		saveToDatabase(source);
		Application application = applicationProvider.get();
		Intent intent = new Intent("com.melvevex.lassie.PASS_INSTALLED");
		intent.setData(source.getPassUri());
		application.sendBroadcast(intent);
	}

	/**
	 * Compares the incoming definition with the stored one to build user-facing change messages
	 * and a list of changed field names. If the stored pass fails to load with a PassException,
	 * the failure is only logged, and the new pass is still saved with an empty change list and no
	 * notification. An IOException from the load propagates, and then nothing is saved.
	 */
	public void updatePass(PassInstance source, File contents)
			throws IOException {
		ArrayList<String> changes = new ArrayList<String>();
		ArrayList<String> fields = new ArrayList<String>();
		try {
			PassInstance cached = loadPass(source.getTypeIdentifier(), source.getSerialNumber());

			PassDefinition newDef = source.getDefinition(), oldDef = cached
					.getDefinition();
			// The incoming package has no notification choices, so the user's current ones are
			// copied over before saveToDatabase writes them and decides on push registration.
			source.setNotifyUpdates(cached.isNotifyUpdates());
			source.setNotifyLocation(cached.isNotifyLocation());

			// Primary, secondary, auxiliary and back fields are compared in that order, so the
			// first change message comes from the earliest group that has one.
			collectChanges(newDef.getPrimaryFields(), oldDef.getPrimaryFields(),
					changes, fields);
			collectChanges(newDef.getSecondaryFields(), oldDef.getSecondaryFields(),
					changes, fields);
			collectChanges(newDef.getAuxiliaryFields(), oldDef.getAuxiliaryFields(),
					changes, fields);
			collectChanges(newDef.getBackFields(),
					oldDef.getBackFields(), changes, fields);

			// No notification is posted while this pass is the one being viewed. The pass key is
			// the notification tag with id 1000, so a later update of the same pass replaces the
			// earlier notification.
			String key = source.getPassKey();
			if (!key.equals(settings.getViewedPass())) {
				Application application = applicationProvider.get();
				NotificationCompat.Builder builder = new NotificationCompat.Builder(
						application);
				builder.setSound(Uri.parse(settings
						.getUpdateNotificationRingtone()));
				builder.setWhen(System.currentTimeMillis());
				builder.setTicker(application.getString(
						R.string.pass_updated_ticker,
						newDef.getLogoText()));
				builder.setContentTitle(newDef.getLogoText());
				// Only the first change message becomes the body text; with no messages the
				// notification shows just the title.
				if (!changes.isEmpty()) {
					builder.setContentText(changes.get(0));
				}
				builder.setAutoCancel(true);
				Intent intent = new Intent(application, ViewPassActivity.class);
				intent.setData(source.getPassUri());
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_NEW_TASK);
				// The viewer receives the names of the changed fields, for example ["gate"], under
				// the ChangedFieldKeys extra.
				intent.putExtra("ChangedFieldKeys", fields);
				builder.setContentIntent(PendingIntent.getActivity(application, 0,
						intent, PendingIntent.FLAG_UPDATE_CURRENT));
				// The large icon comes from the icon.png that saveImages wrote for an earlier
				// version. If that file does not exist, the notification has only the small icon.
				String imageDir = imagesRoot + source.getTypeIdentifier()
						+ File.separator + source.getSerialNumber();
				File img = new File(imageDir, "icon.png");
				if (img.exists()) {
					Bitmap icon = BitmapFactory.decodeFile(img.getAbsolutePath());
					builder.setLargeIcon(icon);
				}
				builder.setSmallIcon(R.drawable.ic_stat_update);
				Notification notification = builder.getNotification();
				NotificationManager notificationManager = (NotificationManager) application
						.getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.notify(key,
						1000, notification);
			}
		} catch (PassException e) {
			Ln.e(e, "Failed to load cached pass");
		}

		// Saving runs whether or not the stored version could be loaded and compared.
		savePass(source.getDefinition(), contents);
		saveToDatabase(source);
		Application application = applicationProvider.get();
		Intent intent = new Intent("com.melvevex.lassie.PASS_CHANGED");
		intent.setData(source.getPassUri());
		// The broadcast carries the same changed-field list as the notification, which is empty
		// when nothing changed or the comparison failed.
		intent.putExtra("ChangedFieldKeys", fields);
		application.sendBroadcast(intent);
	}

	/**
	 * Verifies in two phases. First the CMS signature in the "signature" entry is checked over the
	 * bytes of manifest.json. Then the SHA-1 of every file listed in the manifest is compared with
	 * the hash recorded there. Any mismatch, and any exception during the signature phase, returns
	 * false. IO errors during the hash phase propagate to the caller.
	 */
	public boolean verifyPass(File pkpass) throws IOException {
		ZipFile pass = new ZipFile(pkpass);
		InputStream manifest = pass.getInputStream(pass.getEntry("manifest.json"));
		InputStream signature = pass.getInputStream(pass.getEntry("signature"));
		// Check the signature over the manifest; a failure while checking rejects the pass
		try {
			CMSSignedData signedData = new CMSSignedData(
					new CmsProcessableStream(manifest), signature);
			// The signer certificates are read from the signature container itself, and the
			// bundled provider does the work.
			CertStore certs = signedData.getCertificatesAndCRLs("Collection", BOUNCY_CASTLE);
			for (Object object : signedData.getSignerInfos().getSigners()) {
				SignerInformation signerInformation = (SignerInformation) object;
				SignerId sid = signerInformation.getSID();
				// Picks the embedded certificate whose issuer and serial number match the signer.
				// If none matches, next() throws, and the catch below turns that into false.
				X509Certificate cert = (X509Certificate) certs.getCertificates(new JcaX509CertSelectorConverter()
						.getCertSelector(new X509CertificateHolderSelector(sid.getIssuer(), sid.getSerialNumber()))).iterator().next();
				if (!signerInformation.verify(cert, BOUNCY_CASTLE)) {
					Ln.d("Signature did not verify against manifest");
					return false;
				}
			}
		} catch (Exception e) {
			Ln.d(e);
			return false;
		} finally {
			IOUtils.closeQuietly(signature);
			IOUtils.closeQuietly(manifest);
		}

		// The manifest is opened a second time because the first stream was consumed by the
		// signature check.
		Map<String, String> entries = new HashMap<String, String>();
		{
			InputStream pkpassManifest = pass.getInputStream(pass
					.getEntry("manifest.json"));
			JsonReader reader = new JsonReader(
					new InputStreamReader(pkpassManifest));
			try {
				reader.beginObject();
				while (reader.hasNext()) {
					// The manifest must be one flat object mapping each file name to a hex hash
					// string; any other value type makes JsonReader throw.
					entries.put(reader.nextName(), reader.nextString());
				}
				reader.endObject();
			} finally {
				IOUtils.closeQuietly(reader);
				IOUtils.closeQuietly(pkpassManifest);
			}
		}

		// Every listed file must match the hash recorded in the manifest
		for (String key : entries.keySet()) {
			ZipEntry entry = pass.getEntry(key);
			final int BUFFER_SIZE = 16000;
			BufferedInputStream in = new BufferedInputStream(pass.getInputStream(entry),BUFFER_SIZE);
			try {
				// Hex.encodeHex produces lowercase hex and the comparison is exact, so a listed
				// hash must be lowercase to match.
				String hash = new String(
						Hex.encodeHex(DigestUtils.sha(in)));
				if (!entries.get(key).equals(hash)) {
					return false;
				}
			} finally {
				IOUtils.closeQuietly(in);
			}
		}
		return true;
	}

	/**
	 * Reads the extracted pass.json when it exists. Otherwise it parses pass.json from the stored
	 * package, and that path also rewrites the pass images. The NotifyUpdates and NotifyLocation
	 * flags are then applied from the database row; if there is no row, the flags keep whatever
	 * the factory set.
	 */
	public PassInstance loadPass(String typeIdentifier, String serialNumber)
			throws PassException, IOException {
		PassInstance pass = null;
		File passFile = new File(passesRoot + typeIdentifier + File.separator
				+ serialNumber + ".json");
		if (!passFile.exists()) {
			passFile = new File(passesRoot + typeIdentifier + File.separator
					+ serialNumber + ".pkpass");
			pass = passFactory.create(readPass(passFile, true), passesRoot,
					imagesRoot);
		}
		if (pass == null) {
			JsonReader reader = new JsonReader(
					new BufferedReader(new FileReader(passFile)));
			try {
				PassDefinition passDef = passParser.parsePass(reader);
				pass = passFactory
						.create(passDef, passesRoot, imagesRoot);
			} finally {
				IOUtils.closeQuietly(reader);
			}
		}
		// The flags are stored as integers, and any value above 0 counts as on.
		Cursor cursor = database
				.rawQuery(
						"SELECT NotifyUpdates, NotifyLocation FROM Passes WHERE PassTypeId=? AND SerialNumber=?",
						new String[] { pass.getTypeIdentifier(),
								pass.getSerialNumber() });
		if (cursor != null) {
			try {
				if (cursor.moveToNext()) {
					pass.setNotifyUpdates(cursor.getInt(0) > 0);
					pass.setNotifyLocation(cursor.getInt(1) > 0);
				}
			} finally {
				cursor.close();
			}
		}
		return pass;
	}

	/**
	 * Only reads and builds the pass, optionally writing its images. Nothing is stored in the
	 * database, so it suits previewing a package before installPass.
	 */
	public PassInstance parsePass(File fileSource, boolean copyImages)
			throws PassException, IOException {
		return passFactory.create(readPass(fileSource, copyImages),
				passesRoot, imagesRoot);
	}

	/**
	 * Both tables are cleared inside one transaction, so either all rows of the pass go or none
	 * do. Files are removed only after the transaction. When this was the last pass, location
	 * tracking is switched off.
	 */
	public void deletePass(PassInstance passModel) {
		database.beginTransaction();
		try {
			String[] keys = new String[] { passModel.getTypeIdentifier(),
					passModel.getSerialNumber() };
			database.delete("Passes",
					"PassTypeId=? AND SerialNumber=?", keys);
			database.delete("Locations",
					"PassTypeId=? AND SerialNumber=?", keys);
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
		File file = new File(passModel.getInternalBasePath() + ".pkpass");
		if (file.exists()) {
			file.delete();
		}
		File passDir = new File(passModel.getExternalBasePath());
		File[] files = passDir.listFiles();
		if (files.length > 0) {
			for (int i = 0; i < files.length; i++) {
				files[i].delete();
			}
		}
		passDir.delete();
		if (countPasses() == 0) {
			setLocationEnabled(applicationProvider.get(), false);
		}
	}

	/**
	 * Builds the same "type/serial/logo.png" path that saveImages writes to. BitmapFactory returns
	 * null when the file is missing or cannot be decoded.
	 */
	public Bitmap getLogoBitmap(String typeId, String serialNumber) {
		return BitmapFactory.decodeFile(imagesRoot + typeId + File.separator
				+ serialNumber + File.separator + "logo.png");
	}

	/**
	 * This method and the three readers below decode files saveImages wrote. A pass whose package
	 * had no such image, or whose barcode could not be encoded, yields null.
	 */
	public Bitmap getLogo(PassInstance pass) {
		return BitmapFactory.decodeFile(pass.getExternalBasePath() + "logo.png");
	}

	public Bitmap getThumbnail(PassInstance pass) {
		return BitmapFactory.decodeFile(pass.getExternalBasePath()
				+ "thumbnail.png");
	}

	public Bitmap getBackground(PassInstance pass) {
		return BitmapFactory.decodeFile(pass.getExternalBasePath()
				+ "background.png");
	}

	public Bitmap getBarcodeImage(PassInstance pass) {
		return BitmapFactory
				.decodeFile(pass.getExternalBasePath() + "barcode.png");
	}

	/**
	 * The database row is written first. Push registration then compares the pass object's old
	 * flags with the new ones, which is why the object's flags are updated only at the very end.
	 */
	public void setNotificationSettings(PassInstance pass,
			boolean notifyUpdates, boolean notifyNearby) {
		ContentValues values = new ContentValues(9);
		values.put("NotifyUpdates", notifyUpdates);
		values.put("NotifyLocation", notifyNearby);
		String[] whereArgs = { pass.getTypeIdentifier(), pass.getSerialNumber() };
		database.update("Passes", values,
				"PassTypeId=? AND SerialNumber=?", whereArgs);
		Ln.d("Pass notification settings updated: " + pass.getTypeIdentifier() + " " + pass.getSerialNumber());

		String regId = GCMRegistrar.getRegistrationId(applicationProvider.get());
		// Only changes of state cause a call: off to on registers, on to off unregisters, and an
		// unchanged flag does nothing.
		if (!pass.isNotifyUpdates() && notifyUpdates) {
			pushNotifier.registerPass(regId, installationIdProvider.getInstallationId(), pass);
		} else if (pass.isNotifyUpdates() && !notifyUpdates) {
			pushNotifier.unregisterPass(installationIdProvider.getInstallationId(), pass);
		}

		// Switching nearby alerts off removes any location notification already showing for this
		// pass.
		if (pass.isNotifyLocation() && !notifyNearby) {
			notificationManager.cancel(pass.getPassKey(), 2000);
		}

		pass.setNotifyUpdates(notifyUpdates);
		pass.setNotifyLocation(notifyNearby);
	}

	/**
	 * Uses two thresholds so a pass does not flip between near and away at one boundary. A
	 * location not yet marked Nearby counts as entered under 20 m, and one already marked counts
	 * as left over 50 m. Example: unmarked at 15 m is added with near=true, marked at 30 m is
	 * skipped, and marked at 60 m is added with near=false. Only these changes are returned and
	 * written back.
	 */
	public NearbyPasses findNearbyLocations(float latitude, float longitude,
			int radiusMeters) {
		Location currentLocation = new Location("");
		currentLocation.setLatitude(latitude);
		currentLocation.setLongitude(longitude);
		NearbyPasses alertList = new NearbyPasses();
		// Joins each stored location with its pass, so the organization name, logo text and
		// NotifyLocation flag come back with the coordinates.
		Cursor cursor = database
				.rawQuery(
						"SELECT l.Latitude,l.Longitude,p.OrgName,l.PassTypeId,l.SerialNumber,l.RelevantText,l.Nearby,p.LogoText,p.NotifyLocation FROM Locations l, Passes p ON l.PassTypeId=p.PassTypeId AND l.SerialNumber=p.SerialNumber",
						null);
		if (cursor != null) {
			try {
				int latIx = cursor.getColumnIndex("Latitude");
				int lonIx = cursor.getColumnIndex("Longitude");
				int nameIx = cursor.getColumnIndex("OrgName");
				int typeIx = cursor.getColumnIndex("PassTypeId");
				int serialIx = cursor.getColumnIndex("SerialNumber");
				int textIx = cursor.getColumnIndex("RelevantText");
				int alertIx = cursor.getColumnIndex("Nearby");
				int logoIx = cursor.getColumnIndex("LogoText");
				int notifyLocationIx = cursor.getColumnIndex("NotifyLocation");
				boolean near, active;
				while (cursor.moveToNext()) {
					Location location = new Location("");
					location.setLatitude(cursor.getFloat(latIx));
					location.setLongitude(cursor.getFloat(lonIx));
					// Nearby is stored as 1 while inside a location; any other value counts as
					// outside.
					active = cursor.getInt(alertIx) == 1;
					float dist = currentLocation.distanceTo(location);
					Ln.v("Distance to: " + cursor.getString(typeIx) + "/"
							+ cursor.getString(serialIx) + " ("
							+ cursor.getFloat(latIx) + ","
							+ cursor.getFloat(lonIx) + ") = " + dist);
					near = false;
					// The log lines use positional columns 2, 3 and 6, which are OrgName,
					// PassTypeId and Nearby in the SELECT order.
					if (!active && dist < 20) {
						Ln.d("Entering location: " + cursor.getString(2) + "/"
								+ cursor.getString(3) + " ("
								+ cursor.getString(6) + ")");
						near = true;
					} else if (active && dist > 50) {
						Ln.d("Leaving location: " + cursor.getString(2) + "/"
								+ cursor.getString(3) + " ("
								+ cursor.getString(6) + ")");
					} else {
						continue;
					}
					alertList.add(cursor.getString(nameIx),
							cursor.getString(typeIx),
							cursor.getString(serialIx),
							cursor.getString(logoIx),
							cursor.getString(textIx),
							near, cursor.getInt(notifyLocationIx) > 0);
				}
			} finally {
				cursor.close();
			}
		}
		// The rows are matched only by type and serial, so every location row of a pass gets the
		// same Nearby flag, whichever of its locations caused the change.
		database.beginTransaction();
		try {
			ContentValues values = new ContentValues(1);
			for (int i = 0; i < alertList.size(); i++) {
				values.put("Nearby", alertList.isNearby(i));
				database.update(
						"Locations",
						values,
						"PassTypeId=? AND SerialNumber=?",
						new String[] { alertList.getTypeIdentifier(i),
								alertList.getSerialNumber(i) });
				values.clear();
			}
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}

		return alertList;
	}

	/**
	 * Shared by all instances, so two saves never interleave their writing of package and JSON
	 * files.
	 */
	private static final Object fileLock = new Object();

	/** Refuses a type identifier or serial number that leads out of its root folder. */
	private static void checkInside(String root, String path) throws IOException {
		if (!new File(path).getCanonicalPath().startsWith(
				new File(root).getCanonicalPath() + File.separator)) {
			throw new IOException("Pass path outside its folder: " + path);
		}
	}

	@SuppressLint("NewApi")
	private void savePass(PassDefinition passDef, File inputFile)
			throws IOException {
		String passDir = passesRoot + passDef.getTypeIdentifier()
				+ File.separator;
		// The serial number is appended to the checked path, so both the type identifier and the
		// serial number must stay inside passesRoot.
		checkInside(passesRoot, passDir + passDef.getSerialNumber());
		File dirObj = new File(passDir);
		if (!dirObj.exists()) {
			dirObj.mkdirs();
		}
		String passFile = passDir + passDef.getSerialNumber() + ".pkpass";
		// The package is copied into "type/serial.pkpass" and its pass.json is then extracted
		// beside it as "type/serial.json", which loadPass prefers.
		synchronized (fileLock) {
			BufferedInputStream in = new BufferedInputStream(
					new FileInputStream(inputFile));
			BufferedOutputStream out = new BufferedOutputStream(
					new FileOutputStream(passFile));
			try {
				IOUtils.copy(in, out);
			} finally {
				IOUtils.closeQuietly(in);
				IOUtils.closeQuietly(out);
			}
			String jsonOut = passDir + passDef.getSerialNumber() + ".json";
			ZipFile zipIn = new ZipFile(passFile);
			InputStream jsonIn = zipIn.getInputStream(zipIn
					.getEntry("pass.json"));
			BufferedWriter bw = new BufferedWriter(new FileWriter(new File(
					jsonOut)));
			try {
				// Copying a byte stream into a Writer uses the platform default charset.
				IOUtils.copy(jsonIn, bw);
			} finally {
				IOUtils.closeQuietly(bw);
				IOUtils.closeQuietly(jsonIn);
			}
		}
		// If the BackupManager class is missing, ClassNotFoundException skips the backup notice.
		// When it is present, the backup service is told the app's data changed after each save.
		try {
			@SuppressWarnings("unused")
			Class<?> test = Class.forName("android.app.backup.BackupManager");
			BackupManager.dataChanged(applicationProvider.get()
					.getPackageName());
		} catch (ClassNotFoundException e) {
		}
	}

	/**
	 * Parses pass.json from any package file. The zip stays open so saveImages can read image
	 * entries from it when saveImages is true.
	 */
	private PassDefinition readPass(File source, boolean saveImages)
			throws PassException, IOException {
		ZipFile zipFile = new ZipFile(source);
		InputStream jsonIn = zipFile.getInputStream(zipFile.getEntry("pass.json"));
		JsonReader reader = new JsonReader(new InputStreamReader(jsonIn));
		PassDefinition passDef;
		try {
			passDef = passParser.parsePass(reader);
		} finally {
			IOUtils.closeQuietly(reader);
			IOUtils.closeQuietly(jsonIn);
		}
		if (saveImages) {
			saveImages(passDef, zipFile);
		}
		return passDef;
	}

	private void saveImages(PassDefinition passDef, ZipFile zipFile)
			throws IOException {
		String passImages = imagesRoot + passDef.getTypeIdentifier()
				+ File.separator + passDef.getSerialNumber();
		checkInside(imagesRoot, passImages);
		File dirObj = new File(passImages);
		if (!dirObj.exists()) {
			dirObj.mkdirs();
		}
		ZipEntry logoImage = null, iconImage = null;
		ZipEntry backgroundImage = null, thumbnailImage = null;
		boolean logo2x = false, icon2x = false;
		boolean background2x = false, thumb2x = false;

		// Below high density the @2x entries are never looked up, so the plain images are used and
		// no retina flag is set.
		int density = displayMetrics.densityDpi;
		if (density >= DisplayMetrics.DENSITY_HIGH) {
			logoImage = zipFile.getEntry("logo@2x.png");
			iconImage = zipFile.getEntry("icon@2x.png");
			backgroundImage = zipFile.getEntry("background@2x.png");
			thumbnailImage = zipFile.getEntry("thumbnail@2x.png");
		}

		if (logoImage == null) {
			logoImage = zipFile.getEntry("logo.png");
		} else {
			logo2x = true;
		}

		if (iconImage == null) {
			iconImage = zipFile.getEntry("icon.png");
		} else {
			icon2x = true;
		}

		if (backgroundImage == null) {
			backgroundImage = zipFile.getEntry("background.png");
		} else {
			background2x = true;
		}

		if (thumbnailImage == null) {
			thumbnailImage = zipFile.getEntry("thumbnail.png");
		} else {
			thumb2x = true;
		}

		if (logoImage != null) {
			saveImage(zipFile.getInputStream(logoImage),
					new FileOutputStream(new File(passImages, "logo.png")),
					logo2x);
		}
		if (iconImage != null) {
			saveImage(zipFile.getInputStream(iconImage), new FileOutputStream(
					new File(passImages, "icon.png")), icon2x);
		}
		if (backgroundImage != null) {
			// Event tickets get a blurred background; every other template stores its background
			// only rescaled.
			boolean expensive = (passDef.getTemplate() == PassType.EventTicket);
			saveScaledImage(zipFile.getInputStream(backgroundImage),
					new FileOutputStream(new File(passImages, "background.png")),
					background2x, expensive);
		}
		if (thumbnailImage != null) {
			saveImage(zipFile.getInputStream(thumbnailImage),
					new FileOutputStream(
							new File(passImages, "thumbnail.png")), thumb2x);
		}

		// The barcode is rendered once here, at extraction time, and the screen later just decodes
		// barcode.png.
		PassSummary barcodeInfo = passDef.getBarcode();
		if (barcodeInfo != null) {
			EnumMap<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(
					EncodeHintType.class);
			// The pass's declared message encoding becomes the character set the writer uses for
			// the message.
			hints.put(EncodeHintType.CHARACTER_SET, barcodeInfo.getMessageEncoding());
			BarcodeFormat format = BarcodeFormat.QR_CODE;
			int width = 0, height = 0;
			if (barcodeInfo.getFormat().equals(
					"PKBarcodeFormatQR")) {
				format = BarcodeFormat.QR_CODE;
				// Sizes are given in dp and converted to pixels. For example, 150 dp on a 320 dpi
				// screen (scale 2.0) requests 300 px.
				width = (int) TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP, 150, displayMetrics);
				height = (int) TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP, 150, displayMetrics);
				hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
			} else if (barcodeInfo.getFormat().equals(
					"PKBarcodeFormatPDF417")) {
				format = BarcodeFormat.PDF_417;
				width = (int) TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP, 400, displayMetrics);
				height = (int) TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP, 100, displayMetrics);
				hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
				hints.put(EncodeHintType.PDF417_COMPACT, false);
				// The Dimensions hint sets the minimum and maximum number of PDF417 columns and
				// rows the writer may use.
				Dimensions dim = new Dimensions(3,
						30, 3, 50);
				hints.put(EncodeHintType.PDF417_DIMENSIONS, dim);
			} else if (barcodeInfo.getFormat().equals(
					"PKBarcodeFormatAztec")) {
				format = BarcodeFormat.AZTEC;
				width = (int) TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP, 150, displayMetrics);
				height = (int) TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP, 150, displayMetrics);
			} else if (barcodeInfo.getFormat().equals(
					"PKBarcodeFormatText")) {
			}
			MultiFormatWriter writer = new MultiFormatWriter();
			try {
				BitMatrix matrix = writer.encode(
						barcodeInfo.getMessage(), format, width, height,
						hints);
				// The matrix the writer returns can differ in size from the request, so the bitmap
				// is sized from the matrix.
				width = matrix.getWidth();
				height = matrix.getHeight();
				int[] pixels = new int[width * height];
				for (int y = 0; y < height; ++y) {
					int offset = y * width;
					for (int x = 0; x < width; ++x) {
						// Each set cell becomes one black pixel and each clear cell a white one,
						// so the bitmap has exactly the matrix's dimensions.
						pixels[offset + x] = matrix.get(x, y) ? Color.BLACK
								: Color.WHITE;
					}
				}
				Bitmap bmp = Bitmap.createBitmap(width, height,
						Bitmap.Config.ARGB_8888);
				bmp.setPixels(pixels, 0, width, 0, 0, width, height);
				FileOutputStream out = new FileOutputStream(new File(
						passImages, "barcode.png"));
				bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.close();
			} catch (IllegalArgumentException e) {
				Ln.e(e);
			} catch (WriterException e) {
				Ln.e(e);
			}
		}
	}

	/**
	 * The same scaling as saveScaledImage but never blurred.
	 */
	private void saveImage(InputStream in, FileOutputStream out, boolean retina)
			throws IOException {
		saveScaledImage(in, out, retina, false);
	}

	/**
	 * Scale factors by density: on medium, a 2x image is halved and a 1x image kept. On high, a 2x
	 * image is multiplied by 0.8 and a 1x image by 1.6. On extra-high, a 1x image is doubled and a
	 * 2x image kept. Any other density gives 0, which means copy as is. For expensive images, an
	 * upscale is blurred before scaling, a downscale after scaling, and an unscaled image is
	 * blurred on its own. Both streams are always closed here, so callers must not reuse them.
	 */
	private void saveScaledImage(InputStream in, FileOutputStream out,
			boolean retina, boolean expensive) throws IOException {
		try {
			float scale = 0;
			int density = displayMetrics.densityDpi;

			// Scale factor per screen density; 0 keeps the image as it is
			switch (density) {
			case DisplayMetrics.DENSITY_MEDIUM:
				if (retina) {
					scale = 0.5f;
				}
				break;
			case DisplayMetrics.DENSITY_HIGH:
				if (retina) {
					scale = 0.8f;
				} else {
					scale = 1.6f;
				}
				break;
			case DisplayMetrics.DENSITY_XHIGH:
				if (!retina) {
					scale = 2.0f;
				}
				break;
			}
			// The small threshold treats a scale of 0 as no scaling.
			if (scale > 0.0001) {
				Bitmap image = BitmapFactory.decodeStream(in);
				// Blurring before enlarging (radius 25) softens the source; the enlargement then
				// smooths it further.
				if (expensive && scale > 1) {
					Bitmap original = image;
					image = BlurUtils.blur(image, 25);
					original.recycle();
				}
				// Example: a 100×60 image at 1.6 becomes 160×96; fractions are truncated by the
				// int cast.
				Bitmap scaledImage = Bitmap.createScaledBitmap(image,
						(int) (image.getWidth() * scale),
						(int) (image.getHeight() * scale), true);
				image.recycle();
				image = scaledImage;
				// After shrinking, the stronger radius-50 blur is applied to the smaller bitmap.
				if (expensive && scale < 1 && scale > 0.01) {
					Bitmap original = image;
					image = BlurUtils.blur(image, 50);
					original.recycle();
				}
				try {
					image.compress(Bitmap.CompressFormat.PNG, 100, out);
				} finally {
					image.recycle();
				}
			} else if (expensive) {
				Bitmap image = BitmapFactory.decodeStream(in);
				Bitmap blurImage = BlurUtils.blur(image, 25);
				image.recycle();
				try {
					blurImage.compress(Bitmap.CompressFormat.PNG, 100, out);
				} finally {
					blurImage.recycle();
				}
			} else {
				IOUtils.copy(in, out);
			}
		} finally {
			IOUtils.closeQuietly(in);
			IOUtils.closeQuietly(out);
		}
	}

	/**
	 * Writes the pass row and replaces its location rows in one transaction, then registers or
	 * unregisters the pass for pushed updates according to its NotifyUpdates flag.
	 */
	private void saveToDatabase(PassInstance pass) {
		database.beginTransaction();
		try {
			ContentValues values = new ContentValues(9);
			values.put("PassTypeId",
					pass.getTypeIdentifier());
			values.put("SerialNumber", pass.getSerialNumber());
			switch (pass.getTemplate()) {
			// An event ticket stores the value of its first primary field as LogoText, in place of
			// the logo text. Which field is first depends on the map's iteration order, and with
			// no primary fields the value is an empty string.
			case EventTicket:
				String date = "";
				Map<String, PassField> fields = pass.getPrimaryFields();
				if (fields != null) {
					Iterator<PassField> it = fields.values().iterator();
					if (it.hasNext()) {
						PassField dateField = it.next();
						date = dateField.getValue();
					}
				}
				values.put("LogoText", date);
				break;
			default:
				values.put("LogoText",
						pass.getLogoText());
				break;
			}
			values.put("OrgName", pass.getOrganizationName());
			values.put("ForegroundColor",
					pass.getForegroundColor());
			values.put("BackgroundColor",
					pass.getBackgroundColor());
			values.put("LabelColor",
					pass.getLabelColor());
			values.put("PassType", pass.getTemplate().name());
			values.put("WebServiceUrl", pass.getWebServiceUrl());
			values.put("AuthToken", pass.getAuthenticationToken());
			// Every save refreshes LastUpdated, which getPassesForOrg sorts by and getLastUpdated
			// returns.
			values.put("LastUpdated",
					System.currentTimeMillis());
			values.put("NotifyUpdates", pass.isNotifyUpdates());
			values.put("NotifyLocation", pass.isNotifyLocation());
			String[] whereArgs = { pass.getTypeIdentifier(),
					pass.getSerialNumber() };
			// The update runs first, and an insert follows only when no existing row matched. This
			// makes the call an insert-or-update keyed on type and serial.
			if (database.update("Passes", values,
					"PassTypeId=? AND SerialNumber=?", whereArgs) == 0) {
				long id = database.insert("Passes", null,
						values);
				Ln.d("Pass inserted at: " + id + " " + pass.getTypeIdentifier()
						+ " " + pass.getSerialNumber());
			} else {
				Ln.d("Pass updated: " + pass.getTypeIdentifier() + " "
						+ pass.getSerialNumber());
			}

			// The old location rows are deleted and the current ones inserted. Nearby is not
			// written, so reinserted rows lose their previous Nearby state.
			database.delete("Locations",
					"PassTypeId=? AND SerialNumber=?",
					whereArgs);
			GeoLocation[] locations = pass.getDefinition().getLocations();
			if (locations != null) {
				for (int i = 0; i < locations.length; ++i) {
					GeoLocation location = locations[i];
					values.clear();
					values.put("PassTypeId",
							pass.getTypeIdentifier());
					values.put("SerialNumber",
							pass.getSerialNumber());
					values.put("Latitude",
							location.getLatitude());
					values.put("Longitude",
							location.getLongitude());
					// RelevantText is written only when the location has one.
					if (location.hasRelevantText()) {
						values.put("RelevantText",
								location.getRelevantText());
					}
					database.insert("Locations", null, values);
				}
			}
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}

		// This runs after the transaction on every install and update. A pass with updates on is
		// registered again each time, and one with updates off is unregistered even if it never
		// was registered.
		String regId = GCMRegistrar.getRegistrationId(applicationProvider.get());
		if (pass.isNotifyUpdates() == true) {
			pushNotifier.registerPass(regId,
					installationIdProvider.getInstallationId(), pass);
		} else {
			pushNotifier.unregisterPass(installationIdProvider.getInstallationId(), pass);
		}
	}

	/**
	 * Walks the old fields and looks up each one by name among the new ones, so removed fields and
	 * newly added fields are never reported. A changed value always adds the field name. When the
	 * new field has a change message, its "%s" is replaced with the new value. Example: "Gate A"
	 * to "Gate B" with message "Gate changed to %s" adds "Gate changed to Gate B". If either map
	 * is null, nothing is collected.
	 */
	private void collectChanges(Map<String, PassField> newFields,
			Map<String, PassField> oldFields, ArrayList<String> changes,
			ArrayList<String> fields) {
		if (newFields != null && oldFields != null) {
			Iterator<PassField> it = oldFields.values().iterator();
			while (it.hasNext()) {
				PassField next = it.next();
				PassField newField = newFields.get(next.getName());
				if (newField != null && !next.getValue().equals(newField.getValue())) {
					if (!TextUtils.isEmpty(newField.getChangeMessage())) {
						changes.add(newField.getChangeMessage().replace("%s",
								String.valueOf(newField.getValue())));
					}
					fields.add(newField.getName());
				}
			}
		}
	}
}
