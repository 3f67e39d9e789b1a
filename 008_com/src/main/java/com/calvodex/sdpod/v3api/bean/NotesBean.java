/*
 * Represents a note as JSON, and the public constants name its keys. Plain values pass through
 * getValue and setValue. The added-by and last-updated-by users are stored as reference objects
 * built by EntityBeanUtil and read back as ids through getReferEntityID. The flag getters return
 * primitives that read false when their key is absent.
 */
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;

import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotesBean  extends DynamicEntityBean {
    private static java.util.logging.Logger logger = java.util.logging.Logger.getLogger(NotesBean.class.getName());
    public static final String DESCRIPTION                              =   "description";
    public static final String ADDED_BY                                 =   "added_by";
    public static final String HAS_ATTACHMENTS                          =   "has_attachments";
    public static final String ID                                       =   "id";
    public static final String LAST_UPDATED_BY                          =   "last_updated_by";
    public static final String IMAGES                                   =   "images";
    public static final String ATTACHMENTS                              =   "attachments";
    public static final String MENTION_TYPE                             =   "mention_type";
    public static final String ADD_TO_LINKED_REQUESTS                   =   "add_to_linked_requests";
    public static final String SHOW_TO_REQUESTER                        =   "show_to_requester";
    public static final String MARK_FIRST_RESPONSE                      =   "mark_first_reponse";
    public static final String NOTIFY_TECHNICIAN                        =   "notify_technician";
    public static final int MAX_LENGTH_EXCEEDED                         =   10001;

   /**
    * Absent keys and JSON null both give null; has is checked first because get throws on a
    * missing key.
    */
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
    private String getStringValue(String attributeName) {
        Object returnVal = getValue(attributeName);
        return returnVal != null ? returnVal.toString() : null;
    }
    private Long getLongValue(String attributeName) {
        Object value = getValue(attributeName);
        // Parses the value's text, so a non-numeric value throws NumberFormatException.
        return value != null ? new Long(value.toString()) : null;
    }
    private Boolean getBooleanValue(String attributeName) {
        // Never null, because optBoolean returns false for a missing or unparseable value, which
        // lets the boolean getters below unbox it directly.
        return this.optBoolean(attributeName);

    }
    public Long getReferEntityID(String attributeName) {

        EntityBeanObject beanObject = getEntityBeanObject(attributeName);
        if (beanObject == null) {
            return null;
        }
        Long returnLong = beanObject.optLong("id");
        // The reference's optLong yields 0 when it has no id, and that 0 becomes null, so callers
        // see no user rather than user 0.
        if(returnLong != null && new Long(0).equals(returnLong)){
            returnLong = null;
        }
        return returnLong;
    }
    private void setReferEntityID(String attributeName, String entity, Long id) {
        // A null id stores JSON null; otherwise a temporary reference object is built for the
        // given entity, for example a user with id 5.
        if (id == null) {
            put(attributeName, NULL);
        } else {
            try {
                put(attributeName, EntityBeanUtil.getTempObject(entity, id));
            } catch (Exception ex) {
                logger.log(Level.SEVERE, ex.getMessage());
            }
        }
    }
    public String getDescription()
    {
        // A non-string description comes back as its text, because getStringValue converts with
        // toString.
        return (String) getStringValue(DESCRIPTION);
    }
    public void setDescription(String description) {
        setValue(DESCRIPTION,description);
    }

    public boolean getHasAttachments()
    {
        return (boolean) getBooleanValue(HAS_ATTACHMENTS);
    }
    public void setHasAttachments(Boolean hasAttachments) {
        setValue(HAS_ATTACHMENTS,hasAttachments);
    }

    public boolean getMarkFirstResponse(){
        return (boolean) getBooleanValue(MARK_FIRST_RESPONSE);
    }

    public void setMarkFirstResponse(Boolean markFirstResponse) {
        setValue(MARK_FIRST_RESPONSE,markFirstResponse);
    }

    public boolean getNotifyTechnician(){
        return (boolean) getBooleanValue(NOTIFY_TECHNICIAN);
    }

    public void setNotifyTechnician(Boolean notifyTechnician) {
        setValue(NOTIFY_TECHNICIAN,notifyTechnician);
    }

    public Long getAddedBy() {
        return getReferEntityID(ADDED_BY);
    }

    /**
     * Stores the id as a user reference object, which getAddedBy reads back as an id.
     */
    public void setAddedBy(Long userId) {
        setReferEntityID(ADDED_BY, "user", userId);
    }

    public Long getLastUpdatedBy() {
        return getReferEntityID(LAST_UPDATED_BY);
    }

    public void setLastUpdatedBy(Long userId) {
        setReferEntityID(LAST_UPDATED_BY, "user", userId);
    }
    public JSONArray getImages() {
        return (JSONArray) getValue(IMAGES);
    }
    public void setImages(JSONArray value) {
        // The array is not stored directly: it is wrapped as {"description": value}, and that
        // object goes under the images key.
        JSONObject inlineJson = new JSONObject();
        inlineJson.put("description",value);
        setValue(IMAGES,inlineJson);
    }
    
    public JSONArray getAttachments() {
        return (JSONArray) getValue(ATTACHMENTS);
    }
    public void setAttachments(JSONArray attachments) {
        setValue(ATTACHMENTS,attachments);
    }

    /**
     * Public here means the show_to_requester key.
     */
    public boolean isPublic() {
        return (boolean) getBooleanValue(SHOW_TO_REQUESTER);
    }
    public void setIsPublic(Boolean isPublic) {
        setValue(SHOW_TO_REQUESTER,isPublic);
    }
    public boolean getAddToLinkedRequests() {
        return (boolean) getBooleanValue(ADD_TO_LINKED_REQUESTS);
    }
    public void setAddToLinkedRequests(Boolean isPublic) {
        setValue(ADD_TO_LINKED_REQUESTS,isPublic);
    }
}
