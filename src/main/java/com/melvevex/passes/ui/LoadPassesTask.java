/*
 * Builds the pass table for one organisation off the UI thread. Because the constructor rejects a
 * null listener, both result handlers can call it without checks.
 */
package com.melvevex.passes.ui;

import android.content.Context;

import com.melvevex.passes.pass.PassStore;
import com.melvevex.passes.pass.PassStringTable;
import com.google.inject.Inject;

import java.util.List;

import roboguice.util.Ln;
import roboguice.util.RoboAsyncTask;

/**
 * Loads the passes of one organisation off the UI thread and hands them, together with the path
 * segments given at construction, to the listener.
 */
class LoadPassesTask extends RoboAsyncTask<PassStringTable> {
	@Inject private PassStore passManager;
	private final String orgName;
	private final List<String> pathSegments;
	private PassUpdateListener callback;
	
	protected LoadPassesTask(Context context, String orgName, List<String> pathSegments, PassUpdateListener callback) {
		super(context);
		this.orgName = orgName;
		this.pathSegments = pathSegments;
		// Throwing here stops construction, so a task never exists without a listener.
		if (callback == null) {
			throw new IllegalArgumentException("callback cannot be null");
		}
		this.callback = callback;
	}
	
	@Override
	public PassStringTable call() {
		Ln.d("Starting load passes task");
		try {
			// The finally log fires whether or not getPassesForOrg throws.
			return passManager.getPassesForOrg(orgName);
		} finally {
			Ln.d("Finished load passes task");
		}
	}

	@Override
	protected void onSuccess(PassStringTable passes) {
		deliverPasses(passes);
	}

	protected void deliverPasses(PassStringTable passes) {
		callback.onPassLoaded(passes, pathSegments);
	}
	
	@Override
	protected void onException(Exception e) {
		// call declares no checked exceptions, so only runtime failures from the store arrive
		// here.
		callback.onError(e);
	}
}
