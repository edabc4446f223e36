/*
 * Signals a malformed notifier configuration file, optionally carrying a message.
 */
package com.drariria.notifier;

public class ConfigFileMalformatedtException extends NotifyException {

	private static final long serialVersionUID = -4231964791002566019L;
	public ConfigFileMalformatedtException(){
		
	}
	public ConfigFileMalformatedtException(String msg){
		super(msg);
	}
}
