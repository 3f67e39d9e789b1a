package com.calvodex.servicedesk.api.cmdb.citype;

/** One attribute of an addattribute call (CITypeAttributeExecutor): its name, description, field type and pick list, for a CI type. */
class CIAttribute {
	String attribute;
	String description;
	String ciType;
	String dataType;
	String[] pickListValues;
}
