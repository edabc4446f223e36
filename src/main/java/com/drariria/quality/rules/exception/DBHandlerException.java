/*
 * Checked RuleException raised by DBHandler calls such as createPatternFrequencyTable; callers
 * wrap it into ProcessXMLDataException or ProfilerRuleException.
 */
package com.drariria.quality.rules.exception;

public class DBHandlerException extends RuleException {
    public DBHandlerException(String msg) {
        super(msg);
    }

    public DBHandlerException() {
    }

    public DBHandlerException(String msg, Throwable cause) {
        super(msg, cause);
    }

    public DBHandlerException(Throwable cause) {
        super(cause);
    }
}
