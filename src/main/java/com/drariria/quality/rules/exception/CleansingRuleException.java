package com.drariria.quality.rules.exception;

/**
 * 清洗类异常
 */
public class CleansingRuleException extends RuleException {
    /**
     * 字符串带入
     * @param msg
     */
    public CleansingRuleException(String msg) {
        // Only passes the message up to RuleException.
        super(msg);
    }

    /**
     * No message and no cause.
     */
    public CleansingRuleException() {
    }

    /**
     * 字符串与异常带入
     * @param msg   异常信息
     * @param cause 父级异常
     */
    public CleansingRuleException(String msg, Throwable cause) {
        // Keeps the cause so the original stack trace stays attached.
        super(msg, cause);
    }

    /**
     * 异常带入
     * @param cause    父级
     */
    public CleansingRuleException(Throwable cause) {
        // The message comes from the cause.
        super(cause);
    }
}
