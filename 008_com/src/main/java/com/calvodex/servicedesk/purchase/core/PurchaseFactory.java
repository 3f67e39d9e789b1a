/*
 * Records approval decisions and status changes for purchase requests, sends the related mails,
 * and writes purchase request and purchase order history. updatePRStatus is the main path: it
 * checks permission, gathers mail recipients, updates the approver's row and the level status, and
 * moves the request to its next approval level or to its final status. It then writes the history
 * diff rows and the list-view COMMENTS string, and saves the request row last. Level lookups go
 * through the levelTable and primaryColumn fields set by the constructor, and every read and write
 * goes through one PurchaseRepository per instance.
 */
package com.calvodex.servicedesk.purchase.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.purchase.util.POUtil;
import com.adventnet.servicedesk.server.utils.SDClientUtil;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.AEApprovalReminderUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.framework.core.BusinessObject;
import com.calvodex.framework.dto.DataTransferObject;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.helpdesk.util.BackupApproverUtil;
import com.calvodex.servicedesk.purchase.form.PurchaseApprovalForm;
import com.calvodex.servicedesk.purchase.repository.POHistory;
import com.calvodex.servicedesk.purchase.repository.PRHistory;
import com.calvodex.servicedesk.purchase.repository.PurchaseRepository;
import com.calvodex.servicedesk.security.SecurityUtil;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

/**
 * Holds no state between calls apart from the repository and the two level-table names, so one
 * instance can serve several requests for the same module.
 */
public class PurchaseFactory implements BusinessObject {
    /**
     * Created in the constructor and used for every query, update and insert in this class.
     */
    private PurchaseRepository repository = null;
    private static final String SUCCESS_MESSAGE = "success";
    private static final Integer SUCCESS_CODE = new Integer(200);
    private static final Integer GENERAL_FAILURE = new Integer(201);
    private static final Integer DATABASE_FAILURE = new Integer(202);
    private static Logger logger = Logger.getLogger(PurchaseFactory.class.getName());

    /**
     * Set only when the module is "PurchaseRequest"; for any other module both names stay null,
     * and every query built from them uses that null table and column.
     */
    private String levelTable = null;
    private String primaryColumn = null;

    /**
     * The module string chooses which level table links a purchase to its LevelInfo rows. The id
     * column is REQUESTID for purchase requests.
     */
    public PurchaseFactory(String module)
    {
        this.repository = new PurchaseRepository();
        if("PurchaseRequest".equals(module)) {
            this.levelTable = "PRLevelInfo";
            this.primaryColumn = "REQUESTID";
        }
    }

    /**
     * Stamps LASTNOTIFYDATE with the current time on the LevelInfo rows of one purchase at one
     * approval level. sendApprovalNotification calls it after each notification round.
     */
    public void updateLastNotifyDate(Long purchaseId, Long approvalLevel) throws Exception {
        UpdateQuery uquery = new UpdateQueryImpl("LevelInfo");

        // The subquery collects every LEVELINFOID that the level table links to this purchase. The
        // update criteria compare LevelInfo rows against that set, so only levels of this purchase
        // are touched.
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable(levelTable));
        sqImpl.addSelectColumn(Column.getColumn(levelTable, "LEVELINFOID"));
        sqImpl.setCriteria(new Criteria(Column.getColumn(levelTable, primaryColumn), purchaseId, 0));

        Column dc = (Column) new DerivedColumn("LEVELINFOID", (SelectQuery) sqImpl);

        Criteria cri = new Criteria(Column.getColumn("LevelInfo", "LEVELINFOID"), dc, 8);
        // The level filter narrows the match to the one approval level, such as level 2 of request
        // 100.
        cri = cri.and(Column.getColumn("LevelInfo", "APPROVALLEVEL"), approvalLevel, 0);


        uquery.setCriteria(cri);
        uquery.setUpdateColumn("LASTNOTIFYDATE", new Long(System.currentTimeMillis()));

        repository.update(uquery);
    }

    /**
     * Builds the same subquery and level filter as updateLastNotifyDate but writes LEVELSTATUSID.
     * The status name, such as "Approved", "Rejected" or "In Process", is looked up as an id
     * through the repository first.
     */
    public void updateLevelStatus(Long purchaseId, Long approvalLevel, String levelStatusName) throws Exception {
        UpdateQuery uquery = new UpdateQueryImpl("LevelInfo");

        SelectQuery sqlObj = new SelectQueryImpl(Table.getTable(levelTable));
        sqlObj.addSelectColumn(Column.getColumn(levelTable, "LEVELINFOID"));
        sqlObj.setCriteria(new Criteria(Column.getColumn(levelTable, primaryColumn), purchaseId, 0));

        Column dc = (Column) new DerivedColumn("LEVELINFOID", (SelectQuery) sqlObj);
        Criteria criteria = new Criteria(Column.getColumn("LevelInfo", "LEVELINFOID"), dc, 8);
        criteria = criteria.and(new Criteria(Column.getColumn("LevelInfo", "APPROVALLEVEL"), approvalLevel, 0));

        uquery.setCriteria(criteria);
        uquery.setUpdateColumn("LEVELSTATUSID", repository.getLevelStatusId(levelStatusName));
        repository.update(uquery);
    }

    /**
     * Applies one approver's decision or a plain status change to a purchase request.
     * changeStatusTo is a status name such as "Approved", "Rejected", "Canceled", "Closed" or
     * "Open". All row changes collect on purchaseRow and are saved once at the end. History
     * entries collect in the histories list and are written as one history record.
     */
    public void updatePRStatus(PurchaseApprovalForm formObj, String changeStatusTo) throws Exception {
        // When the form names no approver, the user of the current session is treated as the
        // acting approver.
        Long userID = formObj.getApproverId();
        if (userID == null) {
            userID = ServiceDeskUtil.getInstance().getUserId();
        }
        // Approving or rejecting needs no extra role here. Any other target status needs the
        // ModifyPR role, or the call fails with a localized no-permission message.
        if (!("Approved".equals(changeStatusTo))) {
            if ((!("Rejected".equals(changeStatusTo))) && (!ServiceDeskUtil.getInstance().isUserContainsRole("ModifyPR", userID))) {
                throw new Exception(new SDResourceBundle(userID).getString("sdp.purchase.po.nopermission"));
            }
        }
//-----------------------------------Portion for fetching data used in the method--------------------------------------------
        Long purchaseRequestId = formObj.getPurchaseRequestId();
        // Form values are read once here. Several of them, notably notifyto, mailSubject and
        // reasonForStatusChange, are later changed in place by the mail and comment steps.
        Long approvalLevel = formObj.getApprovalLevel();
        String reasonForStatusChange = formObj.getDescription();
        String notifyto = formObj.getMailIds();
        String mailSubject = formObj.getSubject();
        Boolean isNotifyEnabled = formObj.isEnableMailNotify();
        Long approvalId = formObj.getApprovalId();
        String notificationType = null;

        NotificationFactory notifFactory = NotificationFactory.getInstance();

        // Loads the notification settings tied to the target status. When a template exists, its
        // ISENABLED flag replaces the form's enableMailNotify value.
        DataObject notifyDetails = repository.getPRNotificationDetails(repository.getStatusID(changeStatusTo));

        if (notifyDetails != null && notifyDetails.containsTable("PRStatusNotification")) {
            Row notifyRow = notifyDetails.getFirstRow("PRStatusNotification");
            DataObject notifyDO = notifFactory.getNotificationDetails((Long) notifyRow.get("NOTIFICATIONCONTENTID"));
            if (notifyDO != null && notifyDO.containsTable("NotificationContent")) {
                Row rowObj = notifyDO.getFirstRow("NotificationContent");
                isNotifyEnabled = (Boolean) rowObj.get("ISENABLED");
                notificationType = (String) rowObj.get("NOTIFICATIONTYPE");
            }

            // Users listed under EscalateToN have their mail ids appended to the recipients. For
            // example, form mails "a@x" plus two escalation users give "a@x,b@x,c@x".
            if (notifyDO != null && notifyDO.containsTable("EscalateToN")) {
                String email_id = null;
                for (Iterator it = notifyDO.getRows("EscalateToN"); it.hasNext();) {
                    email_id = ServiceDeskUtil.getInstance().getUserEMailID((Long) ((Row) it.next()).get("USERID"));
                    if (notifyto == null) {
                        notifyto = email_id;
                    } else {
                        notifyto = notifyto + "," + email_id;
                    }
                }
            }
        }
        // Reads the request and its current status before any change. statusName and statusId stay
        // null when the request_status table is absent.
        DataObject purchaseRequestDO = repository.getPRDataObject(purchaseRequestId);
        Row purchaseRow = purchaseRequestDO.getFirstRow("PurchaseRequest");

        Long statusId = null;
        String statusName = null;

        if (purchaseRequestDO.containsTable("request_status")) {
            Row statusRow = purchaseRequestDO.getFirstRow("request_status");
            statusId = (Long) statusRow.get("STATUSID");
            statusName = (String) statusRow.get("STATUSNAME");
        }

        // Collects PRHistory diff objects from every step below. They are written once, as one
        // history record, near the end.
        List histories = new ArrayList();
        String hisOperation = "U";
        // Outside asset builds, a decision made in "ZIA" approval mode is recorded with operation
        // "zia" instead of "U".
        if (!ServiceDeskUtil.getInstance().isAssetBuild() && "ZIA".equalsIgnoreCase(formObj.getApprovalActionMode())) {
            hisOperation = "zia";
        }
//--------------------------------Updating the Approval Details & History---------------------------------------------------
        if ("Approved".equals(changeStatusTo)) {
            // Approval only marks this approver's own row and history here. Whether the whole
            // level counts as approved is decided later in the status-change block.
            updateApprovalDetails(purchaseRequestId, repository.getLevelStatusId(changeStatusTo).longValue(), userID.longValue(), approvalLevel, reasonForStatusChange, approvalId);
            updateApprovalHistory(purchaseRequestId, approvalLevel, userID, true, reasonForStatusChange, histories, hisOperation);
        }
        if ("Rejected".equals(changeStatusTo)) {
            // Rejection ends the level at once: the level status becomes Rejected, and the
            // approver row and history entries are written.
            updateLevelStatus(purchaseRequestId, approvalLevel, changeStatusTo);
            updateLevelStatusHistory(purchaseRequestId, approvalLevel, repository.getLevelStatusId(changeStatusTo),  reasonForStatusChange, histories);
            updateApprovalDetails(purchaseRequestId, repository.getLevelStatusId(changeStatusTo).longValue(), userID.longValue(), approvalLevel, reasonForStatusChange, approvalId);
            updateApprovalHistory(purchaseRequestId, approvalLevel, userID, false, reasonForStatusChange, histories, hisOperation);
        }

        // The status history entry starts with the old status id. It is only completed and added
        // if the request status really changes below.
        PRHistory history = new PRHistory();
        history.columnName = "STATUSID";
        history.previousValue = statusId;
//------------------------------------Mail Notification---------------------------------------------------------------------------
        Long notificationId = null;
        String[] notificationContent = null;
        // The fixed MAILIDS of the status notification are appended to any recipients collected so
        // far. The mail is only built when some recipient exists.
        if (isNotifyEnabled.booleanValue()) {
            Row notifyRow = notifyDetails.getFirstRow("PRStatusNotification");
            if (notifyRow.get("MAILIDS") != null) {
                if (notifyto == null) {
                    notifyto = (String) notifyRow.get("MAILIDS");
                } else {
                    notifyto = notifyto + "," + (String) notifyRow.get("MAILIDS");
                }
            }

            // Template content gives the subject, index 0, and the body, index 1. A subject typed
            // in the form takes priority over the template's subject.
            if (!"".equals(notificationType) && notificationType != null) {
                notificationContent = notifFactory.getNotificationContent(notificationType, repository.getPRFullDetails(purchaseRequestId));
            }
            if (notifyto != null) {
                String mailContent = null;
                // The link opens the request view. For approve and reject it also asks that the
                // view show the approval page.
                String url=SDClientUtil.getRequestScheme()+"://" + ServiceDeskUtil.getInstance().getSDWebUrl() + "/PurchaseRequest.do?task=viewPR&requestId=" + purchaseRequestId + "&amp;sectionLoad=false";
                if (("Approved".equals(changeStatusTo)) || ("Rejected".equals(changeStatusTo))) {
                    url += "&showApprovalPage=true";
                }

                if (notificationContent != null) {
                    if (mailSubject == null) {
                        mailSubject = notificationContent[0];
                    }
                    mailContent = notificationContent[1];
                }

                // The $Comment and $Link placeholders are filled only for the five listed
                // statuses. Any dollar sign in the reason is first turned into an HTML entity, so
                // replaceAll does not read it as a group reference.
                if ((mailContent != null) && (("Approved".equals(changeStatusTo)) || ("Rejected".equals(changeStatusTo)) || ("Closed".equals(changeStatusTo)) || ("Canceled".equals(changeStatusTo)) || ("Open".equals(changeStatusTo)))) {
                    reasonForStatusChange = (reasonForStatusChange == null) ? "" : reasonForStatusChange;
                    mailContent = mailContent.replaceAll("\\$Comment", reasonForStatusChange.replace("$", "&#36;")).replaceAll("\\$Link", url);
                }

                String messageId = null;
                try {
                    // A mail never goes out with a null subject. A failed send is logged and
                    // skipped, so the status change still goes ahead.
                    if (mailSubject == null) {
                        mailSubject = "[No Subject]";
                    }
                    messageId = notifFactory.sendMailNotification(notifyto, mailSubject, mailContent, null, "text/html", null, null, new HashMap());
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, "Error while sending mail Notification. ");
                    ex.printStackTrace();
                }

                // The sent mail is recorded in the notification table, and its id is linked to the
                // history record written below.
                if (messageId != null) {
                    notificationId = notifFactory.populateNotificationTable(null, userID, mailSubject, mailContent, null, messageId, notifyto, null, null, null);
                }
            }
        }
//----------------------------------------Change in Status-------------------------------------------------
        if (!(statusName.equals(changeStatusTo))) {
            // statusId is cleared here, so it is non-null afterwards only when a new request
            // status has been chosen. Both the STATUSID update and the status history entry depend
            // on that.
            statusId = null;

            if (changeStatusTo.equals("Approved")) {
                // Under the "and" condition the level is approved only when every approver at the
                // level has approved. For example, with 3 approvers and 2 approvals nothing moves
                // yet. Under any other condition value, this single approval completes the level.
                String approvalCondition = repository.getPRApprovalCondition(purchaseRequestId, approvalLevel);
                if ("and".equals(approvalCondition)) {
                    int approvalCount = repository.getPRApprovedUsersCount(purchaseRequestId, approvalLevel);
                    int allApproversCount = repository.getPRApproversCount(purchaseRequestId, approvalLevel);
                    if (approvalCount == allApproversCount) {
                        updateLevelStatus(purchaseRequestId, approvalLevel, changeStatusTo);
                        updateLevelStatusHistory(purchaseRequestId, approvalLevel, repository.getLevelStatusId(changeStatusTo), reasonForStatusChange, histories);
                        // Moves to the next level to test whether one exists. If none exists, the
                        // request takes the target status and approvalLevel goes back to the level
                        // just completed.
                        approvalLevel=approvalLevel + 1L;
                        if (!repository.isPRNextLevelAvailable(purchaseRequestId, approvalLevel)) {
                            statusId = repository.getStatusID(changeStatusTo);
                            statusName = changeStatusTo;
                            approvalLevel=approvalLevel - 1L;
                        } else {
                            // A further level exists, so changeStatusTo is set back to the current
                            // status, which leaves the request status unchanged. The reminder is
                            // moved to the new level, and that level's approvers get a Pending
                            // Approval notification.
                            changeStatusTo = statusName;
                            if (ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
                                if (AEApprovalReminderUtil.getInstance().isApprovalReminderEnabled()) {
                                    new AEApprovalReminderUtil();
                                    AEApprovalReminderUtil.getInstance().updatePurchaseApprovalRemindTime(purchaseRequestId, approvalLevel, "PurchaseRequest");
                                }
                            }
                            // The follow-up notification uses a fresh form, so the current
                            // decision's subject, description and mail ids are not carried into
                            // the next level's mail.
                            formObj = new PurchaseApprovalForm();
                            formObj.setRequestId(purchaseRequestId);
                            formObj.setApprovalLevel(approvalLevel);
                            formObj.setEnableMailNotify(true);
                            sendApprovalNotification(formObj, "Pending Approval");
                        }
                    }
                } else {
                    // Same level completion and next-level check as the "and" branch, applied
                    // after one approval.
                    updateLevelStatus(purchaseRequestId, approvalLevel, changeStatusTo);
                    updateLevelStatusHistory(purchaseRequestId, approvalLevel, repository.getLevelStatusId(changeStatusTo), reasonForStatusChange, histories);
                    approvalLevel=approvalLevel + 1L;
                    if (!repository.isPRNextLevelAvailable(purchaseRequestId, approvalLevel)) {
                        statusId = repository.getStatusID(changeStatusTo);
                        statusName = changeStatusTo;
                        approvalLevel=approvalLevel - 1L;
                    } else {
                        changeStatusTo = statusName;
                        if (ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
                            if (AEApprovalReminderUtil.getInstance().isApprovalReminderEnabled()) {
                                new AEApprovalReminderUtil();
                                AEApprovalReminderUtil.getInstance().updatePurchaseApprovalRemindTime(purchaseRequestId, approvalLevel, "PurchaseRequest");
                            }
                        }
                        formObj = new PurchaseApprovalForm();
                        formObj.setRequestId(purchaseRequestId);
                        formObj.setApprovalLevel(approvalLevel);
                        formObj.setEnableMailNotify(true);
                        sendApprovalNotification(formObj, "Pending Approval");
                    }
                }
            } else {
                // Any target other than Approved maps straight to its status id.
                statusId = repository.getStatusID(changeStatusTo);
            }

            // STATUSID is written only when a new status was chosen. An "and" level still waiting
            // for other approvers leaves it as it was.
            if (statusId != null) {
                purchaseRow.set("STATUSID", statusId);
            }

            // Once the request reaches Approved, Rejected or Canceled, its pending approval
            // reminder is removed, when reminders are enabled in a service desk build.
            if ((statusId != null) && (ServiceDeskUtil.getInstance().isServiceDeskBuild())) {
                if (AEApprovalReminderUtil.getInstance().isApprovalReminderEnabled()) {
                    if (("Approved".equals(changeStatusTo)) || ("Rejected".equals(changeStatusTo)) || ("Canceled".equals(changeStatusTo))) {
                        AEApprovalReminderUtil.getInstance().removePurchaseApprovalReminder(purchaseRequestId, "PurchaseRequest");
                    }
                }
            }
        }
        //-------------------Recording the PR status change in history-------------------------------------------------------

        if (!(changeStatusTo.equals(statusName))) {
            // The status entry is added only when the status name differs and a new id was chosen.
            // It then records the old id and the new id.
            if (statusId != null) {
                history.operation = "U";
                history.currentValue = statusId;
                if (histories == null)
                    histories = new ArrayList();
                histories.add(history);
            }
        }
        //-------------------UpdationOfPRHistory-------------------------------------------------------------------------------
        if ((histories != null) && (histories.size() > 0)) {
            // One history record, linked to the mail notification when one was sent, holds all
            // collected diffs, such as level status, approval and request status.
            updateHistoryInformation(purchaseRequestId, userID, notificationId, histories, reasonForStatusChange);
        }
        //-------------------UpdationOfComments-----------------------------------------------------------------------------------

        if ((changeStatusTo.equals("Pending Approval")) || (changeStatusTo.equals("Approved"))) {
            // COMMENTS holds ":::"-separated fields ending in a tooltip resource key. For example,
            // a request waiting at level 2 after user 5 acted gets
            // "2:::5:::<millis>:::...pendingapproval.case2".
            logger.log(Level.INFO, "Resetting the ISOVERDUENOTIFIED for PR Status Change");
            purchaseRow.set("ISOVERDUENOTIFIED", Boolean.FALSE);

            // The approved tooltip needs a real status change. An approval that leaves a level
            // waiting, or that moves on to a next level, falls through to the pending texts chosen
            // by the current approvalLevel.
            if ((changeStatusTo.equals("Approved")) && (statusId != null)) {
                purchaseRow.set("COMMENTS", System.currentTimeMillis() + ":::" + "ae.purchase.listview.tooltip.approved.case1");
            } else if (approvalLevel.longValue() == 1L) {
                purchaseRow.set("COMMENTS", System.currentTimeMillis() + ":::" + "ae.purchase.listview.tooltip.pendingapproval.case4");
            } else if (approvalLevel.longValue() > 1L) {
                purchaseRow.set("COMMENTS", approvalLevel + ":::" + userID + ":::" + System.currentTimeMillis() + ":::" + "ae.purchase.listview.tooltip.pendingapproval.case2");
            }
        } else if (changeStatusTo.equals("Canceled")) {
            logger.log(Level.INFO, "Setting the comments for PR Status Change");
            // A cancelled request linked to a purchase order logs a PRCANCELED event in the
            // order's history, with the request id as the new value.
            Long associatedPurchaseOrderId = repository.getPurchaseOrderId(purchaseRequestId);
            if (associatedPurchaseOrderId != null) {
               addEventToPOHistory(associatedPurchaseOrderId, null, null, null, null, "PRCANCELED", purchaseRequestId, null, "Canceled");
                DataObject dObject = repository.getAssociatedRequestDetails(associatedPurchaseOrderId, new String[]{"request_id"});
                // The request is detached only when the order also carries other requests. A
                // detach result other than status code 200 stops the whole update with its
                // message.
                if (dObject.size("PurchaseRequest") > 1) {
                    DataTransferObject dto = new PurchaseRequestFactory().removePurchaseRequestsFromPO(associatedPurchaseOrderId, new Long[]{purchaseRequestId});
                    if (dto.statusCode.intValue() != 200) {
                        throw new Exception(dto.message);
                    }

                }

            }
            purchaseRow.set("COMMENTS", userID + ":::" + System.currentTimeMillis() + ":::" + reasonForStatusChange + ":::" + "ae.purchase.listview.tooltip.canceled.case1");
        } else if (changeStatusTo.equals("Rejected")) {
            // The rejected tooltip keeps the approver, the level, the time and the reason, in that
            // order.
            purchaseRow.set("COMMENTS", userID + ":::" + approvalLevel + ":::" + System.currentTimeMillis() + ":::" + reasonForStatusChange + ":::" + "ae.purchase.listview.tooltip.rejected.case1");
        }
        // Every row change made above is saved here in a single update, after the history record
        // has already been written.
        purchaseRequestDO.updateRow(purchaseRow);
        this.repository.update(purchaseRequestDO);
    }



    /**
     * Adds one LEVELSTATUSID diff, tied to the level number through the relative column, to the
     * caller's histories list.
     */
    private void updateLevelStatusHistory(Long purchaseRequestId, Long approvalLevel, Long currentStatusId, String reason, List histories) throws Exception {
        if (histories == null) {
            histories = new ArrayList();
        }
        PRHistory approvalHistory = new PRHistory();
        approvalHistory.columnName = "LEVELSTATUSID";
        approvalHistory.relativeColumn = "LEVEL_NUMBER";
        approvalHistory.relativeColumnValue = approvalLevel;
        approvalHistory.currentValue = currentStatusId;
        approvalHistory.operation = "U";
        histories.add(approvalHistory);
    }

    /**
     * Adds one APPROVAL_STATUS diff for the level. The previous value holds the approver's user
     * id, and the current value is "A" for approved or "R" for rejected.
     */
    private void updateApprovalHistory(Long requestId, Long approvalLevel, Long userId, boolean isApproved, String reason, List histories, String operation) throws Exception {
        if (histories == null) {
            histories = new ArrayList();
        }
        PRHistory approvalHistory = new PRHistory();
        approvalHistory.columnName = "APPROVAL_STATUS";
        approvalHistory.relativeColumn = "LEVEL_NUMBER";
        approvalHistory.relativeColumnValue = approvalLevel;
        approvalHistory.previousValue = userId;
        approvalHistory.operation = operation;
        if (isApproved == true) {
            approvalHistory.currentValue = "A";
        } else {
            approvalHistory.currentValue = "R";
        }
        histories.add(approvalHistory);
    }

    /**
     * Finds this approver's PurchaseApprovalDetails row by joining the level table, LevelInfo and
     * approval details on LEVELINFOID. It then sets the status, the time and the comment. Any
     * exception is printed and swallowed, so callers carry on.
     */
    public void updateApprovalDetails(Long purchaseId, long approverStatus, long approverId, Long approvalLevel, String reasonForStatusChange, Long approvalId) throws Exception {
        try {
            String[] levelInfoId = {"LEVELINFOID"};
            SelectQuery sql = new SelectQueryImpl(Table.getTable(levelTable));

            Join levelInfo = new Join(levelTable, "LevelInfo", levelInfoId, levelInfoId, 1);
            sql.addJoin(levelInfo);

            Join approvalDetails = new Join("LevelInfo", "PurchaseApprovalDetails", levelInfoId, levelInfoId, 1);
            sql.addJoin(approvalDetails);

            Criteria crit = new Criteria(Column.getColumn(levelTable, primaryColumn), purchaseId, 0);
            crit = crit.and(Column.getColumn("LevelInfo", "APPROVALLEVEL"), approvalLevel, 0);
            crit = crit.and(Column.getColumn("PurchaseApprovalDetails", "APPROVERID"), Long.valueOf(approverId), 0);
            // A positive approvalId picks the exact approval row when the same approver appears
            // more than once at the level. Null or zero leaves the match to purchase, level and
            // approver only.
            if (approvalId != null && approvalId > 0) {
              crit = crit.and(Column.getColumn("PurchaseApprovalDetails", "APPROVALID"), approvalId, 0);
            }
            sql.setCriteria(crit);
            sql.addSelectColumn(Column.getColumn("PurchaseApprovalDetails", "*"));
            DataObject dObject = repository.getDataObject(sql);
            if (dObject.containsTable("PurchaseApprovalDetails")) {
                // Only the first matching row is changed.
                Row approvalRow = dObject.getFirstRow("PurchaseApprovalDetails");
                approvalRow.set("APPROVAL_STATUS", Long.valueOf(approverStatus));
                approvalRow.set("APPROVAL_DATE", Long.valueOf(System.currentTimeMillis()));
                approvalRow.set("DESCRIPTION", reasonForStatusChange);
                dObject.updateRow(approvalRow);
                repository.update(dObject);
                // A row with OBO_APPROVERID was handled on someone's behalf. The original approver
                // is told whether the decision was an approval, and the module is given as PR or
                // PO according to the level table.
                if(approvalRow.get("OBO_APPROVERID") != null) {
                    BackupApproverUtil.getInstance().notifyOriginalApprover((Long) approvalRow.get("OBO_APPROVERID"), (Long) approvalRow.get("APPROVERID"), "PRLevelInfo".equals(levelTable) ? "PR" : "PO", purchaseId, true, "Approved".equals(POUtil.getInstance().getPOApprovalStatusName(approverStatus)));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Writes one PRHistory row for the request and one PRHistoryDiff row per collected entry. The
     * parent row's HISTORYID is copied into each diff row, and all rows are added in one
     * repository call. A null owner falls back to the session user.
     */
    public void updateHistoryInformation(Long requestId, Long operationOwnerId, Long notificationID, List historyobjs, String reason) throws Exception {
        if (operationOwnerId == null) {
            operationOwnerId = ServiceDeskUtil.getInstance().getUserId();
        }
        DataObject dObj = repository.createNewEmptyDataObject();
        Row prhistory = new Row("PRHistory");
        prhistory.set("REQUESTID", requestId);
        prhistory.set("OPERATIONOWNERID", operationOwnerId);
        prhistory.set("OPERATIONTIME", Long.valueOf(System.currentTimeMillis()));
        prhistory.set("NOTIFICATIONID", notificationID);
        prhistory.set("COMMENTS", reason);
        dObj.addRow(prhistory);
        if (historyobjs != null) {
            int size = historyobjs.size();
            PRHistory historyObj = null;
            for (int i = 0; i < size; i++) {
                historyObj = (PRHistory) historyobjs.get(i);
                Row prhistorydiff = new Row("PRHistoryDiff");
                prhistorydiff.set("HISTORYID", prhistory.get("HISTORYID"));
                prhistorydiff.set("RELATIVECOLUMN", historyObj.relativeColumn);
                prhistorydiff.set("RELATIVECOLUMN_VALUE", historyObj.relativeColumnValue);
                prhistorydiff.set("COLUMNNAME", historyObj.columnName);
                prhistorydiff.set("PREV_VALUE", historyObj.previousValue);
                prhistorydiff.set("CURRENT_VALUE", historyObj.currentValue);
                prhistorydiff.set("OPERATION", historyObj.operation);
                dObj.addRow(prhistorydiff);
            }
        }
        this.repository.add(dObj);
    }

    /**
     * Same as the three-argument form with no single approver, so mails go to all approvers of the
     * form's level.
     */
    public DataObject sendApprovalNotification(PurchaseApprovalForm formObj, String status) throws Exception {
        return sendApprovalNotification(formObj, status, null);
    }

    /**
     * Mails each approver, or its current backup, at the form's level a Pending Approval notice
     * with an encrypted approval link. It then sets the request status, resets the overdue flag,
     * marks the level In Process and stamps its notify time. The notification template's ISENABLED
     * flag overrides the form's flag.
     */
    public DataObject sendApprovalNotification(PurchaseApprovalForm formObj, String status, Long apprId) throws Exception {
        Long requestId = formObj.getPurchaseRequestId();
        String reason = formObj.getDescription();
        String subject = formObj.getSubject();
        Boolean isNotificationEnabled = formObj.isEnableMailNotify();

        NotificationFactory notifFactory = NotificationFactory.getInstance();
        DataObject notifyDO = notifFactory.getNotificationDetails("PRPendingApprovalNotification");

        if ((notifyDO != null) && (notifyDO.containsTable("NotificationContent"))) {
            Row rowObj = notifyDO.getFirstRow("NotificationContent");
            isNotificationEnabled = (Boolean) rowObj.get("ISENABLED");
        }

        Long approvalLevel = formObj.getApprovalLevel();

        // Newlines become HTML line breaks. Percent signs become entities before URL decoding so
        // they are not read as escapes, but decoding still turns any plus sign into a space.
        if (reason != null)
            reason = reason.replaceAll("\n", "<br>");
        else {
            reason = "";
        }
        String protocol = SDClientUtil.getRequestScheme();
        reason = reason.replace("%", "&#37;");
        reason = URLDecoder.decode(reason, "UTF-8");

        Long notificationId = null;

        if ((isNotificationEnabled.booleanValue()) && ("Pending Approval".equals(status))) {
            String webUrl = ServiceDeskUtil.getInstance().getSDWebUrl();
            Map emailIds;
            // With an explicit approver id, the map holds that one id mapped to a list holding
            // only the form's mail ids. Otherwise the repository supplies the approvers of the
            // level.
            if(apprId!=null){
                emailIds = new HashMap();List list = new ArrayList();
                list.add(formObj.getMailIds());
                emailIds.put(apprId,list);
            }else{
                emailIds = repository.getPRApproversMailIds(requestId , approvalLevel ); //PR Approver values
            }
            String[] notificationContent = notifFactory.getNotificationContent("PRPendingApprovalNotification", repository.getPRFullDetails(requestId));

            if ((emailIds != null) && (emailIds.size() > 0)) {
                for (Iterator it = emailIds.keySet().iterator(); it.hasNext();) {
                    String desc = null;
                    if (notificationContent != null) {
                        desc = notificationContent[1];
                        if (subject == null)
                            subject = notificationContent[0];
                    }
                    if ((reason != null) && (reason.length() > 0)) {
                        desc = desc.replaceAll("\\$Comment", reason.replace("$", "&#36;"));
                    } else {
                        desc = desc.replaceAll("\\$Comment", "");
                    }

                    // A one-element list is [email], keyed by the approver id. A longer list is
                    // keyed by a previous backup approver, with the approver id at index 1 and the
                    // mail at index 2.
                    Object key = it.next();
                    List details = (List) emailIds.get(key);
                    Long approverID = (details.size() > 1) ? (Long) details.get(1) : (Long) key;
                    String email = (details.size() > 1) ? (String) details.get(2) : (String) details.get(0);

                    Long backupApproverID = BackupApproverUtil.getInstance().getBackupApproverID(approverID);
                    Long oldBackupApprover = (details.size() > 1) ? (Long) key : null;
                    Long oboApproverId = null;

                    // When the approver has a backup now, the approval is reassigned to that
                    // backup if it is not already held by the same one. The mail then goes to the
                    // backup, with the original approver kept as the on-behalf id.
                    if(backupApproverID != null) {
                        String backupUserEmail =  ServiceDeskUtil.getInstance().getUserEMailID(backupApproverID);

                        if(oldBackupApprover == null) {
                            POUtil.getInstance().updateApprovalWithBackupApprover(approverID, null, backupApproverID, approverID, requestId, approvalLevel, false);
                        } else if(!oldBackupApprover.equals(backupApproverID)) {
                            POUtil.getInstance().updateApprovalWithBackupApprover(oldBackupApprover, approverID, backupApproverID, approverID, requestId, approvalLevel, false);
                        }

                        oboApproverId = approverID;
                        approverID = backupApproverID;
                        email = backupUserEmail;
                    } else if (oldBackupApprover != null) {
                        POUtil.getInstance().updateApprovalWithBackupApprover(oldBackupApprover, approverID, approverID, null, requestId, approvalLevel, false);
                    }

                    // Approvers without a mail address are skipped, with no reassignment undone.
                    if(email == null) {
                		continue;
                	}
                	
                	// The request, approver, level and on-behalf id are encrypted into the guid,
                	// so the link carries them in one parameter. The portal id comes from the
                	// current thread.
                	Map params = new HashMap();
                    params.put("requestId", requestId);
                    params.put("apprId", approverID);
                    params.put("level", approvalLevel);
                    params.put("oboApprId", String.valueOf(oboApproverId));

                    String encData=SecurityUtil.getInstance().encryptParamValues(params, null);
                    String url = protocol+"://" + webUrl + "/PRApproval?operation=get&guid=" + encData + "&PORTALID="+MDHThreadLocal.getHelpdesk();
            
                    desc = desc.replaceAll("\\$Link", url);
                    // Outside asset builds, $ApprovalEmailAction is filled with the configured
                    // reply text when Zia approval is on, or else blanked. quoteReplacement keeps
                    // any dollar signs or backslashes in that text literal.
                    if (!(ServiceDeskUtil.getInstance().isAssetBuild())) {
                        AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                        if (sdpBridge.isZiaApprovalEnabled()) {
                            String approvalReplyInfo = GlobalConfigUtil.getInstance().getGlobalConfigValue("PRPendingApprovalNotification", "ApprovalEmailReplyAction");
                            desc = desc.replaceAll("\\$ApprovalEmailAction", Matcher.quoteReplacement(approvalReplyInfo));
                        } else {
                            desc = desc.replaceAll("\\$ApprovalEmailAction", " ");
                        }
                    }
                    String messageId = null;
                    try {
                        // A failed send is logged and that approver is skipped. The backup's
                        // original approver is only told after a successful send.
                        messageId = notifFactory.sendMailNotification(email, subject, desc, null, "text/html", null, null, new HashMap());
                        if(backupApproverID != null) {
                            BackupApproverUtil.getInstance().notifyOriginalApprover(oboApproverId, backupApproverID, "PR", requestId, false, false);
                        }

                    } catch (Exception ex) {
                    	logger.log(Level.SEVERE, "Error while sending Approval mail Notification. ");
                        ex.printStackTrace();
                    }

                    // In non-asset builds the message id is also linked to the encrypted guid and
                    // the level's approvers. notificationId keeps the last mailed approver's
                    // entry, and that entry is what the history record links to.
                    if (messageId != null) {
                        if (!ServiceDeskUtil.getInstance().isAssetBuild()) {
                            POUtil.getInstance().addApprovalMessageIdEntry(encData, messageId, approverID.toString(), repository.getPRLevelApprovers(requestId, approvalLevel));
                            notificationId = notifFactory.populateNotificationTable(null, ServiceDeskUtil.getInstance().getUserId(), subject, reason, "PRPendingApprovalNotification", messageId, email, null, null, null);
                        } else {
                            notificationId = notifFactory.populateNotificationTable(null, ServiceDeskUtil.getInstance().getUserId(), subject, reason, null, messageId, email, null, null, null);
                        }
                    }
                }
            }
        }

        DataObject purchaseDO = repository.getPRDataObject(requestId);
        Row purchaseRow = purchaseDO.getFirstRow("PurchaseRequest");

        Long statusId = null;
        String statusName = null;
        if (purchaseDO.containsTable("request_status")) {
            Row statusRow = purchaseDO.getFirstRow("request_status");
            statusId = (Long) statusRow.get("STATUSID");
            statusName = (String) statusRow.get("STATUSNAME");
        }

        PRHistory history = new PRHistory();
        history.columnName = "STATUSID";
        history.previousValue = statusId;

        // The status is written only when it differs from the current one. An unknown status name
        // leaves STATUSID unchanged but is still recorded in history with a null new value.
        if (!(status.equals(statusName))) {
            Long statID =repository.getStatusID(status);
            if (statID != null) {
                history.currentValue = statID;
                purchaseRow.set("STATUSID", statID);
            }
        }

        if (status.equals("Pending Approval")) {
            logger.log(Level.INFO, "Resetting the PURCHASEORDER.ISOVERDUENOTIFIED for PO Status Change");
            purchaseRow.set("ISOVERDUENOTIFIED", Boolean.FALSE);
        }
        // The level status and notify time are updated through separate queries before the request
        // row itself is saved.
        updateLevelStatus(requestId, approvalLevel, "In Process"); //in process
        updateLastNotifyDate(requestId, approvalLevel);

        purchaseDO.updateRow(purchaseRow);
        DataObject dObj = repository.update(purchaseDO);

        // A history record is written only when the status name changed. Its owner is the form's
        // approver, or the session user when that is null.
        if (!(status.equals(statusName))) {
            history.operation = "U";
            List prhistory = new ArrayList(1);
            prhistory.add(history);
            updateHistoryInformation(requestId, formObj.getApproverId(), notificationId, prhistory, reason);
        }
        return dObj;
    }

    /**
     * Only users with the SDAdmin role may change template states. Enabling runs before disabling,
     * so a type named in both arrays ends up disabled. Any update error is logged and ignored.
     */
    public void updateNotificationTemplateStatus(String[] enabledTemplates, String[] disabledTemplates) throws Exception {
        if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
            throw new Exception(new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.purchase.po.nopermission"));
        }
        try {
            UpdateQuery update = new UpdateQueryImpl("NotificationContent");
            update.setUpdateColumn("ISENABLED", Boolean.TRUE);
            update.setCriteria(new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), enabledTemplates, 8));
            this.repository.update(update);

            update = new UpdateQueryImpl("NotificationContent");
            update.setUpdateColumn("ISENABLED", Boolean.FALSE);
            update.setCriteria(new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), disabledTemplates, 8));
            this.repository.update(update);
        } catch (Exception e) {
            logger.log(Level.INFO, "Error ignored while updating notification templates status : " + e.getMessage());
        }
    }

    /**
     * Records one purchase order event, stamped with the session user and the current time. A
     * POHistory row is written even when the values show no difference, just with no diff rows.
     */
    public void addEventToPOHistory(Long poId, Long notificationId, String comments, String relativeColumn, String relColValue, String columnName, Object currValue, Object prevValue, String operation)
            throws Exception {
        Vector historyDiff = new Vector();
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        Long eventOccurredTime = new Long(System.currentTimeMillis());
        addToHistoryIfApplicable(historyDiff, relativeColumn, relColValue, columnName, currValue, prevValue, operation);
        updateHistoryInformation(poId, userId, notificationId, historyDiff, eventOccurredTime, comments);
    }

    /**
     * Adds a POHistory diff only when the values differ after trimming their string forms. For
     * example, "5 " against "5" is no change, while null against "" counts as a change but is
     * stored with both values null.
     */
    public void addToHistoryIfApplicable(Vector historyobjs, String relativeColumn, String relColValue, String columnName, Object currValue, Object prevValue, String operation) {
        boolean hasDiff = false;
        if ((currValue == null && prevValue != null) || (currValue != null && prevValue == null)) {
            hasDiff = true;
        } else if (currValue != null && prevValue != null && !(currValue.toString().trim().equals(prevValue.toString().trim()))) {
            hasDiff = true;
        }
        if (hasDiff) {
            POHistory history = new POHistory();
            history.relativeColumn = relativeColumn;
            history.relativeColumnValue = relColValue;
            history.columnName = columnName;
            history.prev_value = (prevValue != null && !prevValue.toString().trim().equals("")) ? prevValue.toString() : null;
            history.current_value = (currValue != null && !currValue.toString().trim().equals("")) ? currValue.toString() : null;
            history.operation = operation;
            historyobjs.add(history);
        }
    }

    /**
     * Writes one POHistory row and a POHistoryDiff row per entry, all added in one repository
     * call. Blank values are stored as null, and relative columns are only set when the entry
     * names one.
     */
    public void updateHistoryInformation(Long poID, Long modifiedBy, Long notificationID, Vector historyobjs, Long time, String reason) throws Exception {
        DataObject dObj = repository.createNewEmptyDataObject();

        Row pohistory = new Row("POHistory");
        pohistory.set("PURCHASEORDERID", poID);
        pohistory.set("OPERATIONOWNERID", modifiedBy);
        pohistory.set("OPERATIONTIME", time);
        pohistory.set("NOTIFICATIONID", notificationID);
        pohistory.set("COMMENTS", reason);
        dObj.addRow(pohistory);

        if (historyobjs != null) {
            int size = historyobjs.size();
            POHistory poh = null;
            for (int i = 0; i < size; i++) {
                poh = (POHistory) historyobjs.get(i);
                Row pohistorydiff = new Row("POHistoryDiff");
                pohistorydiff.set("HISTORYID", pohistory.get("HISTORYID"));
                pohistorydiff.set("COLUMNNAME", poh.columnName);
                pohistorydiff.set("PREV_VALUE", (poh.prev_value != null && !poh.prev_value.toString().trim().equals("")) ? poh.prev_value.toString() : null);
                pohistorydiff.set("CURRENT_VALUE", (poh.current_value != null && !poh.current_value.toString().trim().equals("")) ? poh.current_value.toString() : null);
                pohistorydiff.set("OPERATION", poh.operation);
                if (poh.relativeColumn != null) {
                    pohistorydiff.set("RELATIVECOLUMN", poh.relativeColumn);
                    pohistorydiff.set("RELATIVECOLUMN_VALUE", poh.relativeColumnValue);
                }
                dObj.addRow(pohistorydiff);
            }
        }
        repository.add(dObj);
    }

    /**
     * Each map key except "Contact" is parsed as a request id, and its approver string is stored
     * as an APPROVALREMINDER history entry. The owner id is fixed at 1 and the comment is empty,
     * and a non-numeric key raises NumberFormatException.
     */
    public void addApprRemindHistoryforPR(HashMap map) throws Exception {
        Iterator entries = map.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry entry = (Map.Entry) entries.next();
            String key = entry.getKey().toString();
            if (!(key.equals("Contact"))) {
                String approvers = (String) entry.getValue();
                List histories = new ArrayList();
                PRHistory historyObj = new PRHistory();
                historyObj.columnName = "APPROVALREMINDER";
                historyObj.currentValue = approvers;
                historyObj.operation = "U";
                histories.add(historyObj);
                updateHistoryInformation(Long.valueOf(key), Long.valueOf(1L), null, histories, "");
            }
        }
    }
}
