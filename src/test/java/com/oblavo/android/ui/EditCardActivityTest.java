/*
 * Drives the card editor through Robolectric. Each test stores a card in the shared CardStore and
 * starts EditCardActivity with that card as an intent extra. It then works the editor's rows,
 * dialogs and symbology screen, and reads the card back from the store to check what was saved.
 * Rows of the editor's list are found by integer tag. Every click is followed by idling the main
 * looper, so posted dialogs and results are in place before the next step. The symbology screen
 * runs as a separate activity whose result is fed back by hand, and saving is awaited by polling
 * until the editor finishes.
 */
package com.oblavo.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.oblavo.android.R;
import com.oblavo.android.model.Card2;
import com.oblavo.android.service.Feeds;
import com.oblavo.android.service.cards.CardStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class EditCardActivityTest {

    /**
     * Shared with the editor, so cards seeded here are the ones it edits and saves.
     */
    private final CardStore cards = Feeds.injector().getInstance(CardStore.class);

    private Card2 storedCard(String title) {
        // Builds a favorite Code 128 card and reads it back by title after saving, so the returned
        // card carries the id the store assigned; tests later look it up by that id to see the
        // saved state.
        Card2 card = new Card2();
        card.setTitle(title);
        card.setMerchant("Corner Pharmacy");
        card.setCode("40001");
        card.setFormat("Code 128");
        card.setFavorite(true);
        cards.saveCard(card);
        return cards.findByTitle(title);
    }

    private static EditCardActivity edit(Card2 card) {
        // The same extra key carries a card to the viewer in the home screen tests.
        Intent intent = new Intent().putExtra("com.oblavo.android.NewCard", card);
        return Robolectric.buildActivity(EditCardActivity.class, intent).setup().get();
    }

    private static View row(EditCardActivity activity, int tag) {
        // The int tag is boxed to an Integer for findViewWithTag; in these tests tags 0, 1 and 2
        // are the number, title and symbology rows.
        return activity.findViewById(android.R.id.list).findViewWithTag(tag);
    }

    private static String value(EditCardActivity activity, int tag) {
        // Reads the row's second text line, the value that row currently shows.
        return ((TextView) row(activity, tag).findViewById(android.R.id.text2)).getText().toString();
    }

    /** Clicks a row and returns the dialog it opened. */
    private static AlertDialog dialogOf(View row) {
        row.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the symbology screen that the symbology row starts, and hands its result back. */
    private static void chooseSymbology(EditCardActivity activity, String symbology, int start, int end) {
        // The symbology row starts another activity rather than opening a dialog, so its intent is
        // taken from the shadow and used to build that screen.
        row(activity, 2).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        EditSymbologyActivity symbologies = Robolectric.buildActivity(EditSymbologyActivity.class, started).setup().get();
        Spinner spinner = (Spinner) symbologies.findViewById(R.id.symbology_spinner);
        for (int i = 0; i < spinner.getCount(); i++) {
            // Spinner items are matched by their text; passing 0 as start skips the Codabar start
            // and end selectors, which otherwise must be visible along with a preview image.
            if (symbology.equals(spinner.getItemAtPosition(i))) {
                spinner.setSelection(i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        if (start != 0) {
            assertEquals(View.VISIBLE, symbologies.findViewById(R.id.codabar_selectors).getVisibility());
            assertNotNull(((ImageView) symbologies.findViewById(R.id.preview_barcode_image)).getDrawable());
            symbologies.findViewById(start).performClick();
            symbologies.findViewById(end).performClick();
        }
        symbologies.getSupportActionBar().getCustomView().findViewById(R.id.actionbar_done).performClick();
        // Nothing delivers the result automatically, so the screen's result code and intent are
        // handed to the editor as if it had returned.
        shadowOf(activity).receiveResult(started, shadowOf(symbologies).getResultCode(), shadowOf(symbologies).getResultIntent());
    }

    private static void done(EditCardActivity activity) throws InterruptedException {
        activity.getSupportActionBar().getCustomView().findViewById(R.id.actionbar_done).performClick();
        // Saving completes after the click returns, so this polls up to 100 rounds of 20 ms, about
        // two seconds, idling the looper each round; on timeout it returns quietly and the
        // caller's isFinishing assertion reports the failure.
        for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void doneSavesTheNewTitleNumberSymbologyAndBarcodeSettings() throws Exception {
        Card2 card = storedCard("Pharmacy");
        EditCardActivity activity = edit(card);

        AlertDialog title = dialogOf(row(activity, 1));
        ((TextView) title.findViewById(R.id.text)).setText("Medicine");
        click(title, DialogInterface.BUTTON_POSITIVE);
        AlertDialog number = dialogOf(row(activity, 0));
        ((TextView) number.findViewById(R.id.barcode_text)).setText("12345");
        click(number, DialogInterface.BUTTON_POSITIVE);
        chooseSymbology(activity, "Codabar", R.id.codabar_start_b, R.id.codabar_end_c);
        // Rows 3 and 4 toggle on click; starting from the stored card, the assertions below expect
        // inverted on and barcode display off.
        row(activity, 3).performClick();
        row(activity, 4).performClick();
        assertEquals("Medicine 12345 Codabar", value(activity, 1) + " " + value(activity, 0) + " " + value(activity, 2));
        assertEquals(View.GONE, row(activity, 2).getVisibility());
        done(activity);

        Card2 saved = cards.findById(card.getCardId());
        // Worked case: Codabar with start B and end C picked on the symbology screen is stored as
        // format Codabar, start char B and end char C, next to the title and number from the
        // dialogs.
        assertEquals("Medicine 12345 Codabar B C", saved.getTitle() + " " + saved.getCode() + " " + saved.getFormat() + " "
                + saved.getStartChar() + " " + saved.getEndChar());
        assertTrue(saved.isInverted());
        assertFalse(saved.isBarcodeDisplayed());
        assertTrue(saved.isFavorite());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aScannedNumberKeepsItsScannedFormatThroughTheSymbologyScreen() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        Card2 card = storedCard("Pharmacy");
        EditCardActivity activity = edit(card);

        // The neutral button of the number dialog starts the scanner, which needs the camera
        // feature set above.
        click(dialogOf(row(activity, 0)), DialogInterface.BUTTON_NEUTRAL);
        Intent scan = shadowOf(activity).getNextStartedActivity();
        // The scanned text A40002B shows as 40002 with symbology (Scanned); keeping (Scanned) on
        // the symbology screen must still save code 40002 as Codabar with start A and end B, and
        // flag the card as scanned.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().setData(Uri.parse("A40002B")).putExtra("symbol_type", 38));
        assertEquals("40002 (Scanned)", value(activity, 0) + " " + value(activity, 2));
        chooseSymbology(activity, "(Scanned)", 0, 0);
        done(activity);

        Card2 saved = cards.findById(card.getCardId());
        assertEquals("40002 Codabar A B", saved.getCode() + " " + saved.getFormat() + " " + saved.getStartChar() + " " + saved.getEndChar());
        assertTrue(saved.isScanned());
    }

    @Test
    public void backAfterANewNumberAsksToSaveOrDiscardEvenAfterAnUnchangedTitle() throws Exception {
        Card2 card = storedCard("Pharmacy");
        EditCardActivity activity = edit(card);

        AlertDialog number = dialogOf(row(activity, 0));
        ((TextView) number.findViewById(R.id.barcode_text)).setText("12345");
        click(number, DialogInterface.BUTTON_POSITIVE);
        // Confirming the title dialog without a change must not clear the pending number change.
        click(dialogOf(row(activity, 1)), DialogInterface.BUTTON_POSITIVE);
        // Back with unsaved changes shows a save-or-discard dialog instead of finishing.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());

        // The negative button discards: the editor finishes and the stored code stays at the
        // seeded 40001.
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
        assertEquals("40001", cards.findById(card.getCardId()).getCode());
    }

    @Test
    public void aTitleThatAnotherCardHasShowsTheOverwriteWarning() throws Exception {
        storedCard("Groceries");
        EditCardActivity activity = edit(storedCard("Pharmacy"));

        AlertDialog title = dialogOf(row(activity, 1));
        ((TextView) title.findViewById(R.id.text)).setText("Groceries");
        click(title, DialogInterface.BUTTON_POSITIVE);
        // Done is clicked directly rather than through done(), since here the editor must stay
        // open behind the warning.
        activity.getSupportActionBar().getCustomView().findViewById(R.id.actionbar_done).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The expected message is formatted with the edited card's own title, Pharmacy, not with
        // the clashing title.
        assertEquals(activity.getString(R.string.overwrite_card_dialog_message, "Pharmacy"),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(activity.isFinishing());
    }
}
