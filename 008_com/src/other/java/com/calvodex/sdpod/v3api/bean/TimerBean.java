package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.workflow.WorkFlowConstants;

import org.json.JSONArray;
import org.json.JSONObject;

public class TimerBean extends DynamicEntityBean implements WorkFlowConstants {

    /**
     * A missing key and JSONObject.NULL both give null.
     */
    private Object getValue(String attributeName) {
        if (this.has(attributeName) && !(this.get(attributeName).equals(JSONObject.NULL))) {
            return opt(attributeName);
        }
        return null;
    }

    /**
     * Use this method to set value for general attribute
     * 
     * @param attributeName
     * @param value
     */
    public void setValue(String attributeName, Object value) {
        this.put(attributeName, value);
    }

    public JSONObject getModule() {
        // Throws ClassCastException if module holds anything other than a JSONObject.
        return (JSONObject) getValue("module");
    }

    public void setModule(JSONObject value) {
        setValue("module", value);
    }

    public JSONArray getInitiationCriteria() {
        return (JSONArray) getValue("initiation_criteria");
    }

    /**
     * To set values for sub-section
     * 
     * @param sectionName
     * @param attributeName
     * @param value
     */
    public void setSectionValue(String sectionName, String attributeName, Object value) {
        // A section is created only when a non-null value is set, so writing null into an absent
        // section does nothing. Blank or whitespace-only values are stored as NULL, and the whole
        // section object is put back.
        JSONObject sectionObj = (JSONObject) getValue(sectionName);
        if (sectionObj == null) {
            if (value == null) {
                return;
            }
            sectionObj = new JSONObject();
        }
        if (value == null || "".equals(value.toString().trim())) {
            sectionObj.put(attributeName, NULL);
        } else {
            sectionObj.put(attributeName, value);
        }
        setValue(sectionName, sectionObj);
    }

    /**
     * To get value of an attribute from a sub section
     * 
     * @param sectionName
     * @param attrName
     * @return the value, or null if it is missing, null or blank
     */
    public Object getSectionValue(String sectionName, String attrName) {
        // Returns null for a missing section, a missing key, NULL, or text that trims to empty,
        // such as "  ".
        JSONObject sectionObj = (JSONObject) getValue(sectionName);
        if (sectionObj == null) {
            return null;
        }
        if (!sectionObj.has(attrName) || sectionObj.get(attrName).equals(NULL) || "".equals(sectionObj.optString(attrName).trim())) {
            return null;
        }
        return sectionObj.opt(attrName);
    }

    public Boolean isSimpleTimer() {
        return optBoolean("is_simple_timer");
    }
}
