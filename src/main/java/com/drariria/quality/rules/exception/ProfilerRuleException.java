package com.drariria.quality.rules.exception;

/**
 * Thrown when a profiling step cannot record the current data object.
 */
public class ProfilerRuleException extends RuleException {
    /**
     * For failures that have no underlying exception.
     */
    public ProfilerRuleException(String msg) {
        super(msg);
    }

    public ProfilerRuleException(Throwable cause) {
        super(cause);
    }
}
