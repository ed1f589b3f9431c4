/*
 * Click handler that asks the fragment's search URL provider for a URL at each click and starts a
 * view intent for it.
 */
package com.melvevex.passes.ui;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

/**
 * The pass list's action button: opens the loyalty search page in the browser.
 */
class ActionButtonListener implements View.OnClickListener {
	final PassListFragment fragment;

	ActionButtonListener(PassListFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View view) {
		fragment.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(fragment.searchUrlProvider.getSearchUrl())));
	}
}
