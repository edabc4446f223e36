/*
 * Contract for IM connections such as RtxConnection: login and logout, disconnect, user and
 * configuration access, sending a Message, and listener registration.
 */
package com.drariria.notifier.im;

public interface Connection
{

	public static enum ServerType
	{
		xmpp_server, gtalk_server, am_server
	}

	void login() throws ConnectionImException;

	void logout() throws ConnectionImException;

	void disconnect();

	User getUser();

	ConnectionConfiguration getConfiguration();

	/**
	 * sendMessage declares the broader ImException, while login and logout declare only
	 * ConnectionImException.
	 */
	void sendMessage(Message message) throws ImException;

	void addConnectionListener(ConnectionListener listener);

	void removeConnectionListener(ConnectionListener listener);

	void addMessageListener(MessageListener listener);

	void removeMessageListener(MessageListener listener);

}
