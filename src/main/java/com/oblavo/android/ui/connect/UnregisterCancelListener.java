/*
 * Cancels the UnregisterTask and asks for its worker to be interrupted when the user cancels its
 * progress dialog.
 */
package com.oblavo.android.ui.connect;

import android.content.DialogInterface;

class UnregisterCancelListener implements DialogInterface.OnCancelListener {

	final UnregisterTask task;

	UnregisterCancelListener(UnregisterTask task) {
		this.task = task;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		task.cancel(true);
	}
}
