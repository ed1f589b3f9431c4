/*
 * Dialog click listener that holds the delete-pass alert fragment. Its click handler is empty, so
 * a click runs no action of its own.
 */
package com.melvevex.passes.ui;

import android.content.DialogInterface;

class DeletePassCancelListener implements DialogInterface.OnClickListener {
	final DeletePassAlertFragment fragment;

	DeletePassCancelListener(DeletePassAlertFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {}
}
