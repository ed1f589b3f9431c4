/*
 * Runnable that shows the home screen's review notification when it runs.
 */
package com.oblavo.android.ui;

class HomeRefreshRunnable implements Runnable
{
	final HomeActivity activity;
	
	HomeRefreshRunnable(HomeActivity a)
	{
		activity = a;
	}
	
	@Override
	public void run()
	{
		activity.showReviewNotification();
	}
}
