/*
 * Callbacks that PreferenceChangeListener fires when the stored connect user id or email changes.
 */
package com.oblavo.android.service;

public interface ConnectChangeListener {
	void onUserIdChanged();
	void onEmailChanged();
}
