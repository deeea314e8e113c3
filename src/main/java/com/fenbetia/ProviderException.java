package com.fenbetia;

/**
 * Thrown when a location provider can't be had or used.
 */
public class ProviderException extends Exception
{
    private static final long serialVersionUID = 1L;

    public ProviderException(final String message)
    {
        super(message);
    }

    public ProviderException(final String message, final Throwable cause)
    {
        super(message, cause);
    }
}
