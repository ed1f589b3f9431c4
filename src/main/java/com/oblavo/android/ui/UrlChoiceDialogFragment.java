/*
 * Shows a cancellable dialog whose title and list items come from a bundle, and sends item clicks
 * to UrlChoiceClickListener, which gets this fragment. On first creation the fragment arguments
 * supply title, items and urls; after re-creation the saved instance state supplies them under the
 * same keys, which onSaveInstanceState writes back.
 */
package com.oblavo.android.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import roboguice.fragment.RoboDialogFragment;

public class UrlChoiceDialogFragment extends RoboDialogFragment {

	String[] items;
	String[] urls;
	private String title;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// handle the scenario where we were re-created from the previous instance 
		if (savedInstanceState == null) {
			// Arguments stand in for saved state, so callers must use the
			// "UrlChoiceDialogFragment." keys read below.
			if (this.getArguments() != null) savedInstanceState = this.getArguments();
		}
		
		if (savedInstanceState != null) {
			title = savedInstanceState.getString("UrlChoiceDialogFragment.title");
			items = savedInstanceState.getStringArray("UrlChoiceDialogFragment.items");
			urls = savedInstanceState.getStringArray("UrlChoiceDialogFragment.urls");
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// If neither bundle was present, the title and items are null here.
		builder.setTitle(title);
		builder.setCancelable(true);
		// A null listener means the cancel button only dismisses the dialog.
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.setItems(items, new UrlChoiceClickListener(this));
		return builder.create();
	}
	
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		bundle.putString("UrlChoiceDialogFragment.title", title);
		bundle.putStringArray("UrlChoiceDialogFragment.items", items);
		// The urls are saved together with the items so both are back after re-creation.
		bundle.putStringArray("UrlChoiceDialogFragment.urls", urls);
	}
}
