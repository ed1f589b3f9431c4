/*
 * Key listener that consumes Enter, on both press and release, and hides the soft keyboard on
 * release; every other key is passed on untouched.
 */
package com.oblavo.android.util;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Enter closes the soft keyboard instead of going into the field.
 */
public class EnterKeyListener implements View.OnKeyListener {
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		if (keyCode != KeyEvent.KEYCODE_ENTER) {
			return false;
		}
		if (event.getAction() == KeyEvent.ACTION_UP) {
			InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
		// Returning true for the down event as well keeps Enter from inserting a newline or moving
		// focus.
		return true;
	}
}
