/*
 * A single outcome entry with a type, a numeric code and either text or a JSON object, plus
 * optional field data. The constructors each fill a different subset of these members.
 * getMessageJSON turns the entry into the JSON form that EntityMessages gathers into its
 * "messages" array. That method also stores a default code back into errorCode.
 */
package com.calvodex.sdpod.v3api.message;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Message {
    private int errorCode;
    private MessageType messageType;
    private String message;
    private String field;
    private List fields;
    private JSONObject messageObject;
    private String path;

    /**
     * With no arguments the message is a SUCCESS with no code, so its JSON reports 2000.
     */
    public Message() {
        this.messageType = MessageType.SUCCESS;
    }

    /**
     * This form is always a failure; its code goes out as given and its text is left empty.
     */
    public Message(int errorCode, String field) {
        this.messageType = MessageType.FAILED;
        this.errorCode = errorCode;
        this.field = field;
    }

    public Message(MessageType messageType, String message) {
        this.messageType = messageType;
        this.message = message;
    }

    public Message(MessageType messageType, int errCode, String message) {
        this.messageType = messageType;
        this.errorCode = errCode;
        this.message = message;
    }

    public Message(MessageType messageType, int errCode, String message, String field) {
        this.messageType = messageType;
        this.errorCode = errCode;
        this.message = message;
        this.field = field;
    }

    public Message(MessageType messageType, int errCode, String message, List fields) {
        this.messageType = messageType;
        this.errorCode = errCode;
        this.message = message;
        this.fields = fields;
    }

    /**
     * path: where in the input the failing value stands, e.g. order_line_items[0].amount.
     */
    public Message(MessageType messageType, int errCode, String message, String field, String path) {
        this(messageType, errCode, message, field);
        this.path = path;
    }

    public Message(MessageType messageType, int errCode, List fields) {
        this.messageType = messageType;
        this.errorCode = errCode;
        this.fields = fields;
    }

    /**
     * Keys "field", "fields" and "path" are written only when set. "fields" is converted from the
     * stored List to a JSONArray.
     */
    public JSONObject getMessageJSON() {
        JSONObject obj = new JSONObject();
        obj.put("type", this.messageType.name().toLowerCase());
        // Text wins over the JSON object when both are set. When neither is set, org.json drops
        // the null value, so "message" is left out.
        if (this.message != null) {
            obj.put("message", this.message);
        } else {
            obj.put("message", this.messageObject);
        }
        // A zero code is replaced by the type's status code, and the result is stored in the
        // field, so later getErrorCode calls return it too. For example, a WARNING built without a
        // code reports 3000.
        if (this.errorCode == 0) {
            if (this.messageType != null) this.errorCode = this.messageType.getStatusCode();
            else this.errorCode = MessageType.SUCCESS.getStatusCode();
        }
        obj.put("status_code", this.errorCode);
        if (this.field != null) {
            obj.put("field", this.field);
        }
        if (this.fields != null) {
            obj.put("fields", new JSONArray(fields));
        }
        if (this.path != null) {
            obj.put("path", this.path);
        }
        return obj;
    }

    public MessageType getMessageType() {
        return this.messageType;
    }

    public int getErrorCode() {
        return this.errorCode;
    }

    public Message(MessageType messageType, int errCode, JSONObject messageObject) {
        this.messageType = messageType;
        this.errorCode = errCode;
        this.messageObject = messageObject;
    }

    public Message(MessageType messageType, int errCode, String message, JSONObject messageObject) {
        this.messageType = messageType;
        this.errorCode = errCode;
        this.messageObject = messageObject;
        this.message = message;
    }

    public Message(MessageType messageType, int errCode, JSONObject messageObject, String field) {
        this.messageType = messageType;
        this.errorCode = errCode;
        this.messageObject = messageObject;
        this.field = field;
    }
}
