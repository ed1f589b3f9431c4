/*
 * When the title dialog is confirmed, fires a TitleChangedEvent through the fragment's event
 * manager with the text view's current contents. TitleChangedListener then compares it with the
 * old title and updates the editor.
 */
package com.oblavo.android.ui;

import android.content.DialogInterface;
import android.widget.TextView;

class TitleDialogConfirmListener implements DialogInterface.OnClickListener
{
	final EditTitleDialogFragment fragment;
	private final TextView textView;
	
	TitleDialogConfirmListener(EditTitleDialogFragment sf, TextView textView)
	{
		this.fragment = sf;
		this.textView = textView;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		fragment.eventManager.fire(new TitleChangedEvent(textView.getText().toString()));
	}
}
