/*
 * A ServiceResult plus payload; CardManager parses it together with the inherited account.
 */
package com.oblavo.android.service.cards;

public final class FetchResult extends ServiceResult {
    public String payload = null;
}
