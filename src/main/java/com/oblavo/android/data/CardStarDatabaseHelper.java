/*
 * Opens the app's main database, cardstar.db, as a single shared instance. On first creation it
 * builds the Cards, Deals and Sponsors tables in one transaction. It then migrates cards from a
 * legacy CardStore database: each serialized object in object_instances is deserialized and copied
 * as a row into the new Cards table, and the legacy file is deleted afterwards. The legacy
 * DealsStore and SponsorStore files are deleted without being imported. onUpgrade does nothing
 * while the version stays at 1.
 */
package com.oblavo.android.data;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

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
public final class CardStarDatabaseHelper extends SQLiteOpenHelper
{
    // The database  name.
    //
    private static final String  DATABASE_NAME = "cardstar.db";

    // Increment when updating the database.
    //
    private static final int    DATABASE_VERSION = 1;

    /**
     * The application context is used to locate legacy database files and to open the legacy card
     * store.
     */
    private final Application   _context;

    /**
     * Constructor.
     */
    @Inject
    protected CardStarDatabaseHelper(Application context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);

        _context = context;
    }

    /**
     * No upgrade steps are run; DATABASE_VERSION is 1, so this is only reached once the version is
     * raised.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // The transaction makes table creation all-or-nothing: either all three tables exist or
        // none do.
        db.beginTransaction();

        try
        {
            // Position is nullable and is not filled by the migration below, so imported cards
            // have no position.
            db.execSQL("CREATE TABLE Cards (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "Code VARCHAR NOT NULL, Merchant VARCHAR NOT NULL, Title VARCHAR NOT NULL,"
                    + "Symbology VARCHAR NOT NULL, Inverted BOOLEAN NOT NULL, CodabarStart VARCHAR,"
                    + " CodabarEnd VARCHAR,Position INTEGER);");

            db.execSQL("CREATE TABLE Deals (_id INTEGER PRIMARY KEY AUTOINCREMENT, BannerUrl VARCHAR,"
                    + "Name VARCHAR, Description VARCHAR, Url VARCHAR, PhoneNumber VARCHAR,"
                    + "Redeemed BOOLEAN, Type VARCHAR, CallToAction VARCHAR,"
                    + "ActivationDate INTEGER, ExpirationDate INTEGER, Identifier VARCHAR,"
                    + "Symbology VARCHAR, BarcodeValue VARCHAR, RedemptionCode VARCHAR,"
                    + "BackgroundUrl VARCHAR, Merchant VARCHAR);");

            db.execSQL("CREATE TABLE Sponsors (_id INTEGER PRIMARY KEY AUTOINCREMENT, Identifier VARCHAR NOT NULL,"
                    + "Type VARCHAR NOT NULL, BannerUrl VARCHAR NOT NULL, BackgroundUrl VARCHAR, Title VARCHAR,"
                    + "Link VARCHAR, ActionLabel VARCHAR, StartDate INTEGER, EndDate INTEGER, CallToAction VARCHAR,"
                    + "SponsorType VARCHAR);");

            db.setTransactionSuccessful();
        }
        finally
        {
            db.endTransaction();
        }

        //
        // Migrate legacy cards
        //
        File cardDbFile = _context.getDatabasePath("CardStore");

        // The migration is guarded by an existence check because openOrCreateDatabase would
        // otherwise create an empty legacy file.
        if (cardDbFile.exists())
        {
            SQLiteDatabase ccStarDb = null;
            Cursor cursor = null;

            // Counts only the rows that were deserialized and passed to insert; rows that throw
            // are not counted.
            int totalImported = 0;

            try
            {
                ccStarDb = _context.openOrCreateDatabase("CardStore", Context.MODE_PRIVATE, null);

                // Every column is selected, but only column 0 is read, as the serialized blob.
                cursor = ccStarDb.rawQuery("select * from object_instances", null);

                try
                {
                    while (cursor.moveToNext())
                    {
                        Object obj;

                        byte[] data = cursor.getBlob(0);

                        try
                        {
                            ByteArrayInputStream baos = new ByteArrayInputStream(data);

                            ObjectInputStream ois = new ObjectInputStream(baos);

                            obj = ois.readObject();

                            ContentValues cv = new ContentValues();

                            // v2 and v3 objects take this branch, which also copies the Codabar
                            // start and end values; the older model Card below copies only the
                            // five basic fields.
                            if ((obj instanceof com.oblavo.common.model.v2.Card) || (obj instanceof com.oblavo.common.model.v3.Card))
                            {
                                Card card = (Card) obj;

                                cv.put("Code", card.getCode());
                                cv.put("Merchant", card.getMerchant());
                                cv.put("Title", card.getTitle());
                                cv.put("Symbology", card.getSymbology());
                                cv.put("Inverted", card.isInverted());
                                cv.put("CodabarStart", card.getCodabarStart());
                                cv.put("CodabarEnd", card.getCodabarEnd());
                            }
                            else if (obj instanceof com.oblavo.common.model.Card)
                            {
                                com.oblavo.common.model.Card card = (com.oblavo.common.model.Card) obj;

                                cv.put("Code", card.getCode());
                                cv.put("Merchant", card.getMerchant());
                                cv.put("Title", card.getTitle());
                                cv.put("Symbology", card.getSymbology());
                                cv.put("Inverted", card.isInverted());
                            }

                            // The insert goes into db, the database being created, not into the
                            // legacy one.
                            db.insert("Cards", null, cv);

                            totalImported++;
                        }
                        catch (StreamCorruptedException e)
                        {
                            Ln.e(e, "Failed to import card");
                        }
                        catch (IOException e)
                        {
                            Ln.e(e, "Failed to import card");
                        }
                        catch (ClassNotFoundException e)
                        {
                            Ln.e(e, "Failed to import card");
                        }
                    }
                }
                finally
                {
                    // The cursor and the legacy database are closed before the file is deleted,
                    // and they are closed even when the loop throws.
                    if (cursor != null)
                    {
                        cursor.close();
                    }

                    if (ccStarDb != null)
                    {
                        ccStarDb.close();
                    }
                }

                // Delete db file
                cardDbFile.delete();

                // Reached only when the legacy database opened and was read, so a failure to open
                // it leaves the file in place.
                Ln.i("Imported " + totalImported + " card from legacy db");
            }
            catch (Exception e)
            {
                // Catches failures to open or query the legacy store; in that case the file is
                // neither deleted nor counted.
                Ln.e(e, "Failed to open legacy database");
            }
        }
        else
        {
            Ln.i("No card database found");
        }

        //
        // Delete legacy deals and sponsors dbs
        //
        File dealsDbFile = _context.getDatabasePath("DealsStore");

        // Legacy deal and sponsor data is discarded rather than migrated.
        if (dealsDbFile.exists())
        {
            dealsDbFile.delete();

            Ln.i("Legacy deals database deleted");
        }

        File sponsorDbFile = _context.getDatabasePath("SponsorStore");

        if (sponsorDbFile.exists())
        {
            sponsorDbFile.delete();

            Ln.i("Legacy sponsor database deleted");
        }
    }

}
