package com.melvevex.ui;

import android.app.Activity;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.oblavo.android.R;
import com.github.rtyley.android.sherlock.roboguice.fragment.RoboSherlockFragment;

import javax.inject.Inject;

import net.sourceforge.zbar.ImageScanner;

import roboguice.event.EventManager;
import roboguice.inject.InjectView;

/**
 * Camera barcode scanner using zbar. Each decoded symbol beeps and is fired as a ScanResultEvent.
 */
public class ScannerFragment extends RoboSherlockFragment {
	
	@Inject
	EventManager eventManager;
	Camera camera;
	ImageScanner scanner;
	Handler handler;
	MediaPlayer beepPlayer;
	/**
	 * Cleared on pause or after a successful scan, so the queued autofocus retry stops; set again
	 * when a resume opens the camera.
	 */
	boolean previewing = true;
	final Runnable autoFocusRunnable = new AutoFocusRunnable(this);

	@InjectView(R.id.camera_preview)
	private FrameLayout cameraContainer;
	private CameraPreview preview;

    private final Camera.PreviewCallback previewCallback = new PreviewFrameCallback(this);
    final Camera.AutoFocusCallback autoFocusCallback = new AutoFocusCallbackImpl(this);
    
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		beepPlayer = MediaPlayer.create(activity, R.raw.beep);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.frag_scanner, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		handler = new Handler();
		scanner = new ImageScanner();
		// scan density
		scanner.setConfig(0, 256, 3);
		scanner.setConfig(0, 257, 3);

		// enable the symbol types to decode
		scanner.setConfig(38, 0, 1);
		scanner.setConfig(128, 0, 1);
		scanner.setConfig(39, 0, 1);
		scanner.setConfig(93, 0, 1);
		scanner.setConfig(13, 0, 1);
		scanner.setConfig(8, 0, 1);
		scanner.setConfig(25, 0, 1);
		scanner.setConfig(12, 0, 1);
		scanner.setConfig(9, 0, 1);
	}

    @Override
	public void onResume() {
		super.onResume();

        // A fresh camera is opened on each resume because onPause releases it. The preview goes in
        // at index 0, beneath other children; with no camera there is no preview.
        camera = openCamera();

        if (camera != null) {
        	previewing = true;
			preview = new CameraPreview(getActivity(), camera, previewCallback, autoFocusCallback);
			cameraContainer.addView(preview, 0);
        }
	}

	@Override
	public void onPause() {
		super.onPause();

        // previewing is cleared and the frame callback removed before release, so neither
        // autofocus nor scanning reaches the released camera.
        if (camera != null) {
        	previewing = false;
        	camera.setPreviewCallback(null);
            camera.release();
            camera = null;
            cameraContainer.removeView(preview);
            preview = null;
        }
	}

    /**
     * Any exception from Camera.open, such as the camera being in use, yields null instead of
     * throwing.
     */
    private static Camera openCamera() {
        Camera c = null;
        try {
        	c = Camera.open();
        } catch (Exception e){
        }
        return c;
    }
}
