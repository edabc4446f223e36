/*
 * Callback receiving each incoming Message delivered by a connection.
 */
package com.drariria.notifier.im;

public interface MessageListener
{
	void processMessage(com.drariria.notifier.im.Message message);
}
