package com.calvodex.sdpod.v3api.rule;

/**
 * Interface to represent an expression
 */
public interface Expression {

    /**
     * Check whether a model satisfies the current {@link Expression}
     * @param bindings Variable binding of the model to be validated against {@link Expression}
     * @return True if model satisfies the current expression otherwise false
     */
    public boolean interpret(VariableHolder bindings);
}
