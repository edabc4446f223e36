package com.drariria.workflow.query;

import java.io.Serializable;

/**
 * Base of every query expression; negate starts false, so an expression reads as written until
 * something sets it.
 */
public abstract class Expression implements Serializable {
    //~ Instance fields ////////////////////////////////////////////////////////

    protected boolean negate = false;

    //~ Constructors ///////////////////////////////////////////////////////////

    protected Expression() {
    }

    //~ Methods ////////////////////////////////////////////////////////////////

    /**
     * Returns true if this expression should be
     * interpreted as if it were surrounded by NOT.
     *
     * @return boolean true if this should be interpreted as NOT expression
     */
    public boolean isNegate() {
        return negate;
    }

    /**
     * Determine if this is a nested expression
     *
     * @return true if this is a nested expression, else false.
     */
    public abstract boolean isNested();
}
