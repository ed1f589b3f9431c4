/*
 * Reloads the container's passes for its orgName, handing the task the intent data's path segments
 * and the container's passUpdateCallback as the receiver of the result.
 */
package com.melvevex.passes.ui;

import android.content.Intent;

import java.util.List;

class PassRefreshRunnable implements Runnable {

	final PassRefreshReceiver receiver;

	private final Intent intent;

	PassRefreshRunnable(PassRefreshReceiver receiver, Intent intent) {
		super();
		this.receiver = receiver;
		this.intent = intent;
	}

	public void run() {
		// The intent must carry a data URI, because getData is dereferenced directly.
		List<String> segments = intent.getData().getPathSegments();
		new LoadPassesTask(receiver.container.getActivity(), receiver.container.orgName, segments, receiver.container.passUpdateCallback).execute();
	}
}
