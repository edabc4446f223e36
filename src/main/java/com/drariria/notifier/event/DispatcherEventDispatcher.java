/*
 * Declares how DispatcherEventListener instances are added, removed singly, or removed all at
 * once.
 */
package com.drariria.notifier.event;

public interface DispatcherEventDispatcher
{
	void addDispatcherEventListener(DispatcherEventListener listener);

	void removeDispatcherEventListener(DispatcherEventListener listener);

	void removeAllDispatcherEventListeners();
}
