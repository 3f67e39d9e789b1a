/*
 * Customises the workflow rule hooks for notes. Notification placeholders "added_by" and
 * "last_updated_by" are answered from the note bean, and other placeholders go to the parent.
 * Three note flags are hidden from dollar variables, and three flags are dropped from
 * external-action diffs unless the user supplied them in this request. Template and
 * dollar-variable access is tied to HelpdeskConfig, and CommonRequestConfig is added to the action
 * roles. For request notes, organisation roles bound to a SITE or REGION resolve to the user
 * linked to that role at the request's site or region.
 */
package com.calvodex.sdpod.v3api.workflow.util;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.NotesBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.rule.Variable;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.WorkFlowInternalBridge;
import com.calvodex.sdpod.v3api.workflow.action.ExternalActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.action.WorkFlowNotificationActionDispatcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.json.JSONArray;
import org.json.JSONObject;

public class NoteWorkFlowRuleUtil extends WorkFlowRuleUtil {

    @Override
    protected List<Long> getPlaceHoldersAddress(Long placeHolderID, EntityBeanObject bean, WorkFlowNotificationActionDispatcher.NotificationActionDetail notificationActionDetail, WorkFlowNotificationActionDispatcher.NotificationAddressType addressType, WorkFlowExecutionIO workFlowExecutionIO) throws Exception {
        // The bean must be a NotesBean, otherwise the cast throws ClassCastException.
        NotesBean noteBean = (NotesBean) bean;
        noteBean.getId();
        notificationActionDetail.getNotificationMode();
        List<Long> userIds = new ArrayList<>();
        String placeHolder = ServiceDeskUtil.getInstance().getPlaceHolderName(new Long(placeHolderID.toString()), "NAME");
        // Placeholder names are matched case-insensitively here.
        if (placeHolder.equalsIgnoreCase("added_by")){
            userIds.add(noteBean.getAddedBy());
        } else if (placeHolder.equalsIgnoreCase("last_updated_by")) {
            userIds.add(noteBean.getLastUpdatedBy());
        }
        // Any other placeholder leaves the list empty and is resolved by the parent.
        if (userIds.isEmpty()) {
            return super.getPlaceHoldersAddress(placeHolderID, bean, notificationActionDetail, addressType, workFlowExecutionIO);
        }
        return userIds;
    }

    @Override
    protected boolean includeFieldAsDollarVariable(Field field, Field holder, APIRequest apiRequest, String xPath) throws Exception {
        // notify_technician, show_to_requester and add_to_linked_requests are never dollar
        // variables; all other fields follow the parent.
        if(!field.getName().equals("notify_technician") && !field.getName().equals("show_to_requester") && !field.getName().equals("add_to_linked_requests")) {
            return super.includeFieldAsDollarVariable(field, holder, apiRequest, xPath);
        }
        return false;
    }

    @Override
    protected void modifyDiffJSONforExternalAction(Optional<WorkFlowExecutionIO> workFlowExecutionIO, EntityDOHolder bindings, ExternalActionDispatcher.ExternalActionDetail externalAction, JSONObject diffJSON) throws Exception {
        // The "new" section is edited in place, so the diffJSON handed to the parent below already
        // lacks the removed keys.
        JSONObject newDiffJSON = diffJSON.optJSONObject("new");
        List removeList=Arrays.asList("notify_technician", "add_to_linked_requests", "mark_first_response");
        // Reading the tracked user-given fields also resets them, so they are consumed by this
        // call.
        Optional<List<String>> userGivenFieldsOpt = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(APIContext.getAPIRequest()).getAndResetTrackedUserGivenFields();
        removeList.forEach(item -> {
            // A flag survives only if the user explicitly gave it. For example, if only
            // notify_technician was supplied, it stays while add_to_linked_requests and
            // mark_first_response are removed.
            if(!(userGivenFieldsOpt.isPresent() && userGivenFieldsOpt.get().contains(item))) {
                newDiffJSON.remove(item.toString());
            }
        });
        super.modifyDiffJSONforExternalAction(workFlowExecutionIO, bindings, externalAction, diffJSON);
    }

    public boolean isNotificationTemplateAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        return ServiceDeskUtil.getInstance().isUserContainsRoleInAPIContext("HelpdeskConfig") || ServiceDeskUtil.getInstance().isSystemUserInAPI();
    }

    public boolean isNotificationDollarVariableOperationAuthorized() throws Exception {
        return ServiceDeskUtil.getInstance().isUserContainsRoleInAPIContext("HelpdeskConfig");
    }

    public void getUserRolesForWFActionAuthorization(ArrayList<String> actionConfigRoles) {
        actionConfigRoles.add("CommonRequestConfig");
        super.getUserRolesForWFActionAuthorization(actionConfigRoles);
    }

    @Override
    public List<Long> getUserIdsForOrgRole(Long orgRoleId, EntityDOHolder entityDOHolder, WorkFlowExecutionIO workFlowExecutionIO) throws Exception {

        // The override applies only to request_note, and role IDs 1 and 2 go straight to the
        // parent.
        if(entityDOHolder.getEntity().equals(Entity.getByName("request_note")) &&  !orgRoleId.equals(Long.valueOf(1L)) && !orgRoleId.equals(Long.valueOf(2L)) ) {

            JSONObject orgRole = WorkFlowInternalBridge.getInstance().getOrgRoleDetails(orgRoleId);

            String entityType = orgRole.getString("associated_entity");
            if (entityType != null && (entityType.equals("SITE") || entityType.equals("REGION"))) {

                String baseVar = "";
                String requesterVar = "";
                String oboVar = "";
                // SITE roles read the site paths, and REGION roles read the same paths with
                // ".region" appended.
                if (entityType.equals("SITE")) {
                    baseVar = "request.department.site";
                    requesterVar = "request.requester.site";
                    oboVar = "request.on_behalf_of.site";
                } else {
                    baseVar = "request.department.site.region";
                    requesterVar = "request.requester.site.region";
                    oboVar = "request.on_behalf_of.site.region";
                }
                List<Long> userIds = new ArrayList();
                // The department's site or region is the first choice.
                EntityBeanObject requestDeptBean = (EntityBeanObject) entityDOHolder.getValue(new Variable(baseVar)).getValue();
                // Taking OBO Site As Primary
                if (requestDeptBean == null) {
                    // If the department gives no value, on-behalf-of is next, and the requester's
                    // value is read only when on-behalf-of is null.
                    if (entityDOHolder.getValue(new Variable(oboVar)).getValue() != null) {
                        EntityBeanObject oboSiteBean = (EntityBeanObject) entityDOHolder.getValue(new Variable(oboVar)).getValue();
                        if (oboSiteBean != null) {
                            requestDeptBean = oboSiteBean;
                        }
                    } else {
                        requestDeptBean = (EntityBeanObject) entityDOHolder.getValue(new Variable(requesterVar)).getValue();
                    }
                }
                if (requestDeptBean != null) {
                    // The lookup is keyed by the chosen site or region ID and the org role's ID.
                    JSONArray roleArray = WorkFlowInternalBridge.getInstance().getAssociationDetails(requestDeptBean.getId(), orgRole.getLong("id"), null);
                    if(roleArray!= null && !roleArray.isEmpty()) {
                        // Only the first association is used, so at most one user ID is returned.
                        JSONObject roleObj = roleArray.getJSONObject(0);
                        JSONObject userJSON = roleObj.getJSONObject("user");
                        userIds.add(userJSON.getLong("id"));
                    }
                    // A found site or region ends the search even with no linked user; the parent
                    // runs only when all three paths were empty.
                    return userIds;
                }
            }

        }
        return super.getUserIdsForOrgRole(orgRoleId, entityDOHolder, workFlowExecutionIO);
    }
}
