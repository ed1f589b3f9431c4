/*
 * Reads one pass from the store on a background thread and hands it, or the failure, to the load
 * callback. Neither handler checks the callback for null, so a callback must be supplied.
 */
package com.melvevex.passes.ui;

import android.content.Context;

import com.melvevex.passes.pass.PassException;
import com.melvevex.passes.pass.PassInstance;
import com.melvevex.passes.pass.PassStore;
import com.google.inject.Inject;

import java.io.IOException;
import java.util.ArrayList;

import roboguice.util.Ln;
import roboguice.util.RoboAsyncTask;

/**
 * Loads a stored pass by type id and serial number. changedFieldKeys passes through untouched as the
 * callback's second argument.
 */
class LoadCachedPassTask extends RoboAsyncTask<PassInstance> {
	private final String passTypeId;
	private final String serialNumber;
	@Inject private PassStore passManager;
	private final PassLoadCallback callback;
	private final ArrayList<String> changedFieldKeys;

	protected LoadCachedPassTask(Context context, String passTypeId, String serialNumber, ArrayList<String> changedFieldKeys,
			PassLoadCallback callback) {
		super(context);
		this.passTypeId = passTypeId;
		this.serialNumber = serialNumber;
		this.changedFieldKeys = changedFieldKeys;
		this.callback = callback;
	}
	
	@Override
	public PassInstance call() throws PassException, IOException {
		Ln.d("Loading cached pass: " + passTypeId + "/" + serialNumber);
		// The finally block logs "Loaded cached pass" even when loadPass throws, so that message
		// alone does not mean success.
		try {
			return passManager.loadPass(passTypeId, serialNumber);
		} finally {
			Ln.d("Loaded cached pass");
		}
	}
	
	@Override
	protected void onSuccess(PassInstance pass) {
		deliverPass(pass);
	}
	
	protected void deliverPass(PassInstance pass) {
		// changedFieldKeys is forwarded exactly as given at construction, null included.
		callback.onPassLoaded(pass, changedFieldKeys);
	}
	
	@Override
	protected void onException(Exception e) {
		// A PassException or IOException from loadPass arrives here instead of at onPassLoaded.
		callback.onLoadFailed(e);
	}
}
