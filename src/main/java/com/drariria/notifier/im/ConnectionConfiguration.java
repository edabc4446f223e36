package com.drariria.notifier.im;

/**
 * Where an instant messaging connection goes (host and port) and as whom it logs in.
 */
public class ConnectionConfiguration
{
	private String host;
	private int port;
	private User user;

	/**
	 * Values are kept as given. Nothing here checks the host, the port range or the user.
	 */
	public ConnectionConfiguration(String host, int port, User user)
	{
		this.host = host;
		this.port = port;
		this.user = user;
	}

	public String getHost()
	{
		return host;
	}

	public int getPort()
	{
		return port;
	}

	public User getUser()
	{
		return user;
	}
}
