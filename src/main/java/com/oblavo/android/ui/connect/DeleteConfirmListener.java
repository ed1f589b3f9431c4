/*
 * On dialog confirm, starts an UnregisterTask for the hosting activity. The task gets the stored
 * connect user id and secure passcode, read from the fragment's preferences at click time.
 */
package com.oblavo.android.ui.connect;

import android.content.DialogInterface;

class DeleteConfirmListener implements DialogInterface.OnClickListener {

	final DeleteDialogFragment fragment;

	DeleteConfirmListener(DeleteDialogFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		new UnregisterTask(fragment, fragment.getActivity(),
				fragment.connectPrefs.getConnectUserId(),
				fragment.connectPrefs.getConnectUserSecurePasscode()).execute();

	}
}
