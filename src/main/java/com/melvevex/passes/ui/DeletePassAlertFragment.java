/*
 * Asks for confirmation before a pass is deleted. onCreateDialog builds an AlertDialog whose
 * delete button is wired to DeleteConfirmListener and whose cancel button is wired to
 * DeletePassCancelListener, each given this fragment.
 */
package com.melvevex.passes.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import com.oblavo.android.R;
import com.github.rtyley.android.sherlock.roboguice.fragment.RoboSherlockDialogFragment;

public class DeletePassAlertFragment extends RoboSherlockDialogFragment {

	PassActionListener callback;

	/**
	 * Used when the fragment manager re-creates the dialog: the callback is then the pager's
	 * delete handler again.
	 */
	public DeletePassAlertFragment() {
	}

	/**
	 * A null callback is rejected here, so the fallback in onCreateDialog is reached only through
	 * the no-arg constructor.
	 */
	DeletePassAlertFragment(PassActionListener callback) {

		if (callback == null)
			throw new IllegalArgumentException("callback must not be null");
		
		this.callback = callback;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// The cast assumes the fragment tagged passes is a PassContainerFragment.
		if (callback == null)
			callback = new PassDeleteHandler((PassContainerFragment) getFragmentManager().findFragmentByTag("passes"));

		AlertDialog.Builder builder = new AlertDialog.Builder(
				getSherlockActivity());
		builder.setTitle(R.string.delete_pass_title);
		builder.setMessage(R.string.delete_pass_message);
		builder.setPositiveButton(R.string.delete_pass_positive,
				new DeleteConfirmListener(this));
		builder.setNegativeButton(android.R.string.cancel,
				new DeletePassCancelListener(this));

		return builder.create();
	}

	
}
