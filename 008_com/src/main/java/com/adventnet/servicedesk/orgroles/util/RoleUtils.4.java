package com.adventnet.servicedesk.orgroles.util;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.ErrorLogUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.Message;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class RoleUtils {
    private static Logger logger = Logger.getLogger(RoleUtils.class.getName());
    /**
     * The three arrays are parallel: index i names the same entity type in each, so
     * ASSOCIATIONS[i], ASSOCIATED_ENTITY[i] and ENTITIES[i] must keep the same order.
     */
    public static final String[] ASSOCIATIONS = { "organization_role_association", "region_role_association", "department_role_association", "site_role_association","support_group_role_association" };
    private static final String[] ASSOCIATED_ENTITY = { "ORG", "REGION", "DEPARTMENT", "SITE", "GROUP"};
    public static final String[] ENTITIES = { "org", "region", "department", "site", "support_group" };
    private SDResourceBundle bnd;

    /**
     * Adds one org role per entry of role_details, all with the same orgrole_type, and returns the
     * created roles. Errors are returned as a status 400 response rather than thrown.
     */
    public JSONObject addOrgRole(final JSONObject inputJson) throws Exception {
        DataObject dataObject = null;
        final JSONObject result = new JSONObject();
        String newRoleIds = "";
        boolean lengthExceed = false;
        try {
            RoleUtils.logger.log(Level.FINE, " in addOrgRole ");
            // Only the first element of the orgroles array is read; any further elements are
            // ignored.
            final JSONObject ip = (JSONObject)((JSONArray)inputJson.get("orgroles")).get(0);
            final String entity = ip.getString("orgrole_type");
            final JSONArray details = (JSONArray) ip.get("role_details");
            final List<Long> idList = new ArrayList<Long>();
            String roleNames = null;
            for (int i = 0; i < details.length() ; i++) {
                final JSONObject innerDetail = (JSONObject)details.get(i);
                // Each role inherits the entity type of the enclosing entry, overwriting any
                // associated_entity it carried.
                innerDetail.put("associated_entity", entity);
                final APIRequest apiRequest = SDPAPIUtil.invokeAddAPI("org_role", null, innerDetail, null, true, false, true, false,null, false);
                JSONObject responseJSON = new JSONObject();
                // A failed add stops the loop. Roles already added for earlier entries remain,
                // because this method has no rollback.
                if (!apiRequest.result.er.getFinalStatus().equals((Object)MessageType.SUCCESS)) {
                    final String message = ((EntityMessages) apiRequest.er.getMessages().get(0)).getMessagesJSON(null, false).optJSONArray("messages").getJSONObject(0).getString("message");
                    throw new Exception(message);
                }
                responseJSON = (JSONObject) apiRequest.result.er.getData();
                // The ids build a comma list with a trailing comma, e.g. "12,15,", which is handed
                // to getOrgRoles to read the new roles back.
                newRoleIds += responseJSON.get("id").toString() + ",";
            }
            final JSONObject roleDetails = this.getOrgRoles(new JSONObject(), newRoleIds, false);
            ErrorLogUtil.getInstance().populateCommonSystemLog("Admin", "Organization Roles", "added orgroles :" + roleNames, "", 2, 1);
            final JSONObject statusJson = new JSONObject();
            statusJson.put("status", "success");
            statusJson.put("status_code", 2000);
            result.put("orgroles", roleDetails.get("orgroles"));
            result.put("response_status", statusJson);
        }
        catch (Exception e) {
            e.printStackTrace();
            try {
                final JSONObject statusJson = new JSONObject();
                statusJson.put("status", "failure");
                statusJson.put("status_code", 400);
                statusJson.put("message", e.getMessage());
                result.put("response_status", statusJson);
            }
            catch (Exception ie2) {
                ie2.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Creates one mapping per role, user and config entry. If anything fails, every mapping
     * created so far in this call is deleted again, so the request applies in full or not at all.
     */
    public JSONObject associateOrgRole(JSONObject ipJson) throws Exception {
        JSONObject result = new JSONObject();
        String allRoleIds = "";
        String newRoleString = "";
        HashMap<Long,String> mappingList = new HashMap<Long, String>();
        try {
            logger.log(Level.FINE, " in associateOrgRole ");
            JSONArray outerJson = ipJson.getJSONArray("orgroles");
            for (int k = 0; k < outerJson.length(); k++) {
                final JSONObject inputJson = (JSONObject) outerJson.get(k);
                final Long roleId = inputJson.getLong("role_id");
                // Collects every role id so the response can list all touched roles after the
                // loops finish.
                allRoleIds += roleId + ",";
                newRoleString += getRoleNameFromId(roleId) + " : ";
                JSONArray users = (JSONArray) inputJson.get("user_details");
                String associatedEntity = getEntityName(roleId);
                int assEntityIndex=0;
                for(int ind=0; ind<ASSOCIATED_ENTITY.length-1;ind++){
                    if(ASSOCIATED_ENTITY[ind].equals(associatedEntity)){
                        assEntityIndex = ind;
                        break;
                    }
                }
                // An empty user list aborts the whole request. Mappings made for earlier roles are
                // then undone in the catch block.
                if (users.length() < 1) {
                    throw new Exception(bnd.getString("sdp.admin.orgrole.messages.failure.inputerror"));
                }
                for (int i = 0; i < users.length(); i++) {
                    final JSONObject userObj = (JSONObject) users.get(i);
                    final Long userId = userObj.getLong("id");
                    newRoleString += ServiceDeskUtil.getInstance().getUserName(userId)+" (";
                    JSONArray userEnt = (JSONArray) userObj.get("config_details");
                    if (userEnt.length() < 1) {
                        throw new Exception(bnd.getString("sdp.admin.orgrole.messages.failure.inputerror"));
                    }
                    for (int j = 0; j < userEnt.length(); j++) {
                        final JSONObject inputJSON = new JSONObject();
                        inputJSON.put("org_role", new JSONObject().put("id", (Object) roleId));
                        inputJSON.put("user", new JSONObject().put("id", (Object) userId));
                        Long mappingID = null;
                        // ORG roles map a user to the role alone, with no entity id. Every other
                        // type also names the entity, under the key from ENTITIES at the same
                        // index.
                        if(!"ORG".equals(associatedEntity)) {
                            inputJSON.put(ENTITIES[assEntityIndex], new JSONObject().put("id", userEnt.getLong(j)));
                            mappingID = getMappingID(roleId, userEnt.getLong(j), null);
                        }else{
                            mappingID = getMappingID(roleId,null,null);
                        }
                        // An existing mapping that was created earlier in this same call means the
                        // input repeats itself. Any other existing mapping clashes with data
                        // already stored.
                        if (mappingID != null) {
                            if (mappingList.containsKey(mappingID)) {
                                throw new Exception(bnd.getString("sdp.admin.orgrole.messages.failure.duplicateentry"));
                            }
                            throw new Exception(bnd.getString("sdp.admin.orgrole.messages.failure.conflictingassociation"));
                        } else {
                            final APIRequest apiRequest = SDPAPIUtil.invokeAddAPI(RoleUtils.ASSOCIATIONS[assEntityIndex], null, inputJSON, (JSONObject) null, true, false, true, false, null, false);
                            if (apiRequest.result.er.getFinalStatus() != MessageType.SUCCESS) {
                                String message = ((Message) ((EntityMessages) apiRequest.result.er.getMessages().get(0)).getMessages().get(0)).getMessageJSON().getString("message");
                                throw new Exception(bnd.getString("sdp.admin.orgrole.messages.failure.addassociation")+" : "+ message);
                            }
                            final JSONObject resultJSON = (JSONObject) apiRequest.result.er.getData();
                            // Each new mapping id is stored with its association type, so the
                            // rollback can delete it through the matching API.
                            mappingList.put(resultJSON.getLong("id"), RoleUtils.ASSOCIATIONS[assEntityIndex]);
                            newRoleString += userEnt.getLong(j) + ", ";
                        }
                    }
                    newRoleString += ")";
                }
            }
            ErrorLogUtil.getInstance().populateCommonSystemLog("Admin", "Organization Roles", "added orgrole association for the role :" + newRoleString, "", 2, 1);
            JSONObject listInfo = new JSONObject();
            listInfo.put("list_info",ipJson.opt("list_info"));
            final JSONObject getJson = this.getOrgRoles(listInfo, allRoleIds, false);
            final JSONObject innerJson = new JSONObject();
            innerJson.put("status", "success");
            innerJson.put("status_code", 2000);
            result.put("orgroles", (Object) getJson.get("orgroles"));
            result.put("response_status", (Object) innerJson);
        }
        catch (Exception e) {
            e.printStackTrace();
            // roll back the associations created before the failure
            Iterator it = mappingList.keySet().iterator();
            while (it.hasNext()) {
                Long mappingID = (Long) it.next();
                SDPAPIUtil.invokeDeleteAPI(mappingList.get(mappingID), mappingID, null, null, true, false, false, null);
            }
            try {
                final JSONObject innerJson2 = new JSONObject();
                innerJson2.put("status", "failure");
                innerJson2.put("status_code", 400);
                innerJson2.put("message", e.getMessage());
                result.put("response_status", (Object) innerJson2);
            }
            catch (Exception ie) {
                ie.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Renames or redescribes roles one entry at a time. Only the first element of each
     * role_details array is used.
     */
    public JSONObject updateOrgRole(JSONObject ipJson) throws Exception {
        JSONObject result = new JSONObject();
        String allIds = "";
        boolean errorOccoured = false;
        boolean lengthExceed = false;
        try {
            RoleUtils.logger.log(Level.FINE, " in updateOrgRole ");
            final JSONArray entArr = (JSONArray) ipJson.get("orgroles");
            for (int i = 0; i < entArr.length(); ++i) {
                RoleUtils.logger.log(Level.FINE, " in updateOrgRole ");
                final JSONObject entity = (JSONObject) entArr.get(i);
                final String eType = entity.getString("orgrole_type");
                final JSONObject roleObj = (JSONObject) ((JSONArray) entity.get("role_details")).get(0);
                final String name = roleObj.getString("name");
                final String desc = roleObj.getString("description");
                final Long id = roleObj.getLong("id");
                String oldRoleName = getRoleNameFromId(id);
                int entityIndex = 0;
                for (int j = 0; j < ASSOCIATED_ENTITY.length-1; j++) {
                    if (ASSOCIATED_ENTITY[j].equals(eType)) {
                        entityIndex = j;
                        break;
                    }
                }
                APIRequest apiRequest = SDPAPIUtil.invokeUpdateAPI("org_role", id, null, roleObj, null, true, false, true, false, null,false);
                    // Only a FAILED status aborts. Roles updated for earlier entries keep their
                    // changes.
                    if (apiRequest.result.er.getFinalStatus() == MessageType.FAILED){
                        String message = ((EntityMessages) apiRequest.er.getMessages().get(0)).getMessagesJSON(null, false).optJSONArray("messages").getJSONObject(0).getString("message");
                        throw new Exception(message);
                    }
                    // Ids are joined with ", ", e.g. "4, 9, ", for the read-back through
                    // getOrgRoles.
                    allIds += id + ", ";
                    ErrorLogUtil.getInstance().populateCommonSystemLog("Admin","Organization Roles","Updated orgrole: "+ oldRoleName + " to: " + name + " - " + desc, "", 2, 2);
                }
            JSONObject getJson = this.getOrgRoles(new JSONObject(), allIds, false);
            final JSONObject innerJson = new JSONObject();
            innerJson.put("status", "success");
            innerJson.put("status_code", 2000);
            result.put("orgroles", getJson.get("orgroles"));
            result.put("response_status", innerJson);
        }
        catch (Exception e) {
            e.printStackTrace();
            try {
                final JSONObject innerJson2 = new JSONObject();
                innerJson2.put("status", "failure");
                innerJson2.put("status_code", 400);
                innerJson2.put("message", e.getMessage());
                result.put("response_status", innerJson2);
            }
            catch (Exception ie) {
                ie.printStackTrace();
            }
        }
        return result;
    }

    /**
     * UPDATE_USER and UPDATE_ROLE_USER move all of a role's mappings from old_user_id to user_id.
     * UPDATE_USER_ASSOCIATION and UPDATE_ROLE_ASSOCIATION make one user's mapped entities match
     * config_details. Any other operationType changes nothing.
     */
    public JSONObject updateOrgRoleAssociation(JSONObject ipJson, String operationType) throws Exception {
        JSONObject result = new JSONObject();
        Long updatedUser = -1L;
        try {
            RoleUtils.logger.log(Level.FINE, " in updateOrgRoleAssociation ");
            if (operationType.equalsIgnoreCase("UPDATE_USER") || operationType.equalsIgnoreCase("UPDATE_ROLE_USER")) {
                JSONArray ipArr = ipJson.optJSONArray("role_details");
                if (ipArr == null) {
                    throw new Exception(bnd.getString("sdp.admin.orgrole.messages.failure.inputerror"));
                }
                ArrayList<Long> updatedAssocList = new ArrayList<Long>();
                for (int i = 0; i < ipArr.length(); i++) {
                    final JSONObject innerJson = ipArr.getJSONObject(i);
                    final Long oldId = innerJson.optLong("old_user_id");
                    final Long newId = innerJson.optLong("user_id");
                    final Long roleId = innerJson.optLong("id");
                    int entityIndex = 0;
                    String associatedEntity = getEntityName(roleId);
                    for (String type : ASSOCIATED_ENTITY) {
                        if (type.equals(associatedEntity) && !type.equals("GROUP")) {
                            break;
                        }
                        entityIndex++;
                    }
                    // optLong returns 0 for a missing key, so any absent id makes the product 0
                    // and the entry is rejected. The 1-based entry number is added to the message.
                    if (((oldId * newId) * roleId) <= 0L) {
                        throw new Exception(bnd.getString("sdp.admin.orgrole.messages.failure.inputerror") + ":" + (i + 1));
                    }
                    // Fetches every mapping the old user holds for this role. Each one is then
                    // pointed at the new user.
                    JSONArray assocDetails = getAssociationDetails(null, roleId, oldId);
                    for (int j = 0; j < assocDetails.length(); j++) {
                        final JSONObject inputJSON = assocDetails.getJSONObject(j);
                        final APIRequest apiRequest = SDPAPIUtil.invokeUpdateAPI(RoleUtils.ASSOCIATIONS[entityIndex], inputJSON.getLong("id"), null, new JSONObject().put("user", new JSONObject().put("id", newId)), null, true, false, true, false, null, false);
                        if (apiRequest.result.er.getFinalStatus() == MessageType.SUCCESS) {
                            final JSONObject resultJSON = (JSONObject) apiRequest.result.er.getData();
                            updatedAssocList.add(resultJSON.getLong("id"));
                            continue;
                        }
                        // give the already updated associations back to the old user
                        for (int ind = 0; ind < updatedAssocList.size(); ind++) {
                            JSONObject updateJSON = new JSONObject().put("user", new JSONObject().put("id", oldId));
                            SDPAPIUtil.invokeUpdateAPI(RoleUtils.ASSOCIATIONS[entityIndex], updatedAssocList.get(ind), null, updateJSON, null, true, false, true, false, null, false);
                        }
                        throw new Exception(bnd.getString("sdp.admin.orgrole.messages.failure.updateassociation"));
                    }
                    ErrorLogUtil.getInstance().populateCommonSystemLog("Admin", "Organization Roles",
                            "Changed Orgrole user for " + getRoleNameFromId(roleId) + " from:" +
                                    ServiceDeskUtil.getInstance().getUserName(oldId) + " to:" +
                                    ServiceDeskUtil.getInstance().getUserName(newId) + " for all the associations."
                            , "", 2, 2);
                    updatedUser = newId;
                }
            } else if (operationType.equalsIgnoreCase("UPDATE_USER_ASSOCIATION") || operationType.equalsIgnoreCase("UPDATE_ROLE_ASSOCIATION")) {
                HashMap<Long, Long> mappingList = new HashMap<Long, Long>();
                JSONArray ipArr = ipJson.optJSONArray("role_details");
                if (ipArr == null) {
                    throw new Exception(bnd.getString("sdp.admin.orgrole.messages.failure.inputerror"));
                }
                String newRoleString = "";
                for (int i = 0; i < ipArr.length(); i++) {
                    final JSONObject innerJson = ipArr.getJSONObject(i);
                    final Long userId = innerJson.optLong("user_id");
                    final Long roleId = innerJson.optLong("id");
                    JSONObject roleJson = getOrgRoleDetails(roleId);
                    String entityType = "";
                    if (roleJson != null && roleJson.has("associated_entity")) {
                        entityType = roleJson.optString("associated_entity");
                    }
                    int typeIndex = 0;
                    for (String type : ASSOCIATED_ENTITY) {
                        if (type.equals(entityType) && !type.equals("GROUP")) {
                            break;
                        }
                        typeIndex++;
                    }
                    final JSONArray config = innerJson.optJSONArray("config_details");
                    String newEntVals = "";
                    if (config == null) {
                        throw new Exception(bnd.getString("sdp.admin.orgrole.messages.failure.inputerror") + ":" + (i + 1));
                    }
                    // entity id -> existing mapping id; whatever is left afterwards gets removed
                    HashMap<Long, Long> entityUserIdMap = new HashMap<>();
                    JSONArray assocDetails = getAssociationDetails(null, roleId, userId);
                    if (assocDetails != null) {
                        for (int j = 0; j < assocDetails.length(); j++) {
                            Long mappingID = assocDetails.getJSONObject(j).getLong("id");
                            // Each mapping carries its entity under the ENTITIES key for this
                            // role's type, e.g. "site" for SITE roles.
                            entityUserIdMap.put(assocDetails.getJSONObject(j).getJSONObject(ENTITIES[typeIndex]).getLong("id"), mappingID);
                        }
                    }
                    for (int j = 0; j < config.length(); j++) {
                        final Long entVal = config.getLong(j);
                        newEntVals += entVal + ", ";
                        // An entity that is already mapped needs no new mapping. Taking it out of
                        // the map keeps it from being deleted below.
                        if (entityUserIdMap.containsKey(entVal)) {
                            entityUserIdMap.remove(entVal);
                        } else {
                            final JSONObject inputJSON = new JSONObject().put("org_role", new JSONObject().put("id", roleId)).put("user", new JSONObject().put("id", userId));
                            inputJSON.put(ENTITIES[typeIndex], new JSONObject().put("id", entVal));
                            final APIRequest apiRequest = SDPAPIUtil.invokeAddAPI(RoleUtils.ASSOCIATIONS[typeIndex], null, inputJSON, null, true, false, true, false, null, false);
                            if (apiRequest.result.er.getFinalStatus() != MessageType.SUCCESS) {
                                // A failed add deletes every mapping this call has added so far,
                                // including those added for earlier entries, and then aborts.
                                Iterator it = mappingList.keySet().iterator();
                                while (it.hasNext()) {
                                    Long mappingID = (Long) it.next();
                                    SDPAPIUtil.invokeDeleteAPI(RoleUtils.ASSOCIATIONS[typeIndex], mappingID, null, null, true, false, false, null);
                                }
                                throw new Exception(bnd.getString("sdp.admin.orgrole.messages.failure.conflictingassociation"));
                            }
                            final JSONObject resultJSON = (JSONObject) apiRequest.result.er.getData();
                            mappingList.put(resultJSON.getLong("id"), resultJSON.getJSONObject(ENTITIES[typeIndex]).getLong("id") );
                        }
                    }
                    // Deletions happen only after every add for this entry has succeeded. An
                    // aborted entry therefore never loses its existing mappings.
                    Iterator it = entityUserIdMap.keySet().iterator();
                    while (it.hasNext()) {
                        Long mappingId = (Long) it.next();
                        SDPAPIUtil.invokeDeleteAPI(RoleUtils.ASSOCIATIONS[typeIndex], entityUserIdMap.get(mappingId), null, null, true, false, false, null);
                    }
                    // The response lists the org roles of the last user processed.
                    updatedUser = userId;
                    newRoleString += ServiceDeskUtil.getInstance().getUserName(updatedUser) + "["+ getRoleNameFromId(roleId)+ "] to:" + newEntVals + "\n";
                }
                ErrorLogUtil.getInstance().populateCommonSystemLog("Admin", "Organization Roles", "Changed user's associations for OrgRole :" + newRoleString, "", 2, 2);
            }
            JSONObject getJson = null;
            if(updatedUser != null){
                getJson = this.getOrgRolesForUserId(new JSONObject(), updatedUser);
            }else{
                getJson = new JSONObject();
            }
            final JSONObject innerJson2 = new JSONObject();
            innerJson2.put("status", "success");
            innerJson2.put("status_code", 2000);
            result.put("orgroles", getJson.opt("orgroles"));
            result.put("response_status", innerJson2);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                final JSONObject innerJson3 = new JSONObject();
                innerJson3.put("status", "failure");
                innerJson3.put("status_code", 400);
                innerJson3.put("message", e.getMessage());
                result.put("response_status", innerJson3);
            } catch (Exception ie) {
                ie.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Stores a null value under the role details cache key and ties it to the role and mapping
     * tables listed below.
     */
    public void dropRoleDOInCache() throws Exception {
        RoleUtils.logger.log(Level.FINE, " setting roleDetails to null in cache ");
        final List tableNames = new ArrayList();
        tableNames.add("OrgRoles");
        tableNames.add("RoleDefinition");
        tableNames.add("OrganizationRoleToUserMapping");
        tableNames.add("RegionRoleToUserMapping");
        tableNames.add("DeptRoleToUserMapping");
        tableNames.add("SiteRoleToUserMapping");
        tableNames.add("QueueRoleToUserMapping");
        CacheUtil.addToLRUCache("ROLEDETAILS", "organization_and_group_role_details", null, tableNames);
    }

    public JSONObject deleteRole(final Long roleId) {
        final JSONObject result = new JSONObject();
        RoleUtils.logger.log(Level.FINE, " in deleteRole ");
        try {
            String roleToDel = getRoleNameFromId(roleId);
            // Success is reported whenever the delete call returns without throwing. The audit log
            // and the cache reset follow in that order.
            SDPAPIUtil.invokeDeleteAPI("org_role", roleId, null, null, true, false, false, null);
            ErrorLogUtil.getInstance().populateCommonSystemLog("Admin", "Organization Roles", "Deleted Orgrole:" + roleToDel, "", 2, 3);
            this.dropRoleDOInCache();
            final JSONObject innerJson = new JSONObject();
            innerJson.put("status", "success");
            innerJson.put("status_code", 2000);
            result.put("response_status", innerJson);
        }
        catch (Exception e) {
            e.printStackTrace();
            try {
                final JSONObject innerJson2 = new JSONObject();
                innerJson2.put("status", "failure");
                innerJson2.put("status_code", 400);
                innerJson2.put("message", e.getMessage());
                result.put("response_status", innerJson2);
            }
            catch (Exception ie) {
                ie.printStackTrace();
            }
        }
        return result;
    }
}
