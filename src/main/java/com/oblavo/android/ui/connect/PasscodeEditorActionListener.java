/*
 * Maps the keyboard's GO action to a click on the positive button, so a keyboard submit runs the
 * same validation as a tap. Other actions return false and get default handling.
 */
package com.oblavo.android.ui.connect;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

class PasscodeEditorActionListener implements TextView.OnEditorActionListener {

	final PasscodeEntryActivity activity;

	PasscodeEditorActionListener(PasscodeEntryActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean handled = false;
		if (actionId == EditorInfo.IME_ACTION_GO) {
			activity.positiveButton.performClick();
			handled = true;
		}

		return handled;
	}
}
