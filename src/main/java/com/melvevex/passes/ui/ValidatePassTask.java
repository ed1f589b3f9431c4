/*
 * Verifies a pass file in the background through the store and reports the result to the install
 * callback's onInstallFinished. Any exception is logged and reported as fatal, with its localized
 * message, which may be null. Neither handler checks the callback for null.
 */
package com.melvevex.passes.ui;

import android.content.Context;

import com.melvevex.passes.pass.PassStore;
import com.google.inject.Inject;

import java.io.File;
import java.io.IOException;

import roboguice.util.Ln;
import roboguice.util.RoboAsyncTask;

class ValidatePassTask extends RoboAsyncTask<Boolean> {
	private final File passFile;
	@Inject private PassStore passManager;
	private PassInstallCallback callback;

	protected ValidatePassTask(Context context, File passFile, PassInstallCallback callback) {
		super(context);
		this.passFile = passFile;
		this.callback = callback;
	}
	
	@Override
	public Boolean call() throws IOException {
		return passManager.verifyPass(passFile);
	}
	
	@Override
	protected void onSuccess(Boolean value) {
		notifyResult(value);
	}

	protected void notifyResult(Boolean isVerified) {
		callback.onInstallFinished(isVerified);
	}
	
	@Override
	protected void onException(Exception e) {
		Ln.e(e);
		callback.onFatalError(e.getLocalizedMessage());
	}
}
