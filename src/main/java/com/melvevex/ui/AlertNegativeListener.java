/*
 * Turns a click on the dialog's negative button into a NegativeClickEvent holding the dialog's
 * tag, fired on the fragment's EventManager.
 */
package com.melvevex.ui;

import android.content.DialogInterface;

class AlertNegativeListener implements DialogInterface.OnClickListener {
	final AlertDialogFragment fragment;
	private final String tag;

	AlertNegativeListener(AlertDialogFragment fragment, String tag) {
		this.fragment = fragment;
		this.tag = tag;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		fragment.eventManager.fire(new NegativeClickEvent(tag));
	}
}
