/*
 * Enumerates the field types known to security generation, each carrying defaults for key type,
 * regex, template name and maximum length. It also maps lowercase type names to these constants.
 */
package com.calvodex.sdpod.apitools.securitygeneration;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public enum FieldType 
{
	INT ("int", null, null, null),
	LONG ("long", null, null, null),
	FLOAT ("float", null, null, null),
	DOUBLE("double", null, null, null),
	STRING("String", null, null, null),
	DATE ("JSONObject", null, "datefield", "-1"),
	DATETIME ("JSONObject", null, "datefield", "-1"),
	TIMEDIFF ("JSONObject", null, "timediff", "-1"),
	CRITERIA ("JSONObject|JSONArray", null, "search_criteria", "50000"),
	BOOLEAN ("boolean", null, null, null),
	REFERED_FIELD (null, null, null, null),
	HTML (null, null, null, "-1"),
	COLOR (null, "color", null, null),
	PASSWORD (null, "password", null, null),
	SEQUENCE_NUMBER ("JSONObject", null, "sequence_number", "-1"),
	FILE (null, null, null, null),
	I18N_STRING ("String", null, null, null),
	IMAGE (null, null, null, null),
	UNKNOWN (null, null, null, null)
	;
	
	final String defaultKeyType;
	final String defaultRegex;
	final String defaultTemplate;
	final String defaultMaxLen;
	
	/**
	 * Any default may be null, meaning the type supplies none; the maximum length is kept as a
	 * string.
	 */
	FieldType(String type, String regex, String template, String maxLen)
	{
		this.defaultKeyType = type;
		this.defaultRegex = regex;
		this.defaultTemplate = template;
		this.defaultMaxLen = maxLen;
	}
	
	public String getDefaultKeyType()
	{
		return this.defaultKeyType;
	}
	
	public String getDefaultRegex()
	{
		return this.defaultRegex;
	}
	
	public String getDefaultTemplate()
	{
		return this.defaultTemplate;
	}
	
	public String getDefaultMaxLen()
	{
		return this.defaultMaxLen;
	}
	
	static final Map<String, FieldType> TYPE_MAP;
	
	static
	{
		// Keys are lowercase, and REFERED_FIELD, FILE and UNKNOWN have no entry, so lookups never
		// return them.
		Map<String, FieldType> tempMap = new HashMap<String, FieldType>();
		tempMap.put("int", INT);
		tempMap.put("long", LONG);
		tempMap.put("float", FLOAT);
		tempMap.put("double", DOUBLE);
		tempMap.put("string", STRING);
		tempMap.put("date", DATE);
		tempMap.put("datetime", DATETIME);
		tempMap.put("timediff", TIMEDIFF);
		tempMap.put("criteria", CRITERIA);
		tempMap.put("boolean", BOOLEAN);
		tempMap.put("html", HTML);
		tempMap.put("color", COLOR);
		tempMap.put("password", PASSWORD);
		tempMap.put("sequence_number", SEQUENCE_NUMBER);
		tempMap.put("i18n_string", I18N_STRING);
		tempMap.put("image", IMAGE);
		// Wrapped as unmodifiable so the shared lookup cannot change after class initialization.
		TYPE_MAP = Collections.unmodifiableMap(tempMap);
	}
	
	public static FieldType getType(String type)
	{
		// The lookup is case-sensitive: getType("datetime") returns DATETIME, but
		// getType("DateTime") returns null.
		return TYPE_MAP.get(type);
	}
	
	public static boolean isBuiltInType(String type)
	{
		// Lowercases the name first, so "DateTime" counts as built in; a null argument throws
		// NullPointerException.
		return TYPE_MAP.containsKey(type.toLowerCase());
	}
}
