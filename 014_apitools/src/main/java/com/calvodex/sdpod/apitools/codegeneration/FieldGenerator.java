/*
 * Base for generators that emit field code for one entity descriptor given at construction.
 */
package com.calvodex.sdpod.apitools.codegeneration;

public abstract class FieldGenerator <T extends EntityDescriptor>
{
	public abstract void generate ();
	
	protected final T entityDescriptor;
	public FieldGenerator ( T entityDescriptor )
	{
		this.entityDescriptor = entityDescriptor;
	}

}
