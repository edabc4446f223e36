package com.drariria.scraper.exception;

/**
 * Stand-in for Web-Harvest's ScriptException (the scraping engine is served by no registry): a
 * script of the configuration failed.
 */
public class ScriptException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public ScriptException(String message) {
		super(message);
	}

	public ScriptException(String message, Throwable cause) {
		super(message, cause);
	}
}
