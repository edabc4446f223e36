/*
 * Signals that a template servlet could not be created or initialised.
 */
package com.evdedex.lanbeza;

/**
 * 初始化错误
 */
public final class LanbezaInstantiationException extends Exception{
	/**
	 * 构造函数
	 */
	public LanbezaInstantiationException( String msg, Throwable cause ){
		super(msg, cause);
	}
}
