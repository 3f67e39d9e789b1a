/*
 * Hooks around database writes for helpdesk instances ("portal") and their requester association
 * ("associate_portal_requester"). For updates and deletes, beforeDBEvent checks privileges and the
 * instance's current status. It sends license and owner changes, requester changes and deletions
 * through MDHFactory or UserAPIUtil, and strips those fields from the request's bean object so the
 * generic write does not apply them. After an update, afterDBEvent writes one system-log message
 * per changed field. On status changes it also clears role caches, sessions or allowed roles. Both
 * hooks read the event's differingValues map, and beforeDBEvent may remove or replace entries in
 * it.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.dto.DTObject;
import com.calvodex.mdh.MDHFactory;
import com.calvodex.mdh.MDHLicense;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.SDResourceBundle;
import com.calvodex.sdpod.v3api.utils.UserAPIUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registered as an EntityListener; it keeps no per-instance state, and all shared data comes from
 * the MDHSettings, MDHLicense and ServiceDeskUtil singletons.
 */
public class MDHApiListener implements EntityListener {

    private static Logger logger = Logger.getLogger(MDHApiListener.class.getName());


    /**
     * Acts only on UPDATE events; any other event type falls through without effect. Each field
     * present in differingValues produces its own system-log entry, so one update can log several
     * messages.
     */
    @Override
    public void afterDBEvent(EntityEvent event) throws Exception {
        try{
            Entity entity = event.getEntity();
            if (EventType.UPDATE.equals(event.getType())) { 
                Map<String, FieldDiff> differingValues = event.differingValues;
                JSONObject oldJson = event.old_ro_beanobj;
                JSONObject newJson = event.new_beanobj;
                // The helpdesk id comes from the old bean, so it identifies the instance even if
                // the update carries other data.
                Long helpdeskID = event.old_ro_beanobj.getId();
                String message = null;

                if ("portal".equals(entity.getName())) {
                    // Messages use the name from before the update, so a rename is logged as "old
                    // instance 'Name' changed to 'new'".
                    String existingPortalName = oldJson.getString("name");

                    if (differingValues.containsKey("name")){
                        String helpdeskName = (String)differingValues.get("name").getNewValue();
                        message = existingPortalName+" instance 'Name' changed to '"+helpdeskName+"'";
                        MDHSettings.getInstance().populateCommonMessageInSystemLog("ESM","servicedesk instance",message,"service desk instance name changed","Update",MDHThreadLocal.getUserId());
                    }

                    if (differingValues.containsKey("status")){
                        String oldStatus = oldJson.getJSONObject("status").getString("internal_name");
                        String newStatus = newJson.getJSONObject("status").getString("internal_name");
                        // Production after License expired only clears the owners' role cache.
                        // Moving to Retired or License expired also ends non-owner sessions, and
                        // Retired additionally removes the helpdesk's allowed roles. Any other
                        // transition is only logged.
                        if(("Production").equals(newStatus) && ("License expired").equals(oldStatus)) {
                            MDHSettings.getInstance().removeAllOwnersRoleCache(helpdeskID);
                        } else if(("Retired").equals(newStatus) || ("License expired").equals(newStatus)){
                            MDHSettings.getInstance().removeAllOwnersRoleCache(helpdeskID);
                            MDHSettings.getInstance().removeNonOwnersActiveSessions(helpdeskID);
                            if (("Retired").equals(newStatus)){
                                MDHSettings.getInstance().removeHelpdeskAllowedRoles(helpdeskID);
                            }
                        }
                        message = existingPortalName+" instance 'Status' changed from '"+oldStatus+"' to '"+newStatus+"'";
                        MDHSettings.getInstance().populateCommonMessageInSystemLog("ESM","servicedesk instance",message,"service desk instance status has changed","Update",MDHThreadLocal.getUserId());
                    }

                    if (differingValues.containsKey("description")){
                        message = existingPortalName+" instance 'description' changed from '"+oldJson.getString("description")+"' to '"+newJson.getString("description")+"'";
                        MDHSettings.getInstance().populateCommonMessageInSystemLog("ESM","servicedesk instance",message,"service desk instance description has changed","Update",MDHThreadLocal.getUserId());
                    }

                    if (differingValues.containsKey("license_details")){
                        String licensename = newJson.getJSONObject("license_details").getString("name");
                    
                        // A license named "NO_LICENSE_ALLOCATED_" plus the helpdesk id marks an
                        // instance without a license; for helpdesk 7 that is
                        // "NO_LICENSE_ALLOCATED_7", which is logged as a removal.
                        if (licensename.equals("NO_LICENSE_ALLOCATED_"+helpdeskID)){
                            message = "License removed in "+existingPortalName+" instance";
                        }
                        else {
                            message = newJson.getJSONObject("license_details").getString("edition")+" edition"+" license assigned as a new license in "+existingPortalName+" instance";
                            // Assigning a Standard edition license to an instance whose type name
                            // is IT (compared ignoring case) also disables the scan schedule.
                            if("Standard".equalsIgnoreCase(newJson.getJSONObject("license_details").getString("edition")) && "IT".equalsIgnoreCase(newJson.getJSONObject("type").getString("name"))){
                                AssetUtil.getInstance().disableScanScheduleForStd();
                            }
                        }
                        MDHSettings.getInstance().populateCommonMessageInSystemLog("ESM","servicedesk instance",message,"service desk instance license has changed","Update",MDHThreadLocal.getUserId());
                    }

                    if (differingValues.containsKey("owners")){
                        message = "ServiceDesk instance owners are modified"+" in "+existingPortalName+" instance.\nNew owners are : ";
                        JSONArray ownersArray = newJson.getJSONArray("owners");
                        // Builds the owner list from the first name onward, e.g. owners A, B, C
                        // give "A ,B ,C". getJSONObject(0) requires at least one owner in the
                        // array.
                        String names = ownersArray.getJSONObject(0).getString("name");
                        for (int i = 1; i < ownersArray.length(); i++) {
                            names += " ," +  ownersArray.getJSONObject(i).getString("name");
                        }
                        message += names;
                        MDHSettings.getInstance().populateCommonMessageInSystemLog("ESM","servicedesk instance",message,"service desk instance owners are changed","Update",MDHThreadLocal.getUserId());
                    }
                } else if ("associate_portal_requester".equals(entity.getName())){
                    if(differingValues.containsKey("is_alluser_as_requester")){
                        String criteriaStr = "";
                        // The instance name is looked up by id from the map of all helpdesk names,
                        // rather than read from the bean.
                        message = (MDHSettings.getInstance().getAllHelpdeskNames()).get(helpdeskID) +" instance user's type has changed.\nNew user's list conditions:\n";
                        if(newJson.getBoolean("is_alluser_as_requester")){
                            message += "All user as requester";
                        } else {
                            JSONArray reqConditions = newJson.getJSONArray("requester_conditions");
                            for(int i=0; i<reqConditions.length(); i++){
                                JSONObject criteria = reqConditions.getJSONObject(i);
                                String value = criteria.getJSONArray("values").toString();
                                // A logical operator of "-" is left out of the text, so only
                                // conditions joined by a real operator get an operator prefix.
                                if(!criteria.getString("logical_operator").equals("-"))
                                criteriaStr += criteria.getString("logical_operator")+" ";
                                // The values array's JSON text loses its outer brackets, so
                                // ["a","b"] is written as "a","b". A condition then reads like:
                                // AND dept is "a","b".
                                criteriaStr += criteria.getString("field") + " " + criteria.getString("condition") + " " + value.substring(1, value.length()-1) + " ";
                            }
                            message += criteriaStr;
                        }
                        MDHSettings.getInstance().populateCommonMessageInSystemLog("ESM","servicedesk instance",message,"service desk instance user's type has changed","Update",MDHThreadLocal.getUserId());
                    }
                }
            }
        }catch(Exception e){
            // Any failure is printed and rethrown unchanged, so the caller still sees the error.
            e.printStackTrace();
            throw e;
        }
    }
    
    /**
     * Always false: delete failures from this listener never request a notification.
     */
    public boolean isNotificationNeededForDeleteFailure() {
        return false;
    }
	
    /**
     * Runs before the write. It may throw to cancel the operation, call MDHFactory itself, or
     * rewrite the bean object the framework is about to persist.
     */
    @Override
    public void beforeDBEvent(EntityEvent event) throws Exception {
        // On an asset build every operation through this listener is rejected, before any other
        // check.
        if(MDHSettings.getInstance().isAssetBuild()) {
            throw new SDPAPIException("mdh.unsupported.operation", 11002);
        }
        Long helpdeskID = event.old_ro_beanobj.getId();
        Long userID = ServiceDeskUtil.getInstance().getUserId();
        // Ownership and organization-admin status are computed once for the current user and
        // reused by the update checks and validateUpdatePortalData.
        boolean isPortalOwner = MDHSettings.getInstance().isPortalOwnerForHelpdesk(helpdeskID,userID);
        boolean isOrgAdmin = MDHSettings.getInstance().isOrganizationAdmin();
        try{
            JSONObject oldJson = event.old_ro_beanobj;
            if (event.getEntity().getName().equals("portal") && EventType.DELETE.equals(event.getType())) {
                // Instances whose type internal name is IT can never be deleted.
                if(oldJson.getJSONObject("type").getString("internal_name").equals("IT")) {
                    throw new SDPAPIException("mdh.it.instance.requesters", 11243);
                }
                String statusName = oldJson.getJSONObject("status").getString("internal_name");
                DTObject dto = null;
                JSONObject jsonObj = new JSONObject();
                Long helpdeskId = oldJson.getLong("id");
                jsonObj.put("id",helpdeskId);
                // Who may delete depends on the old status. New needs an organization admin,
                // Production and License expired are never deletable, and any other status (for
                // example Pre-Production or Retired) needs a portal owner.
                if(("New").equals(statusName)) {
                    if(!MDHSettings.getInstance().isOrganizationAdmin()){
                        throw new SDPAPIException("mdh.instance.operation.privilege",new String[]{"Organization admin", "delete", statusName},11111,new ArrayList());
                    }
                    dto = new MDHFactory().deleteHelpdesk(jsonObj);
                } else if(("Production").equals(statusName) || ("License expired").equals(statusName)) {
                    throw new SDPAPIException("mdh.unsupported.operation", 11002);
                } else {
                    if(!isPortalOwner){
                        throw new SDPAPIException("mdh.instance.operation.privilege",new String[]{"servicedesk instance admin", "delete", statusName},11113,"status");
                    }
                    dto = new MDHFactory().deleteHelpdesk(jsonObj);
                }
                // On a non-200 result the DTObject's message is used, falling back to the text for
                // its i18n key. The status code is passed into the thrown exception.
                if(dto.statusCode != 200){
                    String msg = dto.message;
                    if(msg==null) {
                        msg = SDResourceBundle.getI18nMsg(dto.i18nKey);
                    }
                    throw new SDPAPIException(msg, dto.statusCode);
                }
                // The deletion is logged only after MDHFactory reports success.
                MDHSettings.getInstance().populateCommonMessageInSystemLog("ESM","servicedesk instance",oldJson.getString("name")+" instance is deleted","service desk instance deletion","Delete",MDHThreadLocal.getUserId());
            } else if(EventType.UPDATE.equals(event.getType())){
                // This bean object is what the generic update will write. Every name collected in
                // fieldsToBeRemoved is stripped from it at the end, so those fields are changed
                // only through MDHFactory or UserAPIUtil, or not at all.
                EntityBeanObject currentUpdateObject = event.request.inputData.getCurrentBeanObject();
                HashSet<String> fieldsToBeRemoved = new HashSet<>();
                JSONObject newJson = event.new_beanobj;
                Map<String, FieldDiff> differingValues = event.differingValues;
                Object o = null;
                if ("portal".equals(event.getEntity().getName())) {
                    // Owners and license are never written by the generic update; only
                    // updateHelpDesk applies them.
                    fieldsToBeRemoved.add("owners");
                    fieldsToBeRemoved.add("license_details");
                    JSONObject statusJson = newJson.getJSONObject("status");
                    // The request may give the new status by id alone. Its internal name is then
                    // filled in from the status map, because later checks compare internal names.
                    // Without id or name the request is rejected.
                    if(!statusJson.has("internal_name")){
                        if(statusJson.has("id")){
                            // Resolve the status internal name from its id
                            statusJson.put("internal_name", (Object) MDHSettings.getInstance().getPortalStatusDetails().get(statusJson.getLong("id")));
                        } else {
                            throw new SDPAPIException(4001, "status");
                        }
                    }
                    // statusName is the status before the update; all privilege decisions below
                    // are based on it.
                    String statusName = oldJson.getJSONObject("status").getString("internal_name");
                    FieldDiff licenseDiff = (differingValues.containsKey("license_details")) ? differingValues.get("license_details") : null;
                    String existingLicenseName = null;
                    if(licenseDiff != null) {
                        JSONObject newLicenseObj = (licenseDiff.getNewValue().equals(null)) ? null : (JSONObject) licenseDiff.getNewValue();
                        existingLicenseName = ((JSONObject) licenseDiff.getOldValue()).getString("name");
                        // A license diff that changes nothing is discarded: the same license name
                        // again, or a removal when the old license is already the placeholder. For
                        // helpdesk 7, removing "NO_LICENSE_ALLOCATED_7" leaves no license diff.
                        if(newLicenseObj != null ? existingLicenseName.equals(newLicenseObj.getString("name")) : ("NO_LICENSE_ALLOCATED_" + helpdeskID).equals(existingLicenseName)){
                            differingValues.remove("license_details");
                            licenseDiff = null;
                        }
                    }
                    // Outside an MDH setup, an update may touch at most two fields, and logo_url
                    // or license_details must be among them. For example, {name} alone or {name,
                    // description, logo_url} is rejected, while {name, logo_url} passes.
                    if ((!MDHSettings.getInstance().isMDHSetup() 
                    && (
                        differingValues.size() > 2
                        || !(differingValues.containsKey("logo_url") 
                        || differingValues.containsKey("license_details"))
                        )) 
                    ) {
                        throw new SDPAPIException("mdh.unsupported.operation", 11002);
                    } 
                    // For a New instance, a user who is not an organization admin must include a
                    // status change, or the update is rejected.
                    if(("New").equals(statusName)) {
                        if(!isOrgAdmin && !differingValues.containsKey("status")){
                            throw new SDPAPIException("mdh.instance.operation.privilege",new String[]{"Organization admin", "update", statusName},11111,"status");
                        } 
                    } else if(("Production").equals(statusName) || ("Pre-Production").equals(statusName) || ("License expired").equals(statusName)) {
                        if(!isPortalOwner){
                            // Drop every other update so that only the license change is applied
                            if(licenseDiff != null) {
                                // All other changed fields are stripped from the bean object as
                                // well, so the generic write applies none of them.
                                fieldsToBeRemoved.addAll(differingValues.keySet());
                                differingValues.clear();
                                differingValues.put("license_details", licenseDiff);
                                newJson.put("isLicenseUpdateByOrgAdmin",true);
                                logger.log(Level.INFO, "Since OrgAdmin update, removing other update operations except license update");
                            }
	                    }
                        else if(!isOrgAdmin && licenseDiff != null) {
                            // Owners who are not organization admins cannot change the license
                            differingValues.remove("license_details");
                            licenseDiff = null;
                        }
                    }
                    // An owners diff is kept only if a new owner appears or an existing one is
                    // dropped. A reordered or identical list is ignored.
                    if(differingValues.get("owners") != null && differingValues.get("owners").getNewValue() != null) {
                        if(!checkIfOwnersListModified(helpdeskID,(JSONArray)differingValues.get("owners").getNewValue())){
                            differingValues.remove("owners");
                        }
                    }
                    // If nothing is left to change, validation and the MDHFactory call are
                    // skipped, but the collected fields are still stripped.
                    if(differingValues.size() > 0) {
                        validateUpdatePortalData(newJson,oldJson,differingValues,userID,isPortalOwner,isOrgAdmin);
                        // The flags written into newJson are passed with it to updateHelpDesk and
                        // decide below whether that call is made.
                        newJson.put("isLicenseAllocated",differingValues.containsKey("license_details"));
                        if (differingValues.get("status") != null) {
                            // Retiring forces the MDHFactory call and removes license_details from
                            // the data sent with it.
                            if(("Retired").equals(statusJson.get("internal_name"))) {
                                newJson.put("isLicenseAllocated",true);
                                newJson.remove("license_details");
                            }
                        }
                        newJson.put("isOwnersAssigned",differingValues.containsKey("owners") && differingValues.get("owners") != null);
                        // The factory is called only for license or owner changes (or retirement).
                        // Other fields such as name and description are left to the generic write.
                        if(newJson.getBoolean("isLicenseAllocated") || newJson.getBoolean("isOwnersAssigned")){
                            o = new MDHFactory().updateHelpDesk(newJson);
                            if(((DTObject)o).statusCode == 200) {
                                // After a successful factory update the status may be moved
                                // directly. Removing a real license from Pre-Production, or
                                // removing the license from Production without a status change,
                                // sets License expired. Any license change on a License expired
                                // instance sets Production.
                                boolean isLicenseRemove = licenseDiff != null && licenseDiff.getNewValue().equals(null);
                                boolean canMovePreproductionToExpired = isLicenseRemove && ("Pre-Production").equals(statusName) && !(("NO_LICENSE_ALLOCATED_" + helpdeskID).equals(existingLicenseName));
                                boolean canMoveProductionToExpired = isLicenseRemove && "Production".equals(statusName) && !differingValues.containsKey("status");
                                if(canMovePreproductionToExpired || canMoveProductionToExpired) {
                                    // "status" is taken out of the removal set before the status
                                    // row is rewritten.
                                    fieldsToBeRemoved.remove("status");
                                    updateHelpdeskStatus(helpdeskID,"License expired"); 
                                } else if(("License expired").equals(statusName) && licenseDiff != null) {
                                    updateHelpdeskStatus(helpdeskID,"Production");
                                }
                            }
                        }
                    }
                } else if("associate_portal_requester".equals(event.getEntity().getName())) {
                    // Requester conditions are applied only by associatePortalUsers, never by the
                    // generic write.
                    fieldsToBeRemoved.add("requester_conditions");
                    // The default helpdesk's requester association cannot be changed.
                    if(MDHSettings.getInstance().isDefaultHelpdesk(newJson.getLong("id"))) {
                        throw new SDPAPIException("mdh.it.instance.requesters", 11098);
                    }
                    o = UserAPIUtil.getInstance().associatePortalUsers(newJson);
                }
                // o stays null when no MDHFactory or UserAPIUtil call was made, and then no error
                // check is needed.
                if(o != null && ((DTObject)o).statusCode != 200) {
                        String msg = ((DTObject)o).message;
                    if(msg==null) {
                        msg = SDResourceBundle.getI18nMsg(((DTObject)o).i18nKey);
                    }
                    throw new SDPAPIException(msg,((DTObject)o).statusCode);
                }
                for(String field:fieldsToBeRemoved){
                    currentUpdateObject.remove(field);
                }
                // When the name changes, internalname follows it, except that IT-type instances
                // always keep "IT Helpdesk".
                if(differingValues.containsKey("name")) {
                    if(oldJson.getJSONObject("type").getString("internal_name").equals("IT")) {
                        currentUpdateObject.put("internalname","IT Helpdesk");
                    } else {
                        currentUpdateObject.put("internalname",newJson.getString("name"));
                    }
                }
                // The stripped bean object is put back so the framework persists only the
                // remaining fields.
                event.request.inputData.setCurrentBeanObject(currentUpdateObject);
            }
        }catch(Exception e){
                e.printStackTrace();
            throw e;
        }
    }

    
    /**
     * Runs a chain of checks on the fields left in differingValues; the first failing check throws
     * and the rest are skipped. Status rules use the old status, while license and owner checks
     * read newJson.
     */
    private void validateUpdatePortalData(JSONObject newJson,JSONObject oldJson, Map<String, FieldDiff> differingValues, Long userID, boolean isPortalOwner, boolean isOrgAdmin) throws Exception {
        
        String statusName = oldJson.getJSONObject("status").getString("internal_name");
        // is_alluser_as_requester, type and isdefault can never be changed through a portal
        // update.
        if(differingValues.containsKey("is_alluser_as_requester")){
            throw new SDPAPIException("mdh.unsupported.operation",11002);
        }
        if(differingValues.containsKey("type")){
            throw new SDPAPIException("mdh.unsupported.operation",11002);
        }
        if(differingValues.containsKey("isdefault")){
            throw new SDPAPIException("mdh.unsupported.operation",11002);
        }
        // An IT-type instance accepts changes only to name, owners, logo_url, description and
        // license_details; any other changed field rejects the whole update.
        if(oldJson.getJSONObject("type").getString("internal_name").equals("IT")) {
            ArrayList<String> validateFields = new ArrayList<>();
            validateFields.add("name");
            validateFields.add("owners");
            validateFields.add("logo_url");
            validateFields.add("description");
            validateFields.add("license_details");
            if(!isUpdateAllowed(differingValues,validateFields)) {
                throw new SDPAPIException("mdh.instance.fields.update.privilege", new String[]{"", "owners, description and license details", "bundled IT"}, 11000, new ArrayList());
            }
        }
        // A Retired instance accepts only name, description and logo_url changes.
        if(statusName.equals("Retired")) {
            ArrayList<String> validateFields = new ArrayList<>();
            validateFields.add("name");
            validateFields.add("description");
            validateFields.add("logo_url");
            if(!isUpdateAllowed(differingValues,validateFields)) {
                throw new SDPAPIException("mdh.instance.fields.update.privilege", new String[]{"", "name and description", "Retired"}, 11000, new ArrayList());
            }
        }

        // Non-owners may change license_details on every status except Retired, which is rejected
        // outright. On New they may also change name, owners, description and logo_url, and on
        // Pre-Production or Production also owners; License expired allows license only.
        if(!isPortalOwner){
        	ArrayList<String> validateFields = new ArrayList<>();
            String exceptionMsg = "";

            if(("Retired").equals(statusName)) {
                throw new SDPAPIException("mdh.unsupported.operation",11002);
            } else {
                exceptionMsg = "'license'";
                validateFields.add("license_details");
                if(("New").equals(statusName)) {
                    exceptionMsg = "'name' ,'description' ,'owners' and 'license'";
                    validateFields.add("name");
                    validateFields.add("owners");
                    validateFields.add("description");
                    validateFields.add("logo_url");
                }else if (("Pre-Production").equals(statusName) || ("Production").equals(statusName)) {
                    exceptionMsg = "'owners' and 'license'";
                    validateFields.add("owners");
                }
            }

            if(!isUpdateAllowed(differingValues, validateFields)){
                throw new SDPAPIException("mdh.instance.fields.update.privilege", new String[]{"Organization admin ", exceptionMsg, statusName}, 11001,new ArrayList());
            }	
        }
        JSONObject allocateLicense = newJson.optJSONObject("license_details");

        // Any license change requires an MDH license to be active.
        if (differingValues.containsKey("license_details") && !MDHLicense.getInstance().isMDHLicense()){
            throw new SDPAPIException("mdh.esm.license.apply", 11222);
        }
        if(allocateLicense != null && differingValues.containsKey("license_details")) {
            String licenseName = allocateLicense.optString("name");
            JSONArray availableLicense = ServiceDeskUtil.getInstance().getAvailableLicense().optJSONArray("license_details");
            // The requested name must be a key of the first entry in the available-license array.
            // An empty or missing name is rejected even before that lookup.
            if(licenseName.isEmpty() || availableLicense.getJSONObject(0).optJSONObject(licenseName) == null ) {
                throw new SDPAPIException("mdh.instance.license.invalid", 11222);
            }
        }

        // License expired accepts exactly one kind of change. If logo_url differs only logo_url is
        // allowed, otherwise only a license assignment is. For example, changing both logo_url and
        // license_details together fails isUpdateAllowed and throws.
        if(statusName.equals("License expired")) {
            ArrayList<String> validateFields = new ArrayList<>();
            if(differingValues.containsKey("logo_url")) {
                validateFields.add("logo_url");
            }
            else if(differingValues.containsKey("license_details") && allocateLicense != null){
                validateFields.add("license_details");
            }
            else {
                throw new SDPAPIException("mdh.license.expired.license.error", 11222);
            }
            if(!isUpdateAllowed(differingValues,validateFields)) {
                throw new SDPAPIException("mdh.instance.fields.update.privilege", new String[]{"", "license", "License expired"}, 11000, new ArrayList());
            }
        }
        FieldDiff statusDiff = differingValues.get("status");
        if(statusDiff != null) {
            // newStatus uses the internal name resolved in beforeDBEvent when only an id was sent.
            String newStatus = newJson.getJSONObject("status").getString("internal_name");
            // Allowed status changes: to Retired from any status except New,
            // and to Production by an owner from any status except Retired
            if (("Retired").equals(newStatus) ? ("New").equals(statusName)
                : (!(("Production").equals(newStatus)) || ("Retired").equals(statusName) || !isPortalOwner)){

                    throw new SDPAPIException("mdh.unsupported.operation",11002,"status");
            }
            // Moving to Production needs a real existing license, or a license change in the same
            // request. A missing license or the placeholder without a license diff is rejected.
            if (("Production").equals(newStatus)) {
                JSONObject existingLicenseObject = oldJson.optJSONObject("license_details");
                Long helpdeskId = newJson.getLong("id");
                if((existingLicenseObject == null || existingLicenseObject.getString("name").equals("NO_LICENSE_ALLOCATED_"+helpdeskId)) && !differingValues.containsKey("license_details")){
                    throw new SDPAPIException("mdh.production.license", 11223);
                }
            }
        }
        JSONArray ownedByArray = newJson.getJSONArray("owners");
        if(differingValues.containsKey("owners")) {
            // A New instance may have at most one owner.
            if(("New").equals(statusName) && ownedByArray.length() > 1) {
                throw new SDPAPIException("mdh.unsupported.operation",11002);
            }
            Long ownedBy = null;
	        for (int i = 0; i < ownedByArray.length(); i++) {
                ownedBy = ownedByArray.getJSONObject(i).optLong("id");
                // optLong yields 0 for an owner without an id, so such entries are rejected the
                // same way as users without a login name.
                if( ownedBy.equals(0L) || ServiceDeskUtil.getInstance().getLoginNameFor(ownedBy) == null) {
                    throw new SDPAPIException("mdh.instance.owners.no.login", ServiceDeskUtil.getInstance().getUserName(ownedBy), 11007, "owners");
                }
            }
        }
    }

    /**
     * Returns true only if every changed field is in validateFields; an empty differingValues map
     * always passes.
     */
    private boolean isUpdateAllowed(Map differingValues, ArrayList<String> validateFields) {

        for(Object fieldObj : differingValues.keySet()) {
            String fieldname = (String)fieldObj;
            if(!validateFields.contains(fieldname)) {
                return false;
            }
        }
        return true;
    }

    // True if an owner was added or any existing owner was removed
    private boolean checkIfOwnersListModified(Long helpdeskId, JSONArray newOwners) throws Exception {
        Long userId = ServiceDeskUtil.getInstance().getUserId();

        ArrayList existingOwners = MDHSettings.getInstance().getHelpdeskOwnerIds(helpdeskId);
       
        boolean isUserOrgAdminOnly = !existingOwners.contains(userId) && MDHSettings.getInstance().isOrganizationAdmin();

        Long newOwnerId = null;

        // Any id in the new list that is not a current owner means an owner was added.
        for (int i = 0; i < newOwners.length(); i++) {
            newOwnerId = newOwners.getJSONObject(i).getLong("id");
            if(!existingOwners.contains(newOwnerId)){
                return true;
            }
        }
        // If no id is new, the list changed only when it is shorter. Existing owners [1,2,3] with
        // new [1,2] give 3 > 2, so true; new [2,1] gives false.
        boolean isNewOwnersValid = (existingOwners.size() > newOwners.length());
        return isNewOwnersValid;
    }

    /**
     * Writes the status id for the given status name straight into the STATUSID column of the
     * HelpDeskDetails row with this ID.
     */
    private void updateHelpdeskStatus(Long helpdeskId, String statusName) throws Exception {
        UpdateQueryImpl uQueryImpl = new UpdateQueryImpl("HelpDeskDetails");
        Criteria cri = new Criteria(Column.getColumn("HelpDeskDetails", "ID"), helpdeskId, 0);
        uQueryImpl.setCriteria(cri);
        uQueryImpl.setUpdateColumn("STATUSID", MDHSettings.getInstance().getPortalStatusId(statusName));
        ResourcesUtil.getInstance().update(uQueryImpl);
    }
}
