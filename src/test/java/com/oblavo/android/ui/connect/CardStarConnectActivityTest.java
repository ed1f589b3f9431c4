/*
 * Drives CardStarConnectActivity and PasscodeEntryActivity under Robolectric, with a freshly
 * started StubServer installed as the AccountServer before each test. A typical test picks a menu
 * item through select, then answers the passcode screen the activity launched through answer, then
 * runs the CardsService job it queued through runService. It then checks toasts, dialogs, the
 * stored link settings and the menu text built by visible. Every helper idles the main looper
 * after acting, so work the activity posted has run before the next assertion. backUp and forget
 * leave an account with one card on the server while the phone looks unlinked, which gives restore
 * and sync something to fetch.
 */
package com.oblavo.android.ui.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.Menu;
import com.oblavo.android.R;
import com.oblavo.android.model.Card2;
import com.oblavo.android.service.PreferenceService;
import com.oblavo.android.service.cards.CardStore;
import com.oblavo.android.service.cards.CardSyncService;
import com.oblavo.android.service.cards.CardsService;
import com.oblavo.android.service.cards.ServiceResult;
import com.oblavo.android.ui.SettingsActivityTest;
import com.oblavo.stubserver.AccountServer;
import com.oblavo.stubserver.StubServer;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import roboguice.RoboGuice;

/** The account connect screen against the account server stand-in, and the passcode screen's checks. */
@RunWith(RobolectricTestRunner.class)
public class CardStarConnectActivityTest {
    /**
     * settings and cards come from this application's RoboGuice injector, and the tests stage the
     * link state through them before opening the screen.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private PreferenceService settings;
    private CardStore cards;

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each test talks to a newly started server.
        AccountServer.install(StubServer.start());
        settings = RoboGuice.getInjector(app).getInstance(PreferenceService.class);
        cards = RoboGuice.getInjector(app).getInstance(CardStore.class);
        // Long.MAX_VALUE puts the next user update time past any clock reading, so no test reaches
        // it.
        settings.setNextUserUpdateTime(Long.MAX_VALUE);
    }

    /**
     * Runs the activity through the whole setup lifecycle, then drops the services it started
     * while opening. Later getNextStartedService calls, in runService and the auto-backup test,
     * then see only services started by the test's own actions.
     */
    private CardStarConnectActivity open() {
        CardStarConnectActivity connect = Robolectric.buildActivity(CardStarConnectActivity.class).setup().get();
        shadowOf(app).clearStartedServices();
        return connect;
    }

    /** The options menu as the action bar builds it for the current link state. */
    private static Menu menu(CardStarConnectActivity connect) {
        shadowOf(Looper.getMainLooper()).idle();
        // A new MenuBuilder is made on every call and passed through both create and prepare, so
        // visibility and check marks reflect the settings at the moment of the call.
        Menu menu = new MenuBuilder(connect);
        connect.onCreateOptionsMenu(menu);
        connect.onPrepareOptionsMenu(menu);
        return menu;
    }

    private static void select(CardStarConnectActivity connect, int id) {
        // Idling after the selection lets dialogs and launches the selection posts appear before
        // the caller checks them.
        connect.onOptionsItemSelected(menu(connect).findItem(id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Shows which of the link-state items are visible. */
    private static String visible(CardStarConnectActivity connect) {
        Menu menu = menu(connect);
        StringBuilder items = new StringBuilder();
        // Lists only the visible items, in menu order, each as its title plus " (on)" when
        // checked, ended by "; ". For example, a checked "Automatic sync" and an unchecked "Sync
        // now" give "Automatic sync (on); Sync now; ".
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) {
                items.append(menu.getItem(i).getTitle()).append(menu.getItem(i).isChecked() ? " (on)" : "").append("; ");
            }
        }
        return items.toString();
    }

    private static void confirm() {
        // Clicks the positive button of the most recently shown alert dialog, so it must follow
        // the action that opened that dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the passcode screen that the activity started with this request code and mode. */
    private static void answer(Activity activity, int request, ConnectAction mode, Intent data) {
        // Takes the next launch-for-result off the shadow's queue, so each call consumes exactly
        // one launch before checking its target, request code and mode extra.
        IntentForResult entry = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PasscodeEntryActivity.class.getName(), entry.intent.getComponent().getClassName());
        assertEquals(request, entry.requestCode);
        assertEquals(mode, entry.intent.getSerializableExtra("mode"));
        // Hands RESULT_OK and the given data back to the activity as if the passcode screen had
        // finished.
        shadowOf(activity).receiveResult(entry.intent, Activity.RESULT_OK, data);
    }

    /** Runs the CardsService job that the screen started. */
    private void runService(String action) {
        Intent intent = shadowOf(app).getNextStartedService();
        // Skips started services of other classes; only the first CardsService intent is checked
        // against the expected action.
        while (!CardsService.class.getName().equals(intent.getComponent().getClassName())) {
            intent = shadowOf(app).getNextStartedService();
        }
        assertEquals(action, intent.getAction());
        // Runs the job synchronously on the test thread, then idles so results it posts to the
        // main thread, such as toasts, are visible to the caller.
        Robolectric.buildIntentService(CardsService.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void addCard(String title) {
        Card2 card = new Card2();
        card.setTitle(title);
        card.setMerchant("Acme Foods");
        // Every card gets this code; the sync test checks that it survives the round trip through
        // the server.
        card.setCode("40001");
        cards.saveCard(card);
    }

    /** A new account holding one card, linked to this phone. */
    private String backUp(String email, String passcode) {
        addCard("Groceries");
        // Starts the backup job directly instead of through the screen, so the new account holds
        // the single "Groceries" card; the returned id is the link the job stored.
        CardsService.startNewBackup(app, email, passcode);
        runService("new_backup");
        return settings.getConnectUserId();
    }

    private void forget() {
        // Removes the local card and the stored id, passcode and email while the server account
        // remains, so "Groceries" can only come back from the server.
        cards.deleteCard(cards.findByTitle("Groceries"));
        settings.clearConnectUserId();
        settings.clearConnectUserPasscode();
        settings.clearConnectUserEmail();
    }

    @Test
    public void showsTheLinkedAccountAndTheMenuOfItsLinkState() {
        CardStarConnectActivity connect = Robolectric.buildActivity(CardStarConnectActivity.class,
                new Intent().putExtra("show_menu", true)).setup().get();
        // With no stored id, the linked-account frame is hidden and the menu offers only the
        // unlinked actions.
        assertEquals(View.GONE, connect.findViewById(R.id.account_linked_frame).getVisibility());
        assertEquals("Back up; Restore; Sync with an account; ", visible(connect));
        // After 200 ms of looper time the activity has reset showMenu, even though the launch
        // asked for the menu.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertFalse(connect.showMenu);

        settings.setConnectUserId("100000000007");
        settings.setConnectUserEmail("linked@example.com");
        settings.setAutoSync(true);
        connect = open();
        assertEquals("100000000007", ((TextView) connect.findViewById(R.id.connect_id)).getText().toString());
        assertEquals("linked@example.com", ((TextView) connect.findViewById(R.id.connect_email)).getText().toString());
        // Auto sync was staged and shows "(on)"; automatic backup was never set and shows
        // unchecked.
        assertEquals("Automatic backup; Back up now; Automatic sync (on); Sync now; Unlink account; Delete account; ",
                visible(connect));
    }

    @Test
    public void backsUpToANewAccount() {
        addCard("Groceries");
        CardStarConnectActivity connect = open();

        select(connect, R.id.menu_backup);
        // Request code 1000 and mode Backup identify the launch made by Back up; the data carries
        // the new email and passcode.
        answer(connect, 1000, ConnectAction.Backup, SettingsActivityTest.data("new@example.com", "2468"));
        runService("new_backup");

        assertEquals("Catalog added", ShadowToast.getTextOfLatestToast());
        assertEquals("new@example.com", settings.getConnectUserEmail());
        assertEquals("2468", settings.getConnectUserSecurePasscode());
        // "Automatic backup;" with no " (on)" means the menu switched to the linked items while
        // auto backup stays off.
        assertTrue(visible(connect).startsWith("Automatic backup;"));
    }

    @Test
    public void restoresByPasscode() {
        String id = backUp("restore@example.com", "1357");
        forget();
        CardStarConnectActivity connect = open();

        select(connect, R.id.menu_restore);
        // Restore sends back only the passcode, so the email is null; request 2000 and mode
        // Restore identify the launch.
        answer(connect, 2000, ConnectAction.Restore, SettingsActivityTest.data(null, "1357"));
        runService("restore");

        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Groceries", cards.findByTitle("Groceries").getTitle());
        // The phone is linked again to the id backUp created, so restoring reused that account.
        assertEquals(id, settings.getConnectUserId());
        assertTrue(visible(connect).startsWith("Automatic backup;"));
    }

    @Test
    public void syncsWithAnExistingAccount() {
        String id = backUp("sync@example.com", "9753");
        forget();
        CardStarConnectActivity connect = open();

        select(connect, R.id.menu_sync);
        // Sync sends back both the account's email and its passcode, under request 3000 and mode
        // Sync.
        answer(connect, 3000, ConnectAction.Sync, SettingsActivityTest.data("sync@example.com", "9753"));
        runService("sync");

        assertEquals("40001", cards.findByTitle("Groceries").getCode());
        assertEquals(id, settings.getConnectUserId());
    }

    @Test
    public void autoBackupAndSyncTogglesAndBackUpNow() {
        backUp("auto@example.com", "8642");
        CardStarConnectActivity connect = open();

        // Turning automatic backup on stores the setting, queues an "auto_sync" job at once and
        // shows the auto backup explanation; that job is not run here.
        select(connect, R.id.menu_auto_backup);
        assertTrue(settings.shouldAutoBackup());
        assertEquals("auto_sync", shadowOf(app).getNextStartedService().getAction());
        assertEquals(app.getString(R.string.auto_backup_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        select(connect, R.id.menu_auto_sync);
        assertTrue(settings.shouldAutoSync());
        assertEquals("Automatic backup (on); Back up now; Automatic sync (on); Sync now; Unlink account; Delete account; ",
                visible(connect));
        select(connect, R.id.menu_auto_backup);
        assertFalse(settings.shouldAutoBackup());
        // Drops the intents the toggles queued, so runService below picks up the job from Back up
        // now rather than an earlier one.
        shadowOf(app).clearStartedServices();

        addCard("Pharmacy");
        settings.setBackupRequired(true);
        // Back up now queues the same "auto_sync" action as the toggle; with a new card and backup
        // marked required, the job must clear the flag.
        select(connect, R.id.menu_backup_now);
        runService("auto_sync");
        assertFalse(settings.isBackupRequired());
    }

    @Test
    public void upgradeAddsTheEmailToALinkedAccount() throws Exception {
        // Registering with a null email gives an account with only an id and a passcode. Storing
        // those without an email makes the screen offer the upgrade as soon as it opens.
        ServiceResult account = RoboGuice.getInjector(app).getInstance(CardSyncService.class).register(null, "1122");
        settings.setConnectUserId(account.account);
        settings.setConnectUserSecurePasscode("1122");
        CardStarConnectActivity connect = open();

        assertEquals(app.getString(R.string.upgrade_account_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        confirm();
        // Confirming the upgrade leads to the passcode screen in Upgrade mode, answered with the
        // email only.
        answer(connect, 5000, ConnectAction.Upgrade, SettingsActivityTest.data("upgrade@example.com", null));

        // The upgrade is not run through runService, so the test polls until the email is stored.
        SettingsActivityTest.await(() -> settings.hasConnectUserEmail());
        assertEquals("upgrade@example.com", settings.getConnectUserEmail());
        assertEquals("E-mail address added", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unlinkClearsTheLinkAndDeleteUnregistersTheAccount() throws Exception {
        // Id 100000000009 was never registered on the server; unlinking still clears the id, the
        // email and launch protection together.
        settings.setConnectUserId("100000000009");
        settings.setConnectUserEmail("unlink@example.com");
        settings.setLaunchProtection(true);
        CardStarConnectActivity connect = open();
        select(connect, R.id.menu_unlink_account);
        confirm();
        assertFalse(settings.hasConnectUserId() || settings.hasConnectUserEmail() || settings.shouldLaunchProtect());
        assertEquals("Back up; Restore; Sync with an account; ", visible(connect));

        CardSyncService client = RoboGuice.getInjector(app).getInstance(CardSyncService.class);
        // A real account is registered first so that delete has something to remove on the server.
        String id = client.register("delete@example.com", "3344").account;
        settings.setConnectUserId(id);
        settings.setConnectUserEmail("delete@example.com");
        settings.setConnectUserSecurePasscode("3344");
        connect = open();
        select(connect, R.id.menu_delete_account);
        confirm();
        // The delete job is not run through runService, so the test waits until the stored id is
        // gone.
        SettingsActivityTest.await(() -> !settings.hasConnectUserId());

        assertEquals("Account deleted", ShadowToast.getTextOfLatestToast());
        assertFalse(settings.hasConnectUserEmail());
        // A second unregister of the same id is refused as "Unknown account", so the delete
        // reached the server and not just local settings.
        assertEquals("Unknown account", client.unregister(id, "3344").message);
        assertEquals("Back up; Restore; Sync with an account; ", visible(connect));
    }

    @Test
    public void homePageAndContactChoicesOpenTheirTargets() {
        CardStarConnectActivity connect = open();

        // The web button opens a one-item list; item 0 starts a VIEW intent for the home page
        // address.
        connect.findViewById(R.id.web).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog web = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("[" + app.getString(R.string.menu_home_page) + "]", Arrays.toString(shadowOf(web).getItems()));
        shadowOf(web).clickOnItem(0);
        Intent page = shadowOf(connect).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("http://www.homepage.example", page.getDataString());

        // The contact list holds support, the Facebook page and the Twitter feed in that order;
        // item 0 starts a SEND intent to support.
        connect.findViewById(R.id.contact).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog contact = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Arrays.asList(app.getString(R.string.menu_customer_support), app.getString(R.string.facebook_page),
                app.getString(R.string.twitter_feed)).toString(), Arrays.toString(shadowOf(contact).getItems()));
        shadowOf(contact).clickOnItem(0);
        Intent mail = shadowOf(connect).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("support@pocketpass.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Customer Support for PocketPass 2.3.1"));
    }

    @Test
    public void passcodeScreenRefusesDifferentOrShortPasscodesAndDifferentEmails() {
        PasscodeEntryActivity entry = Robolectric.buildActivity(PasscodeEntryActivity.class,
                new Intent().putExtra("mode", ConnectAction.Backup)).setup().get();
        // The checks run in order: email match, then passcode length, then passcode match. Each
        // later click corrects one input so that the next check is reached.
        entry.connectIdField.setText("me@example.com");
        entry.connectIdConfirmField.setText("me@example.org");
        entry.passcodeField.setText("1234");
        entry.confirmPasscodeField.setText("1234");
        entry.positiveButton.performClick();
        assertEquals(entry.connectEmailMismatchError, entry.connectIdConfirmField.getError());

        entry.connectIdConfirmField.setText("me@example.com");
        // The confirm field still holds "1234" while the passcode is "12", yet the length error is
        // the one reported, so length is checked before the two passcodes are compared.
        entry.passcodeField.setText("12");
        entry.positiveButton.performClick();
        assertEquals(entry.passcodeLengthError, entry.passcodeField.getError());

        entry.passcodeField.setText("1234");
        entry.confirmPasscodeField.setText("4321");
        entry.positiveButton.performClick();
        // A mismatch puts the error on the first field, empties the confirm field and keeps the
        // screen open.
        assertEquals(entry.passcodeMismatchError, entry.passcodeField.getError());
        assertEquals("", entry.confirmPasscodeField.getText().toString());
        assertFalse(entry.isFinishing());

        entry.passcodeField.setText("1234");
        entry.confirmPasscodeField.setText("1234");
        // With matching emails and a 4-digit passcode the screen finishes, returning the passcode
        // under "passcode" and the email under "connectAccount".
        entry.positiveButton.performClick();
        assertTrue(entry.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(entry).getResultCode());
        assertEquals("1234", shadowOf(entry).getResultIntent().getStringExtra("passcode"));
        assertEquals("me@example.com", shadowOf(entry).getResultIntent().getStringExtra("connectAccount"));
    }

    @Test
    public void focusedPasscodeFieldsKeepThePasscodeHidden() {
        PasscodeEntryActivity entry = Robolectric.buildActivity(PasscodeEntryActivity.class,
                new Intent().putExtra("mode", ConnectAction.Backup)).setup().get();
        // Taking focus must not reveal either passcode field: both keep
        // PasswordTransformationMethod while focused.
        entry.passcodeField.requestFocus();
        assertTrue(entry.passcodeField.hasFocus());
        assertTrue(entry.passcodeField.getTransformationMethod() instanceof PasswordTransformationMethod);
        entry.confirmPasscodeField.requestFocus();
        assertTrue(entry.confirmPasscodeField.hasFocus());
        assertTrue(entry.confirmPasscodeField.getTransformationMethod() instanceof PasswordTransformationMethod);
    }
}
