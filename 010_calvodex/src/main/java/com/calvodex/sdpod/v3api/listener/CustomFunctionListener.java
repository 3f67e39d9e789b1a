/*
 * Handles side effects of adding, updating and deleting custom functions. Before the write, it
 * sets or clears a callback auth_token, and it can block a delete that touches an inactive custom
 * module or a bot action still in use. When a "zia" function is deleted, the bot action ID is kept
 * in a field between the two phases. After the write, it removes or updates the related bot
 * action, cleans up orphan custom operations, and matches Function_Connection_Mapping rows to the
 * request's connectionIDs.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomFunctionListener implements EntityListener {

    /**
     * Set in beforeDBEvent of a zia delete and read in afterDBEvent of that delete, so both phases
     * must run on the same listener instance.
     */
    private Long ziaBotActionId = null;

    @Override
    public void beforeDBEvent(EntityEvent event) throws Exception {
        EntityBeanObject newBeanObj = event.new_beanobj;
        Map<String, FieldDiff> diffMap = event.differingValues;
        // On update the token is recomputed only when is_callback_exposed is among the changed
        // fields, so unrelated edits keep the existing token.
        if (event.getType().equals(EventType.ADD) || (event.getType().equals(EventType.UPDATE) && diffMap != null && diffMap.containsKey("is_callback_exposed"))) {
            if (newBeanObj.optBoolean("is_callback_exposed")) {
                // The plain key is a hyphen-free random UUID, then api_name, then the helpdesk ID.
                // It is uppercased before encryption, so an api_name of "sync" adds "SYNC" to the
                // plain key.
                String key = UUID.randomUUID().toString().replaceAll("-", "") + newBeanObj.getString("api_name") + MDHThreadLocal.getHelpdesk().toString();
                key = SDPAPIUtil.encrypt(key.toUpperCase());
                newBeanObj.put("auth_token", key);
            } else {
                // Storing JSONObject.NULL explicitly clears any earlier token when callbacks are
                // not exposed.
                newBeanObj.put("auth_token", JSONObject.NULL);
            }
        } else if (event.getType().equals(EventType.DELETE)) {
            EntityBeanObject oldBeanObj = event.old_ro_beanobj;
            // With no module object this is null, and the inactive-module check is skipped.
            String module = oldBeanObj.getEntityBeanObject("module") != null ? oldBeanObj.getEntityBeanObject("module").getString("name") : null;
            if (module != null && !"".equals(module)) {
                Entity moduleObj = Entity.getByName(module);
                if (moduleObj instanceof SDModule && ((SDModule) moduleObj).isCustomModule() && !((SDModule) moduleObj).isActive()) {
                    // Error code 4001 stops the delete before the database write.
                    throw new SDPAPIException("dre.inactive.module.warning", module, 4001, module);
                }
            }
            if (oldBeanObj.has("module") && !oldBeanObj.get("module").equals(JSONObject.NULL) && "zia".equalsIgnoreCase(oldBeanObj.getJSONObject("module").optString("name"))) {
                // The field is reset first so an ID left by an earlier delete is never reused.
                ziaBotActionId = null;
                Long customFunctionId = oldBeanObj.getId();
                AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                JSONObject customAction = sdpBridge.getCustomFunctionUsedInBot(customFunctionId);
                // Code 4000 rejects the delete while a bot action still uses this function.
                if (customAction.getBoolean("is_action_in_use")) {
                    SDResourceBundle bnd = new SDResourceBundle(event.request.userId);
                    throw new SDPAPIException(bnd.getString("dre.delete.function.error", new String[]{" "}), 4000);
                }
                // action_id is optional; without it afterDBEvent deletes no bot action.
                if (customAction.has("action_id")) {
                    ziaBotActionId = (Long) customAction.get("action_id");
                }
            }
        }
    }

    @Override
    public void afterDBEvent(EntityEvent event) throws Exception {
        if (event.getType().equals(EventType.DELETE)) {
            EntityBeanObject oldBeanObj = event.old_ro_beanobj;
            // The bot action is deleted only when the before phase found one.
            if (oldBeanObj.has("module") && !oldBeanObj.get("module").equals(JSONObject.NULL) && "zia".equalsIgnoreCase(oldBeanObj.getJSONObject("module").optString("name")) && ziaBotActionId != null) {
                AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                sdpBridge.deleteZiaBotAction(ziaBotActionId);
            }
            // Runs after every delete, whatever the module.
            SDModuleUtil.deleteOrphanCustomOperations();
        } else if (event.getType().equals(EventType.UPDATE)) {
            EntityBeanObject newBeanObj = event.new_beanobj;
            // On update of a zia function, the bot action gets the current ID, name, description
            // and requesting user.
            if (newBeanObj.has("module") && !newBeanObj.get("module").equals(JSONObject.NULL) && "zia".equalsIgnoreCase(newBeanObj.getJSONObject("module").optString("name"))) {
                JSONObject customFunctionObject = new JSONObject();
                customFunctionObject.put("id", newBeanObj.getId());
                customFunctionObject.put("name", newBeanObj.get("name"));
                customFunctionObject.put("description", newBeanObj.get("description"));
                customFunctionObject.put("user_id", event.request.userId);
                AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                sdpBridge.updateZiaBotAction(customFunctionObject);
            }
        }

        if (event.getType().equals(EventType.ADD) || event.getType().equals(EventType.UPDATE)) {
            // A null value leaves mappings untouched. An empty array on update deletes any
            // existing rows and adds none.
            JSONArray connectionIDs = (JSONArray) event.request.getTransientValue("connectionIDs");
            if (connectionIDs != null) {
                Set<Long> givenConnectionIDs = new HashSet<>();
                int connectionCount = connectionIDs.length();
                for (int i = 0; i < connectionCount; i++) {
                    // Entries are read as Number, so int and long JSON values both work, and
                    // duplicates merge in the set.
                    givenConnectionIDs.add(((Number) connectionIDs.get(i)).longValue());
                }
                Long functionID = event.new_beanobj.getId();
                boolean leaveConnectionsUnchanged = false;
                if (event.getType().equals(EventType.UPDATE)) {
                    // On update, the current connected service IDs for this function are loaded to
                    // compare with the given ones.
                    SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Function_Connection_Mapping"));
                    sql.addSelectColumn(Column.getColumn("Function_Connection_Mapping", "FUNCTION_ID"));
                    sql.addSelectColumn(Column.getColumn("Function_Connection_Mapping", "CONNECTED_SERVICE_ID"));
                    sql.setCriteria(new Criteria(Column.getColumn("Function_Connection_Mapping", "FUNCTION_ID"), functionID, QueryConstants.EQUAL));
                    DataObject dob = DataAccessUtil.getInstance().get(sql);
                    Set<Long> existingConnections = new HashSet<>();
                    if (!dob.isEmpty()) {
                        Iterator<Row> itr = dob.getRows("Function_Connection_Mapping");
                        while (itr.hasNext()) {
                            existingConnections.add(itr.next().getLong("CONNECTED_SERVICE_ID"));
                        }
                    }

                    // The set comparison ignores order. Existing {7,9} and given [9,7] leave the
                    // rows alone. Given [7] deletes all rows, then re-adds 7.
                    if (!existingConnections.equals(givenConnectionIDs)) {
                        DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("Function_Connection_Mapping", "FUNCTION_ID"), functionID, QueryConstants.EQUAL));
                    } else {
                        leaveConnectionsUnchanged = true;
                    }
                }

                // On add the flag stays false, so a row is inserted for each given ID.
                if (!givenConnectionIDs.isEmpty() && !leaveConnectionsUnchanged) {
                    DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
                    for (Long connectionID : givenConnectionIDs) {
                        Row row = new Row("Function_Connection_Mapping");
                        row.set("FUNCTION_ID", functionID);
                        row.set("CONNECTED_SERVICE_ID", connectionID);
                        dataObject.addRow(row);
                    }
                    DataAccessUtil.getInstance().add(dataObject);
                }
            }
        }
    }

    public boolean isNotificationNeededForDeleteFailure() {
        return false;
    }
}
