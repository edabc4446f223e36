package com.drariria.rdpserver.crypto;

/**
 * CryptoException 指示执行需要用到密码的操作时出现的问题。
 */

public class CryptoException extends Exception {

	/**
	 * Constructs a <code>CryptoException</code> with no detail message.
	 */
	public CryptoException() {
		// This is a checked exception, so callers must catch it or declare it.
		super();
	}

	/**
	 * Constructs a <code>CryptoException</code> with the specified detail
	 * message.
	 * 
	 * @param s
	 *            the detail message
	 */
	public CryptoException(String s) {
		super(s);
	}
}
