/*
 * Base for generators that build method text for one entity descriptor; subclasses fill the
 * methods list in generate, and callers read it through getMethods.
 */
package com.calvodex.sdpod.apitools.codegeneration;

import java.util.ArrayList;
import java.util.List;

public abstract class MethodGenerator <T extends EntityDescriptor>
{
	protected List<String> methods = new ArrayList<>();
	protected final T entityDescriptor;
	
	protected abstract void generate();
	
	public MethodGenerator ( T entityDescriptor )
	{
		this.entityDescriptor = entityDescriptor;
	}

	public List<String> getMethods() 
	{
		return methods;
	}

}
