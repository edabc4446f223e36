package com.drariria.notifier;

/**
 * Base of the notifier's checked exceptions.
 */
public class NotifyException extends Exception {

	/**
	 * Fixed, so that serialized instances stay readable across compatible changes of the class.
	 */
	private static final long serialVersionUID = 5093478912217318460L;

	public NotifyException() {
	}

	public NotifyException(String msg) {
		super(msg);
	}
}
