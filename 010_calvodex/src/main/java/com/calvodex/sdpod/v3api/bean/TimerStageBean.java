/*
 * Holds one timer stage as JSON keys: its action list, its during and after rule arrays, and two
 * nested sections, initial_delay_configuration and repeat_configuration. Whole sections and arrays
 * are replaced through setValue. Single settings inside a section are written through
 * setSectionValue and read through getSectionValue, which reports blank or null-marked entries as
 * null. Because the whole-section setters replace the stored object, calling setInitialDelayConfig
 * or setRepeatConfig after the per-key setters discards what those setters wrote.
 */
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.workflow.WorkFlowConstants;

import org.json.JSONArray;
import org.json.JSONObject;

public class TimerStageBean extends DynamicEntityBean implements WorkFlowConstants {

    /**
     * has() guards get(), so a missing key gives null rather than reaching get().
     */
    private Object getValue(String attributeName)
    {
        if(this.has(attributeName) && !this.get(attributeName).equals(JSONObject.NULL))
        {
            return this.opt(attributeName);
        }
        return null;
    }



    public void setValue(String attributeName, Object value)
    {
        this.put(attributeName,value);
    }



    /**
     * Returns null when the section is absent, or when the entry is missing, is the NULL marker,
     * or is blank after trimming. Otherwise it returns the raw stored object, which the typed
     * getters cast.
     */
    private Object getSectionValue(String sectionName,String attrName)
    {
        JSONObject sectionObj = (JSONObject)getValue(sectionName);
        if(sectionObj == null)
        {
            return null;
        }
        if(sectionObj.has(attrName) && !sectionObj.get(attrName).equals(NULL) && !"".equals(sectionObj.optString(attrName).trim()))
        {
            return sectionObj.opt(attrName);
        }
        return null;
    }

    /**
     * Creates the section only when there is a value to write. Null or whitespace-only values
     * become the NULL marker inside the section. The section is put back after editing so that a
     * newly created object is stored.
     */
    private void setSectionValue(String sectionName,String attributeName, Object value)
    {
        JSONObject sectionObj = (JSONObject) getValue(sectionName);
        if(sectionObj == null)
        {
            if(value == null)
            {
                return;
            }
            else
            {
                sectionObj = new JSONObject();
            }
        }
        if(value != null && !"".equals(value.toString().trim()))
        {
            sectionObj.put(attributeName,value);
        }
        else
        {
            sectionObj.put(attributeName,NULL);
        }
        setValue(sectionName,sectionObj);
    }

    public JSONArray getActions() {
        return  (JSONArray) getValue("actions");
    }


    public void setActions(JSONArray value) {
        setValue("actions",value);
    }

    public JSONArray getDuringRules() {
        return (JSONArray) getValue("during_rules");
    }

    public void setDuringRules(JSONArray value) {
        setValue("during_rules",value);
    }


    public JSONArray getAfterRules() {
        return (JSONArray) getValue("after_rules");
    }

    public void setAfterRules(JSONArray value) {
        setValue("after_rules",value);
    }


    public void setInitialDelayConfig(JSONObject value) {
        // Replaces the whole section, dropping any per-key values set earlier.
        setValue("initial_delay_configuration",value);

    }

    public JSONObject getInitialDelayConfig() {
        return (JSONObject) getValue("initial_delay_configuration");
    }
    public void setInitialDelayType(String value) {
        // Writing a blank type stores NULL, and getInitialDelayType then reads it back as null.
        setSectionValue("initial_delay_configuration","type",value);
    }

    public String getInitialDelayType() {
        return (String) getSectionValue("initial_delay_configuration","type");
    }

    public String getInitialDelayField() {
        return (String) getSectionValue("initial_delay_configuration","field");
    }

    public void setInitialDelayField(String value) {
        setSectionValue("initial_delay_configuration","field",value);
    }

    public String getInitialDelayRelativeField() {
        return (String) getSectionValue("initial_delay_configuration","relative_field");
    }

    public void setInitialDelayRelativeField(String value) {
        setSectionValue("initial_delay_configuration","relative_field",value);
    }

    public void setInitialDelayTimeInterval(JSONObject value) {
        setSectionValue("initial_delay_configuration","time_interval",value);
    }

    public JSONObject getInitialDelayTimeInterval() {
        return (JSONObject) getSectionValue("initial_delay_configuration","time_interval");
    }

    public Integer getInitialDelayPercentageVal() {
        // The cast requires the stored percentage to be an Integer. A number held as another type,
        // such as Long, raises ClassCastException.
        return (Integer) getSectionValue("initial_delay_configuration","percentage");
    }

    public void setInitialDelayPercetVal(Integer value) {
        setSectionValue("initial_delay_configuration","percentage",value);
    }


    public void setRepeatConfig(JSONObject value) {
        // Replaces the whole repeat section, including any time interval or execution count set
        // through the per-key setters.
        setValue("repeat_configuration",value);
    }


    public JSONObject getRepeatconfig() {
        return (JSONObject) getValue("repeat_configuration");
    }

    public void setRepeatTimeInterval(JSONObject value) {
        setSectionValue("repeat_configuration","time_interval",value);
    }

    public JSONObject getRepeatTimeInterval() {
        // Returns null for a missing or null-marked interval; otherwise the stored value must be a
        // JSONObject for the cast to succeed.
        return (JSONObject) getSectionValue("repeat_configuration","time_interval");
    }

    public Integer getRepeatExecutionNumber() {
        // The same Integer cast rule applies here as in the percentage getter.
        return (Integer) getSectionValue("repeat_configuration","end_after_execution");
    }

    public void setRepeatExecutionNumber(Integer value) {
        // A null count sets the entry to NULL when the section exists, and does nothing otherwise.
        setSectionValue("repeat_configuration","end_after_execution",value);
    }

}
