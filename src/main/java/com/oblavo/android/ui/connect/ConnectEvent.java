package com.oblavo.android.ui.connect;

/**
 * Marker event with no data; CardStarConnectActivity registers an observer for it.
 */
public class ConnectEvent {
	// intentionally blank
}
