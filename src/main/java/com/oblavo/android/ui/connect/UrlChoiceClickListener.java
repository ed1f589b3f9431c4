package com.oblavo.android.ui.connect;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;

import com.oblavo.android.R;
import com.oblavo.android.ui.UrlChoiceDialogFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Opens a UrlChoiceDialogFragment listing web destinations for the bottom bar's web button. Labels
 * and URLs are collected into two lists and converted to arrays in a Bundle.
 */
class UrlChoiceClickListener implements View.OnClickListener {

	final CardStarConnectActivity activity;

	UrlChoiceClickListener(final CardStarConnectActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(final View v) {
		// These are parallel lists: items[i] is the label shown for targets[i], so entries must be
		// added in pairs; only one pair is added here.
		final List<String> items = new ArrayList<String>(2);
		final List<String> targets = new ArrayList<String>(2);
		// add in the home page dialog
		items.add(activity.getString(R.string.menu_home_page));
		targets.add("http://www.homepage.example");

		// show the dialog fragment
		final Bundle bundleArgs = new Bundle();
		// The title, labels and URLs are passed as fragment arguments under these keys, and the
		// labels and URLs arrays keep matching lengths.
		bundleArgs.putString("UrlChoiceDialogFragment.title",
				activity.getString(R.string.web_account_selection_title));
		bundleArgs.putStringArray("UrlChoiceDialogFragment.items",
				items.toArray(new String[items.size()]));
		bundleArgs.putStringArray("UrlChoiceDialogFragment.urls",
				targets.toArray(new String[targets.size()]));
		DialogFragment dialog = (DialogFragment) Fragment
				.instantiate(activity, UrlChoiceDialogFragment.class.getName(),
						bundleArgs);
		dialog.show(activity.getSupportFragmentManager(), "UrlChoiceDialogFragment");
	}
}
