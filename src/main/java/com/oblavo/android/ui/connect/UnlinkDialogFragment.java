/*
 * Asks the user to confirm unlinking the connect account. Only the positive button acts, through
 * UnlinkClickListener, while cancel just dismisses the dialog. Both injected fields are
 * package-visible so that listener can clear preferences and fire the event.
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

public class UnlinkDialogFragment extends RoboDialogFragment {

	@Inject
	EventManager eventManager;

	@Inject
	PreferenceService connectPrefs;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.unlink_title);
		builder.setMessage(R.string.unlink_message);
		builder.setPositiveButton(R.string.unlink_positive, new UnlinkClickListener(this));
		builder.setNegativeButton(android.R.string.cancel, null);
		return builder.create();
	}
}
