/*
 * Ships a prebuilt merchant database as a raw resource. The constructor copies it into the
 * database path before SQLiteOpenHelper ever opens it. The copy happens when the file is missing
 * or the recorded installed version is not 5. The open-time hook enables foreign keys on writable
 * connections. Creation builds an empty Merchants table. An upgrade drops that table and recreates
 * it empty.
 */
package com.oblavo.android.db;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.oblavo.android.R;
import com.oblavo.android.service.PreferenceService;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

import roboguice.util.Ln;

@Singleton
public final class MerchantDatabaseHelper extends SQLiteOpenHelper {
	@Inject public MerchantDatabaseHelper(Application application, PreferenceService settings) {
		super(application,
			"merchant.db",
			null, 5);

		// Ensure merchant database for this version of the app (update if app data was deleted)
		File databasePath = application.getDatabasePath("merchant.db");
		// The file check comes first, so a missing file forces a copy without reading the
		// preference; a stored version of 4 overwrites an existing file.
		if(!databasePath.exists() || settings.getInstalledMerchantDatabaseVersion() != 5) {
			// Either no database
			// -or-
			// Not the latest app version
			InputStream inputStream = null;
			FileOutputStream dbStream = null;
			try {
				Ln.i("Copying new merchant database v5");
				// The databases directory may not exist yet, and FileOutputStream would fail
				// without it.
				new File(databasePath.getParent()).mkdirs();

				inputStream = application.getResources().openRawResource(R.raw.merchant);
				dbStream = new FileOutputStream(databasePath);
				byte[] buffer = new byte[2048];
				int read;
				// read returns -1 at the end of the stream, which ends the loop; each pass writes
				// only the bytes just read.
				while((read = inputStream.read(buffer)) > 0)
					dbStream.write(buffer, 0, read);

				dbStream.close();
				inputStream.close();

				// The version is recorded only after both streams closed without an exception, so
				// a failed copy is retried on the next construction.
				settings.setInstalledMerchantDatabaseVersion(5);
			} catch (FileNotFoundException e) {
				Ln.e(e, "Failed to copy default merchant database");
			} catch (IOException e) {
				Ln.e(e, "Failed to copy default merchant database");
			} finally {
				// These only matter on the failure path, because on success both streams are
				// already closed.
				IOUtils.closeQuietly(dbStream);
				IOUtils.closeQuietly(inputStream);
			}
		}

		// Check for any old merchant database to delete
		File oldMerchantDatabase = application.getDatabasePath("MerchantStore");
		if(oldMerchantDatabase.exists()) {
			oldMerchantDatabase.delete();
		}
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		// The foreign_keys setting applies per connection, so it is set each time the database
		// opens; read-only connections skip it.
		if(!db.isReadOnly()) {
			// Ensure write operations are foreign key safe
			db.execSQL("PRAGMA foreign_keys=ON;");
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE "+
			"Merchants ("+
			"Name VARCHAR PRIMARY KEY, " +
			"ShortName VARCHAR, " +
			"LongName VARCHAR, " +
			"MerchantCode INTEGER, " +
			"CategoryGroup VARCHAR, " +
			"Login VARCHAR,"+
			"Logo VARCHAR, " +
			"LogoHash VARCHAR, " +
			"HiLogo VARCHAR, " +
			"HiLogoHash VARCHAR," +
			"SymbologyCode INTEGER, " +
			"Web VARCHAR, "+
			"Hidden BOOLEAN DEFAULT 0, "+
			"Phone VARCHAR," +
			"ZipCodes VARCHAR, " +
			"SignUp VARCHAR, " +
			"Facebook VARCHAR, " +
			"Twitter VARCHAR," +
			"ForceLocation VARCHAR, " +
			"ForceNumber VARCHAR, " +
			"FirstTab VARCHAR, " +
			"Contact VARCHAR," +
			"Front VARCHAR, " +
			"FrontHash VARCHAR, " +
			"HiFront VARCHAR, " +
			"HiFrontHash VARCHAR," +
			"Back VARCHAR, " +
			"BackHash VARCHAR, " +
			"HiBack VARCHAR, " +
			"HiBackHash VARCHAR," +
			"Flags VARCHAR, " +
			"Description VARCHAR, " +
			"PrivacyLink VARCHAR, " +
			"TOSLink VARCHAR," +
			"Icon VARCHAR, " +
			"IconHash VARCHAR, " +
			"HiIcon VARCHAR, " +
			"HiIconHash VARCHAR," +
			"Brand VARCHAR, " +
			"BrandHash VARCHAR, " +
			"HiBrand VARCHAR, " +
			"HiBrandHash VARCHAR," +
			"SmallBrand VARCHAR, " +
			"SmallBrandHash VARCHAR, " +
			"HiSmallBrand VARCHAR, " +
			"HiSmallBrandHash VARCHAR," +
			"Partners VARCHAR, " +
			"Filters VARCHAR, " +
			"Targets VARCHAR, " +
			"Locales VARCHAR" +
			");");

		// Index for searching
		db.execSQL("CREATE INDEX MerchantGroup ON Merchants (CategoryGroup);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// This deletes the tables in all cases
		db.execSQL("DROP TABLE IF EXISTS Merchants;");
		// The DROP TABLE above already drops this index with its table; IF EXISTS keeps this line
		// from failing.
		db.execSQL("DROP INDEX IF EXISTS MerchantGroup;");

		// The table comes back empty, so every merchant row is discarded.
		onCreate(db);
	}
}
