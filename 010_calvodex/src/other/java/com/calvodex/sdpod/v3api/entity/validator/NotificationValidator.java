/*
 * Validates and prepares notification beans, sent by e-mail or SMS. preProcess defaults the mode
 * to e-mail. On add it copies attachments from a source record, sets skip flags on drafts so they
 * are not sent, and checks the attachment ids against the module. validate runs the inherited
 * checks first. Unless skipped, it then requires a usable outgoing mail server, a to-list whose
 * entries each carry an email_id, and no cc or bcc for SMS. The request's
 * NotificationTransientObject carries state between the steps, including the skip-send flag that
 * lets validate tolerate a missing mail server.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.NotificationBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.notification.NotificationTransientObject;
import com.calvodex.sdpod.v3api.notification.NotificationV3APIUtil;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.workflow.WorkFlowTransientObject;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.v3api.utils.AttachmentAPIUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationValidator extends DefaultEntityValidator {
    public NotificationValidator(Entity entity) {
        super(entity);
    }

    @Override
    public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
        NotificationBean notifyBean = (NotificationBean) currentBean;
        // A failed inherited check returns false at once and skips every notification rule.
        if(!super.validate(diff,currentBean,apiRequest)){
            return false;
        }
        // The request policy's skipBasicValidation bypasses all notification-specific checks, but
        // not the inherited ones above.
        if (apiRequest.requestPolicy.skipBasicValidation) {
            return true;
        }
        NotificationTransientObject notifytrans = NotificationV3APIUtil.getNotificationTransientObject(apiRequest);
        WorkFlowTransientObject workFlowTransientObject = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(apiRequest);
        boolean isSystemNotification = Boolean.TRUE.equals(notifyBean.getIsSystemNotification());
        // Once the transient skip flag is true it stays true; otherwise it is computed from the
        // entity name and notification type, and stays false when no type is set.
        if (!notifytrans.getCanSkipNotifyBaseValidation() && notifyBean.getNotificationType() != null) {
            notifytrans.setCanSkipNotifyBaseValidation(canSkipBasicValidation(apiRequest.entity.getName(), notifyBean.getNotificationType()));
        }
        if (!notifytrans.getCanSkipNotifyBaseValidation()) {
            // The global outgoing server is checked first. On MSP licenses without one, the
            // account that sends to these to and cc addresses is looked up, and its server is
            // checked instead.
            boolean isOutgoingConfigured = ServiceDeskUtil.getInstance().isOutgoingMailConfigured(null);
            if (ServiceDeskUtil.isMSPLicense() && !isOutgoingConfigured) {
                Long accountId = MSPFactory.getMSPDeskUtil().getAccountIdOfOutgoingServer(notifyBean.getEmailTOAsString(), notifyBean.getEmailCCAsString(), apiRequest.userId);
                isOutgoingConfigured = ServiceDeskUtil.getInstance().isOutgoingMailConfigured(accountId);
            }
            // A missing mail server is tolerated only when the transient object says sending will
            // be skipped, as preProcess sets for drafts.
            if (!isOutgoingConfigured && !notifytrans.getSkipSendNotification()) {
                throw new SDPAPIException("mail.warning", "", 4001, new ArrayList<>());
            }
            // An empty or whitespace-only to string is rejected with 4012 unless a workflow
            // field-update validation is present.
            if (notifyBean.getEmailTOAsString().isBlank() && !workFlowTransientObject.validationForFieldUpdateAction.isPresent()) {
                throw new SDPAPIException("apicodes.4012", 4012, "to");
            }
            String mode = notifyBean.getMode();
            //bcc and cc should not be allowed for SMS mode.
            if (mode != null && "SMS".equalsIgnoreCase(mode)) {
                // For SMS, a non-empty bcc is removed from system notifications and rejected with
                // 4001 on others; cc below is handled the same way.
                if (notifyBean.getEmailBCC() != null && notifyBean.getEmailBCC().length() > 0) {
                    if (isSystemNotification) {
                        notifyBean.remove("bcc");
                    } else {
                        throw new SDPAPIException(4001, "bcc");
                    }
                }
                if (notifyBean.getEmailCC() != null && notifyBean.getEmailCC().length() > 0) {
                    if (isSystemNotification) {
                        notifyBean.remove("cc");
                    } else {
                        throw new SDPAPIException(4001, "cc");
                    }
                }
            }
            JSONArray emailTo = notifyBean.getEmailTO();
            // Each to entry must be a JSON object with an email_id key. optJSONObject gives null
            // for a non-object entry, and JSONObject.NULL.equals treats that as null, so a plain
            // string entry also fails with 4012.
            for (int i = 0; i < emailTo.length(); i++) {
                JSONObject toObj = emailTo.optJSONObject(i);
                if (JSONObject.NULL.equals(toObj) || !toObj.has("email_id")) {
                    throw new SDPAPIException("apicodes.4012", 4012, "to");
                }
            }
        }
        return true;
    }

    /**
     * Builds a one-element list holding the navigation info for the source record's attachments
     * path. The path uses the source entity's plural name, or the module name plus "s" when the
     * entity is unknown or its plural is blank. Example: module "change" with id 7 and no plural
     * gives "/changes/7/attachments".
     */
    protected ArrayList<NavigationInfo> getModuleNavInfo(Long entityId, Long copiedFromModuleID, String copiedFromModule) throws Exception {
        ArrayList<NavigationInfo> navInfoList = new ArrayList<>();
        Entity entity = Entity.getByName(copiedFromModule);
        String pluralName = null;
        if (entity != null) {
            pluralName = entity.getPluralName();
        }
        pluralName = pluralName != null && !"".equals(pluralName.trim()) ? pluralName : (copiedFromModule + "s");
        String urlPath = "/" + pluralName + "/" + copiedFromModuleID + "/attachments";
        NavigationInfo navigationInfo = APIFrameworkUtil.getNavigationInfo(urlPath);
        navInfoList.add(navigationInfo);
        return navInfoList;
    }

    /**
     * Returns false here, so basic checks are skipped only when the transient object already
     * allows it; a subclass can override this per entity and notification type.
     */
    public boolean canSkipBasicValidation(String entity, String notificationType) {
        return false;
    }

    @Override
    public void preProcess(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception {
        NotificationBean notifBean = (NotificationBean) currentBean;
        // A missing mode defaults to "E-Mail", so validate applies its SMS rules only when SMS is
        // given explicitly.
        if (notifBean.getMode() == null) {
            notifBean.setMode("E-Mail");
        }
        APIRequest apiRequest = APIContext.getAPIRequest();
        if (EntityOperation.ADD == apiRequest.operation) {
            Long copiedFromModuleID = null;
            String copiedFromModule = null;
            JSONObject copiedFromObj = notifBean.optJSONObject("copied_from");
            // optJSONObject gives null when copied_from is absent, which NULL.equals treats as
            // null, so both source values then stay null.
            if (!JSONObject.NULL.equals(copiedFromObj)) {
                // optLong gives 0 for a missing id and optString gives an empty string for a
                // missing module; the condition below treats both as absent.
                copiedFromModuleID = copiedFromObj.optLong("id");
                copiedFromModule = copiedFromObj.optString("module");
            }
            Long moduleID = apiRequest.navigationInfo.getParentId();
            Long userID = apiRequest.userId;
            // Attachments are copied from the source record only when there is a non-zero source
            // id, a parent id and a non-blank source module.
            if (copiedFromModuleID != null && !copiedFromModuleID.equals(0L) && moduleID != null && copiedFromModule != null && !"".equals(copiedFromModule.trim())) {
                JSONArray attachArray = notifBean.getAttachments();
                if (attachArray != null && attachArray.length() > 0) {
                    ArrayList<NavigationInfo> navInfoList = getModuleNavInfo(moduleID, copiedFromModuleID, copiedFromModule);
                    attachArray = NotificationV3APIUtil.getInstance(currentBean.getEntityOrRelationName()).modifyAttachmentsObject(entity, attachArray, moduleID, copiedFromModuleID, userID, copiedFromModule, apiRequest.reqPath, navInfoList);
                    // If no supplied attachment comes through the copy, the add fails with 4001 on
                    // attachments.
                    if (attachArray == null || attachArray.length() == 0) {
                        throw new SDPAPIException(4001, "attachments");
                    }
                    notifBean.setAttachments(attachArray);
                }
            }
            // For drafts, transient flags skip notification-type replacement, sending, module
            // history and triggers, and the object is stored on the request under
            // "notification_transient_object".
            if (notifBean.getIsDraft()) {
                NotificationTransientObject notifytrans = NotificationV3APIUtil.getNotificationTransientObject(apiRequest);
                notifytrans.setSkipReplaceNotificationTypes(Boolean.TRUE);
                notifytrans.setSkipSendNotification(Boolean.TRUE);
                notifytrans.setIsModuleHistoryNeeded(Boolean.FALSE);
                notifytrans.setIsTriggerCanBeInvoked(Boolean.FALSE);
                apiRequest.setTransientValue("notification_transient_object", notifytrans);
                NotificationV3APIUtil.getInstance().handleDraftAttachments(notifBean, apiRequest.reqPath, apiRequest.userId, entity.getName());
            }
            // Attachment validation runs in strict mode on add, so any invalid id rejects the
            // request instead of being filtered out.
            if (notifBean.getAttachments() != null && !notifBean.getAttachments().isEmpty()) {
                validateAttachments(apiRequest, notifBean, Boolean.TRUE);
            }
        }
    }

    /**
     * Filters the attachments in the notification bean down to those valid for the module.
     * Throws when restrictOnInvalid is set and any attachment is invalid.
     */
    public void validateAttachments(APIRequest request, NotificationBean bean, Boolean restrictOnInvalid) throws Exception {
        JSONArray attachments = bean.getAttachments();
        // optLong turns an entry without an id into 0.
        ArrayList<Long> attachmentsToValidate = IntStream.range(0, attachments.length())
                .mapToObj(attachments::getJSONObject)
                .map(attachment -> attachment.optLong("id"))
                .collect(Collectors.toCollection(ArrayList::new));
        String requestUrl = request.reqPath;
        // Draft URLs are rewritten to the notifications path, so the module name is derived as for
        // a notification; for example "/requests/5/drafts" becomes "/requests/5/notifications".
        if(requestUrl.contains("/drafts")){
            requestUrl = requestUrl.replaceAll("/drafts", "/notifications");
        }
        String validModuleNameForAttachment = AttachmentAPIUtil.getModuleName(entity, SDPAPIUtil.getNavigationInfo(requestUrl));
        ArrayList<Long> validatedAttachments = AttachmentAPIUtil.getInstance().checkAttachmentCriteria(attachmentsToValidate, request.userId, validModuleNameForAttachment, false);
        // Results are compared by count: in strict mode, fewer accepted ids than sent attachments
        // throws 4001.
        if(restrictOnInvalid && validatedAttachments.size() != attachments.length()){
            throw new SDPAPIException(4001, "attachments");
        }
        // In lenient mode a shortfall replaces the attachments with id-only objects for the
        // accepted ids, dropping any other keys the entries held; when all ids pass, the original
        // array is kept.
        if(validatedAttachments.size() != attachments.length()){
            JSONArray newAttachments = new JSONArray();
            validatedAttachments.forEach(attachmentID -> {newAttachments.put(new JSONObject().put("id", attachmentID));});
            bean.setAttachments(newAttachments);
        }
    }
}
