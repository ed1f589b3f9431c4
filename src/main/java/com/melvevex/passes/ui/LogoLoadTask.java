/*
 * Loads one pass logo in the background for a list row and caches it in the adapter's shared
 * bitmap cache. Both before loading and before showing the result, it checks that its image view
 * still exists and that the view's AsyncLogoDrawable still points back to this task. This check
 * keeps a recycled row from receiving another pass's logo.
 */
package com.melvevex.passes.ui;

import android.graphics.Bitmap;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

import roboguice.util.SafeAsyncTask;

class LogoLoadTask extends SafeAsyncTask<Bitmap> {
	private final WeakReference<ImageView> imageViewReference;
	private final String passTypeId;
	private final String serialNumber;
	final PassListAdapter adapter;
	final String cacheKey;

	protected LogoLoadTask(PassListAdapter adapter, ImageView imageView, String passTypeId, String serialNumber) {
		this.adapter = adapter;
		this.imageViewReference = new WeakReference<ImageView>(imageView);
		// Same concatenation as the key bindView looks up. For example, type id "pass.x" with
		// serial "12" gives "pass.x12".
		this.cacheKey = passTypeId + serialNumber;
		this.passTypeId = passTypeId;
		this.serialNumber = serialNumber;
	}

	@Override
	public Bitmap call() {
		Bitmap result = null;
		// Skipped when there is no cache or the row has moved on to another task, so no work is
		// done for a stale row.
		if (adapter.imageCache != null && getAttachedImageView() != null) {
			result = adapter.passManager.getLogoBitmap(passTypeId, serialNumber);
		}
		
		// The bitmap is cached even if the row was rebound meanwhile, so a later bind of this pass
		// hits the cache.
		if (result != null && adapter.imageCache != null) {
			adapter.imageCache.put(cacheKey, result);
		}
		
		return result;
	}

	@Override
	protected void onSuccess(Bitmap bitmap) {
		showBitmap(bitmap);
	}

	protected void showBitmap(Bitmap bitmap) {
		ImageView imageView = getAttachedImageView();
		if (bitmap != null && imageView != null) {
			adapter.setLogoBitmap(imageView, bitmap);
		}
	}

	private ImageView getAttachedImageView() {
		ImageView imageView = imageViewReference.get();
		LogoLoadTask task = PassListAdapter.getLoadingTask(imageView);
		// Identity check: a view whose drawable now belongs to a newer task, or carries no task,
		// yields null.
		return (this == task) ? imageView : null;
	}
}
