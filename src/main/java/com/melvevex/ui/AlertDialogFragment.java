/*
 * Builds an AlertDialog from the fragment's argument bundle, applying title, message, buttons and
 * cancelability only for keys that are present. Button clicks become PositiveClickEvent or
 * NegativeClickEvent carrying the bundle's tag. Both are fired through the injected EventManager,
 * so callers observe events instead of holding listeners.
 */
package com.melvevex.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import javax.inject.Inject;

import roboguice.event.EventManager;
import roboguice.fragment.RoboDialogFragment;

public class AlertDialogFragment extends RoboDialogFragment {

	@Inject
	EventManager eventManager;

	/**
	 * The empty public constructor lets Fragment.instantiate and the framework create the
	 * fragment; all settings arrive through arguments.
	 */
	public AlertDialogFragment() {
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		// the creator's arguments, which a re-created fragment gets back too
		Bundle args = getArguments();

		// setup ui based on args
		if (args != null) {

			if (args.containsKey("title_id")) {
				builder.setTitle(args.getInt("title_id"));
			}

			// When both are set, a message resource id takes precedence over a plain message
			// string.
			if (args.containsKey("message_id")) {
				builder.setMessage(args.getInt("message_id"));
			} else if (args.containsKey("message")) {
				builder.setMessage(args.getString("message"));
			}

			if (args.containsKey("positive_text_id")) {
				// If no tag was stored, getString gives null and the event carries a null tag.
				final String tag = args.getString("tag");
				builder.setPositiveButton(
						args.getInt("positive_text_id"),
						new AlertPositiveListener(this, tag));
			}

			if (args.containsKey("negative_text_id")) {
				final String tag = args.getString("tag");
				builder.setNegativeButton(
						args.getInt("negative_text_id"),
						new AlertNegativeListener(this, tag));
			}

			if (args.containsKey("cancelable")) {
				builder.setCancelable(args.getBoolean("cancelable"));
			}
		}

		return builder.create();
	}

}
