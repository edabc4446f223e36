/*
 * The interface callers use to send regular, confirm and quiet messages to a user ID, clear a
 * user's pending messages, reach the notifier's dispatchers, and manage its formatter, enabled
 * message kinds and usable flag.
 */
package com.drariria.notifier;

import java.util.Collection;

public interface Notifier {
	public boolean regular(String uid, String content, boolean isImId);

	public boolean confirm(String uid, String content, boolean isImId);

	public void quiet(String uid, String content, boolean isImId);

	public void clearMessagesById(String id, boolean isImId);

	public String getName();

	public DispatcherManager getDispatcherManager();

	public Collection<Dispatcher> getAllDispatchers();

	public Dispatcher getDispatcherByName(String name);

	public Formatter getFormatter();

	public void setFormatter(Formatter formatter);

	public boolean isUsable();

	public void setUsable(boolean isUsable);

	public NotifyType getNotifyType();

	public void setNotifyType(NotifyType notifyType);

}
