package com.calvodex.sdpod.v3api.workflow.action;

import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request's notification action, which no file of the tree held: written from the MSP edition's subclass. Its
 * addresses are resolved as the notification action resolves them (the request's rule util: users, placeholders,
 * organization roles); then its placeholders go through getPlaceHoldersAddresses, the step where an edition adds the
 * users its own placeholders stand for (the MSP edition's account managers and point of contact). The request's own
 * placeholders are those that the rule util resolved, so the step adds none of its own.
 */
public class RequestNotificationActionDispatcher extends WorkFlowNotificationActionDispatcher {

    public RequestNotificationActionDispatcher(WorkFlowExecutionIO workFlowExecutionIO, ActionDetail actionDetails) {
        super(workFlowExecutionIO, actionDetails);
    }

    public RequestNotificationActionDispatcher(WorkFlowExecutionIO workFlowExecutionIO, String module, JSONObject jsonFromExternalScript) throws JSONException {
        super(workFlowExecutionIO, module, jsonFromExternalScript);
    }

    @Override
    protected NotificationActionDetail getNotificationAddress(NotificationActionDetail notificationActionDetail) throws Exception {
        super.getNotificationAddress(notificationActionDetail);
        getPlaceHoldersAddresses(notificationActionDetail.getToPlaceHolderList(), notificationActionDetail.getNotificationMode(), notificationActionDetail, NotificationAddressType.TO);
        getPlaceHoldersAddresses(notificationActionDetail.getCcPlaceHolderList(), notificationActionDetail.getNotificationMode(), notificationActionDetail, NotificationAddressType.CC);
        return notificationActionDetail;
    }

    /** The addresses of the placeholders beyond those the request's rule util resolved: none of the request's own. */
    public void getPlaceHoldersAddresses(List placeHolders, WorkFlowConfig.NotificationModeType mode, NotificationActionDetail notificationDetails, NotificationAddressType addressType) throws Exception {
    }
}
