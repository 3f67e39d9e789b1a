/*
 * A rule expression naming a variable; the name is kept without its ${...} wrapper, and
 * interpreting it always yields true.
 */
package com.calvodex.sdpod.v3api.rule;

public class Variable implements Expression {

	private String name;

	public Variable(String name) {
		this.name = removeBraces(name);
	}

	/**
	 * For "${old.status}" the kept name is "old.status": the two-character prefix and the last
	 * character are dropped, and names not starting with ${ pass through unchanged.
	 */
	private String removeBraces(String vname) {
		if (vname.startsWith("${")) {
			vname = vname.substring(vname.indexOf("${") + 2, vname.length() - 1);
		}
		return vname;
	}

	public String getName() {
		return name;
	}

	@Override
	public boolean interpret(VariableHolder bindings) {
		return true;
	}

	@Override
	public String toString() {
		return getName();
	}
}
