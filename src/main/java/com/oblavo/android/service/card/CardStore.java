/*
 * Keeps cards in the Cards table of the app's writable SQLite database, opened once when this
 * singleton is built. It converts between Card objects and rows through the fixed COLUMNS order,
 * which createCardFromCursor reads by index. A separate Position column holds the manual ordering.
 * Lists are sorted either case-insensitively by title or by that position. The two list cursors
 * return the same three columns, _id, Title and NumDeals, so the card list can use either.
 */
package com.oblavo.android.service.card;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.oblavo.android.data.CardStarDatabaseHelper;
import com.oblavo.android.model.Card;
import com.oblavo.android.service.FlurryEventService;
import com.oblavo.android.service.PreferenceService;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.util.List;
import java.util.Vector;

import roboguice.util.Ln;

@Singleton
public class CardStore {

  private static final String COLLATE_NOCASE = " COLLATE NOCASE";

  private static final String TABLE_NAME = "Cards";
  private static final String CARD_POSITION = "Position";
  private static final String CARD_TITLE = "Title";

  public static final String ID = "_id";
  public static final String CODE = "Code";

  public static final String MERCHANT = "Merchant";
  public static final String TITLE = "Title";
  private static final String SYMBOLOGY = "Symbology";
  private static final String INVERTED = "Inverted";

  private static final String CODABAR_START = "CodabarStart";
  private static final String CODABAR_END = "CodabarEnd";


  /**
   * Order matters: persist writes by index and createCardFromCursor reads by index, so any change
   * here must match both.
   */
  private static final String[] COLUMNS = new String[] { ID, CODE, MERCHANT, TITLE,
      SYMBOLOGY, INVERTED, CODABAR_START, CODABAR_END };

  private static final String[] CARD_MERCHANTS_COLUMNS = new String[] { CardStore.ID,
      CardStore.MERCHANT };

  private final SQLiteDatabase _database;

  @Inject
  private PreferenceService _preferences;

  @Inject
  CardStore(Provider<CardStarDatabaseHelper> databaseHelperProvider) {
    CardStarDatabaseHelper databaseHelper = databaseHelperProvider.get();
    // Held for the singleton's whole life; every method uses this same handle.
    _database = databaseHelper.getWritableDatabase();
  }

  /**
   * An id of -1 marks a card not yet stored: it is inserted and given the new row id, and since
   * insert yields -1 on failure, such a card still counts as new afterwards. Otherwise the row
   * with that id is updated. Position is not written here. Errors are logged, not thrown.
   */
  void persist(Card card) {
    try {

      ContentValues values = new ContentValues();

      values.put(COLUMNS[1], card.getCode());
      values.put(COLUMNS[2], card.getMerchant());
      values.put(COLUMNS[3], card.getTitle());
      values.put(COLUMNS[4], card.getSymbology());
      // The boolean is stored as the integer 1 or 0, which createCardFromCursor reads back with ==
      // 1.
      values.put(COLUMNS[5], card.isInverted());
      values.put(COLUMNS[6], card.getCodabarStart());
      values.put(COLUMNS[7], card.getCodabarEnd());

      if (card.getId() == -1L) {
        card.setId(_database.insert(TABLE_NAME, null, values));
      } else {
        _database.update(TABLE_NAME, values, CardStore.ID + "=?",
            new String[] { Long.toString(card.getId()) });
      }

    } catch (Exception ex) {
      Ln.e(ex, "Error persisting Deal");
    }
  }

  /**
   * Writes each card's list index as its Position inside one transaction, e.g. [B, A, C] gives
   * B=0, A=1, C=2. The finally block ends the transaction on every path, including before true is
   * returned. It commits only if setTransactionSuccessful was reached, so a failure rolls back
   * every position and returns false.
   */
  boolean updateCardPositions(List<Card> orderedList) {

    ContentValues values = new ContentValues();

    try {

      _database.beginTransaction();

      for (int index = 0; index < orderedList.size(); index++) {

        Card card = orderedList.get(index);

        // One ContentValues is reused; each put replaces the previous index.
        values.put(CARD_POSITION, Integer.toString(index));

        _database.update(TABLE_NAME, values, CardStore.ID + "=?",
                new String[]{Long.toString(card.getId())});
      }

      _database.setTransactionSuccessful();

      return true;

    } catch (Throwable t) {
      Ln.e(t, "Failed to update card ordering");
    } finally {
      _database.endTransaction();
    }

    return false;
  }

  /**
   * True when at least one row has exactly this merchant name; plain SQLite = compares
   * case-sensitively.
   */
  boolean hasCardWithMerchant(String merchantName) {

    Cursor c = _database.query(TABLE_NAME, new String[] { MERCHANT }, MERCHANT + "=?",
        new String[] { merchantName }, null, null, null);

    try {
      return c.getCount() > 0;
    } finally {
      if (c != null) {
        c.close();
      }
    }
  }

  boolean hasCardWithTitle(String title) {

    Cursor c = _database.query(TABLE_NAME, new String[] { TITLE }, TITLE + "=?",
        new String[]{title}, null, null, null);

    try {
      return c.getCount() > 0;
    } finally {
      if (c != null) {
        c.close();
      }
    }
  }

  Cursor getCardMerchantsCursor(){
    // Grouped by merchant, so there is one row per distinct merchant.
    return _database.query(TABLE_NAME, CARD_MERCHANTS_COLUMNS, null, null, MERCHANT, null, null);
  }

  /**
   * The left join keeps cards with no open deals, whose NumDeals is null. Only Deals rows with
   * Redeemed=0 and a matching merchant are counted, e.g. two unredeemed deals for a card's
   * merchant give NumDeals 2.
   */
  Cursor getCardsAndDealsCursor(boolean autoSortEnabled){
    return _database.rawQuery(
        "SELECT c." + ID + " as " + ID + ", c." + TITLE + " as " + TITLE +
            ", d.NumDeals " +
            "FROM Cards c LEFT OUTER JOIN (SELECT " + MERCHANT + ", COUNT(" + MERCHANT
            + ") NumDeals FROM Deals WHERE Redeemed=0 GROUP BY " + MERCHANT + ") d ON c." + MERCHANT +
            " = d." + MERCHANT + " " +
            "ORDER BY " + getSortOrder(autoSortEnabled), null);
  }

  Cursor getCardsCursor(boolean autoSortEnabled){
    return _database.rawQuery(
        "SELECT " + ID + ", " +	TITLE + ", 0 as NumDeals " +
            "FROM " + TABLE_NAME + " " +
            "ORDER BY " + getSortOrder(autoSortEnabled), null);
  }

  /**
   * Deletes by title, so every row with this title goes. Returns true whenever no exception was
   * thrown, even when nothing matched.
   */
  boolean deleteCard(Card card) {

    boolean success = false;

    try {
      _database.delete(TABLE_NAME, TITLE + "=?", new String[] { card.getTitle() });
      success = true;
    } catch (Exception ex) {
      FlurryEventService.appError("Persistance Error", "Error deleting card.", ex.toString());
    }

    return success;
  }

  /**
   * Returns the card from the first matching row, or null when no row matches.
   */
  Card getCardByTitle(String title) {

    Cursor c = _database.query(TABLE_NAME, COLUMNS, TITLE + "=?", new String[]{title}, null, null, null );

    try {

      if (!c.moveToFirst()) {
        return null;
      }

      return createCardFromCursor(c);

    } finally {
      if (c != null)
        c.close();
    }
  }

  Card getCardById(long id) {

    Cursor c = _database.query(TABLE_NAME, COLUMNS, ID + "=?",
        new String[] { Long.toString(id) }, null, null, null);
    try {

      if (!c.moveToFirst()) {
        return null;
      }

      return createCardFromCursor(c);

    } finally {
      if (c != null)
        c.close();
    }

  }

  /**
   * Counts by fetching the id column and taking the cursor's row count.
   */
  long getCount() {

    Cursor c = _database.query(TABLE_NAME, new String[] { ID }, null, null, null, null,
        null);

    try {
      return c.getCount();
    } finally {
      if (c != null)
        c.close();
    }
  }

  /**
   * Orders by the stored auto-sort preference; an empty table gives an empty Vector.
   */
  Vector<Card> loadAll() {

    String orderBy = getSortOrder(_preferences.isAutoSortEnabled());

    Cursor c = _database.query(TABLE_NAME, COLUMNS, null, null, null, null, orderBy);

    Vector<Card> cards = new Vector<>(c.getCount());

    try {

      if (!c.moveToFirst()) {
        return cards;
      }

      do {
        cards.add(createCardFromCursor(c));
      } while (c.moveToNext());

    } finally {
      if (c != null)
        c.close();
    }

    return cards;
  }

  /**
   * Reads by position in COLUMNS, so the cursor must come from a query that selects COLUMNS.
   */
  private Card createCardFromCursor(Cursor c) {

    Card card = new Card();

    card.setId(c.getInt(0));
    card.setCode(c.getString(1));
    card.setMerchant(c.getString(2));
    card.setTitle(c.getString(3));
    card.setSymbology(c.getString(4));
    card.setInverted(c.getInt(5) == 1);
    card.setCodabarStart(c.getString(6));
    card.setCodabarEnd(c.getString(7));

    return card;
  }

  /**
   * Auto-sort orders by title ignoring case, e.g. apple before Banana; otherwise rows follow the
   * saved Position.
   */
  private String getSortOrder(boolean autoSortEnabled){

    return autoSortEnabled ? CARD_TITLE + COLLATE_NOCASE : CARD_POSITION;
  }

}
