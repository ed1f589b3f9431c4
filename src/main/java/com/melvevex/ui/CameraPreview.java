package com.melvevex.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.Camera;
import android.os.Build;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.util.List;

import roboguice.util.Ln;

/**
 * SurfaceView that shows the camera preview. On each surface change it restarts the preview with
 * the frame and autofocus callbacks.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private final SurfaceHolder holder;
    private final Camera camera;
    private final Camera.PreviewCallback previewCallback;
    private final Camera.AutoFocusCallback autoFocusCallback;

    @SuppressLint("InlinedApi")
	public CameraPreview(Context context, Camera camera,
            Camera.PreviewCallback previewCallback,
            Camera.AutoFocusCallback autoFocusCallback) {
        super(context);

        this.camera = camera;
        this.previewCallback = previewCallback;
        this.autoFocusCallback = autoFocusCallback;
        
        // Continuous-picture focus is used when the camera offers it. The constant is inlined at
        // compile time, so older releases simply never match it.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
        {
            Camera.Parameters params = camera.getParameters();
            List<String> focusModes = params.getSupportedFocusModes();
            for (String mode : focusModes) {
				if (Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE.equals(mode)) {
					Ln.d("Camera has continuous autofocus");
					params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
					this.camera.setParameters(params);
					break;
				}
			}
        }
        
        // API 7 and below lack setDisplayOrientation, so portrait is requested through raw camera
        // parameters instead.
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.ECLAIR_MR1)
        {
            Camera.Parameters parameters = camera.getParameters();           
            parameters.set("orientation", "portrait");
            parameters.set("rotation", "90");
            this.camera.setParameters(parameters);
        }
        
        // Install a SurfaceHolder.Callback so we get notified when the
        // underlying surface is created and destroyed.
        holder = getHolder();
        holder.addCallback(this);
        // Push-buffer surfaces are needed for camera preview before API 11; later releases set
        // this automatically and ignore the call.
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    public void surfaceCreated(SurfaceHolder holder) {
        // The Surface has been created, now tell the camera where to draw the preview.
        try {
            camera.setPreviewDisplay(holder);
        } catch (IOException e) {
            Ln.d(e, "Error setting camera preview");
        }
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        // empty. Take care of releasing the Camera preview in your activity.
    }

    @SuppressLint("NewApi")
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        // If your preview can change or rotate, take care of those events here.
        // Make sure to stop the preview before resizing or reformatting it.

        if (this.holder.getSurface() == null) {
            // preview surface does not exist
            return;
        }

        // stop preview before making changes
        try {
            camera.stopPreview();
        } catch (Exception e) {
            // ignore: tried to stop a non-existent preview
        }

        // start preview with new settings
        try {
        	// Rotates the preview 90 degrees for portrait. Releases 7 and below rely on the
        	// parameters set in the constructor.
        	if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
        		this.camera.setDisplayOrientation(90);
            camera.setPreviewDisplay(this.holder);
            // A successful scan clears this callback; a later surface change installs it again.
            camera.setPreviewCallback(previewCallback);
            camera.startPreview();
            // Starts the autofocus cycle; the callback schedules each further attempt.
            camera.autoFocus(autoFocusCallback);
        } catch (Exception e){
        	Ln.d(e, "Error starting camera preview");
        }
    }
}
