/*
 * Wraps a sent notification held as JSON: sender, sent time, recipients, subject, body and message
 * details. Typed getters read through getValue, which treats absent keys and JSON null alike as
 * null. NotificationV3APIUtil turns the TO and CC recipient arrays into display strings the first
 * time they are asked for, and those strings are kept under to_string and cc_string, so later
 * reads come from those keys.
 */
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.notification.NotificationV3APIUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationBean extends DynamicEntityBean {

    private static java.util.logging.Logger logger = java.util.logging.Logger.getLogger(NotificationBean.class.getName());

    private Object getValue(String attributeName) {
        if(has(attributeName)) {
            if(!get(attributeName).equals(JSONObject.NULL)) {
                return opt(attributeName);
            }
        }
        return null;
    }
    public void setValue(String attributeName, Object value) {
        put(attributeName, value);
    }
    private Long getLongValue(String attributeName) {
        Object value = getValue(attributeName);
        // Parses the value's text, so a non-numeric id throws NumberFormatException.
        return value != null ? new Long(value.toString()) : null;
    }
    private String getStringValue(String attributeName) {
        Object returnVal = getValue(attributeName);
        return returnVal != null ? returnVal.toString() : null;
    }
    public Long getSentTimeAsLongValue(){
        // sent_time must be present as an object that holds the time under value; null comes back
        // only when that value key is missing, and optLong gives 0 if value is not numeric.
        JSONObject sentTimeJson = (JSONObject) getValue("sent_time");
        if( sentTimeJson.has("value") ) {
            return sentTimeJson.optLong("value");
        }
        return null;
    }
    public Long getSenderID(){
        // The same applies to sender: the object must be present, and null comes back only when it
        // has no id.
        JSONObject senderObj = (JSONObject) getValue("sender");
        if( senderObj.has("id") ){
            return  senderObj.optLong("id");
        }
        return null;
    }

    public Long getChildWOID(){
        return getLongValue("child_workorder_id");
    }

    public Long getNotificationID(){
        return getLongValue("id");
    }

    public void setNotificationID(Long notifyID){
        this.put("id",notifyID);
    }
    public JSONArray getEmailCC() throws Exception{
        return (JSONArray) getValue("cc");
    }

    public void setEmailCC(JSONArray emailCC) throws Exception{
        this.setValue("cc",emailCC);
    }

    public JSONArray getEmailTO() throws Exception {
        return (JSONArray) getValue("to");
    }

    public void setEmailTO(JSONArray emailTO) throws Exception {
        this.setValue("to",emailTO);
    }

    public String getDescription(){
        return getStringValue("description");
    }

    public void setDescription(String description){
        this.setValue("description",description);
    }

    public String getMessageID(){
        return getStringValue("message_id");
    }

    public void setMessageID(String messageID){
        this.setValue("message_id",messageID);
    }

    public String getNotificationType( ) {
        return getStringValue("type");
    }

    public void setNotificationType(String type){
        this.setValue("type",type);
    }
    public String getContentType() {
        return getStringValue("content_type");
    }
    public void setContentType(String contentType){
        this.setValue("content_type",contentType);
    }

    public String getSubject(){
        return getStringValue("subject");
    }

    public void setSubject(String subject){
        this.setValue("subject",subject);
    }

    public void setNotificationHistory(JSONObject historyJson) throws Exception{
        this.setValue("notification_history",historyJson);
    }

    public String getEmailTOAsString() throws Exception{

        // The formatted string is built only while to_string is absent, and it is then stored, so
        // a later setEmailTO does not change what this returns; set the recipients before the
        // first call.
        if( !has("to_string") ){
            setValue("to_string", NotificationV3APIUtil.getInstance().toCCAddressFormatter(getEmailTO()));
        }
        return getStringValue("to_string");
    }
    public String getEmailCCAsString() throws Exception{
        // CC follows the same compute-once rule under cc_string.
        if( !has("cc_string") ) {
            setValue("cc_string",NotificationV3APIUtil.getInstance().toCCAddressFormatter(getEmailCC()));
        }
        return getStringValue("cc_string");
    }

    public JSONArray getAttachments() throws Exception{
        return (JSONArray) getValue("attachments");
    }
}
