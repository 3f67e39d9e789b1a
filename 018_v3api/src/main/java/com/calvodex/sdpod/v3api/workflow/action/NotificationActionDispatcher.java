/*
 * Rule action that, when fired with an EntityDOHolder, queues a notification job if the template
 * for its type is enabled. The job carries the type, entity name, record id, an optional recipient
 * value read from the record, the user field, the mode and the logged-in user id. Instances are
 * built either from a JSON config or from explicit strings.
 */
package com.calvodex.sdpod.v3api.workflow.action;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.rule.ActionDispatcher;
import com.calvodex.sdpod.v3api.rule.Variable;
import com.calvodex.sdpod.v3api.rule.VariableHolder;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * This class emits notification based on the configuration attached to the notification
 *
 */
public class NotificationActionDispatcher implements ActionDispatcher {

    String notifyType = null;
    String users = null;
    String mode = null;
    String to = null;

    /**
     * Users, mode and to stay null when their keys are absent, which makes fire leave them out of
     * the job.
     */
    public NotificationActionDispatcher(JSONObject object) {
        notifyType = object.optString("type");//NOI18N
        if (object.has("users")) {//NOI18N
            users = object.optString("users");//NOI18N
        }
        if (object.has("mode")) {//NOI18N
            mode = object.optString("mode");//NOI18N
        }
        if (object.has("to")) {//NOI18N
            to = object.optString("to");//NOI18N
        }
    }

    public NotificationActionDispatcher(String type, String users, String mode, String to) {
        this.notifyType = type;
        this.users = users;
        this.mode = mode;
        this.to = to;
    }

    @Override
    public void fire(VariableHolder bindings) {
        // Holders of any other kind are ignored, since the entity and its identifier field come
        // from EntityDOHolder.
        if (bindings instanceof EntityDOHolder) {
            try {
                JSONObject toRet = APIFrameworkUtil.getNotificaitonTemplateDetails(notifyType);
                boolean isEnabled = Boolean.parseBoolean(String.valueOf(toRet.opt("isenabled")));//NOI18N
                if (isEnabled) {
                    Entity entity = ((EntityDOHolder) bindings).getEntity();
                    Field idField = EntityFields.getIdentifierField(entity);
                    // The id is read through the holder's path resolution using the identifier
                    // field's name. A null id means no job is queued.
                    Long eid = (Long) bindings.getValue(new Variable(idField.getName())).getValue();
                    if (eid != null) {
                        HashMap inputs = new HashMap();
                        inputs.put("type", notifyType);//NOI18N
                        inputs.put("entity", entity.getName());//NOI18N
                        inputs.put("entityid", eid.toString());//NOI18N
                        if (to != null) {
                            // "to" is a variable path resolved against the record, so the job gets
                            // the record's value rather than the configured string. Users and mode
                            // are passed unchanged.
                            inputs.put("to", bindings.getValue(new Variable(to)).getValue());//NOI18N
                        }
                        if (users != null) {
                            inputs.put("userfield", users);//NOI18N
                        }
                        if (mode != null) {
                            inputs.put("mode", mode);//NOI18N
                        }
                        inputs.put("userid",APIContext.getLoggedInUserId());//NOI18N
                        APIFrameworkUtil.addNotiticationJob(inputs);
                    }
                }
            } catch (Exception ex) {
                // Any failure, including the template lookup, is logged and swallowed, so it never
                // propagates to the rule that fired the action.
                Logger.getLogger(NotificationActionDispatcher.class.getName()).log(Level.SEVERE, "Error while scheduling notifications", ex);//NOI18N
            }
        }
    }
}
