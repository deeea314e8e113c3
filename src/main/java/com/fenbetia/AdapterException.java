package com.fenbetia;

/**
 * Thrown when a Wi-Fi or cell adapter can't be created or opened.
 */
public class AdapterException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public AdapterException(final String message)
    {
        super(message);
    }

    public AdapterException(final String message, final Throwable cause)
    {
        super(message, cause);
    }
}
