/*
 * Configuration type that RtxConnection's constructor requires, forwarding host, port and user
 * unchanged to ConnectionConfiguration.
 */
package com.drariria.notifier.im.rtx;

import com.drariria.notifier.im.ConnectionConfiguration;
import com.drariria.notifier.im.User;

public class RtxConnectionConfiguration extends ConnectionConfiguration
{
	public RtxConnectionConfiguration(String host, int port, User user)
	{
		super(host, port, user);
	}
}
