/*
 * Drives the install screen from the results of the background pass tasks. onPassReady stores the
 * parsed pass and its file on the activity, adds a pass fragment flagged as installing, sets the
 * title and starts a ValidatePassTask. Validation reports back through onInstallFinished on
 * success or onFatalError on an exception. After each of these steps the activity's validating or
 * isValid flags change and the options menu is invalidated so it can be rebuilt. Both error paths
 * show an alert whose OK button finishes the activity.
 */
package com.melvevex.passes.ui;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.oblavo.android.R;
import com.melvevex.passes.pass.PassInstance;
import com.melvevex.passes.pass.PassStore;

import java.io.File;

class InstallPassCallback implements PassInstallCallback {
	final InstallPassActivity activity;
	
	InstallPassCallback(InstallPassActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onPassReady(File passFile, PassInstance pass) {
		// A file that is no pass (missing, not a zip, unreadable) gives no pass to show.
		if (pass == null) {
			// Reuses the error path, so the user sees the parse-error alert and the activity
			// finishes when OK is pressed.
			onError(activity.getString(R.string.pass_parse_error));
			return;
		}
		activity.file = passFile;
		activity.pass = pass;

		Bundle args = new Bundle(3);
		// The fragment receives the pass itself through the "Pass" key rather than type id and
		// serial number, so it needs no store lookup.
		args.putSerializable("Pass", activity.pass);
		args.putBoolean("IsInstalling", true);
		FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager().beginTransaction();
		fragmentTransaction.add(R.id.fragment_container, Fragment.instantiate(activity, PassFragment.class.getName(), args));
		fragmentTransaction.commit();
		
		activity.setTitle(PassStore.getTypeTitle(pass));
		activity.getSupportActionBar().setDisplayShowTitleEnabled(true);
		
		if (pass != null) {
			// The flag is set before the menu is invalidated, so the rebuild that call schedules
			// already sees validation in progress.
			activity.validating = true;
			activity.invalidateOptionsMenu();
			new ValidatePassTask(activity, passFile, this).execute();
		}
	}
	
	@Override
	public void onInstallFinished(Boolean isVerified) {
		activity.validating = false;
		activity.isValid = isVerified;
		activity.invalidateOptionsMenu();
	}

	@Override
	public void onError(String message) {
		// validating is left untouched here; only the validity flag is cleared.
		activity.isValid = false;
		activity.invalidateOptionsMenu();

		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
		alertBuilder.setMessage(message);
		alertBuilder.setPositiveButton(android.R.string.ok, new InstallErrorFinishListener(this));
		alertBuilder.show();
	}

	@Override
	public void onFatalError(String message) {
		activity.isValid = false;
		activity.invalidateOptionsMenu();

		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
		alertBuilder.setMessage(message);
		alertBuilder.setPositiveButton(android.R.string.ok, new InstallFatalFinishListener(this));
		alertBuilder.show();
	}

}
