/*
 * Restarts loader 0 of the receiver's list fragment with no arguments, using the fragment itself
 * as the loader callbacks.
 */
package com.melvevex.passes.ui;

class PassReloadRunnable implements Runnable {
	final PassReloadReceiver receiver;
	
	PassReloadRunnable(PassReloadReceiver receiver) {
		this.receiver = receiver;
	}
	
	@Override
	public void run() {
		receiver.fragment.getLoaderManager().restartLoader(0, null, receiver.fragment);
	}
}
