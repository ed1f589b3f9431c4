/*
 * Listens for positive clicks on the unsaved-changes dialog. For events whose text is
 * "ModifiedDialog" it asks the card editor to save the card; events from other dialogs are
 * ignored.
 */
package com.oblavo.android.ui;

import com.melvevex.ui.PositiveClickEvent;
import roboguice.event.EventListener;

class ModifiedDialogRefreshListener implements EventListener
{
	final EditCardActivity activity;
	
	ModifiedDialogRefreshListener(EditCardActivity a)
	{
		activity = a;
	}
	
	@Override
	public void onEvent(Object event)
	{
		onModifiedDialog((PositiveClickEvent)event);
	}

	public void onModifiedDialog(PositiveClickEvent event)
	{
		if("ModifiedDialog".equals(event.getText()))
		{
			activity.saveCard();
		}
	}
}
