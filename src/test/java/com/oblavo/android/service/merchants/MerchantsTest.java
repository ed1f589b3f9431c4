/*
 * Checks MerchantRepository's bundled catalogue and the MerchantsService update against a stub
 * server that Feeds starts once for the class. The first test reads only the catalogue installed
 * with the app. The others start the service through run(), which handles the intent the app
 * started on the test thread. The update tests then check which merchants changed, that expired
 * deals are purged from the cards database, which events were reported, and that a later update
 * does not store the same changes again.
 */
package com.oblavo.android.service.merchants;

import static com.oblavo.android.service.Feeds.injector;
import static com.oblavo.android.service.Feeds.listen;
import static com.oblavo.android.service.Feeds.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.oblavo.android.db.CardsDatabaseHelper;
import com.oblavo.android.service.Feeds;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MerchantsTest {

    @BeforeClass
    public static void startServer() throws Exception {
        Feeds.startServer();
    }

    @Test
    public void bundledCatalogueIsInstalledAndQueried() {
        MerchantRepository merchants = injector().getInstance(MerchantRepository.class);

        // Acme Foods has merchant code 42 in the bundled catalogue, and findMerchant and
        // getMerchantId agree on it.
        assertEquals(42, merchants.findMerchant("Acme Foods").getMerchantCode());
        assertEquals(42, merchants.getMerchantId("Acme Foods"));
        assertNull(merchants.findMerchant("Nobody"));
        assertTrue(merchants.isOtherMerchant("Other"));
        // the local category is no category of its own
        assertEquals("[Grocery, Library, Other, Pharmacy]", names(merchants.queryCategories(), "CategoryGroup").toString());
        assertEquals("[Acme Foods, Green Grocer]", names(merchants.queryByNameAndCategory("Grocery", ""), "Name").toString());
        // all categories; a merchant without a barcode format is not listed
        assertEquals("[Corner Pharmacy]", names(merchants.queryByNameAndCategory(merchants.getAllMerchantsDecoratedCategory(), "co"), "Name").toString());
    }

    @Test
    public void changesAreDownloadedAtMostTwiceADay() {
        Application app = RuntimeEnvironment.getApplication();
        // Records the update events in order, so the list shows whether a download actually
        // started.
        List<String> events = listen("MerchantsUpdateStarted", "MerchantsUpdateCompleted");
        SQLiteDatabase cards = injector().getInstance(CardsDatabaseHelper.class).getWritableDatabase();
        // An already expired deal is seeded in the cards database, and the update removes it, as
        // the count of 0 below shows.
        cards.execSQL("INSERT INTO Deals (Identifier, Title, Expires) VALUES ('old', 'Old deal', 1000)");

        MerchantsService.start(app);
        run();

        MerchantRepository merchants = injector().getInstance(MerchantRepository.class);
        assertEquals("555-0199", merchants.findMerchant("Corner Pharmacy").getPhone());
        // Fresh Market is not in the bundled catalogue; the downloaded changes add it.
        assertEquals(44, merchants.findMerchant("Fresh Market").getMerchantCode());
        // changes before the date asked for are not sent; local merchants are not taken
        assertEquals("555-0143", merchants.findMerchant("Green Grocer").getPhone());
        assertNull(merchants.findMerchant("Elm Street Cafe"));
        assertEquals(0, DatabaseUtils.queryNumEntries(cards, "Deals"));
        assertEquals("[MerchantsUpdateStarted, MerchantsUpdateCompleted]", events.toString());

        events.clear();
        // A second start soon after reports only completion, without downloading again.
        MerchantsService.start(app);
        run();
        assertEquals("[MerchantsUpdateCompleted]", events.toString());

        events.clear();
        // forceUpdate skips the time check, so a new download starts.
        MerchantsService.forceUpdate(app);
        run();
        assertEquals("[MerchantsUpdateStarted, MerchantsUpdateCompleted]", events.toString());
    }

    @Test
    public void laterCheckAsksOnlyForNewChanges() {
        Application app = RuntimeEnvironment.getApplication();
        MerchantRepository merchants = injector().getInstance(MerchantRepository.class);
        MerchantsService.start(app);
        run();
        // Records the _id of every merchant row after the first update, to compare after a forced
        // one.
        List<String> rows = names(merchants.queryByNameAndCategory(merchants.getAllMerchantsDecoratedCategory(), ""), "_id");

        MerchantsService.forceUpdate(app);
        run();
        // the changes taken before are not downloaded and stored again
        assertEquals(rows, names(merchants.queryByNameAndCategory(merchants.getAllMerchantsDecoratedCategory(), ""), "_id"));
    }

    /** Runs the merchants service the app started, with its intent. */
    private static void run() {
        Intent intent = nextStarted(MerchantsService.class);
        Robolectric.buildService(MerchantsService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads the named column of every row and then closes the cursor.
     */
    private static List<String> names(Cursor cursor, String column) {
        List<String> names = new ArrayList<String>();
        while (cursor.moveToNext()) {
            names.add(cursor.getString(cursor.getColumnIndex(column)));
        }
        cursor.close();
        return names;
    }
}
