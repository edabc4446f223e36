/*
 * Runs an IM dispatcher over an RtxConnection. The constructor checks that RTXSvrApi can be loaded
 * before creating its daemon worker thread. The thread builds the connection from the inherited
 * server address, port and sender credentials, logs in, marks itself usable and then calls
 * processQueues.
 */
package com.drariria.notifier.dispatcher;

import com.drariria.notifier.ImDispatcherSkeleton;
import com.drariria.notifier.im.ConnectionImException;
import com.drariria.notifier.im.rtx.RtxConnection;
import com.drariria.notifier.im.rtx.RtxConnectionConfiguration;
import com.drariria.notifier.im.rtx.RtxUser;
import com.drariria.notifier.util.GlobalUtils;

public class RtxDispatcher extends ImDispatcherSkeleton
{
	public RtxDispatcher()
	{
		name = "RtxDispatcher";
		try
		{
			GlobalUtils.getContextClassLoader()
				.loadClass("com.drariria.notifier.im.rtx.RTXSvrApi");
			isLibrarySupportedReady = true;
		}
		catch (ClassNotFoundException e)
		{
			logger.error(
				"[Notify4b] Can't establish a msn connection becase of lacking jml library\n"
					+ "you can down load it(which includes jml.jar) from jml.sourceforge.com");
			isLibrarySupportedReady = false;
			return;
		}
		processThread = new ProcessThread();
	}

	private class ProcessThread extends Thread
	{
		{
			setDaemon(true);
			setName("[Notify4b]: RtxDispatcher thread");
		}

		@Override
		public void run()
		{
			conn = new RtxConnection(new RtxConnectionConfiguration(serverAddress, serverPort,
				new RtxUser(senderUid, senderPassword)));
			// A failed login is rethrown unchecked, ending run before isThreadUsable is set or any
			// queue is processed.
			try
			{
				conn.login();
			}
			catch (ConnectionImException e)
			{
				throw new RuntimeException(e);
			}
			isThreadUsable = true;
			processQueues();
		}
	}

}
