/*
 * Builds and post-processes request notifications for the v3 API on top of the generic
 * NotificationV3APIUtil: recipient lists, sender lines, template placeholder substitution and
 * attachment placeholders. One shared instance is created lazily through a holder class and
 * reached through getInstance. A registered subclass can take the place of that instance. Beyond
 * composing mail, the code keeps a request's reply state (NOTIFICATIONSTATUS and UNREPLIEDCOUNT in
 * WorkOrderStates) in step as notifications are added, replied to or deleted. It decides whether
 * an incoming reply reopens the request, optionally guided by an AI reopen prediction. It also
 * splits a conversation into a new request, sends review mails and reads archived notification
 * bodies, with context passed through the current API request, thread-locals and transient
 * objects.
 */
package com.calvodex.sdpod.v3api.notification.request;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.archive.util.SDArchiveUtil;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.util.HdNotificationUtil;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.util.TimeZoneUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.NotificationBean;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.handlerimpl.RequestNotificationHandler;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.notification.ConversationAPIUtil;
import com.calvodex.sdpod.v3api.notification.NotificationTransientObject;
import com.calvodex.sdpod.v3api.notification.NotificationV3APIUtil;
import com.calvodex.sdpod.v3api.utils.UserAPIUtil;
import com.calvodex.sdpod.v3api.utils.workorder.RequestUDFUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WOConvenienceOperations;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.workflow.WorkFlowTransientObject;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.util.RequestFlowBuilderUtil;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.mail.core.IncomingMail;
import com.calvodex.servicedesk.mailutils.MailAPI;
import com.calvodex.servicedesk.mailutils.OutgoingMail;
import com.calvodex.servicedesk.mailutils.OutgoingMailBuilder;
import com.calvodex.servicedesk.platformai.PlatformAIUtil;
import com.calvodex.servicedesk.sdpai.dao.AIModuleDAO;
import com.calvodex.servicedesk.sdpai.utils.AIQueryUtil;
import com.calvodex.servicedesk.sdpai.utils.AIUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.utils.FeatureConfigurator;
import com.calvodex.servicedesk.utils.SDPThreadLocal;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.v3api.utils.APICodes;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.workorder.approval.util.RequestMLAUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Request-specific subclass of the generic notification helper. It overrides the recipient,
 * attachment, last-conversation and attachment-copy hooks. When no notification bean is given,
 * those hooks fall back to the request's own requester, on-behalf-of user, CC lists and creation
 * details instead of an earlier notification.
 */
public class RequestNotificationAPIUtil extends NotificationV3APIUtil{

    private static RequestNotificationAPIUtil notificationUtil = null;

    private static Logger logger = Logger.getLogger(RequestNotificationAPIUtil.class.getName());
    /**
     * Notification types accepted on input by replaceNotificationTypes. Any other type supplied on
     * input is rewritten to reply, so a new input type must be added here or it is silently turned
     * into a reply.
     */
    public static final List<String> ALLOWED_NOTIFICATION_TYPES;

    static {
        // Using immutable list for notification types
        ArrayList<String> notificationTypes = new ArrayList<>();
        notificationTypes.add("reply");
        notificationTypes.add("forward");
        notificationTypes.add("approval");
        notificationTypes.add("resend");
        notificationTypes.add("conversation");
        notificationTypes.add("chat_conversation");
        notificationTypes.add("system_notification");
        notificationTypes.add("approver_reply");
        notificationTypes.add("zia_parser_reply");
        notificationTypes.add("zia_parser_ack");
        notificationTypes.add("zia_parser_nopredic_ack");
        // The unmodifiable wrapper makes add or remove on the public list throw
        // UnsupportedOperationException, so callers cannot widen the accepted types at runtime.
        ALLOWED_NOTIFICATION_TYPES = Collections.unmodifiableList(notificationTypes);
    }

    /**
     * Lazy holder for the shared instance. The static block runs once, when getInstance first
     * touches this class, under the JVM's class-initialization lock, so concurrent first calls all
     * see the same object.
     */
    private static class ObjectHolder {

        public static RequestNotificationAPIUtil instance;

        static {
            RequestNotificationAPIUtil reqNotificationUtilInstance = null;

            try {
                ServiceDeskUtil.getInstance();
                // Looks up a configured implementation under the key REQUESTNOTIFICAIONAPI_UTIL,
                // spelled as it stands, so a subclass can take the place of this class. If the
                // registered object is not a RequestNotificationAPIUtil, the cast throws and the
                // catch below logs it.
                reqNotificationUtilInstance = (RequestNotificationAPIUtil) ServiceDeskUtil.getUtilClassInstance("REQUESTNOTIFICAIONAPI_UTIL", null);

                // No registered implementation means the plain class is used. This fallback is
                // reached only when the lookup returns null, not when it throws.
                if (reqNotificationUtilInstance == null) {
                    reqNotificationUtilInstance = new RequestNotificationAPIUtil();
                }
            } catch (Exception e) {
                // When the lookup throws, the default object is never built, instance stays null,
                // and getInstance returns null for as long as the class stays loaded, because a
                // holder class is never initialized twice.
                logger.log(Level.SEVERE, "Unable to instantiate class for RequestNotificationAPIUtil:", e);
            }

            // Published only after the try block, so instance is either the lookup result, the
            // default object or null, never half-built.
            instance = reqNotificationUtilInstance;
        }
    }

    /**
     * Callers must obtain the helper here rather than with new, so a registered subclass
     * replacement is honored.
     */
    public static RequestNotificationAPIUtil getInstance() {
        return ObjectHolder.instance;
    }

/**
 this method is responsible for getting replaced content for both subject and description fields.
 */

    public void getReplacedDollarContent(String description,String subject,JSONObject resultJSON, Long requestId, String mode) throws Exception{
        // Loads the request with system scope, so the lookup does not depend on the calling user's
        // permissions. It then enters the overload chain, which fills resultJson in place and
        // returns nothing.
        WorkOrder woBean = WorkOrderAPIUtil.getInstance().getWorkOrderOnSystemScope(requestId);

        getReplacedDollarContent(description, subject, woBean, resultJSON, mode);
    }
    /**
     * Overload that passes no template type; it continues down the chain to the full form.
     */
    public void getReplacedDollarContent(String description,String subject,WorkOrder woBean,JSONObject resultJson, String mode) throws Exception{
        getReplacedDollarContent(description,subject,woBean, resultJson, null, mode);
    }

    /**
     * Overload that passes no notification bean. Template substitution then works from the request
     * alone.
     */
    public void getReplacedDollarContent(String description, String subject, WorkOrder woBean, JSONObject resultJson, String templateType, String mode) throws Exception {
        getReplacedDollarContent(description, subject, woBean, resultJson, templateType, null, mode);
    }

    /**
     * Every overload ends here. The request_notification entity's handler performs the
     * substitution and writes subject and description into resultJson, so no template logic lives
     * in this class. The cast assumes that entity's handler is a RequestNotificationHandler.
     */
    public void getReplacedDollarContent(String description, String subject, WorkOrder woBean, JSONObject resultJson, String templateType, NotificationBean notifyBean, String mode) throws Exception {
        ((RequestNotificationHandler) Entity.getByName("request_notification").getHandlerInstance()).replaceTemplateDollarVariables(description, subject, woBean, resultJson, templateType, notifyBean, mode);
    }

    /**
     * parentEntity is not used; the path depends only on the id. For example, id 42 gives
     * /requests/42/notifications.
     */
    public String getDefaultURLPathForNotification(String parentEntity, Long parentEntityId){
        return "/requests/"+parentEntityId+"/notifications";
    }

    /**
     * With a notification bean, the parent class builds the recipients from it. Without one, as
     * for a freshly created request, the to list is the requester plus the on-behalf-of user when
     * one is set. Each is resolved through getNotifyToAddress for the given mode.
     */
    @Override
    public void appendToAddress(NotificationBean notifyBean, EntityBeanObject bean, JSONObject resultJson, String mode) throws Exception {
        if(notifyBean != null){
            super.appendToAddress(notifyBean, bean, resultJson, mode);
        }
        else{
            WorkOrder woBean = (WorkOrder)bean;
            JSONArray toAddressList = new JSONArray();
            Long requesterID = woBean.getRequesterID();
            Long oboID = woBean.getOBOUserId();

            // The requester is always added, even if the resolved address is null; filtering is
            // left to the helpers called below.
            toAddressList.put(NotificationFactory.getInstance().getNotifyToAddress(requesterID, mode));

            // A request without an on-behalf-of user gets a single-entry to list.
            if(oboID != null){
                toAddressList.put(NotificationFactory.getInstance().getNotifyToAddress(oboID, mode));
            }
            // The list is formatted first, then stripped of application addresses of the group
            // kind only. appendCCAddress strips both system and group kinds. Whatever to value
            // resultJson had is overwritten.
            toAddressList = emailsFormatter(toAddressList, Boolean.TRUE);
            toAddressList = removeApplicationMailIdsFromList(toAddressList, Arrays.asList("group"));
            resultJson.put("to",toAddressList);
        }
    }

    /**
     * Without a bean, CC gathers the request's email CC list, plus email_ids_to_notify and
     * email_to when those keys exist on the bean. The email CC list is read without a has check,
     * while the other two lists are guarded.
     */
    @Override
    public void appendCCAddress(NotificationBean notifyBean, EntityBeanObject bean, JSONObject resultJson) throws Exception{

        if(notifyBean != null){
            super.appendCCAddress(notifyBean, bean, resultJson);
        }
        else{
            WorkOrder woBean = (WorkOrder) bean;
            JSONArray emailList = new JSONArray();

            // Entries are added in their toString form, whatever their JSON type, before
            // emailsFormatter normalizes them.
            woBean.getEmailCC().forEach(email -> emailList.put(email.toString()));
            if(woBean.has("email_ids_to_notify")) {
                woBean.getEmailIdsToNotify().forEach(email -> emailList.put(email.toString()));
            }
            if (woBean.has("email_to")) {
                woBean.getEmailTO().forEach(email -> emailList.put(email.toString()));
            }
            // Unlike the to list, both system and group application addresses are removed from CC.
            JSONArray modifiedList = emailsFormatter(emailList, Boolean.TRUE);
            modifiedList =  removeApplicationMailIdsFromList(modifiedList, Arrays.asList("system", "group"));

            resultJson.put("cc", modifiedList);
        }
    }

    /**
     * Runs the parent's attachment handling first, then request-only attachment placeholders. Each
     * supported placeholder found in the description pulls matching attachments into the list,
     * merged by id through checkAndAppendArray. The placeholder text is then removed from the
     * description whether or not it matched, and the stripped description is returned.
     */
    @Override
    public String appendAttachments(NotificationBean notifyBean, EntityBeanObject bean, JSONObject resultJson, String description, String notificationType, Boolean isForLastConv) throws Exception{
        description = super.appendAttachments(notifyBean, bean, resultJson, description, notificationType, isForLastConv);

        // Starts from whatever the parent left in resultJson. A missing key, or a non-array value,
        // starts a fresh list as null.
        JSONArray attachments = resultJson.has("attachments") ? resultJson.optJSONArray("attachments") : null;

        WorkOrder woBean = (WorkOrder) bean;

        ArrayList<String> supportedAttachVariables = new ArrayList<>();

        // Only the resolution attachment placeholder is handled here. Supporting another one needs
        // both an entry in this list and a branch in the loop below.
        supportedAttachVariables.add("$resolution.attachments");

        Iterator itr = supportedAttachVariables.iterator();

        while(itr.hasNext()){
            String attachVariable = (String) itr.next();
            // Resolution attachments are added only when the placeholder is present and a request
            // bean exists. A null bean casts to a null woBean, so this check prevents a
            // NullPointerException on getResolutionAttachments.
            if("$resolution.attachments".equals(attachVariable) && description.contains(attachVariable) && woBean != null){
                attachments = checkAndAppendArray(woBean.getResolutionAttachments(), attachments, "id");
            }

            // Escapes the dollar sign for regex use. The replacement text is three backslashes
            // then a dollar, which replaceAll turns into a literal backslash and dollar, giving
            // the pattern \$resolution.attachments. The dot stays unescaped, so it matches any
            // character.
            String regEx =  attachVariable.replaceAll("\\$", "\\\\\\$" );
            description = description.replaceAll(regEx, "");
        }

        // attachments and has_attachments are written only for a non-empty list. An empty result
        // leaves whatever the parent already wrote.
        if(attachments != null && attachments.length() > 0){
            resultJson.put("attachments", attachments);
            resultJson.put("has_attachments", Boolean.TRUE);
        }
        return description;
    }

    /**
     * Replaces to with the technician's single formatted address. With no technician, resultJson
     * is left untouched, so any earlier to value survives.
     */
    public void appendTechEmail(Long techID, JSONObject resultJson, String mode) throws Exception {
        if (techID != null) {
            String emailID = NotificationFactory.getInstance().getNotifyToAddress(techID, mode);
            resultJson.put("to", emailsFormatter(new JSONArray().put(emailID), Boolean.TRUE));
        }
    }

    /**
     * Picks recipients by notification type, then always sets the from block from the request's
     * group. Reply-type templates either copy the sender's own earlier recipients or rebuild them
     * from the request. Technician notify and SMS templates go only to the assigned technician,
     * and other types get no recipient changes here.
     */
    public void appendAdditionalDetails(NotificationBean notifyBean, EntityBeanObject bean, JSONObject resultJson, String notifType, String mode) throws Exception{

        WorkOrder woBean = (WorkOrder)bean;
        switch (notifType){
            case "RequestReply_E-Mail":
            case "RecommendTemplate_E-Mail":
            case "reply":
                // RecommendTemplate_E-Mail never contains reply once lower-cased, so it always
                // takes the rebuild branch. For the reply types, own-recipient copying applies
                // only when the bean's sender is the current API user. For example, sender 5 with
                // API user 5 copies; API user 7 rebuilds from the request.
                if (notifType.toLowerCase().contains("reply") && notifyBean != null && notifyBean.getSenderID().equals(ServiceDeskUtil.getInstance().getUserIdFromAPIContext())) {
                    appendOwnNotificationRecipients(notifyBean, resultJson);
                } else {
                    appendToAddress(notifyBean,woBean,resultJson, mode);
                    appendCCAddress(notifyBean,woBean,resultJson);
                }
                break;
            // Both the email and the SMS technician templates use appendTechEmail, which resolves
            // the address for the given mode.
            case "ReqTechNotify_E-Mail":
            case "Technician_SMS":
                appendTechEmail(woBean.getTechnicianID(),resultJson, mode);
                break;
            default:
                break;
        }

        // Runs for every type. A request without a group leaves from unset.
        appendSenderDetails(resultJson,woBean.getGroupID());
    }

    /**
     * Loads the request with system scope, runs template substitution, then the request-level
     * additional variables with type reply and no notification bean. It returns the same
     * resultJson it was given, now filled in.
     */
    public JSONObject replaceCommonDollarVariables(String description,String subject,JSONObject resultJson,Long woId, String mode)throws Exception{

        WorkOrder woBean = WorkOrderAPIUtil.getInstance().getWorkOrderOnSystemScope(woId);
        getReplacedDollarContent(description, subject, woBean, resultJson, mode);

        // The last argument is true in both this call and the one in replaceAllVariables. Its
        // meaning lies with replaceAdditionalDollarVariables and is not used further here.
        WorkOrderAPIUtil.getInstance().replaceAdditionalDollarVariables(null,resultJson,woBean.getId(),woBean,
                MDHThreadLocal.getHelpdesk(),HdServiceDeskUtil.getInstance().getUserIdFromAPIContext(),null,"reply",true);

        return resultJson;
    }

    /**
     * Lists the template types a user may send. Everyone gets the reply template; technicians can
     * get more by role. A null userId falls back to the current API user. For example, a
     * technician holding ViewRequests but not ModifyRequests gets reply, forward, technician
     * notify and SMS.
     */
    public  List<String>  getAllowedNotificationTemplatesForUser(Long userId) throws Exception{
        List<String> templatesAllowedForUser = new ArrayList<>();
        templatesAllowedForUser.add("RequestReply_E-Mail");

        if(userId == null){
            userId = ServiceDeskUtil.getInstance().getUserIdFromAPIContext();
        }
        // Only the technician check uses userId. The two role checks take no user id and are
        // evaluated by isUserContainsRole on its own.
        if(userId != null && ServiceDeskUtil.getInstance().isTechnicianCheck(userId)) {
            if (ServiceDeskUtil.getInstance().isUserContainsRole("ModifyRequests")) {      //NO I18N
                templatesAllowedForUser.add("RecommendTemplate_E-Mail");
            }
            if (ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests")) { //NO I18N
                templatesAllowedForUser.add("RequestForward_E-Mail");
                templatesAllowedForUser.add("ReqTechNotify_E-Mail");
                templatesAllowedForUser.add("Technician_SMS");
            }
        }

        return templatesAllowedForUser;
    }

    /**
     * Fills a reply or notification body in a fixed order. First template substitution, then SMS
     * HTML stripping, then conversation details, then the request-level additional variables.
     * Recipients and sender come last, so they are set on the fully substituted content.
     */
    public void replaceAllVariables(JSONObject replyOrNotificationContentJson, String subject, String description, NotificationBean notifyBean, String notificationType, EntityBeanObject bean, String mode)throws Exception{

        WorkOrder woBean = (WorkOrder) bean;

        ((RequestNotificationHandler) Entity.getByName("request_notification").getHandlerInstance()).replaceTemplateDollarVariables(description, subject, woBean, replyOrNotificationContentJson, notificationType, notifyBean, mode);

        // Re-reads the description the handler wrote. optString returns an empty string for a
        // missing key, so the block below runs even when no description was produced.
        description = replyOrNotificationContentJson.optString("description");
        if(description != null){
            // mode must be non-null here. Stripping happens before conversation details are merged
            // in, so the text inserted by replaceConversationDetails is not stripped.
            if (mode.equalsIgnoreCase("sms")){
                description = ServiceDeskUtil.getInstance().getHTMLStrippedValue(description);
            }
            // The final true argument is passed the same way by getResendMailContent. Its meaning
            // is not read anywhere in this class.
            description = replaceConversationDetails(description, notifyBean, replyOrNotificationContentJson, bean, notificationType, true);
            replyOrNotificationContentJson.put("description", description);
        }

        // Unlike replaceCommonDollarVariables, the real notification bean and type are passed
        // here, so type-specific additional variables can apply.
        WorkOrderAPIUtil.getInstance().replaceAdditionalDollarVariables(null,replyOrNotificationContentJson,woBean.getId(),woBean,
                MDHThreadLocal.getHelpdesk(),HdServiceDeskUtil.getInstance().getUserIdFromAPIContext(),notifyBean,notificationType,true);

        // woBean is the same cast bean, so the type switch inside works on this request's
        // technician and group.
        appendAdditionalDetails(notifyBean, woBean, replyOrNotificationContentJson, notificationType, mode);
    }

    /**
     * Returns a fresh list of table names on each call, so a caller can extend or trim it without
     * affecting later calls. The inner braces only form a block and change nothing.
     */
    public ArrayList getEscapeTablesListForNotifyWODO()
    {
        ArrayList escapeList = new ArrayList();
        {
            escapeList.add("WorkOrder_Tags");
            escapeList.add("WorkOrderToDescription");
            escapeList.add("RequestResolution");
            escapeList.add("RequestResolver");
            escapeList.add("WorkOrderToAsset");
            escapeList.add("WorkOrderToFlowInstance");
            escapeList.add("WorkOrderToCI");
        }
        return escapeList;
    }

    /**
     * Maps the history row of a notification to a JSON object with id, performer summary, time
     * object, description and operation. With no row the result is an empty object, never null.
     */
    public JSONObject appendNotificationHistory(Long notifyID) throws Exception{
        DataObject historyDObj;
        Row historyRow;
        JSONObject historyJson = new JSONObject();
        // Comparison code 0 is used throughout this class to match a single id.
        historyDObj = DataAccessUtil.getInstance().get("RequestNotificationHistory",new Criteria(Column.getColumn("RequestNotificationHistory", "CONVERSATIONID"), notifyID, 0));
        // If several history rows exist, only the first is reported.
        if (historyDObj.containsTable("RequestNotificationHistory")) {
            historyRow = historyDObj.getFirstRow("RequestNotificationHistory");
            historyJson.put("id",historyRow.getLong("HISTORYID"));

            historyJson.put("performed_by", ((DefaultEntityHandler)Entity.getByName("user").getHandlerInstance()).getPartialData( historyRow.getLong("OPERATIONOWNERID")) );

            historyJson.put("performed_on",ConversationAPIUtil.getInstance().getTimeObj( historyRow.getLong("OPERATIONTIME")));
            historyJson.put("description", historyRow.getString("DESCRIPTION"));
            historyJson.put("operation", historyRow.getString("OPERATION"));
        }
        return historyJson;
    }

    /**
     * Normalizes a bean's type in place. On input, a missing type becomes system_notification for
     * the system user and reply otherwise, and any type outside ALLOWED_NOTIFICATION_TYPES becomes
     * reply. On output, a system-user type becomes system_notification unless it is a conversation
     * or chat conversation. Exceptions are logged and swallowed, leaving the type as it was.
     */
    public void replaceNotificationTypes(NotificationBean notifyBean, Boolean isInput){

        try {
            String notificationType = notifyBean.getNotificationType();

            if(isInput){

                // Example: a missing type from the system user becomes system_notification, while
                // a missing type from user 9 becomes reply.
                if(notificationType == null){
                    //Input from the system user is a system notification, anything else a reply
                    notificationType = HdServiceDeskUtil.getInstance().getSystemUser().equals(notifyBean.getSenderID()) ? "system_notification" : "reply";
                }
                // Example: an input type of note is not in the allowed list and becomes reply.
                notificationType = ALLOWED_NOTIFICATION_TYPES.contains(notificationType) ? notificationType : "reply";
            }
            else{
                //Checking whether notification is done by the system user
                if (notificationType != null && HdServiceDeskUtil.getInstance().getSystemUser().equals(notifyBean.getSenderID())) {
                    // Conversations keep their type even when the system user sent them, so they
                    // still show as conversations. Example: reply from the system user becomes
                    // system_notification.
                    if (!"chat_conversation".equalsIgnoreCase(notificationType) && !"conversation".equalsIgnoreCase(notificationType)) {
                        notificationType = "system_notification";
                    }
                }
            }
            if (notificationType != null) {
                notifyBean.setNotificationType(notificationType);
            }
        } catch (Exception e) {
            // The stack trace goes to standard error through printStackTrace; the logged line
            // carries no exception detail.
            logger.log(Level.SEVERE, "Exception while trying to replace notification types");
            e.printStackTrace();
        }
    }

    /**
     * Adds a MERGE history row for the notification, stamped with the current time and owned by
     * userId. The child request id is stored in DESCRIPTION. Failures are logged and swallowed, so
     * the caller never sees an add error.
     */
    public void populateMergeInNotificationHistory(Long notificationID, Long childWOID, Long userId) throws Exception {
        try {
            DataObject conversationDO = ResourcesUtil.getInstance().constructDataObject();
            Row conversationHistoryRow = new Row("RequestNotificationHistory");
            conversationHistoryRow.set("CONVERSATIONID", notificationID);
            conversationHistoryRow.set("OPERATIONOWNERID", userId);
            conversationHistoryRow.set("OPERATIONTIME", System.currentTimeMillis());
            conversationHistoryRow.set("DESCRIPTION", childWOID);
            conversationHistoryRow.set("OPERATION", "MERGE");
            conversationDO.addRow(conversationHistoryRow);
            ResourcesUtil.getInstance().add(conversationDO);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while trying to add merge history");
            e.printStackTrace();
        }
    }

    /**
     * Decides whether a notification is public. That holds when its to or cc, compared
     * case-insensitively, holds the request's requester or on-behalf-of address, or failing that a
     * secondary address of either. The request id comes from the current API request's navigation
     * parent, so this works only inside an API call on a request's notifications.
     */
    public Boolean getVisibilityMode(NotificationBean notifyBean) throws Exception {

        Boolean isPublic = false;
        // getParentId must be non-null. The new Long wrappers only re-box values that are already
        // Long.
        Long woID = APIContext.getAPIRequest().navigationInfo.getParentId();
        Long requesterid = WorkOrderUtil.getInstance().getWorkOrderRequesterID(new Long(woID));
        String requesterEmailId = NotificationFactory.getInstance().getNotifyToAddress(new Long(requesterid), "E-Mail");

        Long oboID = WorkOrderUtil.getInstance().getWorkOrderOBOID(new Long(woID));
        String oboEmailId = null;
        if(oboID != null) {
            oboEmailId = NotificationFactory.getInstance().getNotifyToAddress(oboID, "E-Mail");
        }

        String toAddress = notifyBean.getEmailTOAsString() != null ? notifyBean.getEmailTOAsString().toLowerCase() : null;
        String ccAddress = notifyBean.getEmailCCAsString() != null ? notifyBean.getEmailCCAsString().toLowerCase() : null;

        String mailAddressList = toAddress + "," + ccAddress;
        Vector<String> mailAddrVector = StringUtil.getInstance().makeVector(mailAddressList, ",");

        // Each side is guarded, so a requester or on-behalf-of user without an address never
        // matches.
        if((requesterEmailId != null && mailAddrVector.stream().anyMatch(requesterEmailId::equalsIgnoreCase)) || (oboEmailId != null && mailAddrVector.stream().anyMatch(oboEmailId::equalsIgnoreCase))){

            isPublic = Boolean.TRUE;
        }
        //Checking for secondary mail ID matches, if above cases are not resolved
        if(requesterEmailId != null && !isPublic){
            // The secondary-address check runs only when a requester address exists and no primary
            // match was found. The on-behalf-of user's secondary addresses are checked only if an
            // on-behalf-of id is set.
            String[] mailArray = (toAddress + "," + ccAddress).split(",");

            if(UserAdminUtil.getInstance().checkSecondaryReqEmail(requesterid,  mailArray) || (oboID != null && UserAdminUtil.getInstance().checkSecondaryReqEmail(oboID,  mailArray))){
                isPublic = Boolean.TRUE;
            }
        }
        return isPublic;
    }
    

    /**
     * Maps notification types to history categories. The three conversation-like types share one
     * category. Types absent from the map, such as system_notification or approval, give null on
     * lookup. A new map is built per call.
     */
    public HashMap<String, String> getTypeForNotificationHistory() {
        HashMap<String, String> map = new HashMap<>();
        map.put("conversation", "REQ_CONVER");
        map.put("approver_reply", "REQ_CONVER");
        map.put("zia_parser_reply", "REQ_CONVER");
        map.put("reply", "REPLY");
        map.put("forward", "FORWARD");
        map.put("resend", "RESEND");
        return map;
    }

    /**
     * Template types that notification rules can drive for requests. A new list is built per call,
     * so callers may change their copy. Membership is meant to be tested with contains.
     */
    public ArrayList<String> supportedNotifyTypeFromRules(){

        ArrayList<String> types = new ArrayList<>();

        types.add("RequesterUpdate_E-Mail"); //NO I18N
        types.add("Technician_RequesterEdit_E-Mail"); //NO I18N
        types.add("EditQueueReqTechNotify_E-Mail");
        types.add("RequesterAck_E-Mail");
        types.add("RequestCloseTechNotify_E-Mail");
        types.add("RequestReOpened_E-Mail");
        types.add("RequestResolved_E-Mail");
        types.add("RequesterAck_E-Mail");
        types.add("TechIntimation_E-Mail");
        types.add("TechIntimation_SMS");
        types.add("Technician_E-Mail");
        types.add("Technician_SMS");
        types.add("RequesterUpdate_E-Mail");
        types.add("RequestAssignReqrNotify_E-Mail");
        types.add("RequesterInfo_E-Mail");
        types.add("RequesterAck_Thread_E-Mail");
        types.add("Technician_Thread_E-Mail");
        types.add("Technician_RequesterEdit_E-Mail");
        types.add("RequestForward_E-Mail");
        types.add("RequestReply_E-Mail");
        types.add("ReqTechNotify_E-Mail");
        types.add("QueueReqTechNotify_E-Mail");
        types.add("UnpickedQueueReqTechNotify_E-Mail");
        types.add("TechSLAEscalation_E-Mail");
        types.add("TechFRSLAEscalation_E-Mail");
        types.add("EmailCCUsers_NewRequest_E-Mail");
        types.add("EmailCCUsers_ReqResolved_E-Mail");
        types.add("EmailCCUsers_ReqClosed_E-Mail");
        types.add("EditQueueReqTechNotify_E-Mail");
        types.add("Notify_Req_On_Tech_Thread_E-Mail");
        types.add("RequestingForCancelAll_E-Mail");
        types.add("RevertCancelRequestAll_E-Mail");
        types.add("TechsOnRequestCancelled_E-Mail");
        types.add("ReqOnRequestingCancel_E-Mail");
        types.add("TechOnRequestingCancel_E-Mail");
        types.add("ReqOnRevertCancel_E-Mail");
        types.add("TechOnRevokeCancel_E-Mail");
        types.add("ReqOnCancelled_E-Mail");
        types.add("TechOnCancelled_E-Mail");
        types.add("RecommendTemplate_E-Mail");
        types.add("Share_Tech_E-Mail");
        types.add("Share_User_E-Mail");
        types.add("ServiceSLAUpdate_Requester_E-Mail");
        types.add("ServiceSLAUpdate_Technician_E-Mail");
        types.add("notifyReqOnRequestMove");
        types.add("Auto_IM_RequestWaiting_EditorCancelled");
        types.add("Auto_IM_RequestUpdated_Technician");
        types.add("Auto_IM_RequestUpdated_Requester");
        types.add("Auto_IM_RequestWaiting_Requester_EditorModified");
        types.add("Auto_IM_RequestWaiting_EditorModified");
        types.add("Auto_IM_RequestWaiting_Requester");
        types.add("Auto_IM_RequestWaiting_Editor");
        types.add("AddedNotes_E-Mail");
        types.add("Request_Notes_Mention");
        types.add("NotifyReqOnRequestApproveOrReject");
        types.add("NotifyOnOrgRoleUnResolved_Email");
        types.add("Approval_Request");
        types.add("ApproveAction_Request");
        types.add("ApproveIfRequesterIsAppr");
        types.add("ApproveIfAlreadyApproved");
        types.add("NotifyReqOnApprovalClarificationAdd");
        types.add("notifyApprOnApprovalClarificationReply");
        types.add("notifyReqOnApprovalClarificationReply");
        types.add("notifyNewReqOnPendingClarification");
        types.add("DCTaskUpdate");
        return types;
    }

    /**
     * Template types in which inline images are supported. It names the five numbered approval
     * levels individually, whereas the rules list carries a single Approval_Request entry.
     */
    public ArrayList<String> getImageSupportedNotifyTypeFromRules(){
        ArrayList<String> types = new ArrayList<>();

        types.add("RequesterAck_E-Mail");
        types.add("RequesterAck_Thread_E-Mail");
        types.add("RequesterUpdate_E-Mail"); //NO I18N
        types.add("RequestResolved_E-Mail");
        types.add("RequesterInfo_E-Mail");
        types.add("EmailCCUsers_NewRequest_E-Mail");
        types.add("EmailCCUsers_ReqResolved_E-Mail");
        types.add("EmailCCUsers_ReqClosed_E-Mail");
        types.add("RequestAssignReqrNotify_E-Mail");
        types.add("Auto_IM_RequestWaiting_Editor");
        types.add("Auto_IM_RequestWaiting_Requester");
        types.add("Auto_IM_RequestUpdated_Requester");
        types.add("Auto_IM_RequestWaiting_Requester_EditorModified");
        types.add("Auto_IM_RequestWaiting_EditorCancelled");
        types.add("Auto_IM_RequestWaiting_EditorModified");
        types.add("Notify_Req_On_Tech_Thread_E-Mail");
        types.add("Share_User_E-Mail");
        types.add("ServiceSLAUpdate_Requester_E-Mail");
        types.add("NotifyReqOnRequestApproveOrReject");
        types.add("notifyReqOnRequestMove");
        types.add("ReqOnRequestingCancel_E-Mail");
        types.add("ReqOnRevertCancel_E-Mail");
        types.add("ReqOnCancelled_E-Mail");
        types.add("notifyApprOnApprovalClarificationReply");
        types.add("NotifyReqOnApprovalClarificationAdd");
        types.add("notifyReqOnApprovalClarificationReply");
        types.add("notifyNewReqOnPendingClarification");

        types.add("TechIntimation_E-Mail");
        types.add("Technician_E-Mail");
        types.add("Technician_Thread_E-Mail");
        types.add("Technician_RequesterEdit_E-Mail"); //NO I18N
        types.add("RequestReOpened_E-Mail");
        types.add("RequestCloseTechNotify_E-Mail");
        types.add("TechOnRequestingCancel_E-Mail");
        types.add("TechOnRevokeCancel_E-Mail");
        types.add("TechOnCancelled_E-Mail");
        types.add("RequestingForCancelAll_E-Mail");
        types.add("RevertCancelRequestAll_E-Mail");
        types.add("TechsOnRequestCancelled_E-Mail");
        types.add("QueueReqTechNotify_E-Mail");
        types.add("UnpickedQueueReqTechNotify_E-Mail");
        types.add("EditQueueReqTechNotify_E-Mail");
        types.add("DCTaskUpdate");
        types.add("Auto_IM_RequestUpdated_Technician");
        types.add("Share_Tech_E-Mail");
        types.add("ServiceSLAUpdate_Technician_E-Mail");
        types.add("ApproveAction_Request");
        types.add("NotifyOnOrgRoleUnResolved_Email");
        types.add("RequestReply_E-Mail");
        types.add("RecommendTemplate_E-Mail"); //No I18N
        types.add("TechSLAEscalation_E-Mail");
        types.add("TechFRSLAEscalation_E-Mail");
        types.add("RequestForward_E-Mail");
        types.add("ReqTechNotify_E-Mail");
        // Approval level types are listed one by one because contains matches exact strings, not
        // the prefix test used in getSupportedDollarVariablesBasedOnNotifyType.
        types.add("Approval_Request_Level1");
        types.add("Approval_Request_Level2");
        types.add("Approval_Request_Level3");
        types.add("Approval_Request_Level4");
        types.add("Approval_Request_Level5");
        types.add("AddedNotes_E-Mail");
        types.add("RequestRejection_E-Mail");
        types.add("Request_Notes_Mention");
        types.add("ApproveIfRequesterIsAppr");
        types.add("ApproveIfAlreadyApproved");
		
        return types;
    }

    /**
     * Builds the placeholders a template editor may offer for a notification type, each mapped to
     * its label from bnd, then converts the map with getAsArrayList. The move type returns a fixed
     * set early; other types get a common set plus type-specific, module-gated and custom-field
     * entries. Any exception, including a missing bundle key, is logged and yields an empty list,
     * because list is assigned only at the end.
     */
    public ArrayList getSupportedDollarVariablesBasedOnNotifyType(String notifType, ResourceBundle bnd, Boolean forSubject){
        HashMap map = new HashMap();
        ArrayList list = new ArrayList();

        try
        {

            String requesterMail = "${requester.email_id}"; //NO I18N
            String requestURL = "$RequestLink"; //NO I18N
            String requestApprovalLink = "$ApprovalLink"; //NO I18N
            String closeRequestURL = "$RequestCloseLink"; //NO I18N
            String recommendTemplateLink = "$Recommend_Template_Link"; //NO I18N
            String clarificationLink = "$ClarificationLink";  //NO I18N
            // With HTML notifications on, link placeholders become anchor tags. The map key itself
            // changes, so the editor inserts the anchor markup rather than the bare placeholder.
            if (HdServiceDeskUtil.getInstance().isHtmlEnabledForNotification()) {
                requesterMail = "<a href='$RequesterMail'>${requester.email_id}</a>"; //NO I18N
                requestApprovalLink = "<a href='$ApprovalLink'>$ApprovalLink</a>"; //NO I18N
                requestURL = "<a href='$RequestLink'>$RequestLink</a>";  //NO I18N
                closeRequestURL = "<a href='$RequestCloseLink'>"+ bnd.getString("sdp.admin.notificationrules.customize.notify.closerequest")+"</a>"; //NO I18N
                recommendTemplateLink = "<a href='$Recommend_Template_Link'>$Recommend_Template_Link</a>"; //NO I18N
                clarificationLink = "<a href='$ClarificationLink'>$ClarificationLink</a>";  //NO I18N
            }

            // A null notifType throws here, and the catch turns that into an empty list.
            if (notifType.equals("notifyReqOnRequestMove")) //NO I18N
            {
                map.put("$RequestId", bnd.getString("requests.move.old.requestid"));
                map.put("$NewRequestId", bnd.getString("requests.move.new.requestid"));
                map.put("$MovedDate", bnd.getString("requests.move.new.movedTime"));
                map.put("$moved_by",  bnd.getString("requests.move.new.movedBy"));
                map.put("${subject}", bnd.getString("sdp.requests.common.title")); //NO I18N
                map.put("${description}", bnd.getString("sdp.requests.common.desc")); //NO I18N
                map.put("$FromInstanceName", bnd.getString("requests.move.old.poralName"));
                map.put("$ToInstanceName", bnd.getString("requests.move.new.poralName"));
                map.put("$move_comment", bnd.getString("requests.move.comment"));
                map.put("$MovedRequestLink", bnd.getString("request.move.movedrequestlink"));
                map.put("${requester.name}", bnd.getString("sdp.requests.common.reqname")); //NO I18N
                // Moved-request notifications get only this fixed set, with no module,
                // custom-field or subject/body distinctions.
                return ServiceDeskUtil.getAsArrayList(map);
            }

            // Common placeholders for every other type, in the ${...} form that
            // getNotificationDollarVariables converts older names into.
            map.put("${id}", bnd.getString("sdp.requests.common.requestid")); //NO I18N
            map.put("${created_time}", bnd.getString("sdp.requests.common.createddate")); //NO I18N
            map.put("${due_by_time}", bnd.getString("sdp.admin.notificationrules.customize.notify.template.duebydate")); //NO I18N
            map.put("${subject}", bnd.getString("sdp.requests.common.title")); //NO I18N
            map.put("${description}", bnd.getString("sdp.requests.common.desc")); //NO I18N
            map.put("${status.name}", bnd.getString("sdp.requests.common.status")); //NO I18N
            map.put("${priority.name}", bnd.getString("sdp.requests.common.priority")); //NO I18N
            map.put("${mode.name}", bnd.getString("sdp.requests.common.mode")); //NO I18N
            map.put("${level.name}", bnd.getString("sdp.requests.common.level")); //NO I18N
            map.put("${category.name}", bnd.getString("sdp.requests.common.category")); //NO I18N
            map.put("${subcategory.name}", bnd.getString("sdp.common.subcategory")); //NO I18N
            map.put("${item.name}", bnd.getString("sdp.common.item")); //NO I18N
            map.put("${group.name}", bnd.getString("sdp.requests.common.queue")); //NO I18N
            map.put("${requester.name}", bnd.getString("sdp.requests.common.reqname")); //NO I18N
            map.put("${requester.first_name}", bnd.getString("sdp.requests.common.firstName")); //NO I18N
            map.put("${requester.last_name}", bnd.getString("sdp.requests.common.LastName")); //NO I18N
            map.put("${requester.middle_name}", bnd.getString("sdp.requests.common.MiddleName"));  //NO I18N
            map.put(requesterMail, bnd.getString("sdp.admin.notificationrules.customize.notify.template.mail")); //NO I18N
            map.put("${requester.mobile}", bnd.getString("sdp.admin.notificationrules.customize.notify.template.mobile"));//NO I18N
            map.put("${requester.phone}", bnd.getString("sdp.admin.notificationrules.customize.notify.template.phone"));//NO I18N
            map.put("${requester.department.name}", bnd.getString("sdp.admin.notificationrules.customize.notify.template.department"));//NO I18N
            map.put("${resolution.content}",bnd.getString("sdp.requests.viewrequest.resolution"));//NO I18N
            map.put("${sla.name}",bnd.getString("sdp.admin.sla.addsla.name"));//NO I18N
            map.put(requestURL,bnd.getString("sdp.admin.notificationrules.customize.notify.template.requestlink"));//NO I18N
            map.put("${ProductName}",bnd.getString("sdp.admin.notificationrules.customize.notify.template.productname"));//NO I18N
            map.put("${technician.name}",bnd.getString("sdp.requests.common.technician"));//NO I18N
            map.put(closeRequestURL, bnd.getString("sdp.admin.notificationrules.customize.notify.template.closerequestlink"));//NO I18N
            map.put("${age_after_violation}", bnd.getString("sdp.admin.notificationrules.customize.notify.template.requestage"));//NO I18N
            map.put("${request_type.name}", bnd.getString("sdp.requests.common.requesttype"));//NO I18N
            map.put("${first_response_due_by_time}", bnd.getString("sdp.request.details.responsetime"));//NO I18N
            map.put("${site.name}", bnd.getString("sdp.requests.common.site"));//NO I18N
            map.put("${site.description}", bnd.getString("sdp.requests.common.sitedescription"));//NO I18N
            map.put("${siteAddress}", bnd.getString("sdp.requests.common.siteaddress")); //NO I18N
            map.put("${site.city}", bnd.getString("sdp.requests.common.sitecity")); //NO I18N
            map.put("${site.postal_code}", bnd.getString("sdp.requests.common.sitepostalcode")); //NO I18N
            map.put("${on_behalf_of.name}", bnd.getString("sdp.common.obouser")); //NO I18N
            // Placeholders guarded by not forSubject are body-only and never offered for subjects.
            if(!forSubject)
            {
                map.put("$ZiaParserInfo", bnd.getString("zia.parser.info"));//NO I18N
            }
            
            // Attachment placeholders are body-only and excluded for note templates and any type
            // starting with Approval_Request. That prefix also covers the numbered approval level
            // types.
            if (!forSubject && (!notifType.equals("AddedNotes_E-Mail") &&  !notifType.equals("Request_Notes_Mention") && !notifType.startsWith("Approval_Request"))) { //No I18N
                map.put("$resolution.attachments", bnd.getString("sdp.requests.history.woresolution")); //No I18N
                map.put("$description.attachments", bnd.getString("sdp.common.attachments")); //No I18N
            }

            // OLA due time is offered only for the three queue technician templates.
            if ("QueueReqTechNotify_E-Mail".equals(notifType) || "UnpickedQueueReqTechNotify_E-Mail".equals(notifType) || "EditQueueReqTechNotify_E-Mail".equals(notifType))//NO I18N
            {
                map.put("${ola_due_by_time}", bnd.getString("ola.duetime"));
            }
            // The same key is added again for the two updated-IM types below. The map keeps one
            // entry per key, so the label simply repeats.
            if(notifType.equals("RequesterUpdate_E-Mail") || notifType.equals("Technician_RequesterEdit_E-Mail") || notifType.equals("EditQueueReqTechNotify_E-Mail"))
            {
                map.put("$UpdatedProperties", bnd.getString("notification.updatedDiffData"));  //No I18N
            }
            // Module-gated entries appear only while the named module is enabled, so the offered
            // list can change with configuration.
            if(ServiceDeskUtil.getInstance().isModuleEnabled("Assets")){
                map.put("${primary_asset.name}", bnd.getString("sdp.admin.notificationrules.customizetemplate.ciname"));	//NO i18N
                map.put("${created_by.name}", bnd.getString("sdp.requests.viewrequest.createdby"));	//NO i18N
                map.put("${service_category.name}", bnd.getString("sdp.request.serviceaffected"));	//NO i18N
            }

            if(ServiceDeskUtil.getInstance().isModuleEnabled("CMDBModule"))
            {
                map.put("${CIs}", bnd.getString("ae.cmdb.search.cis"));
            }

            if(ServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule")){
                map.put("${urgency.name}", bnd.getString("sdp.itil.common.urgency"));	//NO i18N
                map.put("${impact.name}", bnd.getString("sdp.problem.impact"));	//NO i18N
                map.put("${impact_details}", bnd.getString("sdp.problem.impactdetails"));	//NO i18N
            }

            if(notifType.equals("RequestingForCancelAll_E-Mail") || notifType.equals("ReqOnRequestingCancel_E-Mail") || notifType.equals("TechOnRequestingCancel_E-Mail"))
            {
                map.put("${cancel_requested_by.name}" , bnd.getString("sdp.request.cancel.requested.by"));
                map.put("${reason_for_cancel}" , bnd.getString("sdp.request.cancel.requesting.reason"));
            }

            // The signature placeholder is offered for reply, forward and recommend-template, and
            // for any type that is a value of RequestMLAUtil.APPRLEVELNOTIFTYPEMAP.
            if(notifType.equals("RequestReply_E-Mail") || notifType.equals("RequestForward_E-Mail") || notifType.equals("RecommendTemplate_E-Mail") || RequestMLAUtil.APPRLEVELNOTIFTYPEMAP.containsValue(notifType))
            {
                map.put("$EmailSignature" , bnd.getString("sdp.msp.notification.mailSignature"));
            }

            if(notifType.equals("Auto_IM_RequestUpdated_Technician") || notifType.equals("Auto_IM_RequestUpdated_Requester"))
            {
                map.put("$UpdatedProperties" , bnd.getString("notification.updatedDiffData"));
            }

            if(notifType.equals("ApproveAction_Request") || notifType.equals("ApproveIfRequesterIsAppr") || notifType.equals("ApproveIfAlreadyApproved"))
            {
                map.put("$RequestApprovalStatus" , bnd.getString("sdp.approve.requeststatus"));
                map.put("$ApprovalSentTo" , bnd.getString("sdp.approve.approvalsentto"));
                map.put("$ApproveComments" , bnd.getString("sdp.approve.apprcomments"));
                map.put("$ActedOn" , bnd.getString("sdp.approve.appraction"));
                map.put("$ApproveStatus" , bnd.getString("sdp.approve.apprstatus"));
            }
           
             if(notifType.equals("DCTaskUpdate"))
            {
                map.put("$DCProperties" , bnd.getString("sdp.requests.config.dcproperties"));
            }
             // The prefix test covers every approval level type. The cost placeholders also need
             // the service catalog module, while the approval link is always offered for these
             // types.
             if(notifType.startsWith("Approval_Request"))
            {
                if(ServiceCatalogUtil.getInstance().isServiceCatalogModuleEnabled()){
                    map.put("${total_cost}", bnd.getString("sdp.common.totalcost")); //NO i18N
                    map.put("${service_cost}", bnd.getString("sdp.scatalog.servicecost")); //NO i18N
                    map.put("${ResourceSummaryWithCost}", bnd.getString("sdp.scatalog.resource.details.withcost")); //NO i18N
                    map.put("${ResourceSummaryWithoutCost}", bnd.getString("sdp.scatalog.resource.details.withoutcost")); //NO i18N
                }
                
                map.put(requestApprovalLink, bnd.getString("sdp.admin.notification.approvallink")); //NO i18N
            }

            // Clarification placeholders. The approval link is added only for the reply
            // notification sent to the approver.
            if("NotifyReqOnApprovalClarificationAdd".equals(notifType) || "notifyApprOnApprovalClarificationReply".equals(notifType) || "notifyReqOnApprovalClarificationReply".equals(notifType)){ //NO I18N
                map.put("$Commenter", bnd.getString("api.approval.clarification.commenter")); //NO I18N
                map.put("$Comments", bnd.getString("common.comments")); //NO I18N
                map.put("$ClarificationStatus", bnd.getString("api.approval.clarification.status")); //NO I18N
                map.put("$CommentDate", bnd.getString("api.approval.clarification.date")); //NO I18N
                if("notifyApprOnApprovalClarificationReply".equals(notifType)){ //NO I18N
                    map.put(requestApprovalLink, bnd.getString("sdp.admin.notification.approvallink")); //NO i18N
                }
            }
            
            // The clarification link goes to requester-facing clarification types, a different set
            // from the block above.
            if("NotifyReqOnApprovalClarificationAdd".equals(notifType) || "notifyReqOnApprovalClarificationReply".equals(notifType) || "notifyNewReqOnPendingClarification".equals(notifType)) { //NO I18N
                map.put(clarificationLink, bnd.getString("sdp.admin.notification.clarificationlink")); //NO i18N
            }
             if("NotifyOnOrgRoleUnResolved_Email".equals(notifType)){
                map.put("$ApprovalLevelName", bnd.getString("approval.level.name")); //NO i18N
                map.put("$UnresolvedRoles", bnd.getString("approval.unresolve.role")); //NO i18N
            }

            if("NotifyReqOnRequestApproveOrReject".equals(notifType)){

                map.put("$ApproveComments" , bnd.getString("sdp.approve.apprcomments")); //NO i18N
                map.put("$RequestApprovalStatus" , bnd.getString("sdp.approve.requeststatus")); //NO i18N
            }
            
            if(notifType.equals("Share_Tech_E-Mail"))
            {
                map.put("$TechnicianShareComments" , bnd.getString("sdp.request.share.tech.comments"));
            }

            if(notifType.equals("AddedNotes_E-Mail") || notifType.equals("Request_Notes_Mention")){
                map.put("$NoteMadeBy", bnd.getString("sdp.requests.common.notemaker")); //NO i18N
                map.put("$NoteTime", bnd.getString("sdp.requests.common.notetime")); //NO i18N
                map.put("$NoteDesc", bnd.getString("sdp.requests.common.notedesc")); //NO i18N
            }

            if(notifType.equals("Share_User_E-Mail"))
            {
                map.put("$UserShareComments" , bnd.getString("sdp.request.share.user.comments"));
            }

            if(notifType.equals("ServiceSLAUpdate_Requester_E-Mail") || notifType.equals("ServiceSLAUpdate_Technician_E-Mail")){
                map.put("$SLAChangeComments", bnd.getString("srequest.sla.update.comments"));
            }

            if("RecommendTemplate_E-Mail".equals(notifType)) //NO I18N
            {
                map.put(recommendTemplateLink, bnd.getString("sdp.request.recommend.template.link"));
            }	
            // Conversation placeholders apply only to bodies of reply, forward and thread
            // templates, the ones replaceConversationDetails fills.
            if(("RequestForward_E-Mail".equals(notifType) || "RequestReply_E-Mail".equals(notifType) || "RequesterAck_Thread_E-Mail".equals(notifType) || "Technician_Thread_E-Mail".equals(notifType) || "Notify_Req_On_Tech_Thread_E-Mail".equals(notifType)) && !forSubject) //NO I18N
            {
                map.put("$ConversationDetails", bnd.getString("conversation.details"));//NO I18N
                map.put("$NotificationDescription", bnd.getString("notification.description"));//NO I18N
                map.put("$NotificationSubject", bnd.getString("notification.subject"));//NO I18N
            }
            if ("Auto_IM_RequestWaiting_EditorCancelled".equals(notifType) || "Auto_IM_RequestWaiting_Requester_EditorModified".equals(notifType)
					|| "Auto_IM_RequestWaiting_EditorModified".equals(notifType) || "Auto_IM_RequestWaiting_Requester".equals(notifType)
					|| "Auto_IM_RequestWaiting_Editor".equals(notifType) || "Auto_IM_RequestUpdated_Requester".equals(notifType)
					|| "Auto_IM_RequestUpdated_Technician".equals(notifType)) {
                map.put("${editor.name}", bnd.getString("sdp.requests.newrequest.editor.name"));
            }

            // Custom fields: the UDF tables are listed, their alias rows fetched with comparison
            // code 8 against the array of table names, and each alias becomes a placeholder keyed
            // by its API field name. The four boolean arguments select which UDF tables are
            // returned.
            String[] udfTableNames = RequestUDFUtil.getInstance().getUDFTableList(true, false, true, true).toArray(new String[0]);

            Criteria cr = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), (Object)udfTableNames, 8);
            DataObject udfDO = ResourcesUtil.getInstance().get("ColumnAliases", cr);
            if(udfDO.containsTable("ColumnAliases")){
                Iterator<Row> udfRows = udfDO.getRows("ColumnAliases");
                while(udfRows.hasNext()){
                    Row udfRow = udfRows.next();
                    Long columnAliasesId = (Long) udfRow.get("COLUMNALIASESID");
                    String fieldType = (String) udfRow.get("FIELD_TYPE");
                    // The API name comes from getDynamicFieldName. Example: a Numeric alias with
                    // id 12 gives udf_long_12.
                    String apiFieldName = getDynamicFieldName(fieldType, columnAliasesId);

                    Field field = EntityFields.getFieldByName(Entity.getByName("request"), apiFieldName);
                    String lookUpField = field != null ? field.getReferenceField() : null;
                    // Selectable types get a sub-field, the field's reference field if one exists,
                    // otherwise name. Example: a selectable type with id 301 and no reference
                    // field gives ${udf_fields.udf_pick_301.name}; a plain type gives
                    // ${udf_fields.udf_sline_301}.
                    String value = RequestUDFUtil.selectableUDFTypes.contains(fieldType) ? "${udf_fields."+apiFieldName+"."+(lookUpField != null ? lookUpField : "name")+"}" : "${udf_fields."+apiFieldName+"}";
                    map.put(value, (String) udfRow.get("ALIASNAME"));
                }
            }

            // The checklist placeholder is body-only and limited to technician-facing types plus
            // the approval action type.
            if(!forSubject && ("TechIntimation_E-Mail".equals(notifType) ||
                    "Technician_E-Mail".equals(notifType) || "Technician_Thread_E-Mail".equals(notifType) ||
                    "Technician_RequesterEdit_E-Mail".equals(notifType) || "RequestReOpened_E-Mail".equals(notifType) ||
                    "RequestCloseTechNotify_E-Mail".equals(notifType) || "TechOnRequestingCancel_E-Mail".equals(notifType) ||
                    "TechOnRevokeCancel_E-Mail".equals(notifType) || "TechOnCancelled_E-Mail".equals(notifType) ||
                    "RequestingForCancelAll_E-Mail".equals(notifType) || "RevertCancelRequestAll_E-Mail".equals(notifType) ||
                    "TechsOnRequestCancelled_E-Mail".equals(notifType) || "QueueReqTechNotify_E-Mail".equals(notifType) ||
                    "UnpickedQueueReqTechNotify_E-Mail".equals(notifType) || "EditQueueReqTechNotify_E-Mail".equals(notifType) ||
                    "DCTaskUpdate".equals(notifType) || "Auto_IM_RequestUpdated_Technician".equals(notifType) ||
                    "Share_Tech_E-Mail".equals(notifType) || "ServiceSLAUpdate_Technician_E-Mail".equals(notifType) || "ApproveAction_Request".equals(notifType))){
                map.put("${Checklist}",bnd.getString("sdp.header.checklist")); //NO I18N
            }
            
        	ServiceDeskUtil.getInstance();
			// When isMSPOrSCP is true, the map passes through
			// addOrRemoveMSPSpecificDollarVariables. That hook returns the map unchanged in this
			// class, so a subclass can add or drop entries.
			if(ServiceDeskUtil.isMSPOrSCP())
			{
				map = addOrRemoveMSPSpecificDollarVariables(map, notifType, bnd);
			}

            list = ServiceDeskUtil.getAsArrayList(map);
        }
        catch(Exception e)
        {
            logger.log(Level.SEVERE, "Exception while trying to construct dollar variables map");
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Overridable hook; this class's version leaves the placeholder map unchanged.
     */
    protected HashMap addOrRemoveMSPSpecificDollarVariables(HashMap map, String notifType, ResourceBundle bnd)
    {
    	return map;
    }

    /**
     * Returns a display string for a sender. With onlyMail, it is the sender's address or null.
     * Otherwise, non-conversation notifications prefer the group's sender name and reply address,
     * then the global outgoing address. Conversations and incoming requests use the user's own
     * name and address, except the system user, which yields an empty string.
     */
    public String getSenderEmail(NotificationBean notifyBean, Boolean onlyMail, EntityBeanObject bean) throws Exception {
        WorkOrder woBean = (WorkOrder) bean;
        // With no notification bean the requester is treated as the sender, so at least one of
        // notifyBean or bean must be non-null.
        Long senderId = notifyBean != null ? notifyBean.getSenderID() : woBean.getRequesterID();

        // An empty address is reported as null, so callers see a single absent value.
        if(onlyMail){
            String emailId = HdServiceDeskUtil.getInstance().getUserEMailID(senderId);

            if(emailId != null && !"".equals(emailId)){
                return emailId;
            }
            return null;
        }
        Long groupId = woBean != null ? woBean.getGroupID() : null;
        // Needs both a request with a group and a non-conversation bean, so an incoming request,
        // having no bean, never uses group sender details.
        if (groupId != null && (notifyBean != null && !notifyBean.getNotificationType().equals("conversation"))) {
            Vector vtr = ServiceDeskUtil.getInstance().getSenderDetails(groupId);
            if (vtr != null) {
                Hashtable ht = (Hashtable) vtr.elementAt(0);
                String fromName = (String) ht.get("SENDERNAME"); //NO I18N
                String fromAddress = (String) ht.get("REPLYADDRESS"); //NO I18N
                if (fromName != null && fromAddress != null && !"".equals(fromAddress) && !"".equals(fromName)) { //NO I18N
                    return XSSEncoder.getInstance().encodeHTML(fromName) + " : <b>" + fromAddress +"</b>";
                }
            }
        }

        if(notifyBean != null && !notifyBean.getNotificationType().equals("conversation")) //No I18N
        {
            JSONObject outgoingEmailAddress = MailUtilities.getInstance().getOutgoingEmailAddress();

            if(outgoingEmailAddress.has("outgoing_address")){

                String name = outgoingEmailAddress.optJSONObject("outgoing_address").optString("name");
                String outGoingMail = outgoingEmailAddress.optJSONObject("outgoing_address").optString("email");

                // Builds name : <b>mail</b> from whichever parts exist. With only a name, the
                // result is the encoded name followed by a colon and no address.
                String toRet = "";

                if(name != null && !name.isEmpty()){
                    toRet = toRet + XSSEncoder.getInstance().encodeHTML(name) +" : ";
                }

                if(outGoingMail != null && !outGoingMail.isEmpty()){
                    toRet = toRet + "<b>" + outGoingMail +"</b>";
                }

                // If both parts are empty, control falls through to the final empty string rather
                // than to the user-based branch.
                if(!toRet.isBlank()) {
                    return toRet;
                }
            }
        }
        else {
            // Reached for conversations and for incoming requests with no bean. The system user
            // gets an empty string, and a user without an address gets the name alone.
            if (!HdServiceDeskUtil.getInstance().getSystemUser().equals(senderId)) {
                String emailId = HdServiceDeskUtil.getInstance().getUserEMailID(senderId);
                String userName = XSSEncoder.getInstance().encodeHTML(HdServiceDeskUtil.getInstance().getUserName(senderId)); //No I18N
                if (emailId != null && !"".equals(emailId)) {
                    return userName + " : <b>" + emailId + "</b>"; //No I18N
                }
                else {
                    return userName;
                }
            }
        }
        return "";
    }

    /**
     * With a notification bean, the parent supplies the last conversation. Without one, the
     * incoming request itself stands in for it: sender, to, cc, bcc, creation date, subject and
     * description. The map created first is used only on this no-bean path.
     */
    @Override
    public Map<String, String> getLastConversationDetails(NotificationBean notificationBean, EntityBeanObject bean, Boolean canEncode) throws Exception {
        Map<String, String> lastConvDetails= new HashMap<>();

        // Passing a null bean to getSenderEmail below makes it use the requester as the sender.
        if(notificationBean != null) {
            return super.getLastConversationDetails(notificationBean, bean, canEncode);
        }else{
            // Incoming request details come here
            WorkOrder woBean = (WorkOrder) bean;

            lastConvDetails.put("sender", getSenderEmail(notificationBean, Boolean.FALSE, woBean));

            lastConvDetails.put("emailTo", constructToAddressWithName(woBean.getEmailTO(), canEncode));

            lastConvDetails.put("emailCC", constructToAddressWithName(woBean.getEmailCC(), canEncode));

            lastConvDetails.put("emailBCC", constructToAddressWithName(woBean.getEmailBCC(), canEncode));

            // The pattern gives abbreviated month, day, year, 24-hour time and zone offset, in the
            // current API user's time zone.
            lastConvDetails.put("date", TimeZoneUtil.getDatePersonalized(woBean.getCreatedTime(), "MMM d, yyyy HH:mm:ss Z", HdServiceDeskUtil.getInstance().getUserIdFromAPIContext()));

            lastConvDetails.put("subject", woBean.getSubject());

            lastConvDetails.put("descriptionToReplace", woBean.getDescription());
        }
        return lastConvDetails;
    }

    /**
     * Derives a custom field's API name from its type prefix and alias id. Example: Decimal with
     * id 7 gives udf_decimal_7, and an unrecognized type keeps udf_7. A null fieldType throws on
     * the first startsWith.
     */
    public String getDynamicFieldName(String fieldType,Long columnAliasesId) throws Exception{
        String fieldName = "udf_"+columnAliasesId;
        if (fieldType.startsWith("Single Line")){
            fieldName = "udf_sline_"+columnAliasesId;
        }
        else if (fieldType.startsWith("Multi Line")){
            fieldName = "udf_mline_"+columnAliasesId;
        }else if (fieldType.startsWith("Pick List") || fieldType.startsWith("Radio")){
            fieldName = "udf_pick_"+columnAliasesId;
        }else if (fieldType.startsWith("MultiSelect") || fieldType.startsWith("CheckBox")){
            fieldName = "udf_multiselect_"+columnAliasesId;
        }else if (fieldType.startsWith("Numeric")){
            fieldName = "udf_long_"+columnAliasesId;
        }else if (fieldType.startsWith("Date/Time")){
            fieldName = "udf_date_"+columnAliasesId;
        }else if(fieldType.startsWith("Decimal")){
            fieldName = "udf_decimal_"+columnAliasesId;
        }

        return fieldName;
    }

    /**
     * Decides whether a requester may reopen by replying. Limits apply only when the request-level
     * reopen option is true and the status is Closed. In that case the global New option always
     * denies, and TimePeriod denies once the whole days since completion reach the configured
     * aging. Every other combination allows.
     */
    public Boolean validateReOpenForRequester( Long statusId, NotificationTransientObject notifyTrans, Long completedTime )throws Exception{
        SDUtil.getInstance();
        String statusName = SDUtil.getStatusInternalName(statusId, null);

        String globalReOpenOption = ServiceDeskUtil.getInstance().getGlobalReqReOpenOption();

        // Status is compared by its internal name, so a status renamed for display still matches
        // Closed.
        if("true".equalsIgnoreCase(ServiceDeskUtil.getInstance().getReqReOpenOption()) && "Closed".equalsIgnoreCase(statusName)){

            if("New".equalsIgnoreCase(globalReOpenOption)) {

                return Boolean.FALSE;
            }
            else if("TimePeriod".equalsIgnoreCase(globalReOpenOption)) {

                String varReOpenDays = ServiceDeskUtil.getInstance().getReOpenAgingConf();

                // A null completion time counts as 0. The age then spans the whole epoch, so the
                // reply is denied unless the configured limit is even larger.
                long coTime = completedTime != null ? completedTime : 0L;
                long varsysTime = new Long(System.currentTimeMillis());
                // Milliseconds are floored to whole days by integer division. Example: completed
                // 47 hours ago gives 1 day, so a limit of 2 still allows the reopen; 48 hours
                // gives 2 and denies it.
                long diffTime = (((varsysTime/1000)-(coTime/1000))/60)/60/24;

                // The aging setting is parsed as a number, so a non-numeric value throws
                // NumberFormatException to the caller.
                if(diffTime >= new Long(varReOpenDays))
                {
                    return Boolean.FALSE;
                }
            }
        }

        return Boolean.TRUE;
    }

    /**
     * Handles a reply arriving on a request. It decides whether the status should move back to an
     * open status, applies the AI reopen prediction when enabled, and performs the change through
     * the internal update API. Otherwise it marks the request unread for the technician. Only the
     * id and status are set on a fresh bean, so the update touches the status alone.
     */
    public void setParentRequestPropertiesOnBean(WorkOrder woBean, String conversationDesc, APIRequest apiRequest, Boolean reOpenValue, NotificationTransientObject notifyTrans) throws Exception {
        logger.log(Level.INFO,"inside setParentRequestPropertiesOnBean method");

        Boolean reOpenOption = HdServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("RequesterFeatures", "ReOpenOption");
        String varReqOnHoldToReOpen = ServiceDeskUtil.getInstance().getOnholdOption();
        Long openID = HdServiceDeskUtil.getInstance().getStatusID("Open");
        Long closedID = HdServiceDeskUtil.getInstance().getStatusID("Closed");
        String varGlobalReOpen = ServiceDeskUtil.getInstance().getGlobalReqReOpenOption();
        Long statusId = woBean.getStatusID();
        Long resolvedID = HdServiceDeskUtil.getInstance().getStatusID("Resolved");
        // The reopen target defaults to the Open status. With a workflow, the flow's next resume
        // node status replaces it when one exists.
        Long reopenStatusID = openID;
        WorkOrder woNewBean = (WorkOrder) EntityBeanObject.getNewBeanObject(Entity.getByName("request"));
        woNewBean.setWorkOrderID(woBean.getWorkOrderID());
        Long workflowID = woBean.getFlowID();
        WorkOrderTransientObject woTransObj = new WorkOrderTransientObject();

        if(workflowID != null) {
            Long tempStatusID = RequestFlowBuilderUtil.getInstance().getNextResumeNodeEntityID(statusId, woBean, workflowID);
            reopenStatusID = tempStatusID!= null ? tempStatusID : reopenStatusID;
        }

        /*
        The following code is written to handle the Zia Predictions of reopening the request after requester
        replies to a request.
        */
        Boolean ziaPrediction = true;
        // The prediction flag starts true and the operation starts as REOPEN, so when no
        // prediction applies every reopen branch depends on configuration alone.
        String reopenOperation = "REOPEN";
        boolean isZiaEnabled = AIModuleDAO.getInstance().isZiaActionEnabled("request", "reopenprediction");
        boolean isPlatformAIReopenEnabled = PlatformAIUtil.isUseCaseEnabled("reopen_prediction");
        // Either the older AI action flag or the platform use case enables prediction. A
        // prediction already placed in the thread-local by earlier processing in the same thread
        // is reused along with its mode.
        if (isZiaEnabled || isPlatformAIReopenEnabled) {
            Map locals = SDPThreadLocal.get();
            String reopenPrediction = locals != null ? (String) locals.get("reopenprediction") : null;
            String predictedMode = "zia";

            logger.log(Level.INFO, "zia prediction from thread local ::" + reopenPrediction);
            // With no stored prediction, one is computed from the requester, completed time and
            // status of the request plus the reply text. If the model makes no prediction, nothing
            // changes.
            if (reopenPrediction == null) {
                HashMap<String, List<String>> reqTablesList = new HashMap<>();
                reqTablesList.put("WorkOrder", Arrays.asList("REQUESTERID", "COMPLETEDTIME"));
                reqTablesList.put("WorkOrderStates", Arrays.asList("STATUSID"));
                DataObject personalityDO = WorkOrderUtil.getInstance().getWorkOrderDO(woBean.getWorkOrderID(), reqTablesList);

                JSONObject ziaResult = AIQueryUtil.getInstance().doZiaReopenPrediction(personalityDO, conversationDesc, false, ServiceDeskUtil.getInstance().getUserIdFromAPIContext());
                if (ziaResult.getBoolean("isZiaPredicted")) {
                    reopenPrediction = ziaResult.getString("reopenPrediction");
                    predictedMode = ziaResult.getString("mode");
                }
            }

            // only fetch reopenprediction_mode if reopenPrediction is read from thread local
            else {
                // A stored prediction without a stored mode keeps the default mode.
                predictedMode = locals.containsKey("reopenprediction_mode") ? (String) locals.get("reopenprediction_mode") : predictedMode;
            }

            // Reopen and Unable to predict allow reopening; Retain Closure and nonewticket block
            // it. Each sets a distinct history operation. Any other prediction text leaves REOPEN
            // and the flag true.
            if (reopenPrediction != null) {
                if (reopenPrediction.equalsIgnoreCase("Reopen")) {
                    reopenOperation = "ZIA_REOPEN_VALID";
                    ziaPrediction = true;
                } else if (reopenPrediction.equalsIgnoreCase("Retain Closure")) {
                    reopenOperation = "ZIA_REOPEN_NOISE";
                    ziaPrediction = false;
                } else if (reopenPrediction.equalsIgnoreCase("Unable to predict")) {
                    reopenOperation = "ZIA_REOPEN_UNKNOWN";
                    ziaPrediction = true;
                } else if (reopenPrediction.equalsIgnoreCase("nonewticket")) {
                    reopenOperation = "ZIA_REOPEN_NONEWTICKET";
                    ziaPrediction = false;
                }
                // A non-default mode adds a suffix. A mode starting platform_ai is appended whole
                // in upper case after an underscore. Any other mode contributes the part from its
                // first underscore on. Example: mode ab_llm gives the suffix _LLM, and
                // platform_ai_x gives _PLATFORM_AI_X.
                if (!predictedMode.equals("zia")) {
                    reopenOperation += predictedMode.startsWith("platform_ai") ? "_" + predictedMode.toUpperCase() : predictedMode.substring(predictedMode.indexOf("_")).toUpperCase();
                }
            }
        }
        logger.log(Level.INFO, "Reopen Operation: {0}, ZiaPrediction: {1}", new Object[]{reopenOperation, ziaPrediction});
        Boolean toBeReopned = Boolean.FALSE;
        Long userId = SDPAPIUtil.getLoggedInUser();
        // A plain reopen is owned by the logged-in user, or the system user when there is none. A
        // prediction outcome is owned by the system user and carries a fixed description.
        Row historyRow = new Row("WorkOrderHistory");
        historyRow.set("OPERATION","REOPEN"); //NO I18N
        historyRow.set("WORKORDERID", woBean.getWorkOrderID());
        historyRow.set("OPERATIONOWNERID",userId != null ? userId : HdServiceDeskUtil.getInstance().getSystemUser());
        historyRow.set("OPERATIONTIME", System.currentTimeMillis());
        // startsWith works because every prediction operation name shares this prefix even after a
        // mode suffix is added.
        if (reopenOperation.startsWith("ZIA_REOPEN")) {
            historyRow.set("OPERATION", reopenOperation); //NO I18N
            historyRow.set("OPERATIONOWNERID", HdServiceDeskUtil.getInstance().getSystemUser());
            historyRow.set("DESCRIPTION", "Predicted by Zia");
        }
        // The history row reaches the update only through mergeToOperationSpecificHistoryDO on the
        // resolved, closed and other-status paths. The on-hold path reopens without it.
        DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
        historyDO.addRow(historyRow);

        // Pending statuses reopen only when the status stops the clock, the on-hold reopen option
        // is the text true and reOpenValue is true. The AI prediction is not consulted on this
        // path.
        if(statusId != null && HdServiceDeskUtil.getInstance().getIsPending(statusId))
        {
            boolean isPending = HdServiceDeskUtil.getInstance().getIsPending(statusId);
            if(HdServiceDeskUtil.getInstance().getStatusStopClock(statusId) && isPending)
            {
                if(varReqOnHoldToReOpen.equals("true") && reOpenValue) {
                    woNewBean.setStatusID(reopenStatusID);
                    toBeReopned = Boolean.TRUE;
                }
            }
        }
        else
        {
            // Resolved requests reopen when the global ReOpenOption is true and the prediction
            // allows.
            if(statusId != null && !HdServiceDeskUtil.getInstance().getIsPending(statusId) && statusId.equals(resolvedID))
            {
                if(reOpenOption && ziaPrediction)
                {
                    woNewBean.setStatusID(reopenStatusID);
                    toBeReopned = Boolean.TRUE;

                    woTransObj.mergeToOperationSpecificHistoryDO(historyDO);
                }
            }
            else if(statusId != null && !HdServiceDeskUtil.getInstance().getIsPending(statusId) && statusId.equals(closedID))
            {
                logger.log(Level.FINE, "getGlobalReqReOpenOption returns :::::::::::"+varGlobalReOpen);

                // Closed requests follow the global reopen option. Always reopens if the
                // prediction allows. Never keeps the request closed and sends a RequesterUpdate
                // notification to the technician. TimePeriod reopens if the prediction allows,
                // with no day limit checked in this method.
                if(varGlobalReOpen.equals("Always") && ziaPrediction)
                {
                    woNewBean.setStatusID(reopenStatusID);
                    toBeReopned = Boolean.TRUE;

                    woTransObj.mergeToOperationSpecificHistoryDO(historyDO);
                }
                else if(varGlobalReOpen.equals("Never"))
                {
                    // The notification goes to the request's technician id, which may be null when
                    // no technician is assigned.
                    logger.log(Level.FINE, "Inside Never returns :::::::::::"+varGlobalReOpen);
                    WorkOrderAPIUtil.getInstance().sendNotificationUsingAPI(null,null,woBean.getWorkOrderID(),woBean.getTechnicianID(),"RequesterUpdate",woBean);
                }
                else if(varGlobalReOpen.equals("TimePeriod"))
                {
                    // The elapsed-days rule for TimePeriod lives in validateReOpenForRequester,
                    // which this method does not call.
                    logger.log(Level.FINE, "Inside TimePeriod returns :::::::::::"+varGlobalReOpen);
                    if(ziaPrediction) {
                        woNewBean.setStatusID(reopenStatusID);
                        toBeReopned = Boolean.TRUE;

                        woTransObj.mergeToOperationSpecificHistoryDO(historyDO);
                    }
                }
            }
            else if(statusId != null && !HdServiceDeskUtil.getInstance().getIsPending(statusId))
            {
                // Any other non-pending status, such as a custom open-like one, uses the same rule
                // as Resolved.
                if(reOpenOption && ziaPrediction)
                {
                    woNewBean.setStatusID(reopenStatusID);
                    toBeReopned = Boolean.TRUE;

                    woTransObj.mergeToOperationSpecificHistoryDO(historyDO);
                }
            }
        }

        // Reached only when one branch above chose a reopen. Otherwise the unread-marking branch
        // further down runs instead.
        if(toBeReopned)
        {
            try
            {
                // The status-only update skips business rules, custom triggers, template and
                // status-change mandatory checks, auto-assignment and the last-updated stamp. It
                // is tagged as a reply-originated REOPEN.
                woTransObj.setSkipBusinessRules(true);
                woTransObj.setSkipCustomTrigger(true);
                woTransObj.setSkipTemplateMandatoryFieldsCheck(true);
                woTransObj.setSkipMandatoryStatusChangeComments(true);
                woTransObj.setSkipTechAutoAssign(true);
                woTransObj.setIsFromReqReply(true);
                woTransObj.setSkipLastUpdatedTime(true);
                woTransObj.setCurrentConvenienceOperation(WOConvenienceOperations.REOPEN);

                HashMap woTransMap = new HashMap();
                woTransMap.put("WORKORDER_TRANSIENT_OBJECT", woTransObj);
                // Records the reply-to-request internal event in the transient map, so workflow
                // handling during the update can see why the status changed.
                woTransMap = WorkFlowRuleUtil.setInternalEventInTransientObject(WorkOrderAPIUtil.INTERNAL_OPERATIONS.REPLY_TO_REQUEST, woTransMap);

                // The update runs as an internal call with the prepared transient map. The boolean
                // flags are passed positionally as the update API defines them.
                APIRequest updateRequest = SDPAPIUtil.invokeUpdateAPI("request", woBean.getWorkOrderID(), null, woNewBean, null, true, true, false, false, woTransMap, false, false );

                // A failed update is turned into a ServiceDeskException carrying the API's status
                // code, so the catch below can tell negation codes from other failures.
                if(updateRequest.er.getFinalStatus()== MessageType.FAILED){
                    JSONObject errMsg = WorkOrderAPIUtil.getInstance().getMessageObjectForAPIFailure(updateRequest);

                    String failureMessage  = errMsg.optString("message");

                    int errorCode = errMsg.getInt("status_code");

                    ServiceDeskException sde = new ServiceDeskException(failureMessage);
                    sde.setErrorCode(errorCode);

                    throw sde;
                }
            }
            catch(ServiceDeskException sde)
            {
                sde.printStackTrace();
                // Codes 4510, the flow-builder negate code and 4012 are handled as a negated
                // status update. The reason goes to the system log and, for API replies that are
                // not inbound mail, into the caller's response. Neither catch path rethrows, so
                // the reply itself still stands.
                if (sde.getErrorCode() == 4510 || sde.getErrorCode() == APICodes.CodeEnum.FLOW_BUILDER_NEGATE.getCode() ||  sde.getErrorCode() == 4012) {

                    String negateReason = sde.getMessage();
                    String sysMessage = "Negate action : Status Update " + negateReason;

                    logger.log(Level.INFO, sysMessage);
                    ServiceDeskUtil.getInstance().populateSystemLog("Request", "Reply status update", sysMessage, null, 1, 2);

                    // Inbound mail has no interactive caller, so messages are added only for
                    // API-originated replies with a request to report to.
                    if(apiRequest != null && !notifyTrans.getIsInBoundedMail()){
                        EntityMessages messages = new EntityMessages();
                        messages.addLocalizedMesasge(MessageType.FAILED, sysMessage);
                        apiRequest.er.addMessages(messages);
                    }
                }
                else if(apiRequest != null && !notifyTrans.getIsInBoundedMail()){
                    // Other failures report source and target status names through a localized
                    // message. The target is the computed reopen status, which may come from the
                    // workflow.
                    EntityMessages messages = new EntityMessages();
                    String target_status = SDUtil.getStatusName(reopenStatusID, null);
                    String source_status = SDUtil.getStatusName(statusId, null);

                    messages.addLocalizedMesasge(MessageType.FAILED, "request.history.status.change.failed", new Object[]{source_status, target_status});
                    apiRequest.er.addMessages(messages);
                }
            }
        }
        else if(woBean.getTechnicianID() != null && !UserAPIUtil.getInstance().isAIAgentTech(woBean.getTechnicianID())) {
            // Without a reopen, a request whose technician is not an AI agent is marked unread.
            // The one exception is when the technician is both the requester and the current user.
            if (!woBean.getTechnicianID().equals(woBean.getRequesterID()) || !woBean.getTechnicianID().equals(userId)) {
                UpdateQuery isReadUpdateQuery = new UpdateQueryImpl("WorkOrderStates");
                Criteria wosCriteria = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woBean.getWorkOrderID(), 0);
                isReadUpdateQuery.setCriteria(wosCriteria);
                isReadUpdateQuery.setUpdateColumn("ISREAD", false);

                ResourcesUtil.getInstance().update(isReadUpdateQuery);
            }
        }
        // A negative prediction on a non-pending status also writes a separate prediction history
        // entry through AIUtil, owned by the system user.
        if (!ziaPrediction && !HdServiceDeskUtil.getInstance().getIsPending(statusId)) {
            Long sysUser =  HdServiceDeskUtil.getInstance().getSystemUser();
            AIUtil.createZiaHistory(woBean.getWorkOrderID(), sysUser, reopenOperation);
        }
    }

    /**
     * Maps legacy placeholder patterns to the newer ${...} form. Keys are regexes in which \\$ is
     * a literal dollar and \\b ends the name at a word boundary, so $Title matches but $TitleX
     * does not. Values are replacement strings, so $Status becomes ${status.name}.
     */
    public HashMap<String, String> getNotificationDollarVariables(){
        HashMap<String, String> dollarVariablesMap = new HashMap<>();

        try{
            // Order among entries does not matter, because each key ends at a word boundary and
            // cannot match a longer name such as $RequestType.
            dollarVariablesMap.put("\\$RequestId\\b","\\${id}");
            dollarVariablesMap.put("\\$CreatedDate\\b","\\${created_time}");
            dollarVariablesMap.put("\\$DueByDate\\b","\\${due_by_time}");
            dollarVariablesMap.put("\\$Title\\b","\\${subject}");
            dollarVariablesMap.put("\\$Description\\b","\\${description}");
            dollarVariablesMap.put("\\$Status\\b","\\${status.name}");
            dollarVariablesMap.put("\\$Priority\\b","\\${priority.name}");
            dollarVariablesMap.put("\\$Mode\\b","\\${mode.name}");
            dollarVariablesMap.put("\\$Level\\b","\\${level.name}");
            dollarVariablesMap.put("\\$Category\\b","\\${category.name}");
            dollarVariablesMap.put("\\$SubCategory\\b","\\${subcategory.name}");
            dollarVariablesMap.put("\\$Item\\b","\\${item.name}");
            dollarVariablesMap.put("\\$Group\\b","\\${group.name}");
            dollarVariablesMap.put("\\$RequesterName\\b","\\${requester.name}");
            dollarVariablesMap.put("\\$RequesterMail\\b","\\${requester.email_id}");
            dollarVariablesMap.put("\\$RequesterMobile\\b","\\${requester.mobile}");
            dollarVariablesMap.put("\\$FirstName\\b","\\${requester.first_name}");
            dollarVariablesMap.put("\\$LastName\\b","\\${requester.last_name}");
            dollarVariablesMap.put("\\$MiddleName\\b","\\${requester.middle_name}");
            dollarVariablesMap.put("\\$RequesterPhone\\b","\\${requester.phone}");
            dollarVariablesMap.put("\\$RequesterDepartment\\b","\\${requester.department.name}");
            dollarVariablesMap.put("\\$Resolution\\b","\\${resolution.content}");
            dollarVariablesMap.put("\\$SLAName\\b","\\${sla.name}");
            dollarVariablesMap.put("\\$ProductName\\b","\\${ProductName}");
            dollarVariablesMap.put("\\$Technician\\b","\\${technician.name}");
            dollarVariablesMap.put("\\$RequestType\\b","\\${request_type.name}");
            dollarVariablesMap.put("\\$DueResponseTime\\b","\\${first_response_due_by_time}");
            dollarVariablesMap.put("\\$Site\\b","\\${site.name}");
            // The site placeholders map to names such as ${siteDescription}, not the dotted forms
            // offered by getSupportedDollarVariablesBasedOnNotifyType, so both spellings can
            // appear in templates.
            dollarVariablesMap.put("\\$siteDescription\\b","\\${siteDescription}");
            dollarVariablesMap.put("\\$siteAddress\\b","\\${siteAddress}");
            dollarVariablesMap.put("\\$siteCity\\b","\\${siteCity}");
            dollarVariablesMap.put("\\$sitePostalcode\\b","\\${sitePostalcode}");
            dollarVariablesMap.put("\\$OBOUserName\\b","\\${on_behalf_of.name}");
            dollarVariablesMap.put("\\$Urgency\\b","\\${urgency.name}");
            dollarVariablesMap.put("\\$Impact\\b","\\${impact.name}");
            dollarVariablesMap.put("\\$ImpactDetails\\b","\\${impact_details}");
            dollarVariablesMap.put("\\$CIName\\b","\\${primary_asset.name}");
            dollarVariablesMap.put("\\$CreatedBy\\b","\\${created_by.name}");
            dollarVariablesMap.put("\\$ITService\\b","\\${service_category.name}");
            dollarVariablesMap.put("\\$BusinessRuleName\\b","\\${RuleName}");
            dollarVariablesMap.put("\\$TotalCost\\b","\\${total_cost}");
            dollarVariablesMap.put("\\$ServiceCost\\b","\\${service_cost}");
            dollarVariablesMap.put("\\$ResourceSummaryWithCost\\b","\\${ResourceSummaryWithCost}");
            dollarVariablesMap.put("\\$ResourceSummaryWithoutCost\\b","\\${ResourceSummaryWithoutCost}");
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return dollarVariablesMap;
    }

    /**
     * Returns the CC recipients stored for a request, or null when none are stored. An empty array
     * is a different result: getCCAddressString returns one when every address is filtered out.
     */
    public JSONArray getCCAddress(Long woID ) throws Exception{
        logger.log(Level.FINE," getCCAddress : {0}", woID);
        Criteria recipientCrit =  new Criteria(Column.getColumn("WorkOrder_Recipients", "WORKORDERID"), woID, 0);
        DataObject recipientDO = DataAccessUtil.getInstance().get("WorkOrder_Recipients", recipientCrit);
        logger.log(Level.FINE,"recipientDO : {0}", recipientDO);
        // An empty data object means no recipient rows, reported as null rather than an empty
        // array.
        if(recipientDO.isEmpty() ){
            logger.log(Level.FINE, "No workorder recipients, hence returning null");
            return null;
        }
        if(recipientDO.containsTable("WorkOrder_Recipients")) {
            JSONArray ccAddress = getCCAddressString(recipientDO, woID);
            return ccAddress;

        }
        return null;
    }

    /**
     * Keeps an address only when the incoming alias text exists, does not contain the lower-cased
     * address, and the address is not a group mail. The alias check is a plain substring test on
     * the alias text. If that text is null, every address is dropped.
     */
    public JSONArray getCCAddressString(DataObject recipientDO, Long woID) throws Exception{

        Iterator it = recipientDO.getRows("WorkOrder_Recipients");
        String incomingMailAlias = MailUtilities.getInstance().getIncomingMailAliases();
	        boolean isFirst = true;
		JSONArray ccAddress = new JSONArray();
		while (it.hasNext()) {
		      Row woRecipientRow = (Row) it.next();
		      String email = (String)woRecipientRow.get("RECIPIENT_EMAIL");
		      logger.log(Level.FINE," email : {0} ", email);
		      // Each address triggers a separate isGroupMail call, which fetches the group alias
		      // data again.
		      if(incomingMailAlias != null && !incomingMailAlias.contains(email.toLowerCase()) && !isGroupMail(email)){
		    	  ccAddress.put(email);
		       }
		  }
		 logger.log(Level.FINE," ccAddress : {0}", ccAddress);
		 return ccAddress;
    }

    /**
     * Reports whether an address is one of the group mail aliases by looking it up in the
     * Queue_Email rows. Any lookup error is logged and reported as false, so callers never see an
     * exception from here.
     */
    public boolean isGroupMail(String email) throws Exception{
	boolean isGroup = false;
	try
	{
		DataObject queue_emailDO = WorkOrderUtil.getInstance().getGroupMailAlias();
                logger.log(Level.FINE, "queue_emailDO {0}", queue_emailDO);
		// No alias data at all counts as not a group address.
		if(queue_emailDO != null && !queue_emailDO.isEmpty()) {
			Criteria crit = new Criteria(Column.getColumn("Queue_Email", "EMAIL"), email, 0, false);
			Row row = queue_emailDO.getRow("Queue_Email", crit);

			 if(row != null) {
				  isGroup = true;
				 }
			}
	}catch(Exception e) {
		// The exception is passed as a format parameter, so it is rendered into the message text
		// rather than logged as a throwable with its stack trace.
		logger.log(Level.SEVERE, "Exception while checking whether group mail id {0}", e);
	}
	logger.log(Level.FINE, "is group mail or not ?? {0}", isGroup);
	return isGroup;
    }

    /**
     * Sets from to the group's name, id and reply address. Nothing is set when the group is null
     * or has no sender details.
     */
    public void appendSenderDetails(JSONObject resultJson, Long groupID) throws Exception {

        if (groupID != null) {
            Vector vtr = ServiceDeskUtil.getInstance().getSenderDetails( groupID );
            if (vtr != null) {
                // Only the first sender-detail entry is used, as in getSenderEmail.
                Hashtable ht = (Hashtable) vtr.elementAt(0);
                String sender=(String)ht.get("SENDERNAME"); //NO I18N
                String senderEmail=(String)ht.get("REPLYADDRESS"); //NO I18N

                JSONObject groupDetailsJson = new JSONObject();
                groupDetailsJson.put("name", sender);
                groupDetailsJson.put("id", groupID);
                groupDetailsJson.put("email_id", senderEmail);

                resultJson.put("from", groupDetailsJson);
            }
        }
    }

    /**
     * Sends the given subject and description as an HTML system notification to the listed
     * recipients, without recording it on a request. Missing to or subject is reported with code
     * 4012 naming the field, and a mail failure becomes a mail-sending-failed error. Every
     * exception ends up as a failure message on the returned result.
     */
    public APIResult sendMailForReview(APIRequest apiRequest) throws Exception
    {
        EntityMessages em = new EntityMessages();
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("send_for_review");


        try
        {
            JSONObject inputJson = apiRequest.inputData.getInputJSON();

            String subject = inputJson.optString("subject");
            String description = inputJson.optString("description");
            // The to array is turned into one address string by the base helper. A null or blank
            // result counts as missing.
            String toAddress = NotificationV3APIUtil.getInstance().toCCAddressFormatter(inputJson.optJSONArray("to"));
            String messageID = null;

            if(toAddress == null || toAddress.trim().equals(""))
            {
                throw new SDPAPIException(4012, "to");
            }

            if(subject == null || subject.trim().equals("")){
                throw new SDPAPIException(4012,"subject");
            }
            try
            {
                OutgoingMail mail = new OutgoingMailBuilder()
                        .setToAddress(toAddress)
                        .setTitle(subject)
                        .setDescription(description)
                        .setContentType("text/html")
                        .setSystemNotification(true)
                        .build();
                // Only ServiceDeskException is converted to the mail-failure code; any other
                // exception reaches the outer catch as is.
                messageID = NotificationFactory.getInstance().sendMail(mail);
            }
            catch(ServiceDeskException e)
            {
                logger.log(Level.INFO, "Exception Occured while Sending Mail for Review",e.getMessage());
                throw new SDPAPIException("sdp.common.mail.failNote",APICodes.CodeEnum.MAIL_SENDING_FAILED.getCode());
            }

            // A null message id adds no message at all, neither success nor failure.
            if(messageID != null)
            {
                em.addLocalizedSuccessMessage("sdp.common.mail.successNote");
            }


        }
        catch ( Exception ex )
        {
            // Failures are printed and recorded on the response; the finally block attaches the
            // messages either way.
            ex.printStackTrace();
            em.addFailure(ex);
        }
        finally
        {
            er.addMessages(em);
        }
        return new APIResult(er);
    }

    /**
     * Reads an archived notification's HTML body as UTF-8 from
     * archive/arcNotification/<folder>/<id>.html under the root directory. The root is
     * concatenated directly, so it must end with a separator. Lines are joined with no separator,
     * so the file's line breaks are dropped.
     */
    public String readDescriptionFromFile(Long notifyID) throws Exception
    {
        String desc = "";
        String nFolder = SDArchiveUtil.getInstance().getDescFolder(notifyID);

        // The folder comes from SDArchiveUtil for this id. Example: folder f1 and id 77 give
        // archive/arcNotification/f1/77.html under the root.
        String nFile = SDDataManager.getInstance().getRootDir() + "archive" + File.separator + "arcNotification" + File.separator + nFolder + File.separator + notifyID + ".html";
        // A missing file throws FileNotFoundException here, before the try, so the caller sees
        // that exception instead of an empty string.
        FileInputStream inputStream = new FileInputStream(new File(nFile));
        InputStreamReader streamReader = new InputStreamReader(inputStream,"UTF-8");
        BufferedReader nbr = new BufferedReader(streamReader);

        StringBuilder builder = new StringBuilder();
        try
        {
            String line = null;
            // readLine strips line terminators, which is why the joined text holds no newlines.
            while ((line = nbr.readLine()) != null)
            {
                builder.append(line);
            }
            nbr.close();
            if(builder != null)
            {
                desc = String.valueOf(builder);
            }
        }
        catch (Exception e)
        {
            // On a read error the method returns an empty string, because desc is assigned only
            // after the whole file is read.
            nbr.close();
            streamReader.close();
            inputStream.close();
            return desc;
        }
        finally
        {
            nbr.close();
            streamReader.close();
            inputStream.close();
        }
        return desc;
    }

    /**
     * Maps a conversation id to its original attachment id. Two global configs hold per-helpdesk
     * JSON maps, keyed by the helpdesk id as text, of the lowest and highest migrated ids. An id
     * inside that inclusive range is offset by the minimum; anything else is returned unchanged.
     * Example: min 1000, max 5000, id 1234 gives 234; id 6000 gives 6000.
     */
    public Long getAttachmentIDForArchived(Long conversationID) throws Exception
    {
        Long originalAttachmentID = null;
        Long minNotificationID = null;
        Long maxNotificationID = null;
        org.json.simple.parser.JSONParser parser = new JSONParser();
        JSONObject helpdeskToMaxNotifyIDJSON = new JSONObject();
        String tempString;
        Long portalID = MDHSettings.getInstance().getHelpdeskId(conversationID);
        // The helpdesk id for the conversation selects which entry of each map applies.
        tempString = GlobalConfigUtil.getInstance().getGlobalConfigValue("helpDeskToMaxIDJSON", "NotificationMigration");
        if(tempString != null){			
        helpdeskToMaxNotifyIDJSON = (JSONObject)parser.parse(tempString);
        minNotificationID = helpdeskToMaxNotifyIDJSON.optLong(portalID.toString());
        } tempString = GlobalConfigUtil.getInstance().getGlobalConfigValue("finalMaxIDAfterMigration", "NotificationMigration");
        // If either config is absent, its bound stays null and the id is returned unchanged.
        if(tempString != null) {
            helpdeskToMaxNotifyIDJSON = (JSONObject) parser.parse(tempString);
            maxNotificationID = helpdeskToMaxNotifyIDJSON.optLong(portalID.toString());
        }
        // optLong gives 0 for a helpdesk missing from a map, so with both bounds at 0 only id 0
        // falls in range.
        if(minNotificationID != null && maxNotificationID != null && (conversationID >= minNotificationID && conversationID <= maxNotificationID))
        {
            originalAttachmentID =conversationID - minNotificationID;
        }
        else {
            originalAttachmentID =conversationID;
        }
        return originalAttachmentID;
    }

    /**
     * Sets the request's reply state. A technician reply to the user marks TECH_REPLY and clears
     * the unreplied count. Otherwise it marks REQ_REPLY and lets updateYetToReplyCount adjust the
     * count from unRepliedCount.
     */
    public void updateNotificationStatus(Long parentWOID, boolean isTechReplyToUser, Integer unRepliedCount) throws Exception{

        UpdateQuery woUpdQuery = new UpdateQueryImpl("WorkOrderStates");
        Criteria wosCriteria = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), parentWOID, 0);
        woUpdQuery.setCriteria(wosCriteria);

        // Clearing to null rather than zero matches the other paths in this class that reset the
        // count.
        if(isTechReplyToUser){
            woUpdQuery.setUpdateColumn("NOTIFICATIONSTATUS", "TECH_REPLY");
            woUpdQuery.setUpdateColumn("UNREPLIEDCOUNT", null);
        }
        else{
            woUpdQuery.setUpdateColumn("NOTIFICATIONSTATUS", "REQ_REPLY");
            WorkOrderUtil.getInstance().updateYetToReplyCount(woUpdQuery, unRepliedCount);
        }
        ResourcesUtil.getInstance().update(woUpdQuery);
    }

    /**
     * After a reply is appended to a request, sends the follow-up notifications. For inbound mail,
     * the sender gets a thread acknowledgement when not the technician. The requester gets a copy
     * when a technician's reply left them out. The technician gets a thread notice when someone
     * else replied. Moves, merges and system notifications skip all of this.
     */
    public void handleConversationRelatedNotifications(NotificationBean notifyBean, Long woId, WorkOrder woBean, NotificationTransientObject notifyTrans) throws Exception {
        // The move flag is read from the thread-local, while merge and system flags come from the
        // transient object.
        if (MDHThreadLocal.getAdditionalInfo("from_move") == null && !notifyTrans.getIsFromMergeRequest() && !notifyTrans.getIsSystemNotification()){
            Long userId = notifyTrans.getFromUserId();
            Boolean isBouncedMail = Boolean.FALSE;
            Boolean isBCCReply = Boolean.FALSE;
            HashMap mailProperties = notifyTrans.getIncomingMailProperties();
            IncomingMail incomingMail = null;
            // BCC and bounce flags are known only for mail-originated replies. Other replies keep
            // both false.
            if(mailProperties != null && mailProperties.containsKey("incomingMail")){
                incomingMail = (IncomingMail) mailProperties.get("incomingMail");
                isBCCReply = incomingMail.isMailFromBCCRecipient;
                isBouncedMail = incomingMail.isBouncedMail;
            }

            try{
                if(userId != null){
                    // The incoming mail's from address is preferred over the user's stored
                    // address, so the forwarding check compares what was actually received.
                    String fromAddress = incomingMail != null ? incomingMail.getFromAddress() : ServiceDeskUtil.getInstance().getUserEMailID(userId);

                    logger.log(Level.INFO, "Acknowledging requester on the thread for the request : {0}", new Object[]{woId});

                    Long techId = woBean.getTechnicianID();
                    // Bounced mail never gets an acknowledgement.
                    if( ! isBouncedMail){
                        if(notifyTrans.getIsInBoundedMail() && (techId == null || !techId.equals(userId))){
                            WorkOrderAPIUtil.getInstance().sendNotificationUsingAPI(notifyBean, null, woId, userId, "RequesterAck_Thread",woBean);
                        }
                    }

                    // Forwarding also needs a non-bounced, non-BCC reply. Once forwarded, the
                    // notification is marked public, since the requester has now been sent a copy.
                    if(canForwardTechreplyToReq(woId, notifyBean.getEmailTOAsString(), notifyBean.getEmailCCAsString(), notifyBean.getEmailBCCAsString(), fromAddress, notifyBean.getSubject(), woBean.getRequesterID()) && ! isBouncedMail && ! isBCCReply){
                        WorkOrderAPIUtil.getInstance().sendNotificationUsingAPI(notifyBean, null, woId, woBean.getRequesterID(), "Notify_Req_On_Tech_Thread",woBean);
                        notifyBean.setIsPublic(Boolean.TRUE);
                    }
                }
            }catch (Exception e){
                // Errors here are logged and swallowed, so the technician notice below still runs.
                logger.log(Level.SEVERE, "Exception while acknowledging requester on request getting appended.{0}", e);
            }

            Long techId = woBean.getTechnicianID();
            logger.log(Level.FINE, "after sending notification >> OwnerID is "+techId);
            // The technician notice needs a known sender who is not the assigned technician.
            // Bounced mails are skipped.
            if(techId != null && userId != null && !techId.equals(userId))
            {
                logger.log(Level.INFO,"Notifying technician on request getting appended...");
                try{
                    if( ! isBouncedMail){
                        WorkOrderAPIUtil.getInstance().sendNotificationUsingAPI(notifyBean, null, woId, techId, "Technician_Thread", woBean);
                    }
                }
                catch (Exception etn){
                    logger.log(Level.SEVERE,"Unable to notify tech",etn); //NO I18N
                }
            }
        }
        else{
            logger.log(Level.INFO, "Notification acknowledgements will not be sent for such scenarios");
        }
    }

    /**
     * True only when the requester-thread template is enabled, the sender is a technician, and the
     * subject lacks the exclusion keyword, compared case-insensitively. In addition, none of the
     * requester's primary or secondary addresses may already be among to, cc, bcc or the sender.
     * Example: a technician replying to a cc-only list without the requester gives true.
     */
    private boolean canForwardTechreplyToReq(Long woID, String toAddress, String ccAddress, String bccAddress, String fromAddress,  String subject, Long requesterId) throws Exception
    {

        boolean canForward = false;

        // A disabled template ends the check at once, without any user lookups.
        if(NotificationUtil.getInstance().isNotificationEnabled("Notify_Req_On_Tech_Thread_E-Mail")){

            Long fromUser = ServiceDeskUtil.getInstance().getUserIdForMail(fromAddress);
            if(fromUser != null && HdServiceDeskUtil.getInstance().isTechnicianCheck(fromUser)){

                // Null parts become the text null in the joined list, which cannot match a real
                // address.
                String addressList = toAddress+","+ccAddress+","+bccAddress;

                Vector<String> to_cc_bcc_List = StringUtil.getInstance().makeVector(addressList, ",");
                to_cc_bcc_List.add(fromAddress);

                // The subject must be non-null here, as it is lower-cased directly.
                if(!subject.toLowerCase().contains(MailAPI.getInstance().getKeywordForTechReplyExclusion().toLowerCase())){
                    canForward = true;
                    String requesterMailId = HdServiceDeskUtil.getInstance().getUserEMailID(requesterId);
                    // The clone keeps the primary address added below out of the vector returned
                    // by getRequesterSecondaryEmail.
                    Vector secondaryMails = (Vector)UserAdminUtil.getInstance().getRequesterSecondaryEmail(woID).clone();
                    if(requesterMailId != null){
                        secondaryMails.add(requesterMailId);
                    }
                    Iterator itr = secondaryMails.iterator();

                    while(itr.hasNext()){
                        String email =((String)itr.next());

                        // Any requester address already among the recipients blocks forwarding,
                        // since that person has the reply already.
                        if(to_cc_bcc_List.stream().anyMatch(email::equalsIgnoreCase)){
                            canForward = false;
                            break;
                        }
                    }
                }
            }
        }
        return canForward;
    }

	/**
	 * Defaults to true. Only an explicit FALSE, in any case, stored under EMAIL_PROCESSING and
	 * ENABLE_TECH_REPLY_CHECK turns it off; a missing row leaves it on.
	 */
	public boolean isTechReplyCheckEnabled() throws Exception {
		boolean isTechReplyCheckEnabled = true;
		DataObject globalConfigDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();

		Criteria catCriteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "EMAIL_PROCESSING", 0);
		Criteria paramCriteria = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "ENABLE_TECH_REPLY_CHECK", 0);

		Row row = globalConfigDO.getRow("GlobalConfig", catCriteria.and(paramCriteria));
		// Read from the cached global config, so a change takes effect once that cache reflects
		// it.
		if (row != null) {
			String paramValue = (String) row.get("PARAMVALUE");
			isTechReplyCheckEnabled = !"FALSE".equalsIgnoreCase(paramValue);
		}
		logger.log(Level.INFO, "isTechReplyCheckEnabled ::: {0}", isTechReplyCheckEnabled);
		return isTechReplyCheckEnabled;
	}

	/**
	 * Returns whether a technician's reply included the requester's primary address in to, cc or
	 * bcc. On such a reply with no response time recorded yet, it records the request's response
	 * time. Errors are logged and give false.
	 */
	private boolean handle_WO_FRT_ForTechReply(Long woID, Long fromUserID, String toAddress, String ccAddress,
			String bccAddress, WorkOrder woBean) {
		boolean isTechReplyToUser = false;
		try {

			String addressList = toAddress + "," + ccAddress + "," + bccAddress;
			Vector<String> to_cc_bcc_List = StringUtil.getInstance().makeVector(addressList, ",");

			boolean isTechnician = false;
			if (fromUserID != null) {
				isTechnician = ServiceDeskUtil.getInstance().isTechnicianCheck(fromUserID);
			}
			logger.log(Level.FINE, "isTechnician @ handle_WO_FRT_ForTechReply ::: {0}", isTechnician);
			
			// makeVector's result is null-checked before the address test.
			if (isTechnician && to_cc_bcc_List != null) {
				Long requesterId = woBean.getRequesterID();
				if (requesterId != null) {
					String reqEmailID = ServiceDeskUtil.getInstance().getUserEMailID(requesterId);
					if (reqEmailID != null && to_cc_bcc_List.stream().anyMatch(reqEmailID::equalsIgnoreCase)) {
						Long respondedTime = woBean.getRespondedTime();
						// A responded time of zero or less means no response was recorded, so only
						// the first qualifying reply sets it.
						if (respondedTime <= 0) {
							WorkOrderUtil.getInstance().updateWOResponseTime(woID);
						}
						isTechReplyToUser = true;
					}
				}
			}
		} catch (Exception e) {
			// The message names update_WO_FRT_ForTechReply, not this method's name.
			logger.log(Level.SEVERE, "EXCEPTION @ update_WO_FRT_ForTechReply ::: {0}", e.getMessage());
			e.printStackTrace();
		}
		return isTechReplyToUser;
	}

    /**
     * Needs both module and type. It fetches the notification templates filtered by them and
     * returns the first result's id, or null when either key is missing or the call fails.
     */
    public Long getNotificationTemplateIDBasedOnInputData(JSONObject input_data) throws Exception
    {
        if(input_data != null && input_data.has("module") && input_data.has("type"))
        {
            APIRequest notificationAPIRequest = NotificationV3APIUtil.getInstance().invokeReplyOrNotificationTemplateAPI("notification_templates",(Long) null,input_data.optString("module"),input_data.optString("type"));
            if(SDPAPIUtil.isAPICallSuccessfull(notificationAPIRequest))
            {
                // A successful call is expected to return at least one template; an empty array
                // would throw on index 0.
                JSONObject[] result = (JSONObject[]) notificationAPIRequest.er.getData();
                return result[0].getLong("id");
            }
        }
        return null;
    }
    
    /**
     * Finds a draft this user left on this request and records its id on the request's
     * notification transient object as the old draft. Nothing is deleted here;
     * deleteExistingDraftForUser performs the removal.
     */
    public void getOldDraftForDeletion(Long userId, Long woId, APIRequest apiRequest) throws Exception
    {
        
        SelectQuery userExistingDraft = new SelectQueryImpl(Table.getTable("RequestNotification"));
        userExistingDraft.addSelectColumn(Column.getColumn("RequestNotification", "*"));
        // The join links drafts to their request, so the WORKORDERID criterion below can filter
        // them.
        Join leftJoin = new Join("RequestNotification","Notify_WorkOrder", new String[] {"NOTIFICATIONID"}, new String[] {"NOTIFICATIONID"}, 1);
        userExistingDraft.addJoin(leftJoin);

        Criteria userCriteria = new Criteria(Column.getColumn("RequestNotification", "IS_DRAFT"), Boolean.TRUE, 0);
        userCriteria = userCriteria.and(new Criteria(Column.getColumn("RequestNotification", "SENDERID"), userId, 0));
        userCriteria = userCriteria.and(new Criteria(Column.getColumn("Notify_WorkOrder", "WORKORDERID"), woId, 0));

        userExistingDraft.setCriteria(userCriteria);

        // If several drafts match, only the first row's id is kept.
        DataObject userDraft = DataAccessUtil.getInstance().get(userExistingDraft);

        if(userDraft.containsTable("RequestNotification")){
            Row row = userDraft.getFirstRow("RequestNotification");
            Long draftID = (Long) row.get("NOTIFICATIONID");
            // The transient object is taken from apiRequest, so this must run within the same API
            // request that later reads the old draft id.
            NotificationTransientObject notifyTrans = NotificationV3APIUtil.getNotificationTransientObject(apiRequest);
            notifyTrans.setOldDraftId(draftID);

        }
        
    }
    
    /**
     * Deletes a draft through the request_draft entity API at requests/<request>/drafts/<id>. A
     * null id does nothing.
     */
    public void deleteExistingDraftForUser(Long oldDraftID, Long woId) throws Exception{
        if(oldDraftID != null){
                NotificationV3APIUtil.getInstance().deleteDraftUsingAPI(Entity.getByName("request_draft"), oldDraftID, "requests/"+woId+"/drafts/"+oldDraftID);
        }
    }
    
    /**
     * When a template is recommended, fills the recommend-template link placeholder in subject and
     * description with an edit-request URL. The URL carries scheme, web URL, template id, request
     * id and helpdesk id. The new description is stored as the database description too.
     * Exceptions are printed and swallowed.
     */
    public void modifySubjectAndContentDetails(NotificationBean notifyBean, Long woId, NotificationTransientObject notifyTrans)
    {
        try
        {
            if(notifyBean.getRecommendTemplateId() != null){
                // Example: template 3, request 42 and helpdesk 1 produce a URL ending in
                // reqTemplate=3&woID=42&PORTALID=1.
                String recommendTemplateLink = ServiceDeskUtil.getInstance().getScheme()+"://"+ServiceDeskUtil.getInstance().getSDWebUrl()+"/WorkOrder.do?woMode=editWO&reqTemplate="+notifyBean.getRecommendTemplateId()+"&woID="+woId+"&PORTALID="+MDHThreadLocal.getHelpdesk();
                String subject = notifyBean.getSubject();
                String content = notifyBean.getDescription();
                // Subject and description must be non-null here. The URL is used as a replaceAll
                // replacement string.
                subject = subject.replaceAll("\\$Recommend_Template_Link", recommendTemplateLink); //No I18N
                content = content.replaceAll("\\$Recommend_Template_Link", recommendTemplateLink); //No I18N
                notifyBean.setSubject(subject);
                notifyBean.setDescription(content);
                // Keeping the stored description in step with the bean means the persisted text
                // also holds the expanded link.
                notifyTrans.setDbDescription(content);
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
    /**
     * True when the sender is the request's requester and not also its technician. A null sender
     * or requester gives false. Example: sender 4, requester 4, technician 9 gives true;
     * technician 4 gives false.
     */
    public Boolean checkForPossiblityOfConvType(Long fromUserId, Long requesterId, Long technicianId) throws Exception{

        if(fromUserId != null && requesterId != null && requesterId.equals(fromUserId) && (technicianId == null || !fromUserId.equals(technicianId))){
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }
    
    /**
     * Updates the reply state in the request's data object, loaded with WorkOrder and
     * WorkOrderStates, then writes it back. A conversation marks REQ_REPLY and adjusts the count
     * with true. Approval leaves the status alone, and other types mark TECH_REPLY. Reply and
     * resend stamp the last-update time as a technician reply. A public reply also records the
     * response time and adjusts the count with false.
     */
    public void handleRequestData(NotificationBean notifyBean, Long woId, WorkOrder woBean) throws Exception
    {
        SelectQuery woQry = new SelectQueryImpl(Table.getTable("WorkOrder"));
        Join statesJoin = new Join("WorkOrder","WorkOrderStates",new String[] {"WORKORDERID"}, new String[] {"WORKORDERID"}, 1);
        woQry.addJoin(statesJoin);
        woQry.addSelectColumn(Column.getColumn("WorkOrder", "*"));
        woQry.addSelectColumn(Column.getColumn("WorkOrderStates", "*"));
        woQry.setCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woId, 0));

        DataObject woDO = DataAccessUtil.getInstance().get(woQry);

        // The type is compared exactly, so it should already be normalized by
        // replaceNotificationTypes.
        if("conversation".equals(notifyBean.getNotificationType()))
        {
            woDO.set("WorkOrderStates","NOTIFICATIONSTATUS", "REQ_REPLY");
            WorkOrderUtil.getInstance().updateYetToReplyCountInDO(woDO, true);
        }
        else
        {
            // Approval notifications change no reply status but can still reach the reply-only
            // steps below.
            if(!"approval".equals(notifyBean.getNotificationType())) {
                woDO.set("WorkOrderStates","NOTIFICATIONSTATUS", "TECH_REPLY");
            }
            if("reply".equals(notifyBean.getNotificationType()) || "resend".equals(notifyBean.getNotificationType()))
            {
                WorkOrderUtil.getInstance().setLastUpdateTimeInDO(woDO, WorkOrderUtil.WOAction.TECH_REPLY);
            }
            // getIsPublic is unboxed here, so it must be non-null for reply notifications.
            if("reply".equals(notifyBean.getNotificationType()) && notifyBean.getIsPublic())
            {
                WorkOrderUtil.getInstance().updateWOResponseTimeInDO(woDO);
                WorkOrderUtil.getInstance().updateYetToReplyCountInDO(woDO, Boolean.FALSE);
            }
        }
        // One update writes every change made to the data object above.
        ResourcesUtil.getInstance().update(woDO);
    }
    
    /**
     * Copies the parent request's site onto the new request bean. Technician and group are copied
     * only when the default add-request template for the current user type includes those fields.
     * The parent must exist, since its first WorkOrder row is read directly.
     */
    private void checkAndSetSGTForSplit(Long woId, WorkOrder woBean) throws Exception{
        boolean isTech = false;
        boolean isGroup = false;
        boolean isSite = false;
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("WorkOrder"));
        Join join_workorderstates = new Join("WorkOrder", "WorkOrderStates",
                new String[] { "WORKORDERID" },
                new String[] { "WORKORDERID" }, 1);
        Join join_workorder_queue = new Join("WorkOrder", "WorkOrder_Queue",
                new String[] { "WORKORDERID" },
                new String[] { "WORKORDERID" }, 1);
        sql.addJoin(join_workorderstates);
        sql.addJoin(join_workorder_queue);
        sql.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));// NO I18N
        sql.addSelectColumn(Column.getColumn("WorkOrder", "SITEID"));
        sql.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
        sql.addSelectColumn(Column.getColumn("WorkOrderStates", "OWNERID"));
        sql.addSelectColumn(Column.getColumn("WorkOrder_Queue", "WORKORDERID"));
        sql.addSelectColumn(Column.getColumn("WorkOrder_Queue", "QUEUEID"));
        Criteria crit = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woId,	
            0);
        sql.setCriteria(crit);
        DataObject parentDO = DataAccessUtil.getInstance().get(sql);
        Row parentRow = parentDO.getFirstRow("WorkOrder");
        Long parentSiteID = null;
        parentSiteID = (Long) parentRow.get("SITEID");
        Row parentStatesRow = parentDO.getRow("WorkOrderStates");
        Long parentTechID = null;
        parentTechID = (Long) parentStatesRow.get("OWNERID");
        Row parentQueueRow = parentDO.getRow("WorkOrder_Queue");
        Long parentGroupID = null;
        // A parent with no group has no WorkOrder_Queue rows, so the group stays null.
        if(parentDO.containsTable("WorkOrder_Queue")){
            parentGroupID = (Long) parentQueueRow.get("QUEUEID");
        }
        // The template fields decide whether technician and group may be set at all, so a hidden
        // field is never filled.
        JSONObject templateFields = WOTemplateUtil.getInstance( ).getTemplateFieldsJSON( WOTemplateUtil.getInstance( ).getDefaultTemplateID( ), "ADD_REQUEST", ServiceDeskUtil.getInstance().getUserType() );
        if(parentTechID != null && templateFields.has("technician")){
            woBean.setTechnicianID(parentTechID);
        }
        if(parentSiteID != null){
            woBean.setSiteID(parentSiteID);
        }
        if(parentGroupID != null && templateFields.has("group")){
            woBean.setGroupID(parentGroupID);
        }
        logger.log(Level.INFO, "Site: {0}, Group: {1}, Technician: {2}", new Object[]{woBean.getSiteID(), woBean.getGroupID(), woBean.getTechnicianID()});
    }
    
    /**
     * Turns a requester conversation into a new request. It copies subject, cleaned description,
     * sender as requester, addresses and attachments, and inherits site, group and technician from
     * the parent. It adds the request with a SPLIT history, deletes the original conversation, and
     * records SPLITTEDFROM on the parent. Only conversation-type notifications split; anything
     * else gets a generic add-failure message.
     */
    public APIResult splitAsNewRequest(APIRequest apiRequest) throws Exception{
        Long entityId = apiRequest.entityId;
        Long woId = apiRequest.navigationInfo != null ? apiRequest.navigationInfo.getParentId() : null;

        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("request");
        // Missing notification or parent ids return an empty response with no message.
        if (entityId != null && woId != null) {
            MDHThreadLocal.setAdditionalInfo("isCategoryPredictionRestricted",true); //NO I18N
            String reqPath = "/requests/"+woId+"/notifications/" + entityId;
            APIRequest notifRequest = SDPAPIUtil.invokeGetAPI("request_notification", entityId, reqPath, apiRequest.userId, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, null);
            if (SDPAPIUtil.isAPICallSuccessfull(notifRequest)) {
                NotificationBean notifyBean = (NotificationBean) notifRequest.er.getData();
                String notificationType = notifyBean.getNotificationType();
                // Only conversation notifications become requests; other types fall to the failure
                // message below.
                if (notificationType != null && (notificationType.equals("conversation")))
                {
                    WorkOrder woBean = (WorkOrder)EntityBeanObject.getNewBeanObject(Entity.getByName("request"));
                    String description;
                    woBean.setSubject(notifyBean.getSubject());			// No I18N
                    description = notifyBean.getDescription();
                    description = StringUtil.getInstance().getCleanHTML(description);
                    woBean.setDescription(description);
                    woBean.setRequesterID(notifyBean.getSenderID());
                    if (notifyBean.getEmailTO() != null && notifyBean.getEmailTO().length()>0)	// No I18N
                    {
                        // Address strings are split on commas into JSON arrays of plain strings.
                        woBean.setEmailTO(new JSONArray(notifyBean.getEmailTOAsString().split(",")));
                    }
                    if (notifyBean.getEmailCC() != null && notifyBean.getEmailCC().length()>0)
                    {
                        woBean.setEmailCC(new JSONArray(notifyBean.getEmailCCAsString().split(",")));	// No I18N
                    }
                    if (notifyBean.getEmailBCC() != null && notifyBean.getEmailBCC().length()>0)
                    {
                        woBean.setEmailBCC(new JSONArray(notifyBean.getEmailBCCAsString().split(",")));	// No I18N
                    }
					// Attachments are tagged with their source module and notification id, so the
					// add can copy them from the conversation.
					if(notifyBean.getAttachments() != null && notifyBean.getAttachments().length()>0){	// No I18N
						woBean.setAttachments(notifyBean.getAttachments());
						woBean.setCopiedFromModule("request_notification");
                    	woBean.setCopiedFromModuleId(entityId);
					}
                    // Site, group and technician are set before the add, so the new request starts
                    // where its parent is.
                    checkAndSetSGTForSplit(woId, woBean);
					// This SPLIT history is attached through the transient object, so it is
					// written with the new request. It stores the parent id as its description.
					DataObject splitReqHistoryDO = ResourcesUtil.getInstance().constructDataObject();
					// Starts as now, but is replaced below by the new request's creation time.
					long createdTime = System.currentTimeMillis();
					Row splitReqHistoryRow = new Row("WorkOrderHistory");
					splitReqHistoryRow.set("OPERATIONOWNERID",apiRequest.userId);
					splitReqHistoryRow.set("OPERATION","SPLIT");
					splitReqHistoryRow.set("DESCRIPTION",woId.toString());
					splitReqHistoryDO.addRow(splitReqHistoryRow);
					WorkOrderTransientObject woTransObj = new WorkOrderTransientObject();
					WorkFlowTransientObject workFlowTransientObject = new WorkFlowTransientObject();
					workFlowTransientObject.setSkipFlowMandatoryValidation(Boolean.TRUE);
					woTransObj.setSkipTemplateMandatoryFieldsCheck( Boolean.TRUE ); //No I18N
					woTransObj.setHistoryDO(splitReqHistoryDO);
					woTransObj.setIsFromSplitRequest(Boolean.TRUE);
					HashMap transientObj = new HashMap();
					transientObj.put("WORKORDER_TRANSIENT_OBJECT", woTransObj);
					transientObj.put("WORKFLOW_TRANSIENT_OBJECT",workFlowTransientObject);
					Long splitupReqID = null;

                    // Template and flow mandatory checks are skipped, because the split request
                    // carries only the copied fields.
                    APIRequest newAPIReq = SDPAPIUtil.invokeAddAPI("request", null, woBean, null, true, true, true, false, transientObj, false, false);
                    
                    // The conversation is deleted and the parent history written only after the
                    // add succeeds and returns an id.
                    if(newAPIReq.er.getFinalStatus() == MessageType.SUCCESS){
                        JSONObject newRequest = newAPIReq.er.getResultJSON(EntityOperation.ADD).optJSONObject("request");
                        if (newRequest != null && newRequest.has("id")){
                            splitupReqID = newRequest.getLong("id");
                            EntityMessages messages = new EntityMessages();
                            messages.addLocalizedSuccessMessage( "sdp.requests.newrequest.addsuccessmsg" );
                            er.addMessages(messages);
                            er.setData(newRequest);
                            if (splitupReqID != null) {
                                logger.log(Level.INFO, "Operation : {0} performed successfully for WorkOrderId : {1} " ,new Object[]{ EntityOperation.ADD, splitupReqID});
                            }
							// The parent's history entry is stamped one millisecond after the new
							// request's creation time.
							createdTime = newRequest.getJSONObject("created_time").getLong("value") + 1;
							
							NotificationTransientObject notifyTrans = new NotificationTransientObject();
							// The conversation delete skips module history, business rules and
							// custom triggers, so removing it records nothing extra and fires no
							// rules.
							notifyTrans.setIsModuleHistoryNeeded(Boolean.FALSE);
							HashMap notifyMap = new HashMap();
							notifyMap.put("notification_transient_object",notifyTrans);
							WorkFlowTransientObject workFlowTransientObj = new WorkFlowTransientObject();
							notifyMap.put("WORKFLOW_TRANSIENT_OBJECT",workFlowTransientObj);
							// Both workflow types are added to the skip list of the transient
							// object passed with the delete.
							workFlowTransientObj.addToSkipWorkFlowList(WorkFlowConfig.WorkFlowType.BUSINESS_RULES);
							workFlowTransientObj.addToSkipWorkFlowList(WorkFlowConfig.WorkFlowType.CUSTOM_TRIGGER);
							InternalAPICallDetail.InternalAPICallResult internalAPICallResult = ((InternalAPICallDetail.CRUDAPICallBuilder) InternalAPICallDetail.InternalAPICallBuilder.getBuilderForDeleteAPI(Entity.getByName("request_notification"), entityId)
									.setUserId(apiRequest.userId).setSkipAuthorization(true)
									.setTransientObj(notifyMap)
									.setAPIURL("requests/"+ woId +"/notifications/" + entityId))
									.buildAndInvoke();
							// A failed delete does not undo the new request. It only adds a
							// message carrying the error status.
							if(!internalAPICallResult.isAPICallSuccessfull()){
								JSONObject resultJson = internalAPICallResult.getResultJSON();
								JSONObject errorMsg = resultJson.optJSONObject("response_status");
								EntityMessages msgs = new EntityMessages();
								msgs.addMessageInEnglish( MessageType.FAILED,"Conversation delete failed : "+errorMsg );
								er.addMessages(msgs);
								logger.log(Level.INFO,"Conversation delete failed : "+errorMsg);
							}
							
							// SPLITTEDFROM on the parent points to the new request id, the mirror
							// of the SPLIT row on the new request.
							DataObject historyDO = ResourcesUtil.getInstance ( ).constructDataObject ( );
							Row 	   parentWOHistory     = new Row ( "WorkOrderHistory" );
							parentWOHistory.set( "WORKORDERID",woId );
							parentWOHistory.set( "OPERATIONOWNERID",apiRequest.userId);
							parentWOHistory.set( "OPERATION", "SPLITTEDFROM" );
							parentWOHistory.set( "DESCRIPTION", splitupReqID.toString() );
							parentWOHistory.set( "OPERATIONTIME", createdTime);
							historyDO.addRow( parentWOHistory );
							ResourcesUtil.getInstance().add( historyDO );
						}
                    }else{
                        // Add failures are reported with the API's code and message.
                        JSONObject errMsg = WorkOrderAPIUtil.getInstance().getMessageObjectForAPIFailure(newAPIReq);
                        int errorCode = errMsg.optInt("status_code");
                        String failureMessage = SDPAPIUtil.getI18NString("sdp.requests.viewrequest.spiliterrormsg");
                        // Negate codes show only the HTML-encoded reason and also log it to the
                        // system log.
                        if( errorCode == 4510 || errorCode == APICodes.CodeEnum.FLOW_BUILDER_NEGATE.getCode()){
                            failureMessage = errMsg.optString("message");
                            failureMessage = XSSEncoder.getInstance().encodeHTML(failureMessage);
                            logger.log(Level.INFO, failureMessage);

                            ServiceDeskUtil.getInstance().populateSystemLog("Request", "", failureMessage, "Negate Action", 1, 1 ); //No I18N
                        }
                        else{
                            // Other failures append the reason and field to the generic text as
                            // HTML.
                            failureMessage += "<br /><br />";
                            failureMessage += "REASON :";
                            failureMessage += errMsg.optString("message"); //No I18N
                            failureMessage += " : <b>"; //No I18N
                            failureMessage += errMsg.optString("field"); //No I18N
                            failureMessage += "</b>";
                            logger.log(Level.INFO, failureMessage);
                        }
                        EntityMessages messages = new EntityMessages();
                        messages.addMessageInEnglish(MessageType.FAILED, failureMessage);
                        er.addMessages(messages);
                    }
                } else {
                    EntityMessages messages = new EntityMessages();
                    messages.addLocalizedMesasge(MessageType.FAILED, "sdp.requests.newrequest.addfailuremsg");
                    er.addMessages(messages);
                }
            } else {
                EntityMessages messages = new EntityMessages();
                messages.addLocalizedMesasge(MessageType.FAILED, "sdp.requests.newrequest.addfailuremsg");
                er.addMessages(messages);
            }
        }
        return new APIResult(er);
    }
    
    /**
     * After a notification is deleted, recomputes the request's reply state from the newest
     * remaining qualifying notification. Qualifying means a reply, conversation, forward or resend
     * that is not from the system user and not a draft. With none left, the state is NO_REPLY and
     * the count is cleared. Otherwise that notification's type sets REQ_REPLY or TECH_REPLY.
     */
    public void postDeleteActions(Long woId, NotificationBean notifyBean) throws Exception{
        SelectQueryImpl sqlImpl = new SelectQueryImpl(Table.getTable("RequestNotification"));
        Join join1 = new Join("RequestNotification","Notify_WorkOrder",new String[] {"NOTIFICATIONID"},new String[] {"NOTIFICATIONID"},1);
        sqlImpl.addJoin(join1);
        
        Join join2 = new Join("Notify_WorkOrder","WorkOrder",new String[] {"WORKORDERID"},new String[] {"WORKORDERID"},1);
        sqlImpl.addJoin(join2);

        Join join3 = new Join("WorkOrder","WorkOrderStates",new String[] {"WORKORDERID"},new String[] {"WORKORDERID"},1);
        sqlImpl.addJoin(join3);

        ArrayList<String> typeList = new ArrayList<String>();
        typeList.add("reply");
        typeList.add("conversation");
        typeList.add("forward");
        typeList.add("resend");

        // Limited to this request's notifications.
        Criteria crit = new Criteria(Column.getColumn("Notify_WorkOrder","WORKORDERID"), woId, 0);
        // Comparison code 8 with an array keeps only the listed types.
        crit = crit.and(new Criteria(Column.getColumn("RequestNotification","NOTIFICATIONTYPE"), (Object) typeList.toArray(), 8));
        // Comparison code 1 excludes the system user's notifications, so automatic mails never
        // decide the reply state.
        crit = crit.and(new Criteria(Column.getColumn("RequestNotification","SENDERID"), HdServiceDeskUtil.getInstance().getSystemUser(),1));
        // Drafts are excluded the same way.
        crit = crit.and(new Criteria(Column.getColumn("RequestNotification","IS_DRAFT"),true,1));

        sqlImpl.setCriteria(crit);
        sqlImpl.addSelectColumn(Column.getColumn("RequestNotification","*"));
        sqlImpl.addSelectColumn(Column.getColumn("WorkOrderStates","*"));
        // Newest first by notification date, with the range limited to one row, so only the latest
        // qualifying notification is read.
        sqlImpl.addSortColumn(new SortColumn(Column.getColumn("RequestNotification","NOTIFICATIONDATE"),false));
        sqlImpl.setRange(new Range(1,1));

        DataObject reqNotifyDO = DataAccessUtil.getInstance().get(sqlImpl);
        // No remaining qualifying notification resets both columns, whatever type was deleted.
        if(!reqNotifyDO.containsTable("RequestNotification"))
        {
            UpdateQuery woUpdQuery = new UpdateQueryImpl("WorkOrderStates");
            Criteria wosCriteria = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woId, 0);

            woUpdQuery.setUpdateColumn("NOTIFICATIONSTATUS","NO_REPLY");
            woUpdQuery.setUpdateColumn("UNREPLIEDCOUNT",null);

            woUpdQuery.setCriteria(wosCriteria);

            ResourcesUtil.getInstance().update(woUpdQuery);
        }
        else
        {
            UpdateQuery woUpdQuery = new UpdateQueryImpl("WorkOrderStates");
            Criteria wosCriteria = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woId, 0);

            // Deleting a conversation lowers the unreplied count by one, clearing it at zero.
            // Example: count 3 becomes 2, and count 1 becomes null.
            if("conversation".equals(notifyBean.getNotificationType()))
            {
                Row wosRow = reqNotifyDO.getRow("WorkOrderStates");
                Integer unRepliedCount = (Integer)wosRow.get("UNREPLIEDCOUNT");
                // Read from the joined WorkOrderStates row fetched with the newest notification.
                woUpdQuery.setUpdateColumn("UNREPLIEDCOUNT", unRepliedCount != null && unRepliedCount - 1 > 0 ? unRepliedCount - 1 : null);
            }
            Row firstRow = reqNotifyDO.getFirstRow("RequestNotification");
            if (firstRow != null) {
                String notificationType = firstRow.getString("NOTIFICATIONTYPE");
                String typeToSet = null;

                // If the newest remaining one is not a conversation, TECH_REPLY also clears the
                // count, overriding the decrement set above.
                if("conversation".equals(notificationType))
                {
                    typeToSet = "REQ_REPLY";
                }
                else {
                    typeToSet = "TECH_REPLY";
                    woUpdQuery.setUpdateColumn("UNREPLIEDCOUNT",null);
                }
                woUpdQuery.setUpdateColumn("NOTIFICATIONSTATUS",typeToSet);
                woUpdQuery.setCriteria(wosCriteria);
                ResourcesUtil.getInstance().update(woUpdQuery);
            }
        }
    }

    /**
     * During move or request-chat flows, flagged in the thread-local, attachments are copied
     * afresh into request_notification by id. The copies go under the navigation parsed from
     * parentURL. Any other call goes to the parent. A null array gives an empty result.
     */
    @Override
    public JSONArray modifyAttachmentsObject(Entity notifyEntity, JSONArray attachArray, Long entityID, Long copiedFromModuleID, Long userId, String copiedFromModule, String parentURL,ArrayList<NavigationInfo> navInfoList) throws Exception {
        // Either thread-local flag is enough to take the copy path.
        if((MDHThreadLocal.getAdditionalInfo("from_move") != null) || (MDHThreadLocal.getAdditionalInfo("from_req_chat") != null)){
            NavigationInfo newNav = SDPAPIUtil.getNavigationInfo(parentURL);

            ArrayList<Long> attachIds = new ArrayList<>();
            // Only ids are taken from the source array; copyAttachmentsToNotificationEntity fills
            // newAttachments with the copies.
            int attachToCopySize = attachArray != null ? attachArray.length() : 0;
            for (int i = 0; i < attachToCopySize; i++) {
                attachIds.add(attachArray.getJSONObject(i).optLong("id"));
            }

            JSONArray newAttachments = new JSONArray();

            // The null argument and the fresh navigation are passed as the copy helper expects for
            // a new notification.
            copyAttachmentsToNotificationEntity(Entity.getByName("request_notification"), null, userId, attachIds, newNav, newAttachments);

            return newAttachments;
        }       
        
        return super.modifyAttachmentsObject(notifyEntity, attachArray, entityID, copiedFromModuleID, userId, copiedFromModule, parentURL,navInfoList);
    }
    
    /**
     * Prepares a resend body. The user's signature is followed by the conversation details
     * placeholder, which is expanded from the original notification as a reply. The notification
     * is returned with that description. Missing ids give failure 4001, and a failed fetch passes
     * its messages through.
     */
    public APIResult getResendMailContent(APIRequest apiRequest) throws Exception
    {
        Long entityId = apiRequest.entityId;
        Long woId = apiRequest.navigationInfo != null ? apiRequest.navigationInfo.getParentId() : null;

        EntityMessages messages = new EntityMessages();
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("notification");
        if (entityId != null && woId != null) {
            MDHThreadLocal.setAdditionalInfo("isCategoryPredictionRestricted",true); //NO I18N
            String reqPath = "/requests/"+woId+"/notifications/" + entityId;
            APIRequest notifRequest = SDPAPIUtil.invokeGetAPI("request_notification", entityId, reqPath, apiRequest.userId, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, null);

            if (SDPAPIUtil.isAPICallSuccessfull(notifRequest)) {
                NotificationBean notifyBean = (NotificationBean) notifRequest.er.getData();
                WorkOrder woBean = WorkOrderAPIUtil.getInstance().getWorkOrderOnSystemScope(woId);

                // NotificationBean is a JSONObject, so the bean itself is the JSON target that
                // replaceConversationDetails writes into.
                JSONObject notifyJson = notifyBean;

                String emailSignature = ServiceDeskUtil.getUserSignature(ServiceDeskUtil.getInstance().getUserId().toString());
                // Empty divs separate the signature and the details block in the HTML body.
                String desc = "<div></div>"+emailSignature;
                desc += "<div></div>$ConversationDetails";

                desc = replaceConversationDetails(desc, notifyBean, notifyJson, woBean, "reply",true);
                notifyBean.setDescription(desc);
                er.setData(notifyBean);
                er.addMessages(messages);
            } else {
                // The failed fetch's own messages are returned, keeping its specific error.
                er.addMessages(notifRequest.er.getMessages());
            }
        } else {
            // Reached when either the notification id or the parent request id is missing.
            messages.addFailure(4001, "notification"); //NO I18N
            er.addMessages(messages);
        }
        return new APIResult(er);
    }
	
    /**
     * Extends the parent's allowed directory names with request, note and notification
     * directories, so their files can be copied. The parent's returned list is changed in place,
     * so it must be mutable.
     */
    @Override
	protected List<String> getAllowedFileAttachmentsDirForCopy(String module) {

		List allowedDirectoryNames = super.getAllowedFileAttachmentsDirForCopy(module);

		// Directory names are added in two casings and spellings, since lookups match the names
		// exactly.
		allowedDirectoryNames.add("Request");
        allowedDirectoryNames.add("note");
		allowedDirectoryNames.add("notification");
		allowedDirectoryNames.add("request_notification");
		allowedDirectoryNames.add("Conversation");
        allowedDirectoryNames.add("RequestNotification");


		return allowedDirectoryNames;
	}
    /**
     * Overridable hook; this class supplies no transient map.
     */
    protected HashMap getTransientMapForSenderDetails() throws Exception
    {
        return null;
    }
    /**
     * After the base send, extra history is written for escalation mails. This happens only when
     * isMSPOrSCP is true, the bell-and-mobile feature flag is on and a message id came back. If
     * the current API request then carries escalation details, escalation history is recorded for
     * users resolved from the to addresses.
     */
    @Override
    public void sendMailNotification(NotificationBean notifyBean,NotificationTransientObject notifyTrans) throws Exception{
        super.sendMailNotification(notifyBean,notifyTrans);
        // The feature flag is a static field, so it is read at call time with no per-request
        // override.
        if(ServiceDeskUtil.isMSPOrSCP() && FeatureConfigurator.IS_SLA_BELL_AND_MOBILE_NOTIFICATION_FEATURE_ENABLED && notifyBean.getMessageID() != null){
            HashMap slaEscalationMap = (HashMap) APIContext.getAPIRequest().getTransientValue("slaEscalationDetials");//No I18N
            if(slaEscalationMap != null){
                Vector userVec = new Vector();
                JSONArray userEmailArry = notifyBean.getEmailTO();
                // Each to entry must be a JSON object with email_id. An address with no user adds
                // a null to the vector.
                for(int i = 0; i<userEmailArry.length();i++){
                    userVec.add(ServiceDeskUtil.getInstance().getUserIdForMail(userEmailArry.getJSONObject(i).getString("email_id")));
                }
                HdNotificationUtil.getInstance().createHistoryForEscalationNotification((Long)slaEscalationMap.get("esclationLevel"), (String)slaEscalationMap.get("escalationType"), userVec,slaEscalationMap.get("woId"));
            }
        }
    }

	/**
	 * For a system-user API request carrying an approvalKey, appends an image access token as a
	 * key query parameter to each attachment's content_url. The token is issued for this
	 * notification with the module's image expiry time.
	 */
	public void transformAttachments(NotificationBean notificationBean) throws Exception {
		APIRequest apiRequest = APIContext.getAPIRequest();

		// Outside approval-key access by the system user, attachment URLs are left as they are.
		if( apiRequest != null && apiRequest.getTransientValue("approvalKey") != null && HdServiceDeskUtil.getInstance().isSystemUserInAPI())
		{
			String token = InlineImageUtil.getInstance().getImageToken("request_notification",notificationBean.getId(),null, InlineImageUtil.getExpiryTimeForImage("request_notification"));
			JSONArray attachArray = notificationBean.getAttachments();
			if(attachArray == null)
			{
				return;
			}
			for (Object attachJSON : attachArray)
			{
				String content_url = ((JSONObject) attachJSON).optString("content_url");
				// A missing content_url gives an empty string from optString, so the entry becomes
				// just ?key= followed by the token.
				content_url = content_url + "?key=" + token;
				((JSONObject) attachJSON).putOpt("content_url", content_url);
			}
		}
	}
}
