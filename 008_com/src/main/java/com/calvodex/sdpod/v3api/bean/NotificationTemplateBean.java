/*
 * Exposes a notification template's JSON fields by key. Setters write straight to the bean, and
 * getters read through getValue, which treats absent keys and JSON null as null.
 */
package com.calvodex.sdpod.v3api.bean;

import org.json.JSONObject;

public class NotificationTemplateBean extends EntityBeanObject
{
    private static java.util.logging.Logger logger = java.util.logging.Logger.getLogger(NotificationTemplateBean.class.getName());

     private Object getValue(String attributeName) {
        if(has(attributeName)) {
            if(!get(attributeName).equals(JSONObject.NULL)) {
                return opt(attributeName);
            }
        }
        return null;
    }
    private String getStringValue(String attributeName) {
        // Converts any stored value to text, so a stored number 5 reads as "5".
        Object returnVal = getValue(attributeName);
        return returnVal != null ? returnVal.toString() : null;
    }
    public String getName() {
        return getStringValue("name");
    }
    public String getSubject(){
        // Unlike the getters that use getStringValue, this one casts, so a non-string subject
        // throws ClassCastException.
        return (String) getValue("subject");
    }
    public String getContent(){
        return (String) getValue("content");
    }
   
    public String getDisplayName(){
        return getStringValue("display_name");
    }
    public void setDisplayName(String displayName){
        this.put("display_name",displayName);
    }

    public String getNotificationType( ) {
        return getStringValue("type");
    }

    public void setNotificationType(String notifType){
        this.put("type",notifType);
    }

    public String getModuleName( ) {
        return getStringValue("module");
    }

    public void setModuleName(String module){
        this.put("module",module);
    }
    public void setModeValue(String mode) {
        this.put("mode",mode);
    }
    public String getModeValue() {
        return getStringValue("mode");
    }

}
