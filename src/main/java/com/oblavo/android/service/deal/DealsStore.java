/*
 * Reads and writes the Deals table through one writable SQLite database obtained at construction
 * and shared for the life of this singleton. Rows are keyed by _id for updates and by Identifier
 * for lookups. A Redeemed flag hides deals from getDeal, merchant listings and counts without
 * deleting them. Methods close their own cursors, except the two that return a Cursor, which the
 * caller must close.
 */
package com.oblavo.android.service.deal;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.oblavo.android.data.CardStarDatabaseHelper;
import com.oblavo.android.model.Deal;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.util.Vector;

import roboguice.util.Ln;

@Singleton
public class DealsStore {

    private final SQLiteDatabase _database;
    private static final String TABLE_NAME = "Deals";

    /**
     * createDealFromCursor looks each of these up by name, so removing one here breaks that
     * mapping.
     */
    private static final String[] COLUMNS = new String[] {
        "_id",
        "BannerUrl",
        "Name",
        "Description",
        "Url",
        "PhoneNumber",
        "Type",
        "CallToAction",
        "ActivationDate",
        "ExpirationDate",
        "Identifier",
        "Symbology",
        "BarcodeValue",
        "RedemptionCode",
        "Merchant",
    };

    private static final String[] MERCHANT_DEAL_COLUMNS = new String[] {
        "_id",
        "Identifier",
        "Name",
        "Description",
        "Type",
    };

    /**
     * Only the name is needed, to build image file names for deletion.
     */
    private static final String[] EXPIRED_DEALS_COLUMNS = new String[] {
        "_id",
        "Name",
    };

    @Inject
    protected DealsStore(Provider<CardStarDatabaseHelper> databaseHelperProvider) {
        CardStarDatabaseHelper databaseHelper = databaseHelperProvider.get();
        _database = databaseHelper.getWritableDatabase();
    }

    /**
     * Returns the first unredeemed deal with this identifier, or null when none matches.
     */
    Deal getDeal(String dealIdentifier)
    {
        Deal deal = null;

        Cursor c = _database.query(TABLE_NAME, COLUMNS, "Identifier=? AND Redeemed=0",
            new String[] { dealIdentifier }, null, null, null);
        try
        {
            if (c.moveToFirst())
            {
                deal = createDealFromCursor(c);
            }
        }
        finally
        {
            if (c != null)
            {
                c.close();
            }
        }

        return deal;
    }

    /**
     * The caller owns the returned cursor and must close it.
     */
    Cursor getDealsForMerchantCursor(String merchantName)
    {
        return _database.query(TABLE_NAME, MERCHANT_DEAL_COLUMNS,
            "Merchant=? AND Redeemed=0",
            new String[] { merchantName }, null, null, null);
    }

    void deleteDeal(Deal deal)
    {
        _database.delete(TABLE_NAME, "_id=?", new String[] { Long.toString(deal.getId()) });
    }

    /**
     * An id of -1 inserts a row and stores the new id on the deal; SQLiteDatabase.insert returns
     * -1 on failure, so a failed insert leaves it at -1. Any other id updates that row. Errors are
     * logged, not thrown, so callers get no failure signal.
     */
    void persist(Deal deal)
    {
        try
        {
            ContentValues values = new ContentValues();

            values.put("BannerUrl", deal.getBannerUrl());
            values.put("Name", deal.getName());
            values.put("Description", deal.getDescription());
            values.put("Url", deal.getUrl());
            values.put("PhoneNumber", deal.getPhoneNumber());
            values.put("Type", deal.getType());
            values.put("CallToAction", deal.getCallToAction());
            values.put("ActivationDate", deal.getActivationDate());
            values.put("ExpirationDate", deal.getExpirationDate());
            values.put("Identifier", deal.getIdentifier());
            values.put("Symbology", deal.getSymbology());
            values.put("BarcodeValue", deal.getBarcodeValue());
            values.put("RedemptionCode", deal.getRedemptionCode());
            values.put("Merchant", deal.getMerchant());
            // Because every write sets this, an update also clears an earlier redemption of that
            // row.
            values.put("Redeemed", false);

            // -1 marks a deal that has not been stored yet
            if (deal.getId() == -1L)
            {
                deal.setId(_database.insert(TABLE_NAME, null, values));
            }
            else
            {
                _database.update(TABLE_NAME, values, "_id=?",
                    new String[] { Long.toString(deal.getId()) });
            }
        }
        catch(Exception ex)
        {
            Ln.e(ex, "Error persisting Deal");
        }
    }

    /**
     * Cheaply checks whether a deal is defined.
     *
     * @param dealIdentifier
     * @return true if defined; false otherwise
     */
    boolean hasDeal(String dealIdentifier)
    {
        // No Redeemed filter, so redeemed rows still count and persistDeal also refuses a deal
        // already redeemed.
        Cursor cursor = _database.query(TABLE_NAME, new String[] { "Identifier" },
            "Identifier=?",
            new String[] { dealIdentifier }, null, null, null);
        try
        {
            return (cursor.getCount() > 0);
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
    }

    /**
     * One entry per row, so a merchant repeats once per deal; empty when the table has no rows.
     */
    Vector<String> getDealMerchants()
    {
        Vector<String> merchantNames = new Vector<String>();

        Cursor cursor = _database.query(TABLE_NAME, new String[] { "Merchant" },
            null, null, null, null, null);

        try
        {
            if (cursor.moveToFirst())
            {
                do
                {
                    merchantNames.add(cursor.getString(0));
                } while (cursor.moveToNext());
            }
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }

        return merchantNames;
    }

    /**
     * COUNT(Name) counts only unredeemed rows whose Name is not null; the moveToFirst guard yields
     * 0 if no row comes back.
     */
    int getDealCountForMerchant(String merchant) {
        Cursor cursor = _database.rawQuery("SELECT COUNT(Name) FROM Deals WHERE Merchant=? AND Redeemed=0",
            new String[] { merchant });

        try
        {
            if (!cursor.moveToFirst())
            {
                return 0;
            }

            return cursor.getInt(0);
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
    }

    /**
     * Strictly earlier than currentTime, so a deal expiring exactly now is kept; the caller closes
     * the cursor.
     */
    Cursor getExpiredDealsCursor(long currentTime)
    {
        return _database.query(TABLE_NAME, EXPIRED_DEALS_COLUMNS,
            "ExpirationDate < ?",
            new String[] { Long.toString(currentTime) }, null, null, null);
    }

    /**
     * Same predicate as getExpiredDealsCursor, so with an equal time it removes the rows that
     * query returned, barring writes in between.
     */
    void deleteExpiredDeals(long currentTime)
    {
        _database.delete(TABLE_NAME, "ExpirationDate < ?",
            new String[] { Long.toString(currentTime) });
    }

    /**
     * getColumnIndex needs every column of COLUMNS in the cursor; the Url column fills the link
     * URL.
     */
    private Deal createDealFromCursor(Cursor c)
    {
        Deal deal = new Deal();
        deal.setId(c.getLong(c.getColumnIndex("_id")));
        deal.setBannerUrl(c.getString(c.getColumnIndex("BannerUrl")));
        deal.setName(c.getString(c.getColumnIndex("Name")));
        deal.setDescription(c.getString(c.getColumnIndex("Description")));
        deal.setLinkUrl(c.getString(c.getColumnIndex("Url")));
        deal.setPhoneNumber(c.getString(c.getColumnIndex("PhoneNumber")));
        deal.setType(c.getString(c.getColumnIndex("Type")));
        deal.setCallToAction(c.getString(c.getColumnIndex("CallToAction")));
        deal.setActivationDate(c.getLong(c.getColumnIndex("ActivationDate")));
        deal.setExpirationDate(c.getLong(c.getColumnIndex("ExpirationDate")));
        deal.setIdentifier(c.getString(c.getColumnIndex("Identifier")));
        deal.setSymbology(c.getString(c.getColumnIndex("Symbology")));
        deal.setBarcodeValue(c.getString(c.getColumnIndex("BarcodeValue")));
        deal.setRedemptionCode(c.getString(c.getColumnIndex("RedemptionCode")));
        deal.setMerchant(c.getString(c.getColumnIndex("Merchant")));
        return deal;
    }

    /**
     * Returns false when no row has the deal's _id, for example a deal whose id is still -1.
     */
    boolean markDealRedeemed(Deal deal) {
        ContentValues values = new ContentValues();

        values.put("Redeemed", true);

        int count = _database.update(TABLE_NAME, values, "_id=?",
            new String[] { Long.toString(deal.getId()) });

        return (count > 0);
    }

    /**
     * Updates every row of the merchant, already redeemed ones included, and discards the updated
     * row count.
     */
    void markMerchantDealsRedeemed(String merchant) {
            ContentValues values = new ContentValues(1);

            values.put("Redeemed", true);

            _database.update(TABLE_NAME, values,
                "Merchant=?",
                new String[] { merchant });
    }
}
