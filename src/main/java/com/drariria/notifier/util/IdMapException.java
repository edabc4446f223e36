/*
 * Raised when a local id has no mapped IM id; being a NotifyException, it is caught as one.
 */
package com.drariria.notifier.util;

import com.drariria.notifier.NotifyException;

public class IdMapException extends NotifyException {
    
	private static final long serialVersionUID = 2628059547869162612L;

	public IdMapException() {
        super();
    }
    public IdMapException(String msg) {
        super(msg);
    }
}
