/*
 * Activity base that forwards lifecycle steps to FlurryEventService: foreground on resume and
 * restart, background and localyticsStop on pause, deactivate on stop, activate on start, and an
 * upload before destruction. Each call follows the superclass call except in onDestroy.
 */
package com.oblavo.android.ui;

import com.oblavo.android.service.FlurryEventService;

public class CardstarTrackingActivity
extends CardStarActivity
{
	@Override
	protected void onResume()
	{
		super.onResume();
		FlurryEventService.appForeground();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		FlurryEventService.appForeground();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		FlurryEventService.appBackground();
		FlurryEventService.localyticsStop();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		FlurryEventService.onDeactivate();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		FlurryEventService.onActivate();
	}

	@Override
	protected void onDestroy()
	{
		FlurryEventService.localyticsUpload();
		super.onDestroy();
	}
}
