/*
 * Fetches the offer's banner bitmap from the offers manager off the main thread and shows it in
 * the activity's image view. onSuccess shows the bitmap, or hides the view when none comes back.
 * onException logs the error and also hides the view. An interruption is only logged.
 */
package com.oblavo.android.ui;

import android.graphics.Bitmap;
import android.view.View;

import roboguice.activity.event.OnDestroyEvent;
import roboguice.event.Observes;
import roboguice.util.Ln;
import roboguice.util.SafeAsyncTask;

final class OfferBannerTask extends SafeAsyncTask<Bitmap> {
	final OfferActivity offerActivity;
	
	OfferBannerTask(OfferActivity offerActivity) {
		this.offerActivity = offerActivity;
	}
	
	public Bitmap loadBanner() {
		Ln.v("Calling deals svc to get banner");
		return offerActivity.offersManager.getBanner(offerActivity.offer);
	}

	/**
	 * A null bitmap means the service had no banner, so the image view is hidden rather than left
	 * empty.
	 */
	protected void showBanner(Bitmap bannerImage) {
		if (bannerImage == null) {
			Ln.d("No banner returned from deals svc");
			offerActivity.imageView.setVisibility(View.GONE);
		} else {
			Ln.d("Banner returned from deals svc and displayed");
			offerActivity.imageView.setVisibility(View.VISIBLE);
			offerActivity.imageView.setImageBitmap(bannerImage); 
		}
	}

	@Override
	public Bitmap call() {
		return loadBanner();
	}

	@Override
	protected void onSuccess(Bitmap bannerImage) {
		showBanner(bannerImage);
	}

	@Override
	protected void onException(Exception e) {
		Ln.e(e, "Failed to download offer banner");
		offerActivity.imageView.setVisibility(View.GONE);
	}

	@Override
	protected void onInterrupted(Exception e) {
		Ln.d("Deals banner download interrupted");
	}

	/**
	 * Cancels the download, interrupting it, when an OnDestroyEvent for the activity is observed.
	 */
	protected void onActivityDestroy(@Observes OnDestroyEvent event) {
		Ln.d("Activity destroyed, killing offer banner thread %s", this);
		cancel(true);
	}
}
