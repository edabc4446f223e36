/*
 * Abstracts the channel that carries RDP traffic and notices to a browser over a Webbit WebSocket;
 * RDPSession picks the text or binary implementation and reuses it for the session.
 */
package com.drariria.rdpserver.rdplayer;

import com.drariria.rdpserver.RdpPacket_Localised;
import com.drariria.rdpserver.common.ConnectionOption;

import org.webbitserver.WebSocketConnection;

public interface IRDPTunnel {
	public void open( );

	// 发文本
	public void send( String data );

	// 发二进制(Byte[] )
	public void send( RdpPacket_Localised data );

	// 发二进制(Byte ,start ,len )
	public void send( RdpPacket_Localised data, int start, int len );

	// 发通知标语
	public void notify( String data );

	// 关闭
	public void close( );

	public boolean notEquals( ConnectionOption connectOption );

	public WebSocketConnection getSocketConnection( );
}
