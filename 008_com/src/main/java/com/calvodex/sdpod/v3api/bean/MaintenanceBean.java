/*
 * Wraps a maintenance record held as a JSON key map, exposing id, subject, scheduler and state
 * through typed accessors. Private getValue treats an absent key and a JSON null alike, returning
 * Java null, and the typed getters parse that value's text form.
 */
package com.calvodex.sdpod.v3api.bean;

import org.json.JSONObject;

public class MaintenanceBean extends DynamicEntityBean {

	public MaintenanceBean() {
	}

	
	public Long getMaintenanceID() {
    	return getLongValue("id");
	}
	public void setMaintenanceID(Long maintenanceID) {
		put("id", maintenanceID);
	}

	
	
	public String getSubject() {
        return (String) getValue("subject");
    }

    public void setSubject(String str) {
        setValue("subject", str);
    }
    
    private Long getLongValue(String attributeName) {
        Object value = getValue(attributeName);
        if (value == null) {
            return null;
        } else {
            // The value is parsed from its text, so a stored 42 or "42" gives 42, while a
            // non-numeric string throws NumberFormatException.
            return new Long(value.toString());
        }
    }

    private Integer getIntegerValue(String attributeName) {
        Object value = getValue(attributeName);
        if (value == null) {
            return null;
        } else {
            return new Integer(value.toString());
        }
    }
    
    private Object getValue(String attributeName) {
        // The has check runs first, so get is only called on a key that exists.
        if (this.has(attributeName) && !(this.get(attributeName).equals(NULL))) {
            return opt(attributeName);
        }
        return null;
    }
    
    private void setValue(String attributeName, Object value) {
        if(value == null){
            // A null subject is stored as JSON null rather than dropping the key.
            this.put(attributeName, NULL);
        }else{
            this.put(attributeName, value);
        }         
    }
    
    
    public JSONObject getScheduler(){
		JSONObject scheduler =  optJSONObject("scheduler");		
		if (JSONObject.NULL.equals(scheduler)) {
			return null;
		}
		return scheduler;
	}

    public void setScheduler(JSONObject scheduler){
    	put("scheduler", scheduler);
	}
	
	public void setMaintenanceState(Integer enablestatus){
		put("maintenancestate", enablestatus);
	}
	
	public Integer getMaintenanceState(){
    	return getIntegerValue("maintenancestate");
	}

	
}
