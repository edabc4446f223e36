/*
 * Checked RuleException that rule step constructors throw when building from configuration fails,
 * usually wrapping the underlying cause.
 */
package com.drariria.quality.rules.exception;

public class ProcessXMLDataException extends RuleException {
    public ProcessXMLDataException(String msg) {
        super(msg);
    }

    public ProcessXMLDataException() {
    }

    public ProcessXMLDataException(String msg, Throwable cause) {
        super(msg, cause);
    }

    public ProcessXMLDataException(Throwable cause) {
        super(cause);
    }
}
