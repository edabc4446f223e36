/*
 * Runs an IM dispatcher over XMPP using the inherited serverAddress and serverPort. Construction
 * checks that the Smack classes load and only then creates the daemon worker thread. The thread
 * logs in and registers an error listener that disconnects, clears isThreadUsable and calls
 * restart. It also registers a message listener that passes each incoming sender and body to
 * handleFeedbackSn. It sets isThreadUsable only after both are registered, then calls
 * processQueues.
 */
package com.drariria.notifier.dispatcher;

import com.drariria.notifier.ImDispatcherSkeleton;
import com.drariria.notifier.im.ConncetionFactory;
import com.drariria.notifier.im.ConnectionImException;
import com.drariria.notifier.im.ConnectionListener;
import com.drariria.notifier.im.Message;
import com.drariria.notifier.im.MessageListener;
import com.drariria.notifier.im.User;
import com.drariria.notifier.im.xmpp.XmppConnectionConfiguration;
import com.drariria.notifier.im.xmpp.XmppUser;
import com.drariria.notifier.util.GlobalUtils;

public class XmppDispatcher extends ImDispatcherSkeleton
{
	public XmppDispatcher()
	{
		name = "XmppDispatcher";
		try
		{
			GlobalUtils.getContextClassLoader()
				.loadClass("org.jivesoftware.smack.XMPPConnection");
			GlobalUtils.getContextClassLoader()
				.loadClass("org.jivesoftware.smackx.LastActivityManager");
			isLibrarySupportedReady = true;
		}
		catch (ClassNotFoundException e)
		{
			logger.error(
				"[Notify4b] Can't establish a xmpp connection becase of lacking smack library\n"
					+ "you can down load it(which includes smack.jar, smackx.jar) from www.jivesoftware.com");
			isLibrarySupportedReady = false;
			return;
		}
		processThread = new ProcessThread();
	}

	private class ProcessThread extends Thread
	{
		private User user;
		{
			setDaemon(true);
			setName("[Notify4b]: XmppDispatcher thread");
		}

		@Override
		public void run()
		{
			user = new XmppUser(senderUid, senderPassword);
			// No service name is given, unlike the fixed one GtalkDispatcher passes.
			connectionConfiguration = new XmppConnectionConfiguration(serverAddress,
				serverPort, null, user);
			// ConncetionFactory maps an XmppConnectionConfiguration to an XmppConnection.
			conn = ConncetionFactory.createConnection(connectionConfiguration);
			try
			{
				conn.login();

				conn.addConnectionListener(new ConnectionListener()
				{
					@Override
					public void connectionClose()
					{
					}

					@Override
					public void connectionClosedOnError(Exception e)
					{
						conn.disconnect();
						isThreadUsable = false;
						restart();
					}
				});
				conn.addMessageListener(new MessageListener()
				{
					@Override
					public void processMessage(Message msg)
					{
						String uid = msg.getFrom();
						String sn = msg.getBody();
						handleFeedbackSn(uid, sn);
					}
				});
				isThreadUsable = true;
			}
			catch (ConnectionImException e)
			{
				// A login failure is rethrown unchecked, ending run with isThreadUsable unchanged
				// and processQueues never called.
				throw new RuntimeException(e);
			}
			processQueues();
		}
	}

}
