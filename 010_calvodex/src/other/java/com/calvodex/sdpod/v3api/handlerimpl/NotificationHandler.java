/*
 * Handles notification records for the v3 API by sending each mail or SMS and storing it, and
 * serves template content, scope updates and workflow metadata. On add, convertToDO first sends a
 * clone of the input bean through sendMailNotification or sendSMSNotification, then builds the
 * DataObject, adds recipient rows and fills a null description. handleOperation sends template and
 * scope convenience operations to their own code and passes every other request to the parent
 * handler. Flags on the request's NotificationTransientObject let callers skip type replacement,
 * sending, recipient rows, history propagation and attachment source checks. Empty protected hooks
 * are points where a subclass can change notification types, reply headers, scoping and template
 * authorisation.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.NotificationBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.Message;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.notification.NotificationConvenienceOperations;
import com.calvodex.sdpod.v3api.notification.NotificationTransientObject;
import com.calvodex.sdpod.v3api.notification.NotificationV3APIUtil;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.workflow.WFLogger;
import com.calvodex.sdpod.v3api.workflow.action.WorkFlowNotificationActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.notification.util.TechnicianSpaceUtil;
import com.calvodex.servicedesk.v3api.utils.APICodes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.apache.commons.lang3.RegExUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Most per-request choices are read from the NotificationTransientObject of the current
 * APIRequest, so the same handler acts differently for internal sends and plain API calls.
 */
public class NotificationHandler extends DefaultEntityHandler implements WorkFlowInstanceHandler {
    private static Logger logger = Logger.getLogger(NotificationHandler.class.getName());

    private static final WFLogger WF_LOGGER = WFLogger.getLogger(NotificationHandler.class.getSimpleName());

    public NotificationHandler(Entity entity) {
        super(entity);
    }

    /**
     * Does nothing here; convertToDO and updateDOForEdit call it on the original bean unless the
     * transient flag skips it, so a subclass override takes effect at both points.
     */
    protected void replaceNotificationTypes(NotificationBean notifyBean) {
    }

    /**
     * Replacing $ variables after parent descriptions are replaced with $ variables.
     *
     * @param description
     * @param subject
     * @param bean
     * @param notifyBean
     * @throws Exception
     */
    public void replaceTemplateDollarVariables(String description, String subject, EntityBeanObject bean, JSONObject resultJson, String templateType, NotificationBean notifyBean, String mode) throws Exception {
        // Both helpers are chosen by the bean's entity or relation name; the workflow util may be
        // absent, and then the parent handler's replaceVariables is used instead.
        NotificationV3APIUtil notificationV3APIUtil = NotificationV3APIUtil.getInstance(bean.getEntityOrRelationName());
        Optional<WorkFlowRuleUtil> ruleUtil = WorkFlowRuleUtil.getInstance(bean.getEntityOrRelationName());
        boolean isAPIRequestCreated = false;
        try {
            // Variable replacement needs an APIRequest in APIContext; one is pushed only when none
            // exists, and the finally block removes only a request that this call pushed, so a
            // caller's request stays in place.
            if (APIContext.getAPIRequest() == null && ruleUtil.isPresent()) {
                isAPIRequestCreated = ruleUtil.get().createAndPushNewAPIRequestToAPIContext(Entity.getByName(bean.getEntityOrRelationName()), bean);
            }
            // The ${subject} and ${description} placeholders are rewritten to $NotificationSubject
            // and $NotificationDescription only when a notification bean is given, so the later
            // replacement step can resolve them.
            if (notifyBean != null) {
                description = RegExUtils.replaceAll(description, "\\$\\{subject\\}", "\\$NotificationSubject");
                description = RegExUtils.replaceAll(description, "\\$\\{description\\}", "\\$NotificationDescription");
            }
            WorkFlowNotificationActionDispatcher.NotificationActionDetail replacedContentObj = null;
            if (ruleUtil.isPresent()) {
                replacedContentObj = ruleUtil.get().replaceDollarVariablesInNotificationString(subject, description, bean, mode);
            }
            String replacedSubject;
            String replacedContent;
            if (replacedContentObj != null) {
                replacedSubject = replacedContentObj.getSubject();
                replacedContent = replacedContentObj.getContent();
            } else {
                replacedContent = ((PreDefaultEntityHandler) Entity.getByName(bean.getEntityOrRelationName()).getHandlerInstance()).replaceVariables(bean.getId(), description, bean, true);
                replacedSubject = ((PreDefaultEntityHandler) Entity.getByName(bean.getEntityOrRelationName()).getHandlerInstance()).replaceVariables(bean.getId(), subject, bean, false);
            }

            // Attachment variables are found in the description before replacement, because
            // replacement removes the variable names; a supported variable that appears anywhere
            // in that text is collected once in the set.
            List<String> supportedAttachVariables = notificationV3APIUtil.getSupportedAttachmentVariables();
            Set<String> presentAttachVars = new HashSet<>(supportedAttachVariables.size());
            if (description != null) {
                for (String v : supportedAttachVariables) {
                    if (description.indexOf(v) >= 0) {
                        presentAttachVars.add(v);
                    }
                }
            }

            // Attachments are appended to the replaced content, and the final description and
            // subject are written into the caller's resultJson instead of being returned.
            replacedContent = notificationV3APIUtil.appendAttachments(notifyBean, bean, resultJson, replacedContent, templateType, Boolean.FALSE, presentAttachVars);
            resultJson.put("description", replacedContent);
            resultJson.put("subject", replacedSubject);
        } finally {
            if (isAPIRequestCreated) {
                APIContext.removeAPIRequest();
            }
        }
    }

    /**
     * To modify the subject and content details before the notification is sent
     *
     * @param apiRequest
     * @param notifyBean
     * @param notifyTrans
     */
    protected void modifySubjectAndContentDetails(APIRequest apiRequest, NotificationBean notifyBean, NotificationTransientObject notifyTrans) {
        // Only runs when the request carries an approval_link transient value; a failed
        // replacement is logged and the notification is still sent with its unmodified content.
        if (apiRequest.getTransientValue("approval_link") != null) {

            try {
                NotificationV3APIUtil.getInstance().replaceApprovalLink(apiRequest, notifyBean);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Error while replacing approval_link.");
            }
        }
    }

    /**
     * Each of to, cc and bcc present on the bean gets rows in the given DataObject, tagged TO, CC
     * or BCC; a kind missing from the bean adds nothing.
     */
    protected void addRecipientDetails(DataObject notifyDO, NotificationBean notifyBean) throws Exception {
        if (notifyBean.has("to")) {
            NotificationV3APIUtil.getInstance().addNotificationRecipientsInTable(notifyBean, notifyDO, "TO", entity);
        }
        if (notifyBean.has("cc")) {
            NotificationV3APIUtil.getInstance().addNotificationRecipientsInTable(notifyBean, notifyDO, "CC", entity);
        }
        if (notifyBean.has("bcc")) {
            NotificationV3APIUtil.getInstance().addNotificationRecipientsInTable(notifyBean, notifyDO, "BCC", entity);
        }
    }

    /**
     * Sends the mail, and when technician preferences apply to this module, type and mode, first
     * trims the TO list to receivers whose preferences permit it.
     */
    protected void sendMailNotification(NotificationBean notifyBean, NotificationTransientObject notifyTrans) throws Exception {
        try {
            String notificationType = notifyTrans.getOriginalNotificationType();
            String module = notifyTrans.getModule();
            if (module != null && notificationType != null) {
                boolean isTechnicianPreferenceCheckRequired = TechnicianSpaceUtil.getInstance().isTechnicianCheckRequired(notifyTrans.getModule().toLowerCase(), notificationType, notifyBean.getMode());
                if (isTechnicianPreferenceCheckRequired) {
                    // The TO string is split on commas and each address is looked up as a user id,
                    // then kept only if that receiver's notification preference is enabled.
                    String toAddresses = notifyBean.getEmailTOAsString();
                    JSONArray to_mails = new JSONArray();
                    String[] emailArray = toAddresses.split(",");
                    for (String email : emailArray) {
                        Long receiversId = ServiceDeskUtil.getInstance().getUserIdForMail(email);
                        boolean isMailNotificationPermitted = TechnicianSpaceUtil.getInstance().isNotificationPreferenceEnabled(module.toLowerCase(), notifyBean.getMode(), receiversId, notifyTrans.getOriginalNotificationType(), email);
                        if (isMailNotificationPermitted) {
                            JSONObject emailObject = new JSONObject();
                            emailObject.put("email_id", email);
                            to_mails.put(emailObject);
                        }
                    }
                    // If no receiver is left, nothing is sent and the method returns without
                    // error; the return also stops the unfiltered send below.
                    if (!to_mails.isEmpty()) {
                        notifyBean.setEmailTO(to_mails);
                        NotificationV3APIUtil.getInstance().sendMailNotification(notifyBean, notifyTrans);
                    }
                    return;
                }
            }
            NotificationV3APIUtil.getInstance().sendMailNotification(notifyBean, notifyTrans);
        } catch (ServiceDeskException sde) {
            logger.log(Level.SEVERE, sde.getMessage(), sde);
            if (sde.getErrorCode() == 18013) {
                throw new SDPAPIException("sdp.common.mail.failNote", APICodes.CodeEnum.MAIL_SENDING_FAILED.getCode());
            } else if (sde.getErrorCode() == 18012) {
                throw new SDPAPIException("sdp.error.code.wronglyformattedaddress", APICodes.CodeEnum.MAIL_SENDING_FAILED.getCode());
            }
            throw new SDPAPIException(sde.getMessage(), sde.getErrorCode());
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
            throw new SDPAPIException("sdp.common.mail.failNote", APICodes.CodeEnum.MAIL_SENDING_FAILED.getCode());
        }
    }

    /**
     * Every SMS failure is logged and reported with the same mail failure message key and code
     * that mail sending uses.
     */
    protected void sendSMSNotification(NotificationBean notificationBean, NotificationTransientObject notifyTrans) throws Exception {
        try {
            NotificationV3APIUtil.getInstance().sendSMSNotification(notificationBean, notifyTrans);
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
            throw new SDPAPIException("sdp.common.mail.failNote", APICodes.CodeEnum.MAIL_SENDING_FAILED.getCode());
        }
    }

    /**
     * Empty here; any scoping for the tuple limit query must come from a subclass.
     */
    protected void applyScopingRulesForSelectQueryForTupleLimit(SelectQuery query, APIRequest apiRequest) throws Exception {

    }

    @Override
    public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
        // Scoping is delegated with the table of this entity's identifier field, so the rules are
        // applied against the notification's primary table.
        NotificationV3APIUtil.getInstance().applyScopingRulesForSelectQuery(query, this.entity.getIdentifierField().getTableName());
    }

    @Override
    public boolean canCopyAttachment(Long attachmentId, Row attachmentRow, Long userId, String sourceModule, Long sourceEntityId, Field attachmentField) throws Exception {
        // Source validation is skipped only when a request is present in APIContext and its
        // transient object allows it; without a request the parent check always runs.
        APIRequest request = APIContext.getAPIRequest();
        if (request != null) {
            NotificationTransientObject trans = NotificationV3APIUtil.getNotificationTransientObject(request);
            boolean canSkipSourceValidation = trans.getCanSkipAttachmentSourceValidation();
            if (canSkipSourceValidation) {
                logger.log(Level.FINE, "Skipping copy attachment source validation as per transient value");
                return true;
            }
        }
        return super.canCopyAttachment(attachmentId, attachmentRow, userId, sourceModule, sourceEntityId, attachmentField);
    }

    @Override
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
        NotificationTransientObject notifytrans = NotificationV3APIUtil.getNotificationTransientObject(apiRequest);
        NotificationBean notifyBean = (NotificationBean) apiRequest.inputData.getCurrentBeanObject();
        String mode = notifyBean.getMode();

        // Types are replaced on the original bean before cloning, so both the clone that is sent
        // and the bean in the request carry them.
        if (!notifytrans.getSkipReplaceNotificationTypes()) {
            replaceNotificationTypes(notifyBean);
        }
        // Subject and content changes, such as the approval link, are made only on the clone, so
        // the bean in the request keeps the unmodified content; drafts skip this step.
        NotificationBean clonedBean = (NotificationBean) notifyBean.clone();
        if (!notifyBean.getIsDraft()) {
            modifySubjectAndContentDetails(apiRequest, clonedBean, notifytrans);
        }
        if (!notifytrans.getSkipSendNotification()) {
            setInReplyTo(apiRequest, notifytrans);
            // Only the exact mode E-Mail sends mail; any other mode, including null, goes to the
            // SMS path.
            if ("E-Mail".equals(mode)) {
                sendMailNotification(clonedBean, notifytrans);
            } else {
                sendSMSNotification(clonedBean, notifytrans);
            }
            // The message ID is produced while sending the clone, so it is copied back to the bean
            // in the request's input data.
            if (clonedBean.getMessageID() != null) {
                notifyBean.setMessageID(clonedBean.getMessageID());
            }
        }
        // Runs after sending, so for system notifications the sent clone keeps the original
        // description while the request's bean gets the cleaned HTML.
        handleDataAfterNotify(notifyBean, notifytrans);
        DataObject notifyDO = super.convertToDO(apiRequest);

        if (!notifytrans.getSkipAddRecipientDetails()) {
            addRecipientDetails(notifyDO, notifyBean);
        }

        handleNullValues(notifyDO);
        return notifyDO;
    }

    /**
     * Empty here; convertToDO calls it just before sending, so a subclass can set reply headers on
     * the transient object.
     */
    public void setInReplyTo(APIRequest apiRequest, NotificationTransientObject notifyTrans) throws Exception {

    }

    /**
     * A null DESCRIPTION in the description field's table is replaced with an empty string;
     * nothing happens if the entity has no description field or the DataObject lacks that table.
     */
    public void handleNullValues(DataObject notifyDO) throws Exception {
        Field descriptionField = EntityFields.getFieldByName(entity, "description");
        String descTable = null;

        if (descriptionField != null) {
            descTable = descriptionField.getTableName();
        }
        if (descTable != null && notifyDO.containsTable(descTable)) {
            String description = (String) notifyDO.getFirstValue(descTable, "DESCRIPTION");
            if (description == null) {
                notifyDO.set(descTable, "DESCRIPTION", "");
            }
        }
    }

    public void handleDataAfterNotify(NotificationBean notificationBean, NotificationTransientObject notifyTrans) throws Exception {
        // Only beans explicitly flagged as system notifications are cleaned; a null flag is
        // treated as false.
        if (notificationBean != null && Boolean.TRUE.equals(notificationBean.getIsSystemNotification())) {
            notificationBean.setDescription(StringUtil.getInstance().getCleanHTML(notificationBean.getDescription()));
        }
    }

    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        // All other operations will be checked with the field permission
        info.parentOpertionToCheck = EntityOperation.GET;

        NotificationBean notifyBean = (NotificationBean) eob;
        // On GET, a notification marked not public is hidden from callers who are not technicians;
        // a missing is_public value does not block access.
        if (EntityOperation.GET.equals(apiRequest.operation) && notifyBean != null) {
            Boolean isPublic = notifyBean.optBoolean("is_public");
            if (isPublic != null && !isPublic && !ServiceDeskUtil.getInstance().isTechnicianInAPIContext()) {
                return false;
            }
        }

        // Adding a system_notification is allowed only for the system user or an internal call;
        // other callers are refused before any role check.
        if (EntityOperation.ADD.equals(apiRequest.operation) && notifyBean != null) {
            if ("system_notification".equals(notifyBean.getNotificationType())) {
                if (!ServiceDeskUtil.getInstance().isSystemUserInAPI() && !apiRequest.isInternalCall()) {
                    return false;
                }
            }
        }

        return super.isAuthorized(info, definedRoles, eob, apiRequest);
    }

    /**
     * Returns null here; a subclass may supply a bean.
     */
    protected NotificationBean getNotificationBean() throws Exception {
        return null;
    }

    /**
     * Reads the template type from notification_template.type when that object exists, otherwise
     * from the top-level for value, and falls back to reply when the result is blank or there is
     * no input JSON; for example {"for":"forward"} gives forward and {} gives reply.
     */
    public String getTemplateTypeFromInputData(APIRequest apiRequest) throws Exception {
        String templateType = "reply";
        JSONObject inputData = apiRequest.inputData != null ? apiRequest.inputData.getInputJSON() : null;
        // JSONObject.NULL.equals is true for a Java null too, so this also guards against missing
        // input data.
        if (!JSONObject.NULL.equals(inputData)) {
            JSONObject templateObj = inputData.optJSONObject("notification_template");
            if (!JSONObject.NULL.equals(templateObj) && templateObj.optString("type") != null) {
                templateType = templateObj.optString("type");
            } else {
                templateType = inputData.optString("for");
            }
        }
        templateType = (templateType != null && !"".equals(templateType.trim())) ? templateType : "reply";
        return templateType;
    }

    public JSONObject getTemplateJSON(NotificationBean notifyBean, String opName, EntityBeanObject bean, Long templateId, String templateType) throws Exception {
        // The template authorisation skip is decided by canSkipNotificationTemplateAuthorisation,
        // which is false here unless a subclass overrides it.
        return NotificationV3APIUtil.getInstance(bean.getEntityOrRelationName()).getReplyOrNotificationContent(notifyBean, opName, bean, templateId, templateType, canSkipNotificationTemplateAuthorisation(templateType));
    }

    protected Boolean canSkipNotificationTemplateAuthorisation(String templateType) {
        return false;
    }

    /**
     * Serves the reply_templates and notification_templates convenience GETs; the path parameter,
     * when present, must parse as a Long template ID.
     */
    protected APIResult getReplyOrNotificationContent(APIRequest apiRequest) throws Exception {
        try {
            Long replyOrNotifyTemplateID = (apiRequest.convenienceOperationParam != null) ? Long.parseLong(apiRequest.convenienceOperationParam) : null;
            NotificationBean notifyBean = NotificationV3APIUtil.getInstance().getNotificationBean(apiRequest.firstTokenInPath, apiRequest.entity.getName());
            String convOpName = apiRequest.convenienceOperationName;
            EntityBeanObject bean = apiRequest.navigationInfo.getParentBean();
            // The convenience name selects the operation name passed to template rendering:
            // notification_template for notification templates, reply_template for every other
            // name.
            final String opName = "notification_templates".equalsIgnoreCase(convOpName) ? "notification_template" : "reply_template";
            if (notifyBean == null) {
                throw new SDPAPIException(4002);
            }
            String templateType = null;
            // For notification templates, a given ID fixes the type from its config entry; without
            // an ID the input must name both module and type, otherwise error 4012 lists those two
            // keys.
            if ("notification_templates".equalsIgnoreCase(convOpName)) {
                //Check if template ID is null
                if (replyOrNotifyTemplateID != null) {
                    templateType = NotificationFactory.getInstance().getNotificationConfigEntry(replyOrNotifyTemplateID, "NOTIFICATIONTYPE");
                } else {//Inputparams validation
                    JSONObject input_data = apiRequest.inputData.getInputJSON() != null ? apiRequest.inputData.getInputJSON().getJSONObject("notification_template") : null;
                    if (input_data == null || !input_data.has("module") || !input_data.has("type")) {
                        throw new SDPAPIException(4012, Arrays.asList("module", "type"));
                    }
                }
            }
            templateType = templateType == null ? getTemplateTypeFromInputData(apiRequest) : templateType;
            // A notification template without an ID is resolved from the first content row of its
            // type, while a reply template without an ID is refused with 4007.
            if (replyOrNotifyTemplateID == null && "notification_templates".equalsIgnoreCase(convOpName)) {
                replyOrNotifyTemplateID = (Long) NotificationFactory.getInstance().getNotificationDetails(templateType).getFirstValue("NotificationContent", "NOTIFICATIONCONTENTID");
            } else if (replyOrNotifyTemplateID == null) {
                logger.log(Level.FINE, "Reply template API could not be procceeded without id");
                throw new SDPAPIException(4007);
            }
            // Reached when the type lookup found no content ID; reported as error 4001 against
            // type.
            if (replyOrNotifyTemplateID == null) {
                logger.log(Level.FINE, "No templates found with {0} type", new Object[]{templateType});
                throw new SDPAPIException(4001, "type");
            }
            EntityOrRelationshipResponse entityResponse = new EntityOrRelationshipResponse(convOpName);
            final JSONObject templateJson = getTemplateJSON(notifyBean, opName, bean, replyOrNotifyTemplateID, templateType);
            entityResponse.setData(templateJson);
            EntityMessages em = new EntityMessages();
            entityResponse.addMessages(em);
            return new APIResult(entityResponse);
        } catch (Exception e) {
            logger.log(Level.FINE, "Exception when try to get template details");
            e.printStackTrace();
            throw e;
        }
    }

    @Override
    protected void propagateHistoryToParent(Object id, String operation, String desc, DataObject childDO, NavigationInfo info, List<FieldDiff> historyDiffValues, EntityBeanObject partialObj, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
        // Reads the request from APIContext rather than a parameter, so history reaches the parent
        // only when that request's transient object asks for module history.
        APIRequest apiRequest = APIContext.getAPIRequest();
        NotificationTransientObject notifyTrans = NotificationV3APIUtil.getNotificationTransientObject(apiRequest);
        if (notifyTrans.getIsModuleHistoryNeeded()) {
            super.propagateHistoryToParent(id, operation, desc, childDO, info, historyDiffValues, partialObj, entityIDMap, additionalInfo);
        }
    }

    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
        APIResult result = null;
        String convenienceOperationName = apiRequest.convenienceOperationName;

        try {
            // The operation lookup uses the convenience name, its parameter and the entity
            // operation; no match means a plain entity request for the parent handler.
            NotificationConvenienceOperations notifyConvenienceOperation = NotificationConvenienceOperations.getOperation(convenienceOperationName, apiRequest.convenienceOperationParam, apiRequest.operation);
            if (notifyConvenienceOperation != null) {
                result = handleNotificationConvenienceOperation(notifyConvenienceOperation, apiRequest);
            } else {
                result = super.handleOperation(apiRequest);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
            if (e instanceof SDPAPIException) {
                throw e;
            }
            throw new SDPAPIException(4004);
        }
        // The result's er is copied onto the request so later steps using the request see the same
        // response.
        if (result != null) {
            apiRequest.er = result.er;
        }
        return result;
    }

    /**
     * Only GET on reply or notification templates and UPDATE on update_scope get their own code;
     * every other pairing, including other operations, falls back to the parent's handleOperation,
     * not this class's override, so there is no re-dispatch loop.
     */
    protected APIResult handleNotificationConvenienceOperation(NotificationConvenienceOperations notifyConvenienceOperation, APIRequest apiRequest) throws SDPAPIException, Exception {
        EntityOperation entityOperation = apiRequest.operation;
        switch (entityOperation) {
            case GET:
                switch (notifyConvenienceOperation) {
                    case REPLY_TEMPLATES:
                        // fall through
                    case NOTIFICATION_TEMPLATES:
                        return getReplyOrNotificationContent(apiRequest);
                    default:
                        return super.handleOperation(apiRequest);
                }
            case UPDATE:
                switch (notifyConvenienceOperation) {
                    case UPDATE_SCOPE:
                        return NotificationV3APIUtil.getInstance().updateNotificationScope(apiRequest, this.entity);
                    default:
                        return super.handleOperation(apiRequest);
                }
            default:
                break;
        }
        return super.handleOperation(apiRequest);
    }

    @Override
    protected void updateDOForEdit(APIRequest apiRequest, DataObject woDO) throws Exception {
        // Edits replace notification types like adds do, unless the transient flag skips it; no
        // notification is sent on edit.
        NotificationTransientObject notifytrans = NotificationV3APIUtil.getNotificationTransientObject(apiRequest);
        NotificationBean notifyBean = (NotificationBean) apiRequest.inputData.getCurrentBeanObject();
        if (!notifytrans.getSkipReplaceNotificationTypes()) {
            replaceNotificationTypes(notifyBean);
        }
        super.updateDOForEdit(apiRequest, woDO);
    }

    @Override
    public long getDescriptionSize(Field field) throws Exception {
        long maxNotificationLength = 0;
        long defDescSize = 7168;
        String paramName = new String();
        if ("mssql".equalsIgnoreCase(ConnectionUtil.getActiveDBServer())) {
            paramName = "CONVNOTIFDESCSIZE_MSSQL";
        } else if ("postgres".equalsIgnoreCase(ConnectionUtil.getActiveDBServer())) {
            paramName = "CONVNOTIFDESCSIZE_PGSQL";
        }
        // If reading or parsing the config value throws, the limit falls back to 7168.
        try {
            maxNotificationLength = Long.parseLong(GlobalConfigUtil.getInstance().getGlobalConfigValue(paramName, "Conversation"));
        } catch (Exception e) {
            maxNotificationLength = defDescSize;
        }
        return maxNotificationLength;
    }

    @Override
    public String getBaseEntityName() {
        return "notification";
    }

    @Override
    protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception {
        // Criteria metadata is added only for the business rule and custom trigger criteria
        // contexts, and only when that workflow type is configured for this entity.
        JSONObject metaInfo = super.getMetaInfoFor(apiRequest);
        String forStr = apiRequest.inputData.getContextParam();
        if (forStr != null && (forStr.equals("notification_business_rule.criteria") || forStr.equals("notification_custom_trigger.criteria"))) {
            WorkFlowConfig.WorkFlowType workFlowType = forStr.equals("notification_business_rule.criteria") ? WorkFlowConfig.WorkFlowType.BUSINESS_RULES : WorkFlowConfig.WorkFlowType.CUSTOM_TRIGGER;
            if (WorkFlowConfig.isWorkFlowConfigured(this.entity.getName(), workFlowType)) {
                WorkFlowRuleUtil.getInstance(this.entity.getName()).ifPresent(workFlowUtil -> {
                    // The lambda cannot throw checked exceptions, so failures are printed and the
                    // parent metadata is still returned.
                    try {
                        workFlowUtil.getMetaInfoForParentEntity(apiRequest, this.entity, metaInfo);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                });
            }
        }
        return metaInfo;
    }

    @Override
    protected boolean includeChildFields(Field f, Field childfield, InputData inputData) {
        // In the two workflow criteria contexts, sub-fields listed for user fields are included
        // for a single-valued user reference; every other case, or any exception, falls to the
        // parent's rule.
        try {
            ArrayList<String> userSubFieldsList = WorkFlowRuleUtil.getUserSubFields(f);

            if (inputData != null) {
                String forStr = inputData.getContextParam();

                if (forStr != null && (forStr.equals("notification_business_rule.criteria") || forStr.equals("notification_custom_trigger.criteria"))) {
                    if (f.getRefEntityName().equals("user") && userSubFieldsList.contains(childfield.getName()) && !f.isCollection()) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            WF_LOGGER.logSevere("Exception while adding child fields.", e, true);
        }
        return super.includeChildFields(f, childfield, inputData);
    }



    @Override
    public String getAPIURLPath(ENTITY_OPERATION_TYPE operationType, EntityBeanObject bean, String parentEntityPluralName) {
        // Builds the path from the bean's ID and operation; for example ID 42 with METAINFO gives
        // /notifications/42/_metainfo, and the parent plural name is not used.
        String url = "/notifications";
        if (bean != null && bean.getId() != null) {
            url += "/" + bean.getId();
        }
        if (ENTITY_OPERATION_TYPE.METAINFO.equals(operationType)) {
            url += "/_metainfo";
        }
        return url;
    }

    @Override
    protected String generateLink(Long id, String fieldName, EntityBeanObject entityObj) {
        // A link from the workflow util takes precedence; when there is no util or it returns
        // null, the parent handler's link is used.
        Optional<WorkFlowRuleUtil> util = Optional.ofNullable(WorkFlowRuleUtil.getInstance(entity.getName()).orElse(null));
        if (util.isPresent()) {
            String value = util.get().getLinkToReplace(fieldName, entityObj);
            if (value != null) {
                return value;
            }
        }
        return super.generateLink(id, fieldName, entityObj);
    }

    @Override
    protected String getValueToReplace(String colName, EntityBeanObject entityObj, boolean encode) throws Exception {
        // Splits only on the first dot, so request.subject.name gives request and subject.name.
        String[] fields = colName.split("\\.", 2);
        Field field = APIFrameworkUtil.getFieldForXPath(this.entity, fields[0]);
        WorkFlowConfig entityConfig = (WorkFlowConfig) WorkFlowConfig.getEntityDefaultConf(this.entity.getName()).get();
        // When the first segment is a field that refers to the workflow's parent entity, the rest
        // of the path is resolved by the parent entity's handler against the nested bean.
        if (entityConfig != null && entityConfig.getParentEntity() != null && field != null && field.getRefEntity() != null && field.getRefEntity().getName().equals(entityConfig.getParentEntity())) {
            Entity parentEntity = Entity.getByName(entityConfig.getParentEntity());
            if (parentEntity != null) {
                DefaultEntityHandler handler = (DefaultEntityHandler) parentEntity.getHandlerInstance();
                EntityBeanObject parentBean = entityObj.getEntityBeanObject(field);
                return handler.getValueToReplace(fields[1], parentBean, encode);
            }
        }

        // to, cc and bcc resolve to their recipients' email_id values joined with a comma and
        // space, for example A and B give "A, B"; a null list gives an empty string.
        for (String type: Arrays.asList("to", "cc", "bcc")) {
            if (colName.equals(type)) {
                String emailIds = "";
                if (!entityObj.isNull(type)) {
                    JSONArray userArr = entityObj.getJSONArray(type);
                    for (Object o : userArr) {
                        emailIds = emailIds.equals("") ? ((JSONObject) o).getString("email_id") : emailIds + ", " + ((JSONObject) o).getString("email_id");
                    }
                }
                return emailIds;
            }
        }

        return super.getValueToReplace(colName, entityObj, encode);
    }

    /**
     * Builds a one-line error text: the message, then a colon and the comma-joined fields, for
     * example message Invalid value with fields name and id gives "Invalid value : name,id".
     */
    protected String getExceptionDescription(Exception ex) throws Exception {
        Message msg = getMessage(ex);
        String toRet = "";
        JSONObject messageJson = msg.getMessageJSON();
        if (messageJson != null) {
            Object message = messageJson.get("message");
            // A message stored as a JSON object is replaced by the text registered for the error
            // code; with code 0 it stays an object and the result is Internal Error.
            if (message instanceof JSONObject && msg.getErrorCode() != 0) { // fetching message directly based on error code
                message = ApiInterfaceUtil.getApiInterfaceImpl().getMessageForErrorCode(msg.getErrorCode());
            }

            if (message instanceof String) {
                toRet = toRet + message;
                JSONArray fields = new JSONArray();

                // A fields array takes precedence over a single field value.
                if (messageJson.has("fields")) {
                    fields = messageJson.getJSONArray("fields");
                } else if (messageJson.has("field")) {
                    fields.put(messageJson.get("field"));
                }

                if (!fields.isEmpty()) {
                    String fieldsAsString = String.join(",", fields.toList().stream().map(Object::toString).collect(Collectors.toList()));
                    toRet = toRet + " : " + fieldsAsString;
                }
                return toRet;
            }
        }
        return "Internal Error";
    }

    /**
     * For API exceptions the message is built from input fields first, then from details, then
     * from the plain message; any other exception becomes code 4004 with Internal Error.
     */
    protected static Message getMessage(Exception ex) {
        Message msg;
        if (ex instanceof SDPAPIException) {
            SDPAPIException apiEx = (SDPAPIException) ex;
            if (apiEx.getInputFields() != null) {
                msg = new Message(MessageType.FAILED, apiEx.getErrorCode(), apiEx.getMessage(), apiEx.getInputFields());
            } else {
                if (apiEx.getDetails() != null) {
                    msg = new Message(MessageType.FAILED, apiEx.getErrorCode(), (JSONObject) apiEx.getDetails(), apiEx.getInputField());
                } else {
                    msg = new Message(MessageType.FAILED, apiEx.getErrorCode(), apiEx.getMessage(), apiEx.getInputField());
                }
            }
        } else {
            msg = new Message(MessageType.FAILED, 4004, "Internal Error");
        }
        return msg;
    }

    @Override
    protected Object getNameForReferEntity(Object value, Field field) throws Exception {
        // A sentiment value is returned as it is instead of being resolved to a referred entity's
        // name.
        if (field.getName().equalsIgnoreCase("sentiment")){
            return value;
        }
        return super.getNameForReferEntity(value,field);
    }
}
