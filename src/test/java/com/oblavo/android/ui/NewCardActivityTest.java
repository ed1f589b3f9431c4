/*
 * Walks the new-card wizard under Robolectric: a merchant list filtered by search text and
 * category, a number page, and the save that ends the wizard. Merchants come back as cursor rows
 * from an asynchronous filter, so helpers poll the list until it holds the expected number of
 * rows, idling the main looper between short sleeps. Tapping a merchant either moves the pager on
 * or offers a quick add. The number page takes typed or scanned input, and finishing saves through
 * the shared CardStore. One test follows a card from HomeActivity's menu to its home row and the
 * services started after it; others cover the merchant page's fragment lifecycle and leaving from
 * the first page.
 */
package com.oblavo.android.ui;

import static com.oblavo.android.service.Feeds.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.actionbarsherlock.widget.SearchView;
import com.oblavo.android.R;
import com.oblavo.android.model.Card2;
import com.oblavo.android.service.PreferenceService;
import com.oblavo.android.service.cards.CardStore;
import com.oblavo.android.service.cards.CardsService;
import com.oblavo.android.service.deals.DealsService;
import com.melvevex.ui.ScannerActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import roboguice.RoboGuice;

@RunWith(RobolectricTestRunner.class)
public class NewCardActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final CardStore cards = RoboGuice.getInjector(app).getInstance(CardStore.class);

    /**
     * Five rounds of 20 ms, about 100 ms, each with an idle, giving background filters and tasks
     * time to post back.
     */
    private static void idle() throws InterruptedException {
        for (int i = 0; i < 5; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static ListView list(NewCardActivity wizard) {
        return wizard.merchantSelector.getListView();
    }

    /** The merchant list's rows, once the filter has delivered this many. */
    private static String rows(NewCardActivity wizard, int count) throws InterruptedException {
        ListView list = list(wizard);
        // Waits for up to 100 idle() calls, roughly ten seconds; on timeout it returns whatever
        // rows exist, so the assertion shows them.
        for (int i = 0; i < 100 && list.getCount() != count; i++) {
            idle();
        }
        List<Object> rows = new ArrayList<Object>();
        for (int i = 0; i < list.getCount(); i++) {
            Object row = list.getItemAtPosition(i);
            // Merchant rows are cursors whose column 1 is the name; other rows, such as (Other),
            // are added as they are.
            rows.add(row instanceof Cursor ? ((Cursor) row).getString(1) : row);
        }
        return rows.toString();
    }

    private static NewCardActivity start() throws InterruptedException {
        NewCardActivity wizard = Robolectric.buildActivity(NewCardActivity.class).setup().get();
        // Seven rows is the full unfiltered list, so the wizard is ready once they arrive.
        rows(wizard, 7);
        return wizard;
    }

    private static void tap(NewCardActivity wizard, String merchant) throws InterruptedException {
        ListView list = list(wizard);
        for (int i = 0; i < list.getCount(); i++) {
            Object row = list.getItemAtPosition(i);
            // Every row with a matching name is clicked, with a null view and that row's id.
            if (row instanceof Cursor && merchant.equals(((Cursor) row).getString(1))) {
                list.performItemClick(null, i, list.getItemIdAtPosition(i));
            }
        }
        idle();
    }

    private static SearchView searchView(View view) {
        // Searches the view tree depth first and returns the first SearchView, or null when there
        // is none.
        if (view instanceof SearchView) {
            return (SearchView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                SearchView found = searchView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Waits for the wizard's card task, which ends the wizard. */
    private static void awaitFinish(NewCardActivity wizard) throws InterruptedException {
        // Polls for up to 100 idle() calls, then asserts, so a wizard that never ends fails here.
        for (int i = 0; i < 100 && !wizard.isFinishing(); i++) {
            idle();
        }
        assertTrue(wizard.isFinishing());
    }

    @Test
    public void merchantsFilterByNameAndCategoryAndATapMovesOn() throws Exception {
        NewCardActivity wizard = start();
        assertEquals("[(Other), Acme Foods, City Library, Corner Pharmacy, Green Grocer, Main Street Bakery, Other]", rows(wizard, 7));

        // Search text gr leaves Green Grocer and the (Other) row, which stays first under every
        // filter.
        searchView(wizard.getWindow().getDecorView()).setQuery("gr", false);
        assertEquals("[(Other), Green Grocer]", rows(wizard, 2));

        shadowOf(wizard).clickMenuItem(R.id.menu_filter);
        idle();
        AlertDialog categories = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("(All Merchants)", categories.getListView().getItemAtPosition(0));
        // Category item 4 narrows the list to Corner Pharmacy; item 0, (All Merchants), then
        // restores all seven rows.
        shadowOf(categories).clickOnItem(4);
        assertEquals("[(Other), Corner Pharmacy]", rows(wizard, 2));
        shadowOf(wizard).clickMenuItem(R.id.menu_filter);
        idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(7, list(wizard).getCount());

        assertEquals(0, wizard.pager.getCurrentItem());
        // Tapping an ordinary merchant moves the pager to the number page, whose next button then
        // reads Done.
        tap(wizard, "Corner Pharmacy");
        assertEquals(1, wizard.pager.getCurrentItem());
        assertEquals("Done", ((Button) wizard.findViewById(R.id.next_button)).getText().toString());
    }

    @Test
    public void theTypedSearchOutlivesARotation() throws Exception {
        ActivityController<NewCardActivity> controller = Robolectric.buildActivity(NewCardActivity.class).setup();
        rows(controller.get(), 7);
        searchView(controller.get().getWindow().getDecorView()).setQuery("gr", false);
        rows(controller.get(), 2);

        // The query survives the recreate and filters the rebuilt list the same way.
        controller.recreate();
        assertEquals("[(Other), Green Grocer]", rows(controller.get(), 2));
    }

    @Test
    public void aMerchantWithItsOwnPictureIsAddedAtOnceOnConfirm() throws Exception {
        NewCardActivity wizard = start();
        tap(wizard, "Acme Foods");
        AlertDialog quickAdd = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("This card needs no number. Add it now?", shadowOf(quickAdd).getMessage());

        // Confirming saves the card with the merchant's name as its title and ends the wizard.
        quickAdd.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitFinish(wizard);
        assertEquals("Acme Foods", cards.findByTitle("Acme Foods").getMerchant());
        // no editor after a quick add
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void theNumberKeyboardFollowsTheMerchantsBarcodeFormat() throws Exception {
        NewCardActivity wizard = start();
        // Before any merchant is picked, the number field takes free text.
        assertEquals(InputType.TYPE_CLASS_TEXT, wizard.numberEditor.barcodeText.getInputType());
        // the library's cards are Codabar: digits only
        tap(wizard, "City Library");
        assertEquals(InputType.TYPE_CLASS_PHONE, wizard.numberEditor.barcodeText.getInputType());
    }

    @Test
    public void aScannedCodabarFillsTheNumberWithoutItsStartAndStopLetters() throws Exception {
        // The scan button needs the camera feature.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        NewCardActivity wizard = start();
        tap(wizard, "Corner Pharmacy");

        wizard.findViewById(R.id.scan_card_button).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(wizard).getNextStartedActivityForResult();
        assertEquals(ScannerActivity.class.getName(), scan.intent.getComponent().getClassName());
        // Only the low 16 bits are compared, so any bits the activity sets above the request code
        // are ignored.
        assertEquals(1200, scan.requestCode & 0xffff);

        // Scanned text A12345B yields number 12345 with Codabar start A and end B, and marks the
        // number as scanned.
        Intent result = new Intent().setData(Uri.parse("A12345B")).putExtra("symbol_type", 38);
        shadowOf(wizard).receiveResult(scan.intent, Activity.RESULT_OK, result);
        EditBarcodeFragment number = wizard.numberEditor;
        assertEquals("12345", number.barcodeText.getText().toString());
        assertEquals("Codabar A 12345 B true", number.getSymbology() + " " + number.getCodabarStart() + " "
                + number.getBarcode() + " " + number.getCodabarEnd() + " " + number.isScanned());
    }

    @Test
    public void doneSavesTheCardFetchesItsDealsBacksUpAndHomeShowsIt() throws Exception {
        PreferenceService preferences = RoboGuice.getInjector(app).getInstance(PreferenceService.class);
        // A connected user with auto backup on makes the save also request a backup.
        preferences.setConnectUserId("user-1");
        preferences.setAutoBackup(true);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        HomeActivityTest.rows(home, 2);
        shadowOf(home).clickMenuItem(R.id.menu_add_card);
        // The menu only starts the wizard through an intent; the test builds its own wizard below.
        assertEquals(NewCardActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        NewCardActivity wizard = start();
        tap(wizard, "Corner Pharmacy");
        wizard.numberEditor.barcodeText.setText("4711");
        wizard.findViewById(R.id.next_button).performClick();
        // The wizard's card task ends the wizard, after which the card and its side effects can be
        // checked.
        awaitFinish(wizard);

        Card2 card = cards.findByTitle("Corner Pharmacy");
        // A typed number with no symbology chosen is saved with format (Auto).
        assertEquals("4711 (Auto)", card.getCode() + " " + card.getFormat());
        assertTrue(preferences.isBackupRequired());
        assertTrue(app.getSharedPreferences("default", 0).getBoolean("com.oblavo.android.service.h.addedFirstCard", false));
        // The save starts the deals service with the merchant's id and the cards service with a
        // backup action.
        assertEquals(51, nextStarted(DealsService.class).getLongExtra("merchantId", -1));
        assertEquals("backup", nextStarted(CardsService.class).getAction());
        // Home reloads to show the new card, and the editor is started for it after the wizard.
        assertEquals("[Notifications (0 new), Corner Pharmacy, Back up and sync your cards]", HomeActivityTest.rows(home, 3).toString());
        assertEquals(EditCardActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aMerchantPageWithoutItsViewLetsTheWizardSaveItsState() throws Exception {
        ActivityController<NewCardActivity> controller = Robolectric.buildActivity(NewCardActivity.class).setup();
        NewCardActivity wizard = controller.get();
        rows(wizard, 7);
        // Detaching removes the merchant page's view while the fragment stays attached to the
        // manager; saving state must still produce a non-empty bundle.
        wizard.getSupportFragmentManager().beginTransaction().detach(wizard.merchantSelector).commit();
        wizard.getSupportFragmentManager().executePendingTransactions();

        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        assertTrue(!state.isEmpty());
    }

    @Test
    public void aMerchantPageRemovedBeforeItHadAViewIsDestroyed() throws Exception {
        // Only created, not started, so the added page never gets a view before it is removed.
        NewCardActivity wizard = Robolectric.buildActivity(NewCardActivity.class).create().get();
        SelectMerchantFragment page = new SelectMerchantFragment();
        wizard.getSupportFragmentManager().beginTransaction().add(page, "merchants").commit();
        wizard.getSupportFragmentManager().executePendingTransactions();

        wizard.getSupportFragmentManager().beginTransaction().remove(page).commit();
        wizard.getSupportFragmentManager().executePendingTransactions();
        // After removal the page no longer has an activity.
        assertEquals(null, page.getActivity());
    }

    @Test
    public void backOnTheFirstPageLeavesWithoutACard() throws Exception {
        ActivityController<NewCardActivity> controller = Robolectric.buildActivity(NewCardActivity.class).setup();
        controller.get().onBackPressed();
        idle();
        assertTrue(controller.get().isFinishing());
        // Leaving from the first page saves no card.
        assertEquals(0L, cards.count());
    }
}
