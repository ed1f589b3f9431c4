/*
 * Exercises the settings screen and the launch-protection lock screen under Robolectric, against a
 * stub account server installed before each test. Tests build an activity, tap preference rows
 * through click, and then read what was started: services, activities, or activities for a result.
 * They feed results back with receiveResult, using data to model what the passcode entry screen
 * returns, and await polls the main looper until a background task has made a condition true.
 * setUp resets the tracker's launch-protection flag, reports storage as mounted and fetches the
 * preferences, so each test starts from the same state.
 */
package com.oblavo.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.ListView;

import com.oblavo.android.R;
import com.oblavo.android.model.Card2;
import com.oblavo.android.service.CacheStorage;
import com.oblavo.android.service.PreferenceService;
import com.oblavo.android.service.cards.CardStore;
import com.oblavo.android.service.deals.DealsService;
import com.oblavo.android.service.merchants.MerchantsService;
import com.oblavo.android.ui.connect.CardStarConnectActivity;
import com.oblavo.android.ui.connect.ConnectAction;
import com.oblavo.android.ui.connect.ConnectLaunchProtectionActivity;
import com.oblavo.android.ui.connect.PasscodeEntryActivity;
import com.oblavo.stubserver.AccountServer;
import com.oblavo.stubserver.StubServer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import roboguice.RoboGuice;

/** The settings screen's jobs, launch protection and the lock screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * Preference key of the launch-protection checkbox, used both to tap its row and to look the
     * checkbox up.
     */
    static final String LOCK = "com.oblavo.android.service.h.launchProtection";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Fetched from the application injector in setUp. Tests write account, passcode and protection
     * values here before building a screen, so the screen starts with them.
     */
    private PreferenceService preferences;

    @Before
    public void setUp() throws Exception {
        // A fresh stub server is started and installed for every test, so the account work in the
        // launch-protection tests has a server to reach.
        AccountServer.install(StubServer.start());
        // Reports external storage as mounted, so code that checks the storage state sees it as
        // available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Resets a flag held statically by ActivityTracker, so one test's launch-protection setup
        // does not carry into the next.
        ActivityTracker.setLaunchProtectionInitialized(false);
        preferences = RoboGuice.getInjector(app).getInstance(PreferenceService.class);
    }

    /** Clicks the preference with this key the way a tap on its row does. */
    static void click(PreferenceActivity activity, String key) {
        // Idles first so any pending posts, such as a list refresh, run before the adapter is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = activity.getListView();
        // Scans the adapter in order, skipping items that are not Preferences, and clicks the
        // first row whose key matches, passing the position as both position and id. A missing key
        // fails the test instead of silently doing nothing.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        fail("no preference " + key);
    }

    /**
     * Builds the result intent that the passcode entry screen is modelled to return. Tests with an
     * account already stored pass null for the account.
     */
    public static Intent data(String account, String passcode) {
        return new Intent().putExtra("connectAccount", account).putExtra("passcode", passcode);
    }

    /** Waits for the background task whose end makes the condition true. */
    public static void await(java.util.concurrent.Callable<Boolean> done) throws Exception {
        // Polls up to 250 times at 20 ms, about five seconds, idling the main looper each round so
        // results posted by the background task are delivered. The final assert fails the test if
        // the condition never held.
        for (int i = 0; i < 250 && !done.call(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.call());
    }

    /**
     * Looks the checkbox up again on each call, so assertions see its current checked state.
     */
    private CheckBoxPreference lock(SettingsActivity settings) {
        return (CheckBoxPreference) settings.findPreference(LOCK);
    }

    @Test
    public void clearCacheForcesADealsAndMerchantsRefresh() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // A dummy file in the cache directory lets the test show that clearing deletes files, and
        // not only that it starts the refresh services.
        File cached = new File(settings.appConfig.getCachePath(), "old.gif");
        cached.getParentFile().mkdirs();
        new FileOutputStream(cached).close();
        // Clears the services started during setup, so the next two started services read below
        // are the ones caused by the tap.
        shadowOf(app).clearStartedServices();

        click(settings, "clear_cache");

        // The order is part of the check: the deals refresh must come before the merchants
        // refresh, each with force set to true.
        Intent deals = shadowOf(app).getNextStartedService();
        assertEquals(DealsService.class.getName(), deals.getComponent().getClassName());
        assertTrue(deals.getBooleanExtra("force", false));
        Intent merchants = shadowOf(app).getNextStartedService();
        assertEquals(MerchantsService.class.getName(), merchants.getComponent().getClassName());
        assertTrue(merchants.getBooleanExtra("force", false));
        assertFalse(cached.exists());
        assertEquals(app.getString(R.string.prefs_cache_cleared_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sdBackupReplacesTheCardsAfterConfirmation() throws Exception {
        CardStore cards = RoboGuice.getInjector(app).getInstance(CardStore.class);
        // An existing card that the restored backup must replace rather than merge with.
        Card2 old = new Card2();
        old.setTitle("Old card");
        old.setMerchant("Acme Foods");
        old.setCode("1");
        cards.saveCard(old);
        // The backup file is written under the path that CacheStorage reports, using the file name
        // the restore reads, with exactly one card in it.
        File backup = new File(RoboGuice.getInjector(app).getInstance(CacheStorage.class).getBackupPath());
        backup.mkdirs();
        FileOutputStream out = new FileOutputStream(new File(backup, "CardStar_Backup.xml"));
        out.write(("<cards><card><code>40001</code><merchant>Acme Foods</merchant><title>Groceries</title>"
                + "<symbology>Code 128</symbology></card></cards>").getBytes("UTF-8"));
        out.close();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        // The restore first asks for confirmation. After the positive button is pressed, idling
        // lets the restore finish and post its toast before the assertions run.
        click(settings, "backup");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.replace_cards_message), shadowOf(confirm).getMessage());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly one card must remain: the old card is gone and the restored card keeps the code
        // from the file.
        assertEquals(1, cards.count());
        assertNull(cards.findByTitle("Old card"));
        assertEquals("40001", cards.findByTitle("Groceries").getCode());
        assertEquals(app.getString(R.string.backup_restored), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void opensTheConnectScreenThePagesAndShowsTheVersion() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("2.3.1", settings.findPreference("version").getSummary());

        click(settings, "restore");
        // The restore row must open the connect screen with show_menu set.
        Intent connect = shadowOf(settings).getNextStartedActivity();
        assertEquals(CardStarConnectActivity.class.getName(), connect.getComponent().getClassName());
        assertTrue(connect.getBooleanExtra("show_menu", false));

        // Each preference key is paired with the URL its web page must load. The title passed to
        // the web screen must equal the preference's own title.
        String[][] pages = { { "licenses", "file:///android_asset/licenses.html" },
                { "privacy_policy", "http://www.walletapp.example/android/privacy.html" },
                { "tos", "http://www.walletapp.example/android/license.html" } };
        for (String[] page : pages) {
            click(settings, page[0]);
            Intent web = shadowOf(settings).getNextStartedActivity();
            assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
            assertEquals(page[1], web.getStringExtra("url"));
            assertEquals(settings.findPreference(page[0]).getTitle(), web.getStringExtra("title"));
        }
    }

    @Test
    public void launchProtectionWithoutAccountOrNetworkShowsAnError() {
        // No active network and no stored account: tapping the lock row must show the network
        // error dialog, start nothing and leave the box unticked.
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        click(settings, LOCK);

        assertEquals(app.getString(R.string.network_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertNull(shadowOf(settings).getNextStartedActivity());
        assertFalse(lock(settings).isChecked());
    }

    @Test
    public void launchProtectionCreatesTheAccountAndTurnsOnWhenItIsMade() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        // Without an account, the tap asks for a new passcode in LaunchProtection mode, and the
        // box stays unticked while the entry screen is open.
        click(settings, LOCK);
        IntentForResult entry = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(PasscodeEntryActivity.class.getName(), entry.intent.getComponent().getClassName());
        assertEquals(ConnectAction.LaunchProtection, entry.intent.getSerializableExtra("mode"));
        assertFalse(lock(settings).isChecked());

        // Returning an account and a passcode starts account creation in the background. await
        // waits until protection is on, and then the account id, email and passcode must all be
        // stored.
        shadowOf(settings).receiveResult(entry.intent, Activity.RESULT_OK, data("lock@example.com", "4711"));
        await(() -> preferences.shouldLaunchProtect());

        assertTrue(lock(settings).isChecked());
        assertTrue(preferences.hasConnectUserId());
        assertEquals("lock@example.com", preferences.getConnectUserEmail());
        assertEquals("4711", preferences.getConnectUserSecurePasscode());
    }

    @Test
    public void launchProtectionRefusesAWrongPasscodeAndTurnsOnWithTheStoredOne() {
        // A stored id and passcode set up an existing account. A next update time of
        // Long.MAX_VALUE is a time that is never reached while the test runs.
        preferences.setConnectUserId("100000000001");
        preferences.setConnectUserSecurePasscode("4711");
        preferences.setNextUserUpdateTime(Long.MAX_VALUE);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        click(settings, LOCK);
        IntentForResult entry = shadowOf(settings).getNextStartedActivityForResult();

        // A wrong passcode reopens the entry screen with the mismatch message and leaves
        // protection off. The stored passcode then turns protection on at once, with no await,
        // because no account has to be created.
        shadowOf(settings).receiveResult(entry.intent, Activity.RESULT_OK, data(null, "1234"));
        IntentForResult again = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(app.getString(R.string.passcode_mismatch_error), again.intent.getStringExtra("message"));
        assertFalse(preferences.shouldLaunchProtect());

        shadowOf(settings).receiveResult(again.intent, Activity.RESULT_OK, data(null, "4711"));
        assertTrue(preferences.shouldLaunchProtect());
        assertTrue(lock(settings).isChecked());
    }

    @Test
    public void cancelledOrUntickedProtectionIsOffAndTheLockStaysAway() {
        preferences.setConnectUserId("100000000001");
        preferences.setConnectUserSecurePasscode("4711");
        preferences.setNextUserUpdateTime(Long.MAX_VALUE);
        // Protection starts on, so the box is expected ticked. The tracker's launch protection is
        // suppressed before the screen is built.
        preferences.setLaunchProtection(true);
        RoboGuice.getInjector(app).getInstance(ActivityTracker.class).suppressLaunchProtection();
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity settings = controller.get();
        assertTrue(lock(settings).isChecked());

        // Unticking turns protection off straight away.
        click(settings, LOCK);
        assertFalse(preferences.shouldLaunchProtect());

        // back from the background: no lock screen
        controller.pause().stop();
        // The stop, the two seconds of looper time and the restart model leaving the app and
        // coming back. With protection off, no activity may be started on return.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        controller.restart().resume();
        assertNull(shadowOf(settings).getNextStartedActivity());

        // a cancelled passcode screen leaves it off
        click(settings, LOCK);
        IntentForResult entry = shadowOf(settings).getNextStartedActivityForResult();
        // Protection is switched on behind the screen before the cancel is delivered. This way the
        // assertions prove that a cancel actively turns protection off and unticks the box, not
        // merely that it was never on.
        preferences.setLaunchProtection(true);
        shadowOf(settings).receiveResult(entry.intent, Activity.RESULT_CANCELED, null);
        assertFalse(preferences.shouldLaunchProtect());
        assertFalse(lock(settings).isChecked());
    }

    @Test
    public void lockScreenAsksUntilTheRightPasscode() {
        preferences.setConnectUserId("100000000001");
        preferences.setConnectUserSecurePasscode("4711");
        // With a stored account, creating the lock screen immediately asks for the passcode in
        // PasscodeLock mode.
        ConnectLaunchProtectionActivity lockScreen = Robolectric.buildActivity(ConnectLaunchProtectionActivity.class).setup().get();
        IntentForResult entry = shadowOf(lockScreen).getNextStartedActivityForResult();
        assertEquals(ConnectAction.PasscodeLock, entry.intent.getSerializableExtra("mode"));

        // Cancelling does not let the user through: the lock screen asks again in the same mode.
        shadowOf(lockScreen).receiveResult(entry.intent, Activity.RESULT_CANCELED, null);
        IntentForResult again = shadowOf(lockScreen).getNextStartedActivityForResult();
        assertEquals(ConnectAction.PasscodeLock, again.intent.getSerializableExtra("mode"));

        // A wrong passcode asks again with the mismatch message and keeps the screen open. The
        // right passcode then finishes the screen without starting another prompt.
        shadowOf(lockScreen).receiveResult(again.intent, Activity.RESULT_OK, data(null, "1234"));
        IntentForResult wrong = shadowOf(lockScreen).getNextStartedActivityForResult();
        assertEquals(app.getString(R.string.passcode_mismatch_error), wrong.intent.getStringExtra("message"));
        assertFalse(lockScreen.isFinishing());

        shadowOf(lockScreen).receiveResult(wrong.intent, Activity.RESULT_OK, data(null, "4711"));
        assertTrue(lockScreen.isFinishing());
        assertNull(shadowOf(lockScreen).getNextStartedActivityForResult());
    }

    @Test
    public void aRecreatedLockScreenKeepsItsOnePrompt() {
        preferences.setConnectUserId("100000000001");
        preferences.setConnectUserSecurePasscode("4711");
        ActivityController<ConnectLaunchProtectionActivity> controller = Robolectric.buildActivity(ConnectLaunchProtectionActivity.class).setup();
        IntentForResult entry = shadowOf(controller.get()).getNextStartedActivityForResult();

        // After recreation no second prompt may start. The first prompt's result, delivered to the
        // new instance, must still be accepted and must finish it.
        controller.recreate();
        assertNull(shadowOf(controller.get()).getNextStartedActivityForResult());
        shadowOf(controller.get()).receiveResult(entry.intent, Activity.RESULT_OK, data(null, "4711"));
        assertTrue(controller.get().isFinishing());
    }
}
