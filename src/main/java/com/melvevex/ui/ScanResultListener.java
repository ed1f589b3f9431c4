/*
 * Finishes the scanner activity with RESULT_OK and an intent whose data URI is the scanned text
 * and whose symbol_type extra holds the symbol type.
 */
package com.melvevex.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import roboguice.event.EventListener;

class ScanResultListener implements EventListener {
	final ScannerActivity activity;
	
	ScanResultListener(ScannerActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onEvent(Object e) {
		// The cast holds because ScannerActivity registers this listener only for ScanResultEvent.
		handleScanResult((ScanResultEvent)e);
	}
	
	public void handleScanResult(ScanResultEvent event)
	{
		Intent data = new Intent();
		data.setData(Uri.parse(event.getData()));
		data.putExtra("symbol_type", event.getType());
		
		this.activity.setResult(Activity.RESULT_OK, data);
		this.activity.finish();
	}
}
