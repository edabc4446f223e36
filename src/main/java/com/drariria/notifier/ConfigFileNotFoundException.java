/*
 * Signals a missing notifier configuration file, optionally carrying a message.
 */
package com.drariria.notifier;

public class ConfigFileNotFoundException extends NotifyException{

	private static final long serialVersionUID = -814431102396441532L;
	public ConfigFileNotFoundException(){
		
	}
	public ConfigFileNotFoundException(String msg){
		super(msg);
	}
}
