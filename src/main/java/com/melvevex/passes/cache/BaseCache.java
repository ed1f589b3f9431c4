/*
 * Thin wrapper forwarding get and put to the LruCache that a subclass must assign before use.
 */
package com.melvevex.passes.cache;

import android.support.v4.util.LruCache;

/**
 * In-memory cache by key; subclasses choose the LruCache and its size.
 */
public abstract class BaseCache<T> {

	protected LruCache<String, T> cache;

	public T get(String key) {
		// null on a miss.
		return cache.get(key);
	}

	/**
	 * Same result as get.
	 */
	public T getBitmap(String key) {
		return get(key);
	}

	public void put(String key, T value) {
		cache.put(key, value);
	}
}
