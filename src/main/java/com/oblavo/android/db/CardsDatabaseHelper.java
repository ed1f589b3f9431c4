/*
 * Owns the local "cardstar.db" database at schema version 6. Creation builds the five tables and
 * imports cards Java-serialized in a legacy "CardStore" database. It then deletes that file along
 * with legacy deals and sponsor files. Upgrading rebuilds Cards from version 1 or 2 layouts, or
 * marks all cards displayed for versions 3 and 4. After any card change, it flags a backup and
 * starts auto-sync. Every upgrade then drops and recreates the other four tables, whose rows are
 * lost.
 */
package com.oblavo.android.db;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.oblavo.android.service.PreferenceService;
import com.oblavo.android.service.cards.CardsService;
import com.oblavo.common.model.v2.Card;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.StreamCorruptedException;

import roboguice.util.Ln;

@Singleton
public final class CardsDatabaseHelper extends SQLiteOpenHelper {

	private final Application application;
    /**
     * This field is set by injection after the constructor, and onUpgrade relies on it.
     */
    @Inject private PreferenceService settings;

	@Inject
	protected CardsDatabaseHelper(Application application) {
		// SQLiteOpenHelper calls onCreate for a new file, or onUpgrade when the stored version is
		// below 6. Version 5 reaches onUpgrade with no Cards branch but still gets the other
		// tables rebuilt.
		super(application, "cardstar.db", null, 6);
		this.application = application;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The second argument is spliced after CREATE, so it carries the TABLE keyword along with
		// the name.
		createCardsTable(db, "TABLE Cards");

		// Places and Sponsors are created only if absent, but Deals and DealLocations are created
		// unconditionally.
		createPlacesTable(db);

		createDealsTable(db);

		createSponsorsTable(db);

		createDealLocationsTable(db);

		// Check for any possible existing cards database
		File database = application.getDatabasePath("CardStore");
		if(database.exists()) {
			try {
				// Open the old database found
				SQLiteDatabase odb = application.openOrCreateDatabase("CardStore", Context.MODE_PRIVATE, null);

				// And copy all cards
				Cursor cursor = odb.rawQuery("select * from object_instances", null);
				int bitmapCount = 0;
				try {
					while(cursor.moveToNext()) {
						// Column 0 of each legacy row holds a Java-serialized card object, which
						// is read back with ObjectInputStream.
						byte[] data = cursor.getBlob(0);

						// Convert
						try {
							ByteArrayInputStream bais = new ByteArrayInputStream(data);
							ObjectInputStream ois = new ObjectInputStream(bais);
							Object instance = ois.readObject();

							// Populate
							ContentValues values = new ContentValues();

							// The v2 and v3 Card classes take the branch that also copies the
							// Codabar start and end; the older model.Card below leaves those
							// columns NULL.
							if (instance instanceof Card || instance instanceof com.oblavo.common.model.v3.Card) {
								Card c = (Card) instance;
								values.put("Code", c.getCode());
								values.put("Merchant", c.getMerchant());
								values.put("Title", c.getTitle());
								values.put("Symbology", c.getSymbology());
								values.put("Inverted", c.isInverted());
								values.put("CodabarStart", c.getCodabarStart());
								values.put("CodabarEnd", c.getCodabarEnd());
								values.put("Scanned", c.isScanned());
							} else if(instance instanceof com.oblavo.common.model.Card) {
								com.oblavo.common.model.Card c = (com.oblavo.common.model.Card)instance;
								values.put("Code", c.getCode());
								values.put("Merchant", c.getMerchant());
								values.put("Title", c.getTitle());
								values.put("Symbology", c.getSymbology());
								values.put("Inverted", c.isInverted());
								values.put("Scanned", c.isScanned());
							}

							// These NOT NULL columns have no counterpart in the legacy objects, so
							// fixed defaults fill them; Position and Serial stay NULL.
							values.put("Width", "(Auto)");
							values.put("Favorite", false);
							values.put("Landscape", false);
							values.put("Display", true);

							db.insert("Cards", null, values);

							++bitmapCount;
						} catch (StreamCorruptedException e) {
							// A row that fails to deserialize is logged and skipped, and the loop
							// moves on to the next row.
							Ln.e(e, "Failed to import card");
						} catch (IOException e) {
							Ln.e(e, "Failed to import card");
						} catch (ClassNotFoundException e) {
							Ln.e(e, "Failed to import card");
						}
					}
				} finally {
					// The cursor and the old database are closed before its file is deleted.
					if (cursor != null) {
						cursor.close();
					}
					if (odb != null) {
						odb.close();
					}
				}

				// Delete it
				database.delete();

				// Log
				Ln.i("Imported " + bitmapCount + " card from legacy db");
			} catch (Exception e) {
				// Any other failure also skips the deletion, so the legacy file stays; onCreate
				// runs only once, so the import is not retried.
				Ln.e(e, "Failed to open legacy database");
			}
		} else {
			// Log
			Ln.i("No legacy card database found");
		}

		// Check for any old deal database to delete
		File dealsDatabase = application.getDatabasePath("DealsStore");
		// Legacy deals and sponsor files are deleted outright, with nothing imported from them.
		if(dealsDatabase.exists()) {
			dealsDatabase.delete();

			// Log
			Ln.i("Legacy deals database deleted");
		}

		// Check for any old sponsor database to delete
		File sponsorDatabase = application.getDatabasePath("SponsorStore");
		if(sponsorDatabase.exists()) {
			sponsorDatabase.delete();

			// Log
			Ln.i("Legacy sponsor database deleted");
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only one branch runs: a version 1 database goes straight to the current Cards layout in
		// one step, because createCardsTable already builds all 15 columns.
		Ln.i("Upgrading Acme database from version " + oldVersion + " to " + newVersion);

		// Inner table transforms
		if(oldVersion == 1) {
			// Backup current table
			createCardsTableLegacy(db, "TEMPORARY TABLE Cards_backup");

			// The restore maps version 1's 9 columns positionally into the 15-column layout. It
			// fills Scanned=1, Width='(Auto)', Favorite=0, Landscape=0, Serial=NULL and Display=1.
			db.execSQL("INSERT INTO Cards_backup SELECT _id, Code, Merchant, Title, Symbology, Inverted, CodabarStart, CodabarEnd, Position FROM Cards;");

			// Remove the old table
			db.execSQL("DROP TABLE Cards;");

			// Create the new version
			createCardsTable(db, "TABLE Cards");

			// Restore
			db.execSQL("INSERT INTO Cards SELECT _id, Code, Merchant, Title, Symbology, 1, Inverted, CodabarStart, CodabarEnd, Position, '(Auto)', 0, 0, NULL, 1 FROM Cards_backup;");

			// Drop temp table
			db.execSQL("DROP TABLE Cards_backup;");

			// Create the places table
			createPlacesTable(db);

			// Backup all cards that we've restored
            settings.setBackupRequired(true);
			// Each branch that changes Cards sets the backup flag and then starts auto-sync with
			// the application.
			CardsService.startAutoSync(application);
		} else if(oldVersion == 2) {
			// Backup current table
			createCardsTableWithWidth(db, "TEMPORARY TABLE Cards_backup");

			// Version 2 already has Scanned and Width, so the restore only adds Favorite=0,
			// Landscape=0, Serial=NULL and Display=1.
			db.execSQL("INSERT INTO Cards_backup SELECT _id, Code, Merchant, Title, Symbology, Scanned, Inverted, CodabarStart, CodabarEnd, Position, Width FROM Cards;");

			// Remove the old table
			db.execSQL("DROP TABLE Cards;");

			// Create the new version
			createCardsTable(db, "TABLE Cards");

			// Restore
			db.execSQL("INSERT INTO Cards SELECT _id, Code, Merchant, Title, Symbology, Scanned, Inverted, CodabarStart, CodabarEnd, Position, Width, 0, 0, NULL, 1 FROM Cards_backup;");

			// Drop temp table
			db.execSQL("DROP TABLE Cards_backup;");

			// Backup all cards that we've restored
            settings.setBackupRequired(true);
			CardsService.startAutoSync(application);
		} else if(oldVersion == 3) {
			// Set all existing cards to be displayed
			db.execSQL("UPDATE Cards SET Display=1;");

			// Backup all cards
            settings.setBackupRequired(true);
			CardsService.startAutoSync(application);
		} else if(oldVersion == 4) {
			// Set all existing cards to be displayed
			db.execSQL("UPDATE Cards SET Display=1;");

			// Backup all cards
            settings.setBackupRequired(true);
			CardsService.startAutoSync(application);
		}

		// Recreate the remaining tables
		db.execSQL("DROP TABLE IF EXISTS Sponsors;");
		// Each drop must precede its create. Deals and DealLocations are created without an
		// existence check and would fail. The guarded Places and Sponsors would otherwise keep
		// their old schema.
		createSponsorsTable(db);

		db.execSQL("DROP TABLE IF EXISTS DealLocations;");
		createDealLocationsTable(db);

		db.execSQL("DROP TABLE IF EXISTS Places;");
		createPlacesTable(db);

		db.execSQL("DROP TABLE IF EXISTS Deals;");
		createDealsTable(db);
	}

	/**
	 * The column order here must match the positional INSERT ... SELECT lists in onUpgrade.
	 */
	private void createCardsTable(SQLiteDatabase db, String tableName) {
		db.execSQL("CREATE "+tableName+" (" +
			"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
			"Code VARCHAR NOT NULL, " +
			"Merchant VARCHAR NOT NULL, " +
			"Title VARCHAR NOT NULL," +
			"Symbology VARCHAR NOT NULL, " +
			"Scanned BOOLEAN NOT NULL, " +
			"Inverted BOOLEAN NOT NULL, " +
			"CodabarStart VARCHAR, " +
			"CodabarEnd VARCHAR," +
			"Position INTEGER, " +
			"Width VARCHAR NOT NULL, " +
			"Favorite BOOLEAN NOT NULL, " +
			"Landscape BOOLEAN NOT NULL," +
			"Serial VARCHAR, " +
			"Display BOOLEAN NOT NULL" +
			");");
	}

	@Deprecated
	private void createCardsTableWithWidth(SQLiteDatabase db, String tableName) {
		db.execSQL("CREATE "+tableName+" (" +
			"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
			"Code VARCHAR NOT NULL, " +
			"Merchant VARCHAR NOT NULL, " +
			"Title VARCHAR NOT NULL," +
			"Symbology VARCHAR NOT NULL, " +
			"Scanned BOOLEAN NOT NULL, " +
			"Inverted BOOLEAN NOT NULL, " +
			"CodabarStart VARCHAR, " +
			"CodabarEnd VARCHAR," +
			"Position INTEGER, " +
			"Width VARCHAR NOT NULL" +
			");");
	}

	@Deprecated
	private void createCardsTableLegacy(SQLiteDatabase db, String tableName) {
		db.execSQL("CREATE "+tableName+" (" +
			"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
			"Code VARCHAR NOT NULL, " +
			"Merchant VARCHAR NOT NULL, " +
			"Title VARCHAR NOT NULL," +
			"Symbology VARCHAR NOT NULL, " +
			"Inverted BOOLEAN NOT NULL, " +
			"CodabarStart VARCHAR, " +
			"CodabarEnd VARCHAR," +
			"Position INTEGER" +
			");");
	}

	private void createPlacesTable(SQLiteDatabase db) {
		if(!tableExists(db, "Places")) {
			db.execSQL("CREATE TABLE Places (" +
				"CardId INTEGER NOT NULL, " +
				"Count INTEGER NOT NULL, " +
				"Distance REAL NOT NULL, " +
				"Latitude REAL NOT NULL, " +
				"Longitude REAL NOT NULL, " +
				"Merchant VARCHAR NOT NULL, " +
				"Radius REAL NOT NULL, " +
				"Title VARCHAR," +
				"VenueId VARCHAR" +
				");");
		}
	}

	private void createSponsorsTable(SQLiteDatabase db) {
		if(!tableExists(db, "Sponsors")) {
			db.execSQL("CREATE TABLE Sponsors (" +
				"Identifier VARCHAR NOT NULL," +
				"Type VARCHAR NOT NULL, " +
				"BannerUrl VARCHAR NOT NULL, " +
				"BackgroundUrl VARCHAR, " +
				"Title VARCHAR," +
				"Link VARCHAR, " +
				"ActionLabel VARCHAR, " +
				"StartDate INTEGER, " +
				"EndDate INTEGER, " +
				"CallToAction VARCHAR," +
				"SponsorType VARCHAR" +
				");");
		}
	}

	private void createDealLocationsTable(SQLiteDatabase db) {
		// This create is not guarded, so callers must make sure neither the table nor its index
		// exists.
		db.execSQL("CREATE TABLE DealLocations (" +
			"DealsIdentifier VARCHAR, " +
			"Latitude REAL, " +
			"Longitude REAL, " +
			"Radius REAL" +
			");");

		// Index for searching
		db.execSQL("CREATE INDEX DealLocationsDealId ON DealLocations (DealsIdentifier);");
	}

	private void createDealsTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE Deals (" +
			"Identifier VARCHAR, " +
			"Banner VARCHAR, " +
			"BannerHash VARCHAR," +
			"HiBanner VARCHAR, " +
			"HiBannerHash VARCHAR, " +
			"Viewed BOOLEAN DEFAULT 0, " +
			"Hidden BOOLEAN DEFAULT 0," +
			"Icon VARCHAR, " +
			"IconHash VARCHAR, " +
			"HiIcon VARCHAR, " +
			"HiIconHash VARCHAR," +
			"Title VARCHAR, " +
			"Description VARCHAR, " +
			"Link VARCHAR, " +
			"PhoneNumber VARCHAR," +
			"Redeemed BOOLEAN, " +
			"Type VARCHAR, " +
			"CallToAction VARCHAR, " +
			"Start INTEGER, " +
			"End INTEGER, " +
			"Expires INTEGER, " +
			"Symbology VARCHAR, " +
			"BarcodeValue VARCHAR, " +
			"RedemptionCode VARCHAR," +
			"BackgroundUrl VARCHAR, " +
			"MerchantName VARCHAR, " +
			"Flags VARCHAR, " +
			"Merchants VARCHAR" +
			");");

		// Indexes for searching
		db.execSQL("CREATE INDEX DealsMerchant ON Deals (MerchantName);");
		db.execSQL("CREATE INDEX DealsIdentifier ON Deals (Identifier);");
	}

	private boolean tableExists(SQLiteDatabase db, String table) {
		// Looks up the name in sqlite_master with a bound parameter, so the name is not spliced
		// into the SQL.
		Cursor cursor = db.rawQuery(
			"SELECT tbl_name FROM sqlite_master WHERE tbl_name=?",
			new String[] {table});
		try {
			// No row means the table is absent.
			if (cursor == null || !cursor.moveToFirst()) {
				// Empty
				return false;
			} else {
				return cursor.getCount() > 0;
			}
		} finally {
			cursor.close();
		}
	}
}
