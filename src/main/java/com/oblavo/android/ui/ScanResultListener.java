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
	 * Replaces all five barcode fields from the event, then refreshes the number text. The
	 * modified flag is not touched here.
	 */
	public void onScanResult(ScanResult event)
	{
		activity.barcode = event.getBarcode();
		activity.symbology = event.getSymbology();
		activity.codabarStart = event.getCodabarStart();
		activity.codabarEnd = event.getCodabarEnd();
		activity.scanned = event.isScanned();
		activity.updateNumberText();
	}
}
