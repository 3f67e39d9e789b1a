/*
 * Extends Entity with settings metadata read from the entity JSON: a "table.column" mapping split
 * into table and key column names, and an optional array of settings names.
 */
package com.calvodex.sdpod.v3api.entity;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SettingsEntity extends Entity {
    private JSONArray settingsName = null;
    private String keyColumnName = null;
    private String settingsTableName = null;

    public SettingsEntity(String name,String path,String personalityPath,String personalityClass,List<String> listenerClasses,JSONObject entityJSON){
        super(name,path,personalityPath,personalityClass,listenerClasses);
        String keyValue = entityJSON.optString("settings_relational_mapping");
        // Only a non-empty mapping is split, at its first dot: "a.b.c" gives table "a" and key
        // column "b.c"; otherwise both names stay null.
        if(keyValue!= null && keyValue.length() > 0){
            int indexOfDot = keyValue.indexOf('.');
            settingsTableName = keyValue.substring(0,indexOfDot);
            keyColumnName = keyValue.substring(indexOfDot+1);
        }
        if(entityJSON.has("settings_name")) {
            settingsName =  entityJSON.getJSONArray("settings_name");
        }
    }

    public JSONArray getSettingsName() {
        return settingsName;
    }

    public String getSettingsTableName() {
        return settingsTableName;
    }

    public String getKeyColumnName() {
        return keyColumnName;
    }
}
