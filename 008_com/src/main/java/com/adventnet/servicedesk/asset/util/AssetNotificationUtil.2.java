package com.adventnet.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.reports.utils.AuditReportUtil;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Builds and mails the asset notifications (under-compliant software, audit changes) and keeps the
 * per-resource notification status rows in step with expiry dates.
 */
public class AssetNotificationUtil {

    private Logger logger = null;

    /**
     * Mails the under-licensed managed software found in the audits for this token, with the
     * workstations it was seen on. It returns quietly when the token is blank, no recipient
     * address is configured, or the token has no audits.
     */
    public void notifyUnderCompliantSoftware(final String auditToken) throws Exception {
        if (auditToken == null || "".equals(auditToken.trim())) {
            this.logger.log(Level.INFO, "Audit Token  is empty");
            return;
        }
        final String toAddress = this.fetchEmailIdsToNotify("Notify_SW_Under_Compliance");
        // The address lookup never returns null, only an empty string when there is no recipient,
        // so this check is enough.
        if ("".equals(toAddress)) {
            this.logger.log(Level.INFO, "Mail ID list is empty");
            return;
        }
        final ArrayList auditList = this.getAuditList(auditToken);
        if (auditList == null || auditList.size() == 0) {
            this.logger.log(Level.INFO, "auditID list is empty or NULL for Token ==> " + auditToken);
            return;
        }
        final SelectQuery sq = new SelectQueryImpl(Table.getTable("SwAuditHistory"));
        sq.addSelectColumn(Column.getColumn("SwAuditHistory", "SWAUDITID"));
        sq.addSelectColumn(Column.getColumn("SwAuditHistory", "AUDITID"));
        sq.addSelectColumn(Column.getColumn("SwAuditHistory", "SOFTWAREID"));
        sq.addSelectColumn(Column.getColumn("SwAuditHistory", "OPERATION"));
        // Restricts the query to the audit IDs collected for this token. It is ANDed with the
        // compliance and software-type filters below, and they are set on the query after all
        // joins are added.
        Criteria criteria = new Criteria(Column.getColumn("SwAuditHistory", "AUDITID"), auditList.toArray(), 8);
        final Criteria c0 = new Criteria(Column.getColumn("SwAuditHistory", "OPERATION"), Integer.valueOf(1), 0);
        criteria = criteria.and(c0);
        sq.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWAREID"));
        sq.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWARENAME"));
        String[] base = { "SOFTWAREID" };
        String[] derived = { "SOFTWAREID" };
        Join j0 = new Join("SwAuditHistory", "SoftwareList", base, derived, 1);
        sq.addJoin(j0);
        sq.addSelectColumn(Column.getColumn("SWComplianceType", "SWCOMPLIANCETYPEID"));
        sq.addSelectColumn(Column.getColumn("SWComplianceType", "COMPLIANCETYPE"));
        // This reuses base for both sides while it still holds SOFTWAREID, so it must stay before
        // base is reassigned below.
        final Join j2 = new Join("SoftwareList", "SWComplianceDetails", base, base, 1);
        sq.addJoin(j2);
        base = new String[] { "SWCOMPLIANCETYPEID" };
        derived = new String[] { "SWCOMPLIANCETYPEID" };
        final Join join2 = new Join("SWComplianceDetails", "SWComplianceType", base, derived, 1);
        sq.addJoin(join2);
        // This is a literal match on the stored compliance text; "Under Licensed" must match the
        // stored value exactly.
        final Criteria c2 = new Criteria(Column.getColumn("SWComplianceType", "COMPLIANCETYPE"), "Under Licensed", 0);
        criteria = criteria.and(c2);
        sq.addSelectColumn(Column.getColumn("SoftwareType", "SOFTWARETYPEID"));
        sq.addSelectColumn(Column.getColumn("SoftwareType", "SOFTWARETYPE"));
        base = new String[] { "SOFTWARETYPEID" };
        derived = new String[] { "SOFTWARETYPEID" };
        final Join j3 = new Join("SoftwareList", "SoftwareType", base, derived, 2);
        sq.addJoin(j3);
        // Same exact-text rule: only software whose type is stored as "Managed" is reported.
        final Criteria c3 = new Criteria(Column.getColumn("SoftwareType", "SOFTWARETYPE"), "Managed", 0);
        criteria = criteria.and(c3);
        sq.addSelectColumn(Column.getColumn("AuditHistory", "AUDITID"));
        sq.addSelectColumn(Column.getColumn("AuditHistory", "WORKSTATIONID"));
        base = new String[] { "AUDITID" };
        derived = new String[] { "AUDITID" };
        final Join j4 = new Join("SwAuditHistory", "AuditHistory", base, derived, 1);
        sq.addJoin(j4);
        sq.addSelectColumn(Column.getColumn("SystemInfo", "WORKSTATIONID"));
        sq.addSelectColumn(Column.getColumn("SystemInfo", "WORKSTATIONNAME"));
        sq.addSortColumn(new SortColumn(Column.getColumn("SystemInfo", "WORKSTATIONNAME"), false));
        base = new String[] { "WORKSTATIONID" };
        derived = new String[] { "WORKSTATIONID" };
        final Join j5 = new Join("AuditHistory", "SystemInfo", base, derived, 1);
        sq.addJoin(j5);
        sq.setCriteria(criteria);
        final DataObject dObject = DataAccessUtil.getInstance().get(sq);
        // No mail is sent when no under-licensed installation matched.
        if (!dObject.isEmpty()) {
            final String title = SDDataManager.getInstance().getProductName() + " Alert - Under Compliant Software Installations.";
            String description = "Dear Administrator, \n\n Following software installations were identified as under-compliant during the recent audit.";
            int count = 1;
            // The data object groups the joined rows. Each software row is followed through its
            // SwAuditHistory rows to AuditHistory and then to SystemInfo, so one software can list
            // many workstations.
            Iterator swRowsItr = dObject.getRows("SoftwareList");
            while (swRowsItr.hasNext()) {
                final Row swRow = (Row)swRowsItr.next();
                final Long swId = (Long)swRow.get("SOFTWAREID");
                final String swName = (String)swRow.get("SOFTWARENAME");
                description = description + "\n\n" + count + " " + swName + ": \n";
                String line = "";
                // The underline covers the header text. For count 1 and name "Java", the header "1
                // Java: " has 8 characters, and the underline has 4 + 4 = 8 '=' signs.
                for (int i = 0; i < swName.length(); ++i) {
                    line += "=";
                }
                line += "====";
                description = description + line + "\n";
                final Iterator swAuditHistoryItr = dObject.getRows("SwAuditHistory", swRow);
                // Workstation numbering restarts at 1 for each software entry.
                int wsCount = 1;
                while (swAuditHistoryItr.hasNext()) {
                    final Row swAuditHistoryRow = (Row)swAuditHistoryItr.next();
                    final Iterator auditHistoryItr = dObject.getRows("AuditHistory", swAuditHistoryRow);
                    while (auditHistoryItr.hasNext()) {
                        final Row auditHistoryRow = (Row)auditHistoryItr.next();
                        final Iterator wsItr = dObject.getRows("SystemInfo", auditHistoryRow);
                        while (wsItr.hasNext()) {
                            final Row wsRow = (Row)wsItr.next();
                            final String wsName = (String)wsRow.get("WORKSTATIONNAME");
                            description = description + "     " + wsCount + ". " + wsName + "\n";
                            ++wsCount;
                        }
                    }
                }
                ++count;
            }
            NotificationFactory.getInstance().sendMailNotification(toAddress, title, description);
        }
    }

    /**
     * Clears the notification flag for one kind of expiry, chosen by the notification name, on
     * resources whose date is set and passes the comparison with the current time.
     */
    public static void updateAssetNotifStatus(final String notificationName) throws Exception {
        final UpdateQuery uq = new UpdateQueryImpl("AssetNotificationsStatus");
        // The join to Resources lets the criteria test the expiry dates while the update touches
        // only AssetNotificationsStatus.
        uq.addJoin(new Join("AssetNotificationsStatus", "Resources", new String[] { "RESOURCEID" }, new String[] { "RESOURCEID" }, 2));
        Criteria cr = null;
        // This is in epoch milliseconds, the same scale as the stored expiry columns it is
        // compared with.
        final Long presentDate = System.currentTimeMillis();
        if ("Notify_Asset_Expiry".equals(notificationName)) {
            cr = new Criteria(Column.getColumn("Resources", "EXPIRYDATE"), null, 1);
            // Only rows whose flag is still true are touched, so running this again changes
            // nothing new.
            cr = cr.and(new Criteria(Column.getColumn("AssetNotificationsStatus", "ASSETEXPIRYNOTIFICATIONSTATUS"), Boolean.valueOf(true), 0));
            cr = cr.and(new Criteria(Column.getColumn("Resources", "EXPIRYDATE"), presentDate, 5));
            uq.setCriteria(cr);
            uq.setUpdateColumn("ASSETEXPIRYNOTIFICATIONSTATUS", false);
        }
        else if ("Notify_Asset_Warranty_Expiry".equals(notificationName)) {
            cr = new Criteria(Column.getColumn("Resources", "WARRANTYEXPIRY"), null, 1);
            cr = cr.and(new Criteria(Column.getColumn("AssetNotificationsStatus", "WARRANTYEXPIRYNOTIFICATIONSTATUS"), Boolean.valueOf(true), 0));
            cr = cr.and(new Criteria(Column.getColumn("Resources", "WARRANTYEXPIRY"), presentDate, 5));
            uq.setCriteria(cr);
            uq.setUpdateColumn("WARRANTYEXPIRYNOTIFICATIONSTATUS", false);
        }
        ResourcesUtil.getInstance().update(uq);
    }

    /**
     * Mails the audit-change report for this token as a PDF attachment. It has the same early
     * returns as the compliance mail.
     */
    public void notifyAuditChanges(final String auditToken) throws Exception {
        if (auditToken == null || "".equals(auditToken.trim())) {
            this.logger.log(Level.INFO, "Audit Token  is empty");
            return;
        }
        final String toAddress = this.fetchEmailIdsToNotify("Notify_Audit_Changes");
        if ("".equals(toAddress)) {
            this.logger.log(Level.INFO, "Mail ID list is empty");
            return;
        }
        final ArrayList auditList = this.getAuditList(auditToken);
        if (auditList == null || auditList.size() == 0) {
            this.logger.log(Level.INFO, "auditID list is empty or NULL for Token ==> " + auditToken);
            return;
        }
        final String pdfReport = this.generateReport(auditToken);
        final String title = SDDataManager.getInstance().getProductName() + " Alert - Inventory Audit Changes.";
        String description = null;
        if (pdfReport == null) {
            description = "Dear Administrator, \n\n No changes identified during the recent audit.";
        }
        else {
            description = "Dear Administrator, \n\n The Inventory changes identified during the recent audit is attached as pdf.";
        }
        // An attachment array is passed only when a report path exists.
        NotificationFactory.getInstance().sendMailNotification(toAddress, title, description, null, null, (pdfReport != null) ? new String[] { pdfReport } : null);
    }

    /**
     * Renders the by-workstation audit report for this token as a PDF under the root dir's temp
     * folder and returns the file path.
     */
    private String generateReport(final String auditToken) throws Exception {
        final Long reportId = (Long)DBUtilities.getInstance().getResultObject("CustomReport_Details", new Criteria(Column.getColumn("CustomReport_Details", "REPORT_NAME"), "sdp.folder.auditreport.byWS", 0, true), "REPORTID");
        final Long userId = ServiceDeskUtil.getInstance().getSystemUser();
        final String reportFormat = "PDF";
        final Properties prop = new Properties();
        prop.setProperty("user_id", userId + "");
        prop.setProperty("reportId", reportId + "");
        prop.setProperty("report_type", reportFormat);
        prop.setProperty("auditToken", auditToken);
        // The root dir is concatenated without a separator, so it must already end with one.
        String icon = SDDataManager.getInstance().getRootDir() + "custom";
        icon = icon + File.separator + "customimages" + File.separator + "CompanyLogo.gif";
        prop.setProperty("logo", icon);
        final String fpath = SDDataManager.getInstance().getRootDir() + "temp";
        // Only the last directory level is created; the root dir must exist.
        if (!new File(fpath).isDirectory()) {
            new File(fpath).mkdir();
        }
        String reportFile = null;
        // One UUID names both the graph image and the PDF, so runs that overlap do not overwrite
        // each other's files.
        final String randomFileName = UUID.randomUUID().toString();
        prop.setProperty("graph_path", fpath + File.separator + randomFileName + ".png");
        reportFile = fpath + File.separator + randomFileName + "." + reportFormat.toLowerCase();
        final AuditReportUtil autil = new AuditReportUtil(userId);
        final ByteArrayOutputStream byteArrayOutputStream = autil.generateCompiledReport(null, prop);
        ReportUtil.getInstance().writeStreamToFile(byteArrayOutputStream, reportFile);
        this.logger.log(Level.INFO, "output reportfile - {0}", reportFile);
        // The report properties are held per user and are cleared after each run.
        ReportUtil.getInstance().clearUserProperties(userId);
        return reportFile;
    }

    /**
     * Returns a comma-separated recipient list for the notification: active users' trimmed email
     * addresses first, then the free-form EMAILIDS text. It returns an empty string when there are
     * none. Addresses in both sources are not deduplicated.
     */
    private String fetchEmailIdsToNotify(final String notificationName) throws RemoteException, DataAccessException, Exception {
        String emailIds = "";
        final SelectQuery sq = new SelectQueryImpl(Table.getTable("NotificationContent"));
        final String[] columns = { "ESCALATETOID" };
        sq.addJoin(new Join("NotificationContent", "EscalateToN", columns, columns, 1));
        final String[] sduserUserid = { "USERID" };
        final String[] escalatetonUserid = { "USERID" };
        sq.addJoin(new Join("EscalateToN", "SDUser", escalatetonUserid, sduserUserid, 1));
        final String[] aaauserUserid = { "USER_ID" };
        sq.addJoin(new Join("SDUser", "AaaUser", sduserUserid, aaauserUserid, 1));
        final String[] aaausercontactinfoUserid = { "USER_ID" };
        sq.addJoin(new Join("AaaUser", "AaaUserContactInfo", aaauserUserid, aaausercontactinfoUserid, 1));
        final String[] contactinfo_id = { "CONTACTINFO_ID" };
        sq.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", contactinfo_id, contactinfo_id, 1));
        final Criteria criteria = new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), notificationName, 0);
        sq.setCriteria(criteria);
        sq.addSelectColumn(Column.getColumn("AaaUserContactInfo", "*"));
        sq.addSelectColumn(Column.getColumn("AaaContactInfo", "*"));
        sq.addSelectColumn(Column.getColumn("NotificationContent", "*"));
        sq.addSelectColumn(Column.getColumn("SDUser", "STATUS"));
        sq.addSelectColumn(Column.getColumn("SDUser", "USERID"));
        DataObject technicianContactInfoDO = DataAccessUtil.getInstance().get(sq);
        // Filters the fetched rows in memory: the user must have ACTIVE status and also satisfy
        // the MDH user criteria.
        Criteria activeUsersCriteria = new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", 0);
        activeUsersCriteria = activeUsersCriteria.and(MDHSettings.getInstance().getUserCriteria("SDUser"));
        final StringBuffer emailsBuff = new StringBuffer();
        if (technicianContactInfoDO.containsTable("SDUser")) {
            Iterator activeSdUserRows = technicianContactInfoDO.getRows("SDUser", activeUsersCriteria);
            while (activeSdUserRows.hasNext()) {
                final Row activeSdUserRow = (Row)activeSdUserRows.next();
                final Long userId = (Long)activeSdUserRow.get("USERID");
                // Each link in the user to contact-info to email chain may be missing; a missing
                // link skips that user instead of failing.
                if (userId != null && technicianContactInfoDO.containsTable("AaaUserContactInfo")) {
                    final Criteria aaaUserContactInfoCriteria = new Criteria(Column.getColumn("AaaUserContactInfo", "USER_ID"), userId, 0);
                    final Row aaaUserContactInfoRow = technicianContactInfoDO.getRow("AaaUserContactInfo", aaaUserContactInfoCriteria);
                    if (aaaUserContactInfoRow != null) {
                        final Long aaaUserContactInfoID = (Long)aaaUserContactInfoRow.get("CONTACTINFO_ID");
                        if (aaaUserContactInfoID != null && technicianContactInfoDO.containsTable("AaaContactInfo")) {
                            final Criteria aaaContactInfoCriteria = new Criteria(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"), aaaUserContactInfoID, 0);
                            final Row aaaContactInfoRow = technicianContactInfoDO.getRow("AaaContactInfo", aaaContactInfoCriteria);
                            if (aaaContactInfoRow != null) {
                                String emailID = (String)aaaContactInfoRow.get("EMAILID");
                                if (emailID != null) {
                                    emailID = emailID.trim();
                                    // Blank addresses are dropped, and each kept one is followed
                                    // by a comma.
                                    if (!"".equals(emailID)) {
                                        emailsBuff.append(emailID);
                                        emailsBuff.append(",");
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        if (technicianContactInfoDO.containsTable("NotificationContent")) {
            final Row row = technicianContactInfoDO.getFirstRow("NotificationContent");
            // Only the first NotificationContent row's EMAILIDS is used, appended as stored.
            if (row.get("EMAILIDS") != null) {
                emailsBuff.append((String)row.get("EMAILIDS"));
            }
        }
        emailIds = emailsBuff.toString();
        // Drops the trailing comma, for example "a@x,b@y," becomes "a@x,b@y". This applies when
        // EMAILIDS was absent or itself ended in a comma.
        if (emailIds.length() > 0 && emailIds.endsWith(",")) {
            emailIds = emailIds.substring(0, emailIds.length() - 1);
        }
        return emailIds;
    }

    /**
     * Creates missing AssetNotificationsStatus rows for resources whose expiry or warranty date
     * passes the comparison with now, and writes them in batches.
     */
    public void populateAssetNotificationsStatus() throws Exception {
        final Long presentDate = System.currentTimeMillis();
        final SelectQuery sq = new SelectQueryImpl(Table.getTable("Resources"));
        sq.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
        sq.addJoin(new Join("Resources", "AssetNotificationsStatus", new String[] { "RESOURCEID" }, new String[] { "RESOURCEID" }, 1));
        // The status RESOURCEID being null through the join marks resources that have no status
        // row yet, so existing rows are never added twice.
        Criteria cr = new Criteria(Column.getColumn("AssetNotificationsStatus", "RESOURCEID"), null, 0);
        Criteria cr2 = new Criteria(Column.getColumn("Resources", "EXPIRYDATE"), presentDate, 4);
        cr2 = cr2.or(new Criteria(Column.getColumn("Resources", "WARRANTYEXPIRY"), presentDate, 4));
        cr = cr.and(cr2);
        sq.setCriteria(cr);
        final DataObject dObj = DataAccessUtil.getInstance().get(sq);
        if (dObj == null || !dObj.containsTable("Resources")) {
            return;
        }
        final Iterator it = dObj.getRows("Resources");
        DataObject statusObject = DataAccessUtil.getInstance().constructDataObject();
        int rowCount = 0;
        while (it.hasNext()) {
            final Row row = (Row)it.next();
            final Long resId = (Long)row.get("RESOURCEID");
            final Row statusRow = new Row("AssetNotificationsStatus");
            statusRow.set("RESOURCEID", resId);
            statusObject.addRow(statusRow);
            // The flush fires when rowCount is already 500 before the increment, so each full
            // batch holds 501 rows. A fresh data object is started after each write.
            if (rowCount == 500) {
                DataAccessUtil.getInstance().add(statusObject);
                statusObject = DataAccessUtil.getInstance().constructDataObject();
                rowCount = 0;
            }
            else {
                ++rowCount;
            }
        }
        // This writes the last partial batch. A fresh object with no rows has no status table, so
        // nothing is written when the last flush already took every row.
        if (statusObject != null && statusObject.containsTable("AssetNotificationsStatus")) {
            DataAccessUtil.getInstance().add(statusObject);
        }
    }

}
