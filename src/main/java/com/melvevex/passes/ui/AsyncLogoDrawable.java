/*
 * Bitmap drawable that lets an image view find the logo task loading into it. The task is held
 * only weakly, so getTask returns null once the task has been collected.
 */
package com.melvevex.passes.ui;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import java.lang.ref.WeakReference;

class AsyncLogoDrawable extends BitmapDrawable {
	/**
	 * Weak, so the drawable never keeps a finished or abandoned task alive.
	 */
	private final WeakReference<LogoLoadTask> taskReference;

	public AsyncLogoDrawable(Resources res, Bitmap bitmap, LogoLoadTask task) {
		super(res, bitmap);
		taskReference = new WeakReference<LogoLoadTask>(task);
	}

	public LogoLoadTask getTask() {
		return taskReference.get();
	}
}
