/*
 * Downloads the home screen's sponsor banner off the main thread through the sponsors manager and
 * shows it in the sponsor image view. A loaded image also records a sponsor impression in
 * analytics. A failure is only logged and leaves the bar's clickable state as it was. An observed
 * destroy event cancels the download, interrupting it.
 */
package com.oblavo.android.ui;

import android.graphics.Bitmap;

import com.oblavo.android.service.AnalyticsTracker;

import roboguice.activity.event.OnDestroyEvent;
import roboguice.event.Observes;
import roboguice.util.Ln;
import roboguice.util.SafeAsyncTask;

final class SponsorBannerTask extends SafeAsyncTask<Bitmap> {
	final HomeActivity homeActivity;
	
	SponsorBannerTask(HomeActivity homeActivity) {
		this.homeActivity = homeActivity;
	}
	
	public Bitmap loadBanner() {
		Ln.d("Getting sponsor banner");
		// homeActivity.sponsor is read twice: here it is passed to the manager, and in showBanner
		// it is dereferenced for analytics. It must therefore be set whenever a banner comes back.
		return homeActivity.sponsorsManager.getBannerImage(homeActivity.sponsor);
	}

	protected void showBanner(Bitmap sponsorImage) {
		// A null bitmap disables the bar; only a loaded banner makes it clickable.
		if (sponsorImage == null) {
			homeActivity.sponsorBar.setClickable(false);
		} else {
			homeActivity.sponsorBar.setClickable(true);
			homeActivity.sponsorImage.setImageBitmap(sponsorImage); 
			AnalyticsTracker.trackSponsorImpressed(homeActivity.sponsor.getSponsorType(), homeActivity.sponsor.getTitle());
		}
	}

	@Override
	public Bitmap call() {
		return loadBanner();
	}

	@Override
	protected void onSuccess(Bitmap sponsorImage) {
		showBanner(sponsorImage);
	}

	@Override
	protected void onException(Exception e) {
		Ln.e(e, "Failed to download sponsor banner");
	}

	@Override
	protected void onInterrupted(Exception e) {
		Ln.d("Sponsor banner download interrupted");
	}

	protected void onActivityDestroy(@Observes OnDestroyEvent event) {
		Ln.d("Activity destroyed, killing sponsor banner download thread %s", this);
		cancel(true);
	}
}
