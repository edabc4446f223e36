/*
 * Checked exception; the proxy thread passes its message to disconnect.
 */
package com.drariria.rdpserver;

public class RdesktopException extends Exception {
	
	public RdesktopException () {}
	public RdesktopException (String s) { super(s); }
}
