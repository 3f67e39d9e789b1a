/*
 * Collects the outcome messages for one entity and turns them into a JSON status object. Callers
 * add Message objects through the add methods, either as localized keys resolved by
 * SDResourceBundle, as literal text, or as failures built from exceptions. getMessagesJSON then
 * serializes every message through Message.getMessageJSON and sets the overall status from
 * getFinalStatus. The entity id and name set at construction decide whether "id" and "name" appear
 * in the output.
 */
package com.calvodex.sdpod.v3api.message;

import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.utils.SDResourceBundle;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class EntityMessages {
    private static final Logger LOGGER = Logger.getLogger(EntityMessages.class.getName());
    /**
     * Messages are kept in the order they were added, and the JSON "messages" array follows that
     * order. The field is package-private and getMessages returns this same list, not a copy.
     */
    List<Message> messages = new ArrayList<Message>();
    private Long entityID;
    private boolean isSubRequestMessage = false;
    private String entityName = null;

    public EntityMessages() {
    }

    public EntityMessages(Long entityId) {
        this.entityID = entityId;
    }

    public EntityMessages (Long entityId, String entityName, boolean isSubRequestMessage){
        this.entityID = entityId;
        this.isSubRequestMessage = isSubRequestMessage;
        this.entityName = entityName;
    }

    public void setEntityID(Long entityID) {
        this.entityID = entityID;
    }

    public Long getEntityId() {
        return entityID;
    }

    /**
     * The key is resolved to text when the message is added, not when the JSON is built.
     */
    public void addLocalizedSuccessMessage(String i18nKey) {
        Message msg = new Message(MessageType.SUCCESS, SDResourceBundle.getI18nMsg(i18nKey));
        this.messages.add(msg);
    }

    public void addLocalizedMesasge(MessageType type, String i18nKey) {
        Message msg = new Message(type, SDResourceBundle.getI18nMsg(i18nKey));
        this.messages.add(msg);
    }

    public void addLocalizedMesasge(MessageType type, String i18nKey, Object[] params) {
        Message msg = new Message(type, SDResourceBundle.getI18nMsg(i18nKey, params));
        this.messages.add(msg);
    }

    public void addMessageInEnglish(MessageType messageType, String mesg) {
        Message msg = new Message(messageType, mesg);
        this.messages.add(msg);
    }

    /**
     * For an SDPAPIException the first matching case decides the message: error code 1 adds
     * nothing, a non-null input-field list gives the text plus "fields", non-null details give the
     * details JSON object plus one field, and otherwise the text plus one field is used. Any other
     * exception is logged with its stack trace and recorded as FAILED with code 4004.
     */
    public void addFailure(Exception ex) {
        if (ex instanceof SDPAPIException) {
            SDPAPIException apiex = (SDPAPIException) ex;
            Message msg = null;
            // The Message built here is never added, so an exception with code 1 leaves the list
            // unchanged and does not turn the final status to failed.
            if (apiex.getErrorCode() == 1) {
                msg = new Message(MessageType.SUCCESS, apiex.getErrorCode(), "Aborted.");
                return;
            } else if (apiex.getInputFields() != null) {
                msg = new Message(MessageType.FAILED, apiex.getErrorCode(), apiex.getMessage(), apiex.getInputFields());
            } else if (apiex.getDetails() != null) {
                // The details are cast to JSONObject, so they must be a JSONObject or this line
                // throws ClassCastException.
                msg = new Message(MessageType.FAILED, apiex.getErrorCode(), (JSONObject) apiex.getDetails(), apiex.getInputField());
            } else {
                msg = new Message(MessageType.FAILED, apiex.getErrorCode(), apiex.getMessage(), apiex.getInputField());
            }
            this.messages.add(msg);
        } else {
            LOGGER.log(Level.SEVERE, "Unknown Error in v3 api", ex);
            Message msg = new Message(MessageType.FAILED, 4004, "Internal Error");
            this.messages.add(msg);
        }
    }

    /**
     * Builds a FAILED message through Message(int, String), which sets the type to FAILED itself.
     */
    public void addFailure(int errorCode, String field) {
        Message msg = new Message(errorCode, field);
        this.messages.add(msg);
    }

    public void addWarning(int errorCode, List fields) {
        Message msg = new Message(MessageType.WARNING, errorCode, fields);
        this.messages.add(msg);
    }


    /**
     * Builds {"status", "status_code"}, adds "messages" only when at least one message exists, and
     * adds "id" for bulk operations. For example, one warning gives
     * {"status":"warning","status_code":3000,"messages":[...]}. The operation argument is not
     * read.
     */
    public JSONObject getMessagesJSON(EntityOperation operation, boolean isBulkOp) {
        JSONObject entityMsg = new JSONObject();
        JSONArray arr = null;
        int count = this.messages.size();
        if (count != 0) {
            arr = new JSONArray();
            for (int i = 0; i < count; i++) {
                Message msg = messages.get(i);
                arr.put(msg.getMessageJSON());
            }
        }
        MessageType finalStatus = getFinalStatus();
        if (entityID != null && isBulkOp) {
            entityMsg.put("id", String.valueOf(entityID));
        }
        // Sub-request output also carries the entity name, but only when both the id and a
        // non-empty name are set. When this case and the bulk case both apply, it writes the same
        // "id" again.
        if (entityID != null && isSubRequestMessage && entityName != null && !(entityName.equals(""))) {
            entityMsg.put("id", String.valueOf(entityID));
            entityMsg.put("name", String.valueOf(entityName));
        }
        // The status text is the enum constant name in lower case, and the code comes from
        // MessageType, so a failure reports "failed" with 4000.
        entityMsg.put("status", finalStatus.name().toLowerCase());
        entityMsg.put("status_code", finalStatus.getStatusCode());
        if (arr != null) {
            entityMsg.put("messages", arr);
        }
        return entityMsg;
    }

    /**
     * FAILED outranks WARNING, which outranks every other type, and the order of messages does not
     * matter. For example, [WARNING, FAILED, SUCCESS] gives FAILED and [SUCCESS, WARNING] gives
     * WARNING. INFO messages count as SUCCESS, and an empty list also gives SUCCESS.
     */
    public MessageType getFinalStatus() {
        MessageType finalStatus = MessageType.SUCCESS;
        int count = this.messages.size();
        if (count == 0) {
            return finalStatus;
        }
        for (int i = 0; i < count; i++) {
            Message msg = messages.get(i);
            if (msg.getMessageType() == MessageType.FAILED) {
                finalStatus = MessageType.FAILED;
            } else if (msg.getMessageType() == MessageType.WARNING) {
                if (finalStatus != MessageType.FAILED) {
                    finalStatus = MessageType.WARNING;
                }
            } else {
                if (finalStatus != MessageType.FAILED && finalStatus != MessageType.WARNING) {
                    finalStatus = MessageType.SUCCESS;
                }
            }
        }
        return finalStatus;
    }

    public List<Message> getMessages() {
        return this.messages;
    }

    public void addMessageObject(MessageType messageType, int errCode, JSONObject messageObject) {
        Message msg = new Message(messageType, errCode, messageObject);
        this.messages.add(msg);
    }

    public void addMessageObject(MessageType messageType, int errCode, String message, JSONObject messageObject) {
        Message msg = new Message(messageType, errCode, message, messageObject);
        this.messages.add(msg);
    }

    /**
     * Adds the given Message as it is, with no localization.
     */
    public void addMessageObj(Message msg){
        this.messages.add(msg);
    }
}
