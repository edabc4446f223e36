package com.evdedex.lanbeza;

/**
 * 无法到文件
 */
public final class LanbezaNotFoundException extends Exception {
	/**
	 * 构造函数.
	 * 
	 * @param message
	 *            错误消息
	 */
	public LanbezaNotFoundException(String message) {
		// Raised when no configured prefix matches the requested path.
		super(message);
	}

	/**
	 * 构造函数.
	 * 
	 * @param message
	 *            错误消息
	 * @param e
	 *            前置错误
	 */
	public LanbezaNotFoundException(String message, Throwable e) {
		// Keeps the ClassNotFoundException as the cause.
		super(message, e);
	}
}
