/*
 * Stores loyalty cards and their places in a SQLite database and reads them back as Card2 and
 * Match objects or as raw cursors for list views. Writes go through saveCard, which inserts or
 * updates the card row and then writes each of its places keyed by the card's row id. Reads
 * rebuild objects by cursor column position, so the column arrays and the reader methods must stay
 * in step. One writable database handle is opened when the singleton is built and shared by every
 * method.
 */
package com.oblavo.android.service.cards;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.oblavo.android.db.CardsDatabaseHelper;
import com.oblavo.android.model.Card2;
import com.oblavo.android.model.Match;
import com.oblavo.android.service.AnalyticsTracker;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.util.List;
import java.util.Vector;

import roboguice.util.Ln;

@Singleton
public class CardDatabase {

    /**
     * Index 0 aliases the row id to _id. Indexes 1 to 13 are used by saveCard when writing and by
     * readCard when reading, so reordering or inserting entries shifts both mappings.
     */
    private static final String[] CARD_COLUMNS = new String[] {
            "ROWID AS _id",
            "Code",
            "Merchant",
            "Title",
            "Symbology",
            "Scanned",
            "Inverted",
            "CodabarStart",
            "CodabarEnd",
            "Width",
            "Favorite",
            "Landscape",
            "Serial",
            "Display"
    };

    /**
     * Index 1 (CardId) links a place to its card's row id; readPlace skips it because the card
     * already owns the place.
     */
    private static final String[] PLACE_COLUMNS = new String[] {
            "ROWID AS _id",
            "CardId",
            "Count",
            "Distance",
            "Latitude",
            "Longitude",
            "Merchant",
            "Radius",
            "Title",
            "VenueId"
    };

    private static final String[] MERCHANT_COLUMNS = new String[] {
            "ROWID AS _id",
            "Merchant"
    };

    /**
     * Opened once in the constructor and never closed here, so every query shares this one
     * connection.
     */
    private final SQLiteDatabase database;

    @Inject
    CardDatabase(Provider<CardsDatabaseHelper> databaseProvider) {
        this.database = databaseProvider.get().getWritableDatabase();
    }


    /**
     * Save the card to the database, then save its places.
     */
    void saveCard(Card2 card) {
        try {
            ContentValues values = new ContentValues(CARD_COLUMNS.length);
            values.put(CARD_COLUMNS[1], card.getCode());
            values.put(CARD_COLUMNS[2], card.getMerchant());
            values.put(CARD_COLUMNS[3], card.getTitle());
            values.put(CARD_COLUMNS[4], card.getFormat());
            values.put(CARD_COLUMNS[5], card.isScanned());
            values.put(CARD_COLUMNS[6], card.isInverted());
            values.put(CARD_COLUMNS[7], card.getStartChar());
            values.put(CARD_COLUMNS[8], card.getEndChar());
            values.put(CARD_COLUMNS[9], card.getWidth());
            values.put(CARD_COLUMNS[10], card.isFavorite());
            values.put(CARD_COLUMNS[11], card.isLandscape());
            values.put(CARD_COLUMNS[12], card.getSerial());
            values.put(CARD_COLUMNS[13], card.isBarcodeDisplayed());

            // An id of -1 marks a card not yet stored. The insert returns the new row id, and that
            // id becomes the card's id.
            if(card.getCardId() == -1) {
                Ln.d("Inserting card: " + values);
                card.setCardId(database.insert("Cards", null, values));

            } else {
                Ln.d("Updating card: " + values);
                database.update("Cards", values, "_id=?", new String[] {Long.toString(card.getCardId())});
            }
            // This runs after the insert so that savePlaces reads the card's new row id; running
            // it earlier would write -1 into every place's CardId.
            savePlaces(card);


        } catch(Exception e) {
            // Failures are only logged, so callers cannot tell whether the card or its places were
            // saved.
            Ln.e(e, "Error persisting card");
        }
    }

    /**
     * Save the places associated with the card to the database.
     */
    void savePlaces(Card2 card) {
        try {
            for (Match place : card.getPlaces()) {
                ContentValues values = new ContentValues(PLACE_COLUMNS.length);
                values.put(PLACE_COLUMNS[1], card.getCardId());
                values.put(PLACE_COLUMNS[2], place.getCount());
                values.put(PLACE_COLUMNS[3], place.getDistance());
                values.put(PLACE_COLUMNS[4], place.getLatitude());
                values.put(PLACE_COLUMNS[5], place.getLongitude());
                values.put(PLACE_COLUMNS[6], place.getMerchant());
                values.put(PLACE_COLUMNS[7], place.getRadius());
                values.put(PLACE_COLUMNS[8], place.getTitle());
                values.put(PLACE_COLUMNS[9], place.getVenueId());

                // Places follow the same rule as cards: -1 means insert and keep the new row id,
                // anything else updates that row.
                if (place.getId() == -1) {
                    place.setId(database.insert("Places", null, values));
                } else {
                    database.update("Places", values, "ROWID=?", new String[] { Long.toString(place.getId()) });
                }
            }
        } catch(Exception e) {
            Ln.e(e, "Error persisting places");
        }
    }

    /**
     * Save a new ordering of all of the cards in a single transaction.
     */
    boolean updateOrder(List<Card2> cards) {
        // One ContentValues is reused for every row; only Position changes between iterations.
        ContentValues values = new ContentValues();
        try {
            database.beginTransaction();

            for (int index = 0; index < cards.size(); index++) {
                Card2 card = cards.get(index);
                // The list index becomes the stored position, so cards [A, B, C] get positions 0,
                // 1, 2 and load back in that order when sorting by Position.
                values.put("Position", Integer.toString(index));
                database.update("Cards", values, "_id=?", new String[] { Long.toString(card.getCardId()) });
            }

            // If any update throws, this is skipped, endTransaction rolls back every row, and the
            // method returns false.
            database.setTransactionSuccessful();
            return true;

        } catch(Throwable e) {
            Ln.e(e, "Failed to update card ordering");
            return false;

        } finally {
            database.endTransaction();
        }
    }

    boolean hasMerchant(String merchant) {
        Cursor cursor = null;
        try {
            // Matches the merchant exactly, case included; the cursor is opened only to count rows
            // and is closed in the finally block.
            cursor = database.query("Cards", new String[] { "Merchant" }, "Merchant=?",
                    new String[] { merchant }, null, null, null);
            return cursor.getCount() > 0;

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    boolean hasTitle(String title) {
        Cursor cursor = null;
        try {
            cursor = database.query("Cards", new String[] { "Title" }, "Title=?",
                    new String[] { title }, null, null, null);
            return cursor.getCount() > 0;

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Query for every distinct merchant from the database.
     */
    Cursor queryMerchants() {
        // Grouping by Merchant returns one row per distinct merchant name. The caller owns the
        // returned cursor and must close it.
        return database.query("Cards", MERCHANT_COLUMNS, null, null,
                "Merchant", null, null);
    }

    Cursor queryCardsWithDealCounts(boolean useAlpha) {
        // A correlated subquery counts the unredeemed deals whose merchant name equals the card's
        // merchant. Cards from a fixed list of merchants are left out, and the caller must close
        // the cursor.
        return database.rawQuery("SELECT _id, Title, (SELECT COUNT(MerchantName) " +
                "FROM Deals d WHERE Redeemed=0 AND d.MerchantName=c.Merchant) AS NumDeals " +
                "FROM Cards c " +
                "WHERE Merchant NOT IN ('BuyWithMe', " +
                "'DealOn', " +
                "'Gilt City', " +
                "'Groupon', " +
                "'Honest Discounts', " +
                "'Honest Discounts Pets', " +
                "'Mobile Spinach', " +
                "'Peekaboo', " +
                "'SaveLocal') " +
                "ORDER BY " + orderBy(useAlpha), null);
    }

    Cursor queryCardsWithoutDealCounts(boolean useAlpha) {
       // Gives the same three columns as the deal-count query, with NumDeals fixed at 0, so both
       // cursors can feed the same consumer.
       return database.rawQuery("SELECT _id, Title, 0 as NumDeals " +
                "FROM Cards " +
                "WHERE Merchant NOT IN ('BuyWithMe', " +
                "'DealOn', " +
                "'Gilt City', " +
                "'Groupon', " +
                "'Honest Discounts', " +
                "'Honest Discounts Pets', " +
                "'Mobile Spinach', " +
                "'Peekaboo'," +
                "'SaveLocal') " +
                "ORDER BY " + orderBy(useAlpha), null);
    }

    void deleteAll() {
        try {
            // The two deletes are not in a transaction, so a failure after the first one leaves
            // places without cards.
            database.delete("Cards", null, null);
            database.delete("Places", null, null);
        } catch (Exception e) {
            Ln.e(e);
            AnalyticsTracker.logBlank("Persistance Error", "Error deleting all cards", e.toString());
        }
    }

    boolean deleteCard(Card2 card) {
        try {
            // Removes this card by id, and its places with it.
            database.delete("Cards", "_id=?", new String[] { Long.toString(card.getCardId()) });
            database.delete("Places", "CardId=?", new String[] { Long.toString(card.getCardId()) });
            return true;
        } catch (Exception e) {
            AnalyticsTracker.logBlank("Persistance Error", "Error deleting card.", e.toString());
        }
        return false;
    }

    void loadPlaces(Card2 card) {
        // An unsaved card has no stored places, so this skips the query.
        if(card.getCardId() == -1) return;

        Cursor cursor = null;
        try {
            cursor = database.query("Places", PLACE_COLUMNS, "CardId=?",
                    new String[] { Long.toString(card.getCardId())}, null, null, null);
            while (cursor.moveToNext()){
                // Places are appended to whatever places the card already holds.
                card.addPlace(readPlace(cursor));
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    Card2 findByTitle(String title) {
        Card2 result = null;
        Cursor cursor = null;
        try {
            cursor = database.query("Cards", CARD_COLUMNS, "Title=?",
                    new String[] { title }, null, null, null);
            // Only the first matching row is used when several cards share a title, and that
            // card's places are loaded too.
            if (cursor.moveToFirst()) {
                result = readCard(cursor);
                loadPlaces(result);
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    Card2 findById(long id) {
        Card2 result = null;
        Cursor cursor = null;
        try {
            cursor = database.query("Cards", CARD_COLUMNS, "_id=?",
                    new String[] { Long.toString(id) }, null, null, null);
            // Unlike findByTitle, this does not load places, so the returned card's place list is
            // left as Card2 creates it.
            if (cursor.moveToFirst()) {
                result = readCard(cursor);
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    long count() {
        Cursor cursor = null;
        try {
            // Counts rows by fetching every id and reading the cursor's size.
            cursor = database.query("Cards", new String[]{"_id"}, null,
                    null, null, null, null);
            return cursor.getCount();

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Read all cards from the database.
     */
    Vector<Card2> loadAll(boolean useAlpha) {
        String orderby = orderBy(useAlpha);

        // Queried outside the try block, so a failing query throws to the caller. With at least
        // one card, the close in finally always runs.
        Cursor cursor = database.query("Cards", CARD_COLUMNS, null, null, null, null, orderby);
        Vector<Card2> cards = new Vector<Card2>(cursor.getCount());
        try {
            if (cursor.moveToFirst()) {
                do {
                    Card2 card = readCard(cursor);
                    // Runs one extra Places query for each card loaded.
                    loadPlaces(card);
                    cards.add(card);
                } while (cursor.moveToNext());
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return cards;
    }

    private Card2 readCard(Cursor cursor) {
        Card2 card = new Card2();
        // Each index matches the CARD_COLUMNS position, and boolean columns count as true only
        // when they hold exactly 1, the value that ContentValues stores for true.
        card.setCardId(cursor.getInt(0));
        card.setCode(cursor.getString(1));
        card.setMerchant(cursor.getString(2));
        card.setTitle(cursor.getString(3));
        card.setFormat(cursor.getString(4));
        card.setScanned(cursor.getInt(5) == 1);
        card.setInverted(cursor.getInt(6) == 1);
        card.setStartChar(cursor.getString(7));
        card.setEndChar(cursor.getString(8));
        card.setWidth(cursor.getString(9));
        card.setFavorite(cursor.getInt(10) == 1);
        card.setLandscape(cursor.getInt(11) == 1);
        card.setSerial(cursor.getString(12));
        card.setBarcodeDisplayed(cursor.getInt(13) == 1);
        return card;
    }

    private Match readPlace(Cursor cursor) {
        Match place = new Match();
        // Index 1 (CardId) is not read here; the other indexes follow PLACE_COLUMNS.
        place.setId(cursor.getInt(0));
        place.setCount(cursor.getInt(2));
        place.setDistance(cursor.getFloat(3));
        place.setLatitude(cursor.getFloat(4));
        place.setLongitude(cursor.getFloat(5));
        place.setMerchant(cursor.getString(6));
        place.setRadius(cursor.getFloat(7));
        place.setTitle(cursor.getString(8));
        place.setVenueId(cursor.getString(9));
        return place;
    }

    private String orderBy(boolean byTitle) {
        // True gives a case-insensitive sort by title; false uses the Position values written by
        // updateOrder.
        return byTitle ? "Title COLLATE NOCASE" : "Position";
    }
}
