package com.melvevex.passes.pass;

/**
 * Checked exception for pass data that cannot be parsed or is not supported.
 */
public class PassException extends Exception {
    /**
     * Constructor
     */
    public PassException()
    {
        super();
    }

    /**
     * Constructor
     *
     * @param message Exception message
     */
    public PassException(String message)
    {
        super(message);
    }

    /**
     * Constructor
     *
     * @param message Exception message
     * @param cause exception cause
     */
    public PassException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
