/*
 * Listens for ImageLoadedEvent and asks the card details fragment to resize its barcode. Any other
 * event type fails the cast in onEvent.
 */
package com.oblavo.android.ui;

import roboguice.event.EventListener;

class CardDetailsEventListener implements EventListener 
{
	final CardDetailsFragment fragment;

	CardDetailsEventListener(CardDetailsFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public void onEvent(Object event) 
	{
		refreshDetails((ImageLoadedEvent) event);
	}
	
	 public void refreshDetails(ImageLoadedEvent event) 
	 {
		 fragment.resizeBarcode();
     }  
}
