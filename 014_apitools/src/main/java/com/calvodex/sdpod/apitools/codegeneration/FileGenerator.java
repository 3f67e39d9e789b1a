/*
 * Abstract base with no members, so it defines no behaviour.
 */
package com.calvodex.sdpod.apitools.codegeneration;

public abstract class FileGenerator 
{	
}
