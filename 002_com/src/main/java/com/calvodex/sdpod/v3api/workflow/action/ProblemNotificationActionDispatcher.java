package com.calvodex.sdpod.v3api.workflow.action;

import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A problem's notification action, which no file of the tree held: written from the MSP edition's subclass. Its
 * addresses are resolved as the notification action resolves them (the problem's rule util: users, placeholders,
 * organization roles); then its organization roles go through getAddressesForOrgRoles, the step where an edition adds
 * the users of its own roles (the MSP edition's account managers and point of contact). The problem's own roles are
 * those that the rule util resolved, so the step adds none of its own.
 */
public class ProblemNotificationActionDispatcher extends WorkFlowNotificationActionDispatcher {

    public ProblemNotificationActionDispatcher(WorkFlowExecutionIO workFlowExecutionIO, ActionDetail actionDetails) {
        super(workFlowExecutionIO, actionDetails);
    }

    public ProblemNotificationActionDispatcher(WorkFlowExecutionIO workFlowExecutionIO, String module, JSONObject jsonFromExternalScript) throws JSONException {
        super(workFlowExecutionIO, module, jsonFromExternalScript);
    }

    @Override
    protected NotificationActionDetail getNotificationAddress(NotificationActionDetail notificationActionDetail) throws Exception {
        super.getNotificationAddress(notificationActionDetail);
        getAddressesForOrgRoles(notificationActionDetail.getToOrgRolesList(), notificationActionDetail.getNotificationMode(), notificationActionDetail, NotificationAddressType.TO);
        getAddressesForOrgRoles(notificationActionDetail.getCcOrgRolesList(), notificationActionDetail.getNotificationMode(), notificationActionDetail, NotificationAddressType.CC);
        return notificationActionDetail;
    }

    /** The addresses of the organization roles beyond those the problem's rule util resolved: none of the problem's own. */
    public void getAddressesForOrgRoles(List orgRoleIds, WorkFlowConfig.NotificationModeType mode, NotificationActionDetail notificationDetails, NotificationAddressType addressType) throws Exception {
    }
}
