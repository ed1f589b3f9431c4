/*
 * Dialog button listener for the install error alert. A click finishes the install activity of the
 * owning callback, which ends the install flow.
 */
package com.melvevex.passes.ui;

import android.content.DialogInterface;

class InstallErrorFinishListener implements DialogInterface.OnClickListener {
	final InstallPassCallback owner;
	
	InstallErrorFinishListener(InstallPassCallback owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		owner.activity.finish();
	}
}
