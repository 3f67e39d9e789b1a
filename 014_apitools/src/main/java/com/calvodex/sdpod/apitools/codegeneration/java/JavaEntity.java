/*
 * Java-specific entity descriptor that gathers import lines for its generated bean and picks the
 * class the bean extends; FIELDTYPES maps each listed FieldType to the Java wrapper type used in
 * generated code, and unlisted types have no entry.
 */
package com.calvodex.sdpod.apitools.codegeneration.java;

import com.calvodex.sdpod.apitools.codegeneration.EntityDescriptor;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.FieldType;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class JavaEntity extends EntityDescriptor
{
	/**
	 * Package-private, so only classes in this package create descriptors; the super call also
	 * registers the instance.
	 */
	JavaEntity(Entity entity)
	{
		super(entity);
	}
	
	private Set<String> importStatements = new TreeSet<>();
	
	public static final String IMPORT_TEMPLATE = "import {0};";
	public static final Map<FieldType, String> FIELDTYPES;
	
	static
	{
		Map<FieldType, String> tempMap = new HashMap<>();
		
		tempMap.put(FieldType.INT, "Integer");
		tempMap.put(FieldType.FLOAT, "Float");
		tempMap.put(FieldType.DOUBLE, "Double");
		tempMap.put(FieldType.LONG, "Long");
		
		tempMap.put(FieldType.STRING, "String");
		tempMap.put(FieldType.HTML, "String");
		tempMap.put(FieldType.COLOR, "String");
		tempMap.put(FieldType.PASSWORD, "String");
		
		tempMap.put(FieldType.BOOLEAN, "Boolean");
		
		// Date and time-difference values are carried as Long.
		tempMap.put(FieldType.DATE, "Long");
		tempMap.put(FieldType.DATETIME, "Long");
		tempMap.put(FieldType.TIMEDIFF, "Long");
		
		tempMap.put(FieldType.JSONOBJECT, "JSONObject");
		tempMap.put(FieldType.JSONARRAY, "JSONArray");
		
		tempMap.put(FieldType.SEQUENCE_NUMBER, "JSONObject");
		
		FIELDTYPES = Collections.unmodifiableMap(tempMap);		
	}
	
	
	public void addImportStatement ( String importStatement )
	{
		// Null, empty and whitespace-only strings are dropped; others are stored untrimmed, so "
		// a" and "a" are kept as two entries.
		if ( importStatement == null || importStatement.trim().isEmpty() )
		{
			return;
		}
		
		importStatements.add(importStatement);
	}
	
	public String getExtendedClassName()
	{
		// Extends the parent bean only when a parent name exists and the entity allows it, and
		// then also imports the parent's fully qualified name; the parent must already be
		// registered.
		if(getParentEntity() != null && this.entity.canBeanExtendParent())
		{
			addImportStatement(JavaFileGenerator.getImportStringForEntity((JavaEntity)JavaEntity.getDescriptor(getParentEntity())));
			return JavaEntity.getDescriptor(getParentEntity()).getEntityClassName();
		}
		else
		{
			return "EntityBeanObject";
		}
	}
	
	public void addImport( String classToImport ) 
	{
		// For example java.util.Map becomes "import java.util.Map;", whereas addImportStatement
		// stores its argument as given.
		addImportStatement(MessageFormat.format(IMPORT_TEMPLATE, classToImport));
	}

	public Set<String> getImportStatements() 
	{
		return importStatements;
	}
}
