package com.melvevex.passes.ui;

import android.content.Context;

import com.melvevex.passes.pass.PassInstance;
import com.melvevex.passes.pass.PassStore;
import com.google.inject.Inject;

import roboguice.util.RoboAsyncTask;

/**
 * Background task that stores the enabled and notifyUser flags for one pass through the injected
 * PassStore.
 */
class UpdatePassSettingsTask extends RoboAsyncTask<Void> {
    @Inject
    private PassStore passUpdater;
	
    private final PassInstance pass;
    private final boolean enabled;
    private final boolean notifyUser;

	@Override
	public Void call() {
		// Always yields null; the task has no result value.
		return updatePass();
	}
	
    protected UpdatePassSettingsTask(Context context, PassInstance pass, boolean enabled, boolean notifyUser) {
		super(context);
		this.pass = pass;
		this.enabled = enabled;
		this.notifyUser = notifyUser;
	}
	
	public Void updatePass()
	{
		passUpdater.setNotificationSettings(pass, enabled, notifyUser);
		
		return null;
	}	
}
