package com.oblavo.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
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

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import roboguice.RoboGuice;

@RunWith(RobolectricTestRunner.class)
public class ReorderActivityTest {

    private final Injector injector = RoboGuice.getInjector(RuntimeEnvironment.getApplication());
    private final CardStore cards = injector.getInstance(CardStore.class);

    private static void touch(View view, int action, View at, float y) {
        int[] list = new int[2], target = new int[2];
        view.getLocationInWindow(list);
        at.getLocationInWindow(target);
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, target[0] - list[0] + at.getWidth() / 2f, y, 0));
    }

    @Test
    public void draggingACardByItsGrabberAndGoingBackSavesTheNewOrder() {
        for (String title : new String[] { "Books", "Groceries", "Pharmacy" }) {
            Card2 card = new Card2();
            card.setMemo(title);
            card.setIssuer("Acme Foods");
            card.setName("40001");
            cards.savePlaces(card);
        }
        ReorderActivity reorder = Robolectric.buildActivity(ReorderActivity.class).setup().get();
        ListView list = (ListView) reorder.findViewById(R.id.reorder_list);
        View first = list.getChildAt(0), last = list.getChildAt(2);

        // the drag from the first row's grabber ends on the last row
        touch(list, MotionEvent.ACTION_DOWN, first.findViewById(R.id.grabber), first.getTop() + first.getHeight() / 2f);
        touch(list, MotionEvent.ACTION_MOVE, first.findViewById(R.id.grabber), last.getTop() + 1);
        touch(list, MotionEvent.ACTION_UP, first.findViewById(R.id.grabber), last.getTop() + 1);
        reorder.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

        List<String> titles = new ArrayList<String>();
        Cursor cursor = cards.queryCardsWithoutDealCounts(false);
        while (cursor.moveToNext()) {
            titles.add(cursor.getString(1));
        }
        cursor.close();
        assertEquals("[Groceries, Pharmacy, Books]", titles.toString());
        assertTrue(reorder.isFinishing());
        assertTrue(injector.getInstance(PreferenceService.class).isBackupRequired());
    }
}
