/*
 * Checked exception with a message; the proxy thread reports it as an unreachable server.
 */
package com.drariria.rdpserver;

/**
 * 连接错误
 * @className com.drariria.rdpserver.ConnectionException.
 *
 */
public class ConnectionException extends Exception {

	public ConnectionException(String message){
		super(message);
	}
}
