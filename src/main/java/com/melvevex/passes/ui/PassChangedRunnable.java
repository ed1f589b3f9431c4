/*
 * On the UI thread, after a change broadcast, reloads the container's passes for its orgName and
 * reports the result to the container's passDeleteCallback.
 */
package com.melvevex.passes.ui;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

class PassChangedRunnable implements Runnable {

	final PassChangedReceiver receiver;
	private final Intent intent;

	PassChangedRunnable(PassChangedReceiver receiver, Intent intent) {
		super();
		this.receiver = receiver;
		this.intent = intent;
	}

	@SuppressWarnings("unchecked")
	public void run() {
		List<String> segments = intent.getData().getPathSegments();
		ArrayList<String> fieldNames = (ArrayList<String>)intent.getSerializableExtra("ChangedFieldKeys");
		
		// A null path is passed, unlike the refresh runnable, which passes the intent's path
		// segments to the same task.
		new LoadPassesTask(receiver.container.getActivity(), receiver.container.orgName, null, receiver.container.passDeleteCallback).execute();
	}
}
