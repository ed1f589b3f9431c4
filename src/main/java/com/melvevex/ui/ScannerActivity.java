/*
 * Shows the scanner layout and registers a ScanResultListener on the injected EventManager, so a
 * fired ScanResultEvent ends the activity with the scan as its result.
 */
package com.melvevex.ui;

import android.os.Bundle;

import com.oblavo.android.R;

import javax.inject.Inject;

import roboguice.event.EventManager;

public class ScannerActivity extends com.github.rtyley.android.sherlock.roboguice.activity.RoboSherlockFragmentActivity {
	@Inject private EventManager eventManager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_scanner);		

		eventManager.registerObserver(ScanResultEvent.class, new ScanResultListener(this));
	}
}
