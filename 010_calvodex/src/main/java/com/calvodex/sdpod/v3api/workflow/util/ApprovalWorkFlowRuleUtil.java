/*
 * Customises the workflow rule hooks for approval records. Notification address resolution answers
 * the "approver" placeholder from the bean's approver object and leaves every other case to the
 * parent class. Notification template and dollar-variable access is tied to the HelpdeskConfig
 * role, and approval-level fields and user input are trimmed before the parent logic runs. For
 * organisation roles bound to a SITE or REGION on request approvals and their levels, it picks a
 * site or region from the request and returns the user linked to that role there.
 */
package com.calvodex.sdpod.v3api.workflow.util;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.rule.Variable;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.WorkFlowInternalBridge;
import com.calvodex.sdpod.v3api.workflow.action.WorkFlowNotificationActionDispatcher;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApprovalWorkFlowRuleUtil extends WorkFlowRuleUtil {

    @Override
    protected List<Long> getPlaceHoldersAddress(Long placeHolderID, EntityBeanObject bean, WorkFlowNotificationActionDispatcher.NotificationActionDetail notificationActionDetail, WorkFlowNotificationActionDispatcher.NotificationAddressType addressType, WorkFlowExecutionIO workFlowExecutionIO) throws Exception {
        // The numeric placeholder ID is turned into its configured name, and the branches below
        // test that name.
        String placeHolder = ServiceDeskUtil.getInstance().getPlaceHolderName(new Long(placeHolderID.toString()), "NAME");
        List<Long> userIDs = new ArrayList<>();
        if(placeHolder.equals("approver")){
            // The inherited module name must be "approval" itself or any entity that descends from
            // it, so approval subtypes also resolve the approver.
            if(module.equals("approval") || Entity.getByName(module).isDescendantOf(Entity.getByName("approval"))) {
                JSONObject approver = bean.optJSONObject("approver");
                if (approver != null) {
                    // Only one ID is taken, from the approver's "id" key; getLong throws if that
                    // key is absent.
                    userIDs.add(approver.getLong("id"));
                }
            }
        }
        // The list is empty when the placeholder is not "approver", the module is not
        // approval-related, or the bean has no approver object; in each of these cases the parent
        // resolves the address.
        if (userIDs.isEmpty()) {
            return super.getPlaceHoldersAddress(placeHolderID, bean, notificationActionDetail, addressType, workFlowExecutionIO);
        }
        return userIDs;
    }


    @Override
    public boolean isNotificationTemplateAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        // The role check runs first; the system-user check is evaluated only when the caller lacks
        // HelpdeskConfig.
        return ServiceDeskUtil.getInstance().isUserContainsRoleInAPIContext("HelpdeskConfig") || ServiceDeskUtil.getInstance().isSystemUserInAPI();
    }

    public boolean isNotificationDollarVariableOperationAuthorized() throws Exception {
        return ServiceDeskUtil.getInstance().isUserContainsRoleInAPIContext("HelpdeskConfig");
    }

    protected boolean includeFieldAsDollarVariable(Field field, Field holder, APIRequest apiRequest, String xPath) throws Exception {
        MultiLevelApprovalUtil mLUtil = MultiLevelApprovalUtil.getInstance();
        // True for fields whose owning entity sits under the approval-level entity.
        Boolean isApprovalLevelEntity = MultiLevelApprovalUtil.isDescendantOfApprovalLevel(field.getEntity());
        if(isApprovalLevelEntity){
            // On approval levels, "comments" and "value" are never offered as dollar variables;
            // every other field follows the parent's rules.
            if(field.getName().equals("comments") || field.getName().equals("value")){
                return false;
            }
        }
        return super.includeFieldAsDollarVariable(field, holder, apiRequest, xPath);
    }

    public void getUserRolesForWFActionAuthorization(ArrayList<String> actionConfigRoles){
        // The list is filled in place, with CommonRequestConfig added ahead of whatever roles the
        // parent appends.
        actionConfigRoles.add("CommonRequestConfig");
        super.getUserRolesForWFActionAuthorization(actionConfigRoles);
    }

    @Override
    protected void transformPartialDataInJSON(Entity entity, EntityBeanObject entityBeanObject, List<String> userGivenFields) throws Exception {
        MultiLevelApprovalUtil mLUtil = MultiLevelApprovalUtil.getInstance();
        // This edits the caller's list, so the parent call below and any later reader of the list
        // no longer see "approvals"; nothing changes if it was not given.
        if(mLUtil.isDescendantOfApprovalLevel(entity)){
            userGivenFields.remove("approvals");
        }
        super.transformPartialDataInJSON(entity, entityBeanObject, userGivenFields);
    }

    @Override
    public List<Long> getUserIdsForOrgRole(Long orgRoleId, EntityDOHolder entityDOHolder, WorkFlowExecutionIO workFlowExecutionIO) throws Exception {

        // The override applies only to request_approval and request_approval_level, and role IDs 1
        // and 2 bypass it and go straight to the parent.
        if((entityDOHolder.getEntity().equals(Entity.getByName("request_approval"))
                || entityDOHolder.getEntity().equals(Entity.getByName("request_approval_level"))) &&  !orgRoleId.equals(Long.valueOf(1L)) && !orgRoleId.equals(Long.valueOf(2L)) ) {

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
                    // If there is no department value, on-behalf-of is tried next, and the
                    // requester's value is read only when on-behalf-of is null. For example, with
                    // no department site and an on-behalf-of site present, that site is used even
                    // if the requester has one.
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
                    // The third argument is passed as null, and the lookup is keyed by the chosen
                    // site or region ID and the org role's own ID.
                    JSONArray roleArray = WorkFlowInternalBridge.getInstance().getAssociationDetails(requestDeptBean.getId(), orgRole.getLong("id"), null);
                    if(roleArray!= null && !roleArray.isEmpty()) {
                        // Only the first association is used, so at most one user ID is returned.
                        JSONObject roleObj = roleArray.getJSONObject(0);
                        JSONObject userJSON = roleObj.getJSONObject("user");
                        userIds.add(userJSON.getLong("id"));
                    }
                    // Once a site or region was found, the result is returned even if it is empty;
                    // the parent is consulted only when none of the three paths gave a value.
                    return userIds;
                }
            }
        }
        return super.getUserIdsForOrgRole(orgRoleId, entityDOHolder, workFlowExecutionIO);

    }
}
