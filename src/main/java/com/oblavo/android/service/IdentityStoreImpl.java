package com.oblavo.android.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Map;

@Singleton
public class IdentityStoreImpl implements IdentityStore {

	private final SharedPreferences preferences;
	
	@Inject
	private IdentityStoreImpl(Context context) {
		// A separate "identities" file keeps these entries apart from other preferences, so
		// getAll() returns only what putIdentity wrote.
		preferences = context.getSharedPreferences("identities", Context.MODE_PRIVATE);
	}
	
	@Override
	public void putIdentity(String key, String value) {
		final Editor editor = preferences.edit();
		editor.putString(key, value);
		editor.commit();
	}
	
	@Override
	public Map<String, Object> getIdentities() {
		// The cast is unchecked because getAll() returns Map<String, ?>. Every value written
		// through putIdentity is a String.
		@SuppressWarnings("unchecked")
		final Map<String, Object> identities = (Map<String, Object>) preferences.getAll();
		return identities;
	}
	
}
