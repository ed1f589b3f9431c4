package com.oblavo.android.ui;

import android.widget.TextView;

import roboguice.event.EventListener;

class TitleChangedListener implements EventListener
{
	final EditCardActivity activity;
	
	TitleChangedListener(EditCardActivity a)
	{
		activity = a;
	}
	
	@Override
	public void onEvent(Object event)
	{
		onTitleChanged((TitleChangedEvent)event);
	}

	public void onTitleChanged(TitleChangedEvent event)
	{
		// Combined with the old flag, so earlier changes stay unsaved: set when a non-null old
		// title differs from the new value.
		activity.modified |= activity.title != null && !activity.title.equals(event.getValue());
		activity.title = event.getValue();
		
		((TextView)activity.titleRow.findViewById(android.R.id.text2)).setText(activity.title);
	}
}
