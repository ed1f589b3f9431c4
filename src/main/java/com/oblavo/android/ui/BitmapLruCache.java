/*
 * LRU cache of bitmaps keyed by string. Each entry's size is what CacheUtils.byteCountOf returns
 * for its bitmap, so the capacity is counted in those units rather than in entries.
 */
package com.oblavo.android.ui;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.melvevex.passes.cache.CacheUtils;

class BitmapLruCache extends LruCache<String, Bitmap> {
	final BitmapCache owner;
	
	BitmapLruCache(BitmapCache owner, int cacheSize) {
		super(cacheSize);
		this.owner = owner;
	}
	
	 protected int sizeOf(String key, Bitmap bitmap) {
         return sizeOfBitmap(key, bitmap);
     }
	 
	 protected int sizeOfBitmap(final String key, final Bitmap bitmap) {
		 return CacheUtils.byteCountOf(bitmap);
	 }
}
