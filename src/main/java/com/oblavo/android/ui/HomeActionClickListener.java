/*
 * Click handler on the home screen that hides the review notification.
 */
package com.oblavo.android.ui;

import android.view.View;

class HomeActionClickListener implements View.OnClickListener
{
	final HomeActivity activity;
	
	HomeActionClickListener(HomeActivity a)
	{
		activity = a;
	}
	
	@Override
	public void onClick(View v)
	{
		activity.hideReviewNotification();
	}
}
