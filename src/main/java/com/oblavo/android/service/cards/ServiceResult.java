/*
 * The outcome of a card service call: a succeeded flag, a message, and optional account and detail
 * strings, all public and mutable. The failure and success factories set only the flag and the
 * message; the other fields stay null.
 */
package com.oblavo.android.service.cards;

import java.io.Serializable;

public class ServiceResult implements Serializable {
    public String account = null;
	public String message = null;
    public boolean succeeded = false;
    public String detail = null;

    public static ServiceResult failure(final String message) {
        return new ServiceResult(false, message);
    }

    public static ServiceResult success(final String message) {
        return new ServiceResult(true, message);
    }

    public ServiceResult() {
    }

    public ServiceResult(boolean succeeded, String message) {
        this.succeeded = succeeded;
        this.message = message;
    }
}
