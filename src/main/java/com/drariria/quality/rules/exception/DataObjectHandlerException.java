/*
 * Checked RuleException from DataObjectHandler.getFieldValueList; the validators catch it and
 * record it as a system-error RuleErrorObject.
 */
package com.drariria.quality.rules.exception;

public class DataObjectHandlerException extends RuleException {
    public DataObjectHandlerException(String msg) {
        super(msg);
    }

    public DataObjectHandlerException() {
    }

    public DataObjectHandlerException(String msg, Throwable cause) {
        super(msg, cause);
    }

    public DataObjectHandlerException(Throwable cause) {
        super(cause);
    }
}
