package com.oblavo.android.ui;

/**
 * Image loaded event
 *
 */
class ImageLoadedEvent {
	
	/**
	 * Carries no data; listeners react to the event type alone.
	 */
	ImageLoadedEvent() {
	}
}
