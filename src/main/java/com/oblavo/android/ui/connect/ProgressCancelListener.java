/*
 * Cancels the SetConnectEmailTask and asks for its worker to be interrupted when the user cancels
 * the progress dialog.
 */
package com.oblavo.android.ui.connect;

import android.content.DialogInterface;

class ProgressCancelListener implements DialogInterface.OnCancelListener {

	final SetConnectEmailTask task;

	ProgressCancelListener(SetConnectEmailTask task) {
		this.task = task;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		task.cancel(true);
	}
}
