/*
 * Stores string values by key and returns everything stored as one map.
 */
package com.oblavo.android.service;

import java.util.Map;

public interface IdentityStore {
	void putIdentity(String key, String value);
	Map<String, Object> getIdentities();
}
