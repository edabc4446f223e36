/*
 * Implements Connection over RTXSvrApi. login only creates the API object. Each sendMessage calls
 * Init and then sendNotify, turning an Init failure or a nonzero return code into an ImException,
 * and disconnect calls UnInit. The configuration is read only for its user, and the listener lists
 * are kept as plain ArrayLists.
 */
package com.drariria.notifier.im.rtx;

import com.drariria.notifier.im.Connection;
import com.drariria.notifier.im.ConnectionConfiguration;
import com.drariria.notifier.im.ConnectionImException;
import com.drariria.notifier.im.ConnectionListener;
import com.drariria.notifier.im.ImException;
import com.drariria.notifier.im.Message;
import com.drariria.notifier.im.MessageListener;
import com.drariria.notifier.im.User;

import java.util.ArrayList;
import java.util.Collection;

/**
 * 函数调用顺序是，先Init,然后发送消息，最后UnInit
 */
public class RtxConnection implements Connection
{
	private RtxUser user;
	private RTXSvrApi RtxsvrapiObj;
	private Collection<ConnectionListener> connectionListeners;
	private Collection<MessageListener> messageListeners;

	public RtxConnection(RtxConnectionConfiguration connectionConfiguration)
	{
		// The cast requires the configuration's user to be an RtxUser; any other User type throws
		// ClassCastException here.
		this.user = (RtxUser) connectionConfiguration.getUser();
		this.connectionListeners = new ArrayList<ConnectionListener>();
		this.messageListeners = new ArrayList<MessageListener>();
	}

	@Override
	public void addConnectionListener(ConnectionListener listener)
	{
		if (listener != null)
			connectionListeners.add(listener);
	}

	@Override
	public void disconnect()
	{
		// Requires a prior login, which is what assigns RtxsvrapiObj.
		RtxsvrapiObj.UnInit();
	}

	@Override
	public ConnectionConfiguration getConfiguration()
	{
		return null;
	}

	@Override
	public User getUser()
	{
		return user;
	}

	@Override
	public void login() throws ConnectionImException
	{
		RtxsvrapiObj = new RTXSvrApi();

	}

	@Override
	public void logout() throws ConnectionImException
	{

	}

	@Override
	public void removeConnectionListener(ConnectionListener listener)
	{
		// ArrayList.remove drops only the first matching entry, so a listener added twice stays
		// registered once.
		if (listener != null && connectionListeners.contains(listener))
		{
			connectionListeners.remove(listener);
		}
	}

	@Override
	public void addMessageListener(MessageListener listener)
	{
		if (listener != null)
		{
			messageListeners.add(listener);
		}
	}

	@Override
	public void removeMessageListener(MessageListener listener)
	{
		if (listener != null && messageListeners.contains(listener))
		{
			messageListeners.remove(listener);
		}
	}

	@Override
	public void sendMessage(Message message) throws ImException
	{
		int iRet = -1;
		// Type and delay are both sent as the string "0" on every call.
		String type = "0";
		String delayTime = "0";
		// Init is invoked on every send, not once at login; a false result skips sendNotify and
		// throws.
		if (RtxsvrapiObj.Init())
		{
			iRet = RtxsvrapiObj.sendNotify(message.getTo(), //
				message.getSubject(), //
				message.getBody(), //
				type, //
				delayTime);
			// A return code of 0 from sendNotify counts as success; any other code is printed
			// and thrown as an ImException.
			if (iRet == 0)
				System.out.println("发送成功");
			else
			{
				System.out.println("发送失败");
				throw new ImException("RTX sendNotify returned " + iRet);
			}
		}
		else
			throw new ImException("RTX Init failed");
	}
}
