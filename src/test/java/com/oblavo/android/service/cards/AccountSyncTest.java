/*
 * Runs the card account flows end to end against the HTTP server with the account handlers. It
 * covers backups to a new or existing account, auto sync, restore and sync that replace local
 * cards, and the direct account calls. Each test builds cards through CardStore and queues a job
 * with a static CardsService starter. runService then executes the queued intent by hand and
 * returns the ServiceResult carried by the last job broadcast. Account id, passcode, email and the
 * backup flag are read back through PreferenceService, and the server's copy through
 * CardSyncService.downloadBackup.
 */
package com.oblavo.android.service.cards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

import com.google.inject.Injector;
import com.oblavo.android.db.CardsDatabaseHelper;
import com.oblavo.android.model.Card2;
import com.oblavo.android.model.Match;
import com.oblavo.android.service.IdentityStore;
import com.oblavo.android.service.InstallationIdProvider;
import com.oblavo.android.service.PreferenceService;
import com.oblavo.android.service.deals.DealsService;
import com.oblavo.stubserver.AccountServer;
import com.oblavo.stubserver.StubServer;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

import roboguice.RoboGuice;

/** Backup, restore and sync through CardsService and CardStarClient against the account server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountSyncTest {
    private Application app;
    private Injector injector;
    private CardStore store;
    private PreferenceService settings;
    private CardSyncService client;
    /**
     * Holds every job broadcast in arrival order. runService empties it before each job, so
     * afterwards it holds only that job's broadcasts.
     */
    private final List<Intent> broadcasts = new ArrayList<Intent>();

    @Before
    public void setUp() throws Exception {
        AccountServer.install(StubServer.start());
        app = RuntimeEnvironment.getApplication();
        injector = RoboGuice.getInjector(app);
        store = injector.getInstance(CardStore.class);
        settings = injector.getInstance(PreferenceService.class);
        client = injector.getInstance(CardSyncService.class);
        // Empties the started-service queue so runService finds only intents queued by the test
        // itself.
        shadowOf(app).clearStartedServices();
        IntentFilter filter = new IntentFilter();
        // Registers eight actions, a Started and a Completed for each of the four jobs, for
        // example BackupStarted and BackupCompleted.
        for (String job : new String[] { "Backup", "AutoSync", "Restore", "Sync" }) {
            filter.addAction(job + "Started");
            filter.addAction(job + "Completed");
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /**
     * Saves a card with one Match per place name. All places share the same count and coordinates,
     * so places() can tell them apart only by title and order.
     */
    private void addCard(String title, String number, String... places) {
        Card2 card = new Card2();
        card.setTitle(title);
        card.setMerchant("Acme Foods");
        card.setCode(number);
        for (String place : places) {
            Match match = new Match();
            match.setMerchant("Acme Foods");
            match.setTitle(place);
            match.setCount(3);
            match.setLatitude(40.5f);
            match.setLongitude(-74.25f);
            card.addPlace(match);
        }
        store.saveCard(card);
    }

    /** Runs the next CardsService intent that a starter sent; returns the "result" of the last broadcast. */
    private ServiceResult runService() {
        broadcasts.clear();
        Intent intent = shadowOf(app).getNextStartedService();
        // Intents of other services are consumed and skipped on the way, and a CardsService intent
        // is expected to be queued.
        while (!intent.getComponent().getClassName().equals(CardsService.class.getName())) {
            intent = shadowOf(app).getNextStartedService();
        }
        Robolectric.setupService(CardsService.class).onHandleIntent(intent);
        // Local broadcasts are delivered only when the main looper runs, so this step must come
        // after the job and before broadcasts is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Returns null when the job sent no broadcast, which is what a backup that is not required
        // does.
        return broadcasts.isEmpty() ? null
                : (ServiceResult) broadcasts.get(broadcasts.size() - 1).getSerializableExtra("result");
    }

    /**
     * Reads the card's places straight from the Places table in insertion order, as
     * title:longitude. Since -74.25f prints as -74.25, a card added with Main St yields Main
     * St:-74.25.
     */
    private List<String> places(Card2 card) {
        List<String> places = new ArrayList<String>();
        Cursor cursor = injector.getInstance(CardsDatabaseHelper.class).getReadableDatabase().rawQuery(
                "SELECT Title, Longitude FROM Places WHERE CardId=? ORDER BY ROWID", new String[] { "" + card.getCardId() });
        while (cursor.moveToNext()) {
            places.add(cursor.getString(0) + ":" + cursor.getFloat(1));
        }
        cursor.close();
        return places;
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<String>();
        for (Intent intent : broadcasts) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    /**
     * Removes the cards and the saved account id, passcode and email, so the device looks unlinked
     * while the server keeps the backup.
     */
    private void forgetLocally(String... titles) {
        for (String title : titles) {
            store.deleteCard(store.findByTitle(title));
        }
        settings.clearConnectUserId();
        settings.clearConnectUserPasscode();
        settings.clearConnectUserEmail();
    }

    /**
     * Creates an account holding the current cards and returns its id, failing the test if that
     * backup does not succeed.
     */
    private String newAccount(String email, String passcode) {
        CardsService.startNewBackup(app, email, passcode);
        assertTrue(runService().succeeded);
        return settings.getConnectUserId();
    }

    @Test
    public void backsUpToNewAccount() {
        addCard("Groceries", "40001234", "Main St");
        settings.setBackupRequired(true);

        CardsService.startNewBackup(app, "ann@example.com", "1357");
        ServiceResult result = runService();

        // A new backup sends only the Completed broadcast, with no Started before it.
        assertEquals(List.of("BackupCompleted"), actions());
        assertTrue(result.succeeded);
        assertEquals(12, settings.getConnectUserId().length());
        assertEquals("1357", settings.getConnectUserSecurePasscode());
        assertEquals("ann@example.com", settings.getConnectUserEmail());
        assertFalse(settings.isBackupRequired());
        // Reads the server's copy with the stored passcode to show that the card title reached the
        // plist payload.
        DownloadResult stored = client.downloadBackup(settings.getConnectUserId(), null, "1357");
        assertTrue(stored.payload.contains("<string>Groceries</string>"));
    }

    @Test
    public void backsUpAgainOnlyWhenRequired() {
        String account = newAccount("bob@example.com", "2468");
        CardsService.startBackup(app);
        // With the flag not set, the job sends no broadcast, so runService returns null.
        assertNull(runService());
        assertTrue(broadcasts.isEmpty());

        addCard("Pharmacy", "555");
        settings.setBackupRequired(true);
        CardsService.startBackup(app);
        ServiceResult result = runService();

        assertEquals(List.of("BackupStarted", "BackupCompleted"), actions());
        assertTrue(result.succeeded);
        assertNull(result.message);
        assertFalse(settings.isBackupRequired());
        assertTrue(client.downloadBackup(account, null, "2468").payload.contains("<string>Pharmacy</string>"));
    }

    @Test
    public void autoSyncReplacesCardsWithTheAccountsAndTreatsAlreadyInSyncAsSuccess() throws Exception {
        addCard("Groceries", "111");
        String account = newAccount("cy@example.com", "3579");
        String plist = "<plist version=\"1.0\"><array><dict><key>Merchant</key><string>Acme Foods</string>"
                + "<key>Number</key><string>222</string><key>Title</key><string>Bakery</string></dict></array></plist>";
        // Uploads the way another device would, straight over HTTP: the plist is Base64 encoded,
        // then URL encoded into the plist form field.
        HttpURLConnection other = (HttpURLConnection) new URL("http://b.loyalty.example/backup.php?user_id="
                + account + "&secure_pin=3579&secure_device=other").openConnection();
        other.setDoOutput(true);
        other.getOutputStream().write(("&plist=" + URLEncoder.encode(
                Base64.getEncoder().encodeToString(plist.getBytes("UTF-8")), "UTF-8")).getBytes("UTF-8"));
        assertEquals(200, other.getResponseCode());

        // The device still has Groceries, while the server now holds only the Bakery backup.
        CardsService.startAutoSync(app);
        assertTrue(runService().succeeded);
        assertEquals(List.of("AutoSyncStarted", "AutoSyncCompleted"), actions());
        // The auto sync replaced Groceries with the account's only card, Bakery.
        assertEquals(1, store.count());
        assertEquals("222", store.findByTitle("Bakery").getCode());

        // This second run has a local change and the flag set. It succeeds with no message, clears
        // the flag, keeps both cards and uploads Pharmacy.
        addCard("Pharmacy", "333");
        settings.setBackupRequired(true);
        CardsService.startAutoSync(app);
        ServiceResult result = runService();
        assertTrue(result.succeeded);
        assertNull(result.message);
        assertFalse(settings.isBackupRequired());
        assertEquals(2, store.count());
        assertTrue(client.downloadBackup(account, null, "3579").payload.contains("<string>Pharmacy</string>"));
    }

    @Test
    public void restoresByCodeWithPlacesAndNumbers() {
        addCard("Groceries", "40001234", "Main St", "Elm St");
        addCard("Library", "987654");
        String account = newAccount("dee@example.com", "8642");
        forgetLocally("Groceries", "Library");

        // The restore is given only the passcode. The account id and email are expected to be set
        // again by the restore, as asserted below.
        CardsService.startRestore(app, "8642");
        ServiceResult result = runService();

        assertEquals(List.of("RestoreStarted", "RestoreCompleted"), actions());
        assertTrue(result.succeeded);
        assertEquals(2, store.count());
        Card2 groceries = store.findByTitle("Groceries");
        assertEquals("40001234", groceries.getCode());
        // Places come back in the order they were added, each with its longitude.
        assertEquals(List.of("Main St:-74.25", "Elm St:-74.25"), places(groceries));
        assertEquals("987654", store.findByTitle("Library").getCode());
        assertEquals(account, settings.getConnectUserId());
        assertEquals("8642", settings.getConnectUserSecurePasscode());
        assertEquals("dee@example.com", settings.getConnectUserEmail());
        // A restore ends by queuing a DealsService refresh with force set.
        Intent refresh = shadowOf(app).getNextStartedService();
        assertEquals(DealsService.class.getName(), refresh.getComponent().getClassName());
        assertTrue(refresh.getBooleanExtra("force", false));
    }

    @Test
    public void syncsWithAnExistingAccountByEmailAndRefusesAWrongPasscode() {
        addCard("Groceries", "40001234", "Main St");
        String account = newAccount("eve@example.com", "9753");
        forgetLocally("Groceries");
        // A card the account does not have, which the sync by email must drop.
        addCard("Other", "1");

        CardsService.startSync(app, "eve@example.com", "9753");
        ServiceResult result = runService();

        assertEquals(List.of("SyncStarted", "SyncCompleted"), actions());
        assertTrue(result.succeeded);
        assertEquals(1, store.count());
        assertEquals(List.of("Main St:-74.25"), places(store.findByTitle("Groceries")));
        assertEquals(account, settings.getConnectUserId());
        assertEquals("eve@example.com", settings.getConnectUserEmail());
        // The sync also records the account under the ccid identity.
        assertEquals(account, injector.getInstance(IdentityStore.class).getIdentities().get("ccid"));

        // A second sync, by account id with a wrong passcode, fails and leaves the one card in
        // place.
        CardsService.startSync(app, account, "1111");
        result = runService();
        assertFalse(result.succeeded);
        assertEquals("Wrong passcode", result.message);
        assertEquals(1, store.count());
    }

    @Test
    public void accountCallsOfTheConnectScreensReachTheServer() {
        // register creates the account directly, without CardsService, and its result carries the
        // new id.
        ServiceResult registered = client.register("fay@example.com", "1470");
        assertTrue(registered.succeeded);
        String account = registered.account;
        // Later calls pass the string signRequest makes from the account and passcode, not the
        // plain passcode.
        String passcode = client.signRequest(account, "1470");

        assertTrue(client.upgradeAccount(account, "fay2@example.com", passcode).succeeded);
        assertTrue(client.updateUser(account).succeeded);
        // After the upgrade and the update, the email identity holds the new address.
        assertEquals("fay2@example.com", injector.getInstance(IdentityStore.class).getIdentities().get("email"));

        ServiceResult refused = client.unregister(account, "0000");
        assertFalse(refused.succeeded);
        assertEquals("Wrong passcode", refused.message);
        assertTrue(client.unregister(account, passcode).succeeded);
        // Once the account is unregistered, it can no longer be upgraded.
        assertFalse(client.upgradeAccount(account, "fay3@example.com", passcode).succeeded);
    }

    /**
     * Uploads a plist for the account as another device would, so the next auto sync pulls it.
     */
    private void backUpFromOtherDevice(String account, String passcode, String plist) throws Exception {
        HttpURLConnection other = (HttpURLConnection) new URL("https://b.loyalty.example/backup.php?user_id="
                + account + "&secure_pin=" + passcode + "&secure_device=other").openConnection();
        other.setDoOutput(true);
        other.getOutputStream().write(("&plist=" + URLEncoder.encode(
                Base64.getEncoder().encodeToString(plist.getBytes("UTF-8")), "UTF-8")).getBytes("UTF-8"));
        assertEquals(200, other.getResponseCode());
    }

    @Test
    public void anUnreadableBackupFailsAndKeepsTheCards() throws Exception {
        addCard("Groceries", "111");
        String account = newAccount("gil@example.com", "2580");
        // The second card's Places array holds a bare string with no key, which the app fails to
        // read.
        backUpFromOtherDevice(account, "2580", "<plist version=\"1.0\"><array><dict><key>Merchant</key>"
                + "<string>Acme Foods</string><key>Number</key><string>222</string><key>Title</key><string>Bakery</string>"
                + "</dict><dict><key>Title</key><string>Deli</string><key>Places</key><array><dict>"
                + "<string>Main St</string></dict></array></dict></array></plist>");

        CardsService.startAutoSync(app);
        ServiceResult result = runService();

        assertFalse(result.succeeded);
        assertEquals("The cards could not be read.", result.message);
        // The failure leaves the local card as it was, with no partial replacement.
        assertEquals(1, store.count());
        assertEquals("111", store.findByTitle("Groceries").getCode());
    }

    @Test
    public void aBackupCutOffMidwayFailsAndKeepsTheCards() throws Exception {
        addCard("Groceries", "111");
        addCard("Hardware", "333");
        String account = newAccount("ivy@example.com", "2580");
        // The plist stops right after a Title key, so its elements are left unclosed.
        backUpFromOtherDevice(account, "2580", "<plist version=\"1.0\"><array><dict><key>Merchant</key>"
                + "<string>Acme Foods</string><key>Number</key><string>222</string><key>Title</key><string>Bakery</string>"
                + "</dict><dict><key>Title</key>");

        CardsService.startAutoSync(app);
        ServiceResult result = runService();

        assertFalse(result.succeeded);
        // Both local cards survive the failed pull.
        assertEquals(2, store.count());
        assertEquals("333", store.findByTitle("Hardware").getCode());
    }

    @Test
    public void aSyncWithAWrongPasscodeLinksNoAccount() {
        addCard("Groceries", "40001234");
        String account = newAccount("hal@example.com", "1593");

        CardsService.startSync(app, account, "0000");

        assertFalse(runService().succeeded);
        // Unlike the successful sync in the earlier test, the refused one records no ccid
        // identity.
        assertNull(injector.getInstance(IdentityStore.class).getIdentities().get("ccid"));
    }

    @Test
    public void aDeviceIdThatCouldNotBeReadIsReadAgainOnTheNextCall() {
        // With no Android id and no phone-state permission, the device id cannot be read, so
        // registering fails.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        phone.setReadPhoneStatePermission(false);
        assertFalse(client.register("ida@example.com", "3690").succeeded);

        // The second register must read the id again rather than keep the earlier failure.
        phone.setReadPhoneStatePermission(true);
        phone.setDeviceId("356938035643809");

        assertTrue(client.register("ida@example.com", "3690").succeeded);
        // The installation id is the name-based UUID of the device id's bytes with its four dashes
        // removed, leaving 32 hex digits of the 36-character form.
        assertEquals(UUID.nameUUIDFromBytes("356938035643809".getBytes()).toString().replace("-", ""),
                injector.getInstance(InstallationIdProvider.class).getInstallationId());
    }
}
