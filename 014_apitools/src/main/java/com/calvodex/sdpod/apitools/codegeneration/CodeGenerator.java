/*
 * Base type for a generator whose generate call may throw any checked exception.
 */
package com.calvodex.sdpod.apitools.codegeneration;

public abstract class CodeGenerator
{
	public abstract void generate () throws Exception;
}
