/*
 * Applies a loaded pass to its fragment: it stores the pass and its changed field keys, then
 * refreshes the display. Load failures are ignored, because onLoadFailed is empty.
 */
package com.melvevex.passes.ui;

import com.melvevex.passes.pass.PassInstance;

import java.util.ArrayList;

class PassFragmentLoadCallback implements PassLoadCallback {
	final PassFragment fragment;
	
	PassFragmentLoadCallback(PassFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onPassLoaded(PassInstance pass, ArrayList<String> changedFieldKeys) {
		fragment.pass = pass;
		fragment.changedFieldKeys = changedFieldKeys;
		fragment.updateDisplay();
	}

	@Override
	public void onLoadFailed(Exception ex) {
		
	}
}
