/*
 * Carries a dispatch failure message; DefaultNotifier catches it and returns false.
 */
package com.drariria.notifier;

/**
 * 当在调度过程中发现无法完成调度动作时抛出的异常信息
 */
public class DispatchException extends NotifyException{

	private static final long serialVersionUID = 8136706388767427717L;
	public DispatchException(){
		
	}
	public DispatchException(String msg){
		super(msg);
	}
}
