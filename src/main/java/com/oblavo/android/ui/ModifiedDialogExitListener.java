/*
 * Listens for negative clicks on the unsaved-changes dialog. For events whose text is
 * "ModifiedDialog" it closes the card editor without saving.
 */
package com.oblavo.android.ui;

import com.melvevex.ui.NegativeClickEvent;
import roboguice.event.EventListener;

class ModifiedDialogExitListener implements EventListener
{
	final EditCardActivity activity;
	
	ModifiedDialogExitListener(EditCardActivity a)
	{
		activity = a;
	}
	
	@Override
	public void onEvent(Object event)
	{
		// An event of any other type fails this cast with a ClassCastException.
		onModifiedDialogDismissed((NegativeClickEvent)event);
	}

	public void onModifiedDialogDismissed(NegativeClickEvent event)
	{
		if("ModifiedDialog".equals(event.getText()))
		{
			activity.finish();
		}
	}
}
