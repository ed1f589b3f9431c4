/*
 * Exercises CardStore against the Robolectric application's database, reached through the
 * RoboGuice injector. The tests cover saving cards with places, finding and updating them,
 * deleting, reordering, the home-screen lists with deal counts, and restoring from an XML backup.
 * Each test seeds cards with addCard, which builds a Card2 and saves it in one step. Results are
 * read back through store queries, or through a raw count of the Places table. setUp fetches one
 * injector that the store and every helper share, so DealRepository, CardsDatabaseHelper and
 * CacheStorage all resolve against the same application.
 */
package com.oblavo.android.service.cards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.google.inject.Injector;
import com.oblavo.android.db.CardsDatabaseHelper;
import com.oblavo.android.model.Card2;
import com.oblavo.android.model.Match;
import com.oblavo.android.model.Offer;
import com.oblavo.android.service.CacheStorage;
import com.oblavo.android.service.deals.DealRepository;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import roboguice.RoboGuice;

@RunWith(RobolectricTestRunner.class)
public class CardStoreTest {
    private Injector injector;
    private CardStore store;

    @Before
    public void setUp() {
        // The injector is kept in a field because the helpers below fetch other services from it.
        injector = RoboGuice.getInjector(RuntimeEnvironment.getApplication());
        store = injector.getInstance(CardStore.class);
    }

    /**
     * The code is derived from the title's length, so each title maps to a known code: "Groceries"
     * has 9 letters, which gives "40009". Every place shares the card's merchant and one fixed
     * coordinate. The card is saved before it is returned, so callers can pass it straight to
     * deleteCard or updateOrder.
     */
    private Card2 addCard(String title, String merchant, String... places) {
        Card2 card = new Card2();
        card.setTitle(title);
        card.setMerchant(merchant);
        card.setCode("4000" + title.length());
        for (String place : places) {
            Match match = new Match();
            match.setMerchant(merchant);
            match.setTitle(place);
            match.setLatitude(40.1f);
            match.setLongitude(-74.2f);
            card.addPlace(match);
        }
        store.saveCard(card);
        return card;
    }

    /**
     * Turns each row into "text:number", taking column 1 as text and column 2 as an int. This lets
     * a whole cursor be compared to a list in one assertion. It closes the cursor, so it can only
     * be called once per query.
     */
    private List<String> titles(Cursor cursor) {
        List<String> titles = new ArrayList<String>();
        while (cursor.moveToNext()) {
            titles.add(cursor.getString(1) + ":" + cursor.getInt(2));
        }
        cursor.close();
        return titles;
    }

    /**
     * Counts rows in the Places table directly, which shows whether places are removed along with
     * their card.
     */
    private int countPlaces() {
        Cursor cursor = injector.getInstance(CardsDatabaseHelper.class).getReadableDatabase()
                .rawQuery("SELECT COUNT(*) FROM Places", null);
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    @Test
    public void addsCardWithPlacesAndFindsItByTitle() {
        addCard("Groceries", "Acme Foods", "Main St", "Elm St");

        Card2 found = store.findByTitle("Groceries");
        assertEquals("40009", found.getCode());
        assertEquals("Acme Foods", found.getMerchant());
        // Places come back in the order they were added.
        assertEquals(2, found.getPlaces().length);
        assertEquals("Main St", found.getPlaces()[0].getTitle());
        assertEquals("Elm St", found.getPlaces()[1].getTitle());
        assertEquals(40.1f, found.getPlaces()[1].getLatitude(), 0.001f);
        assertTrue(store.hasTitle("Groceries"));
    }

    @Test
    public void savingAStoredCardAgainUpdatesItsPlaces() {
        addCard("Groceries", "Acme Foods", "Main St", "Elm St");
        Card2 found = store.findByTitle("Groceries");
        found.getPlaces()[0].setTitle("Oak St");

        // Saving a card that came from the store changes its existing places instead of adding a
        // second card.
        store.saveCard(found);

        Match[] places = store.findByTitle("Groceries").getPlaces();
        assertEquals(Arrays.asList("Oak St", "Elm St"), Arrays.asList(places[0].getTitle(), places[1].getTitle()));
        assertEquals(1, store.count());
    }

    @Test
    public void homeListHidesDealSitesAndCountsDealsInTitleOrder() {
        addCard("beta", "Acme Foods");
        addCard("Alpha", "Green Grocer");
        // The card with the "Groupon" merchant is left out of both lists because true is passed to
        // the queries.
        addCard("Coupons", "Groupon");
        Offer deal = new Offer();
        deal.setMerchantName("Acme Foods");
        deal.setIdentifier("d1");
        deal.setExpires(System.currentTimeMillis() + 86400000L);
        // The deal expires one day after now, so it still counts for the Acme Foods card.
        injector.getInstance(DealRepository.class).saveDeal(deal);

        // "Alpha" comes before "beta" even though lowercase sorts after uppercase in plain code
        // order, so titles are ordered without regard to case. Only beta's merchant has a deal,
        // giving a count of 1.
        assertEquals(Arrays.asList("Alpha:0", "beta:1"), titles(store.queryCardsWithDealCounts(true)));
        // Without deal counts the number column is 0 for every row.
        assertEquals(Arrays.asList("Alpha:0", "beta:0"), titles(store.queryCardsWithoutDealCounts(true)));
    }

    @Test
    public void reorderedCardsComeInTheirNewOrder() {
        Card2 first = addCard("First", "Acme Foods");
        Card2 second = addCard("Second", "Green Grocer");
        Card2 third = addCard("Third", "Acme Foods");

        assertTrue(store.updateOrder(Arrays.asList(third, first, second)));

        // With false no merchant is hidden, and rows follow the order given to updateOrder rather
        // than title order.
        assertEquals(Arrays.asList("Third:0", "First:0", "Second:0"), titles(store.queryCardsWithoutDealCounts(false)));
    }

    @Test
    public void saveCardDeletesTheCardAndItsPlaces() {
        addCard("Keep", "Green Grocer", "Oak St");
        Card2 card = addCard("Groceries", "Acme Foods", "Main St", "Elm St");

        store.deleteCard(card);

        assertNull(store.findByTitle("Groceries"));
        assertEquals(1, store.count());
        // Only the Oak St place of the kept card remains, so both places of the deleted card are
        // gone.
        assertEquals(1, countPlaces());
    }

    @Test
    public void deletingACardKeepsAnotherCardWithTheSameTitle() {
        addCard("Groceries", "Green Grocer", "Oak St");
        // Both cards have the same title, so the delete must target this card itself, not every
        // card with that title.
        Card2 card = addCard("Groceries", "Acme Foods", "Main St");

        store.deleteCard(card);

        assertEquals(1, store.count());
        assertEquals("Green Grocer", store.findByTitle("Groceries").getMerchant());
        assertEquals(1, countPlaces());
    }

    /**
     * Writes the given XML into the backup directory under the file name the restore reads. The
     * directory is created first in case it does not exist yet.
     */
    private File backupFile(String xml) throws Exception {
        File dir = new File(injector.getInstance(CacheStorage.class).getBackupPath());
        dir.mkdirs();
        File file = new File(dir, "CardStar_Backup.xml");
        FileWriter writer = new FileWriter(file);
        writer.write(xml);
        writer.close();
        return file;
    }

    @Test
    public void restoresCardsFromTheSdBackup() throws Exception {
        addCard("Old", "Acme Foods", "Main St");
        // The second card carries an unknown extra element and leaves most fields out, to show
        // such entries are still read.
        backupFile("<?xml version=\"1.0\" encoding=\"utf-8\"?><cards>"
                + "<card><code>111</code><merchant>Acme Foods</merchant><title>Saved</title>"
                + "<symbology>Codabar</symbology><inverted>true</inverted><scanned>false</scanned>"
                + "<showBarcode>false</showBarcode><codabarStart>A</codabarStart><codabarEnd>null</codabarEnd></card>"
                + "<card><code>222</code><merchant>Green Grocer</merchant><title>Other</title><extra>x</extra></card>"
                + "</cards>");

        assertTrue(store.restoreLegacyBackup());

        // The restore replaces the stored cards, so "Old" is gone and only the two backed-up cards
        // remain.
        assertEquals(2, store.count());
        assertNull(store.findByTitle("Old"));
        assertEquals("222", store.findByTitle("Other").getCode());
        Card2 saved = store.findByTitle("Saved");
        assertEquals("111", saved.getCode());
        assertEquals("Codabar", saved.getFormat());
        assertTrue(saved.isInverted());
        assertTrue(saved.isBarcodeDisplayed());
        assertEquals("A", saved.getStartChar());
        // The literal text "null" in codabarEnd is read as no end character.
        assertNull(saved.getEndChar());
    }

    @Test
    public void brokenOrMissingSdBackupKeepsTheCards() throws Exception {
        addCard("Old", "Acme Foods");
        // With no backup file present, the restore reports false.
        assertFalse(store.restoreLegacyBackup());

        backupFile("<cards><card><code>111</code>");
        // Truncated XML also reports false and leaves the stored card in place.
        assertFalse(store.restoreLegacyBackup());

        assertEquals(1, store.count());
    }
}
