package com.calvodex.servicedesk.sdpapi.v2.framework;

/** The types of a module's fields in the older API (v2), as an executor's getFieldTypeMap names them. */
public class SDPAPIFieldTypeConstants {

	/** A field whose value is a JSON object. */
	public static final String OBJECT = "Object";
}
