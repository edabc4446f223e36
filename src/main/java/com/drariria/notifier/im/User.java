package com.drariria.notifier.im;

/**
 * An instant messaging account: user name and password.
 */
public class User
{
	private String userName;
	private String password;

	/**
	 * Both values are kept as given. A null password is not rejected here.
	 */
	public User(String userName, String password)
	{
		this.userName = userName;
		this.password = password;
	}

	public String getUserName()
	{
		return userName;
	}

	public String getPassword()
	{
		return password;
	}
}
