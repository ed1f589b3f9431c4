/*
 * Runs as a RoboGuice async task: call delegates to updatePass, which writes both flags for the
 * pass in one setNotificationSettings call and returns null.
 */
package com.melvevex.passes.ui;

import android.content.Context;

import com.melvevex.passes.pass.PassInstance;
import com.melvevex.passes.pass.PassStore;
import com.google.inject.Inject;

import roboguice.util.RoboAsyncTask;

/**
 * Background task that stores the notifyUpdates and notifyNearby flags for one pass through the
 * injected PassStore.
 */
class UpdatePassSettingsTask extends RoboAsyncTask<Void> {
    @Inject
    private PassStore passUpdater;
	
    /**
     * Both flags are written exactly as given, so each caller passes the pass's current value for
     * the flag it is not changing.
     */
    private final PassInstance pass;
    private final boolean notifyUpdates;
    private final boolean notifyNearby;

	@Override
	public Void call() {
		return updatePass();
	}
	
    protected UpdatePassSettingsTask(Context context, PassInstance pass, boolean notifyUpdates, boolean notifyNearby) {
		super(context);
		this.pass = pass;
		this.notifyUpdates = notifyUpdates;
		this.notifyNearby = notifyNearby;
	}
	
	public Void updatePass()
	{
		passUpdater.setNotificationSettings(pass, notifyUpdates, notifyNearby);
		
		return null;
	}	
}
