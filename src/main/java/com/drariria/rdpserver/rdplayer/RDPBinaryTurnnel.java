/*
 * Sends RDP packet bytes to a WebSocket as binary frames whose first byte is the message code:
 * 0x30 for a packet from its current position to its end, and 0x31 for an explicit range. Plain
 * strings and notices go out as text frames. These codes match the ones RDPTurnnel puts in front
 * of its Base64 text.
 */
package com.drariria.rdpserver.rdplayer;

import com.drariria.rdpserver.RdpPacket_Localised;
import com.drariria.rdpserver.common.ConnectionOption;

import java.util.logging.Logger;

import org.webbitserver.WebSocketConnection;

public class RDPBinaryTurnnel implements IRDPTunnel {
	static {
		Logger.getLogger( RDPBinaryTurnnel.class.getName( ) );
	}
	private WebSocketConnection socketConnection;

	public RDPBinaryTurnnel( WebSocketConnection conn ) {
		socketConnection = conn;

	}

	public final void open( ) {
	}

	/**
	 * Example: position 10 and end 50 give len 40, so 40 bytes are copied and a 42-byte frame
	 * starting with 0x30 is sent.
	 */
	public final void send( RdpPacket_Localised data ) {
		int start = data.getPosition( );
		int len = data.getEnd( ) - start;
		socketConnection.send( pack( 0x30, data.getBytes( start, len ) ) );
	}
	public WebSocketConnection getSocketConnection( ) {
		return socketConnection;
	}

	public void setSocketConnection( WebSocketConnection conn ) {
		socketConnection = conn;
	}
	
	public final void send( RdpPacket_Localised data, int start, int len ) {
		socketConnection.send( pack( 0x31, data, start, len ) );
	}

	public final void send( String data ) {
		socketConnection.send( data );
	}

	/**
	 * This goes out as a text frame with the same 1A prefix RDPTurnnel uses, so notices are not
	 * binary even in this tunnel.
	 */
	public final void notify( String data ) {
		socketConnection.send( "1A" + data );
	}

	public final void close( ) {
		socketConnection.close( );
	}

	public final boolean notEquals( ConnectionOption connectOption ) {
		return false;
	}

	public final void sendError( ) {
		notify( "代理发生错误。" );
	}

	public final void sendError( String err ) {

	}

	// Layout: [0] message type, [1] unused, [2..] payload
	private final static byte[] pack( int no, byte[ ] source ) {
		byte[ ] result = new byte[ 2 + source.length ];
		result[ 0 ] = (byte) no;
		System.arraycopy( source, 0, result, 2, source.length );
		return result;
	}

	private final static byte[ ] pack( int no, RdpPacket_Localised data, int start, int len ) {
		return pack( no, data.getBytes( start, len ) );
	}
}
