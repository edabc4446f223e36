/*
 * Holds three public static int settings; WS_BUFFER_SIZE is 6<<10, which is 6144.
 */
package com.drariria.websocket;

public class Constents {

	public static int MIN_PORT_NUMBER			= 7654;
	
	public static int SOCKET_BUFFER_SIZE		= 120;
	
	public static int WS_BUFFER_SIZE			= 6<<10;
}
