/*
 * Drives the deals feed end to end against a local stub server that Feeds starts once for the
 * class. The feed is run through DealsService, DealsDownloader or DealsParser, and the tests then
 * check what DealRepository and SponsorService hold afterwards. Cards are saved first because the
 * assertions show deals are kept only for merchants that have a card. run() plays the part of the
 * system: it takes the intent the app started and calls onHandleIntent on the test thread. Two
 * tests swap the stub's deals handler for a failing one and restart Feeds' server in a finally
 * block, so later tests see the normal feed again.
 */
package com.oblavo.android.service.deals;

import static com.oblavo.android.service.Feeds.injector;
import static com.oblavo.android.service.Feeds.listen;
import static com.oblavo.android.service.Feeds.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.oblavo.android.db.CardsDatabaseHelper;
import com.oblavo.android.model.Card2;
import com.oblavo.android.model.Offer;
import com.oblavo.android.model.Receipt;
import com.oblavo.android.service.DealsDownloader;
import com.oblavo.android.service.Feeds;
import com.oblavo.android.service.cards.CardStore;
import com.oblavo.android.service.sponsors.SponsorService;
import com.oblavo.stubserver.StubServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DealsTest {

    @BeforeClass
    public static void startServer() throws Exception {
        Feeds.startServer();
    }

    @Test
    public void feedReplacesTheDealsOfTheCardsMerchants() {
        Application app = RuntimeEnvironment.getApplication();
        // Records the named events in order, so the list shows whether a download actually
        // started.
        List<String> events = listen("DealsUpdateStarted", "DealsUpdateCompleted");
        SQLiteDatabase db = injector().getInstance(CardsDatabaseHelper.class).getWritableDatabase();
        // Seeds a deal for Acme Foods that is not in the feed, to show a refresh replaces a
        // merchant's stored deals instead of adding to them.
        db.execSQL("INSERT INTO Deals (Identifier, MerchantName, Redeemed, Expires) VALUES ('stale', 'Acme Foods', 0, 4102444800000)");
        addCard("Acme Foods");

        DealsService.start(app);
        run();

        DealRepository deals = injector().getInstance(DealRepository.class);
        // Green Grocer has no card yet, so the assertions below show its feed deals are not
        // stored.
        List<Offer> acme = deals.findDealsByMerchant("Acme Foods");
        // the expired deal of the feed is not kept, nor the one stored before
        assertEquals(1, acme.size());
        assertEquals("$5 off $50", acme.get(0).getTitle());
        // Deal locations are parsed down to their coordinates.
        assertEquals(-74.01, acme.get(0).getLocations().get(0).getLongitude(), 1e-9);
        // The connect-ad deal is stored even though no card has its merchant.
        assertEquals("Back up your cards", deals.findDeal("connect-ad").getTitle());
        assertTrue(deals.findDealsByMerchant("Green Grocer").isEmpty());
        assertEquals("spring", injector().getInstance(SponsorService.class).nextSponsor().getIdentifier());
        // Exactly one sponsor row is stored from the feed.
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "Sponsors"));
        assertEquals("[DealsUpdateStarted, DealsUpdateCompleted]", events.toString());

        events.clear();
        // A second start right after a successful one reports only completion, with no new
        // download started.
        DealsService.start(app);
        run();
        assertEquals("[DealsUpdateCompleted]", events.toString());

        // one merchant's deals are fetched, the others' kept
        addCard("Green Grocer");
        // Asks for the deals of the merchant with id 43 only. The Acme Foods deal from the earlier
        // full refresh must survive this.
        DealsService.startForMerchant(app, 43);
        run();
        assertEquals("Fresh fruit week", deals.findDealsByMerchant("Green Grocer").get(0).getTitle());
        assertEquals(1, deals.findDealsByMerchant("Acme Foods").size());
    }

    @Test
    public void dealsAreViewedHiddenAndRedeemed() {
        addCard("Acme Foods");
        // Calls the downloader directly instead of going through the service.
        injector().getInstance(DealsDownloader.class).downloadDeals();
        DealRepository deals = injector().getInstance(DealRepository.class);

        // Both the coupon and the connect ad count as notifiable.
        assertEquals(2, deals.getNotifiableDeals().size());
        deals.markViewed("acme-coupon");
        // After one is marked viewed, one unviewed notification is left.
        assertEquals(1, deals.countUnviewedNotifications());
        deals.hideDeal("connect-ad");
        assertEquals("acme-coupon", deals.getNotifiableDeals().get(0).getIdentifier());
        assertEquals(1, deals.getNotifiableDeals().size());

        Offer coupon = deals.findDeal("acme-coupon");
        // getBanner returns the banner image and also writes it under banners/ in the cache
        // directory, which the next line checks.
        assertEquals(0xfffadc3c, deals.getBanner(coupon).getPixel(0, 0));
        assertTrue(new File(RuntimeEnvironment.getApplication().getCacheDir(), "banners/acme-coupon.jpg").exists());
        // Redeeming succeeds and removes the coupon from its merchant's deals.
        assertTrue(deals.redeemDeal(coupon));
        assertTrue(deals.findDealsByMerchant("Acme Foods").isEmpty());
    }

    @Test
    public void sponsorImagesAreDownloadedForTheNextShow() {
        injector().getInstance(DealsDownloader.class).downloadDeals();
        SponsorService sponsors = injector().getInstance(SponsorService.class);
        Receipt sponsor = sponsors.nextSponsor();

        // The first request for each image returns null and starts the download. The second
        // request returns the downloaded bitmap.
        assertNull(sponsors.getBannerImage(sponsor));
        assertEquals(0xff1e1e78, sponsors.getBannerImage(sponsor).getPixel(0, 0));
        assertNull(sponsors.getBackgroundImage(sponsor));
        assertEquals(0xffe6e6fa, sponsors.getBackgroundImage(sponsor).getPixel(0, 0));
    }

    @Test
    public void onlyAnAppSponsorIsTheAppSponsor() {
        SQLiteDatabase db = injector().getInstance(CardsDatabaseHelper.class).getWritableDatabase();
        // A sponsor row whose SponsorType is 'Deal' is never returned by nextSponsor. It returns
        // null until the feed stores the app sponsor.
        db.execSQL("INSERT INTO Sponsors (Identifier, Type, BannerUrl, StartDate, EndDate, SponsorType) VALUES ('deal-ad', 'Deal', 'sponsors/deal-ad.png', 0, 4102444800000, 'Deal')");
        SponsorService sponsors = injector().getInstance(SponsorService.class);

        assertNull(sponsors.nextSponsor());
        injector().getInstance(DealsDownloader.class).downloadDeals();
        assertEquals("spring", sponsors.nextSponsor().getIdentifier());
    }

    @Test
    public void locationValueOfAnotherKeyIsSkipped() throws Exception {
        addCard("Acme Foods");
        // The deal sits under the merchant key and then an inner key. Its location also has an
        // Altitude entry besides Latitude, to show the parser skips the value of a key it does not
        // read and goes on to parse Title.
        String feed = "<plist><dict><key>Acme Foods</key><dict><key>x</key><dict>"
                + "<key>Identifier</key><string>acme-map</string><key>Expires</key><string>2030-01-01 00:00:00 +0000</string>"
                + "<key>Locales</key><array><dict><key>Latitude</key><real>40.5</real><key>Altitude</key><real>10</real></dict></array>"
                + "<key>Title</key><string>Find us</string></dict></dict></dict></plist>";

        injector().getInstance(DealsParser.class).parse(new ByteArrayInputStream(feed.getBytes(StandardCharsets.UTF_8)));
        Offer deal = injector().getInstance(DealRepository.class).findDeal("acme-map");
        assertEquals("Find us", deal.getTitle());
        assertEquals(40.5, deal.getLocations().get(0).getLatitude(), 1e-9);
    }

    @Test
    public void failedRefreshKeepsTheStoredDeals() throws Exception {
        addCard("Acme Foods");
        DealsDownloader downloader = injector().getInstance(DealsDownloader.class);
        downloader.downloadDeals();

        // Replaces the stub's deals handler with a body cut off mid-dictionary, so the parse fails
        // after a successful download.
        StubServer.start().handle("/deals.php", exchange -> {
            byte[] body = "<plist><dict><key>Acme Foods</key><dict>cut".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        try {
            // The failed refresh returns false. The finally block restores the normal stub for the
            // tests that follow.
            assertFalse(downloader.downloadDeals());
        } finally {
            Feeds.startServer();
        }
        // The deal stored by the first, successful download is still there.
        assertEquals(1, injector().getInstance(DealRepository.class).findDealsByMerchant("Acme Foods").size());
    }

    @Test
    public void refreshThatNeverGetsThroughFails() throws Exception {
        // Every deals request is answered with status 503, so the refresh never gets a feed at
        // all.
        StubServer.start().handle("/deals.php", exchange -> {
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        try {
            assertFalse(injector().getInstance(DealsDownloader.class).downloadDeals());
        } finally {
            Feeds.startServer();
        }
    }

    /**
     * Title and merchant are the same, so a card exists under that merchant name.
     */
    private static void addCard(String merchant) {
        Card2 card = new Card2();
        card.setMerchant(merchant);
        card.setTitle(merchant);
        card.setCode("1234");
        injector().getInstance(CardStore.class).saveCard(card);
    }

    /** Runs the deals service the app started, with its intent. */
    private static void run() {
        Intent intent = nextStarted(DealsService.class);
        Robolectric.buildService(DealsService.class, intent).create().get().onHandleIntent(intent);
        // Runs whatever the service posted to the main looper before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
