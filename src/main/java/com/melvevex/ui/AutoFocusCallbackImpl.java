package com.melvevex.ui;

import android.hardware.Camera;

class AutoFocusCallbackImpl implements Camera.AutoFocusCallback {
	
	final ScannerFragment fragment;
	
	AutoFocusCallbackImpl(ScannerFragment fragment) {
		super();
		this.fragment = fragment;
	}

	public void onAutoFocus(boolean success, Camera camera) {
		// put a delay before repeating the autofocus call
		fragment.handler.postDelayed(fragment.autoFocusRunnable, 1000);
	}
}
