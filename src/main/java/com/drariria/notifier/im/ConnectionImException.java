/*
 * An ImException subtype for connection failures; login and logout declare it, and the dispatchers
 * wrap it in RuntimeException.
 */
package com.drariria.notifier.im;

public class ConnectionImException extends ImException
{
	private static final long serialVersionUID = -6619994959418729301L;

	public ConnectionImException()
	{
	}

	public ConnectionImException(String msg)
	{
		super(msg);
	}

	public ConnectionImException(Throwable nestedThrowable)
	{
		super(nestedThrowable);
	}

	public ConnectionImException(String msg, Throwable nestedThrowable)
	{
		super(msg, nestedThrowable);
	}
}
