/*
 * Checked exception that carries only a message, so callers must catch it or declare it.
 */
package com.oblavo.android.util;

/**
 * Thrown when a hex string cannot be decoded.
 */
public class CodecException extends Exception {
    private static final long serialVersionUID = 1L;

    public CodecException(String message) {
        super(message);
    }
}
