/*
 * Reads and writes a life cycle definition stored as JSON: its id, flags, name, module, nodes,
 * transitions, UI attributes and request template links. The private getValue helper turns absent
 * keys and JSON null into Java null, and the typed getters build on it. Template association is
 * read, written or removed only when getLifeCycleModuleName resolves to "request", which may look
 * the name up from the module id through WorkFlowRuleUtil.
 */
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.workflow.lifecycle.LifeCycleConstants;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class LifeCycleBean extends DynamicEntityBean implements LifeCycleConstants{

    private static java.util.logging.Logger logger = java.util.logging.Logger.getLogger(LifeCycleBean.class.getName());

   /**
    * Returns null both for a missing key and for JSON null; has is checked first because get
    * throws on a missing key.
    */
   private Object getValue(String attributeName) {
        if(has(attributeName)) {
            if(!get(attributeName).equals(JSONObject.NULL)) { 
            	return opt(attributeName);
            }
        }
        return null;
    }
   private String getStringValue(String attributeName) {
        Object returnVal = getValue(attributeName);
        return returnVal != null ? returnVal.toString() : null;
    }
   private Long getLongValue(String attributeName) {
       Object value = getValue(attributeName);
       // Parses the value's text, so 12 or "12" both give 12, while a non-numeric value such as
       // "abc" throws NumberFormatException.
       return value != null ? new Long(value.toString()) : null;
   }
   private Boolean getBooleanValue(String attributeName) {
       // Never null, because optBoolean returns false for a missing or unparseable value.
       return this.optBoolean(attributeName);

   }
    public Long getReferEntityID(String attributeName) {

        EntityBeanObject beanObject = getEntityBeanObject(attributeName);
        if (beanObject == null) {
            return null;
        }
        Long returnLong = beanObject.optLong("id");
        // An id of 0, which optLong returns when the reference has no id, is reported as null.
        if(returnLong != null && new Long(0).equals(returnLong)){
            returnLong = null;
        }
        return returnLong;
    }
   public void setValue(String attributeName, Object value) {
   		put(attributeName, value);
   }

    @Override
    public void setDateTimeValue(String fieldName, Long val) {

        // A null time is stored as JSON null instead of being passed to the superclass.
        if (val == null) {

            put(fieldName, JSONObject.NULL);

        } else {

            super.setDateTimeValue(fieldName, val);

        }
    }
    
    public Long getLifeCycleID() {
        return getLongValue("id");
    }
    public void setLifeCycleID(Long lifeCycleID) {
     	put("id", lifeCycleID);
    }
    public Boolean getIsPublished() {
        return getBooleanValue("is_published");
    }
    public void setIsPublished(Boolean value) {
        setValue("is_published",value);
    }
    public Boolean getIsEnabled() {
        return getBooleanValue("is_enabled");
    }
    
    public void setIsEnabled(Boolean value) {
        setValue("is_enabled",value);
    }
    public String getLifeCycleName() {
        return getStringValue("name");
    }

    public JSONArray getTransitions() {
        return (JSONArray) getValue("transitions");
    }
    public JSONArray getNodes() {
        return (JSONArray) getValue("nodes");
    }
    public void setNodes(JSONArray nodes) {
        setValue("nodes",nodes);
    }

    public Boolean getHasDraft() { return getBooleanValue("has_draft"); }

    public void setHasDraft(Boolean value) { put("has_draft", value); }

    public void setTransitions(JSONArray transitions) {
    	setValue("transitions",transitions);
    }
    
    public String getLifeCycleModuleName() throws Exception {
    	JSONObject moduleObj = (JSONObject) getValue("module");
        // A module object that has a name is used as it is; otherwise its id is resolved to a
        // name, and getLong throws if the id is missing too.
        if(moduleObj != null){
        	if(moduleObj.has("name")){
        		return moduleObj.getString("name");
        	}else{
        		Long id = moduleObj.getLong("id");
        		return WorkFlowRuleUtil.getModuleName(id);
        	}
        }
    	return null;
    }
    public JSONObject getLifeCycleModule() {
    	return (JSONObject) getValue("module");
    }
    public JSONObject getUiAttributes() {
        return (JSONObject) getValue("ui_attributes");
    }
    
    public void setUiAttributesAsString(JSONObject value) {
    	if(value != null){
    		// A real object is stored as its JSON text, so {"x":1} becomes the string "{\"x\":1}";
    		// JSON null is stored unchanged, and a Java null leaves the key untouched.
    		if(!value.equals(NULL)) {
    			setValue("ui_attributes", value.toString());
    		}
			else {
				setValue("ui_attributes",value);
			}
    		}
    }
    public void setTemplateAssociation(JSONArray templates) throws Exception{
        // Only request life cycles carry templates; for any other module this call does nothing.
        if("request".equals(getLifeCycleModuleName())) {
            setValue("request_templates", templates);
        }
    }
    public JSONArray getTemplateAssociation() throws Exception {
        if("request".equals(getLifeCycleModuleName())) {
            return (JSONArray) getValue("request_templates");
        }
        return null;
    }

    public void removeTemplateAssociation() throws Exception{
        if("request".equals(getLifeCycleModuleName())) {
            super.remove("request_templates");
        }
    }
    
    public Long getLastUpdatedTime() {
    	return super.getDateTimeValue("last_updated_time");
    }
    public void setLastUpdatedTime(Long val) {
        setDateTimeValue("last_updated_time", val);
    }
    public ArrayList<Long> getNodeIds(){
    	JSONArray nodes = getNodes();
		ArrayList<Long> nodeIds = new ArrayList<>();
		if(nodes != null){
			for(int i=0 ; i<nodes.length() ; i++){
				// The array must already hold NodeBean instances, because the object from
				// getJSONObject is cast, not converted.
				NodeBean nBean = (NodeBean) nodes.getJSONObject(i);
				nodeIds.add(nBean.getId());
			}
		}
		return nodeIds;		
    }
    public ArrayList<Long> getNodeEntityIds(){
    	JSONArray nodes = getNodes();
		ArrayList<Long> nodeEntityIds = new ArrayList<>();
		if(nodes != null){
			for(int i=0 ; i<nodes.length() ; i++){
				NodeBean nBean = (NodeBean) nodes.getJSONObject(i);
				nodeEntityIds.add(nBean.getEntityID());
			}
		}
		return nodeEntityIds;
    }
    public ArrayList<Long> getTemplateIds() throws Exception{
    	JSONArray templates = getTemplateAssociation();
		ArrayList<Long>  templateIds = new ArrayList<>();
		if(templates != null){
			for(int i=0 ; i<templates.length(); i++){
				JSONObject temp = templates.getJSONObject(i);
				// getLong throws if a template entry has no id.
				templateIds.add(temp.getLong("id"));
			}		
		}
		return templateIds;

    }
}
