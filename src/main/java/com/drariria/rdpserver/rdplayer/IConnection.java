/*
 * Declares what a remote desktop connection offers: connecting with credentials and session
 * settings, running its receive loop, processing RDP5 packets, sending keyboard, pointer and
 * Unicode input, and disconnecting.
 */
package com.drariria.rdpserver.rdplayer;

import com.drariria.rdpserver.ConnectionException;
import com.drariria.rdpserver.RdesktopException;
import com.drariria.rdpserver.RdpPacket_Localised;
import com.drariria.rdpserver.crypto.CryptoException;

import java.io.IOException;
import java.net.InetAddress;

public interface IConnection {

	public boolean isConnected( );

	public void rdp5_process( RdpPacket_Localised s, boolean encryption )
			throws RdesktopException, CryptoException;

	public void connect( String username, InetAddress host, int port, String password,
			String shell, String domain, String directory ) throws ConnectionException;

	/**
	 * Both parameters are arrays, so an implementation can write values into them that the caller
	 * sees after the call returns.
	 */
	public void mainLoop( boolean[ ] deactivated, int[ ] deactivatetime ) throws IOException,
			RdesktopException, CryptoException;

	public void disconnect( );

	public void sendInput( int deviceFlags, int param1, int param2, int flags, int contentString );

	public void sendUnicode( int contentString );
}
