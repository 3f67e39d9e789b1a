package com.calvodex.sdpod.v3api.rule;

/**
 * Supplies the value bound to a variable while a rule is interpreted.
 */
public interface VariableHolder {
	public BaseType getValue(Variable var);
}
