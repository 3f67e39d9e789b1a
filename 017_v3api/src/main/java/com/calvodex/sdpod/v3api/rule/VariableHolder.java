package com.calvodex.sdpod.v3api.rule;

/**
 * Supplies the value bound to a variable while a rule is interpreted.
 */
public interface VariableHolder {
	public BaseType getValue(Variable var);

	/** The value bound to an expression: a variable's as getValue(Variable) gives it; none for any other expression. */
	default BaseType<?> getValue(Expression ex) {
		return ex instanceof Variable ? getValue((Variable) ex) : null;
	}
}
