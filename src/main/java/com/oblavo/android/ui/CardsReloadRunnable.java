/*
 * Restarts loader 1 of the home activity with no arguments, using the activity itself as the
 * callbacks, so its data loads again.
 */
package com.oblavo.android.ui;

class CardsReloadRunnable implements Runnable
{
	final CardsChangedReceiver receiver;
	
	CardsReloadRunnable(CardsChangedReceiver r)
	{
		receiver = r;
	}
	
	@Override
	public void run()
	{
		receiver.activity.getSupportLoaderManager().restartLoader(1, null, receiver.activity);
	}
}
