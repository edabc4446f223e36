/*
 * Abstract unchecked base for serializer exceptions; it has to be subclassed, and its four
 * constructors pass the message and cause straight to RuntimeException.
 */
package com.drariria.util.serializer.exceptions;

public abstract class PherializeException extends RuntimeException
{
    private static final long serialVersionUID = 1479169743443565173L;

    public PherializeException()
    {
    }

    public PherializeException(String message)
    {
        super(message);
    }

    public PherializeException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public PherializeException(Throwable cause)
    {
        super(cause);
    }
}
