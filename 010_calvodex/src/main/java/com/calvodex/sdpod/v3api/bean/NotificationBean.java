/*
 * Wraps a notification record held as JSON key/value pairs and exposes typed getters and setters
 * for its recipients, sender, sent time, subject, flags and related ids. Reads go through
 * getValue, which treats a missing key and the JSON null marker alike as null, and then convert or
 * cast the raw value. Writes mostly put the value as given. References to other entities, such as
 * sender and recipient, are written as objects built by EntityBeanUtil and read back through their
 * id field. The address-as-string getters write their formatted text into the bean before
 * returning it.
 */
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.notification.NotificationV3APIUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationBean extends DynamicEntityBean{
    /**
     * Used only by setReferEntityID, to report a reference object that could not be built.
     */
    private static Logger logger = Logger.getLogger(NotificationBean.class.getName());

    /**
     * Returns the stored object only when the key exists and is not the JSON null marker, so
     * callers get null in both cases. has() is checked first, so get() is only reached for a key
     * that is present.
     */
    private Object getValue(String attributeName)
    {
        if(this.has(attributeName) && !this.get(attributeName).equals(JSONObject.NULL))
        {
            return this.opt(attributeName);
        }
        return null;
    }





    /**
     * A null id writes the NULL marker, so the reference is explicitly cleared rather than left
     * stale. Otherwise the id is wrapped into an object for the named entity type. If building
     * that object throws, only the message is logged at SEVERE and the attribute keeps its
     * previous value.
     */
    private void setReferEntityID(String attributeName, String entity, Long id)
    {
        if(id == null)
        {
            this.put(attributeName,NULL);
        }
        else
        {
            try {
                this.put(attributeName, EntityBeanUtil.getTempObject(entity,id));
            } catch (Exception e) {
                logger.log(Level.SEVERE,e.getMessage());

            }
        }
    }

    /**
     * Reads the reference through getEntityBeanObject and returns its id field. An id of 0 is
     * reported as null, so callers can treat 0 and no reference the same way.
     */
    public Long getReferEntityID(String attributeName)
    {
        EntityBeanObject beanObject = getEntityBeanObject(attributeName);
        if(beanObject == null)
        {
            return null;
        }
        else
        {
            Long returnLong = beanObject.optLong("id");
            if(returnLong != null && new Long(0L).equals(returnLong))
            {
                returnLong = null;
            }
            return returnLong;
        }
    }

    public void setValue(String attributeName, Object value)
    {
        this.put(attributeName,value);
    }


    @Override
    public void setDateTimeValue(String fieldName, Long val)
    {
        // A null time is stored as the JSON null marker here instead of being passed to the parent
        // implementation, which lets callers clear sent_time.
        if(val == null)
        {
            this.put(fieldName,JSONObject.NULL);
        }
        else
        {
            super.setDateTimeValue(fieldName,val);
        }

    }

    public void setSentTime(Long sentTime)
    {
        setDateTimeValue("sent_time",sentTime);
    }


    private Long getLongValue(String attributeName)
    {
        Object value = getValue(attributeName);
        // Parses the value's text form, so an Integer 42 and the string "42" both give 42L. A
        // non-numeric value throws NumberFormatException.
        return  value != null ? new Long(value.toString()) : null;
    }

    private String getStringValue(String attributeName)
    {
        Object returnVal = getValue(attributeName);
        return returnVal != null? returnVal.toString() : null;
    }

    private Boolean getBooleanValue(String attributeName)
    {
        return this.optBoolean(attributeName);
    }

    public Long getSentTimeAsLongValue()
    {
        // sent_time is expected to be an object carrying value and display_value keys. The cast
        // fails with ClassCastException for any other non-null type, and a missing value key gives
        // null.
        JSONObject sentTimeJson = (JSONObject)getValue("sent_time");
        if (sentTimeJson != null && sentTimeJson.has("value"))
        {
           return sentTimeJson.optLong("value");

        }
        return null;
    }

    public String getSentTimeDisplayValue()
    {
        JSONObject sentTimeJson = (JSONObject)getValue("sent_time");
        if (sentTimeJson != null && sentTimeJson.has("display_value"))
        {
            return sentTimeJson.optString("display_value");

        }
        return null;
    }


    public Long getSenderID()
    {
        JSONObject senderObj = (JSONObject) getValue("sender");
        // Returns null when there is no sender object or it lacks an id. Unlike getReferEntityID,
        // a stored id of 0 is returned as 0.
        if(senderObj != null && senderObj.has("id"))
        {
            return senderObj.optLong("id");
        }
        return null;
    }


    public Long getRecipientID()
    {
        // Same lookup as getSenderID, applied to the recipient object.
        JSONObject recipientObj = (JSONObject) getValue("recipient");
        if(recipientObj != null && recipientObj.has("id"))
        {
            return recipientObj.optLong("id");
        }
        return null;
    }

    public void setSenderID(Long userId)
    {
        setReferEntityID("sender","user",userId);
    }

    public void setRecipientID(Long userId)
    {
        setReferEntityID("recipient","user",userId);
    }

    public Long getMergedWOID()
    {
         return getLongValue("merged_request_id");
    }



    public void setMergedWOID(Long mergedWOID)
    {
        // Stores the raw Long. getMergedWOID reads it back through getLongValue, which also
        // accepts a numeric string.
        this.put("merged_request_id",mergedWOID);
    }


    public Long getNotificationID()
    {
        return getLongValue("id");
    }

    public void setNotificationID(Long notifyID)
    {
        this.put("id",notifyID);
    }

    public JSONArray getEmailCC() throws Exception {
        // The cast requires the stored cc value to be a JSONArray. An absent or null-marked cc
        // gives null.
        return (JSONArray) getValue("cc");
    }


    public void setEmailCC(JSONArray emailCC) throws Exception {
        setValue("cc",emailCC);
    }


    public JSONArray getEmailBCC() throws Exception {
        return (JSONArray) getValue("bcc");
    }


    public void setEmailBCC(JSONArray emailBCC) throws Exception {
        setValue("bcc",emailBCC);
    }


    public JSONArray getEmailTO() throws Exception {
        return (JSONArray) getValue("to");
    }


    public void setEmailTO(JSONArray emailTO) throws Exception {
        setValue("to",emailTO);
    }


    public String getMode() throws Exception {
        // The cast requires mode to be stored as a String, unlike the getStringValue getters
        // below, which accept any type through toString.
        return (String) getValue("mode");
    }


    public void setMode(String mode) throws Exception {
         setValue("mode",mode);
    }


    public String getDescription() {
        return getStringValue("description");
    }


    public void setDescription(String description) {
        setValue("description",description);
    }


    public String getMessageID() {
        return getStringValue("message_id");
    }


    public void setMessageID(String messageID) {
        setValue("message_id",messageID);
    }


    public String getNotificationType() {
        return getStringValue("type");
    }


    public void setNotificationType(String type) {
        setValue("type",type);
    }


    public String getContentType() {
        return getStringValue("content_type");
    }


    public void setContentType(String contentType) {
        setValue("content_type",contentType);
    }


    public String getSubject() {
        return getStringValue("subject");
    }


    public void setSubject(String subject) {
        setValue("subject",subject);
    }

    public void setNotificationHistory(JSONObject historyJson) throws Exception{
        setValue("notification_history",historyJson);
    }




    public String getEmailTOAsString() throws Exception {
        // Formats the TO array, stores the text under to_string in this bean and returns it read
        // back as a string. The bean therefore keeps a to_string key after the call. The CC and
        // BCC variants below follow the same pattern with their own keys.
        setValue("to_string",NotificationV3APIUtil.getInstance().toCCAddressFormatter(getEmailTO()));
        return getStringValue("to_string");
    }


    public String getEmailCCAsString() throws Exception {
       setValue("cc_string",NotificationV3APIUtil.getInstance().toCCAddressFormatter(getEmailCC()));
       return getStringValue("cc_string");


    }


    public String getEmailBCCAsString() throws Exception {
        setValue("bcc_string",NotificationV3APIUtil.getInstance().toCCAddressFormatter(getEmailBCC()));
        return getStringValue("bcc_string");
    }

    public JSONArray getAttachments() throws Exception{
        return (JSONArray) getValue("attachments");
    }

    public void setAttachments(JSONArray attachArray) throws Exception{
        setValue("attachments",attachArray);
    }

    public boolean getIsDraft() throws Exception{
        // Returns a primitive boolean built from the is_draft entry.
        return getBooleanValue("is_draft");
    }

    public void setIsSystemNotification(Boolean isSystemNotification)
    {
        setValue("is_system_notification",isSystemNotification);
    }

    public Boolean getIsSystemNotification()
    {
        return getBooleanValue("is_system_notification");
    }

    public Long getRecommendTemplateId()throws Exception{
        // Template references are read as entity objects, so a missing reference or an id of 0
        // gives null.
        return getReferEntityID("recommend_template");
    }
    public Long getZiaRecommendTemplateId()throws Exception{
        return getReferEntityID("zia_recommend_template");
    }


    public void setIsDraft(Boolean is_draft) {
        setValue("is_draft",is_draft);
    }

    public void setIsPublic(Boolean isPublic) {
        setValue("is_public",isPublic);
    }

    public Boolean getIsPublic()
    {
        return getBooleanValue("is_public");
    }

    public Boolean getIsBCCReply()
    {
        return getBooleanValue("is_bcc_reply");
    }

    public void setIsBCCReply(Boolean isBCCReply)
    {
        setValue("is_bcc_reply",isBCCReply);
    }

}
