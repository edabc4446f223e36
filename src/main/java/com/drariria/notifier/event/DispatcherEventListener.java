/*
 * Callbacks a dispatcher delivers to listeners when it starts, shuts down, or dispatches a
 * NotifyMessage.
 */
package com.drariria.notifier.event;

import com.drariria.notifier.Dispatcher;
import com.drariria.notifier.NotifyMessage;

public interface DispatcherEventListener
{
	void dispatcherStarted(Dispatcher dispatcher);

	void dispatcherShutdown(Dispatcher dispatcher);

	void messageDispatched(Dispatcher dispatcher, NotifyMessage message);
}
