/*
 * Switches a field to numeric password input when it gains focus and to text password input when
 * it loses focus. It also empties the main passcode field each time that field gains focus.
 */
package com.oblavo.android.ui.connect;

import android.text.InputType;
import android.view.View;
import android.widget.EditText;

class PasscodeFocusListener implements View.OnFocusChangeListener {

	final PasscodeEntryActivity activity;

	PasscodeFocusListener(PasscodeEntryActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (hasFocus) {
			if (v.equals(activity.passcodeField)) {
				// Focusing the passcode field again always discards what was typed, so entry
				// restarts from empty.
				activity.passcodeField.setText(null);
			}

			((EditText) v).setInputType(InputType.TYPE_CLASS_NUMBER
					| InputType.TYPE_NUMBER_VARIATION_PASSWORD);
		} else {
			((EditText) v).setInputType(InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_VARIATION_PASSWORD);
		}
	}
}
