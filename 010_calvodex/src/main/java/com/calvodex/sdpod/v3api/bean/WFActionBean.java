/*
 * Wraps a workflow action record as a JSON-backed bean, with typed getters and setters for keys
 * such as module, type, order and name. It also covers per-action-type sections whose keys come
 * from WorkFlowConfig.ActionType API names. Reads go through getValue, which turns a missing key
 * and a JSON null into the same Java null. getSectionValue reaches one attribute inside a nested
 * section object and treats blank text as absent too. Reference setters store either the NULL
 * marker or an object built by EntityBeanUtil.getTempObject, and module names come from the stored
 * name or else from an id lookup through WorkFlowRuleUtil.
 */
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.workflow.WorkFlowConstants;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class WFActionBean extends DynamicEntityBean implements WorkFlowConstants{
	private static Logger logger = Logger.getLogger(WFActionBean.class.getName());
	
	/**
	 * Folding absent keys and JSON null into one null lets every cast getter below return null
	 * instead of failing on JSONObject.NULL.
	 */
	private Object getValue(String attributeName) {
		Object val =  opt(attributeName);
		
		return val != null && !JSONObject.NULL.equals(val) ? val : null;
	}
	
	public void setValue(String attributeName, Object value) {
		put(attributeName, value);
	}
	/**
	 * Returns the value of attrName inside the sectionName object,
	 * or null if the section is missing or the value is null or blank.
	 */
	private Object getSectionValue(String sectionName,String attrName)
	{
		JSONObject sectionObj =(JSONObject) getValue(sectionName);
		if(sectionObj == null){return null;}
		// optString gives the string form of any non-null value, so a whitespace-only entry such
		// as "  " is rejected while arrays and objects pass.
		if(sectionObj.has(attrName) && (!sectionObj.get(attrName).equals(NULL) && ! "".equals(sectionObj.optString(attrName).trim()))){
			return sectionObj.opt(attrName);
		}else{
			return null;
		}
	}
	
	/**
	 * A null id clears the reference by storing the NULL marker rather than removing the key. When
	 * getTempObject throws, only the message is logged at SEVERE and the attribute keeps its
	 * previous value.
	 */
	private void setReferEntityID(String attributeName,String entity,Long id){
		if(id == null){
			put(attributeName, 	NULL);
		}else{
			try {
				put(attributeName, 	EntityBeanUtil.getTempObject(entity, id));
			} catch (Exception ex) {
				logger.log(Level.SEVERE,ex.getMessage());
			}
		}
	}
	private Long getLongValue(String attributeName) {
		Object value = getValue(attributeName);
		// Parses the value's string form, so a stored number and a numeric string both work; e.g.
		// "42" and 42 each give 42L.
		return value != null ? new Long(value.toString()) : null;
	}
	
	public JSONObject getModule() {
		return (JSONObject) getValue("module");
	}
	
	public void setModule(JSONObject value) {
		setValue("module", value);
	}
	
	/**
	 * Uses the name stored in the module section when present; only when the name key is absent
	 * does it look the name up by the section's id, which must then be present.
	 */
	public String getModuleName() throws Exception {
		JSONObject module = getModule();
		if(module.has("name")) {
			return module.getString("name");
		}
		return WorkFlowRuleUtil.getModuleName(module.getLong("id"));
	}

	public void  setModuleId(Long id) {
		setReferEntityID("module" , "module", id);
	}
	
	public String getActionType() {
		return (String) getValue("type");
	}
	
	public void setActionType(String type) {
		setValue("type", type);
	}
	
	public JSONObject getExtendedModule() {
		return (JSONObject) getValue("extended_module");
	}
	
	public void setExtendedModule(JSONObject value) {
		setValue("extended_module", value);
	}
	
	/**
	 * Same lookup as getModuleName, except that a missing or null extended_module yields null.
	 */
	public String getExtendedModuleName() throws Exception {
		JSONObject module = getExtendedModule();
		if(module == null){return null;}
		if(module.has("name")) {
			return module.getString("name");
		}
		return WorkFlowRuleUtil.getModuleName(module.getLong("id"));
	}

	public void setExtendedModuleId(Long id){
		setReferEntityID("extended_module" , "module", id);
	}
	
	public String getName() {
		return (String) getValue("name");
	}
	
	public void setName(String name) {
		setValue("name", name);
	}

	/**
	 * The section key is the NEGATE action type's API name, so the reason is read from inside that
	 * section and a blank reason comes back as null.
	 */
	public String getNegateActionReason()
	{
		return (String)getSectionValue(WorkFlowConfig.ActionType.NEGATE.getActionAPIName(),"reason");
	}
	public String getScriptActionCommand()
	{
		return (String)getSectionValue(WorkFlowConfig.ActionType.SCRIPT.getActionAPIName(),"command");
	}
	
	public JSONObject getScriptAction()
	{
		return (JSONObject) getValue(WorkFlowConfig.ActionType.SCRIPT.getActionAPIName());
	}
	
	/**
	 * The cast needs the id stored as a JSON string; the webhook id below follows the same rule.
	 */
	public String getCustomFunctionDetailId()
	{
		return (String)getSectionValue("custom_function","id");
	}
	
	public String getCustomFunctionName()
	{
		return (String)getSectionValue("custom_function","name");
	}
	
	public String getWebhookId()
	{
		return (String)getSectionValue("webhook","id");
	}
	
	public String getWebhookName()
	{
		return (String)getSectionValue("webhook","name");
	}
	
	public JSONObject getCustomFunctionAction() 
	{
		return (JSONObject) getValue("custom_function");
	}
	
	public String getTimerActionName()
	{
		return (String)getSectionValue("timer_action","name");
	}
	
	public JSONObject getNegateAction()
	{
		return (JSONObject) getValue(WorkFlowConfig.ActionType.NEGATE.getActionAPIName());
	}
	
	/**
	 * The section key is supplied by the caller, so one accessor serves whichever
	 * notification-style action type is named.
	 */
	public WFNotificationBean getNotificationAction(String actionAPIName) 
	{
		return (WFNotificationBean) getValue(actionAPIName);
	}

	public void setNotificationAction(JSONObject notificationAction,String actionAPIName) 
	{
		setValue(actionAPIName, notificationAction);
	}

	public void setFieldUpdateActions(JSONArray fieldUpdates) {
		setValue(WorkFlowConfig.ActionType.FIELD_UPDATE.getActionAPIName(), fieldUpdates);
	}
	
	public JSONArray getFieldUpdateActions()
	{
		return (JSONArray) getValue(WorkFlowConfig.ActionType.FIELD_UPDATE.getActionAPIName());
	}
	
	public void setSubRules(JSONArray actionSubRules) 
	{
		setValue(WorkFlowConfig.ActionType.SUB_RULES.getActionAPIName(), actionSubRules);
	}
	
	public JSONArray getSubRules()
	{
		return (JSONArray) getValue(WorkFlowConfig.ActionType.SUB_RULES.getActionAPIName());
	}
	
	/**
	 * optBoolean gives false when the flag is missing, so an absent flag reads the same as an
	 * explicit false.
	 */
	public boolean getIsOverride()
	{
		return optBoolean("is_override");
	}
	
	public boolean getIsActive()
	{
		return optBoolean("is_active");
	}
	
	public boolean getIsReusabe() {
		return optBoolean("is_reusable");
	}
	
	public Integer getOrder() {
		return (Integer)getValue("order");
	}
	public void setOrder(Integer value) {
		setValue("order", value);
	}
	
	public void setSetSLAAction(JSONObject setSLAAction)
	{
		setValue(WorkFlowConfig.ActionType.SET_SLA.getActionAPIName(), setSLAAction);
	}
	
	public JSONObject getSetSLAAction()
	{
		return (JSONObject) getValue(WorkFlowConfig.ActionType.SET_SLA.getActionAPIName());
	}

	public void setSubActionType(String value) {
		setValue("sub_type", value);
	}

	public String getSubActionType() {
		return (String) getValue("sub_type");
	}
	
	public void setRuleId(Long value) {
		setValue("ruleid", value);
	}

	public JSONObject getSDPAction() {
		return (JSONObject) getValue("sdp_action");
	}

	public void setSDPAction(JSONObject sdpAction) {
		setValue("sdp_action", sdpAction);
	}
	
	/**
	 * Returns null when there is no created_by object or its id is 0; e.g. {"id":0} gives null and
	 * {"id":5} gives 5.
	 */
	public Long getCreatedByID()
	{
		EntityBeanObject beanObject=getEntityBeanObject("created_by");
		if(beanObject==null) {return null;}
		Long returnLong=beanObject.optLong("id");
		if(returnLong!=null && new Long(0).equals(returnLong))
		{
			returnLong=null;
		}
		return returnLong;
	}


	/**
	 * Applies the same zero-to-null rule to last_updated_by.
	 */
	public Long getLastUpdatedById()
	{
		EntityBeanObject beanObject=getEntityBeanObject("last_updated_by");
		if(beanObject==null) {return null;}
		Long returnLong=beanObject.optLong("id");
		if(returnLong!=null && new Long(0).equals(returnLong))
		{
			returnLong=null;
		}
		return returnLong;
	}

    /**
     * Reads the section stored under the NOTIFICATION action type's API name.
     */
    public WFNotificationBean getNotificationAction() {
        return (WFNotificationBean) getValue(WorkFlowConfig.ActionType.NOTIFICATION.getActionAPIName());
    }

	public void setNotificationAction(JSONObject notificationAction){
		setValue(WorkFlowConfig.ActionType.NOTIFICATION.getActionAPIName(),notificationAction);
	}
}
