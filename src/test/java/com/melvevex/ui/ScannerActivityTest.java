/*
 * Exercises the barcode scanner screen under Robolectric's camera and media player shadows. One
 * test feeds a synthetic preview frame straight to PreviewFrameCallback and expects a beep and a
 * result intent. The others cover autofocus after a pause and resume, and a camera that cannot be
 * opened. The tests reach into the fragment's camera, beep player and autofocus callback directly.
 */
package com.melvevex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Looper;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;
import com.oblavo.android.R;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class ScannerActivityTest {

    @Test
    public void aFrameWithABarcodeBeepsAndReturnsItsTextAndType() throws Exception {
        // the beep's sound, for the media player
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        // A default MediaInfo is returned for every data source, so preparing the beep player does
        // not fail under the shadow.
        ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class).setup().get();
        ScannerFragment fragment = (ScannerFragment) scanner.getSupportFragmentManager().findFragmentById(R.id.scanner_fragment);

        // a 640x480 greyscale preview frame showing a Code 128 barcode
        byte[] frame = new byte[640 * 480 * 3 / 2];
        // The buffer holds the 640×480 luminance plane first, followed by the smaller chroma data.
        // Filling it with 255 makes the whole picture white.
        Arrays.fill(frame, (byte) 255);
        BitMatrix bars = new Code128Writer().encode("CARD-4711", BarcodeFormat.CODE_128, 400, 120);
        for (int y = 0; y < bars.getHeight(); y++) {
            for (int x = 0; x < bars.getWidth(); x++) {
                if (bars.get(x, y)) {
                    // The 400×120 barcode is drawn black into the luminance plane at an offset of
                    // 120 columns and 180 rows, which centres it: (640 − 400) / 2 = 120 and (480 −
                    // 120) / 2 = 180.
                    frame[(180 + y) * 640 + 120 + x] = 0;
                }
            }
        }
        // the camera hands frames to the callback that the preview sets
        new PreviewFrameCallback(fragment).onPreviewFrame(frame, fragment.camera);

        ShadowActivity result = shadowOf(scanner);
        // A decoded frame must end the screen with RESULT_OK, the barcode text as the intent data
        // and 128 as "symbol_type" for this Code 128 frame. The beep player must have been
        // started.
        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_OK, result.getResultCode());
        assertEquals("CARD-4711", result.getResultIntent().getDataString());
        assertEquals(128, result.getResultIntent().getIntExtra("symbol_type", -1));
        assertTrue(shadowOf(fragment.beepPlayer).getState() == ShadowMediaPlayer.State.STARTED);
    }

    private static ScannerFragment fragment(ScannerActivity scanner) {
        return (ScannerFragment) scanner.getSupportFragmentManager().findFragmentById(R.id.scanner_fragment);
    }

    @Test
    public void autofocusGoesOnAfterTheScreenIsPausedAndResumed() throws Exception {
        ActivityController<ScannerActivity> controller = Robolectric.buildActivity(ScannerActivity.class).setup();
        // The pause and resume reopen the camera, so fragment.camera is read afterwards to get the
        // camera the resumed fragment holds.
        controller.pause().resume();
        ScannerFragment fragment = fragment(controller.get());

        // the camera ends a focus attempt: the fragment asks for the next one a second later
        fragment.autoFocusCallback.onAutoFocus(true, fragment.camera);
        // Idling the main looper for one second runs the delayed focus request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertTrue(shadowOf(fragment.camera).hasRequestedAutoFocus());
    }

    /** The camera is held by another app. */
    @Implements(Camera.class)
    public static class ShadowCameraInUse extends ShadowCamera {
        @Implementation
        protected static Camera open() {
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    @Test
    @Config(shadows = ShadowCameraInUse.class)
    public void aCameraInUseLeavesTheScreenWithoutAPreview() throws Exception {
        // Setup must complete even though the camera could not be opened.
        ActivityController<ScannerActivity> controller = Robolectric.buildActivity(ScannerActivity.class).setup();

        assertNull(fragment(controller.get()).camera);
        assertEquals(0, ((ViewGroup) controller.get().findViewById(R.id.camera_preview)).getChildCount());
        // Driving the lifecycle to destroy with no camera checks that the teardown also copes with
        // a null camera.
        controller.pause().stop().destroy();
    }
}
