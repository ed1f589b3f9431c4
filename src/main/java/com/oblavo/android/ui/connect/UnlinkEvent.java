package com.oblavo.android.ui.connect;

/**
 * fired when the connect account has been unlinked
 */
public class UnlinkEvent {

	// intentionally blank

}
