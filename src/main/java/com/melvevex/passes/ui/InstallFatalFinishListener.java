/*
 * Dialog button listener for the fatal-error alert. Like the error listener, a click finishes the
 * owning callback's install activity.
 */
package com.melvevex.passes.ui;

import android.content.DialogInterface;

class InstallFatalFinishListener implements DialogInterface.OnClickListener {
	final InstallPassCallback owner;
	
	InstallFatalFinishListener(InstallPassCallback owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		owner.activity.finish();
	}
}
