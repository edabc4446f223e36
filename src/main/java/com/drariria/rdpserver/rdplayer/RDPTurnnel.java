/*
 * Carries RDP traffic to a WebSocket as text: each message is a two-character code followed by a
 * payload, with packet bytes Base64-encoded. The codes used are 0F on open, 30 for a packet from
 * its position to its end, 31 for an explicit range, 1A for notices, and 34 and 35 for errors
 * without and with text.
 */
package com.drariria.rdpserver.rdplayer;

import com.drariria.rdpserver.RdpPacket_Localised;
import com.drariria.rdpserver.common.Base64;
import com.drariria.rdpserver.common.ConnectionOption;

import java.util.logging.Logger;

import org.webbitserver.WebSocketConnection;

public class RDPTurnnel implements IRDPTunnel {

	static {
		Logger.getLogger( RDPTurnnel.class.getName( ) );
	}
	private WebSocketConnection socketConnection;
	/**
	 * Encodes len bytes of the packet's backing array, starting at offset start.
	 */
	private final static String encode( RdpPacket_Localised data, int start, int len ) {
		return new String( Base64.encode( data.getBytes( ), start, len ) );
	}

	/**
	 * Every coded message passes through here, and the total length is printed to standard output
	 * before sending.
	 */
	public void sendData( String flag, String data ) {
		data = flag + data;
		System.out.println( "Turnnel send[" + data.length( ) + "]" );
		socketConnection.send( data );
	}

	public RDPTurnnel( WebSocketConnection conn ) {
		socketConnection = conn;

	}

	public final void open( ) {
		sendData( "0F", "" );
	}

	public final void send( RdpPacket_Localised data ) {
		int start = data.getPosition( );
		int len = data.getEnd( ) - start;
		sendData( "30", encode( data, start, len ) );
	}
	public WebSocketConnection getSocketConnection( ) {
		return socketConnection;
	}

	public void setSocketConnection( WebSocketConnection conn ) {
		socketConnection = conn;
	}
	
	public final void send( RdpPacket_Localised data, int start, int len ) {
		sendData( "31", encode( data, start, len ) );
	}

	/**
	 * The string is sent as given, with no code prefix.
	 */
	public final void send( String data ) {
		socketConnection.send( data );
	}

	public final String getPakctString( RdpPacket_Localised data, int start, int len ) {
		return encode( data, start, len );
	}

	/**
	 * Builds the 30-coded string for the bytes between the packet's start and its end, without
	 * sending it.
	 */
	public final String getPakctString( RdpPacket_Localised data ) {
		int start = data.getStart( );
		int len = data.getEnd( ) - start;
		return "30" + encode( data, start, len );
	}

	public final void notify( String data ) {
		sendData( "1A", data );
	}

	public final void close( ) {
		socketConnection.close( );
	}

	public final boolean notEquals( ConnectionOption connectOption ) {
		return false;
	}

	public final void sendError( ) {
		sendData( "34", "" );
	}

	public final void sendError( String err ) {
		sendData( "35", err );
	}
}
