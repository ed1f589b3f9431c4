/*
 * Keeps merchant records in the Merchants SQLite table, using one database connection opened
 * through MerchantDatabaseHelper. persist inserts or updates depending on whether the Merchant
 * already has a row id. Reads either turn a full row back into a Merchant by name or return open
 * cursors of id and name for listing. The listing queries skip hidden rows and sort names without
 * regard to case. persist and createMerchantFromCursor both rely on the column positions in
 * ALL_COLUMNS, so they must change together.
 */
package com.oblavo.android.service.merchants;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.oblavo.android.data.MerchantDatabaseHelper;
import com.oblavo.android.model.Merchant;
import com.oblavo.android.service.FlurryEventService;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.util.Vector;

import roboguice.util.Ln;

@Singleton
class MerchantStore {
    public final static String CATEGORY_COLUMN = "Grouping";

    private static final String TABLE_NAME = "Merchants";
    private static final String ORDER_BY_MERCHANT_NAME = "Name COLLATE NOCASE";
    /**
     * Order matters here: persist writes by index 1 to 12 and createMerchantFromCursor reads by
     * index 0 to 12, so adding or reordering a name shifts every mapping.
     */
    private static final String[] ALL_COLUMNS = {"_id", "Name", CATEGORY_COLUMN, "Login", "Code", "Phone", "Symbology", "SymbologyCode", "Web", "Hidden", "AlternateLogo", "ZipCodes", "SignUp"};
    private static final String[] GETMERCHANTS_COLUMNS = {"_id", "Name"};
    /**
     * The single-value lookups read index 1 of these projections, so the wanted column must stay
     * second, after _id.
     */
    private static final String[] GETMERCHANTCODE_COLUMNS = {"_id", "Code"};
    private static final String[] GETSYMBOLOGYCODE_COLUMNS = {"_id", "SymbologyCode"};

    /**
     * A single writable connection is kept for the life of the singleton, and every method uses it
     * directly with no locking of its own.
     */
    private final SQLiteDatabase _database;

    @Inject
    MerchantStore(Provider<MerchantDatabaseHelper> helperProvider) {
        MerchantDatabaseHelper helper = helperProvider.get();
        // The database is opened once, at construction, rather than on each call.
        _database = helper.getWritableDatabase();
    }

    /**
     * Writes every column except _id. Any exception is logged and reported as an app error rather
     * than thrown, so callers cannot tell a failed write from a successful one.
     */
    public void persist(Merchant merchant) {
        try {
            ContentValues values = new ContentValues();
            values.put(ALL_COLUMNS[1], merchant.getName());
            values.put(ALL_COLUMNS[2], merchant.getGroup());
            values.put(ALL_COLUMNS[3], merchant.getLogin());
            values.put(ALL_COLUMNS[4], merchant.getCode());
            values.put(ALL_COLUMNS[5], merchant.getPhone());
            values.put(ALL_COLUMNS[6], merchant.getSymbology());
            values.put(ALL_COLUMNS[7], merchant.getSymbologyCode());
            values.put(ALL_COLUMNS[8], merchant.getWeb());
            // The boolean is stored as 1 or 0, which is what the Hidden=0 filters and the == 1
            // check in createMerchantFromCursor expect.
            values.put(ALL_COLUMNS[9], merchant.isHidden());
            values.put(ALL_COLUMNS[10], merchant.getAlternateLogo());
            values.put(ALL_COLUMNS[11], merchant.getZipCodes());
            values.put(ALL_COLUMNS[12], merchant.getSignUp());

            // An id of -1 marks a merchant that is not yet stored. After the insert, the returned
            // row id is written back, so a later persist of the same object updates the row
            // instead of inserting another.
            if (merchant.getId() == -1) {
                long id = _database.insert(TABLE_NAME, null, values);
                Ln.d("Merchant " + merchant.getName() + " persisted with id: " + id);
                merchant.setId(id);
            } else {
                _database.update(TABLE_NAME, values, "_id=?", new String[] {Long.toString(merchant.getId())});
            }
        } catch (Exception e) {
            Ln.e(e, "Failed to persist merchant.");
            FlurryEventService.appError("Persistance Error", "Error persisting merchant: " + merchant.toString(), e.toString());
        }
    }

    /**
     * Matches on name rather than _id, so every row with that name is removed; errors are only
     * logged.
     */
    public void deleteMerchant(Merchant merchant) {
        try {
            _database.delete(TABLE_NAME, "Name=?", new String[] {merchant.getName()});
        } catch (Exception e) {
            Ln.e(e, "Error deleting merchant");
        }
    }

    /**
     * Returns null when no row has exactly this name; if several rows match, the first one the
     * query yields is used.
     */
    public Merchant get(String merchantName) {
        Cursor c = _database.query(TABLE_NAME, ALL_COLUMNS, "Name=?", new String[] {merchantName}, null, null, null);
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            return createMerchantFromCursor(c);
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Collects the second column of getGroupsCursor, which gives one entry per distinct category
     * value.
     */
    public Vector<String> getGroups() {
        Cursor c = getGroupsCursor();
        Vector<String> groups = new Vector<String>(c.getCount());
        try {
            if (c.moveToFirst()) {
                do {
                    groups.add(c.getString(1));
                } while (c.moveToNext());
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return groups;
    }

    /**
     * GROUP BY on the category column yields one row per distinct value; with no ORDER BY, the row
     * order is whatever SQLite produces.
     */
    public Cursor getGroupsCursor() {
        return _database.query(TABLE_NAME, new String[] { "_id", CATEGORY_COLUMN }, null, null, CATEGORY_COLUMN, null, null);
    }


    public Cursor getMerchants() {
        return _database.query(TABLE_NAME, GETMERCHANTS_COLUMNS, "Hidden=0", null, null, null, ORDER_BY_MERCHANT_NAME);
    }

    public Cursor getMerchantsInCategory(String category) {
        return _database.query(TABLE_NAME, GETMERCHANTS_COLUMNS, "Hidden=0 and Grouping=?", new String[] {category}, null, null, ORDER_BY_MERCHANT_NAME);
    }

    public Cursor getFilteredMerchants(String filter) {
        // The filter is wrapped as a substring pattern, so "mart" matches "Food Mart", and any %
        // or _ inside the filter acts as a LIKE wildcard.
        return _database.query(TABLE_NAME, GETMERCHANTS_COLUMNS, "Hidden=0 and Name LIKE ?", new String[] {"%" + filter + "%"}, null, null, ORDER_BY_MERCHANT_NAME);
    }

    public Cursor getFilteredMerchantsInCategory(String category, String filter) {
        return _database.query(TABLE_NAME, GETMERCHANTS_COLUMNS, "Hidden=0 and Name LIKE ? and Grouping=?", new String[] {"%" + filter + "%", category}, null, null, ORDER_BY_MERCHANT_NAME);
    }

    /**
     * Returns -1 when the name is not found, otherwise the Code column of the first matching row.
     */
    public int getMerchantCode(String merchantName) {
        Cursor c = _database.query(TABLE_NAME, GETMERCHANTCODE_COLUMNS, "Name=?", new String[] {merchantName}, null, null, null);
        try {
            if (!c.moveToFirst()) {
                return -1;
            }

            return c.getInt(1);
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }    
    
    /**
     * Same lookup shape as getMerchantCode, reading SymbologyCode instead; it returns -1 when the
     * name is not found.
     */
    public int getSymbologyCode(String merchantName) {
        Cursor c = _database.query(TABLE_NAME, GETSYMBOLOGYCODE_COLUMNS, "Name=?", new String[] {merchantName}, null, null, null);
        try {
            if (!c.moveToFirst()) {
                return -1;
            }

            return c.getInt(1);
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Deletes every merchant row, hidden ones included.
     */
    public void removeAll() {
        _database.delete(TABLE_NAME, null, null);
    }

    /**
     * Reads by column position, so the cursor must use the ALL_COLUMNS projection; Hidden becomes
     * true only for a stored 1.
     */
    private Merchant createMerchantFromCursor(Cursor c) {
        Merchant m = new Merchant();
        m.setId(c.getLong(0));
        m.setName(c.getString(1));
        m.setGroup(c.getString(2));
        m.setLogin(c.getString(3));
        m.setCode(c.getInt(4));
        m.setPhone(c.getString(5));
        m.setSymbology(c.getString(6));
        m.setSymbologyCode(c.getInt(7));
        m.setWeb(c.getString(8));
        m.setHidden(c.getInt(9) == 1);
        m.setAlternateLogo(c.getString(10));
        m.setZipCodes(c.getString(11));
        m.setSignUp(c.getString(12));
        return m;
    }
}
