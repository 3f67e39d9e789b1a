/*
 * Customises the workflow rule hooks for request notifications. Rule paths such as "to.email_id"
 * are mapped onto the to, cc and bcc fields themselves, and their array values get a user display
 * form. The "sender" placeholder is answered from the bean, and is_public is hidden from dollar
 * variables. Template and dollar-variable access is tied to HelpdeskConfig, and
 * CommonRequestConfig is added to the action roles. Organisation roles bound to a SITE or REGION
 * resolve to the user linked to that role at the request's site or region.
 */
package com.calvodex.sdpod.v3api.workflow.util;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.rule.Variable;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.WorkFlowInternalBridge;
import com.calvodex.sdpod.v3api.workflow.action.WorkFlowNotificationActionDispatcher;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationWorkFlowRuleUtil extends WorkFlowRuleUtil {
    @Override
    public Field getField(String fieldName, Entity fieldEntity, Entity ruleModuleEntity){
        // A rule written on the email sub-path is evaluated against the whole address field; any
        // other name is resolved by the parent.
        if(fieldName.equals("to.email_id")){
            return EntityFields.getFieldByName(fieldEntity, "to");
        }else if(fieldName.equals("cc.email_id")){
            return EntityFields.getFieldByName(fieldEntity, "cc");
        }else if(fieldName.equals("bcc.email_id")){
            return EntityFields.getFieldByName(fieldEntity, "bcc");
        }else {
            return super.getField(fieldName, fieldEntity, ruleModuleEntity);
        }
    }
    @Override
    public boolean isNotificationTemplateAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        return ServiceDeskUtil.getInstance().isUserContainsRoleInAPIContext("HelpdeskConfig") || ServiceDeskUtil.getInstance().isSystemUserInAPI();
    }

    @Override
    public boolean isNotificationDollarVariableOperationAuthorized() throws Exception {
        return ServiceDeskUtil.getInstance().isUserContainsRoleInAPIContext("HelpdeskConfig");
    }

    @Override
    protected List<Long> getPlaceHoldersAddress(Long placeHolderID, EntityBeanObject bean, WorkFlowNotificationActionDispatcher.NotificationActionDetail notificationActionDetail, WorkFlowNotificationActionDispatcher.NotificationAddressType addressType, WorkFlowExecutionIO workFlowExecutionIO) throws Exception {
        String placeHolder = ServiceDeskUtil.getInstance().getPlaceHolderName(new Long(placeHolderID.toString()), "NAME");
        List<Long> userIDs = new ArrayList<>();
        // "sender" is answered here even when the result is empty; it never falls back to the
        // parent.
        if(placeHolder.equals("sender")){
            EntityBeanObject sender = bean.getEntityBeanObject("sender");
            // org.json's NULL equals both Java null and itself, so a missing or JSON-null sender
            // adds nothing.
            if(!JSONObject.NULL.equals(sender)) {
                userIDs.add(sender.getId());
            }
            return userIDs;
        }else{
            return super.getPlaceHoldersAddress(placeHolderID, bean, notificationActionDetail, addressType, workFlowExecutionIO);
        }
    }

    @Override
    protected boolean includeFieldAsDollarVariable(Field field, Field holder, APIRequest apiRequest, String xPath) throws Exception {
        // is_public is never offered as a dollar variable.
        if(field.getName().equals("is_public")){
            return false;
        }
        return super.includeFieldAsDollarVariable(field, holder, apiRequest, xPath);
    }

    public Object getDisplayValueForRule(Field field, String inputFieldName, Object fieldValue) throws Exception {
        // Only to, cc and bcc values that arrive as a JSONArray get the user display transform;
        // other shapes and fields use the parent's display value.
        if(("to".equals(field.getName()) || "cc".equals(field.getName())  || "bcc".equals(field.getName())) && fieldValue instanceof JSONArray){
            JSONArray jsa = (JSONArray)fieldValue;
            return getTransformedUserDislayValue(field, jsa);
        }
        return super.getDisplayValueForRule(field, inputFieldName, fieldValue);
    }

    public void getUserRolesForWFActionAuthorization(ArrayList<String> actionConfigRoles){
        // CommonRequestConfig is added ahead of the roles the parent appends to the same list.
        actionConfigRoles.add("CommonRequestConfig");
        super.getUserRolesForWFActionAuthorization(actionConfigRoles);
    }

    @Override
    public List<Long> getUserIdsForOrgRole(Long orgRoleId, EntityDOHolder entityDOHolder, WorkFlowExecutionIO workFlowExecutionIO) throws Exception {

        // The override applies only to request_notification, and role IDs 1 and 2 go straight to
        // the parent.
        if(entityDOHolder.getEntity().equals(Entity.getByName("request_notification")) &&  !orgRoleId.equals(Long.valueOf(1L)) && !orgRoleId.equals(Long.valueOf(2L)) ) {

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
                    // With no department value, on-behalf-of is tried next, and the requester's
                    // value is read only when on-behalf-of is null. For example, with no
                    // department or on-behalf-of site, the requester's site is used.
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
                        // Only the first association counts, giving at most one user ID.
                        JSONObject roleObj = roleArray.getJSONObject(0);
                        JSONObject userJSON = roleObj.getJSONObject("user");
                        userIds.add(userJSON.getLong("id"));
                    }
                    // A found site or region ends the search even if no user is linked; the parent
                    // handles only the case where all three paths were empty.
                    return userIds;
                }
            }

        }
        return super.getUserIdsForOrgRole(orgRoleId, entityDOHolder, workFlowExecutionIO);
    }
}
