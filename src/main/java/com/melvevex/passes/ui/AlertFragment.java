/*
 * Shows an indeterminate ProgressDialog. newInstance packs the message and cancelability into the
 * fragment arguments, and onCreateDialog reads them back, so both survive the fragment being
 * recreated.
 */
package com.melvevex.passes.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class AlertFragment extends DialogFragment {
	
	public static AlertFragment newInstance(String message, boolean cancelable)
	{
        // Capacity 2 matches the two entries stored.
        Bundle arguments=new Bundle(2);

        arguments.putString("message", message);
        arguments.putBoolean("cancelable", cancelable);
		
        AlertFragment fragment=new AlertFragment();

        fragment.setArguments(arguments);
        
        return fragment;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		ProgressDialog dialog = new ProgressDialog(getActivity());
		dialog.setIndeterminate(true);
		dialog.setCancelable(getArguments().getBoolean("cancelable"));
		dialog.setMessage(getArguments().getString("message"));
		return dialog;
	}
}
