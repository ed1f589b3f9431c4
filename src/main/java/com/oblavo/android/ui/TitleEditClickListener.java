/*
 * Opens EditTitleDialogFragment from the card editor with the current title as its "title"
 * argument, showing it under the tag "EditTitleDialogFragment".
 */
package com.oblavo.android.ui;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;

class TitleEditClickListener implements View.OnClickListener
{
	final EditCardActivity activity;
	
	TitleEditClickListener(EditCardActivity a)
	{
		activity = a;
	}
	
	@Override
	public void onClick(View v)
	{
		// The 3 is only an initial capacity hint; one entry is stored.
		Bundle args = new Bundle(3);
		args.putString("title", activity.title);

		DialogFragment frag = (DialogFragment)Fragment.instantiate(activity, EditTitleDialogFragment.class.getName(), args);
		frag.show(activity.getSupportFragmentManager(), "EditTitleDialogFragment");
	}
}
