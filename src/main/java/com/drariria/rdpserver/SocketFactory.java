/*
 * Supplies a new Socket on demand; creating it may throw IOException or RdesktopException.
 */
package com.drariria.rdpserver;

import java.io.IOException;
import java.net.Socket;

public interface SocketFactory {
	public Socket createSocket() throws IOException, RdesktopException;
}
