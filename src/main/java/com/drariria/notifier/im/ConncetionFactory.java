/*
 * Picks a Connection implementation from the runtime type of the configuration passed in.
 */
package com.drariria.notifier.im;

import com.drariria.notifier.im.xmpp.XmppConnection;
import com.drariria.notifier.im.xmpp.XmppConnectionConfiguration;

public class ConncetionFactory
{
	public static Connection createConnection(ConnectionConfiguration connectionConfiguration)
	{
		// Only XmppConnectionConfiguration is mapped; any other type, or null, yields null.
		if (connectionConfiguration instanceof XmppConnectionConfiguration)
		{
			return new XmppConnection((XmppConnectionConfiguration) connectionConfiguration);
		}
		return null;
	}
}
