/*
 * Cancels the given AddCardTask with interruption when the dialog it is attached to is cancelled.
 */
package com.oblavo.android.ui;

import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;

class AddCardCancelListener implements OnCancelListener {
	final AddCardTask addCardTask;
	
	AddCardCancelListener(AddCardTask addCardTask) {
		this.addCardTask = addCardTask;
	}
	@Override
	public void onCancel(DialogInterface dialog) {
		addCardTask.cancel(true);
	}
}
