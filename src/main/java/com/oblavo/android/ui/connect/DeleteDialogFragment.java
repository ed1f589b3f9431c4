/*
 * Builds the account-deletion confirmation from string resources. The work of the positive button
 * is left to DeleteConfirmListener. That listener is given this fragment, so it can reach the
 * fragment's injected event manager and preferences.
 */
package com.oblavo.android.ui.connect;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import com.oblavo.android.R;
import com.oblavo.android.service.PreferenceService;
import com.google.inject.Inject;

import roboguice.event.EventManager;
import roboguice.fragment.RoboDialogFragment;

/**
 * Asks before deleting the connect account. The positive button unregisters it at the server
 * (UnregisterTask); cancel leaves everything unchanged.
 */
public class DeleteDialogFragment extends RoboDialogFragment {

	@Inject
	EventManager eventManager;

	@Inject
	PreferenceService connectPrefs;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.delete_account_title);
		builder.setMessage(R.string.delete_account_message);
		builder.setPositiveButton(R.string.delete_account_positive, new DeleteConfirmListener(this));
		// A null listener means cancel only dismisses the dialog, so nothing is unregistered or
		// changed.
		builder.setNegativeButton(android.R.string.cancel, null);
		return builder.create();
	}
}
