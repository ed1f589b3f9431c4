/*
 * Bitmap drawable that weakly remembers the BitmapWorkerTask that loaded its image. getWorkerTask
 * reports that task, or null once the task has been collected.
 */
package com.oblavo.android.ui;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import java.lang.ref.WeakReference;

class RecyclingBitmapDrawable extends BitmapDrawable {
	
	private final WeakReference<BitmapWorkerTask> workerRef;
	
	public RecyclingBitmapDrawable(Resources res, Bitmap bitmap, BitmapWorkerTask bitmapWorkerTask) {
		super(res, bitmap);
		workerRef = new WeakReference<BitmapWorkerTask>
				(bitmapWorkerTask);
	}
	
	public BitmapWorkerTask getWorkerTask() {
		return workerRef.get();
	}

}
