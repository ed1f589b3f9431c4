/*
 * Checks that the confirmation dialog built by AlertDialogFragmentBuilder survives an activity
 * recreate with its title and message. Its positive button must still post a PositiveClickEvent
 * carrying the tag the dialog was shown with.
 */
package com.melvevex.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.oblavo.android.R;
import com.oblavo.android.ui.HomeActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import roboguice.RoboGuice;
import roboguice.event.EventListener;
import roboguice.event.EventManager;

@RunWith(RobolectricTestRunner.class)
public class AlertDialogFragmentTest {

    @Test
    public void aRecreatedDialogKeepsItsTextAndFiresItsTaggedClick() {
        // HomeActivity serves only as a host activity with an injector for the dialog fragment.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        new AlertDialogFragmentBuilder().setTitleId(R.string.delete_pass_title).setMessage("Sure?")
                .setPositiveTextId(android.R.string.ok).show(controller.get(), "confirm");
        shadowOf(Looper.getMainLooper()).idle();

        // The dialog is rebuilt from the saved fragment, so its text has to come from saved state
        // and not from the builder.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        List<String> clicks = new ArrayList<String>();
        // The observer is registered after the recreate, on the new activity's event manager,
        // because the click is expected to arrive there.
        RoboGuice.getInjector(controller.get()).getInstance(EventManager.class)
                .registerObserver(PositiveClickEvent.class, (EventListener<PositiveClickEvent>) event -> clicks.add(event.getText()));

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete pass", shadowOf(dialog).getTitle().toString());
        assertEquals("Sure?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The event's text is the tag passed to show(), here "confirm", which lets one listener
        // tell dialogs apart.
        assertEquals("[confirm]", clicks.toString());
    }
}
