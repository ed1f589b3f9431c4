/*
 * Checks the card screen under Robolectric with native graphics, so barcode and artwork bitmaps
 * are actually rendered. Cards and merchants are stored through the Feeds injector, and its server
 * is started once for the whole class. view opens the screen with the card in its intent and then
 * idles for about a second so images can load. Tests then inspect views, window brightness,
 * action-bar tabs, pager fragments, dialogs and started intents.
 */
package com.oblavo.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.inject.Injector;
import com.oblavo.android.R;
import com.oblavo.android.model.Card2;
import com.oblavo.android.service.Feeds;
import com.oblavo.android.service.PreferenceService;
import com.oblavo.android.service.cards.CardStore;
import com.oblavo.android.service.merchants.MerchantRepository;

import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import roboguice.RoboGuice;
import roboguice.event.EventManager;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewCardActivityTest {

    /**
     * Taken from Feeds, whose server startServer starts before any test. Every card and merchant
     * below is stored through it.
     */
    private final Injector injector = Feeds.injector();
    private final CardStore cards = injector.getInstance(CardStore.class);

    @BeforeClass
    public static void startServer() throws Exception {
        Feeds.startServer();
    }

    /**
     * Saves a card with a fixed code and format, then returns the copy read back by title instead
     * of the object passed in. The delete test takes its card id from that copy.
     */
    private Card2 storedCard(String title, String merchant) {
        Card2 card = new Card2();
        card.setTitle(title);
        card.setMerchant(merchant);
        card.setCode("40001");
        card.setFormat("Code 128");
        cards.saveCard(card);
        return cards.findByTitle(title);
    }

    /** The card screen as home opens it, once the merchant images have loaded. */
    static ActivityController<ViewCardActivity> view(Card2 card) throws InterruptedException {
        // The card travels as a parcelable extra. The loop then runs 50 rounds of 20 ms, about one
        // second of real time, idling the main looper after each so that image loads finished in
        // the background reach the views.
        Intent intent = new Intent().putExtra("com.oblavo.android.NewCard", card);
        ActivityController<ViewCardActivity> controller = Robolectric.buildActivity(ViewCardActivity.class, intent).setup();
        for (int i = 0; i < 50; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return controller;
    }

    private static TextView text(ViewCardActivity activity, int id) {
        return (TextView) activity.findViewById(id);
    }

    @Test
    public void aCardShowsItsBarcodeAtFullBrightnessWithCardAndDealsTabsAndFollowsEdits() throws Exception {
        Card2 card = storedCard("Pharmacy", "Corner Pharmacy");
        ActivityController<ViewCardActivity> controller = view(card);
        ViewCardActivity activity = controller.get();

        ImageView barcode = (ImageView) activity.findViewById(R.id.barcode_image);
        assertEquals(View.VISIBLE, barcode.getVisibility());
        // A decoded bitmap with a width above zero shows the barcode was really drawn. A window
        // brightness of 1 means the screen is held at full brightness, and the card's title must
        // be recorded as the last one seen.
        assertTrue(((BitmapDrawable) barcode.getDrawable()).getBitmap().getWidth() > 0);
        assertEquals("40001", text(activity, R.id.number_text).getText().toString());
        assertEquals(1F, activity.getWindow().getAttributes().screenBrightness, 0F);
        assertEquals("Pharmacy", injector.getInstance(PreferenceService.class).getLastSeenCard());

        // a swipe to the deals page selects the deals tab
        assertEquals(2, activity.getSupportActionBar().getTabCount());
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        // Paging to index 1 must select the second of the two tabs.
        assertEquals(1, activity.getSupportActionBar().getSelectedNavigationIndex());

        // the edited card is shown when the screen comes back
        controller.pause();
        // Changes the code and announces the edited card by local broadcast while the screen is
        // paused. After resume, the number text must show the new code.
        card.setCode("40002");
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("CardPersisted").putExtra("card", card));
        controller.resume();
        assertEquals("40002", text(activity, R.id.number_text).getText().toString());
    }

    private static Fragment cardPage(ViewCardActivity activity) {
        // The card page is pager item 0. The adapter is cast to PagesAdapter to fetch that
        // fragment instance.
        return ((PagesAdapter) ((ViewPager) activity.findViewById(R.id.pager)).getAdapter()).getItem(0);
    }

    private static float brightness(ViewCardActivity activity) {
        return activity.getWindow().getAttributes().screenBrightness;
    }

    @Test
    public void anImageLoadedAfterTheCardPageIsGoneLeavesThePageAlone() throws Exception {
        ViewCardActivity activity = view(storedCard("Pharmacy", "Corner Pharmacy")).get();
        // Removes the card page and then fires an image-loaded event. The page must stay detached,
        // so a late image load must not act on a page that is gone.
        activity.getSupportFragmentManager().beginTransaction().remove(cardPage(activity)).commit();
        activity.getSupportFragmentManager().executePendingTransactions();

        RoboGuice.getInjector(activity).getInstance(EventManager.class).fire(new ImageLoadedEvent());
        assertNull(cardPage(activity).getActivity());
    }

    @Test
    public void aCardPageHiddenOverAPauseGivesTheUsersBrightnessBack() throws Exception {
        ActivityController<ViewCardActivity> controller = view(storedCard("Pharmacy", "Corner Pharmacy"));
        ViewCardActivity activity = controller.get();
        FragmentManager fragments = activity.getSupportFragmentManager();
        assertEquals(1F, brightness(activity), 0F);

        // Hiding the card page and then pausing and resuming must hand brightness back to the user
        // (BRIGHTNESS_OVERRIDE_NONE). Showing the page sets full brightness again, and hiding it
        // without a pause gives it back again.
        fragments.beginTransaction().hide(cardPage(activity)).commit();
        fragments.executePendingTransactions();
        controller.pause().resume();
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, brightness(activity), 0F);
        fragments.beginTransaction().show(cardPage(activity)).commit();
        fragments.executePendingTransactions();
        assertEquals(1F, brightness(activity), 0F);
        fragments.beginTransaction().hide(cardPage(activity)).commit();
        fragments.executePendingTransactions();
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, brightness(activity), 0F);
    }

    @Test
    public void aMerchantWithACardFrontShowsItsArtworkInsteadOfTheBarcode() throws Exception {
        ViewCardActivity activity = view(storedCard("Groceries", "Acme Foods")).get();

        ImageView front = (ImageView) activity.findViewById(R.id.front_image);
        assertEquals(View.VISIBLE, front.getVisibility());
        // Compares the front image's top-left pixel with a fixed ARGB value from the merchant's
        // artwork. The card details must be hidden while the front is shown.
        assertEquals(0xffc82828, ((BitmapDrawable) front.getDrawable()).getBitmap().getPixel(0, 0));
        assertEquals(View.GONE, activity.findViewById(R.id.card_details).getVisibility());
    }

    @Test
    public void locationWebAndContactButtonsOpenTheMapTheWebPagesAndTheMerchantsContacts() throws Exception {
        // Stores a merchant with web, login, phone, email and social entries so each button has
        // choices to offer. Its name must match the card's merchant for the screen to use it.
        ContentValues corner = new ContentValues();
        corner.put("Name", "Corner Pharmacy");
        corner.put("SymbologyCode", 126);
        corner.put("Web", "corner.example");
        corner.put("Login", "https://corner.example/account");
        corner.put("Phone", "555-0151");
        corner.put("Contact", "mailto:help@corner.example?Subject=My card");
        corner.put("Twitter", "corner");
        corner.put("Facebook", "cornerpharmacy");
        injector.getInstance(MerchantRepository.class).saveMerchants(Arrays.asList(corner));
        ViewCardActivity activity = view(storedCard("Pharmacy", "Corner Pharmacy")).get();

        activity.findViewById(R.id.location).performClick();
        // The geo URI carries 0.0,0.0 coordinates and the merchant name as the query, with the
        // space encoded as +.
        assertEquals("geo:0.0,0.0?q=Corner+Pharmacy", shadowOf(activity).getNextStartedActivity().getDataString());

        activity.findViewById(R.id.web).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog web = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("[Home page, Online account]", Arrays.toString(web.getItems()));
        web.clickOnItem(0);
        assertEquals("http://corner.example", shadowOf(activity).getNextStartedActivity().getDataString());

        activity.findViewById(R.id.contact).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog contact = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // The contact dialog lists one item for each contact field. Item 0 dials the phone number,
        // and item 1 sends mail with the address and subject split out of the mailto value.
        assertEquals("[Customer service, Email support, Twitter, Facebook]", Arrays.toString(contact.getItems()));
        contact.clickOnItem(0);
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL + " tel:555-0151", dial.getAction() + " " + dial.getDataString());
        contact.clickOnItem(1);
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals("help@corner.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("My card", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void deletingACardFromItsMenuRemovesItTellsHomeAndCloses() throws Exception {
        Card2 card = storedCard("Pharmacy", "Corner Pharmacy");
        // Listening starts before the screen opens so the broadcast is not missed. Exactly one
        // CardDeleted broadcast is expected.
        List<String> broadcasts = Feeds.listen("CardDeleted");
        ViewCardActivity activity = view(card).get();

        // Deleting from the menu must remove the stored card by its id, send one broadcast and
        // finish the screen, all by the time the looper is idle.
        shadowOf(activity).clickMenuItem(R.id.menu_delete_card);
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(cards.findById(card.getCardId()));
        assertEquals("[CardDeleted]", broadcasts.toString());
        assertTrue(activity.isFinishing());
    }
}
