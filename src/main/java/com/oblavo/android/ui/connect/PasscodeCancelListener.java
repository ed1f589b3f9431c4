/*
 * Closes the passcode entry screen with RESULT_CANCELED and no data intent, so the caller's result
 * handler sees a plain cancel.
 */
package com.oblavo.android.ui.connect;

import android.app.Activity;
import android.view.View;

class PasscodeCancelListener implements View.OnClickListener {

	final PasscodeEntryActivity activity;

	PasscodeCancelListener(PasscodeEntryActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.setResult(Activity.RESULT_CANCELED);
		activity.finish();
	}
}
