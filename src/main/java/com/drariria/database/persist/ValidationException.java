/*
 * Signals a validation failure and passes only its message to BaseException.
 */
package com.drariria.database.persist;

import com.drariria.database.util.BaseException;

public class ValidationException extends BaseException {
	private static final long serialVersionUID = -2941798362313789025L;
	public ValidationException(String msg) {
        super(msg);
    }
}
