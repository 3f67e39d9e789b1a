/*
 * Rule action that queues a notification job for the fired entity record when the named
 * notification template is enabled. Its settings come either from a JSON object or from explicit
 * values. fire resolves the record identifier, and an optional recipient variable, through the
 * EntityDOHolder bindings, then hands a map of inputs to APIFrameworkUtil.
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
 * This action maps the data and shedules the notificaitons
 * <p>
 *
 */
public class NotificationActionDispatcher implements ActionDispatcher {
    String notifyType = null;
    String users = null;
    String mode = null;
    String to = null;
  
    public NotificationActionDispatcher(JSONObject object){
        // A missing type yields optString's empty string. users, mode and to stay null unless
        // their keys exist, which later keeps them out of the job inputs.
        this.notifyType = object.optString("type");
        if (object.has("users")) {
            this.users = object.optString("users");
        }
        if (object.has("mode")) {
            this.mode = object.optString("mode");
        }
        if (object.has("to")) {
            this.to = object.optString("to");
        }

    }
    
    
    
    /**
     * Builds the dispatcher from explicit values.
     * 
     * @param type
     * @param users 
     */
    public NotificationActionDispatcher(String type, String users, String mode,String to){
        this.notifyType = type;
        this.users = users;
        this.mode = mode;
        this.to = to;
    }
    
    /*
     * Used for triggering the notifications.
     **/
    @Override
    public void fire(VariableHolder bindings) {
        if (bindings instanceof EntityDOHolder) {
            try {
                JSONObject ntinfo = APIFrameworkUtil.getNotificaitonTemplateDetails(notifyType);
                // The flag is read as text, so only a value whose string form is "true", in any
                // letter case, enables sending. A missing flag gives "null" and disables it.
                boolean isEnabled = Boolean.parseBoolean(String.valueOf(ntinfo.opt("isenabled")));
                if (isEnabled) {
                    Entity entity = ((EntityDOHolder) bindings).getEntity();
                    Field idField = EntityFields.getIdentifierField(entity);
                    // The identifier is read from the new snapshot through a variable named after
                    // the identifier field. Without a record id, no job is queued.
                    Long eid = (Long) bindings.getValue(new Variable(idField.getName())).getValue();
                    if (eid != null) {//Only if the record is available
                        HashMap inputs = new HashMap();
                        inputs.put("type", notifyType);
                        inputs.put("entity", entity.getName());
                        inputs.put("entityid", eid.toString());
                        if (to != null) {
                            // to is a variable path, so its resolved value is sent, whereas users
                            // is passed as the raw field name under userfield.
                            inputs.put("to", bindings.getValue(new Variable(to)).getValue());
                        }
                        if (users != null) {
                            inputs.put("userfield", users);
                        }
                        if (mode != null) {
                            inputs.put("mode", mode);
                        }
                        inputs.put("userid", APIContext.getLoggedInUserId());
                        APIFrameworkUtil.addNotiticationJob(inputs);
                    }
                }
            } catch (Exception ex) {
                // Any failure, including a failed lookup or cast, is logged and swallowed, so the
                // firing rule carries on.
                Logger.getAnonymousLogger().log(Level.SEVERE, "Error while sheduling notificaitons", ex);
            }
        }
    }

}
