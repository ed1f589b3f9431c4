/*
 * A ServiceResult plus payload, the plist text that CardManager parses after success.
 */
package com.oblavo.android.service.cards;

public final class DownloadResult extends ServiceResult {
	public String payload = null;
}
