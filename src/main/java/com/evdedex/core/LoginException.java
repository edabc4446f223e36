/*
 * Unchecked exception for login failures that carries a numeric error code alongside its message.
 */
package com.evdedex.core;

/**
 * 登录过程中的异常
 */
@SuppressWarnings("serial")
public final class LoginException extends RuntimeException {
	public final static int SYSTEM_ERROR = 0;

	private final int errCode;
	
	public LoginException(int errCode,String msg){
		super(msg);
		this.errCode = errCode;
	}

}
