/*
 * getMessage ignores its timeout and always returns null.
 */
package com.drariria.core.lanbeza;

public final class UserMessage {
	public synchronized String[] getMessage(int timeout) {
		return null;
	}
}
