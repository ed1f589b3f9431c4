/*
 * Turns SharedPreferences change events into ConnectChangeListener callbacks: a change to the
 * connect user id key calls onUserIdChanged and one to the connect email key calls onEmailChanged.
 * The service's callback field is read on each event, so a callback replaced later is used from
 * then on.
 */
package com.oblavo.android.service;

import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;

class PreferenceChangeListener implements OnSharedPreferenceChangeListener {
	
	final PreferenceServiceImpl service;
	
	PreferenceChangeListener(PreferenceServiceImpl service) {
		this.service = service;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Ignores events from any other SharedPreferences instance this listener may be registered
		// on.
		if(service.preferences.equals(sharedPreferences)) {
			if("com.oblavo.android.service.h.connectUserId".equals(key) && service.connectChangeListener != null) {
				service.connectChangeListener.onUserIdChanged();
			}
			if("com.oblavo.android.service.h.connectUserEmail".equals(key) && service.connectChangeListener != null) {
				service.connectChangeListener.onEmailChanged();
			}
		}
	}

}
