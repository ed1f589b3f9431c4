/*
 * Drives the pass screens end to end under Robolectric: the viewer of an organisation's passes,
 * its back page, the refresh and delete actions, the pass list and the install screen. Each test
 * installs passes through a stub web service and then acts on the activities. Pass loading and
 * server calls finish asynchronously, so the tests poll with until(), which pumps the main looper
 * between checks. The shared helpers open the viewer and read the current page, and every
 * assertion reads the page through them.
 */
package com.melvevex.passes.ui;

import static com.melvevex.passes.TestPasses.TYPE;
import static com.melvevex.passes.TestPasses.injector;
import static com.melvevex.passes.TestPasses.install;
import static com.melvevex.passes.TestPasses.installationId;
import static com.melvevex.passes.TestPasses.json;
import static com.melvevex.passes.TestPasses.pkpass;
import static com.melvevex.passes.TestPasses.token;
import static com.melvevex.passes.TestPasses.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.rtyley.android.sherlock.roboguice.activity.RoboSherlockFragmentActivity;
import com.melvevex.passes.PassPreferences;
import com.melvevex.passes.TestPasses;
import com.melvevex.passes.pass.PassStore;
import com.oblavo.android.R;
import com.oblavo.android.ui.HomeActivity;
import com.oblavo.android.ui.HomeActivityTest;
import com.oblavo.stubserver.PassWebServiceHandler;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PassScreensTest {

    private Application app;
    private PassStore store;
    private PassWebServiceHandler server;

    /**
     * Each test takes the store from the shared injector and starts the stub web service;
     * install() and the registration checks both go through that server.
     */
    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        store = injector().getInstance(PassStore.class);
        server = TestPasses.startServer();
    }

    /** Runs the main looper until the tasks have delivered what the test waits for. */
    private static void until(BooleanSupplier done) throws InterruptedException {
        // At most 250 rounds of 20 ms each, so a condition gets about five seconds. Idling the
        // main looper after each sleep delivers the results that background tasks posted to the UI
        // thread.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The condition is checked once more here, so a wait that ran out fails the test rather
        // than letting it go on with stale views.
        assertTrue("timed out", done.getAsBoolean());
    }

    private ActivityController<ViewPassActivity> open(String path) throws InterruptedException {
        // The path becomes the URI data. For example, "Coffee" gives "content:/Coffee", which is
        // an organisation's passes, and "Coffee/" + TYPE + "/S1" names one pass within them.
        ActivityController<ViewPassActivity> controller = Robolectric.buildActivity(ViewPassActivity.class,
                new Intent(app, ViewPassActivity.class).setData(Uri.parse("content:/" + path))).setup();
        // setup() returns before the pass is read, so the screen counts as open only once the
        // current page shows a primary value.
        until(() -> shown(controller.get(), R.id.primary_field_value) != null);
        return controller;
    }

    private static ViewPager pager(ViewPassActivity activity) {
        return (ViewPager) activity.findViewById(R.id.pager);
    }

    /** The view of the pass on screen, or null while it loads. */
    private static View page(ViewPassActivity activity, int viewId) {
        ViewPager pager = pager(activity);
        // Asks the adapter for the fragment at the current position and reads its view; that view
        // is null until the fragment has been created.
        View page = ((Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem())).getView();
        return page == null ? null : page.findViewById(viewId);
    }

    private static String shown(ViewPassActivity activity, int viewId) {
        View view = page(activity, viewId);
        return view == null ? null : ((TextView) view).getText().toString();
    }

    private static void click(Activity activity, int menuItemId) {
        shadowOf(activity).clickMenuItem(menuItemId);
        // The menu actions post their work, so the looper is idled to run what the click queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * S1 is opened from a notification whose tag is the pass's type and serial. The screen is
     * expected to list both Coffee passes, start on S1 at index 1, cancel that notification and
     * record S1 as the viewed pass.
     */
    @Test
    public void aPassOpenedFromItsNotificationShowsAmongItsOrganisationsPassesAndClearsTheNotification() throws Exception {
        install(server, "S1", "10");
        install(server, "S2", "20");
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Tag TYPE + "/S1" and id 1000 are the values the screen must cancel; the assertion below
        // looks them up with the same pair.
        notifications.notify(TYPE + "/S1", 1000, new Notification());

        ViewPassActivity activity = open("Coffee/" + TYPE + "/S1").get();

        assertEquals("Coffee", activity.getSupportActionBar().getTitle());
        assertEquals(2, pager(activity).getAdapter().getCount());
        assertEquals(1, pager(activity).getCurrentItem());
        assertEquals("10", shown(activity, R.id.primary_field_value));
        assertEquals("Balance", shown(activity, R.id.primary_field_label));
        assertEquals("Coffee", shown(activity, R.id.logo_text));
        assertNotNull(((ImageView) page(activity, R.id.barcode)).getDrawable());
        assertNull(shadowOf(notifications).getNotification(TYPE + "/S1", 1000));
        assertEquals(TYPE + "/S1", injector().getInstance(PassPreferences.class).getViewedPass());
    }

    /**
     * The information item shows the "back" fragment. Its first field row holds the updates
     * checkbox, which starts checked, and its third row holds the pass's Terms.
     */
    @Test
    public void theBackShowsTheFieldsAndItsToggleUnregistersFromTheWebService() throws Exception {
        install(server, "S1", "10");
        ViewPassActivity activity = open("Coffee").get();

        click(activity, R.id.menu_information);

        View back = activity.getSupportFragmentManager().findFragmentByTag("back").getView();
        assertTrue(((TextView) back.findViewById(R.id.updated)).getText().toString().startsWith("Updated"));
        ViewGroup fields = (ViewGroup) back.findViewById(R.id.fields);
        assertEquals("Terms", ((TextView) fields.getChildAt(2).findViewById(android.R.id.text1)).getText().toString());
        assertEquals("See http://coffee.example", ((TextView) fields.getChildAt(2).findViewById(android.R.id.text2)).getText().toString());
        CheckBox updates = (CheckBox) fields.getChildAt(0).findViewById(android.R.id.checkbox);
        assertTrue(updates.isChecked());

        // Unchecking is expected to unregister the pass from the web service and store
        // notifyUpdates as false. The unregistration runs in the background, so it is polled for.
        updates.setChecked(false);

        until(() -> server.registration(installationId(), TYPE, "S1") == null);
        assertFalse(store.loadPass(TYPE, "S1").isNotifyUpdates());
    }

    @Test
    public void refreshShowsTheLatestVersionFromTheWebService() throws Exception {
        install(server, "S1", "10");
        ViewPassActivity activity = open("Coffee").get();
        // The server now holds a newer version of S1, balance 20, under the same token, so the
        // refresh has something different to show.
        server.publish(TYPE, "S1", token("S1"), pkpass(json("S1", "20"), null));

        click(activity, R.id.menu_refresh);

        until(() -> "20".equals(shown(activity, R.id.primary_field_value)));
    }

    @Test
    public void aPassInstalledWhileTheScreenIsOpenIsShown() throws Exception {
        install(server, "S1", "10");
        ViewPassActivity activity = open("Coffee").get();

        // The second pass is installed after the screen has loaded. The pager must grow to two
        // pages and show the new pass without being reopened.
        install(server, "S2", "20");

        until(() -> pager(activity).getAdapter().getCount() == 2 && "20".equals(shown(activity, R.id.primary_field_value)));
    }

    /**
     * Opens two Coffee passes and deletes twice. The first delete must leave one page showing S1
     * and unregister S2. The second must finish the screen, and the home screen, once restarted,
     * must no longer list Coffee.
     */
    @Test
    public void deleteConfirmsRemovesThePassAndClosesTheScreenAfterTheLastAndHomeDropsIt() throws Exception {
        install(server, "S1", "10");
        install(server, "S2", "20");
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        assertTrue(HomeActivityTest.rows(home.get(), 3).contains("Coffee"));
        // Home is paused and stopped, as when the viewer is opened on top of it, so the later
        // restart shows whether it reloads its rows.
        home.pause().stop();
        ViewPassActivity activity = open("Coffee").get();

        // The page open at this point shows S2, which is why S1's "10" remains afterwards.
        delete(activity);

        until(() -> pager(activity).getAdapter().getCount() == 1 && "10".equals(shown(activity, R.id.primary_field_value)));
        // Once the deletion has been confirmed, no dialog fragment may remain under the "alert"
        // tag.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("alert"));
        assertEquals(1, store.countPasses());
        assertNull(server.registration(installationId(), TYPE, "S2"));

        delete(activity);

        // Deleting the last pass must close the screen, and isFinishing is polled because the
        // deletion completes asynchronously.
        until(activity::isFinishing);
        assertEquals(0, store.countPasses());
        home.restart().start().resume();
        assertFalse(HomeActivityTest.rows(home.get(), 2).contains("Coffee"));
    }

    /**
     * Opens the delete confirmation from the menu and presses its positive button.
     * ShadowAlertDialog returns the dialog shown most recently, so this must run right after the
     * click.
     */
    private static void delete(ViewPassActivity activity) {
        click(activity, R.id.menu_delete);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void aRecreatedScreenKeepsItsTitleAndItsDeleteDialog() throws Exception {
        install(server, "S1", "10");
        install(server, "S2", "20");
        ActivityController<ViewPassActivity> controller = open("Coffee");
        click(controller.get(), R.id.menu_delete);

        // The delete dialog is left open while the activity is recreated. After the recreate the
        // title must still be set, and the restored dialog must still carry out the delete.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Coffee", controller.get().getSupportActionBar().getTitle());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> store.countPasses() == 1);
    }
    @Test
    public void aPageRecreatedBeforeItsPassLoadedLoadsItAgain() throws Exception {
        install(server, "S1", "10");
        // the page's first load finds no pass files, so the page still has no pass when it is saved
        File stored = new File(app.getFilesDir(), TYPE);
        File aside = new File(app.getCacheDir(), "aside");
        // With the pass directory moved aside, the page's first load finds nothing. The rename
        // must succeed, or the test would not cover that case.
        assertTrue(stored.renameTo(aside));
        ActivityController<ViewPassActivity> controller = Robolectric.buildActivity(ViewPassActivity.class,
                new Intent(app, ViewPassActivity.class).setData(Uri.parse("content:/Coffee"))).setup();
        // There is no condition to wait for here, so the looper is idled for a fixed ten rounds of
        // 20 ms (about 200 ms) to let that empty load finish.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNull(shown(controller.get(), R.id.primary_field_value));
        // The files come back before the recreate, so only a page that loads again from its saved
        // state can show "10".
        assertTrue(aside.renameTo(stored));

        controller.recreate();

        until(() -> "10".equals(shown(controller.get(), R.id.primary_field_value)));
    }

    @Test
    public void thePassListOpensAnOrganisationWithASlashInItsNameAndItsButtonOpensTheLoyaltySearch() throws Exception {
        // The organisation name is given a '/' and a '%'. The title must come back unchanged
        // through the list's intent, and the slash must not split it into a type and serial.
        File file = write(app.getCacheDir(), pkpass(json("S1", "10").replace("\"organizationName\":\"Coffee\"",
                "\"organizationName\":\"Coffee/Tea 100%\""), null));
        // The file is parsed with the second argument true and installed directly, without the web
        // service, so no registration is involved.
        store.installPass(store.parsePass(file, true), file);
        ActivityController<RoboSherlockFragmentActivity> host = Robolectric.buildActivity(RoboSherlockFragmentActivity.class).setup();
        PassListFragment list = new PassListFragment();
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, list).commit();
        shadowOf(Looper.getMainLooper()).idle();
        until(() -> list.getListAdapter().getCount() == 1);

        // The list's action button must start an activity for the loyalty search address.
        list.getView().findViewById(R.id.action_button).performClick();
        assertEquals("https://loyalty-lp.example/loyalty-lp/search", shadowOf(host.get()).getNextStartedActivity().getDataString());

        // Clicking the one row must start the viewer with an intent that shows this organisation's
        // single pass.
        shadowOf(list.getListView()).performItemClick(0);
        Intent opened = shadowOf(host.get()).getNextStartedActivity();
        ViewPassActivity activity = Robolectric.buildActivity(ViewPassActivity.class, opened).setup().get();
        assertEquals("Coffee/Tea 100%", activity.getSupportActionBar().getTitle());
        assertEquals(1, pager(activity).getAdapter().getCount());
    }

    private InstallPassActivity installScreen(Uri uri, String type) throws InterruptedException {
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, type);
        // This checks that the manifest sends ACTION_VIEW for this URI and MIME type to
        // InstallPassActivity, not only that the activity can run.
        assertEquals(InstallPassActivity.class.getName(), app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        InstallPassActivity activity = Robolectric.buildActivity(InstallPassActivity.class, view).setup().get();
        // The wait ends when validation has finished or when an error dialog is up, because a file
        // that is no pass shows a dialog instead of a preview.
        until(() -> !activity.validating || ShadowAlertDialog.getLatestAlertDialog() != null);
        return activity;
    }

    private static String addTitle(InstallPassActivity activity) {
        // The label of the add menu item tells which case was found: "Add", "Update" or "Not
        // valid".
        return ((TextView) activity.getWindow().getDecorView().findViewById(R.id.menu_add)).getText().toString();
    }

    /**
     * A new pass previews its balance and is added, then the screen finishes. The same serial
     * arriving from a download content URI offers "Update" and replaces the stored balance. A
     * pkpass link must also resolve to the install screen.
     */
    @Test
    public void installPreviewsAValidPassAndAddsOrUpdatesIt() throws Exception {
        File file = write(app.getCacheDir(), pkpass(json("S1", "10"), null));
        InstallPassActivity activity = installScreen(Uri.fromFile(file), "application/vnd.apple.pkpass");

        assertEquals("Add", addTitle(activity));
        assertEquals("10", ((TextView) activity.findViewById(R.id.primary_field_value)).getText().toString());
        shadowOf(activity).clickMenuItem(R.id.menu_add);
        until(() -> store.countPasses() == 1);
        assertTrue(activity.isFinishing());

        Uri download = Uri.parse("content://downloads/pass");
        // The shadow content resolver serves these bytes for the download URI, which covers the
        // path that reads from a content stream rather than from a file.
        shadowOf(app.getContentResolver()).registerInputStream(download, new ByteArrayInputStream(pkpass(json("S1", "20"), null)));
        activity = installScreen(download, "application/vnd.apple.pkpass");
        assertEquals("Update", addTitle(activity));
        shadowOf(activity).clickMenuItem(R.id.menu_add);
        until(() -> "20".equals(balance("S1")));
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://passes.example/coffee.pkpass"));
        assertEquals(InstallPassActivity.class.getName(), app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
    }

    private String balance(String serial) {
        try {
            // Any failure, such as a missing or half-written pass, gives null, so until() keeps
            // polling instead of the test failing early.
            return store.loadPass(TYPE, serial).getPrimaryFields().get("balance").getValue();
        } catch (Exception e) {
            return null; // still being written
        }
    }

    @Test
    public void aPassWithABadSignatureCannotBeAddedAndAFileThatIsNoPassShowsAnError() throws Exception {
        // Built with "manifest.json" as the second argument to pkpass, this pass is expected to
        // fail validation, as the "Not valid" title shows.
        File tampered = write(app.getCacheDir(), pkpass(json("S1", "10"), "manifest.json"));
        InstallPassActivity activity = installScreen(Uri.fromFile(tampered), "application/vnd.apple.pkpass");
        assertEquals("Not valid", addTitle(activity));
        // Pressing add on an invalid pass must neither finish the screen nor store anything.
        click(activity, R.id.menu_add);
        assertFalse(activity.isFinishing());

        // Bytes that are not a zip must produce the "not a pass" dialog rather than a preview.
        File junk = write(app.getCacheDir(), "no zip".getBytes());
        InstallPassActivity error = installScreen(Uri.fromFile(junk), "application/vnd.apple.pkpass");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("This file is not a pass.", shadowOf(dialog).getMessage().toString());
        // Closing the error dialog must finish the install screen and leave the store empty.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(error.isFinishing());
        assertEquals(0, store.countPasses());
    }
}
