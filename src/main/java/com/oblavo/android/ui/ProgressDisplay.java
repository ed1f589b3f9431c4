/*
 * The contract ProgressBroadcastReceiver needs for showing and hiding a progress indicator.
 */
package com.oblavo.android.ui;

public interface ProgressDisplay {
	public void showProgress();

	public void hideProgress();
}
