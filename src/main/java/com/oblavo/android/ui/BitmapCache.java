package com.oblavo.android.ui;

import android.content.Context;
import android.graphics.Bitmap;

import com.melvevex.passes.cache.BaseCache;
import com.melvevex.passes.cache.CacheUtils;
import com.google.inject.Inject;

/**
 * Cache for storing recently loaded bitmaps.
 *
 */
public class BitmapCache extends BaseCache<Bitmap>
{
    /**
     * Creates a new instance of the BitmapCache class.
     *
     * @param context the activity context
     */
    @Inject
    private BitmapCache(Context context)
    {
    	// A third of the memory class in bytes: 48 gives 16,777,216. Multiplying first overflows
    	// int at 2048.
    	int mem = 1024 * 1024 * CacheUtils.memoryClassMb(context) / 3;
        cache = new BitmapLruCache(this, mem);
    }

}
