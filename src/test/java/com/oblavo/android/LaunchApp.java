/*
 * Launches the app from its manifest entry and records its first screen. The launch method starts
 * the HTTP server and installs the feed, account and pass handlers, then resolves the launch
 * activity and drives it to the visible state. It then draws the decor view into a bitmap, writes
 * that bitmap as a PNG to the path in the launch.out property, and hands the same decor view to
 * dump for a text outline.
 */
package com.oblavo.android;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.oblavo.stubserver.AccountServer;
import com.oblavo.stubserver.FeedServer;
import com.oblavo.stubserver.PassWebServiceHandler;
import com.oblavo.stubserver.StubServer;

/**
 * "Start the app": launches the manifest's MAIN/LAUNCHER activity under Robolectric, saves a PNG of
 * the window and prints the view tree. The server stand-in (stubs/) starts first, so the app's own
 * refreshes reach it. Not matched by surefire's default includes (no *Test suffix):
 * run it with  mvn -B test -Dtest=LaunchApp  (or from AppLauncher.main).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        StubServer server = StubServer.start();
        FeedServer.install(server);
        AccountServer.install(server);
        PassWebServiceHandler.install(server);
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull("no MAIN/LAUNCHER activity in the manifest", intent);
        // asSubclass throws ClassCastException if the launch component is not an Activity, so
        // nothing other than an activity is ever built.
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start, resume and visible, so the decor view
        // is attached and laid out before it is measured below.
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        View decor = activity.getWindow().getDecorView();
        // The decor has the qualifier size. At 360x640 dp and xhdpi's density of 2, the bitmap is
        // 720x1280 pixels.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File out = new File(System.getProperty("launch.out", "target/screenshots/launch.png"));
        // getAbsoluteFile comes first so that a bare file name still has a parent directory to
        // create, rather than null.
        out.getAbsoluteFile().getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("Launched " + cls.getName() + "; screenshot: " + out.getAbsolutePath());
        dump(decor, "");
    }

    /**
     * Prints one line per view, indented two spaces per level, with a TextView's text in quotes. A
     * view that is not VISIBLE is skipped together with its whole subtree, because the recursion
     * never reaches its children.
     */
    private static void dump(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) return;
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        System.out.println(indent + v.getClass().getSimpleName() + text);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), indent + "  ");
        }
    }
}
