/*
 * Background task that downloads one deal image, scales it for the adapter's screen density,
 * stores it in the adapter's image cache and sets it on an ImageView. The view counts as attached
 * only while DealAdapter still maps it to this task. A recycled list row that has moved on to
 * another task therefore neither triggers a download nor receives the result.
 */
package com.oblavo.android.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;

import org.apache.commons.io.IOUtils;

import roboguice.util.SafeAsyncTask;

class BitmapWorkerTask extends SafeAsyncTask {
	
	@Override
	public Object call() throws IOException {
		return downloadBitmap();
	}

	@Override
	protected void onSuccess(Object bitmap) {
		showBitmap((Bitmap) bitmap);
	}

	final DealAdapter adapter;
	final String imageKey;

	/**
	 * Weak, so a pending task does not keep a discarded view alive.
	 */
	private final WeakReference<ImageView> imageViewRef;
	private final String primaryPath;
	private final String fallbackPath;

	protected BitmapWorkerTask(DealAdapter adapter, ImageView imageView, String key, String primaryPath, 
			String wholePath, String fallbackPath, String wPath) {
		this.adapter = adapter;
		this.imageKey = key;
		this.primaryPath = primaryPath;
		this.fallbackPath = fallbackPath;
		imageViewRef = new WeakReference<ImageView>(imageView);
	}
	
	public Bitmap downloadBitmap() throws IOException {
		
		Bitmap bitmap = null;
		// Returns null without downloading when there is no cache or the view is no longer
		// attached, and showBitmap then shows nothing.
		if (this.adapter._imageCache == null || this.getAttachedImageView() == null) {
			return bitmap;
		}
		
		String path;
		boolean canScale = false;
		// Densities above 160, or an empty primary path, use the fallback image, which may be
		// scaled down. Otherwise the primary image is used and may be scaled up.
		if (adapter._density > 160 || TextUtils.isEmpty(primaryPath)) {
			path = fallbackPath;
			canScale = true;
		} else {
			path = primaryPath;
			canScale = false;
		}

        InputStream istream = new URL("http://images.example/" + path).openStream();
    	try {
    		bitmap = BitmapFactory.decodeStream(istream);
    	} finally {
    		IOUtils.closeQuietly(istream);	
    	}
    	// scale the downloaded image to the screen density
    	double factor = 0.0;
    	boolean scale = false;
    	// Example: a 100x50 fallback image at density 240 becomes 80x40 (factor 0.8), and a 100x50
    	// primary image at density 320 becomes 200x100. Densities not listed keep the downloaded
    	// size.
    	switch (adapter._density) {
    	case 213:
    	case 320:
    		if (!canScale) {
    			factor = 2.0;
    			scale = true;
    		}
    		break;
    	case 240:
    		factor = canScale ? 0.8f : 1.6f;
    		scale = true;
    		break;
    	case 160:
    		if (canScale) {
    			factor = 0.5;
    			scale = true;
    		}
    		break;
    	}
    	
    	if (scale) {
    		// The unscaled original is recycled once the scaled copy exists, since only the copy
    		// is cached and returned.
    		Bitmap oldBitmap = bitmap;
    		bitmap = Bitmap.createScaledBitmap(bitmap, 
    				(int) (bitmap.getWidth() * factor), 
    				(int) (bitmap.getHeight() * factor), true);
    		oldBitmap.recycle();
    	}
    	
    	// Stores the bitmap under imageKey even if the view detached during the download.
    	if (bitmap != null && adapter._imageCache != null) {
    		adapter._imageCache.put(imageKey, bitmap);
    	}
    	
    	return bitmap;
	}
	
	/**
	 * Runs with the result after the download. The view is looked up again, so a row reassigned
	 * during the download is left alone.
	 */
	protected void showBitmap(Bitmap bitmap) {

		final ImageView imageView = getAttachedImageView();
		if (bitmap != null && imageView != null) {
			adapter.setImageBitmap(imageView, bitmap);
		}
	}
	
	/**
	 * Returns the view only while DealAdapter.getBitmapWorkerTask names this task for it. A
	 * cleared reference or any other task gives null.
	 */
	private ImageView getAttachedImageView() {
		final ImageView imageView = imageViewRef.get();
		final BitmapWorkerTask bitmapWorkerTask = DealAdapter.getBitmapWorkerTask(imageView);

		if (this == bitmapWorkerTask) {
			return imageView;
		}

		return null;
	}
}
