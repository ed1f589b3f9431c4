/*
 * Drives a full reorder round trip under Robolectric. Three cards are stored with automatic
 * sorting switched off, and the home screen's reorder menu item launches the reorder screen. A
 * simulated drag moves the first row to the last place, and back closes the screen. The test then
 * checks that a backup is flagged and that the restarted home screen lists the rows in the new
 * order. The touch helper turns a target view's position into coordinates inside the list, so the
 * synthetic events land on that view's column.
 */
package com.oblavo.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.google.inject.Injector;
import com.oblavo.android.R;
import com.oblavo.android.model.Card2;
import com.oblavo.android.service.PreferenceService;
import com.oblavo.android.service.cards.CardStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import roboguice.RoboGuice;

@RunWith(RobolectricTestRunner.class)
public class ReorderActivityTest {

    private final Injector injector = RoboGuice.getInjector(RuntimeEnvironment.getApplication());
    private final CardStore cards = injector.getInstance(CardStore.class);

    /**
     * Sends one synthetic touch event to view. The x value is the horizontal centre of at,
     * measured from view's own window position, and y is used as given in view's coordinates. For
     * example, with view at window x 0 and at at window x 300 and 40 pixels wide, x is 300 + 20 =
     * 320.
     */
    private static void touch(View view, int action, View at, float y) {
        int[] list = new int[2], target = new int[2];
        view.getLocationInWindow(list);
        at.getLocationInWindow(target);
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, target[0] - list[0] + at.getWidth() / 2f, y, 0));
    }

    @Test
    public void homesReorderScreenSavesTheDraggedOrderAndHomeShowsIt() throws Exception {
        for (String title : new String[] { "Books", "Groceries", "Pharmacy" }) {
            Card2 card = new Card2();
            card.setTitle(title);
            card.setMerchant("Acme Foods");
            card.setCode("40001");
            cards.saveCard(card);
        }
        // Writes false under the auto-sort key before home is created, because the final assertion
        // expects the dragged order rather than the alphabetical order the cards were stored in.
        RuntimeEnvironment.getApplication().getSharedPreferences("default", 0).edit()
                .putBoolean("com.oblavo.android.service.h.autoSortEnabled", false).commit();
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        shadowOf(home.get()).clickMenuItem(R.id.menu_reorder);
        Intent started;
        // Home may start other activities during setup, so started intents are drained until the
        // reorder screen's intent turns up. If it never does, getNextStartedActivity returns null
        // and the loop throws.
        do {
            started = shadowOf(home.get()).getNextStartedActivity();
        } while (!started.getComponent().getClassName().equals(ReorderActivity.class.getName()));
        // Pausing and stopping home models it going to the background while the reorder screen is
        // in front, so the later restart goes through its return path.
        home.pause().stop();

        ReorderActivity reorder = Robolectric.buildActivity(ReorderActivity.class, started).setup().get();
        ListView list = (ListView) reorder.findViewById(R.id.reorder_list);
        // With three cards, child 0 is the first row and child 2 is the last one.
        View first = list.getChildAt(0), last = list.getChildAt(2);

        // the drag from the first row's grabber ends on the last row
        touch(list, MotionEvent.ACTION_DOWN, first.findViewById(R.id.grabber), first.getTop() + first.getHeight() / 2f);
        // All three events use the grabber's x, so the drag stays in that column. The move and the
        // up land one pixel below the last row's top, inside that row, so the first card is
        // dropped at the end.
        touch(list, MotionEvent.ACTION_MOVE, first.findViewById(R.id.grabber), last.getTop() + 1);
        touch(list, MotionEvent.ACTION_UP, first.findViewById(R.id.grabber), last.getTop() + 1);
        // Back must finish the screen, and leaving this way must also mark a backup as required.
        reorder.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(reorder.isFinishing());
        assertTrue(injector.getInstance(PreferenceService.class).isBackupRequired());

        home.restart().start().resume();
        // Gives the resumed home about half a second (25 rounds of 20 ms), idling the main looper
        // each round so background loading can post its rows before they are read.
        for (int i = 0; i < 25; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The five rows are the notifications row, the three cards in the dragged order and the
        // backup row.
        assertEquals("[Notifications (0 new), Groceries, Pharmacy, Books, Back up and sync your cards]",
                HomeActivityTest.rows(home.get(), 5).toString());
    }
}
