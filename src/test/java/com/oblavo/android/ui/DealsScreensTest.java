/*
 * Drives the deal, sponsor and web screens in Robolectric with native graphics, so real bitmap
 * pixels can be compared. Before each test, fetchDeals saves an Acme Foods card and downloads the
 * stub server's feed, which Feeds starts once for the class. The screens then load deals, icons
 * and banners on other threads, and the helper until polls while running the main looper until the
 * expected view state shows up. The tests cover the card's deals tab, the offer screen's banner
 * and barcode flow, links and add-card offers, the notifications list with deletion, the sponsor
 * page and the web page's progress frame.
 */
package com.oblavo.android.ui;

import static com.oblavo.android.service.Feeds.injector;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.ActionMode;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import com.oblavo.android.R;
import com.oblavo.android.model.Card2;
import com.oblavo.android.model.Offer;
import com.oblavo.android.model.Receipt;
import com.oblavo.android.service.DealsDownloader;
import com.oblavo.android.service.Feeds;
import com.oblavo.android.service.cards.CardStore;
import com.oblavo.android.service.deals.DealRepository;
import com.oblavo.android.service.sponsors.SponsorService;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;


@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DealsScreensTest {

    /**
     * The intent extra key under which an Offer is passed to OfferActivity, both when a test opens
     * it and when the app starts it.
     */
    private static final String OFFER = "com.oblavo.android.ui.OfferActivity.Deal";

    private final Application app = RuntimeEnvironment.getApplication();
    private DealRepository deals;

    @BeforeClass
    public static void startServer() throws Exception {
        Feeds.startServer();
    }

    /** An Acme Foods card and the feed's deals: the located coupon, the connect ad, a sponsor. */
    @Before
    public void fetchDeals() {
        Card2 card = new Card2();
        card.setMerchant("Acme Foods");
        card.setTitle("Acme Foods");
        card.setCode("1234");
        injector().getInstance(CardStore.class).saveCard(card);
        injector().getInstance(DealsDownloader.class).downloadDeals();
        deals = injector().getInstance(DealRepository.class);
    }

    /** A web deal without location, icon or call to action. */
    private void addBreadDeal() {
        // The link sets this deal apart from the coupon, so the tests can see what opening a
        // link-only deal does.
        Offer bread = new Offer();
        bread.setMerchantName("Acme Foods");
        bread.setIdentifier("acme-bread");
        bread.setTitle("Bread");
        bread.setType("Sale");
        bread.setRedemptionCode("ExpireOnWeb");
        bread.setLink("http://bread.example/");
        // The deal expires a day after now, so it is still listed.
        bread.setExpires(System.currentTimeMillis() + 86400000L);
        deals.saveDeal(bread);
    }

    private void locateAt(double latitude, double longitude) {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        here.setAccuracy(20);
        here.setTime(System.currentTimeMillis());
        // Sets the shadow LocationManager's last GPS fix, which is the location the deals tab
        // filters by.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    /**
     * Checks up to 200 times, 20 ms apart (about 4 seconds in all), and idles the main looper each
     * round so background results can reach the views. It asserts once more at the end, so a
     * condition that never holds fails the test.
     */
    static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** The deals tab of the Acme Foods card, loaded. */
    private ListView dealsTab(int rows) throws InterruptedException {
        Card2 card = injector().getInstance(CardStore.class).findByTitle("Acme Foods");
        // Opens the card's screen with the card passed as an extra, then waits until its list has
        // exactly the expected number of rows.
        ViewCardActivity screen = Robolectric.buildActivity(ViewCardActivity.class, new Intent().putExtra("com.oblavo.android.NewCard", card)).setup().get();
        until(() -> screen.findViewById(android.R.id.list) != null && ((ListView) screen.findViewById(android.R.id.list)).getCount() == rows);
        return (ListView) screen.findViewById(android.R.id.list);
    }

    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getCount(); i++) {
            titles.add(((Offer) list.getItemAtPosition(i)).getTitle());
        }
        return titles;
    }

    private static int iconPixel(ListView list, int position) {
        // Builds a fresh row view for the position, with no view to reuse, and returns the
        // top-left pixel of its icon.
        ImageView icon = (ImageView) list.getAdapter().getView(position, null, list).findViewById(R.id.deal_list_icon);
        return ((BitmapDrawable) icon.getDrawable()).getBitmap().getPixel(0, 0);
    }

    private OfferActivity openOffer(Offer offer) {
        return Robolectric.buildActivity(OfferActivity.class, new Intent(app, OfferActivity.class).putExtra(OFFER, offer)).setup().get();
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void dealsTabListsTheDealsNearHereWithTheirTypeIconsOrDownloadedIcons() throws Exception {
        addBreadDeal();
        // Here the located coupon is too far away, so only the bread deal, which has no location,
        // is listed.
        locateAt(51.5, 0);
        ListView list = dealsTab(1);
        assertEquals("[Bread]", titles(list).toString());
        // the type's icon (the call to action is absent)
        assertEquals(0xffd32f2f, iconPixel(list, 0));

        // Next to the coupon's location, the coupon is listed ahead of the bread deal.
        locateAt(40.712, -74.011);
        list = dealsTab(2);
        assertEquals("[$5 off $50, Bread]", titles(list).toString());
        // Building the row starts the icon download that fills the adapter's image cache.
        list.getAdapter().getView(0, null, list);
        BitmapCache icons = ((DealAdapter) list.getAdapter())._imageCache;
        until(() -> icons.get("acme-coupon") != null);
        assertEquals(0xff3f51b5, iconPixel(list, 0));
        // above 160 dpi the HiIcon is shown
        assertEquals(48, icons.get("acme-coupon").getWidth());
    }

    @Test
    public void openingADealShowsItsOfferOrTheLinkOfAWebDeal() throws Exception {
        addBreadDeal();
        locateAt(40.712, -74.011);
        ListView tab = dealsTab(2);
        Activity screen = (Activity) tab.getContext();

        // Clicking the coupon starts OfferActivity with that deal as the extra.
        tab.performItemClick(null, 0, 0);
        Intent offer = shadowOf(screen).getNextStartedActivity();
        assertEquals(OfferActivity.class.getName(), offer.getComponent().getClassName());
        assertEquals("acme-coupon", ((Offer) offer.getSerializableExtra(OFFER)).getIdentifier());

        // Clicking the bread deal opens its link in a viewer instead of opening an offer screen.
        tab.performItemClick(null, 1, 0);
        Intent web = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://bread.example/", web.getDataString());
    }

    /** Once the banner of this colour is shown, "show barcode" is confirmed. */
    private static void showBarcode(OfferActivity screen, int bannerPixel) throws InterruptedException {
        // Waits for the banner to load, then checks its top-left pixel before confirming the
        // dialog that the barcode button opens.
        until(() -> screen.imageView.getDrawable() != null);
        assertEquals(bannerPixel, ((BitmapDrawable) screen.imageView.getDrawable()).getBitmap().getPixel(0, 0));
        screen.barcodeButton.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void offerShowsItsBannerThenItsBarcodeAndIsMarkedViewedAndUsed() throws Exception {
        Offer coupon = deals.findDeal("acme-coupon");
        // With ExpireOnUse, showing the barcode uses up the deal.
        coupon.setRedemptionCode("ExpireOnUse");
        OfferActivity screen = openOffer(coupon);

        assertEquals("$5 off $50", screen.getSupportActionBar().getTitle());
        // Opening the coupon marks it viewed, which leaves one of the two notifiable deals
        // unviewed.
        assertEquals(1, deals.countUnviewedNotifications());
        showBarcode(screen, 0xfffadc3c);
        assertEquals(View.GONE, screen.barcodeButton.getVisibility());
        assertEquals(View.VISIBLE, screen.barcodeLayout.getVisibility());
        Bitmap barcode = ((BitmapDrawable) screen.imageView.getDrawable()).getBitmap();
        // The barcode is drawn as wide as the display.
        assertEquals(screen.getWindowManager().getDefaultDisplay().getWidth(), barcode.getWidth());
        assertTrue(deals.findDealsByMerchant("Acme Foods").isEmpty());
    }

    @Test
    public void offerWithoutRedemptionCodeShowsItsBarcodeAndStaysUsable() throws Exception {
        OfferActivity screen = openOffer(deals.findDeal("acme-coupon"));

        showBarcode(screen, 0xfffadc3c);
        // Without a redemption code, the barcode is shown and the deal stays stored.
        assertTrue(screen.barcodeShown);
        assertEquals(1, deals.findDealsByMerchant("Acme Foods").size());
    }

    @Test
    public void offerOpensItsLinkOrAddsTheCardItOffersAndCloses() throws Exception {
        OfferActivity screen = openOffer(deals.findDeal("connect-ad"));
        // The connect ad has no barcode button, and its link button opens its URL.
        assertEquals(View.GONE, screen.barcodeButton.getVisibility());
        screen.findViewById(R.id.offer_link_button).performClick();
        assertEquals("http://connect.example/", shadowOf(screen).getNextStartedActivity().getDataString());

        Offer getCard = new Offer();
        getCard.setMerchantName("CardStarAds");
        getCard.setIdentifier("get-green");
        // A "getcard:" link names the merchant whose card the button adds. The button shows the
        // call to action as its text.
        getCard.setLink("getcard:Green Grocer");
        getCard.setCallToAction("Add the card");
        OfferActivity adding = openOffer(getCard);
        Button add = (Button) adding.findViewById(R.id.offer_link_button);
        assertEquals("Add the card", add.getText().toString());
        add.performClick();
        // Adding runs off the main thread, so the test waits until the screen finishes before
        // checking the toast and the store.
        until(adding::isFinishing);
        assertEquals("Card added", ShadowToast.getTextOfLatestToast());
        assertTrue(injector().getInstance(CardStore.class).hasMerchant("Green Grocer"));
    }

    @Test
    public void notificationsOpenTheFullOfferAndDeletedOnesStayHidden() throws Exception {
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        // The first home row shows the count of unviewed notifications.
        assertEquals("Notifications (2 new)", HomeActivityTest.rows(home.get(), 3).get(0));
        ActivityController<ViewNotificationsActivity> controller = Robolectric.buildActivity(ViewNotificationsActivity.class).setup();
        ListView list = notifications(controller.get(), 2);
        int coupon = titles(list).indexOf("$5 off $50");

        list.performItemClick(null, coupon, 0);
        // The started intent carries the offer with its barcode value filled in.
        Offer opened = (Offer) shadowOf(controller.get()).getNextStartedActivity().getSerializableExtra(OFFER);
        assertEquals("4200500", opened.getBarcodeValue());

        list.setItemChecked(coupon, true);
        // The list's action mode is read from its mChoiceActionMode field through reflection. Its
        // first menu item deletes the checked deal.
        ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
        mode.getMenu().performIdentifierAction(Menu.FIRST, 0);
        assertEquals("[Back up your cards]", titles(notifications(controller.get(), 1)).toString());

        // re-created, it shows one list, still without the deleted deal
        controller.recreate();
        // After the activity is re-created, the container still holds a single fragment and not a
        // second copy.
        assertEquals(1, ((ViewGroup) controller.get().findViewById(R.id.fragment_container)).getChildCount());
        assertEquals("[Back up your cards]", titles(notifications(controller.get(), 1)).toString());
        // Pausing and resuming the home screen refreshes its count to the one notification still
        // unviewed.
        home.pause().resume();
        assertEquals("Notifications (1 new)", HomeActivityTest.rows(home.get(), 3).get(0));
    }

    private static ListView notifications(ViewNotificationsActivity screen, int rows) throws InterruptedException {
        // Finds the fragment by its class-name tag, waits for the expected row count, and checks
        // that the list is shown.
        NotificationsListFragment fragment = (NotificationsListFragment) screen.getSupportFragmentManager()
                .findFragmentByTag(NotificationsListFragment.class.getName());
        until(() -> fragment.getListView().getCount() == rows);
        assertTrue(fragment.getListView().isShown());
        return fragment.getListView();
    }

    @Test
    public void sponsorPageShowsTheBackgroundUnderTheSponsorsTitle() throws Exception {
        SponsorService sponsors = injector().getInstance(SponsorService.class);
        Receipt sponsor = sponsors.nextSponsor();
        // the first request downloads the background for the next
        sponsors.getBackgroundImage(sponsor);

        Intent intent = new Intent(app, SponsorActivity.class).putExtra("sponsor", sponsor);
        SponsorActivity page = Robolectric.buildActivity(SponsorActivity.class, intent).setup().get();
        assertEquals("Spring savings", page.getSupportActionBar().getTitle());
        until(() -> page.fullImage.getDrawable() != null);
        assertEquals(0xffe6e6fa, ((BitmapDrawable) page.fullImage.getDrawable()).getBitmap().getPixel(0, 0));
    }

    @Test
    public void webPageLoadsTheUrlUnderItsTitleWithAProgressFrame() throws Exception {
        String url = "file:///android_asset/licenses.html";
        Intent intent = new Intent(app, WebViewActivity.class).putExtra("url", url).putExtra("title", "Licences");
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        // The WebView is found by its "webview" tag.
        WebView web = (WebView) page.getWindow().getDecorView().findViewWithTag("webview");

        assertEquals("Licences", page.getSupportActionBar().getTitle());
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Calls the page's WebViewClient callbacks directly to show that the progress frame is
        // visible while loading and hidden once the page finishes.
        client.onPageStarted(web, url, null);
        assertEquals(View.VISIBLE, page.progressFrame.getVisibility());
        client.onPageFinished(web, url);
        assertEquals(View.GONE, page.progressFrame.getVisibility());
        assertTrue(IOUtils.toString(page.getAssets().open("licenses.html"), "UTF-8").contains("Apache License"));
    }
}
