/*
 * Wraps a timer stage's JSON as typed getters and setters: top-level keys hold the during and
 * after rule arrays and two nested sections, initial_delay_configuration and repeat_configuration.
 * The section fields are read and written through shared section helpers. Reads treat a missing
 * key, the JSON null marker or a blank string as null. Writes store a blank or null value as the
 * null marker and then put the whole section back on the bean.
 */
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.workflow.WorkFlowConstants;

import org.json.JSONArray;
import org.json.JSONObject;

public class TimerStageBean extends DynamicEntityBean implements WorkFlowConstants {

    /**
     * Treats an absent key and an explicit JSONObject.NULL the same way, returning Java null for
     * both, so callers need only one null check.
     */
    private Object getValue(String attributeName) {
        return (has(attributeName) && !get(attributeName).equals(JSONObject.NULL)) ? opt(attributeName) : null;
    } 

    public void setValue(String attributeName, Object value) {
        put(attributeName, value);
    }

    /**
     * Returns null when the section or attribute is missing, when it holds the null marker, or
     * when its string form trims to empty. The section must be a JSONObject, or the cast fails.
     */
    private Object getSectionValue(String sectionName, String attrName){
        JSONObject sectionObj = (JSONObject)getValue(sectionName);
        if(sectionObj == null){
            return null;
        }
        return (sectionObj.has(attrName) && (!sectionObj.get(attrName).equals(NULL) && !"".equals(sectionObj.optString(attrName).trim()))) ? sectionObj.opt(attrName) : null;
    }

    /**
     * A null value on a missing section does nothing, so clearing a field never creates an empty
     * section. Otherwise a new section is built if none exists. For example, setting type to "  "
     * stores the null marker, and getInitialDelayType then returns null.
     */
    private void setSectionValue(String sectionName, String attributeName, Object value){
        JSONObject sectionObj = (JSONObject)getValue(sectionName);
        if(sectionObj == null){
            if(value == null){
                return ;
            }
            sectionObj = new JSONObject();
        }
        if(value != null && !"".equals(value.toString().trim())){
            sectionObj.put(attributeName, value);
        }
        else{
            sectionObj.put(attributeName, NULL);
        }
        // Putting the section back is what attaches a newly created object to the bean; an
        // existing section is put again as the same object.
        setValue(sectionName, sectionObj);
    }

    public JSONArray getDuringRules() {
        return (JSONArray) getValue("during_rules");
    }
    public void setDuringRules(JSONArray value) {
        setValue("during_rules", value);
    }
    public JSONArray getAfterRules() {
        return (JSONArray) getValue("after_rules");
    }
    public void setAfterRules(JSONArray value) {
        setValue("after_rules", value);
    }
    public void setInitialDelayConfig(JSONObject value) {
        setValue("initial_delay_configuration", value);
    }
    public JSONObject getInitialDelayConfig(){
        return (JSONObject)getValue("initial_delay_configuration");
    }
    public void setInitialDelayType(String value) {
        setSectionValue("initial_delay_configuration", "type", value);
    }
    public String getInitialDelayType() {
        return (String) getSectionValue("initial_delay_configuration", "type");
    }
    public String getInitialDelayField() {
        return (String) getSectionValue("initial_delay_configuration", "field");
    }
    public void setInitialDelayField(String value) {
        setSectionValue("initial_delay_configuration", "field", value);
    }
    public String getInitialDelayRelativeField() {
        return (String) getSectionValue("initial_delay_configuration", "relative_field");
    }
    public void setInitialDelayRelativeField(String value) {
        setSectionValue("initial_delay_configuration", "relative_field", value);
    }
    public void setInitialDelayTimeInterval(JSONObject value) {
        setSectionValue("initial_delay_configuration", "time_interval", value);
    }
    public JSONObject getInitialDelayTimeInterval() {
        return (JSONObject) getSectionValue("initial_delay_configuration", "time_interval");
    }

    /**
     * This cast succeeds only if the stored percentage is an Integer.
     */
    public Integer getInitialDelayPercentageVal(){
        return (Integer)getSectionValue("initial_delay_configuration", "percentage");
    }

    public void setInitialDelayPercetVal(Integer value){
        setSectionValue("initial_delay_configuration", "percentage", value);
    }

    
    public void setRepeatConfig(JSONObject value) {
        setValue("repeat_configuration", value);
    }

    public JSONObject getRepeatconfig(){
        return (JSONObject)getValue("repeat_configuration");
    }

    public void setRepeatTimeInterval(JSONObject value){
        setSectionValue("repeat_configuration", "time_interval", value);
    }

    public JSONObject getRepeatTimeInterval(){
        return (JSONObject)getSectionValue("repeat_configuration", "time_interval");
    }

    /**
     * A blank or null-marked count returns null here, not zero.
     */
    public Integer getRepeatExecutionNumber(){
        return (Integer)getSectionValue("repeat_configuration", "end_after_execution");
    }

    public void setRepeatExecutionNumber(Integer value){
        setSectionValue("repeat_configuration", "end_after_execution", value);
    }

}
