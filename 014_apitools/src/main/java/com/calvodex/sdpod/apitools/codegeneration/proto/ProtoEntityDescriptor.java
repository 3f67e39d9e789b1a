/*
 * Extends the entity descriptor with a sorted set of type names that the generated full proto file
 * must import.
 */
package com.calvodex.sdpod.apitools.codegeneration.proto;

import com.calvodex.sdpod.apitools.codegeneration.EntityDescriptor;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.Set;
import java.util.TreeSet;

public class ProtoEntityDescriptor extends EntityDescriptor
{
	public ProtoEntityDescriptor(Entity entity)
	{
		super(entity);
	}
	
	private Set<String> importStatements = new TreeSet<String>();
	/**
	 * The TreeSet keeps imports sorted and free of duplicates, and it keeps growing across calls;
	 * getEntitiesToImport returns this same set, not a copy.
	 */
	private Set<String> entitiesToImport = new TreeSet<String>();
	
	public void addEntityToImport(String entityName)
	{
		// Null and empty names are dropped.
		if(entityName != null && ! entityName.isEmpty())
		{
			entitiesToImport.add(entityName);
		}
	}
	
	public void addEntitiesToImport(Set<String> entities)
	{
		if (entities != null && ! entities.isEmpty())
		{
			entitiesToImport.addAll(entities);
		}
		
	}
	
	public void addEntityToImport(Entity refEntity)
	{
		if(refEntity != null)
		{
			String refEntityName = refEntity.getName();
			addEntityToImport(refEntityName);
		}
	}
	
	public Set<String> getEntitiesToImport()
	{
		return this.entitiesToImport;
	}
}
