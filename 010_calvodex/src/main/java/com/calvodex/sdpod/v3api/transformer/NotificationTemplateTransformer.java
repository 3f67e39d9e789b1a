/*
 * Shapes notification templates between the v3 API and storage, on top of the default entity
 * transformer. On output, transformEntityJSON sets each template's mode to SMS or email from its
 * notification type. For internal requests on service-desk builds, it also replaces the display
 * name with a resource key, looked up in a fixed table by notification type. getTransformedValue
 * then turns the display_name field into text localized for the logged-in user, falling back to a
 * default key when it is empty. On input, getValueToStore turns an empty or null content value
 * into an empty string.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.NotificationTemplateBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.validator.NotificationTemplateValidator;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONObject;

public class NotificationTemplateTransformer extends DefaultEntityTransformer {

    private static Logger logger = Logger.getLogger(NotificationTemplateTransformer.class.getName());

    public NotificationTemplateTransformer(Entity e) {
        super(e);
    }

    /**
     * Runs the default transformation first, so the bean is already filled before the notification
     * type, module name and display name are read and overwritten here.
     */
    @Override
    public void transformEntityJSON(EntityBeanObject entityJson, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
        super.transformEntityJSON(entityJson, listInfo, additionalInfo, navInfo);
        NotificationTemplateBean notifBean = (NotificationTemplateBean) entityJson;
        String notifyType = notifBean.getNotificationType();
        // Email is the default: a null or empty type, or any type that passes neither SMS test
        // below, stays email.
        String mode = NotificationTemplateValidator.EMAIL;
        if (notifyType != null && !(notifyType.equals(""))) {
            // Either test selects SMS. For example, "Technician_SMS" ends with "_SMS", and
            // "BusinessRule_SMS_2" starts with "BusinessRule_SMS" though it does not end with
            // "_SMS". "Technician_E-Mail" passes neither test and stays email.
            if ((notifyType.endsWith("_SMS")) || notifyType.startsWith("BusinessRule_SMS")) {
                mode = NotificationTemplateValidator.SMS;
            }
        }

        // The display-name swap runs only on service-desk builds; on other builds only the mode is
        // set.
        if(ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
            // The bridge is loaded by class name and a new instance is made on each call, so a
            // class that cannot be found or instantiated fails the whole transformation with an
            // exception.
            AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
            // All three checks must hold: the request is internal, the module is Request, Notes or
            // Approval in any letter case, and the type is in the set the bridge returns from the
            // rules.
            if (APIContext.getAPIRequest().isInternalReq && ("Request".equalsIgnoreCase(notifBean.getModuleName()) || "Notes".equalsIgnoreCase(notifBean.getModuleName()) || "Approval".equalsIgnoreCase(notifBean.getModuleName()))
                    && notifyType != null && sdpBridge.getImageSupportedNotifyTypeFromRules().contains(notifyType)) {
                // The display name becomes a resource key rather than readable text, and
                // getTransformedValue later resolves it through the resource bundle. A type that
                // is in the bridge's set but absent from the table yields null here.
                notifBean.setDisplayName(getKeyForNotificationType(notifyType));
            }
        }
        // Set after the branch above, so the mode is stored whether or not the display name was
        // replaced.
        notifBean.setModeValue(mode);
    }

    /**
     * Applies the default conversion first, then maps a missing content value onto an empty
     * string, so a stored template body is never null.
     */
    @Override
    public Object getValueToStore(Field field, Object jsonValue) throws Exception {
        jsonValue = super.getValueToStore(field, jsonValue);

        if ("content".equalsIgnoreCase(field.getName())) {
            // Covers three empty forms: Java null, the JSON null sentinel, and any value whose
            // text is empty. Fields other than content pass through unchanged.
            if (jsonValue == null || JSONObject.NULL.equals(jsonValue) || "".equals(jsonValue.toString())) {
                jsonValue = "";
            }
        }
        return jsonValue;
    }

    /**
     * Localizes only the display_name field, matched exactly and case-sensitively; every other
     * field goes to the default transformation.
     */
    @Override
    public Object getTransformedValue(Field field, Object value, ListInfo listInfo) throws Exception {
        if ("display_name".equals(field.getName())) {
            // An absent or empty display name falls back to a fixed resource key, so the caller
            // always gets some label.
            if (value == null || "".equals(value)) {
                value = "sdp.admin.change.stageandstatus.notificationtemplate";
            }
            // The cast expects the value to be text; a non-string value throws a
            // ClassCastException outside the try block below.
            String displayName = (String) value;
            // The bundle is built for the logged-in user taken from the API context, so the same
            // key can resolve to different text per user.
            SDResourceBundle bnd = new SDResourceBundle(APIContext.getLoggedInUserId());
            try {
                // Any lookup failure is swallowed and the key itself is returned as the display
                // name; for example, an unknown key comes back unchanged.
                displayName = bnd.getString(displayName);
            } catch (Exception e) {
            }
            return displayName;
        }
        return super.getTransformedValue(field, value, listInfo);
    }
    /**
     * Maps a notification type to the resource key used as its display name. The table is rebuilt
     * on each call. Lookup is by exact, case-sensitive type, and an unlisted type returns null.
     */
    private String getKeyForNotificationType(String notificationType){
        HashMap<String,String> keyNotificationTypePair = new HashMap<>();
        keyNotificationTypePair.put("TechIntimation_E-Mail", "sdp.admin.notificationrules.customize.notify.tmailadd");
        keyNotificationTypePair.put("Technician_E-Mail", "sdp.admin.notificationrules.customize.notify.tmailassign");
        keyNotificationTypePair.put("Technician_Thread_E-Mail", "sdp.admin.notificationrules.customize.notify.tconversationadd");
        keyNotificationTypePair.put("Technician_RequesterEdit_E-Mail", "sdp.admin.notificationrules.customize.notify.requesteredit");
        keyNotificationTypePair.put("RequestForward_E-Mail", "sdp.admin.notificationrules.customize.notify.forward");
        keyNotificationTypePair.put("RequestReply_E-Mail", "sdp.admin.notificationrules.customize.notify.reply");
        keyNotificationTypePair.put("ReqTechNotify_E-Mail", "notificationrules.customize.notify.technician");
        keyNotificationTypePair.put("QueueReqTechNotify_E-Mail", "sdp.admin.notificationrules.customize.notify.addedtogroup");
        keyNotificationTypePair.put("UnpickedQueueReqTechNotify_E-Mail", "sdp.admin.notificationrules.customize.notify.tqunpick");
        keyNotificationTypePair.put("TechSLAEscalation_E-Mail", "sdp.admin.notificationrules.slaoverdue");
        // The five approval levels resolve to one key, and ApproveAction_Request and
        // NotifyReqOnRequestApproveOrReject share another, so different types can show the same
        // label.
        keyNotificationTypePair.put("Approval_Request_Level1", "sdp.admin.notificationrules.customize.notify.approval");
        keyNotificationTypePair.put("Approval_Request_Level2", "sdp.admin.notificationrules.customize.notify.approval");
        keyNotificationTypePair.put("Approval_Request_Level3", "sdp.admin.notificationrules.customize.notify.approval");
        keyNotificationTypePair.put("Approval_Request_Level4", "sdp.admin.notificationrules.customize.notify.approval");
        keyNotificationTypePair.put("Approval_Request_Level5", "sdp.admin.notificationrules.customize.notify.approval");
        keyNotificationTypePair.put("ApproveAction_Request", "sdp.admin.notificationrules.customize.notify.approvalaction");
        keyNotificationTypePair.put("ApproveIfRequesterIsAppr", "sdp.admin.notificationrules.notifyautomateapprovalforrequester");
        keyNotificationTypePair.put("ApproveIfAlreadyApproved", "sdp.admin.notificationrules.notifyautomateapproval");
        keyNotificationTypePair.put("AddedNotes_E-Mail", "sdp.admin.notificationrules.customize.notify.notesattached");
        keyNotificationTypePair.put("RequestResolved_E-Mail", "sdp.admin.notificationrules.customize.notify.requestresolved");
        keyNotificationTypePair.put("RequestReOpened_E-Mail", "sdp.admin.notificationrules.customize.notify.requestreopened");
        keyNotificationTypePair.put("RequestCloseTechNotify_E-Mail", "sdp.admin.notificationrules.customize.notify.techclosed");
        keyNotificationTypePair.put("RequestingForCancelAll_E-Mail", "sdp.admin.notificationrules.notifytech.requestcancel");
        keyNotificationTypePair.put("RevertCancelRequestAll_E-Mail", "sdp.admin.notificationrules.notifytech.revert.requestcancel");
        keyNotificationTypePair.put("TechsOnRequestCancelled_E-Mail", "sdp.admin.notificationrules.notifytech.revert.requestcanceled");
        keyNotificationTypePair.put("ReqOnRequestingCancel_E-Mail", "sdp.admin.notification.customize.requester.cancel.requested");
        keyNotificationTypePair.put("ReqOnRevertCancel_E-Mail", "sdp.admin.notification.customize.requester.revoke.cancel");
        keyNotificationTypePair.put("ReqOnCancelled_E-Mail", "sdp.admin.notification.customize.requester.rquest.canceled");
        keyNotificationTypePair.put("TechOnRequestingCancel_E-Mail", "sdp.admin.notification.customize.technician.cancel.requested");
        keyNotificationTypePair.put("TechOnRevokeCancel_E-Mail", "sdp.admin.notification.customize.technician.revoke.cancel");
        keyNotificationTypePair.put("TechOnCancelled_E-Mail", "sdp.admin.notification.customize.technician.rquest.canceled");
        keyNotificationTypePair.put("TechFRSLAEscalation_E-Mail", "sdp.admin.notificationrules.frslaoverdue");
        keyNotificationTypePair.put("EditQueueReqTechNotify_E-Mail", "sdp.admin.notificationrules.customize.notify.updatedtogroup");
        keyNotificationTypePair.put("EmailCCUsers_NewRequest_E-Mail", "sdp.admin.notificationrule.notifyemailccusers.recreceived");
        keyNotificationTypePair.put("EmailCCUsers_ReqResolved_E-Mail", "sdp.admin.notificationrule.notifyemailccusers.recresolved");
        keyNotificationTypePair.put("EmailCCUsers_ReqClosed_E-Mail", "sdp.admin.notificationrule.notifyemailccusers.recclosed");
        keyNotificationTypePair.put("DCTaskUpdate", "sdp.admin.notification.dcupdate");
        keyNotificationTypePair.put("Notify_Req_On_Tech_Thread_E-Mail", "sdp.admin.notificationrules.notify.requester.ontechreply");
        keyNotificationTypePair.put("Share_Tech_E-Mail", "sdp.admin.notificationrules.customize.share.request.tech");
        keyNotificationTypePair.put("Share_User_E-Mail", "sdp.admin.notificationrules.customize.share.request.user");
        keyNotificationTypePair.put("NotifyReqOnRequestApproveOrReject", "sdp.admin.notificationrules.customize.notify.approvalaction");
        keyNotificationTypePair.put("RecommendTemplate_E-Mail", "sdp.request.notification.recommend.title");
        keyNotificationTypePair.put("Request_Notes_Mention", "note.mention.notify.template");
        keyNotificationTypePair.put("NotifyOnOrgRoleUnResolved_Email", "approval.org.role.not.resolved.notify");
        keyNotificationTypePair.put("ServiceSLAUpdate_Requester_E-Mail", "notification.servicesla.change.toreq");
        keyNotificationTypePair.put("ServiceSLAUpdate_Technician_E-Mail", "notification.servicesla.change.totech");
        keyNotificationTypePair.put("notifyReqOnRequestMove", "request.move.notificationrules.requester.move");
        keyNotificationTypePair.put("NotifyReqOnApprovalClarificationAdd", "sdp.admin.notificationrules.customize.notify.req.approvalclarifadd");
        keyNotificationTypePair.put("NotifyApprOnApprovalClarificationReply", "sdp.admin.notificationrules.customize.notify.appr.approvalclarifreply");
        keyNotificationTypePair.put("NotifyReqOnApprovalClarificationReply", "sdp.admin.notificationrules.customize.notify.req.approvalclarifreply");
        keyNotificationTypePair.put("NotifyNewReqOnPendingClarification", "sdp.admin.notificationrules.customize.notify.newreq.pendingclarif");
        keyNotificationTypePair.put("RequesterAck_E-Mail", "sdp.admin.notificationrules.customize.notify.rmailadd");
        keyNotificationTypePair.put("RequesterUpdate_E-Mail", "sdp.admin.notificationrules.customize.notify.rupdated");
        keyNotificationTypePair.put("RequesterInfo_E-Mail", "sdp.admin.notificationrules.customize.notify.rclosed");
        keyNotificationTypePair.put("RequesterAck_Thread_E-Mail", "sdp.admin.notificationrules.customize.notify.rconversationadd");
        keyNotificationTypePair.put("Auto_IM_RequestWaiting_Editor", "sdp.admin.notificationrules.customize.notify.im.waiting.editor");
        keyNotificationTypePair.put("Auto_IM_RequestWaiting_Requester", "sdp.admin.notificationrules.customize.notify.im.waiting.requester");
        keyNotificationTypePair.put("Auto_IM_RequestUpdated_Requester", "sdp.admin.notificationrules.customize.notify.im.updated.requester");
        keyNotificationTypePair.put("Auto_IM_RequestWaiting_EditorModified", "sdp.admin.notificationrules.customize.notify.im.modified.editor");
        keyNotificationTypePair.put("Auto_IM_RequestWaiting_EditorCancelled", "sdp.admin.notificationrules.customize.notify.im.cancelled.editor");
        keyNotificationTypePair.put("Auto_IM_RequestWaiting_Requester_EditorModified", "sdp.admin.notificationrules.customize.notify.im.modified.requester");
        keyNotificationTypePair.put("Auto_IM_RequestUpdated_Technician", "sdp.admin.notificationrules.customize.notify.im.updated.technician");
        keyNotificationTypePair.put("RequestAssignReqrNotify_E-Mail", "sdp.admin.notificationrules.customize.notify.im.assigntech.requester");
        keyNotificationTypePair.put("RequestRejection_E-Mail","sdp.request.create.new.mail.reject.title");
        return keyNotificationTypePair.get(notificationType);
    }
}
