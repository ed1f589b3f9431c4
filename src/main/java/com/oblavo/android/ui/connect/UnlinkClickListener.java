/*
 * Handles the unlink dialog's positive button by turning off launch protection and clearing the
 * stored id, email and passcode. UnlinkEvent is fired only after the preferences are cleared, so
 * observers read the unlinked state.
 */
package com.oblavo.android.ui.connect;

import android.content.DialogInterface;

class UnlinkClickListener implements DialogInterface.OnClickListener {

	final UnlinkDialogFragment fragment;

	UnlinkClickListener(final UnlinkDialogFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// remove the passcode lock launch protection
		fragment.connectPrefs.setLaunchProtection(false);
		fragment.connectPrefs.clearConnectUserId();
		fragment.connectPrefs.clearConnectUserEmail();
		fragment.connectPrefs.clearConnectUserPasscode();
		fragment.eventManager.fire(new UnlinkEvent());
	}
}
