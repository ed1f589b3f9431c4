/*
 * Clears any error shown on the activity's confirmPasscodeField after every edit of the watched
 * field. A stale mismatch message therefore never outlives the text it judged.
 */
package com.oblavo.android.ui.connect;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Watches the first passcode in confirm mode: a changed passcode drops the confirmation's error.
 */
class PasscodeTextWatcher implements TextWatcher {

	final PasscodeEntryActivity activity;

	PasscodeTextWatcher(PasscodeEntryActivity activity) {
		this.activity = activity;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Runs once per change, after the text is final; the two earlier callbacks stay empty.
		activity.confirmPasscodeField.setError(null);
	}
}
