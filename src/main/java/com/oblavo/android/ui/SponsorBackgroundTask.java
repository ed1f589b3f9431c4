/*
 * Loads a sponsor's background bitmap off the UI thread and shows it in SponsorActivity. call()
 * fetches the image from sponsorStore. onSuccess sets it on fullImage, and a null result leaves
 * the view unchanged. Errors and interruptions are only logged. When an OnDestroyEvent is observed
 * the task cancels itself with interruption.
 */
package com.oblavo.android.ui;

import android.graphics.Bitmap;

import roboguice.activity.event.OnDestroyEvent;
import roboguice.event.Observes;
import roboguice.util.Ln;
import roboguice.util.SafeAsyncTask;

final class SponsorBackgroundTask extends SafeAsyncTask {
    final SponsorActivity activity;

    SponsorBackgroundTask(SponsorActivity activity) {
        this.activity = activity;
    }

    @Override
    public Bitmap call() throws Exception {
        return loadBackground();
    }

    @Override
    protected void onSuccess(Object image) {
        showBackground((Bitmap) image);
    }

    public Bitmap loadBackground() {
        Ln.d("Getting sponsor background image");
        return activity.sponsorStore.getBackgroundImage(activity.sponsor);
    }

    /**
     * Runs on the UI thread through onSuccess, which is required before touching the ImageView.
     */
    protected void showBackground(Bitmap image) {
        if (image != null) {
            activity.fullImage.setImageBitmap(image);
        }
    }

    @Override
    protected void onException(Exception e) {
        Ln.e(e, "Failed to download sponsor background");
    }

    @Override
    protected void onInterrupted(Exception e) {
        Ln.d("Sponsor background download interrupted");
    }

    protected void onActivityDestroy(@Observes OnDestroyEvent event) {
        Ln.d("Activity destroyed, killing sponsor background download thread %s", this);
        // Passing true interrupts the worker thread; the library reports that through
        // onInterrupted.
        cancel(true);
    }
}
