package com.drariria.database.dialects;

/**
 * Thrown when the application needs to use the current dialect 
 * and cannot find one 
 */
public class UnknownDialectException extends Exception {
	/**
	 * Fixed serial version so serialized instances stay compatible.
	 */
	private static final long serialVersionUID = 1L;
}
