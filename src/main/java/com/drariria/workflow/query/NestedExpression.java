/*
 * Groups child Expressions under one operator, AND (6) or OR (7); a child may itself be a
 * NestedExpression, so nesting forms a tree, and isNested always returns true so callers can tell
 * these nodes from leaf expressions. The no-argument constructor leaves the child array null, so
 * setExpressions must run before getExpressionCount or getExpression, which read the array
 * directly.
 */
package com.drariria.workflow.query;

/**
 * A nested expression.
 */
public class NestedExpression extends Expression {
    //~ Static fields/initializers /////////////////////////////////////////////

    public static final int AND = 6;
    public static final int OR = 7;

    //~ Instance fields ////////////////////////////////////////////////////////

    private Expression[] expressions = null;
    /**
     * Defaults to AND when the no-argument constructor is used; neither the setter nor the
     * constructor checks that the value is AND or OR.
     */
    private int expressionOperator = AND;

    //~ Constructors ///////////////////////////////////////////////////////////

    public NestedExpression() {
    }

    public NestedExpression(Expression[] expressions, int operator) {
        this.expressions = expressions;
        this.expressionOperator = operator;
    }

    //~ Methods ////////////////////////////////////////////////////////////////

    public Expression getExpression(int index) {
        return expressions[index];
    }

    public int getExpressionCount() {
        return expressions.length;
    }

    public void setExpressionOperator(int expressionOperator) {
        this.expressionOperator = expressionOperator;
    }

    public int getExpressionOperator() {
        return expressionOperator;
    }

    public void setExpressions(Expression[] expressions) {
        this.expressions = expressions;
    }

    /**
     * Determine if this is a nested expression
     *
     * @return always true for a nested expression.
     */
    public boolean isNested() {
        return true;
    }
}
