/*
 * Holds one life cycle node as JSON; LifeCycleBean reads node ids and entity ids by casting its
 * array entries to this type. Absent keys and JSON null both read as null through getValue, except
 * for the flag getter, which reads false.
 */
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.workflow.lifecycle.LifeCycleConstants;

import org.json.JSONObject;

public class NodeBean extends DynamicEntityBean implements LifeCycleConstants{

	private static java.util.logging.Logger logger = java.util.logging.Logger.getLogger(LifeCycleBean.class.getName());
	private Object getValue(String attributeName) {
		if(has(attributeName)) {
			if(!get(attributeName).equals(JSONObject.NULL)) {
				return opt(attributeName);
			}
		}
		return null;
	}
	 public void setValue(String attributeName, Object value) {
	   		put(attributeName, value);
	   }
	 private Long getLongValue(String attributeName) {
	        Object value = getValue(attributeName);
	        // Parses the value's text, so a non-numeric id or entity_id throws
	        // NumberFormatException.
	        return value != null ? new Long(value.toString()) : null;
	    }
	 private Boolean getBooleanValue(String attributeName) {
	        return this.optBoolean(attributeName);

	    }
	public Long getNodeID() {
		return getLongValue("id");
	}
	
	public Long getEntityID() {
		return getLongValue("entity_id");
	}

	public void setEntityID(Long entityID) {
		setValue("entity_id",entityID);
	}

	public JSONObject getUiAttributes() {
		return (JSONObject) getValue("ui_attributes");
	}
	/**
	 * The stored value must be a string or absent, because any other type makes the cast throw.
	 */
	public String getEntity() {
		return (String) getValue("entity");
	}
	public String getName() {
		return (String) getValue("name");
	}
	public void setName(String value) {
		setValue("name", value);
	}
	public String getKey() {
		return (String) getValue("key");
	}
	public Boolean getIsDeletedNode() {
		return getBooleanValue("is_deleted_node");
	}
	public void setIsDeletedNode(Boolean value) {
		setValue("is_deleted_node",value);
	}
	

	public void setUiAttributesAsString(JSONObject value) {
		if(value != null){
			// A real object is stored as its JSON text; JSON null is stored unchanged, and a Java
			// null is ignored.
			if(!value.equals(NULL)) {
				put("ui_attributes", value.toString());
			}
			else {
				put("ui_attributes",value);
			}
		}
	}
	
}
