package com.oblavo.android.service.sponsors;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.oblavo.android.db.CardsDatabaseHelper;
import com.oblavo.android.model.Receipt;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

/**
 * A Dao for sponsors.
 */
@Singleton
public class SponsorDao {

    /**
     * Column positions are relied on by index in save and fromCursor, so reordering this array
     * breaks both. Position 0 exposes ROWID as _id.
     */
    private static final String[] SPONSOR_COLUMNS = { "ROWID AS _id", "Identifier", "Type",
            "BannerUrl", "BackgroundUrl", "Title", "Link", "ActionLabel",
            "StartDate", "EndDate", "CallToAction", "SponsorType" };

    private final static String[] BANNER_COLUMNS = { "ROWID AS _id", "Identifier", "Title",
            "BannerUrl", "BackgroundUrl" };

    private final SQLiteDatabase database;

    @Inject
    SponsorDao(Provider<CardsDatabaseHelper> dbProvider) {
        // The writable database is opened once, when the DAO is built, and kept for its lifetime.
        this.database = dbProvider.get().getWritableDatabase();
    }

    /**
     * Finds a sponsor that is currently showing.
     * 
     * @param sponsorType The sponsor type.
     * @return A current sponsor, or null.
     */
    Receipt findCurrent(String sponsorType) {
        Receipt receipt = null;
        String now = Long.toString(System.currentTimeMillis());
        // Both bounds are exclusive and compared against the current time in epoch milliseconds.
        // Only the first matching row of the type is returned. With no ORDER BY, which row wins
        // when several sponsors overlap is not fixed.
        Cursor c = database.query("Sponsors", SPONSOR_COLUMNS, "EndDate > ? AND "
                + "StartDate < ? AND Type = ?", new String[] { now, now, sponsorType }, null, null, null);
        try {
            if (c.moveToFirst()) {
                receipt = fromCursor(c);
            }
        }
        finally {
            if (c != null) {
                c.close();
            }
        }
        return receipt;
    }

    /**
     * Finds the one-off App sponsor for display.
     * 
     * @return The current sponsor if it exists, else null.
     */
    Receipt findAppSponsor() {
        return findCurrent("App");
    }

    /**
     * Determines if a sponsor exists with the provided identifier.
     * 
     * @param identifier The sponsor identifier.
     * @return True if the sponsor exists.
     */
    boolean existsByIdentifier(String identifier) {
        Cursor c = database.query("Sponsors", new String[] { "Identifier" }, "Identifier=?",
                new String[] { identifier }, null, null, null);
        try {
            return c.getCount() > 0;
        }
        finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Saves a sponsor.
     * 
     * @param receipt The sponsor to save.
     */
    void save(Receipt receipt) {
        ContentValues cv = new ContentValues();
        cv.put(SPONSOR_COLUMNS[1], receipt.getIdentifier());
        cv.put(SPONSOR_COLUMNS[2], receipt.getType());
        cv.put(SPONSOR_COLUMNS[3], receipt.getBannerUrl());
        cv.put(SPONSOR_COLUMNS[4], receipt.getBackgroundUrl());
        cv.put(SPONSOR_COLUMNS[5], receipt.getTitle());
        cv.put(SPONSOR_COLUMNS[6], receipt.getLink());
        cv.put(SPONSOR_COLUMNS[7], receipt.getActionLabel());
        cv.put(SPONSOR_COLUMNS[8], receipt.getStartDate());
        cv.put(SPONSOR_COLUMNS[9], receipt.getEndDate());
        cv.put(SPONSOR_COLUMNS[10], receipt.getCallToAction());
        cv.put(SPONSOR_COLUMNS[11], receipt.getSponsorType());
        // A row id of -1 marks an unsaved sponsor. The id returned by insert is stored back on the
        // receipt so later saves update that row. If the insert fails, insert returns -1, so the
        // receipt still reads as unsaved.
        if (receipt.getRowId() == -1) {
            long rowId = database.insert("Sponsors", null, cv);
            receipt.setRowId(rowId);
        }
        else {
            database.update("Sponsors", cv, "ROWID=?", new String[] { Long.toString(receipt.getRowId()) });
        }
    }

    /**
     * Query Sponsor data for all expired sponsors.
     * 
     * @param utc The current time in UTC milliseconds.
     * @return A {@link Cursor} to the expired Sponsors, with the appropriate columns in {@link #BANNER_COLUMNS}.
     */
    Cursor queryExpired(long utc) {
        // Expired means EndDate is strictly before utc. A sponsor ending exactly at utc is neither
        // current nor expired. The caller must close the returned cursor.
        return database.query("Sponsors", BANNER_COLUMNS, "EndDate < ?",
                new String[] { Long.toString(utc) }, null, null, null);
    }

    /**
     * Deletes all Sponsors that are expired.
     * 
     * @param utc The current time in UTC milliseconds.
     */
    void deleteExpired(long utc) {
        database.delete("Sponsors", "EndDate < ?", new String[] { Long.toString(utc) });
    }

    /**
     * Converts a {@link Cursor} to a {@link Receipt}.
     * 
     * @param c The cursor.
     * @return The receipt.
     */
    private Receipt fromCursor(Cursor c) {
        Receipt receipt = new Receipt();
        // Indexes follow the order of SPONSOR_COLUMNS.
        receipt.setRowId(c.getLong(0));
        receipt.setIdentifier(c.getString(1));
        receipt.setType(c.getString(2));
        receipt.setBannerUrl(c.getString(3));
        receipt.setBackgroundUrl(c.getString(4));
        receipt.setTitle(c.getString(5));
        receipt.setLink(c.getString(6));
        receipt.setActionLabel(c.getString(7));
        receipt.setStartDate(c.getLong(8));
        receipt.setEndDate(c.getLong(9));
        receipt.setCallToAction(c.getString(10));
        receipt.setSponsorType(c.getString(11));
        return receipt;
    }
}
