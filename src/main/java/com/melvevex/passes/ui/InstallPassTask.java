/*
 * Saves a parsed pass into the store. It updates the stored copy when the store already has that
 * pass and installs it fresh otherwise. onPreExecute finishes the install activity before the
 * background work starts, so the context must be an InstallPassActivity or the cast throws.
 */
package com.melvevex.passes.ui;

import android.content.Context;

import com.melvevex.passes.pass.PassInstance;
import com.melvevex.passes.pass.PassStore;
import com.google.inject.Inject;

import java.io.File;
import java.io.IOException;

import roboguice.util.RoboAsyncTask;

class InstallPassTask extends RoboAsyncTask<Void> {
	private final PassInstance pass;
	private final File passFile;
	@Inject private PassStore passManager;
	
	protected InstallPassTask(Context context, File passFile, PassInstance pass) {
		super(context);
		this.passFile = passFile;
		this.pass = pass;
	}

	@Override
	protected void onPreExecute() {
		InstallPassActivity activity = (InstallPassActivity)getContext();
		activity.finish();
	}
	
	@Override
	public Void call() throws IOException {
		if (passManager.hasPass(pass)) {
			passManager.updatePass(pass, passFile);
		} else {
			passManager.installPass(pass, passFile);
		}
		return null;
	}
	
	@Override
	protected void onSuccess(Void value) {
		onInstalled(value);
	}
	
	protected void onInstalled(Void v) {
	}
}
