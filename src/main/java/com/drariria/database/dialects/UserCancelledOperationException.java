package com.drariria.database.dialects;

/**
 * Thrown when a User cancels a GUI operation, or where a GUI operation
 * is involved.
 */
public class UserCancelledOperationException extends Exception {
	/**
	 * Fixed serial version so serialized instances stay compatible.
	 */
	private static final long serialVersionUID = 1L;
}
