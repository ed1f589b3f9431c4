/*
 * Deletes one stored pass in the background. call loads the pass by type id and serial number,
 * removes it from the local store, then unregisters it through the injected writer under this
 * installation's id. Success and every exception thrown by call are passed to the callback.
 * Neither handler checks the callback, so one must be supplied.
 */
package com.melvevex.passes.ui;

import android.content.Context;

import com.melvevex.passes.pass.PassException;
import com.melvevex.passes.pass.PassInstance;
import com.melvevex.passes.pass.PassStore;
import com.melvevex.passes.pass.PassWriter;
import com.google.inject.Inject;
import com.oblavo.android.service.InstallationIdProvider;

import java.io.IOException;

import roboguice.util.Ln;
import roboguice.util.RoboAsyncTask;

class DeletePassTask extends RoboAsyncTask<Void> {
	private String passTypeId;
	private String serialNumber;
	@Inject private PassStore passManager;
	@Inject private PassWriter passWebService;
	@Inject private InstallationIdProvider installationIdProvider;
	private PassInstance pass;
	private DeletePassCallback callback;
	
	public DeletePassTask(Context context, String passTypeId, String serialNumber,
			DeletePassCallback callback) {
		super(context);
		
		this.passTypeId = passTypeId;
		this.serialNumber = serialNumber;
		this.callback = callback;
	}

	@Override
	public Void call() throws PassException, IOException {
		Ln.d("Starting delete pass task");
		
		// pass is only ever assigned here, so a second call reuses the already loaded pass instead
		// of reading the store again.
		if (pass == null) {
			// Load the pass from the manager, using passTypeId and serialNumber
			pass = passManager.loadPass(passTypeId, serialNumber);
		}
		
		// The local delete comes first. If unregistering then throws, the pass is already gone
		// from the store, yet onError still receives the exception.
		passManager.deletePass(pass);
		
		passWebService.unregisterPass(installationIdProvider.getInstallationId(), pass);
		
		Ln.d("Finished delete pass task");
		
		return null;
	}
	
	@Override
	protected void onSuccess(Void value) {
		notifyDeleted(value);
	}

	/**
	 * The Void result is always null and is not passed on.
	 */
	protected void notifyDeleted(Void value) {
		callback.onDeleted();
	}
	
	/**
	 * Receives a PassException or IOException from loading, deleting or unregistering, as well as
	 * any runtime failure.
	 */
	@Override
	protected void onException(Exception e) {
		callback.onError(e);
	}
}
