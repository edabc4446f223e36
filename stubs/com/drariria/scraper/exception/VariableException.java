package com.drariria.scraper.exception;

/**
 * Stand-in for Web-Harvest's VariableException (the scraping engine is served by no registry): a
 * variable could not be converted.
 */
public class VariableException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public VariableException(String message) {
		super(message);
	}

	public VariableException(Throwable cause) {
		super(cause);
	}
}
