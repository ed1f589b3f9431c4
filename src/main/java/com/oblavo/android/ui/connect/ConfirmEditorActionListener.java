package com.oblavo.android.ui.connect;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

class ConfirmEditorActionListener implements TextView.OnEditorActionListener {

	final PasscodeEntryActivity activity;

	ConfirmEditorActionListener(PasscodeEntryActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean handled = false;
		// GO on the single passcode field submits through the positive button. Any other action is
		// left unhandled.
		if (actionId == EditorInfo.IME_ACTION_GO) {
			activity.positiveButton.performClick();
			handled = true;
		}

		return handled;
	}
}
