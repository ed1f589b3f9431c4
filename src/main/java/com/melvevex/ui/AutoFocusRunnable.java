/*
 * Starts another camera autofocus when run, unless the scanner fragment has stopped previewing,
 * which ends the retry loop.
 */
package com.melvevex.ui;

class AutoFocusRunnable implements Runnable {
	
	final ScannerFragment fragment;
	
	AutoFocusRunnable(ScannerFragment fragment)
	{
		this.fragment = fragment;
	}
	
    public void run() {
        if (fragment.previewing) {
        	fragment.camera.autoFocus(fragment.autoFocusCallback);
        }
    }
}
