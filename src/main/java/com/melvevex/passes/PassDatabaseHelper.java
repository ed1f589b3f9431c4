/*
 * SQLite store of installed passes; one shared helper creates the Passes and Locations tables when
 * the database file is first made.
 */
package com.melvevex.passes;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.inject.Inject;
import com.google.inject.Singleton;

/**
 * The installed passes (one row per pass type and serial number) and their relevant locations.
 */
@Singleton
public class PassDatabaseHelper extends SQLiteOpenHelper {

	@Inject
	public PassDatabaseHelper(Application context) {
		// Version 1 of passes.db; onCreate runs only when the file does not exist yet.
		super(context, "passes.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The UNIQUE pair makes a second insert of the same pass type and serial fail unless the
		// insert picks a conflict policy.
		db.execSQL("CREATE TABLE Passes (PassTypeId TEXT NOT NULL, SerialNumber TEXT NOT NULL,"
				+ " LogoText TEXT, OrgName TEXT, ForegroundColor INTEGER, BackgroundColor INTEGER,"
				+ " LabelColor INTEGER, PassType TEXT, WebServiceUrl TEXT, AuthToken TEXT,"
				+ " LastUpdated INTEGER, NotifyUpdates INTEGER, NotifyLocation INTEGER,"
				+ " UNIQUE (PassTypeId, SerialNumber))");
		// Locations has no key: one pass may have many rows, tied to it only by matching
		// PassTypeId and SerialNumber.
		db.execSQL("CREATE TABLE Locations (PassTypeId TEXT NOT NULL, SerialNumber TEXT NOT NULL,"
				+ " Latitude REAL, Longitude REAL, RelevantText TEXT, Nearby INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
