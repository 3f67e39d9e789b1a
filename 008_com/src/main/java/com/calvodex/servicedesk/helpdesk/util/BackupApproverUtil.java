/*
 * Manages backup approvers for purchase approvals: it works out who counts as an approver, finds
 * backup configurations stored in BackupApproverDetails, re-sends a user's pending purchase order
 * and purchase request approvals, and mails notices built from notification templates. The
 * approver id list is cached through CacheUtil and read by isApprover, which showConfigPage uses
 * for non-admin users. Pending approvals flow through moveApprovalToBackupUser, which is called
 * for each due configuration from movePendingApprovals, at once from movePendingIfRequired, or
 * when a configuration is cancelled. The IS_PENDING_MOVED flag on a configuration row records that
 * its move has happened. Template placeholders are filled by two private replace helpers before
 * NotificationFactory sends the mail.
 */
package com.calvodex.servicedesk.helpdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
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
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.AEApprovalReminderUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.purchase.core.PurchaseFactory;
import com.calvodex.servicedesk.purchase.form.PurchaseApprovalForm;
import com.calvodex.servicedesk.purchase.repository.PurchaseRepository;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import org.json.JSONObject;

public class BackupApproverUtil 
{
	/**
	 * Holds the instance handed out by getInstance; it may be a class supplied through
	 * ServiceDeskUtil rather than this class.
	 */
	private static BackupApproverUtil backupApprUtil=null;
	private static Logger logger = Logger.getLogger(BackupApproverUtil.class.getName());
	/**
	 * Tables the cached approver list is registered against when getAllApproversList stores it;
	 * filled once in the static block below.
	 */
	public static ArrayList<String> tablesForApproverCache=new ArrayList<String>();
	static
	{
		tablesForApproverCache.add("SDUser");
		tablesForApproverCache.add("POApproverDetails");
	}
        
        /**
         * @return 
         * @throws Exception 
         * Gets the Instance of BackupApproverUtil
         */
    public static BackupApproverUtil getInstance() throws Exception {
        // Resolution happens once: a class registered under BACKUP_APPR_UTIL is preferred, and a
        // plain BackupApproverUtil is created only when that lookup yields null; later calls
        // return the stored object.
        if (backupApprUtil == null) {
            backupApprUtil = (BackupApproverUtil) ServiceDeskUtil.getUtilClassInstance("BACKUP_APPR_UTIL",null);
            if (backupApprUtil == null) {
            	backupApprUtil = new BackupApproverUtil();
            }
        }
        return backupApprUtil;
    }	
	/**
	 * Returns the active approver ids from the ALL_APPROVERS_LIST cache entry, and queries through
	 * getApproversList only when that entry is absent; the fresh list is then cached against
	 * tablesForApproverCache.
	 */
	public ArrayList getAllApproversList() throws Exception
	{
		ArrayList approversList=(ArrayList)CacheUtil.getFromCache("ALL_APPROVERS_LIST");
		if (approversList==null)
		{
			approversList = getApproversList();
			CacheUtil.addToCache("ALL_APPROVERS_LIST", approversList, tablesForApproverCache);	
		}				
		return approversList;
	}
	/**
	 * Joins POApproverDetails to SDUser on APPROVER = USERID, keeps rows whose user STATUS is
	 * ACTIVE and whose APPROVERSTATUS is true, and returns the APPROVER ids in row order; an id
	 * appears once per matching row, and no match gives an empty list.
	 */
	public ArrayList getApproversList() throws Exception
	{
		ArrayList approversList = new ArrayList();
			SelectQuery sq = new SelectQueryImpl(Table.getTable("POApproverDetails"));
			Join joinWithSDUsers=new Join("POApproverDetails","SDUser",new String[]{"APPROVER"},new String[]{"USERID"},2);
			sq.addJoin(joinWithSDUsers);

			sq.addSelectColumn(Column.getColumn("POApproverDetails", "*"));
			Criteria activerUserCri =new Criteria(Column.getColumn("SDUser","STATUS"),"ACTIVE",0,false);
			activerUserCri=activerUserCri.and(new Criteria(Column.getColumn("POApproverDetails","APPROVERSTATUS"),true,0,false));
			sq.setCriteria(activerUserCri);
			DataObject purchaseApproversDO = ResourcesUtil.getInstance().get(sq);
			Iterator purchaseApprIter = purchaseApproversDO.getRows("POApproverDetails");

			while(purchaseApprIter.hasNext())
			{
				Row row = (Row)purchaseApprIter.next();
				approversList.add((Long)row.get("APPROVER"));
			}
		return approversList;
	}	
	
        /**
         * @param from
         * @param to
         * @param userId
         * @param backupApproverId
         * @param configId
         * @return
         * @throws Exception 
         */
    public DataObject getBackupApproverDO(Long from, Long to, Long userId, Long backupApproverId, Long configId) throws Exception {
        // Collects backup configuration rows that involve the given users within the given period:
        // rows where userId is the approver or the backup, or where backupApproverId is itself the
        // approver.
        SelectQuery sq = new SelectQueryImpl(Table.getTable("BackupApproverDetails"));
        Criteria userCri = new Criteria(Column.getColumn("BackupApproverDetails", "USER_ID"), userId, 0);
        userCri = userCri.or(new Criteria(Column.getColumn("BackupApproverDetails", "USER_ID"), backupApproverId, 0));
        userCri = userCri.or(new Criteria(Column.getColumn("BackupApproverDetails", "BACKUP_APPROVERID"), userId, 0));

        // Three date tests are built: one checks FROM_DATE and TO_DATE against from, one checks
        // both against to, and one checks FROM_DATE against from and TO_DATE against to; a row has
        // to pass only one of them.
        Criteria fromCri = new Criteria(Column.getColumn("BackupApproverDetails", "FROM_DATE"), from, 6);
        fromCri = fromCri.and(new Criteria(Column.getColumn("BackupApproverDetails", "TO_DATE"), from, 4));
        Criteria toCri = new Criteria(Column.getColumn("BackupApproverDetails", "FROM_DATE"), to, 6);
        toCri = toCri.and(new Criteria(Column.getColumn("BackupApproverDetails", "TO_DATE"), to, 4));
        Criteria fromToCri = new Criteria(Column.getColumn("BackupApproverDetails", "FROM_DATE"), from, 4);
        fromToCri = fromToCri.and(new Criteria(Column.getColumn("BackupApproverDetails", "TO_DATE"), to, 6));

        // When configId is given, a BACKUP_CONFIG_ID condition against it is added; with null the
        // condition is left out and every stored configuration is considered.
        if (configId != null) {
            userCri = userCri.and(new Criteria(Column.getColumn("BackupApproverDetails", "BACKUP_CONFIG_ID"), configId, 1));
        }

        // The date tests are or-ed together and then and-ed onto the user conditions, so a row
        // must match both a user test and a date test.
        userCri = userCri.and(fromCri.or(toCri).or(fromToCri));

        sq.setCriteria(userCri);
        sq.addSelectColumn(Column.getColumn("BackupApproverDetails", "*"));
        return ResourcesUtil.getInstance().get(sq);
    }
        
        /**
         * To check if any user is a approver or not
         * @param userID
         * @return
         * @throws Exception 
         */
        public boolean isApprover(Long userID) throws Exception {
        // The check reads the cached list, so a newly added approver is seen only once that cache
        // entry is rebuilt; a null list makes every user count as an approver.
        ArrayList approversList=getAllApproversList();
        if (approversList!=null && !approversList.contains(userID))
        {
                return false;
        }
        return true;
        }
        /**
         * Returns the backup user if the approver set in one
         * @param userid
         * @return
         * @throws Exception 
         */
        public Long getBackupApproverID(Long userid) throws Exception {
        // Looks for a BackupApproverDetails row of userid whose FROM_DATE and TO_DATE pass the
        // comparisons against the current time; when several rows match, the first row of the
        // result decides, and with none the method returns null.
        Long backupUserId = null;
        Long time = System.currentTimeMillis();
        SelectQuery sq = new SelectQueryImpl(Table.getTable("BackupApproverDetails"));
        Criteria cri = new Criteria(Column.getColumn("BackupApproverDetails", "USER_ID"), userid, 0);
        cri = cri.and(new Criteria(Column.getColumn("BackupApproverDetails", "FROM_DATE"), time, 6));
        cri = cri.and(new Criteria(Column.getColumn("BackupApproverDetails", "TO_DATE"), time, 4));
        sq.setCriteria(cri);
        sq.addSelectColumn(Column.getColumn("BackupApproverDetails", "*"));
        DataObject dob = DataAccessUtil.getInstance().get(sq);
        if (!dob.isEmpty()) {
            Row backupUserRow = dob.getFirstRow("BackupApproverDetails");
            backupUserId = (Long) backupUserRow.get("BACKUP_APPROVERID");
        }
        return backupUserId;
         }

        /**
         * Whether the backup approver configuration page is shown: always for admins, site admins
         * and co-ordinators, otherwise only when the user is an approver.
         * @param userID the user to check; the logged-in user when null
         * @return 
         * @throws java.lang.Exception 
         */
    public boolean showConfigPage(Long userID) throws Exception {
        // The role checks below look at the logged-in user whatever userID holds, so an admin
        // checking for another user still gets true; userID matters only in the approver check.
        if (userID == null) {
            userID = ServiceDeskUtil.getInstance().getUserId();
        }
        if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin") || ServiceDeskUtil.getInstance().isUserContainsRole("SDCo-ordinator")) {
            return true;
        } else {
            return isApprover(userID);
        }
    }
        
     /**
       * It will check the pending approvals movement list for the user
       * (when the current time in b/t from date & to date) and move it to the backup user    
       * @throws java.lang.Exception 
       */
    public void movePendingApprovals() throws Exception {
        // Selects configurations flagged MOVE_PENDING_APPROVALS whose IS_PENDING_MOVED is still
        // false and whose dates pass the checks against the current time, so a configuration is
        // processed by at most one completed run.
        Long time = System.currentTimeMillis();
        SelectQuery sq = new SelectQueryImpl(Table.getTable("BackupApproverDetails"));
        Criteria cri = new Criteria(Column.getColumn("BackupApproverDetails", "MOVE_PENDING_APPROVALS"), true, 0);
        cri = cri.and(new Criteria(Column.getColumn("BackupApproverDetails", "IS_PENDING_MOVED"), false, 0));
        cri = cri.and(new Criteria(Column.getColumn("BackupApproverDetails", "FROM_DATE"), time, 6));
        cri = cri.and(new Criteria(Column.getColumn("BackupApproverDetails", "TO_DATE"), time, 4));
        sq.setCriteria(cri);
        sq.addSelectColumn(Column.getColumn("BackupApproverDetails", "*"));
        DataObject dob = DataAccessUtil.getInstance().get(sq);
        if (!dob.isEmpty()) {
            Iterator iter = dob.getRows("BackupApproverDetails");
            while (iter.hasNext()) {
                Row row = (Row) iter.next();
                Long apprId = (Long) row.get("USER_ID");
                Long backupApprId = (Long) row.get("BACKUP_APPROVERID");
                // Each approver's approvals are moved before the row is flagged, but the flags are
                // written in one update after the loop; if a move throws, no row of this run is
                // flagged and all of them are selected again next time.
                moveApprovalToBackupUser(apprId);
                row.set("IS_PENDING_MOVED", true);
                dob.updateRow(row);
            }
            DataAccessUtil.getInstance().update(dob);
        }
    }
        
        /**
         * This method will move the approvals to the corresponding backup users
         * @param apprId
         * @throws java.lang.Exception 
         */
    public void moveApprovalToBackupUser(Long apprId) throws Exception {
        // to handle purchase order approvals
        DataObject poApprovals = new PurchaseRepository().getPendingPOApprovals(apprId);
        // Purchase order approvals pending with apprId are re-sent one at a time through
        // POUtil.sendTOApprove as the system user, with the approver's mail id, the approval level
        // and apprId; where each one ends up is decided inside that call.
        Iterator poIter = poApprovals.getRows("ApprovalDetails");
        while (poIter.hasNext()) {
            Row approvalRow = (Row) poIter.next();
            Row poLevelRow = poApprovals.getRow("Purchase_ApprovalLevel", approvalRow);
            // Approval rows with no linked Purchase_ApprovalLevel row are skipped.
            if (poLevelRow != null) {
                Long poID = (Long) poLevelRow.get("EntityID");
                String emailId = ServiceDeskUtil.getInstance().getUserEMailID(apprId);
                Row levelRow = poApprovals.getRow("ApprovalLevel", poLevelRow);
                // The level is read as an Integer and widened to Long for sendTOApprove, so level
                // 2 becomes 2L.
                Long approvalLevel = new Long(((Integer) levelRow.get("level")).intValue());
                POUtil.getInstance().sendTOApprove(poID, "Pending Approval", null, ServiceDeskUtil.getInstance().getSystemUser(), "", emailId, null, ServiceDeskUtil.getInstance().getScheme(), true, approvalLevel, "sendApprovalNotification", apprId);
            }
        }
        //To handle purchase request approvals
        DataObject purchaseApprovals = new PurchaseRepository().getPendingPurchaseApprovals(apprId);
        // Purchase request approvals go the same way, but each one is described by a
        // PurchaseApprovalForm and handed to the PurchaseRequest factory.
        Iterator purchaseIter = purchaseApprovals.getRows("PurchaseApprovalDetails");
        while (purchaseIter.hasNext()) {
            Row approvalRow = (Row) purchaseIter.next();
            Row poLevelRow = purchaseApprovals.getRow("PRLevelInfo", approvalRow);
            Long prID = (Long) poLevelRow.get("REQUESTID");
            Row levelRow = purchaseApprovals.getRow("joinLevelInfoToPR", poLevelRow);
            Long approvalLevel = (Long) levelRow.get("APPROVALLEVEL");
            PurchaseApprovalForm formObj = new PurchaseApprovalForm();
            formObj.setModule("sendApprovalNotification");
            formObj.setApprovalLevel(approvalLevel);
            formObj.setRequestId(prID);
            formObj.setEnableMailNotify(true);
            formObj.setMailIds(ServiceDeskUtil.getInstance().getUserEMailID(apprId));
            new PurchaseFactory("PurchaseRequest").sendApprovalNotification(formObj, "Pending Approval", apprId);
            // On service desk builds with approval reminders enabled, the reminder time for this
            // request and level is updated after the re-send.
            if(ServiceDeskUtil.getInstance().isServiceDeskBuild() && AEApprovalReminderUtil.getInstance().isApprovalReminderEnabled()){
            	   AEApprovalReminderUtil.getInstance().updatePurchaseApprovalRemindTime(formObj.getPurchaseRequestId(), formObj.getApprovalLevel(), "PurchaseRequest");
                }
        }

    }
        
        /**
         * When a backup configuration is cancelled, the approvals that were moved from the approver to
         * the backup user go back: the approver's pending approvals are sent again to whoever now
         * approves for the approver (the approver, once no backup stands for them).
         */
        public void movePendingApprovalsToAppropriateApprover(Long backupUserId, Long approverId) throws Exception{
            logger.log(Level.INFO, "Moving the pending approvals of {0} back from the backup user {1}", new Object[] {approverId, backupUserId});
            // Only approverId is passed on; backupUserId appears only in the log line above.
            getInstance().moveApprovalToBackupUser(approverId);
        }

        /**
         * Moves pending approvals at once when a backup configuration starts today or earlier, and
         * otherwise leaves them for movePendingApprovals; fromTime must not be null, because it is
         * unboxed in the comparison.
         */
        public void movePendingIfRequired(Long configId, Long approverId,Long fromTime) throws Exception{
        
        Calendar  today = new GregorianCalendar();
        // The cutoff is the last millisecond of the current day, 23:59:59.999, in the default time
        // zone; a configuration starting at 09:00 today passes, and one starting at 00:00 tomorrow
        // does not.
        today.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH),today.get(Calendar.DAY_OF_MONTH),23,59,59);
        today.set(Calendar.MILLISECOND, 999);
        Long todayEndInLong = today.getTime().getTime();
        
        if(fromTime <= todayEndInLong){
             getInstance().moveApprovalToBackupUser(approverId);
            // After the move, every row of configId is marked IS_PENDING_MOVED, so
            // movePendingApprovals will not move them a second time.
            UpdateQueryImpl uql = new UpdateQueryImpl("BackupApproverDetails");
            Criteria cri = new Criteria(Column.getColumn("BackupApproverDetails", "BACKUP_CONFIG_ID"), configId, 0);
            uql.setCriteria(cri);
            uql.setUpdateColumn("IS_PENDING_MOVED", Boolean.TRUE);
            ResourcesUtil.getInstance().update(uql);
        }
        
    }
        
        /**
         * Mails the approver and the backup approver named in backupUserInfo using the
         * BackupApproverConfig template, and only when that template is enabled; backupUserInfo
         * must carry user.id and backup_approver.id, while from.value, to.value and comments are
         * read only when the template uses them.
         */
        public void notifyUsersForBackupConfig(JSONObject backupUserInfo) throws Exception{
        DataObject dob = NotificationFactory.getInstance().getNotificationDetails("BackupApproverConfig");
        Row nRow = dob.getRow("NotificationContent");
        Boolean isEnabled = (Boolean)nRow.get("ISENABLED");
        if(isEnabled){
            Long approverId = backupUserInfo.getJSONObject("user").getLong("id");
            Long backupApproverId = backupUserInfo.getJSONObject("backup_approver").getLong("id");
            String email = null;
            Long userId = ServiceDeskUtil.getInstance().getUserId();
            // The logged-in user is not mailed about their own change: if they are the approver,
            // only the backup's address is used; blank addresses are dropped, and two addresses
            // are joined with a comma.
            if (!approverId.equals(userId)) 
            {
                String mailId = ServiceDeskUtil.getInstance().getUserEMailID(approverId);
                if (mailId != null && !"".equals(mailId.trim())) {
                 email = mailId;
                }
            }
            if (!backupApproverId.equals(userId)) 
            {
                String mailId = ServiceDeskUtil.getInstance().getUserEMailID(backupApproverId);
                if (mailId != null && !"".equals(mailId.trim())) {
                 email = email == null ? mailId : email + "," + mailId;
                }
            }
            // When both recipients were left out, no mail is sent.
            if (email == null) {
                return;
            }
            
            String subject = (String) nRow.get("SUBJECT");
            String description = (String) nRow.get("CONTENT");
            subject = replaceBackupConfigValues(subject,backupUserInfo);
            description = replaceBackupConfigValues(description,backupUserInfo);
            NotificationFactory.getInstance().sendMailNotification(email, subject, description, null,"text/html");
        }
        
    }
        
    /**
     * Fills the $FromDate, $ToDate, $Approver, $BackupApprover and $Comments placeholders from
     * backupUserInfo, looking a value up only when its placeholder appears; a null template gives
     * an empty string.
     */
    private String replaceBackupConfigValues(String message, JSONObject backupUserInfo) throws Exception {
        if(message==null)
            return "";
        String value =null;
        if(message.contains("$FromDate")){
            value = ServiceDeskUtil.getInstance().getDateAsString(backupUserInfo.getJSONObject("from").getLong("value"),"-");
            // The placeholder is escaped as \\$ because $ is a regex anchor, and quoteReplacement
            // keeps any $ or backslash in the value literal, since replaceAll would otherwise read
            // them as group references.
            message = message.replaceAll("\\$FromDate", Matcher.quoteReplacement(value));
        }
        if(message.contains("$ToDate")){
            value = ServiceDeskUtil.getInstance().getDateAsString(backupUserInfo.getJSONObject("to").getLong("value"),"-");
            message = message.replaceAll("\\$ToDate", Matcher.quoteReplacement(value));
        }
        // $Approver does not match inside $BackupApprover, where the $ is followed by Backup, so
        // these two replacements do not depend on their order.
        if(message.contains("$Approver")){
            value = ServiceDeskUtil.getInstance().getUserName(backupUserInfo.getJSONObject("user").getLong("id"));
            message = message.replaceAll("\\$Approver", Matcher.quoteReplacement(value));
        }
        if(message.contains("$BackupApprover")){
            value = ServiceDeskUtil.getInstance().getUserName(backupUserInfo.getJSONObject("backup_approver").getLong("id"));
            message = message.replaceAll("\\$BackupApprover", Matcher.quoteReplacement(value));
        }
        // Comments default to an empty string when the key is missing or JSON null, so $Comments
        // is then removed rather than left in the text.
        String comments = "";
        if(backupUserInfo.has("comments") && !backupUserInfo.isNull("comments")){
            comments=backupUserInfo.getString("comments");
        }
        if(message.contains("$Comments")){
            message = message.replaceAll("\\$Comments", Matcher.quoteReplacement(comments));
        }
        return message;
    }
    
    
    /**
     * This method is to notify the original approver, either when the backup approver took an
     * approval action or when an approval was sent to the backup approver
     * @param approverId
     * @param backupApproverId
     * @param module
     * @param id
     * @param forApprovalAction
     * @param action
     * @throws Exception 
     */
    public void notifyOriginalApprover(Long approverId,Long backupApproverId, String module, Long id,boolean forApprovalAction,boolean action) throws Exception {
        DataObject dob;
        
        // forApprovalAction picks the BackupApproverAction template and otherwise
        // ApprovalSendToBackupApprover; both templates go through the same enabled check and
        // placeholder filling.
        if(forApprovalAction){
            dob =  NotificationFactory.getInstance().getNotificationDetails("BackupApproverAction");
        }else{
            dob =  NotificationFactory.getInstance().getNotificationDetails("ApprovalSendToBackupApprover");
        }
        
      Row nRow = dob.getRow("NotificationContent");
      Boolean isEnabled = (Boolean)nRow.get("ISENABLED");
      if(isEnabled){
        String subject = (String) nRow.get("SUBJECT");
        String description = (String) nRow.get("CONTENT");
        subject = replaceBackupApprover(subject,backupApproverId,module,id,action);
        description = replaceBackupApprover(description,backupApproverId,module,id,action);
        // The mail goes only to the approver, and an approver without a usable address gets
        // nothing.
        String email = ServiceDeskUtil.getInstance().getUserEMailID(approverId);
        if (email == null || "".equals(email.trim())) {
            return;
        }
        // A send failure is not rethrown: it is printed and written to the system log under
        // Request/Approval with its cause, so the caller carries on.
        try {
          NotificationFactory.getInstance().sendMailNotification(email, subject, description, null,"text/html");
        } catch (Exception ex) {
          ex.printStackTrace();
          String failedMsg = "Failed to send notification to " + email + " for "+(forApprovalAction?"backup approver action taken":"approval send to backup approver") +" due to " + ex.getCause();
          ServiceDeskUtil.getInstance().populateSystemLog("Request", "Approval", "Failed to notify approver", failedMsg, 1, 1);
        }
      }
    }
    
    /**
     * Fills $BackupApprover, $ApprovalAction, $Link and $ModuleDetails for the mails to the
     * original approver; action true reads Approved and false reads Rejected, and a null template
     * gives an empty string.
     */
    private String replaceBackupApprover(String message,Long backupApproverId ,String module, Long id,boolean action) throws Exception {
        if (message == null) {
            return "";
        }
        String value = null;
        if (message.contains("$BackupApprover")) 
        {
            value = ServiceDeskUtil.getInstance().getUserName(backupApproverId);
            message = message.replaceAll("\\$BackupApprover", Matcher.quoteReplacement(value));
        }
        if (message.contains("$ApprovalAction")) 
        {
            if(action){
                value = "Approved";
            }else{
                value = "Rejected";
            }
            message = message.replaceAll("\\$ApprovalAction", Matcher.quoteReplacement(value));
        }
        if (message.contains("$Link")) {
            // The link is the scheme and web URL followed by a view path for each module: Request,
            // Change and PO open the item with id, and any other module, null included, points to
            // the purchase order list without the id.
            value = ServiceDeskUtil.getInstance().getScheme() + "://" + ServiceDeskUtil.getInstance().getSDWebUrl() + "";
            if ("Request".equals(module)) {
                value = value + "/WorkOrder.do?woMode=viewWO&woID=" + id;
            } else if ("Change".equals(module)) {
                value = value + "/ChangeDetails.do?CHANGEID=" + id;
            } else if ("PO".equals(module)) {
                value = value + "/PurchaseOrder.do?module=view&poID=" + id;
            } else {
                value = value + "/PurchaseOrderList.do";
            }
           			// If reading the HTML setting fails, the error is logged and the plain URL is
           			// used, so the mail still goes out.
           			try {
				if (ServiceDeskUtil.getInstance().isHtmlEnabledForNotification())  {
					value = "<a href='" + value + "'>" + value + "</a>";
				}
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Exception while fetching HTML email configuration.", e);
			}
            message = message.replaceAll("\\$Link", Matcher.quoteReplacement(value));
        }
        if (message.contains("$ModuleDetails")) 
        {
        // Labels come from the resource bundle for the backup approver's locale, and the result is
        // the label, a dash and the id; id 42 in the Change module gives the change id label
        // followed by -42.
        ResourceBundle bnd= ResourcesUtil.getInstance().getResourceBundle(ResourcesUtil.getInstance().getLocale(backupApproverId));
            if ("Request".equals(module)) {
                value = bnd.getString("sdp.requests.common.requestid");
            } else if ("Change".equals(module)) {
                value = bnd.getString("sdp.change.changeId");
            } else if ("PO".equals(module)) {
                value = bnd.getString("common.newpo");
            } else {
                value = bnd.getString("common.purchase.request");
            }
            value= value+"-"+id;
            message = message.replaceAll("\\$ModuleDetails", Matcher.quoteReplacement(value));
        }
        return message;
    }
    
    /**
     * Cleans up configurations in which any of userIds is the backup approver, comparing against
     * one captured current time so that both steps use the same instant.
     */
    public void updateBackupApprovalForDeletedUsers(Long[] userIds) throws Exception{
        Long currentTime = System.currentTimeMillis();
        Criteria userCriteria = new Criteria(Column.getColumn("BackupApproverDetails", "BACKUP_APPROVERID"), userIds, 8);
        Criteria deleteCri = new Criteria(Column.getColumn("BackupApproverDetails", "FROM_DATE"), currentTime, 4);
        // Rows whose FROM_DATE passes the first comparison with the current time are deleted; this
        // runs before the update, so the update sees only the rows that remain.
        ResourcesUtil.getInstance().delete(userCriteria.and(deleteCri));
        
        // Remaining rows whose FROM_DATE and TO_DATE pass the second pair of comparisons are kept,
        // but their TO_DATE is set to the current time, which ends them now.
        Criteria updateCri = new Criteria(Column.getColumn("BackupApproverDetails", "FROM_DATE"), currentTime, 7);
        updateCri =updateCri.and(new Criteria(Column.getColumn("BackupApproverDetails", "TO_DATE"), currentTime, 5));
        
        UpdateQuery uQuery = new UpdateQueryImpl("BackupApproverDetails");
        uQuery.setCriteria(userCriteria.and(updateCri));
        uQuery.setUpdateColumn("TO_DATE",currentTime);
        ResourcesUtil.getInstance().update(uQuery);
    }

}
