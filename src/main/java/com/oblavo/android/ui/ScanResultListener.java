package com.oblavo.android.ui;

import roboguice.event.EventListener;

class ScanResultListener implements EventListener
{
	final EditCardActivity activity;
	
	ScanResultListener(EditCardActivity a)
	{
		activity = a;
	}
	
	@Override
	public void onEvent(Object event)
	{
		onScanResult((ScanResult)event);
	}

	/**
	 * Replaces all five barcode fields from the event, marks the card modified, then refreshes the
	 * number text.
	 */
	public void onScanResult(ScanResult event)
	{
		activity.barcode = event.getBarcode();
		activity.symbology = event.getSymbology();
		activity.codabarStart = event.getCodabarStart();
		activity.codabarEnd = event.getCodabarEnd();
		activity.scanned = event.isScanned();
		activity.modified = true;
		activity.updateNumberText();
	}
}
