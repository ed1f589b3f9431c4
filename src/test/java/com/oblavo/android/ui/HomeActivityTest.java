/*
 * Exercises the home screen under Robolectric with the real injected services. Tests seed cards,
 * passes, deals, sponsors and preferences through the RoboGuice injector and build HomeActivity.
 * They then check its list rows, dialogs and toasts, and the activities and services it starts.
 * Background work is awaited by polling helpers that sleep and idle the main looper until the
 * expected state appears or about two seconds pass. Broadcasts sent through LocalBroadcastManager
 * drive progress and reload handling. started() drains the application's queue of started
 * activities, so each check consumes what it inspects. Pausing and resuming the controller, with
 * the looper clock advanced in between, stands in for leaving the app.
 */
package com.oblavo.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.inject.Injector;
import com.melvevex.passes.PassDatabaseHelper;
import com.melvevex.passes.ui.ViewPassActivity;
import com.oblavo.android.R;
import com.oblavo.android.model.Card2;
import com.oblavo.android.model.Offer;
import com.oblavo.android.model.Receipt;
import com.oblavo.android.service.CacheStorage;
import com.oblavo.android.service.IdentityStore;
import com.oblavo.android.service.PreferenceService;
import com.oblavo.android.service.cards.CardStore;
import com.oblavo.android.service.cards.CardSyncService;
import com.oblavo.android.service.cards.CardsService;
import com.oblavo.android.service.cards.ServiceResult;
import com.oblavo.android.service.deals.DealRepository;
import com.oblavo.android.service.sponsors.SponsorService;
import com.oblavo.android.ui.connect.CardStarConnectActivity;
import com.oblavo.android.ui.connect.ConnectAction;
import com.oblavo.android.ui.connect.ConnectLaunchProtectionActivity;
import com.oblavo.android.ui.connect.PasscodeEntryActivity;
import com.oblavo.stubserver.AccountServer;
import com.oblavo.stubserver.StubServer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import roboguice.RoboGuice;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    /**
     * The injector the app itself uses, so seeded data is what the activity reads.
     */
    private final Injector injector = RoboGuice.getInjector(RuntimeEnvironment.getApplication());
    private final CardStore cards = injector.getInstance(CardStore.class);

    /**
     * Saves a plain card; each call adds one row to the home list once it reloads.
     */
    private void addCard(String title) {
        Card2 card = new Card2();
        card.setTitle(title);
        card.setMerchant("Acme Foods");
        card.setCode("40001");
        cards.saveCard(card);
    }

    /** The texts of the home list's rows, once the loaders have delivered. */
    public static List<String> rows(HomeActivity home, int count) throws InterruptedException {
        // Public so the new card wizard tests can read the home list as well.
        ListView list = (ListView) home.findViewById(android.R.id.list);
        // Loaders deliver asynchronously, so this waits until the adapter holds count rows, at
        // most 100 rounds of 20 ms; after a timeout it still returns the rows it has, letting the
        // caller's assertion show the mismatch.
        for (int i = 0; i < 100 && home.listAdapter.getCount() != count; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < home.listAdapter.getCount(); i++) {
            // Each row is built fresh from the adapter rather than taken from on-screen children,
            // so rows outside the visible area are included.
            View row = home.listAdapter.getView(i, null, list);
            TextView text = row instanceof TextView ? (TextView) row
                    : (TextView) row.findViewById(row.getTag() == null ? R.id.merchantNameText : R.id.logo_text);
            rows.add(String.valueOf(text.getText()));
        }
        return rows;
    }

    /**
     * A null result sends the action without an extra; the looper is idled so receivers have run
     * before the caller asserts.
     */
    private void broadcast(String action, ServiceResult result) {
        Intent intent = new Intent(action);
        if (result != null) {
            intent.putExtra("result", result);
        }
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startShowsNotificationsCardsPassesConnectAndTheSponsorBanner() throws Exception {
        addCard("Groceries");
        SQLiteDatabase passes = injector.getInstance(PassDatabaseHelper.class).getWritableDatabase();
        // Two passes share one organisation, and the expected list shows a single Sky Air row for
        // them.
        for (String serial : new String[] { "1", "2" }) {
            passes.execSQL("INSERT INTO Passes (PassTypeId, SerialNumber, OrgName, LastUpdated) VALUES ('pass.air', ?, 'Sky Air', 1)",
                    new Object[] { serial });
        }
        Offer notice = new Offer();
        notice.setMerchantName("CardStarAds");
        notice.setIdentifier("n1");
        notice.setFlags("Notification");
        // 86400000 ms is one day, so the notice and the sponsor are still current while the test
        // runs.
        notice.setExpires(System.currentTimeMillis() + 86400000L);
        injector.getInstance(DealRepository.class).saveDeal(notice);
        Receipt sponsor = new Receipt();
        sponsor.setIdentifier("spring");
        sponsor.setType("App");
        sponsor.setTitle("Spring savings");
        sponsor.setEndDate(System.currentTimeMillis() + 86400000L);
        injector.getInstance(SponsorService.class).saveSponsor(sponsor);
        // The banner image is placed in the cache under SponsorImages before the activity starts,
        // so the sponsor bar can show it from disk.
        File banner = new File(injector.getInstance(CacheStorage.class).getCachePath() + "SponsorImages/springSpringsavings-banner.gif");
        banner.getParentFile().mkdirs();
        Files.copy(new File("stubs/feed/images/sponsor-assets.example/sponsors/spring-banner.png").toPath(), banner.toPath());

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();

        assertEquals("[Notifications (1 new), Groceries, Sky Air, Back up and sync your cards]", rows(home, 4).toString());
        assertEquals(View.VISIBLE, home.sponsorBar.getVisibility());
        // The banner image arrives after the list rows, so it gets its own wait.
        for (int i = 0; i < 100 && home.sponsorImage.getDrawable() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(home.sponsorImage.getDrawable());
        assertNotNull(started(SplashActivity.class)); // once for each new version
        // A second start; started() has already drained the queue, so the null below means this
        // start launched no splash.
        Robolectric.buildActivity(HomeActivity.class).setup();
        assertNull(started(SplashActivity.class));
        home.sponsorBar.performClick();
        assertEquals("Spring savings", ((Receipt) started(SponsorActivity.class).getSerializableExtra("sponsor")).getTitle());
    }

    @Test
    public void progressBroadcastsShowProgressThenTheResultAndReloadTheList() throws Exception {
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        rows(home, 2);

        broadcast("BackupStarted", null);
        // BackupStarted must show a progress dialog, which is the latest dialog here.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());

        addCard("Groceries");
        // A failed result hides the progress, shows its message in an alert and reloads the list,
        // which now includes the card added just before.
        broadcast("BackupCompleted", ServiceResult.failure("Server down"));
        assertFalse(progress.isShowing());
        assertEquals("Server down", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals(3, rows(home, 3).size());

        // A successful result is reported as a toast instead of an alert.
        broadcast("SyncCompleted", ServiceResult.success("Synced"));
        assertEquals("Synced", ShadowToast.getTextOfLatestToast());

        addCard("Pharmacy");
        broadcast("CardPersisted", null);
        assertEquals(4, rows(home, 4).size());

        // while paused the reload waits for the resume
        controller.pause();
        addCard("Books");
        broadcast("CardDeleted", null);
        // While paused the reload is only flagged; the resume carries it out.
        assertTrue(home.needsReload);
        controller.resume();
        assertEquals(5, rows(home, 5).size());
    }

    @Test
    public void anOperationThatEndsWhileHomeIsPausedLeavesNoProgressBehind() throws Exception {
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        broadcast("BackupStarted", null);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();

        controller.pause();
        // Completion arrives while paused, yet after the resume the dialog must be gone and the
        // count of running operations, read by reflection, back to zero.
        broadcast("BackupCompleted", ServiceResult.success("Backed up"));
        controller.resume();
        assertFalse(progress.isShowing());
        assertEquals(0, (int) ReflectionHelpers.getField(home, "progressCount"));
    }

    @Test
    public void aSponsorLinkThatNoAppOpensShowsAnError() throws Exception {
        Receipt sponsor = new Receipt();
        sponsor.setIdentifier("call");
        sponsor.setType("App");
        sponsor.setTitle("Call us");
        sponsor.setLink("tel:555-0100");
        sponsor.setEndDate(System.currentTimeMillis() + 86400000L);
        injector.getInstance(SponsorService.class).saveSponsor(sponsor);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // With activity checking on, starting an intent that no activity resolves fails, so the
        // tel: link drives the error toast path.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

        home.sponsorBar.performClick();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.cannot_call_error), ShadowToast.getTextOfLatestToast());
    }

    private static void click(HomeActivity home, ListView list, int position) {
        // Position serves both as the row index for getView and as the click position; the id
        // passed is 0.
        list.performItemClick(home.listAdapter.getView(position, null, list), position, 0);
    }

    /** The latest started activity of this class, skipping others (the splash of a first start). */
    private static Intent started(Class<?> screen) {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Every intent read is removed from the queue, including those of other classes skipped
        // here, so the same start cannot be found twice; null means no start of this class since
        // the last drain.
        for (Intent intent = app.getNextStartedActivity(); intent != null; intent = app.getNextStartedActivity()) {
            if (intent.getComponent().getClassName().equals(screen.getName())) {
                return intent;
            }
        }
        return null;
    }

    /**
     * Pausing, advancing the main looper clock by millis and resuming simulates leaving the app
     * for that long.
     */
    private static void background(ActivityController<HomeActivity> controller, long millis) {
        controller.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        controller.resume();
    }

    private static Object identity(Injector injector, String key, Object value) throws InterruptedException {
        IdentityStore identities = injector.getInstance(IdentityStore.class);
        // Identities update in the background, so this polls until the entry for key equals value
        // as a string, for about two seconds; it returns the current entry either way, so an
        // assertion shows what is actually stored.
        for (int i = 0; i < 100 && !String.valueOf(value).equals(identities.getIdentities().get(key)); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return identities.getIdentities().get(key);
    }

    @Test
    public void launchProtectionLocksOnReturnFromTheBackgroundAndTheUserIsUpdatedAtMostEvery3Minutes() throws Exception {
        // A local stub account server backs registration, the account upgrade and the user
        // refresh.
        AccountServer.install(StubServer.start());
        CardSyncService client = injector.getInstance(CardSyncService.class);
        String account = client.register("fay@example.com", "1470").account;
        PreferenceService settings = injector.getInstance(PreferenceService.class);
        settings.setConnectUserId(account);
        settings.setLaunchProtection(true);

        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        // With a connected user and launch protection on, the first start opens the lock screen
        // and stores the account id under ccid.
        assertNotNull(started(ConnectLaunchProtectionActivity.class));
        assertEquals(account, identity(injector, "ccid", account));
        injector.getInstance(ActivityTracker.class).suppressLaunchProtection(); // the right passcode

        // another screen in between is no background
        client.upgradeAccount(account, "fay2@example.com", client.signRequest(account, "1470"));
        background(controller, 500);
        assertNull(started(ConnectLaunchProtectionActivity.class));
        // back within 3 minutes: no new user update
        background(controller, 1100);
        // After 1100 ms away the lock returns, so the cut-off lies between 500 and 1100 ms, while
        // the stored email stays the old one.
        assertNotNull(started(ConnectLaunchProtectionActivity.class));
        assertEquals("fay@example.com", identity(injector, "email", "fay2@example.com"));

        // Moving the next update time into the past makes the next return refresh the user and
        // pick up the changed email.
        settings.setNextUserUpdateTime(System.currentTimeMillis() - 1);
        background(controller, 1100);
        assertEquals("fay2@example.com", identity(injector, "email", "fay2@example.com"));
    }

    @Test
    public void backupReminderOpensTheBackupPasscodeScreenOrStopsReminding() throws Exception {
        addCard("Groceries");
        PreferenceService settings = injector.getInstance(PreferenceService.class);
        // A check date of 1 is long past, which together with a stored card makes the reminder due
        // at start.
        settings.setNotifyBackupCheckDate(1);

        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        // Answers the reminder dialog that the start showed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent passcode = started(PasscodeEntryActivity.class);
        assertEquals(ConnectAction.Backup, passcode.getSerializableExtra("mode"));
        assertFalse(settings.shouldNotifyBackup());
        Intent entered = new Intent().putExtra("connectAccount", "fay@example.com").putExtra("passcode", "1470");
        // Returning account and passcode from the passcode screen must start the backup service
        // with action new_backup and the account under extra a.
        shadowOf(controller.get()).receiveResult(passcode, Activity.RESULT_OK, entered);
        Intent backup = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Other services may have started first, so the queue is read until the CardsService
        // intent turns up.
        while (!backup.getComponent().getClassName().equals(CardsService.class.getName())) {
            backup = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        assertEquals("new_backup", backup.getAction());
        assertEquals("fay@example.com", backup.getStringExtra("a"));

        settings.setNotifyBackup(true);
        settings.setNotifyBackupCheckDate(1);
        // Re-arms the reminder, then leaves and returns to show it again; the negative button
        // turns reminders off without opening the passcode screen.
        background(controller, 1100);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(settings.shouldNotifyBackup());
        assertNull(started(PasscodeEntryActivity.class));
    }

    @Test
    public void rowsTheSettingsMenuAndTheLastCardSeenOpenTheirScreens() throws Exception {
        addCard("Groceries");
        injector.getInstance(PassDatabaseHelper.class).getWritableDatabase().execSQL(
                "INSERT INTO Passes (PassTypeId, SerialNumber, OrgName) VALUES ('pass.air', '1', 'Sky Air')");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        rows(home, 4);
        ListView list = (ListView) home.findViewById(android.R.id.list);

        // Positions 0 to 3 are notifications, the card, the pass and the backup row, each opening
        // its own screen; the pass screen gets the organisation name as the first path segment of
        // its data.
        click(home, list, 0);
        assertNotNull(started(ViewNotificationsActivity.class));
        click(home, list, 1);
        assertEquals("Groceries", ((Card2) started(ViewCardActivity.class).getSerializableExtra("com.oblavo.android.NewCard")).getTitle());
        click(home, list, 2);
        assertEquals("Sky Air", started(ViewPassActivity.class).getData().getPathSegments().get(0));
        click(home, list, 3);
        assertNotNull(started(CardStarConnectActivity.class));

        shadowOf(home).clickMenuItem(R.id.menu_settings);
        assertNotNull(started(SettingsActivity.class));

        // the last card seen opens again when the setting is on
        PreferenceService settings = injector.getInstance(PreferenceService.class);
        settings.setLastSeenCard("Groceries");
        // A last seen card alone does not reopen at start.
        Robolectric.buildActivity(HomeActivity.class).setup();
        assertNull(started(ViewCardActivity.class));
        // Setting the remember-last-seen flag directly in the default preferences turns the
        // feature on, after which a new start opens the viewer with the stored card.
        RuntimeEnvironment.getApplication().getSharedPreferences("default", 0).edit()
                .putBoolean("com.oblavo.android.service.h.rememberLastSeenEnabled", true).commit();
        Robolectric.buildActivity(HomeActivity.class).setup();
        assertEquals("Groceries", ((Card2) started(ViewCardActivity.class).getSerializableExtra("com.oblavo.android.NewCard")).getTitle());
    }
}
