/*
 * Reads and writes rows of the Merchants table through the injected MerchantDatabaseHelper,
 * matching rows by their Name column. persist upserts by running an update and then an insert when
 * no row matched; delete and deleteAll remove rows. findByName and getMerchantCode read a single
 * row and close their cursor themselves, while the query methods return open cursors that the
 * caller must close. Failures in persist and delete are caught and logged rather than thrown.
 */
package com.oblavo.android.service.merchants;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.oblavo.android.db.MerchantDatabaseHelper;
import com.oblavo.android.model.Store;
import com.oblavo.android.service.AnalyticsTracker;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import roboguice.util.Ln;

@Singleton
class MerchantsDao
{
  /**
   * The "ROWID AS _id" alias supplies the _id column that Android cursor adapters require;
   * fromCursor reads every column by name, so the order here does not matter.
   */
  private static final String[] FULL_PROJECTION = { "ROWID AS _id", "Name", "ShortName", "CategoryGroup", "Login", "MerchantCode", "Phone", "SymbologyCode", "Web", "Logo", "ZipCodes", "SignUp", "Facebook", "Twitter", "Contact", "Back", "BackHash", "HiBack", "HiBackHash","Front","FrontHash","HiFront","HiFrontHash","Logo","LogoHash","HiLogo","HiLogoHash","ForceNumber","ForceLocation" };
  private static final String[] NAME_PROJECTION = { "ROWID AS _id", "Name", "ShortName" };
  private static final String[] CODE_PROJECTION = { "ROWID AS _id", "MerchantCode" };
  private static final String[] SYMBOLOGY_PROJECTION = { "ROWID AS _id", "SymbologyCode" };
  private static final String[] LOGO_PROJECTION = { "ROWID AS _id", "Logo", "LogoHash", "HiLogo", "HiLogoHash" };

  @Inject
  private MerchantDatabaseHelper dbHelper;

  @Inject
  private MerchantsDao()
  {
  }

  @SuppressLint("NewApi")
  public void persist(ContentValues merchant)
  {
    try {
      SQLiteDatabase db = dbHelper.getWritableDatabase();
      // The update's row count shows whether a row with this Name already existed.
      int res = db.update("Merchants", merchant, "Name=?", new String[] { merchant.getAsString("Name") });
      // A result of 0 means no row had this Name, so the values are inserted as a new row.
      if (res == 0) {
        // SQLiteDatabase.insert returns -1 on failure instead of throwing, so the logged id may be
        // -1.
        long id = db.insert("Merchants", null, merchant);
        Ln.d("Merchant " + merchant.getAsString("Name") + " inserted with id: " + id);
      }
      else {
        Ln.d("Merchant " + merchant.getAsString("Name") + " updated");
      }
      Ln.d("Values: " + merchant);
    }
    catch (Exception e)
    {
      Ln.e(e, "Failed to persist merchant.");
      // Failures are also reported to analytics together with the values that failed.
      AnalyticsTracker.logBlank("Persistance Error", "Error persisting merchant: " + merchant, e.toString());
    }
  }

  public void delete(ContentValues merchant)
  {
    try
    {
      SQLiteDatabase db = dbHelper.getWritableDatabase();
      db.delete("Merchants", "Name=?", new String[] { merchant.getAsString("Name") });
    }
    catch (Exception e)
    {
      Ln.e(e, "Error deleting merchant");
    }
  }

  /**
   * Returns the first row whose Name matches exactly, or null when there is none.
   */
  public Store findByName(String name)
  {
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    Cursor cursor = db.query("Merchants", FULL_PROJECTION, "Name=?", new String[] { name }, null, null, null);
    try {
      if (cursor.moveToFirst()) {
        return fromCursor(cursor);
      }
    }
    finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return null;
  }

  public Cursor queryCategories()
  {
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    // GROUP BY yields one row per category, leaving out 'Local'; in each group, _id comes from one
    // row of that group.
    return db.query("Merchants", new String[] { "ROWID AS _id", "CategoryGroup" }, "CategoryGroup <> 'Local'", null, "CategoryGroup", null, null);
  }

  public Cursor queryByName(String prefix)
  {
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    // Despite the parameter name, the input is wrapped in %, so it matches anywhere in Name, and
    // any % or _ in it act as wildcards. Only rows with SymbologyCode above 0 are listed, sorted
    // case-insensitively.
    return db.query("Merchants", NAME_PROJECTION, "SymbologyCode > 0 and Name LIKE ?", new String[] { "%" + prefix + "%" }, null, null, "Name COLLATE NOCASE");
  }

  public Cursor queryByNameAndCategory(String category, String prefix)
  {
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    // Same as queryByName, but also limited to the one exact category.
    return db.query("Merchants", NAME_PROJECTION,"SymbologyCode > 0 and Name LIKE ? and CategoryGroup=?", new String[] { "%" + prefix + "%", category }, null, null, "Name COLLATE NOCASE");
  }

  public int getMerchantCode(String merchantName)
  {
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    Cursor cursor = db.query("Merchants", CODE_PROJECTION, "Name=?", new String[] { merchantName }, null, null, null);
    try {
      if (cursor.moveToFirst()) {
        // Index 1 is MerchantCode, since _id takes index 0 in CODE_PROJECTION.
        return cursor.getInt(1);
      }
    }
    finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    // -1 means no merchant has this name.
    return -1;
  }

  public void deleteAll() {
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    // A null where clause deletes every row in the table.
    db.delete("Merchants", null, null);
  }

  /**
   * Expects a cursor built with FULL_PROJECTION that is already positioned on a row.
   */
  private Store fromCursor(Cursor cursor)
  {
    Store merchant = new Store();
    merchant.setId(cursor.getLong(cursor.getColumnIndex("_id")));
    merchant.setName(cursor.getString(cursor.getColumnIndex("Name")));
    merchant.setShortName(cursor.getString(cursor.getColumnIndex("ShortName")));
    merchant.setCategoryGroup(cursor.getString(cursor.getColumnIndex("CategoryGroup")));
    merchant.setLogin(cursor.getString(cursor.getColumnIndex("Login")));
    merchant.setMerchantCode(cursor.getInt(cursor.getColumnIndex("MerchantCode")));
    merchant.setPhone(cursor.getString(cursor.getColumnIndex("Phone")));
    merchant.setSymbologyCode(cursor.getInt(cursor.getColumnIndex("SymbologyCode")));
    merchant.setWeb(cursor.getString(cursor.getColumnIndex("Web")));
    merchant.setZipCodes(cursor.getString(cursor.getColumnIndex("ZipCodes")));
    merchant.setSignUp(cursor.getString(cursor.getColumnIndex("SignUp")));
    merchant.setContact(cursor.getString(cursor.getColumnIndex("Contact")));
    merchant.setTwitter(cursor.getString(cursor.getColumnIndex("Twitter")));
    merchant.setFacebook(cursor.getString(cursor.getColumnIndex("Facebook")));
    merchant.setFront(cursor.getString(cursor.getColumnIndex("Front")));
    merchant.setFrontHash(cursor.getString(cursor.getColumnIndex("FrontHash")));
    merchant.setHiFront(cursor.getString(cursor.getColumnIndex("HiFront")));
    merchant.setHiFrontHash(cursor.getString(cursor.getColumnIndex("HiFrontHash")));
    merchant.setBack(cursor.getString(cursor.getColumnIndex("Back")));
    merchant.setBackHash(cursor.getString(cursor.getColumnIndex("BackHash")));
    merchant.setHiBack(cursor.getString(cursor.getColumnIndex("HiBack")));
    merchant.setHiBackHash(cursor.getString(cursor.getColumnIndex("HiBackHash")));
    merchant.setLogo(cursor.getString(cursor.getColumnIndex("Logo")));
    merchant.setLogoHash(cursor.getString(cursor.getColumnIndex("LogoHash")));
    merchant.setHiLogo(cursor.getString(cursor.getColumnIndex("HiLogo")));
    merchant.setHiLogoHash(cursor.getString(cursor.getColumnIndex("HiLogoHash")));
    merchant.setForceNumber(cursor.getString(cursor.getColumnIndex("ForceNumber")));
    merchant.setForceLocation(cursor.getString(cursor.getColumnIndex("ForceLocation")));
    return merchant;
  }
}
