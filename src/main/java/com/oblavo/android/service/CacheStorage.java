/*
 * Contract for a file-based image cache: images are downloaded into a given path and filename,
 * read back as bitmaps, and the cache can be cleared.
 */
package com.oblavo.android.service;

import android.graphics.Bitmap;

import java.io.File;

public interface CacheStorage {

	boolean isSdCardPresent();
	
	String getCachePath();
	String getBackupPath();
	
	Bitmap getBitmapFromFile(File imageFile);
	
	void clearCache();
	
	boolean downloadImageToFileName(String url, String path, String filename, boolean checkContentType);
}
