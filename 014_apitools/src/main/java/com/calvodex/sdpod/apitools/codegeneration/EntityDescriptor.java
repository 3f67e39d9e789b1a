/*
 * Wraps an Entity for code generation and keeps a static registry of every descriptor built; the
 * constructor fills in the camel-case class name and parent name, then registers the instance
 * under the entity's name, so lookups succeed only after construction.
 */
package com.calvodex.sdpod.apitools.codegeneration;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.NameResolver;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class EntityDescriptor 
{
	protected final Entity entity;
	protected List<Field> fields;
	
	private final String entityClassName;
	private String parentEntity;
	private void init(Entity entity)
	{
		
	}
	
	public EntityDescriptor(Entity entity)
	{
		this.entity = entity;
		this.fields = this.entity.getFields();
		
		entityClassName = NameResolver.toCamelCase(this.entity.getName());
		this.parentEntity = entity.getParentEntityName();
		
		init(entity);
		
		addDescriptor(this.entity.getName(), this);
	}

	public Entity getEntity() 
	{
		return entity;
	}

	public List<Field> getFields() 
	{
		return fields;
	}
	
	public String getEntityClassName()
	{
		return entityClassName;
	}

	public String getParentEntity() 
	{
		return parentEntity;
	}

	public final String packageName = "com.calvodex.sdpod.v3api.entitybean";
	
	/**
	 * Keyed by entity name in insertion order; a second descriptor for the same name replaces the
	 * first but keeps the first one's position.
	 */
	private static Map<String, EntityDescriptor> descriptors = new LinkedHashMap<>();
	
	public static void addDescriptor ( String entityName, EntityDescriptor descriptor )
	{
		descriptors.put(entityName, descriptor);
	}

	public static EntityDescriptor getDescriptor ( String entityName )
	{
		return descriptors.get(entityName);
	}

	public static Iterable<EntityDescriptor> getDescriptors ()
	{
		return descriptors.values();
	}
}
