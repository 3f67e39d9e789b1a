/*
 * Wraps one EntityOrRelationshipResponse and turns it into an HTTP reply. getFinalHttpStatusCode
 * picks a status: an explicitly set code wins, otherwise it is derived from the response's final
 * message status, the bulk flag and the operation. writeResponse serializes the response JSON for
 * a given operation. merge folds another result into this one, but only when both responses carry
 * the same entity or relationship name.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class APIResult {

    public EntityOrRelationshipResponse er = null;
    private static final Logger LOGGER = Logger.getLogger(APIResult.class.getName());
    /**
     * Zero means "not set"; getFinalHttpStatusCode only derives a code while this stays 0.
     */
    private int httpStatusCode;

    public APIResult(EntityOrRelationshipResponse er) {
        this.er = er;
    }

    /**
     * @param entityName
     * @param entityJSON
     * @param messages   for just one bean/Entity
     * @deprecated
     */
    @Deprecated
    public APIResult(String entityName, JSONObject entityJSON, EntityMessages messages) {
        this.er = new EntityOrRelationshipResponse(entityName);
        this.er.addMessages(messages);
        this.er.setData(entityJSON);

    }

    /**
     * @param entityName
     * @param entityJSONArr
     * @param messagesArr   for multiple beans
     * @deprecated
     */
    @Deprecated
    public APIResult(String entityName, JSONObject[] entityJSONArr, EntityMessages[] messagesArr) {
        this.er = new EntityOrRelationshipResponse(entityName);
        for (EntityMessages messages : messagesArr) {
            this.er.addMessages(messages);
        }
        this.er.setData(entityJSONArr);
    }

    /**
     * @deprecated
     */
    @Deprecated
    public APIResult(String entityName, EntityMessages messages) {
        this.er = new EntityOrRelationshipResponse(entityName);
        this.er.addMessages(messages);
    }

    /**
     * @param entityName
     * @param messages   for only from list responses.
     * @deprecated
     */
    @Deprecated
    public APIResult(String entityName, EntityMessages[] messages) {
        this.er = new EntityOrRelationshipResponse(entityName);
        for (EntityMessages message : messages) {
            this.er.addMessages(message);
        }
    }

    public JSONObject getResultJSON(EntityOperation operation) {
        return er.getResultJSON(operation);
    }

    public int getHttpStatusCode() {
        return httpStatusCode;
    }

    /**
     * @param httpStatusCode
     */
    public void setHttpStatusCode(int httpStatusCode) {
        this.httpStatusCode = httpStatusCode;
    }

    /**
     * Returns the explicitly set status code, else one derived from the messages and operation.
     *
     * @return
     */
    public int getFinalHttpStatusCode(EntityOperation operation) {
        // An explicit code set through setHttpStatusCode overrides all derivation below.
        if (this.httpStatusCode != 0) {
            return this.httpStatusCode;
        }
        int toRet = 200;
        if (er != null) {
            MessageType finalStatus = er.getFinalStatus();
            // Bulk responses only go to 400 when the overall status is FAILED; a bulk response
            // with a WARNING status stays 200.
            if (er.isbulk) {
                if (finalStatus == MessageType.FAILED) {
                    toRet = 400;
                }
            } else if (finalStatus == MessageType.SUCCESS || finalStatus == MessageType.INFO || finalStatus == MessageType.WARNING) {
                // For a non-bulk success, ADD gives 201, and every other operation keeps the
                // default 200.
                if (operation == EntityOperation.ADD) {
                    toRet = 201;
                } else if (operation == EntityOperation.DELETE || operation == EntityOperation.GET || operation == EntityOperation.UPDATE) {
                    toRet = 200;
                }
            } else {
                // Any other final status, such as FAILED on a single entity, maps the response's
                // error code to a status through APIFrameworkUtil.
                toRet = APIFrameworkUtil.getHttpStatusCode(er.getErrorCode());
            }
        }
        return toRet;
    }

    public void writeResponse(boolean isJson, HttpServletResponse response, int responseCode, EntityOperation operation) {
        if (er != null) {
            try {
                // The body is always sent as application/json, with responseCode as the status;
                // nothing is written when er is null.
                APIFrameworkUtil.writeResponse(response, er.getResultJSON(operation).toString(), "application/json", responseCode);
            } catch (Exception ex) {
                // Failures are only logged at SEVERE and not rethrown, so the caller cannot tell
                // whether the body was written.
                LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
            }
        }
    }

    public void merge(APIResult result) {
        // Both results must have a non-null er; when the names differ, the other result is dropped
        // without notice.
        if (this.er.entityOrRelationshipName.equals(result.er.entityOrRelationshipName)) {
            this.er.merge(result.er);
        }
    }

    public void removeInternalFields(Entity entity) {
        this.er.removeInternalFields(entity);
    }
}
