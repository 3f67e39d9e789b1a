/*
 * Reads and writes a workflow action stored as JSON, where each kind of action keeps its settings
 * under the key given by its WorkFlowConfig.ActionType API name. getValue treats absent or
 * JSON-null keys as null, getSectionValue reads one attribute from a nested section and also drops
 * blank text, and setValue writes straight through. Getters cast what these return to the expected
 * type.
 */
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.workflow.WorkFlowConstants;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class WFActionBean extends DynamicEntityBean implements WorkFlowConstants {


	private Object getValue(String attributeName) {
		if (has(attributeName) && !get(attributeName).equals(JSONObject.NULL))
			return opt(attributeName);
		return null;
	}
	
	public void setValue(String attributeName, Object value) {
		this.put(attributeName,value);
	}
	
	private Object getSectionValue(String sectionName, String attrName) {
		JSONObject sectionObj = (JSONObject)getValue(sectionName);
		if (sectionObj == null)
			return null;
		// A missing section or attribute, JSON null, or text that trims to empty gives null, so a
		// custom_function whose id is spaces yields null.
		if (sectionObj.has(attrName) && !sectionObj.get(attrName).equals(JSONObject.NULL) && !"".equals(sectionObj.optString(attrName).trim()))
			return sectionObj.opt(attrName);
		return null;
	}
	
	private Long getLongValue(String attributeName) {
		Object value = getValue(attributeName);
		// Parses the value's text, so an Integer 5 and the string 5 both give 5L, while
		// non-numeric text throws NumberFormatException.
		return value!=null?new Long(value.toString()):null;
	}


    public JSONObject getModule(){
        return (JSONObject) getValue("module");
    }

    public void setModule(JSONObject value){
        setValue("module",value);
    }

    public String getModuleName() throws Exception{
        JSONObject module = getModule();
        // Needs a module object; a stored name is used directly, otherwise the name is looked up
        // from the module id, which getLong requires to be present.
        if(module.has("name")){
            return module.getString("name");
        }
        return WorkFlowRuleUtil.getModuleName(module.getLong("id"));
    }


    public String getActionType(){
        return (String) getValue("type");
    }

    public String getName(){
        return (String) getValue("name");
    }

    public void setName(String name){
        setValue("name",name);
    }

    public String getNegateActionReason() {
        return (String) getSectionValue(WorkFlowConfig.ActionType.NEGATE.getActionAPIName(), "reason");
    }

    public String getScriptActionCommand() {
        return (String) getSectionValue(WorkFlowConfig.ActionType.SCRIPT.getActionAPIName(), "command");
    }

    public JSONObject getScriptAction() {
        return (JSONObject) getValue(WorkFlowConfig.ActionType.SCRIPT.getActionAPIName());
    }

    public String getCustomFunctionDetailId() {
        return (String) getSectionValue("custom_function", "id");
    }

    public String getCustomFunctionName() {
        return (String) getSectionValue("custom_function", "name");
    }

    public String getWebhookId() {
        return (String) getSectionValue("webhook", "id");
    }

    public String getWebhookName() {
        return (String) getSectionValue("webhook", "name");
    }

    public JSONObject getCustomFunctionAction() {
        return (JSONObject) getValue("custom_function");
    }

    public JSONObject getNegateAction() {
        return (JSONObject) getValue(WorkFlowConfig.ActionType.NEGATE.getActionAPIName());
    }

    public WFNotificationBean getNotificationAction() {
        // Casts the notification section to WFNotificationBean, so that type must be stored under
        // the key.
        return (WFNotificationBean) getValue(WorkFlowConfig.ActionType.NOTIFICATION.getActionAPIName());
    }
	
	public void setNotificationAction(JSONObject notificationAction){
		setValue(WorkFlowConfig.ActionType.NOTIFICATION.getActionAPIName(),notificationAction);
	}

	public void setFieldUpdateActions(JSONArray fieldUpdates) {
		setValue(WorkFlowConfig.ActionType.FIELD_UPDATE.getActionAPIName(), fieldUpdates);
	}

	public JSONArray getFieldUpdateActions() {
		return (JSONArray) getValue(WorkFlowConfig.ActionType.FIELD_UPDATE.getActionAPIName());
	}

	public boolean getIsOverride() {
		// Reads is_override directly, without the null handling of getValue.
		return optBoolean("is_override");
	}

	public Integer getOrder() {
		// The cast expects the Integer that setOrder stores.
		return (Integer) getValue("order");
	}

	public void setOrder(Integer value) {
		setValue("order", value);
	}
}
