/*
 * Decodes each camera preview frame with the scanner fragment's ZBar scanner. On the first frame
 * that gives a non-zero scan result, it stops the preview and frame delivery. It then beeps and
 * fires a ScanResultEvent for every decoded symbol.
 */
package com.melvevex.ui;

import android.hardware.Camera;

import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.Symbol;

import roboguice.util.Ln;

class PreviewFrameCallback implements Camera.PreviewCallback {
	final ScannerFragment fragment;
	
	PreviewFrameCallback(ScannerFragment fragment) {
		super();
		this.fragment = fragment;
	}

	public void onPreviewFrame(byte[] data, Camera camera) {
        Camera.Parameters parameters = camera.getParameters();
        Camera.Size size = parameters.getPreviewSize();

        // The frame is wrapped as a Y800 (8-bit greyscale) image with the camera's current preview
        // size.
        Image barcode = new Image(size.width, size.height, "Y800");
        barcode.setData(data);

        int result = fragment.scanner.scanImage(barcode);
        
        // A zero result means nothing was decoded, so frames keep arriving; any other result ends
        // scanning.
        if (result != 0) {
        	// Clearing previewing stops the queued autofocus retry, and removing the preview
        	// callback keeps further frames from being decoded.
        	fragment.previewing = false;
        	fragment.camera.setPreviewCallback(null);
        	fragment.camera.stopPreview();
            
            for (Symbol symbol : fragment.scanner.getResults()) {
            	String str = symbol.getData();
            	
            	Ln.d("Scanned value: " + str);
            	
            	fragment.beepPlayer.start();
            	
            	fragment.eventManager.fire(new ScanResultEvent(str, symbol.getType()));
            }
        }
    }

}
