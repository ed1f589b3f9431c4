/*
 * Static lookups that turn the context's app-specific external and internal file directories into
 * path strings.
 */
package com.melvevex.passes;

import android.content.Context;

/**
 * Where passes keep their files: the images in the app's external files folder, the pass files
 * internally.
 */
public final class StorageDirs {

	private StorageDirs() {
	}

	public static String getExternalDir(Context context) {
		// getExternalFilesDir(null) gives the root of the app's own external folder.
		return context.getExternalFilesDir(null).getPath();
	}

	public static String getInternalDir(Context context) {
		return context.getFilesDir().getPath();
	}
}
