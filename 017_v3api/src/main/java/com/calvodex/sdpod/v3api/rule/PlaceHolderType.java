package com.calvodex.sdpod.v3api.rule;

/**
 * A rule variable written as a placeholder ("${name}"): a holder answers it as it answers a variable of that name.
 */
public class PlaceHolderType extends Variable {

	public PlaceHolderType(String name) {
		super(name);
	}
}
