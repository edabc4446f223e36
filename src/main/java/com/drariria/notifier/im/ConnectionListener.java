/*
 * Callbacks for a connection closing normally or closing on an error, with the error passed along.
 */
package com.drariria.notifier.im;

public interface ConnectionListener
{
	void connectionClose();

	void connectionClosedOnError(Exception e);
}
