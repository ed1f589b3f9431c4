package com.oblavo.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.oblavo.android.R;
import com.oblavo.android.model.Card2;
import com.oblavo.android.service.cards.CardStore;
import com.oblavo.android.service.cards.ServiceResult;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import roboguice.RoboGuice;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    private final CardStore cards = RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(CardStore.class);

    private void addCard(String title) {
        Card2 card = new Card2();
        card.setMemo(title);
        card.setIssuer("Acme Foods");
        card.setName("40001");
        cards.savePlaces(card);
    }

    /** The texts of the home list's rows, once the loaders have delivered. */
    static List<String> rows(HomeActivity home, int count) throws InterruptedException {
        ListView list = (ListView) home.findViewById(android.R.id.list);
        for (int i = 0; i < 100 && home.listAdapter.getCount() != count; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < home.listAdapter.getCount(); i++) {
            View row = home.listAdapter.getView(i, null, list);
            TextView text = row instanceof TextView ? (TextView) row : (TextView) row.findViewById(R.id.merchantNameText);
            rows.add(String.valueOf(text.getText()));
        }
        return rows;
    }

    private void broadcast(String action, ServiceResult result) {
        Intent intent = new Intent(action);
        if (result != null) {
            intent.putExtra("result", result);
        }
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startShowsTheStoredCardsBetweenTheNotificationsAndConnectRows() throws Exception {
        addCard("Groceries");

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();

        assertEquals("[Notifications (0 new), Groceries, Back up and sync your cards]", rows(home, 3).toString());
    }

    @Test
    public void progressBroadcastsShowProgressThenTheResultAndReloadTheList() throws Exception {
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        rows(home, 2);

        broadcast("BackupStarted", null);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());

        addCard("Groceries");
        broadcast("BackupCompleted", ServiceResult.failure("Server down"));
        assertFalse(progress.isShowing());
        assertEquals("Server down", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals(3, rows(home, 3).size());

        broadcast("SyncCompleted", ServiceResult.success("Synced"));
        assertEquals("Synced", ShadowToast.getTextOfLatestToast());

        addCard("Pharmacy");
        broadcast("CardPersisted", null);
        assertEquals(4, rows(home, 4).size());

        // while paused the reload waits for the resume
        controller.pause();
        addCard("Books");
        broadcast("CardDeleted", null);
        assertTrue(home.needsReload);
        controller.resume();
        assertEquals(5, rows(home, 5).size());
    }
}
