/*
 * Keeps a purchase request's status, history rows and mail notifications in step with its
 * multi-level approval events. After approval mails are sent, postDB either puts an approval whose
 * approver has no email back to pending or moves the request to Pending Approval.
 * postApprovalAction records an approve or reject decision, writes history rows, updates the
 * request and then mails the outcome through notifyPRAction. beforeDBEvent refuses some deletions,
 * and afterDBEvent works out the request status again once approvals are added or approvals and
 * levels are deleted. Every change to the request goes through the v3 API update helper under the
 * acting user's id.
 */
package com.calvodex.servicedesk.purchase.listener;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.server.utils.SDClientUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.utils.PurchaseOrderAPIUtil;
import com.calvodex.servicedesk.approval.MLAModuleListener;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.purchase.core.PurchaseRequestFactory;
import com.calvodex.servicedesk.purchase.repository.PurchaseRepository;
import com.calvodex.servicedesk.purchase.repository.PurchaseRequestRepository;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class PRApprovalListener extends MLAModuleListener {

    /**
     * One shared instance, created on the first getInstance call and returned by every later call.
     */
    private static PRApprovalListener prApprovalListener = null;

    private PRApprovalListener() {

    }

    public static PRApprovalListener getInstance() {
        if (prApprovalListener == null) {
            prApprovalListener = new PRApprovalListener();
        }
        return prApprovalListener;
    }

    private static Logger logger = Logger.getLogger(PurchaseApprovalListener.class.getName());


    @Override
    public String getApprovalReplyInfo() throws Exception {
        // Reads the configured value stored under category "PRPendingApprovalNotification" and key
        // "ApprovalEmailReplyAction" and returns it unchanged.
        String replyMsg = GlobalConfigUtil.getInstance().getGlobalConfigValue("PRPendingApprovalNotification", "ApprovalEmailReplyAction");
        return replyMsg;
    }

    @Override
    public void postDB(APIRequest apiRequest, List<Long> approvalIds, Long levelId, Long moduleId, Long userId, String module, String convenienceOperation, Map<String, List<String>> unresolvedRoles) {
        try {
            // The update result holds three arrays of approvals: mail failures, approvals with no
            // email and mail successes. Each is read with getJSONArray, so a missing array throws
            // and ends in the catch below.
            JSONObject approvalResult = apiRequest.er.getResultJSON(EntityOperation.UPDATE).getJSONObject("approval");
            // This branch runs only when no mail failed and at least one approver had no email
            // address.
            if (approvalResult.getJSONArray("mail_sent_failed_approvals").isEmpty() && !approvalResult.getJSONArray("empty_email_approvals").isEmpty()) {

                // Only the first name in the no-email list is handled here; any others keep the
                // status the update gave them.
                String approverName = approvalResult.getJSONArray("empty_email_approvals").optString(0);
                // The URL is built by adding "s" to the module name. For example, module
                // "purchase_request", moduleId 5 and levelId 7 give
                // "/purchase_requests/5/approval_levels/7/approvals".
                String url = "/" + module + "s" + "/" + moduleId + "/" + "approval_levels" + "/" + levelId + "/" + "approvals";

                JSONObject list_info = new JSONObject();
                // Matches approvals whose approver.name equals the name taken above.
                JSONObject searchRule = new JSONObject().put("field", "approver.name").put("condition", "eq").put("value", approverName
                );

                list_info.put("search_criteria", searchRule);

                APIRequest apireq = SDPAPIUtil.invokeListAPICall("approval", list_info, url, userId, true, true);
                // Takes the first match. An empty result makes adminApproval null, so the next
                // line throws and the catch logs it.
                JSONObject adminApproval = apireq.er.getResultJSON(EntityOperation.GET).optJSONArray("approvals").optJSONObject(0);
                Long approvalId = adminApproval.optLong("id");
                JSONObject approvalUpdateJSON = new JSONObject();
                approvalUpdateJSON.put("status", new JSONObject().put("id", MultiLevelApprovalUtil.pending));
                String approvalUrl = url + "/" + approvalId;
                // Sets that single approval back to pending under the acting user.
                SDPAPIUtil.invokeUpdateAPI("approval", approvalId, approvalUrl, approvalUpdateJSON, userId, true, true, false, false, null, false, Boolean.FALSE);

                // The whole level goes back to pending too, but only when the result reported
                // neither mail failures nor mail successes.
                if (approvalResult.getJSONArray("mail_sent_failed_approvals").isEmpty() && approvalResult.getJSONArray("mail_sent_success_approvals").isEmpty()) {
                    JSONObject approvallevelJSON = new JSONObject();
                    approvallevelJSON.put("status", new JSONObject().put("id", MultiLevelApprovalUtil.pending));

                    // This URL stops at the approval_levels collection; the level id is passed to
                    // the update call separately.
                    String levelUrl = "/" + module + "s" + "/" + moduleId + "/" + "approval_levels";
                    SDPAPIUtil.invokeUpdateAPI("approval_level", levelId, levelUrl, approvallevelJSON, userId, true, true, false, false, null, false, Boolean.FALSE);
                }

            }
            // This check is independent of the branch above. Any successful mail moves the request
            // to "Pending Approval" and resets is_overdue_notified to false.
            if (!approvalResult.getJSONArray("mail_sent_success_approvals").isEmpty()) {
                JSONObject newPRBean = new JSONObject();
                EntityBeanObject status = SDPAPIUtil.getEntityBeanObject("purchase_status", PurchaseOrderAPIUtil.getPurchaseStatusID("Pending Approval"));
                newPRBean.put("status", status);
                newPRBean.put("is_overdue_notified", Boolean.FALSE);

                SDPAPIUtil.invokeUpdateAPI("purchase_request", moduleId, null, newPRBean, apiRequest.userId, true, true, false, true, null, false, Boolean.FALSE);
            }
        } catch (Exception ex) {
            // Failures are logged and not rethrown, so the caller carries on as if postDB had
            // completed.
            ex.printStackTrace();
            logger.log(Level.SEVERE, "Exception while performing postSend Recommendation");
        }
    }

    /**
     * Applies one approver's decision. It works out the level reached, updates the level on a
     * rejection, writes PRHistory rows, updates the request and finally sends a notification built
     * from transient request values or from the repository.
     */
    @Override
    public void postApprovalAction(APIRequest apiRequest, String comments, Long approvalId, Long moduleId, Long userId, String module, JSONObject approvalLevel, Long statusId) {
        try {
            JSONObject inputJson = new JSONObject();
            // Computed once at the start, before any of this method's own updates to the level or
            // the request.
            boolean isAllApproved = MultiLevelApprovalUtil.getInstance().isAllApprovalLevelApproved(module, moduleId, null, apiRequest);
            // This local level is raised by one below when the decision completes its level. It is
            // used only inside the comment strings.
            int level = approvalLevel.optInt("level");
            Long levelId = approvalLevel.optLong("id");
            if (statusId.equals(MultiLevelApprovalUtil.approved)) {
                // The level rule decides completion: "or" means one approval is enough, and "and"
                // needs every approval counted as approved.
                String rule = approvalLevel.optJSONObject("rule").optString("value");
                JSONArray approvals = approvalLevel.getJSONArray("approvals");
                int approvalCount = approvals.length();
                int approvedCount = 0;
                // Counts the other approvals that are not deleted and already approved. The
                // approval being acted on is skipped here and counted once after the loop.
                for (int i = 0; i < approvals.length(); i++) {
                    JSONObject approval = approvals.getJSONObject(i);
                    Long currApprovalId = approval.getLong("id");
                    if (!approval.getBoolean("deleted")) {
                        Long currStatusId = approval.getJSONObject("status").getLong("id");
                        if (MultiLevelApprovalUtil.approved.equals(currStatusId) && !approvalId.equals(currApprovalId)) {
                            approvedCount++;
                        }
                    }
                }
                // count the approval being acted on
                approvedCount++;
                // For example, under "and" with 3 approvals of which 2 others are approved,
                // approvedCount becomes 2+1=3, which equals 3, so level advances. With only 1
                // other approved it is 2, so level stays.
                if ("or".equalsIgnoreCase(rule)) {
                    level++;
                } else if ("and".equalsIgnoreCase(rule) && approvalCount == approvedCount) {
                    level++;
                }
            }
            // Both status beans are fetched every time, whichever way the decision went.
            Long approvedStatusId = PurchaseOrderAPIUtil.getPurchaseStatusID("Approved");
            Long rejectedStatusId = PurchaseOrderAPIUtil.getPurchaseStatusID("Rejected");
            EntityBeanObject approvedStatus = SDPAPIUtil.getEntityBeanObject("purchase_status", approvedStatusId);
            EntityBeanObject rejectedStatus = SDPAPIUtil.getEntityBeanObject("purchase_status", rejectedStatusId);

            // Every update made by this method resets the overdue flag.
            inputJson.put("is_overdue_notified", Boolean.FALSE);

            if (statusId.equals(MultiLevelApprovalUtil.approved)) {
                // Only when every level is approved does the request itself become Approved, with
                // the decision comments kept as history_comments.
                if (isAllApproved) {
                    inputJson.put("history_comments", comments);
                    inputJson.put("status", approvedStatus);
                    inputJson.put("comments", System.currentTimeMillis() + ":::ae.purchase.listview.tooltip.approved.case1");
                } else {
                    // While other levels remain, the request status is not changed. Only a
                    // ":::"-separated comment is written, holding level, userId, time and a
                    // message key.
                    inputJson.put("comments", level + ":::" + userId + ":::" + System.currentTimeMillis() + ":::" + "ae.purchase.listview.tooltip.pendingapproval.case2");
                }
            } else if (statusId.equals(MultiLevelApprovalUtil.denied)) {
                // On a rejection the level record itself is updated first, with the actor, the
                // time, the comments and the denied status.
                String url = "/" + module + "s" + "/" + moduleId + "/" + "approval_levels" + "/" + levelId;
                JSONObject approvalLevelUpdateJson = new JSONObject();
                JSONObject userJson = new JSONObject();
                userJson.put("id", userId);
                approvalLevelUpdateJson.put("action_taken_by", userJson);
                approvalLevelUpdateJson.put("action_taken_on", System.currentTimeMillis());
                approvalLevelUpdateJson.put("comments", comments);
                approvalLevelUpdateJson.put("status", new JSONObject().put("id", statusId));
                SDPAPIUtil.invokeUpdateAPI("approval_level", levelId, url, approvalLevelUpdateJson, userId, true, true, false, false, null, false, Boolean.FALSE);
                DataObject dObj = DataAccessUtil.getInstance().constructDataObject();
                Row historyRow = new Row("ApprovalHistory");
                historyRow.set("ACTION_DATE", System.currentTimeMillis());
                historyRow.set("APPROVAL_LEVEL_ID", levelId);
                historyRow.set("APPROVEDBY", userId);
                historyRow.set("COMMENTS", comments);
                historyRow.set("STATUSID", statusId);
                dObj.addRow(historyRow);

                inputJson.put("status", rejectedStatus);
                // The rejection comment orders its fields as userId, level, time and comments,
                // followed by a message key. This order differs from the pending comment above.
                inputJson.put("comments", userId + ":::" + level + ":::" + System.currentTimeMillis() + ":::" + comments + "::::::ae.purchase.listview.tooltip.rejected.case1");

            }
            // The history rows below are written for every decision, approved or denied.
            DataObject dObj = DataAccessUtil.getInstance().constructDataObject();
            Row historyRow = new Row("PRHistory");
            historyRow.set("OPERATIONTIME", System.currentTimeMillis());
            historyRow.set("REQUESTID", moduleId);
            historyRow.set("OPERATIONOWNERID", userId);
            historyRow.set("COMMENTS", comments);
            historyRow.set("OPERATION", "approval_edit");
            dObj.addRow(historyRow);

            Row historydiffRow = new Row("PRHistoryDiff");
            // The diff row is linked to its history row through the HISTORYID read from that row,
            // and both rows sit in the same DataObject.
            historydiffRow.set("HISTORYID", historyRow.get("HISTORYID"));
            historydiffRow.set("RELATIVECOLUMN", "level");
            // Uses the level as read from approvalLevel, not the local value that may have been
            // incremented above.
            historydiffRow.set("RELATIVECOLUMN_VALUE", approvalLevel.optInt("level"));
            historydiffRow.set("COLUMNNAME", "APPROVAL_STATUS");
            historydiffRow.set("PREV_VALUE", userId);

            if (statusId.equals(MultiLevelApprovalUtil.denied)) {
                // "R" is written only for a denial; any other statusId records "A".
                historydiffRow.set("CURRENT_VALUE", "R");

            } else {

                historydiffRow.set("CURRENT_VALUE", "A");
            }
            historydiffRow.set("OPERATION", "U");
            dObj.addRow(historydiffRow);

            // A single add persists the history row and its diff row together.
            DataAccessUtil.getInstance().add(dObj);


            // The request is updated only after its history has been stored.
            SDPAPIUtil.invokeUpdateAPI("purchase_request", moduleId, null, inputJson, userId, true, true, false, true, null, false, Boolean.FALSE);

            String prStatus = null;
            // Notification defaults to enabled unless the request carries a transient
            // "isNotifyEnabled" value.
            Boolean isNotifyEnabled = true;
            if (statusId.equals(MultiLevelApprovalUtil.approved)) {
                prStatus = "Approved";
            } else if (statusId.equals(MultiLevelApprovalUtil.denied)) {
                prStatus = "Rejected";
            }
            String approverNotifyto = "";
            String ownerMailId = new PurchaseRepository().getPRTechnicianMailId(moduleId);
            String mailSubject = null;
            // Transient values set earlier on the same APIRequest can override the subject, the
            // notify flag and the recipients.
            if (apiRequest.getTransientValue("mailSubject") != null) {
                mailSubject = (String) apiRequest.getTransientValue("mailSubject");
            }
            if (apiRequest.getTransientValue("isNotifyEnabled") != null) {
                isNotifyEnabled = (Boolean) apiRequest.getTransientValue("isNotifyEnabled");
            }

            if (apiRequest.getTransientValue("notifyto") != null) {
                approverNotifyto = (String) apiRequest.getTransientValue("notifyto");
            } else {
                // With no explicit recipients, the mails of approvers who have not yet approved at
                // the request's current approval level are joined into one string.
                Long approval_level = new PurchaseRepository().getApprovalLevelOfApprover(moduleId);
                List approverMailIds = new PurchaseRepository().getUnApprovedApproverMailIdsForResend(moduleId, approval_level);
                approverNotifyto = PurchaseOrderAPIUtil.getInstance().getMailIDsAsString(approverMailIds);
                // The owner is appended only if the owner's address is not already a substring of
                // the list. For example, "a@x,b@x" with owner "c@x" becomes "a@x,b@x,c@x".
                if (approverNotifyto != null && ownerMailId != null && approverNotifyto.indexOf(ownerMailId) < 0) {
                    approverNotifyto = approverNotifyto + "," + ownerMailId;
                }
            }

            // prStatus stays null when statusId is neither approved nor denied.
            notifyPRAction(moduleId, prStatus, approverNotifyto, mailSubject, comments, isNotifyEnabled);
        } catch (Exception ex) {
            // Any failure in this method is printed and swallowed, so later steps are skipped
            // without raising an error to the caller.
            ex.printStackTrace();
        }
    }

    /**
     * Replaces the five HTML-special characters, for example "a<b" becomes "a&lt;b". The text must
     * be non-null; the caller maps null comments to "".
     */
    private static String escapeHtml(String text) {
        // The initial capacity is the input length; the builder grows as the entities lengthen the
        // text.
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&':
                    sb.append("&amp;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                case '\'':
                    sb.append("&#39;");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Resolves the status name to a status id, then to the notification configured for it, then to
     * a subject and body built from the request's full details. It fills in the placeholders,
     * sends the mail and records it only when a message id comes back.
     */
    private void notifyPRAction(Long moduleId, String changeStatusTo, String notifyto, String mailSubject, String comments, Boolean isNotifyEnabled) throws Exception {
        PurchaseRepository repository = new PurchaseRepository();
        DataObject notifyDetails = repository.getPRNotificationDetails(repository.getStatusID(changeStatusTo));
        String notificationType = null;
        Long notificationId = null;
        String mailContent = null;
        String[] notificationContent = null;
        // If no PRStatusNotification or NotificationContent row is found, notificationType stays
        // null, no content is built and the mail body stays null.
        if (notifyDetails != null && notifyDetails.containsTable("PRStatusNotification")) {
            Row notifyRow = notifyDetails.getFirstRow("PRStatusNotification");
            DataObject notifyDO = NotificationFactory.getInstance().getNotificationDetails((Long) notifyRow.get("NOTIFICATIONCONTENTID"));
            if (notifyDO != null && notifyDO.containsTable("NotificationContent")) {
                Row rowObj = notifyDO.getFirstRow("NotificationContent");
                isNotifyEnabled = (Boolean) rowObj.get("ISENABLED");
                notificationType = (String) rowObj.get("NOTIFICATIONTYPE");
            }
        }

        if (!"".equals(notificationType) && notificationType != null) {
            // Only indexes 0 and 1 of the returned array are used below, as subject and body.
            notificationContent = NotificationFactory.getInstance().getNotificationContent(notificationType, repository.getPRFullDetails(moduleId));
        }

        // A null recipient string means nothing is sent and nothing is recorded.
        if (notifyto != null) {
            // The link uses the current request scheme and the configured web URL. Approved and
            // rejected mails add the approval-page flag.
            String url = SDClientUtil.getRequestScheme() + "://" + ServiceDeskUtil.getInstance().getSDWebUrl() + "/PurchaseRequest.do?task=viewPR&requestId=" + moduleId + "&amp;sectionLoad=false";

            if ("Approved".equals(changeStatusTo) || "Rejected".equals(changeStatusTo)) {
                url += "&showApprovalPage=true";
            }

            if (notificationContent != null) {
                // A subject passed in by the caller takes precedence over the template subject.
                if (mailSubject == null) {
                    mailSubject = notificationContent[0];
                }
                mailContent = notificationContent[1];
            }

            // The $Comment and $Link placeholders are filled in only for these five status names;
            // for any other status the body is sent as the template gives it.
            if (mailContent != null && ("Approved".equals(changeStatusTo) || "Rejected".equals(changeStatusTo) || "Closed".equals(changeStatusTo) || "Canceled".equals(changeStatusTo) || "Open".equals(changeStatusTo))) {
                comments = (comments == null) ? "" : comments;
                // The "$" in comments becomes "&#36;" after escaping, because replaceAll reads "$"
                // in the replacement as a group reference.
                mailContent = mailContent.replaceAll("\\$Comment", escapeHtml(comments).replace("$", "&#36;")).replaceAll("\\$Link", url);
            }

            String messageId = null;
            try {
                if (mailSubject == null) {
                    // Used when neither the caller nor the template supplied a subject.
                    mailSubject = "[No Subject]";
                }
                messageId = NotificationFactory.getInstance().sendMailNotification(notifyto, mailSubject, mailContent, null, "text/html", null, null, new HashMap());
            } catch (Exception ex) {
                // A send failure is logged and not rethrown. messageId then stays null, so the
                // mail is not recorded.
                logger.log(Level.SEVERE, "Error while sending mail Notification. ");
                ex.printStackTrace();
            }
            if (messageId != null) {
                // Records the mail sent under the user id taken from MDHThreadLocal.
                notificationId = NotificationFactory.getInstance().populateNotificationTable(null, MDHThreadLocal.getUserId(), mailSubject, mailContent, null, messageId, notifyto, null, null, null);
            }
        }
    }

    @Override
    public void beforeDBEvent(EntityEvent event) throws Exception {
        // Runs before the change is stored, so a thrown SDPAPIException stops the delete.
        String entityName = event.request.getEntityOrRelationshipName();
        EntityOperation operation = event.request.operation;
        Long moduleId = null;
        if ("approval".equals(entityName) && EntityOperation.DELETE.equals(operation)) {
            // For an approval, the navigation parent is its level and the grandparent is the
            // purchase request.
            moduleId = event.getNavigationInfo().getGrandParentInfo().getParentId();
            Long levelId = event.getNavigationInfo().getParentId();
            JSONArray approvals = MultiLevelApprovalUtil.getInstance().getApprovalsAPI(moduleId, "purchase_request", event.request, levelId);
            // A count of 1 means this delete would leave the level with no approvals, so it is
            // refused.
            if (approvals.length() == 1) {
                throw new SDPAPIException("sdp.mla.purchase.approval.delete.error", 4201, "approval");
            }
        }
        if ("approval_level".equals(entityName) && EntityOperation.DELETE.equals(operation)) {
            // A level's id comes from the old bean object, and its parent in the navigation is the
            // request.
            Long levelId = event.old_ro_beanobj.getId();
            moduleId = event.getNavigationInfo().getParentId();
            JSONObject approvalLevel = MultiLevelApprovalUtil.getInstance().getApprovalLevelWithApprovalsAPI(moduleId, "purchase_request", levelId, event.request);
            Long status = approvalLevel.getJSONObject("status").getLong("id");
            // Only a pending level is protected; levels in any other status can be deleted.
            if (status.equals(MultiLevelApprovalUtil.pending)) {
                throw new SDPAPIException("sdp.mla.pr.level.delete.error", 4201, "approval");
            }

        }
    }

    @Override
    public boolean isNotificationNeededForDeleteFailure() {
        // Always false for this listener.
        return false;
    }

    @Override
    public void afterDBEvent(EntityEvent event) throws Exception {
        String entityName = event.request.getEntityOrRelationshipName();
        EntityOperation operation = event.request.operation;
        Long moduleId = null;
        Long userId = event.request.userId;

        // Note the plural entity name "approvals" used for adds, unlike the singular "approval"
        // checked for deletes.
        if ("approvals".equals(entityName) && EntityOperation.ADD.equals(operation)) {
            moduleId = event.getNavigationInfo().getGrandParentInfo().getParentId();

            String getPRStatusName = new PurchaseRequestRepository().getPurchaseRequestStatus(moduleId);

            // Adding approvals to a request that is already Approved resets its level details and
            // reopens it.
            if ("Approved".equals(getPRStatusName)) {

                new PurchaseRequestFactory().resetLevelDetails(moduleId);

                JSONObject inputJson = new JSONObject();
                Long openStatusId = PurchaseOrderAPIUtil.getPurchaseStatusID("Open");
                EntityBeanObject prStatus = SDPAPIUtil.getEntityBeanObject("purchase_status", openStatusId);
                inputJson.put("status", prStatus);
                inputJson.put("comments", userId + ":::ae.purchase.listview.tooltip.open.case1");
                SDPAPIUtil.invokeUpdateAPI("purchase_request", moduleId, null, inputJson, userId, true, true, false, true, null, false, Boolean.FALSE);


            }
        }
        // moduleId is also still set after the add branch above, so an add falls through to the
        // recomputation below as well.
        if ("approval".equals(entityName) && EntityOperation.DELETE.equals(operation)) {
            moduleId = event.getNavigationInfo().getGrandParentInfo().getParentId();
        } else if ("approval_level".equals(entityName) && EntityOperation.DELETE.equals(operation)) {
            moduleId = event.getNavigationInfo().getParentId();
        }

        if (moduleId != null) {
            JSONArray approval_levels = new PurchaseRepository().getPRApprovalLevels(moduleId);
            // With no levels left the request returns to Open.
            if (approval_levels.length() == 0) {
                JSONObject inputJson = new JSONObject();
                Long openStatusId = PurchaseOrderAPIUtil.getPurchaseStatusID("Open");
                EntityBeanObject prStatus = SDPAPIUtil.getEntityBeanObject("purchase_status", openStatusId);
                inputJson.put("status", prStatus);
                inputJson.put("comments", userId + ":::ae.purchase.listview.tooltip.open.case1");
                SDPAPIUtil.invokeUpdateAPI("purchase_request", moduleId, null, inputJson, userId, true, true, false, true, null, false, Boolean.FALSE);
            } else {
                boolean isAllApproved = MultiLevelApprovalUtil.getInstance().isAllApprovalLevelApproved("purchase_request", moduleId, null, event.request);
                // When levels remain and all are approved, the request becomes Approved; otherwise
                // its status is left unchanged.
                if (isAllApproved) {
                    JSONObject inputJson = new JSONObject();
                    Long openStatusId = PurchaseOrderAPIUtil.getPurchaseStatusID("Approved");
                    EntityBeanObject prStatus = SDPAPIUtil.getEntityBeanObject("purchase_status", openStatusId);
                    inputJson.put("status", prStatus);
                    inputJson.put("comments", System.currentTimeMillis() + ":::ae.purchase.listview.tooltip.approved.case1");
                    SDPAPIUtil.invokeUpdateAPI("purchase_request", moduleId, null, inputJson, userId, true, true, false, true, null, false, Boolean.FALSE);
                }
            }

        }
    }
}
