/*
 * Provides merchant.db as a single shared instance that comes pre-filled from the app's raw
 * merchant resource. The constructor copies that resource over the database file whenever the file
 * is missing or the stored preference version differs from DATABASE_VERSION, and only then records
 * the new version. Because the copy runs at construction, it finishes before any caller can open
 * the database. onCreate creates the Merchants table and deletes a legacy MerchantStore file.
 */
package com.oblavo.android.data;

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

import roboguice.util.Ln;

@Singleton
public final class MerchantDatabaseHelper extends SQLiteOpenHelper
{
    // The database name.
    //
    private static final String  DATABASE_NAME = "merchant.db";

    // Increment when updating the database.
    //
    private static final int    DATABASE_VERSION = 1;

    private final Application   _context;

    /**
     * Constructor.
     */
    @Inject
    public MerchantDatabaseHelper(Application context, PreferenceService preferences)
    {
        // The super constructor does not open the file, so it can still be replaced below before
        // its first use.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);

        _context = context;

        // Should the database be copied from the raw resource
        //
        File dbFile = context.getDatabasePath(DATABASE_NAME);

        // The copy runs if either condition holds. For example, a stored version of 0 against
        // DATABASE_VERSION 1 triggers a copy even when the file already exists.
        if (!dbFile.exists() || preferences.getInstalledMerchantDatabaseVersion() != DATABASE_VERSION)
        {
            try
            {
                // Load database from raw resource
                //
                File destPath = new File(dbFile.getParent());
                // Creates the databases directory, since opening a FileOutputStream fails when the
                // parent directory is missing.
                destPath.mkdirs();

                InputStream myInput = context.getResources().openRawResource(R.raw.merchant);

                // FileOutputStream truncates any existing file, so the old contents are fully
                // replaced.
                FileOutputStream myOutput = new FileOutputStream(dbFile);

                // Copies in 2048-byte chunks until read returns -1 at the end of the resource.
                byte[] buffer = new byte[2048];
                int bytesRead;

                while ((bytesRead = myInput.read(buffer)) > 0)
                {
                    myOutput.write(buffer, 0, bytesRead);
                }

                myOutput.close();
                myInput.close();

                // Recorded only after a full copy, so a failed copy is retried on the next
                // construction.
                preferences.setInstalledMerchantDatabaseVersion(DATABASE_VERSION);
            }
            catch (FileNotFoundException e)
            {
                // Errors are only logged, so construction still succeeds and the helper works with
                // whatever file is present.
                Ln.e(e, "Failed to copy default merchant database");
            }
            catch (IOException e)
            {
                Ln.e(e, "Failed to copy default merchant database");
            }
        }
    }

    /**
     * No upgrade steps are run; DATABASE_VERSION is 1, and copies are controlled by the preference
     * version instead.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // Creates the table inside a transaction, so a failure leaves no half-built schema.
        db.beginTransaction();

        try
        {
            db.execSQL("CREATE TABLE Merchants (_id INTEGER PRIMARY KEY, Name VARCHAR,"
                    + "Grouping VARCHAR, Login VARCHAR, Code INTEGER, Phone VARCHAR,"
                    + "Symbology VARCHAR, SymbologyCode VARCHAR, Web VARCHAR, Hidden BOOLEAN, AlternateLogo VARCHAR,"
                    + "ZipCodes VARCHAR, SignUp VARCHAR);");

            db.setTransactionSuccessful();
        }
        finally
        {
            db.endTransaction();
        }

        //
        // Delete legacy merchant db
        //
        File merchantDbFile = _context.getDatabasePath("MerchantStore");

        // The legacy merchant file is removed only here, that is, only when the database is
        // created.
        if (merchantDbFile.exists())
        {
            merchantDbFile.delete();
        }
    }
}
