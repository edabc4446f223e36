/*
 * Single callback fired with the Notifier that has been removed.
 */
package com.drariria.notifier.event;

import com.drariria.notifier.Notifier;

public interface NotifierManagerEventListener
{
	void notifierRemoved(Notifier notifier);
}
