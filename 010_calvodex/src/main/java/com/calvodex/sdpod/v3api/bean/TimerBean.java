/*
 * Holds a workflow timer definition as JSON keys, with typed accessors for the module, the
 * extended module, and the initiation and abort criteria. A helper pair reads and writes keys
 * nested inside a section object. Top-level reads treat missing keys and the JSON null marker as
 * null. Section writes create the section object on demand and store blank values as the NULL
 * marker.
 */
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.workflow.WorkFlowConstants;

import org.json.JSONArray;
import org.json.JSONObject;

public class TimerBean extends DynamicEntityBean implements WorkFlowConstants {
    /**
     * has() is checked before get(), so get() is only reached for a key that is present.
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

    public JSONObject getModule()
    {
        return (JSONObject) getValue("module");
    }

    public void setModule(JSONObject value)
    {
        setValue("module",value);
    }


    public JSONObject getExtendedModule()
    {
        return (JSONObject) getValue("extended_module");
    }

    public void setExtendedModule(JSONObject value)
    {
        setValue("extended_module",value);
    }


    public JSONArray getInitiationCriteria()
    {
        return (JSONArray) getValue("initiation_criteria");
    }

    /**
     * A null value with no existing section does nothing, so clearing a value never creates an
     * empty section. Otherwise a null or whitespace-only value is stored as NULL; for example,
     * setting "a" to "  " on a missing section creates {"a": NULL}. The section is put back so
     * that a newly created object is attached.
     */
    public void setSectionValue(String sectionName,String attributeName, Object value)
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

    public Object getSectionValue(String sectionName,String attrName)
    {
        JSONObject sectionObj = (JSONObject)getValue(sectionName);
        if(sectionObj == null)
        {
            return null;
        }
        // Returns null for a missing key, for the NULL marker, or for a value whose string form is
        // blank after trimming.
        if(sectionObj.has(attrName) && !sectionObj.get(attrName).equals(NULL) && !"".equals(sectionObj.optString(attrName).trim()))
        {
            return sectionObj.opt(attrName);
        }
        return null;
    }

    public Boolean isSimpleTimer() {
        return optBoolean("is_simple_timer");
    }

    public JSONArray getAbortCriteria() {
         return (JSONArray) getValue("abort_criteria");
    }

}
