/*
 * Provides string keys as constants on an interface, so any class that implements it can use the
 * names unqualified. There is no behaviour, and every key is a plain literal.
 */
package com.calvodex.sdpod.v3api.utils;

/**
 * Fields of an interface are implicitly public, static and final, so the explicit modifiers below
 * change nothing.
 */
public interface GroupConstants {
	static final String EVENT = "event"; //NO_I18N
	static final String GROUP_CRITERIA = "group_criteria"; //NO_I18N
	static final String GROUP_ID = "group_id"; //NO_I18N
	static final String MAPPING_TABLE_NAME = "mapping_table_name"; //NO_I18N
	static final String MAPPING_GROUP_COLUMN_NAME = "mapping_group_column_name"; //NO_I18N
	static final String MAPPING_INSTANCE_COLUMN_NAME = "mapping_instance_column_name"; //NO_I18N
	static final String LISTENER = "listener"; //NO_I18N
	/**
	 * Unlike the other keys, this value is camel-case, so callers must match its exact spelling.
	 */
	static final String INSTANCE_GROUP_MAPPING_POOL = "InstanceGroupMapping"; //NO_I18N
	static final String HELPDESK = "helpdesk"; //NO_I18N
	static final String USERID = "userid"; //NO_I18N
	static final String INSTANCE_ID = "instance_id"; //NO_I18N
	static final String DISPLAY_VALUE = "display_value"; //NO_I18N
	static final String USER_GROUP = "user_group"; //NO_I18N
	/**
	 * QUERY_ID ("query_id") and QUERYID ("QUERYID") differ in case and separator, so they are
	 * separate keys.
	 */
	static final String QUERY_ID = "query_id"; //NO_I18N
	static final String QUERYID = "QUERYID"; //NO_I18N
	static final String OLD_QUERY_ID = "old_query_id"; //NO_I18N
	static final String FORGROUPQUERY = "forGroupQuery"; //NO_I18N
	static final String CRITERIA = "criteria"; //NO_I18N
	static final String IS_CRITERIA_UPDATED = "is_criteria_updated"; //NO_I18N
	static final String CONDITION = "condition"; //NO_I18N
	static final String FIELD = "field"; //NO_I18N
	static final String VALUES = "values"; //NO_I18N
	static final String OPERATION = "operation"; //NO_I18N

}
