package com.melvevex.passes;

import android.content.Context;

import java.io.File;

/**
 * Where passes keep their files: the images on external storage (app files folder, or the
 * internal one when there is none), the pass files internally.
 */
public final class StorageDirs {

	private StorageDirs() {
	}

	public static String getExternalDir(Context context) {
		File dir = context.getExternalFilesDir(null);
		return (dir != null ? dir : context.getFilesDir()).getPath();
	}

	public static String getInternalDir(Context context) {
		return context.getFilesDir().getPath();
	}
}
