package com.drariria.notifier.im;

import com.drariria.notifier.NotifyException;

/**
 * Failure in the instant messaging layer. A nested throwable is kept as the cause only, so an
 * exception built from it alone carries no message of its own.
 */
public class ImException extends NotifyException
{
	private static final long serialVersionUID = 3318871052406524611L;

	public ImException()
	{
	}

	public ImException(String msg)
	{
		super(msg);
	}

	public ImException(Throwable nestedThrowable)
	{
		// The super constructor sets no cause, so this is the one allowed initCause call. A second
		// call would throw IllegalStateException.
		initCause(nestedThrowable);
	}

	public ImException(String msg, Throwable nestedThrowable)
	{
		super(msg);
		initCause(nestedThrowable);
	}
}
