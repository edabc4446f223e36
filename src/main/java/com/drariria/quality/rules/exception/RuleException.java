/*
 * Checked base exception of the rules package; each constructor forwards message and cause to
 * Exception, and the no-argument one sets neither.
 */
package com.drariria.quality.rules.exception;

public class RuleException extends Exception {
    public RuleException(String msg) {
        super(msg);
    }

    public RuleException() {
    }

    public RuleException(String msg, Throwable cause) {
        super(msg, cause);
    }

    public RuleException(Throwable cause) {
        super(cause);
    }
}
