/*
 * Declares how NotifierManagerEventListener instances are added, removed singly, or removed all at
 * once.
 */
package com.drariria.notifier.event;

public interface NotifierManagerEventDispatcher
{
	public void addNotifierManagerEventListener(NotifierManagerEventListener listener);

	void removeNotifierManagerEventListener(NotifierManagerEventListener listener);

	void removeAllNotifierManagerEventListeners();

}
