/*
 * Sends administrator and user mail alerts about software audits, asset and warranty expiry, asset
 * loans and owner changes, building each message from database queries or loan and asset JSON
 * records. A single shared instance holds a static table that collects audit ids per audit token.
 * The prohibited-software, under-compliant and audit-change mails read that table, so ids must be
 * added for a token before those methods run. Expiry mails read a NotificationContent row for
 * window, frequency and recipients, list matching resources page by page, send one technician
 * table and flag each resource in AssetNotificationsStatus. Loan and owner mails fill one HTML
 * table row per asset through populateData and record each sent message.
 */
package com.adventnet.servicedesk.asset.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.reports.utils.AuditReportUtil;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.rmi.RemoteException;
import java.util.Properties;
import java.util.UUID;
import com.adventnet.servicedesk.common.StringUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import java.text.DateFormat;
import java.util.Date;
import org.json.JSONArray;
import org.json.JSONObject;
import com.adventnet.ds.query.Range;
import java.text.SimpleDateFormat;
import java.util.LinkedList;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.asset.loan.util.AssetLoanUtil;
import com.calvodex.servicedesk.notification.plugin.NotificationActionInvoker;
import com.calvodex.servicedesk.notification.util.NotificationOperationHandler;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

/**
 * Instances are obtained only through getInstance, because the constructor is private; every
 * caller therefore shares the same bundle, logger and DBUtilities reference, and the static token
 * table.
 */
public class AssetNotificationUtil
{

    /**
     * Built once, when the shared instance is created, from the user id current at that moment;
     * later calls that translate template display names through it keep using that first user's
     * bundle.
     */
    SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
    private Logger logger = null;
    /**
     * Holds the one shared instance; it stays null until the first getInstance call succeeds, and
     * if construction throws, the next call tries again.
     */
    private static AssetNotificationUtil assetNotUtilObj = null;
    /**
     * Maps an audit token to an ArrayList of Long audit ids. It is created together with the
     * shared instance, so the token methods can rely on it being present whenever an instance
     * exists.
     */
    private static Hashtable assetNotHash = null;

    /**
     * Notification type names compared with NotificationContent.NOTIFICATIONTYPE. Several methods
     * use the same strings as literals instead of these constants, so renaming a value here alone
     * would split the two.
     */
    public static final String AUDIT_CHANGE_NOTIFICATION = "Notify_Audit_Changes";
    public static final String PROHIBITED_SOFTWARE_NOTIFICATION = "Notify_Prohibited_Software";
    public static final String SW_UNDER_COMPLIANCE_NOTIFICATION = "Notify_SW_Under_Compliance";
    public static final String ASSET_LEASE_EXPIRY_NOTIFICATION = "LoanExpiryNotification";
    public static final String ASSET_EXPIRY_NOTIFICATION = "Notify_Asset_Expiry";
    public static final String ASSET_WARRANTY_EXPIRY_NOTIFICATION = "Notify_Asset_Warranty_Expiry";
    public static final String WARN_PROHIBITED_SW_TO_USERS_NOTIFICATION = "notifyProhibitedSWToUsers";

    /**
     * Type names for the owner and loan mails; each is also written as the notification type when
     * a sent message is recorded.
     */
    public static final String ASSIGN_OWNER_NOTIFICATION = "AssignOwnerNotification";
    public static final String DE_ASSIGN_OWNER_NOTIFICATION = "DeAssignOwnerNotification";
    public static final String NEW_LOAN_NOTIFICATION = "NewLoanNotification";
    public static final String RETURN_ASSET_NOTIFICATION = "ReturnAssetNotification";
    public static final String EXTEND_LOAN_NOTIFICATION = "ExtendLoanNotification";

    /**
     * Accepted values for the notifyColumn argument of getExpiryDaysForNotificationType; they are
     * matched without regard to case and select the ESCALATEBEFORE, ESCALATEAFTER or FREQUENCY
     * column.
     */
    public static final String NOTIFY_BEFORE = "notifyBefore";
    public static final String NOTIFY_AFTER = "notifyAfter";
    public static final String NOTIFY_FREQUENCY = "notifyFrequency";

    /**
     * Set by init during construction; no other method in this class reads it, since calls go to
     * DBUtilities.getInstance directly.
     */
    private DBUtilities dbUtils;

    /**
     * The logger is created before init so that a later addition to init could log; any exception
     * from init aborts construction and leaves the shared instance unset.
     */
    private AssetNotificationUtil() throws Exception {
        logger = Logger.getLogger(AssetNotificationUtil.class.getName());
        init();
    }

    private void init() throws Exception {
        dbUtils = DBUtilities.getInstance();
    }

    /**
     * Synchronized so that two first calls cannot build two instances or two token tables. The
     * table is created only after the constructor returns, so a failed construction leaves both
     * fields null.
     */
    public synchronized static AssetNotificationUtil getInstance() throws Exception {
        if (assetNotUtilObj == null) {
            assetNotUtilObj = new AssetNotificationUtil();
            assetNotHash = new Hashtable();
        }
        return assetNotUtilObj;
    }

    /**
     * Blank or null tokens are ignored. A token with no list gets a new one, logged at INFO, but
     * the list is stored back only when auditId is non-null, so a null id for a new token leaves
     * no entry. Duplicates are kept: adding id 5 twice for one token yields the list [5, 5].
     */
    public void addAuditIdToList(String token, Long auditId) throws Exception {
        if (token != null && !("".equals(token.trim()))) {
            // The list in the table is changed in place when it exists; the put below then only
            // re-stores the same list object.
            ArrayList auditList = (ArrayList) assetNotHash.get(token);
            if (auditList == null) {
                logger.log(Level.INFO, "{0} not present in the Hash.", new Object[]{token});
                auditList = new ArrayList();
            }
            if (auditId != null) {
                auditList.add(auditId);
                assetNotHash.put(token, auditList);
            }
        }
    }

    /**
     * Returns the live list held in the table, not a copy, so callers that add to it change what
     * later calls see. A blank token or a token never added returns null, which every caller in
     * this class treats like an empty list and stops.
     */
    public ArrayList getAuditList(String token) throws Exception {
        ArrayList auditList = null;
        if (token != null && !("".equals(token.trim()))) {
            auditList = (ArrayList) assetNotHash.get(token);
        }
        return auditList;
    }

    /**
     * Removes the whole id list for the token; a later getAuditList for it returns null. Hashtable
     * rejects a null key with a NullPointerException.
     */
    public void removeAuditToken(String auditToken){
        assetNotHash.remove(auditToken);
    }

    /**
     * Returns the workstation ids, read from the WORKSTATIONID column of the grouped result, for
     * workstations touched by the given audit token that pass the audit-count condition set on the
     * group.
     */
    private ArrayList<Long> getDOForProhibitedSW(String auditToken) throws Exception {
        ArrayList<Long> toReturn = new ArrayList();
        SelectQuery sql = new SelectQueryImpl(Table.getTable("AuditHistory"));
        // The AUDITID count is renamed and aliased back to AUDITID under the AuditHistory table
        // alias, so the same column object can be referenced in the group condition below.
        Column col = Column.getColumn("AuditHistory", "AUDITID").count();
        col.setColumnName("AUDITID");
        col.setColumnAlias("AUDITID");
        col.setTableAlias("AuditHistory");
        sql.addSelectColumn(col);
        sql.addSelectColumn(Column.getColumn("AuditHistory", "WORKSTATIONID"));

        // The subquery lists WORKSTATIONID values of audit rows carrying this token; it is wrapped
        // as a derived column so the outer query can match workstations against it.
        SelectQuery subSql = new SelectQueryImpl(Table.getTable("AuditHistory"));
        Column subCol = Column.getColumn("AuditHistory", "WORKSTATIONID");
        subSql.addSelectColumn(subCol);
        Criteria subCri = new Criteria(Column.getColumn("AuditHistory", "AUDITTOKEN"), auditToken, 0);
        subSql.setCriteria(subCri);

        Column dc = new DerivedColumn("WORKSTATIONID", subSql);

        // Restricts the outer query to audit rows whose workstation appears in the token subquery,
        // so audits from other tokens are counted only for workstations the token touched.
        Criteria cri = new Criteria(Column.getColumn("AuditHistory", "WORKSTATIONID"), dc, 8);
        sql.setCriteria(cri);

        Column gbcCol = Column.getColumn("AuditHistory", "WORKSTATIONID");
        List list = new ArrayList();
        list.add(Column.getColumn("AuditHistory", "WORKSTATIONID"));
        // Groups by WORKSTATIONID and attaches a condition that compares the per-group audit count
        // with 1, so only groups that pass that test are returned.
        GroupByClause gbc = new GroupByClause(list, new Criteria(col, Integer.valueOf(1), 0));
        sql.setGroupByClause(gbc);

        // The SQL text is produced before updateHelpdeskCriteria is applied below, so the logged
        // statement is the query as built here.
        logger.log(Level.INFO, "The query for Prohibited SW : " + RelationalAPI.getInstance().getSelectSQL(sql));

        RelationalAPI relapi = RelationalAPI.getInstance();
        Connection conn = null;
        DataSet data = null;
        try {
            conn = relapi.getConnection();
            // The helpdesk criteria are added to the query on the connection path just before
            // execution.
            MDHSettings.getInstance().updateHelpdeskCriteria(sql);
            data = relapi.executeQuery(sql, conn);
            // Each row contributes its WORKSTATIONID cast to Long; the order follows the database
            // result, since no sort is set.
            while (data.next()) {
                toReturn.add((Long) data.getValue("WORKSTATIONID"));
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Problem while getting DO for prohibited software :");
            ex.printStackTrace();
        } finally {
            DBUtilities.closeQuietly(data);
            DBUtilities.closeQuietly(conn);
        }
        return toReturn;
    }

    /**
     * Adds, for each prohibited software found installed on the workstations returned by
     * getDOForProhibitedSW, a numbered list of workstation names to swMap, appending to lists
     * already present for the same software name, and returns the same map object it was given.
     */
    private HashMap<String, ArrayList<String>> getWSDetailsForProhibitedSW(String auditToken, HashMap<String, ArrayList<String>> swMap) throws Exception {

        ArrayList array = new ArrayList();
        // The empty list created above is replaced at once by the workstation ids of the token.
        array = getDOForProhibitedSW(auditToken);

        SelectQuery sql = new SelectQueryImpl(Table.getTable("SystemInfo"));
        sql.addSelectColumn(Column.getColumn("SoftwareInfo", "WORKSTATIONID"));
        sql.addSelectColumn(Column.getColumn("SoftwareInfo", "SOFTWAREINFOID"));
        sql.addSelectColumn(Column.getColumn("SoftwareInfo", "SOFTWAREID"));
        sql.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWAREID"));
        sql.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWARENAME"));
        sql.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWARETYPEID"));
        sql.addSelectColumn(Column.getColumn("SoftwareType", "SOFTWARETYPEID"));
        sql.addSelectColumn(Column.getColumn("SoftwareType", "SOFTWARETYPE"));
        sql.addSelectColumn(Column.getColumn("SystemInfo", "WORKSTATIONID"));
        sql.addSelectColumn(Column.getColumn("SystemInfo", "WORKSTATIONNAME"));

        String[] baseIDs = {"WORKSTATIONID"};
        String[] derivedIDs = {"WORKSTATIONID"};
        // The joins run SystemInfo to SoftwareInfo on WORKSTATIONID, SoftwareInfo to SoftwareList
        // on SOFTWAREID and SoftwareList to SoftwareType on SOFTWARETYPEID, so each row carries
        // workstation name, software name and software type together.
        Join swInfoJoin = new Join("SystemInfo", "SoftwareInfo", baseIDs, derivedIDs, 1);
        sql.addJoin(swInfoJoin);

        baseIDs = new String[]{"SOFTWAREID"};
        derivedIDs = new String[]{"SOFTWAREID"};
        Join swJoin = new Join("SoftwareInfo", "SoftwareList", baseIDs, derivedIDs, 1);
        sql.addJoin(swJoin);

        baseIDs = new String[]{"SOFTWARETYPEID"};
        derivedIDs = new String[]{"SOFTWARETYPEID"};
        Join swTypeJoin = new Join("SoftwareList", "SoftwareType", baseIDs, derivedIDs, 1);
        sql.addJoin(swTypeJoin);

        // Keeps only software whose type is named Prohibited and, by the second criterion, only
        // workstations from the token's id list.
        Criteria swCri = new Criteria(Column.getColumn("SoftwareType", "SOFTWARETYPE"), "Prohibited", 0);
        swCri = swCri.and(new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONID"), array.toArray(), 8));

        sql.setCriteria(swCri);

        DataObject dObj = DataAccessUtil.getInstance().get(sql);

        // All three of non-empty, SystemInfo and SoftwareList must hold, otherwise swMap is
        // returned unchanged.
        if (!dObj.isEmpty() && dObj.containsTable("SystemInfo") && dObj.containsTable("SoftwareList")) {
            Iterator iter = dObj.getRows("SoftwareList");
            while (iter.hasNext()) {
                ArrayList<String> wsArray = new ArrayList();
                Row sRow = (Row) iter.next();
                String swName = (String) sRow.get("SOFTWARENAME");
                // A software already listed from the audit history keeps its list, and new
                // workstation names are appended to it under the same key.
                if (swMap.containsKey(swName)) {
                    wsArray = swMap.get(swName);
                }

                // SoftwareInfo rows are taken through their relation to the current SoftwareList
                // row, then each one's SystemInfo row is found the same way.
                Iterator swInfoItr = dObj.getRows("SoftwareInfo", sRow);
                // Numbering continues after the existing entries: with ["1.WS-A", "2.WS-B"]
                // already stored, the first workstation added here is labelled "3." followed by
                // its name.
                int wsCount = wsArray.size() + 1;
                while (swInfoItr.hasNext()) {
                    Row swInfoRow = (Row) swInfoItr.next();
                    Row wsRow = dObj.getRow("SystemInfo", swInfoRow);
                    if (wsRow != null) {
                        String wsName = (String) wsRow.get("WORKSTATIONNAME");
                        wsArray.add(wsCount + "." + wsName);
                    }
                    // The counter advances even when no SystemInfo row is found, so a missing row
                    // leaves a gap in the numbering, for example "1.WS-A", "3.WS-C".
                    wsCount++;
                }
                swMap.put(swName, wsArray);
            }
        }

        return swMap;
    }

    /**
     * Appends one numbered section per software to description, in the iteration order of the
     * HashMap, and returns the extended text; an empty map returns description unchanged.
     */
    private String constructDescription(String description, HashMap<String, ArrayList<String>> swMap){
        int count = 1;
        for (Map.Entry<String, ArrayList<String>> entry : swMap.entrySet())
                {
                    String swName = entry.getKey();
                    ArrayList<String> wsNames = entry.getValue();

                    // Section headings take the form two newlines, the running number, a dot, the
                    // name and a colon, for example "2.Tool: ".
                    description += "\n\n"+count+"."+swName+": \n";
                    String line = "";
                    // The underline is four characters longer than the name: a name of 4 letters
                    // gets 8 equals signs.
                    for(int i = 0; i<swName.length();i++){
                        line+="=";
                    }
                    line = line+"====";

                    description += line+"\n";
                    for(String wsName: wsNames){
                        // Each workstation entry is indented by five spaces and already carries
                        // its own number prefix from the caller.
                        description += "     "+wsName +"\n";
                    }
                    count++;
                }

        return description;
    }

    /**
     * Mails the prohibited-software report for one audit token. It needs a non-blank token, a
     * non-empty recipient list and audit ids stored for the token; each missing piece logs at INFO
     * and returns without mail. Names come from software-audit rows and from installed software on
     * the token's workstations, merged by software name.
     */
    public void notifyProhibitedSoftware(String auditToken) throws Exception {
        HashMap<String, ArrayList<String>> swMap = new HashMap();
        ArrayList<String> wsArray = new ArrayList();

        if (auditToken != null && !("".equals(auditToken.trim()))) {
            // Recipients are read first, so with no configured addresses the audit queries are
            // skipped altogether.
            String toAddress = fetchEmailIdsToNotify(PROHIBITED_SOFTWARE_NOTIFICATION);
            if ("".equals(toAddress)) {
                logger.log(Level.INFO, "Mail ID list is empty");
                return;
            }
            // The audit ids must have been added through addAuditIdToList with the same token
            // before this call.
            ArrayList auditList = getAuditList(auditToken);
            if (auditList == null || auditList.size() == 0) {
                logger.log(Level.INFO, "auditID list is empty or NULL for Token ==> " + auditToken);
                return;
            }
            String title = SDDataManager.getInstance().getProductName()+" Alert - Prohibited Software Installations";
            // The description is plain text with newline breaks; the section list is appended to
            // it later by constructDescription.
            String description = "Dear Administrator, \n\n Following prohibited software installations were identified during the recent audit.";

            SelectQuery sq = new SelectQueryImpl(Table.getTable("SwAuditHistory"));
            sq.addSelectColumn(Column.getColumn("SwAuditHistory", "SWAUDITID"));
            sq.addSelectColumn(Column.getColumn("SwAuditHistory", "AUDITID"));
            sq.addSelectColumn(Column.getColumn("SwAuditHistory", "SOFTWAREID"));
            sq.addSelectColumn(Column.getColumn("SwAuditHistory", "OPERATION"));
            // Filters audit rows by OPERATION value 1 and by the stored audit ids of this token;
            // further conditions are added with and as the joins are built.
            Criteria c0 = new Criteria(Column.getColumn("SwAuditHistory", "OPERATION"), Integer.valueOf(1), 0);
            Criteria c1 = new Criteria(Column.getColumn("SwAuditHistory", "AUDITID"), auditList.toArray(), 8);
            c0 = c0.and(c1);

            sq.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWAREID"));
            sq.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWARENAME"));
            sq.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWARETYPEID"));

            String[] base = {"SOFTWAREID"};
            String[] derived = {"SOFTWAREID"};
            // The query walks SwAuditHistory to SoftwareList by SOFTWAREID, then to SoftwareType,
            // AuditHistory by AUDITID and SystemInfo by WORKSTATIONID, so each audit change can be
            // tied to a software name and a workstation name.
            Join j1 = new Join("SwAuditHistory", "SoftwareList", base, derived, 1);
            sq.addJoin(j1);

            sq.addSelectColumn(Column.getColumn("SoftwareType", "SOFTWARETYPEID"));
            sq.addSelectColumn(Column.getColumn("SoftwareType", "SOFTWARETYPE"));

            base = new String[]{"SOFTWARETYPEID"};
            derived = new String[]{"SOFTWARETYPEID"};
            Join j0 = new Join("SoftwareList", "SoftwareType", base, derived, 2);
            sq.addJoin(j0);
            // Only software whose type is named Prohibited is kept, on top of the operation and
            // audit id filters.
            Criteria c2 = new Criteria(Column.getColumn("SoftwareType", "SOFTWARETYPE"), "Prohibited", 0);
            c0 = c0.and(c2);

            sq.addSelectColumn(Column.getColumn("AuditHistory", "AUDITID"));
            sq.addSelectColumn(Column.getColumn("AuditHistory", "WORKSTATIONID"));

            base = new String[]{"AUDITID"};
            derived = new String[]{"AUDITID"};
            Join j2 = new Join("SwAuditHistory", "AuditHistory", base, derived, 1);
            sq.addJoin(j2);

            sq.addSelectColumn(Column.getColumn("SystemInfo", "WORKSTATIONID"));
            sq.addSelectColumn(Column.getColumn("SystemInfo", "WORKSTATIONNAME"));
            // Workstations are sorted on WORKSTATIONID rather than name, which sets the order of
            // the listed names within each software.
            sq.addSortColumn(new SortColumn(Column.getColumn("SystemInfo", "WORKSTATIONID"), false));

            base = new String[]{"WORKSTATIONID"};
            derived = new String[]{"WORKSTATIONID"};
            Join j3 = new Join("AuditHistory", "SystemInfo", base, derived, 1);
            sq.addJoin(j3);

            sq.setCriteria(c0);


            DataObject dObject = DataAccessUtil.getInstance().get(sq);
            if (!dObject.isEmpty()) {
                // Traverses software, then its audit rows, then the audit history rows reached
                // through join j2, then the workstation of each.
                Iterator swRowsItr = dObject.getRows("SoftwareList");
                while(swRowsItr.hasNext()){
                    Row swRow = (Row)swRowsItr.next();
                    String swName = (String)swRow.get("SOFTWARENAME");
                    Iterator swAuditRowsItr = dObject.getRows("SwAuditHistory", swRow);
                    // Numbering restarts at 1 for each software, so every section is numbered on
                    // its own.
                    int wsCount = 1;
                    while(swAuditRowsItr.hasNext()){
                        Row swAuditRow = (Row) swAuditRowsItr.next();
                        Iterator auditRowsItr = dObject.getRows("AuditHistory", swAuditRow, j2);
                        while (auditRowsItr.hasNext()){
                            Row auditRow = (Row)auditRowsItr.next();
                            Row wsRow = dObject.getRow("SystemInfo", auditRow);
                            if(wsRow != null){
                                String wsName = (String) wsRow.get("WORKSTATIONNAME");
                                wsArray.add(wsCount+"."+wsName);
                            }
                            // The counter advances for every audit row, including ones without a
                            // workstation row, which can leave gaps in the numbers.
                            wsCount++;
                        }
                    }
                    // A software with no resolved workstation is left out of the map, and the
                    // shared list is replaced only after it has been stored, so lists are never
                    // reused between software entries.
                    if(wsArray.size()>0){
                        swMap.put(swName, wsArray);
                        wsArray = new ArrayList();
                    }
                }
            }



            // Entries from installed-software data are merged into the same map; a software found
            // only there still gets its own section.
            swMap = getWSDetailsForProhibitedSW(auditToken,swMap);

            // No mail is sent when neither source found a prohibited installation.
            if(!swMap.isEmpty()){
                description = constructDescription(description, swMap);
                NotificationFactory.getInstance().sendMailNotification(toAddress, title, description);
            }
        } else {
            logger.log(Level.INFO, "Audit Token  is empty");
        }
    }



    /**
     * Mails the under-licensed managed software found by the audits of one token. The checks on
     * token, recipients and stored audit ids return early with an INFO log, as in the
     * prohibited-software mail, and no mail is sent when the query finds nothing.
     */
    public void notifyUnderCompliantSoftware(final String auditToken) throws Exception {
        if (auditToken == null || "".equals(auditToken.trim())) {
            this.logger.log(Level.INFO, "Audit Token  is empty");
            return;
        }
        final String toAddress = this.fetchEmailIdsToNotify("Notify_SW_Under_Compliance");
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
        // The audit id list of the token and the OPERATION value 1 together select the audit
        // changes considered.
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
        // The same SOFTWAREID array serves as both join columns, linking SoftwareList to
        // SWComplianceDetails by software id.
        final Join j2 = new Join("SoftwareList", "SWComplianceDetails", base, base, 1);
        sq.addJoin(j2);
        base = new String[] { "SWCOMPLIANCETYPEID" };
        derived = new String[] { "SWCOMPLIANCETYPEID" };
        final Join join2 = new Join("SWComplianceDetails", "SWComplianceType", base, derived, 1);
        sq.addJoin(join2);
        // A software must be under the Under Licensed compliance type and also of the Managed
        // software type to be listed.
        final Criteria c2 = new Criteria(Column.getColumn("SWComplianceType", "COMPLIANCETYPE"), "Under Licensed", 0);
        criteria = criteria.and(c2);
        sq.addSelectColumn(Column.getColumn("SoftwareType", "SOFTWARETYPEID"));
        sq.addSelectColumn(Column.getColumn("SoftwareType", "SOFTWARETYPE"));
        base = new String[] { "SOFTWARETYPEID" };
        derived = new String[] { "SOFTWARETYPEID" };
        final Join j3 = new Join("SoftwareList", "SoftwareType", base, derived, 2);
        sq.addJoin(j3);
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
        // Workstations are sorted by name, unlike the prohibited-software query, which sorts by
        // id.
        sq.addSortColumn(new SortColumn(Column.getColumn("SystemInfo", "WORKSTATIONNAME"), false));
        base = new String[] { "WORKSTATIONID" };
        derived = new String[] { "WORKSTATIONID" };
        final Join j5 = new Join("AuditHistory", "SystemInfo", base, derived, 1);
        sq.addJoin(j5);
        sq.setCriteria(criteria);
        final DataObject dObject = DataAccessUtil.getInstance().get(sq);
        if (!dObject.isEmpty()) {
            final String title = SDDataManager.getInstance().getProductName() + " Alert - Under Compliant Software Installations.";
            String description = "Dear Administrator, \n\n Following software installations were identified as under-compliant during the recent audit.";
            int count = 1;
            Iterator swRowsItr = dObject.getRows("SoftwareList");
            while (swRowsItr.hasNext()) {
                final Row swRow = (Row)swRowsItr.next();
                final Long swId = (Long)swRow.get("SOFTWAREID");
                final String swName = (String)swRow.get("SOFTWARENAME");
                // Headings here use a space instead of a dot after the number, for example "1
                // Tool: ".
                description = description + "\n\n" + count + " " + swName + ": \n";
                String line = "";
                for (int i = 0; i < swName.length(); ++i) {
                    line += "=";
                }
                line += "====";
                description = description + line + "\n";
                // Workstations are reached from each software through its audit rows and their
                // audit history rows, each row found through its relation in the data object.
                final Iterator swAuditHistoryItr = dObject.getRows("SwAuditHistory", swRow);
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
                            // The workstation number sits after the indentation with a dot and
                            // space, for example "     2. WS-B".
                            description = description + "     " + wsCount + ". " + wsName + "\n";
                            ++wsCount;
                        }
                    }
                }
                ++count;
            }
            // All sections are sent as one mail to the configured recipients.
            NotificationFactory.getInstance().sendMailNotification(toAddress, title, description);
        }
    }

    /**
     * Sets the expiry or warranty status flag back to false for resources whose flag is true and
     * whose date is set and compares as the criteria require with the current time, so the expiry
     * job can notify them again. Only the two expiry type names set a criteria and an update
     * column.
     */
    public static void updateAssetNotifStatus(final String notificationName) throws Exception {
        final UpdateQuery uq = new UpdateQueryImpl("AssetNotificationsStatus");
        // The join to Resources lets the criteria test EXPIRYDATE and WARRANTYEXPIRY while
        // updating the status table.
        uq.addJoin(new Join("AssetNotificationsStatus", "Resources", new String[] { "RESOURCEID" }, new String[] { "RESOURCEID" }, 2));
        Criteria cr = null;
        // The current time is taken once, so both date conditions compare with the same instant.
        final Long presentDate = System.currentTimeMillis();
        if ("Notify_Asset_Expiry".equals(notificationName)) {
            cr = new Criteria(Column.getColumn("Resources", "EXPIRYDATE"), null, 1);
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
        // The update is issued through ResourcesUtil whichever branch was taken.
        ResourcesUtil.getInstance().update(uq);
    }

    /**
     * Mails the inventory changes of one audit token as a PDF attachment. Like the other audit
     * mails it needs a non-blank token, recipients and stored audit ids, and returns early with an
     * INFO log without them.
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
        // The report is generated before the mail is built, so a report failure propagates out and
        // no mail is sent.
        final String pdfReport = this.generateReport(auditToken);
        final String title = SDDataManager.getInstance().getProductName() + " Alert - Inventory Audit Changes.";
        String description = null;
        if (pdfReport == null) {
            description = "Dear Administrator, \n\n No changes identified during the recent audit.";
        }
        else {
            description = "Dear Administrator, \n\n The Inventory changes identified during the recent audit is attached as pdf.";
        }
        // The attachment array is passed only when a report path exists; otherwise the attachment
        // argument is null.
        NotificationFactory.getInstance().sendMailNotification(toAddress, title, description, null, null, (pdfReport != null) ? new String[] { pdfReport } : null);
    }

    /**
     * Writes a PDF of the audit report filtered by the token into a temp folder under the root
     * directory and returns its path. The report id is looked up by report name, and the report
     * runs as the system user.
     */
    private String generateReport(final String auditToken) throws Exception {
        // The report id is found by matching REPORT_NAME against a fixed report key; the extra
        // true argument is passed through to the criteria.
        final Long reportId = (Long)DBUtilities.getInstance().getResultObject("CustomReport_Details", new Criteria(Column.getColumn("CustomReport_Details", "REPORT_NAME"), "sdp.folder.auditreport.byWS", 0, true), "REPORTID");
        final Long userId = ServiceDeskUtil.getInstance().getSystemUser();
        final String reportFormat = "PDF";
        final Properties prop = new Properties();
        prop.setProperty("user_id", userId + "");
        prop.setProperty("reportId", reportId + "");
        prop.setProperty("report_type", reportFormat);
        prop.setProperty("auditToken", auditToken);
        // The company logo path is passed to the report as the logo property.
        String icon = SDDataManager.getInstance().getRootDir() + "custom";
        icon = icon + File.separator + "customimages" + File.separator + "CompanyLogo.gif";
        prop.setProperty("logo", icon);
        final String fpath = SDDataManager.getInstance().getRootDir() + "temp";
        // The temp folder is created when it is not a directory; mkdir creates only the last
        // level, so the root directory must exist.
        if (!new File(fpath).isDirectory()) {
            new File(fpath).mkdir();
        }
        String reportFile = null;
        // One random UUID names both files: with UUID u, the chart goes to temp/u.png and the
        // report to temp/u.pdf, so parallel runs do not overwrite each other.
        final String randomFileName = UUID.randomUUID().toString();
        prop.setProperty("graph_path", fpath + File.separator + randomFileName + ".png");
        reportFile = fpath + File.separator + randomFileName + "." + reportFormat.toLowerCase();
        final AuditReportUtil autil = new AuditReportUtil(userId);
        // The report is built into memory first, then written to the file path by ReportUtil.
        final ByteArrayOutputStream byteArrayOutputStream = autil.generateCompiledReport(null, prop);
        ReportUtil.getInstance().writeStreamToFile(byteArrayOutputStream, reportFile);
        this.logger.log(Level.INFO, "output reportfile - {0}", reportFile);
        // The per-user report properties of the system user are cleared after writing, so the next
        // report run by that user starts clean.
        ReportUtil.getInstance().clearUserProperties(userId);
        return reportFile;
    }

    /**
     * Returns a comma-separated list of addresses for one notification type: the mail ids of the
     * listed technicians who pass the active-status and user criteria, followed by the free-text
     * EMAILIDS of the type's NotificationContent row. It returns an empty string when neither
     * source gives an address.
     */
    private String fetchEmailIdsToNotify(final String notificationName) throws RemoteException, DataAccessException, Exception {
        String emailIds = "";
        final SelectQuery sq = new SelectQueryImpl(Table.getTable("NotificationContent"));
        final String[] columns = { "ESCALATETOID" };
        // The join chain runs NotificationContent to EscalateToN to SDUser to AaaUser to
        // AaaUserContactInfo to AaaContactInfo, so each listed technician carries a contact mail
        // id.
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
        // The active filter and the user criteria from MDHSettings are applied to the fetched rows
        // in memory, not in the query.
        Criteria activeUsersCriteria = new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", 0);
        activeUsersCriteria = activeUsersCriteria.and(MDHSettings.getInstance().getUserCriteria("SDUser"));
        final StringBuffer emailsBuff = new StringBuffer();
        if (technicianContactInfoDO.containsTable("SDUser")) {
            Iterator activeSdUserRows = technicianContactInfoDO.getRows("SDUser", activeUsersCriteria);
            while (activeSdUserRows.hasNext()) {
                final Row activeSdUserRow = (Row)activeSdUserRows.next();
                final Long userId = (Long)activeSdUserRow.get("USERID");
                // Each step checks for a null id or a missing table before the next lookup, so a
                // user without contact data is skipped instead of failing.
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
                                    // Addresses are trimmed and blank ones skipped; each kept one
                                    // is followed by a comma.
                                    emailID = emailID.trim();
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
        // Only the first NotificationContent row's EMAILIDS is used, appended as it is after the
        // technician list.
        if (technicianContactInfoDO.containsTable("NotificationContent")) {
            final Row row = technicianContactInfoDO.getFirstRow("NotificationContent");
            if (row.get("EMAILIDS") != null) {
                emailsBuff.append((String)row.get("EMAILIDS"));
            }
        }
        emailIds = emailsBuff.toString();
        // A trailing comma is removed: technicians A and B with no EMAILIDS give "A,B," and return
        // "A,B".
        if (emailIds.length() > 0 && emailIds.endsWith(",")) {
            emailIds = emailIds.substring(0, emailIds.length() - 1);
        }
        return emailIds;
    }

    /**
     * Inserts a status row for each resource that has none yet and has an expiry or warranty date
     * that matches the criteria against the current time. New rows carry only RESOURCEID; the two
     * flags keep their column defaults.
     */
    public void populateAssetNotificationsStatus() throws Exception {
        final Long presentDate = System.currentTimeMillis();
        final SelectQuery sq = new SelectQueryImpl(Table.getTable("Resources"));
        sq.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
        sq.addJoin(new Join("Resources", "AssetNotificationsStatus", new String[] { "RESOURCEID" }, new String[] { "RESOURCEID" }, 1));
        // The join to AssetNotificationsStatus together with the null RESOURCEID condition picks
        // resources without a status row.
        Criteria cr = new Criteria(Column.getColumn("AssetNotificationsStatus", "RESOURCEID"), null, 0);
        Criteria cr2 = new Criteria(Column.getColumn("Resources", "EXPIRYDATE"), presentDate, 4);
        cr2 = cr2.or(new Criteria(Column.getColumn("Resources", "WARRANTYEXPIRY"), presentDate, 4));
        cr = cr.and(cr2);
        sq.setCriteria(cr);
        final DataObject dObj = DataAccessUtil.getInstance().get(sq);
        // A null or empty result returns without inserting.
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
            // The counter is checked before it is increased, so each full batch holds 501 rows:
            // the batch is written when the 501st row is added, then a new data object is started.
            if (rowCount == 500) {
                DataAccessUtil.getInstance().add(statusObject);
                statusObject = DataAccessUtil.getInstance().constructDataObject();
                rowCount = 0;
            }
            else {
                ++rowCount;
            }
        }
        // Rows left after the last full batch are written here; an empty data object holds no
        // status table and is skipped.
        if (statusObject != null && statusObject.containsTable("AssetNotificationsStatus")) {
            DataAccessUtil.getInstance().add(statusObject);
        }
    }


	/**
	 * Sends the asset or warranty expiry mails for notifType. Each listed owner can get a personal
	 * mail when notifyUser is true, and the technicians get one HTML table of all listed assets,
	 * after which each resource's status flag is set. Listing failures are logged and written to
	 * the error log, and then nothing is sent.
	 */
	public void checkAndSendNotification(String notifType, boolean notifyUser) throws Exception {
		
		logger.log(Level.INFO," inside checkAndSendNotification");
		ArrayList<String> fields = new ArrayList<String>();
		// assetData and table are templates whose $table and $field_name placeholders are filled
		// through replaceNotificationVariable.
		String assetData="<table style=\" border-collapse:collapse; \" width=\"70%\" border=\"1\" cellpadding=\"10\" cellspacing=\"0\" ><tbody>$table</tbody></table>";
		String table="<td style=\"text-align: Left; background:#f7f7f7;\"><span style=\"font-weight: bold;\">$field_name</span><br></td>";
		String populateData = "";
		ArrayList<HashMap<String, Object>> assetsList = null;

		// When listing throws, assetsList stays null and the size check below skips all sending.
		try {
			assetsList = getAssetListForNotification(notifType);
		} catch (Exception e) {
			logger.log(Level.SEVERE,"Exception while trying to get asset list for "+notifType,e);
			try{
				ServiceDeskUtil.getInstance().populateErrorLog("Asset",e.getMessage(),"");	
			}catch(Exception se){
				logger.log(Level.SEVERE,"Exception while trying to populateErrorLog, on failing to send notification "+notifType,se);
			}
		}
		
		if (assetsList != null && assetsList.size() > 0) {

			SelectQueryImpl sql=new SelectQueryImpl(Table.getTable("NotificationContent")); 
			sql.addJoin(new Join("NotificationContent","NotificationTemplate",new String[]{"NOTIFICATIONCONTENTID"},new String[]{"NOTIFICATIONCONTENTID"},1));
			sql.addJoin(new Join("NotificationTemplate","NotificationTemplateFields",new String[]{"TEMPLATEID"},new String[]{"TEMPLATEID"},1));   
			sql.addSelectColumn(Column.getColumn("NotificationTemplateFields","*"));
			sql.addSortColumn(new SortColumn(Column.getColumn("NotificationTemplateFields", "ORDER_BY"), true));
			// Only template fields marked ISSELECTED are used, sorted by ORDER_BY, so columns
			// appear in the configured order.
			Criteria cri=new Criteria(Column.getColumn("NotificationTemplateFields","ISSELECTED"),true,0);
			String mesgToUser = "";
			String subToUser = "";
			String concernedColumn = "";
			// Technician subject and content come from the notification configuration; the user
			// mail text is built from the fixed strings chosen below.
			String mesgToTechnician = NotificationFactory.getInstance().getNotificationConfigEntry(notifType,"CONTENT");
			String subToTechnician = NotificationFactory.getInstance().getNotificationConfigEntry(notifType,"SUBJECT");
			
			
			// Each expiry type sets its own user wording and limits the template query to that
			// notification type.
			if("Notify_Asset_Expiry".equals(notifType)){
				
				mesgToUser = "The asset ";
				subToUser = " expiry reminder";
				concernedColumn = "Expiry Date";
				cri=cri.and(new Criteria(Column.getColumn("NotificationContent","NOTIFICATIONTYPE"),"Notify_Asset_Expiry",0));
				
				
			}else if ("Notify_Asset_Warranty_Expiry".equals(notifType)){
				
				subToUser = " warranty expiry reminder";
				mesgToUser = "Warranty for the asset ";
				concernedColumn = "Warranty Expiry";
				cri=cri.and(new Criteria(Column.getColumn("NotificationContent","NOTIFICATIONTYPE"),"Notify_Asset_Warranty_Expiry",0));
				
			}
			
			try {
				
				sql.setCriteria(cri);
				DataObject dob=DataAccessUtil.getInstance().get(sql);

				// The header row is built from the selected fields, and the fields list records
				// their order for the data cells below.
				if(dob.containsTable("NotificationTemplateFields")){
					Iterator itr=dob.getRows("NotificationTemplateFields");
					
					while(itr.hasNext()){

						Row row=(Row)itr.next();
						String field=(String)row.get("FIELDNAME");
						String displayName = "";
						// Names of fields starting with udf_ are shown as stored; other names are
						// keys translated through the resource bundle.
						if(field.startsWith("udf_")){
							displayName = (String)row.get("DISPLAYNAME");
						}
						else{
							displayName = bnd.getString((String)row.get("DISPLAYNAME"));
						}
						fields.add(field);
						populateData+=StringUtil.getInstance().replaceNotificationVariable(table,displayName,"field_name");	
					}
					
					populateData = "<tr>"+populateData+"</tr>";
				}
				
				// The asset and contract links are built from the configured scheme and web URL;
				// the id is appended per row.
				String assetBaseURL = ServiceDeskUtil.getInstance().getScheme() + "://" + ServiceDeskUtil.getInstance().getSDWebUrl() + "/ViewWSDetails.do?wsId=";
				String contractBaseURL = ServiceDeskUtil.getInstance().getScheme() + "://" + ServiceDeskUtil.getInstance().getSDWebUrl() + "/ContractDef.do?contractMode=viewContract&contractID=";
				// Technician addresses are fetched once for the whole run; an empty result skips
				// both the table rows and the technician mail.
				String technicianMailIds = getInstance().fetchEmailIdsToNotify(notifType);
								
				for (int i=0; i<assetsList.size(); i++) {

					HashMap<String,Object> details=assetsList.get(i);
					logger.log(Level.INFO, "Resource Details "+details);
 					
					String resourceName = (String) details.get("resourceName");
					Long resourceId = (Long) details.get("resourceId");
					Long ciId = (Long) details.get("ciId");
					Long endTime = (Long) details.get("endTime");
					String userName = (String) details.get("userName");
					Long userId = (Long) details.get("RecipientID");
					String userMailId = (String) details.get("userMailId");
					// The date is formatted in the default locale's date style; endTime must be
					// non-null since it is unboxed for the Date.
					DateFormat dateFormat = DateFormat.getDateInstance();
					String leaseEndDate = dateFormat.format(new Date(endTime));
					
					try {
						// Owners without a mail id carry "-" from the listing and are skipped. A
						// failure in this personal mail is logged and recorded without stopping
						// the loop.
						if (notifyUser) {
							if (!"-".equals(userMailId)){								
								// The user name and asset name are HTML-encoded because the mail
								// is sent as text/html.
								String content = "Dear " + XSSEncoder.getInstance().encodeHTML(userName) + ",<br>&nbsp;&nbsp;&nbsp; &nbsp;&nbsp;&nbsp; &nbsp;&nbsp;&nbsp; " + mesgToUser + "<b>"+ XSSEncoder.getInstance().encodeHTML(resourceName) + "</b> expires on " + leaseEndDate+".This is just a reminder, kindly do not reply to this mail. <br>Regards<br>IT Department";
								String messageId = NotificationFactory.getInstance().sendMailNotification(userMailId, (resourceName + subToUser), content,null,"text/html");
								NotificationFactory.getInstance().populateNotificationTable(userId, null, (resourceName + subToUser), content, notifType,messageId,userMailId,null);							
							}
						}
					} catch (Exception e) {
						logger.log(Level.SEVERE, "Exception while trying to send "+notifType+" notification.", e);
						try{
							ServiceDeskUtil.getInstance().populateErrorLog("Asset",e.getMessage(),"");						
						}catch(Exception se){
							logger.log(Level.SEVERE,"Exception while trying to populateErrorLog on failing to send "+notifType+" notificatoin.",se);
						}
					}
						
					// A table row is added only when technicians will get the mail, and each row
					// holds one cell per selected field.
					if(!"".equals(technicianMailIds)){
						
						String userLandLineNumber = (String) details.get("userLandLineNumber");	 
						String userMobileNumber = (String) details.get("userMobileNumber");
						// The landline is shown unless it is "-", in which case the mobile number
						// is used, which may itself be "-".
						String contactNumber = (!"-".equals(userLandLineNumber)) ? userLandLineNumber : userMobileNumber;
						String siteName = (String) details.get("siteName");
						String deptName = (String) details.get("deptName");
						JSONArray contractDetails = new JSONArray();
						StringBuffer contract = new StringBuffer();
						// Contracts are listed as numbered links with their expiry date, for
						// example "1. <link> / 10 Jan 2025"; an asset without contracts shows "-".
						if(details.get("contractDetails") != null){
							contractDetails = (JSONArray) details.get("contractDetails");					
							int numOfContracts = contractDetails.length();
							for(int i1=0; i1<numOfContracts; i1+=1) {
								JSONObject contractTemp = contractDetails.getJSONObject(i1);
								String customContractID = contractTemp.get("contractCustomID").toString();
								String contractExpiryDate = contractTemp.get("contractExpiryDate").toString();
								Long contractID = contractTemp.getLong("contractID");
								String contractweburl = contractBaseURL + contractID;
								contract.append((i1 + 1) + ". <a href = \"" +contractweburl+ "\">"  + XSSEncoder.getInstance().encodeHTML(customContractID) + " </a> / " + contractExpiryDate);	
								// A horizontal rule separates contracts but is not added after the
								// last one.
								if(i1 < numOfContracts - 1) {
									contract.append("<hr>");
								}
							}
						}
						else {
							contract.append("-");
						}
							
						int count = i + 1;
						long currentTime = System.currentTimeMillis();
						Date dateTest = new Date(currentTime);
						Date datTest1 = new Date(endTime);
						// daysDiff is the value printDiff computes from now to the expiry time. 0
						// shows "Expiring today", 1 shows "Expiring tommorrow", and any other
						// value such as 5 shows "5 days".
						int daysDiff = AssetUtil.getInstance().printDiff(dateTest, datTest1,null,null);
						String status = "";
						
						if(daysDiff == 0){
							 status = "Expiring today";
						}
						else if(daysDiff == 1) {
							 status = "Expiring tommorrow";
						}
						else {
							 status = (daysDiff+" days");
						}
										
						String ciweburl = assetBaseURL + resourceId + "&"; 
						HashMap<String, String> field_map = new HashMap<String, String>();
						String leaseStartDate = null;
						
						// acquisition_date is formatted like the end date; a missing value shows
						// "-".
						if(details.get("acquisition_date") != null) {
							leaseStartDate = dateFormat.format(new Date((Long)details.get("acquisition_date")));
						}
						else {
							leaseStartDate = "-";
						}
						
						// Values in field_map take priority over the raw listing map for the same
						// field name.
						field_map.put("endTime", leaseEndDate);
						field_map.put("contract", contract.toString());
						field_map.put("status", status);
						field_map.put("resource_name", "<a href = \"" + ciweburl + "\">" + XSSEncoder.getInstance().encodeHTML(resourceName) + " </a>");
						field_map.put("acquisition_date", leaseStartDate);
						field_map.put("contactNumber", XSSEncoder.getInstance().encodeHTML(contactNumber));
						populateData = populateData + "<tr>";
						
						// Cells follow the header order. A field missing from both maps, or null
						// in the listing map, shows "-", and string values from the listing map
						// are HTML-encoded.
						for(String field : fields){
												
							if(field_map.containsKey(field)){															
								populateData+=StringUtil.getInstance().replaceNotificationVariable(table,field_map.get(field),"field_name");
							}
							else{
								
								if(details.containsKey(field)){							
																								
									if(details.get(field)!=null) {
										Object fieldValue = details.get(field);
										if(fieldValue instanceof String) {
											fieldValue = XSSEncoder.getInstance().encodeHTML((String) fieldValue);
										}
										populateData+=StringUtil.getInstance().replaceNotificationVariable(table,fieldValue,"field_name");	
									}
									else {
										populateData+=StringUtil.getInstance().replaceNotificationVariable(table,"-","field_name");
									}
									
								}
								else{
									populateData+=StringUtil.getInstance().replaceNotificationVariable(table,"-","field_name"); 
								}
							}				
						}
						populateData = populateData+"</tr>";
					}
					
				}
					
				// All rows, header included, replace the $table placeholder of the outer table.
				assetData=StringUtil.getInstance().replaceNotificationVariable(assetData, populateData,"table");
			

				if(!"".equals(technicianMailIds)){
				
							// The table replaces the "Expired Assets" variable in both subject and
							// content of the technician mail.
							subToTechnician = StringUtil.getInstance().replaceNotificationVariable(subToTechnician, assetData,"Expired Assets");
							mesgToTechnician = StringUtil.getInstance().replaceNotificationVariable(mesgToTechnician, assetData,"Expired Assets");
							
	
							try {
								
								String messageId = NotificationFactory.getInstance().sendMailNotification(technicianMailIds, subToTechnician, mesgToTechnician, null,"text/html");
								// Status flags are updated right after sendMailNotification
								// returns, before the message id is checked, so a null message id
								// still marks the resources as notified.
								modifyAssetNotificationStatus(assetsList,notifType);
								
								// Only a non-null message id is recorded in the notification
								// table.
								if (messageId != null) {
									NotificationFactory.getInstance().populateNotificationTable(null, null, subToTechnician, mesgToTechnician, notifType, messageId, technicianMailIds, null);	            	                            
								}
								
								else {
	                            	logger.log(Level.SEVERE,"Mail Box disabled for some mailIDs and so Message is not sent"+notifType);						
	            				}
						
							} catch (Exception e) {
								logger.log(Level.SEVERE,"Exception while trying to send "+notifType+" notify technicians",e);							
							}

					}
				
			} catch (Exception fe) {
				logger.log(Level.SEVERE,"Exception while fetching EmailIDs to notify "+notifType+" notification. ",fe);
			}
		}
	}

	/**
	 * Sets the given status column to true for the listed resources: existing status rows are
	 * updated, and resources without one get a new row with that column set.
	 */
	private void assetNotificationStatusBulkUpdation(ArrayList<Long> resourceIds,String column) throws Exception{
		
		UpdateQuery uq = new UpdateQueryImpl("AssetNotificationsStatus");
		// The update touches only resources that already have a status row, which is why the
		// insert pass follows.
		uq.setUpdateColumn(column,true);								
		uq.setCriteria(new Criteria(Column.getColumn("AssetNotificationsStatus","RESOURCEID"),resourceIds.toArray(),8));
		ResourcesUtil.getInstance().update(uq);
		// Resources that have no status row yet get a new one
		SelectQuery sq = new SelectQueryImpl(Table.getTable("Resources"));
		sq.addSelectColumn(Column.getColumn("Resources","RESOURCEID"));
		sq.addJoin(new Join("Resources", "AssetNotificationsStatus",new String[] {"RESOURCEID"}, new String[] {"RESOURCEID"}, 1));
		// The null RESOURCEID condition on the joined status table, with the id list, finds the
		// listed resources that still lack a status row.
		Criteria cr = new Criteria(Column.getColumn("AssetNotificationsStatus","RESOURCEID"),null,0);
		cr = cr.and(new Criteria(Column.getColumn("Resources","RESOURCEID"),resourceIds.toArray(),8));
		sq.setCriteria(cr);
		DataObject dObj = DataAccessUtil.getInstance().get(sq);
		
		if (dObj != null && dObj.containsTable("Resources")) {
			Iterator it = dObj.getRows("Resources");
			DataObject statusObject=DataAccessUtil.getInstance().constructDataObject();
			while(it.hasNext()){
				Row row = (Row)it.next();
				Long resourceId =	(Long) row.get("RESOURCEID");
				Row statusRow = new Row("AssetNotificationsStatus");
				statusRow.set("RESOURCEID", resourceId);
				statusRow.set(column,true);
				statusObject.addRow(statusRow);
			}
			if(statusObject != null && statusObject.containsTable("AssetNotificationsStatus")){
				DataAccessUtil.getInstance().add(statusObject);				
			}
		}
		
	}

	/**
	 * Collects the resourceId of each asset map and sets the status column for notifType through
	 * assetNotificationStatusBulkUpdation, in batches.
	 */
	private void modifyAssetNotificationStatus(ArrayList<HashMap<String, Object>> assetsList,String notifType) throws Exception{
		
		ArrayList<Long>  resourceIds = new ArrayList<Long>();
		Long resId;
		int count = 0;
		
		String column = "";
		
		// The column is chosen from the notification type; the two expiry types map to their own
		// status flag.
		if("Notify_Asset_Expiry".equals(notifType)){
			
			column = "ASSETEXPIRYNOTIFICATIONSTATUS";
						
		}else if ("Notify_Asset_Warranty_Expiry".equals(notifType)){
			
			column = "WARRANTYEXPIRYNOTIFICATIONSTATUS";
			
		}
		
		for (int i=0; i<assetsList.size(); i++) {
			
			HashMap<String,Object> assetMap = assetsList.get(i);
			resId = null;
			// Maps without a resourceId key, or with a null value, are skipped and do not count
			// toward the batch.
			if(assetMap.containsKey("resourceId")){
				resId = (Long) assetMap.get("resourceId"); 
			
				if(resId != null){
					resourceIds.add(resId);
					count++;
				}				
			}

			// Status is updated in batches of 50 resources
			if(count == 50){

				count = 0;
				assetNotificationStatusBulkUpdation(resourceIds,column);
				resourceIds.clear();			
				
			}
		}
		
		// Ids left after the last full batch are flushed here; with 120 ids, batches of 50, 50 and
		// 20 are written.
		if (resourceIds != null && resourceIds.size() != 0){

			assetNotificationStatusBulkUpdation(resourceIds,column);
		
		}

		
	}


	/**
	 * Builds one map per resource whose expiry or warranty date falls in the notification window,
	 * or matches the periodic schedule, with owner, location, product, contract and UDF values
	 * keyed by template field names. It returns an empty list when the type has no content row or
	 * is disabled.
	 */
	private ArrayList<HashMap<String,Object>> getAssetListForNotification(String notifType  ) throws Exception{
		
		ArrayList<HashMap<String,Object>> assetList = new ArrayList<HashMap<String,Object>>();
		DataObject assetsDO = null;
		logger.log(Level.INFO," Inside getAssetListForNotification for "+notifType);
		
		Criteria assetNotificationCriteria = new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), notifType, 0);
		// The settings are read from the first NotificationContent row of the type.
		DataObject assetNotificationDO = DataAccessUtil.getInstance().get("NotificationContent",assetNotificationCriteria);
		if( assetNotificationDO.containsTable("NotificationContent") )
		{
			Row assetNotificationRow =  assetNotificationDO.getFirstRow("NotificationContent");
			Long escalateBefore = (Long) assetNotificationRow.get("ESCALATEBEFORE");
			Long escalateAfter = (Long) assetNotificationRow.get("ESCALATEAFTER");
			Boolean isEnabled = (Boolean)assetNotificationRow.get("ISENABLED");
			// ISENABLED must be non-null because it is unboxed; a disabled type returns the empty
			// list.
			if(isEnabled)
			{
				// The joins bring location, owner, department, contracts, status, product,
				// barcode, cost, system and OS data into one data object, so each resource's
				// details are then found in memory without more queries.
				SelectQuery sq = new SelectQueryImpl(Table.getTable("Resources"));
				String[] columns = {"RESOURCEID"};
				sq.addJoin(new  Join("Resources","ResourceLocation",columns,columns, 1));
				sq.addJoin(new  Join("Resources","ResourceOwner",columns,columns, 1));
				sq.addJoin(new  Join("Resources","Resource_Fields",columns,columns, 1));
				String[] regionid1 = {"REGIONID"};
				String[] regionid2 = {"REGIONID"};
				sq.addJoin(new Join("ResourceLocation","RegionDefinition",regionid2,regionid1,1));
				String[] workstation1 = {"WORKSTATIONID"};
				String[] osid = {"WORKSTATIONID"};
				String[] addFieldsid = {"WORKSTATIONID"};
				sq.addJoin(new Join("Resources","SystemInfo",columns,workstation1,1));
				sq.addJoin(new Join("SystemInfo","OsInfo",workstation1,osid,1));
				sq.addJoin(new Join("SystemInfo","Workstation_Fields",workstation1,addFieldsid,1));
				String[] siteid1 = {"SITEID"};
				String[] siteid2 = {"SITEID"};
				sq.addJoin(new Join("ResourceLocation","SiteDefinition",siteid2,siteid1,1));
				String[] org_id1 = {"ORG_ID"};
				String[] org_id2 = {"SITEID"};
				sq.addJoin(new Join("SiteDefinition","SDOrganization",org_id2,org_id1,1));
				String[] userid1 = {"USERID"};
				String[] userid2 = {"USER_ID"};
				sq.addJoin(new Join("ResourceOwner","AaaUser",userid1,userid2,1));
				sq.addJoin(new Join("AaaUser","AaaUserContactInfo",userid2,userid2,1));
				String[] contactinfo_id = {"CONTACTINFO_ID"};
				sq.addJoin(new Join("AaaUserContactInfo","AaaContactInfo",contactinfo_id,contactinfo_id,1));
				String[] deptid={"DEPTID"};
				sq.addJoin(new Join("ResourceOwner","DepartmentDefinition",deptid,deptid,1));
				sq.addJoin(new Join("Resources","ContractDetails",columns,columns, 1));
				String[] contractid = {"CONTRACTID"};
				sq.addJoin(new Join("ContractDetails","MaintenanceContract",contractid,contractid,1));
				sq.addJoin(new Join("Resources","AssetNotificationsStatus",new String[]{"RESOURCEID"},new String[]{"RESOURCEID"},1));
				sq.addJoin(new Join("Resources","ComponentDefinition",new String[]{"COMPONENTID"},new String[]{"COMPONENTID"},1));
				sq.addJoin(new Join("ComponentDefinition","ComponentType",new String[]{"COMPONENTTYPEID"},new String[]{"COMPONENTTYPEID"},1));
				sq.addJoin(new Join("Resources","Barcodes",new String[]{"BARCODEID"},new String[]{"BARCODEID"},1));
				sq.addJoin(new Join("Resources","ResourceToCost",new String[]{"RESOURCEID"},new String[]{"RESOURCEID"},1));
				sq.addSelectColumn(Column.getColumn("ResourceToCost", "RESOURCEID"));
				sq.addSelectColumn(Column.getColumn("ResourceToCost", "PURCHASECOST"));
				sq.addSelectColumn(Column.getColumn("ComponentDefinition", "COMPONENTID"));
				sq.addSelectColumn(Column.getColumn("ComponentDefinition", "COMPONENTNAME"));
				sq.addSelectColumn(Column.getColumn("ComponentDefinition", "COMPONENTTYPEID"));
				sq.addSelectColumn(Column.getColumn("ComponentType", "COMPONENTTYPEID"));
				sq.addSelectColumn(Column.getColumn("ComponentType", "COMPONENTTYPENAME"));
				sq.addSelectColumn(Column.getColumn("Barcodes", "*"));
				sq.addSelectColumn(Column.getColumn("SystemInfo", "WORKSTATIONID"));
				sq.addSelectColumn(Column.getColumn("SystemInfo", "SERVICETAG"));
				sq.addSelectColumn(Column.getColumn("SystemInfo", "MANUFACTURER"));
				sq.addSelectColumn(Column.getColumn("OsInfo", "WORKSTATIONID"));
				sq.addSelectColumn(Column.getColumn("OsInfo", "OSNAME"));
				sq.addSelectColumn(Column.getColumn("Resource_Fields", "*"));
				sq.addSelectColumn(Column.getColumn("Workstation_Fields", "*"));
				sq.addSelectColumn(Column.getColumn("Resources", "*"));
				sq.addSelectColumn(Column.getColumn("ResourceLocation", "RESOURCEID"));
				sq.addSelectColumn(Column.getColumn("ResourceLocation", "REGIONID"));
				sq.addSelectColumn(Column.getColumn("ResourceLocation", "SITEID"));
				sq.addSelectColumn(Column.getColumn("ResourceLocation", "LOCATION"));
				sq.addSelectColumn(Column.getColumn("SiteDefinition", "SITEID"));
				sq.addSelectColumn(Column.getColumn("SiteDefinition", "REGIONID"));
				sq.addSelectColumn(Column.getColumn("RegionDefinition", "REGIONNAME"));
				sq.addSelectColumn(Column.getColumn("RegionDefinition", "REGIONID"));
				sq.addSelectColumn(Column.getColumn("SDOrganization", "ORG_ID"));
				sq.addSelectColumn(Column.getColumn("SDOrganization", "NAME"));
				sq.addSelectColumn(Column.getColumn("ResourceOwner", "*"));
				sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
				sq.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
				sq.addSelectColumn(Column.getColumn("AaaUserContactInfo", "*"));
				sq.addSelectColumn(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"));
				sq.addSelectColumn(Column.getColumn("AaaContactInfo", "EMAILID"));
				sq.addSelectColumn(Column.getColumn("AaaContactInfo", "LANDLINE"));
				sq.addSelectColumn(Column.getColumn("AaaContactInfo", "MOBILE"));
				sq.addSelectColumn(Column.getColumn("DepartmentDefinition","DEPTID"));
				sq.addSelectColumn(Column.getColumn("DepartmentDefinition","DEPTNAME"));
				sq.addSelectColumn(Column.getColumn("ContractDetails","CDID"));
				sq.addSelectColumn(Column.getColumn("ContractDetails","CONTRACTID"));
				sq.addSelectColumn(Column.getColumn("ContractDetails","RESOURCEID"));
				sq.addSelectColumn(Column.getColumn("MaintenanceContract","CONTRACTID"));
				sq.addSelectColumn(Column.getColumn("MaintenanceContract","CUSTOMCONTRACTID"));
				sq.addSelectColumn(Column.getColumn("MaintenanceContract","CONTRACTNAME"));
				sq.addSelectColumn(Column.getColumn("MaintenanceContract","TODATE"));
				
				Column condCol = null;
				Criteria notificationStatus = null;
					if( "Notify_Asset_Expiry".equals(notifType) )
					{
						condCol = Column.getColumn("Resources", "EXPIRYDATE");
						sq.addSelectColumn(condCol);
						// In one-time mode only resources whose status flag is false or null are
						// fetched; in periodic mode the status is not checked.
						if(!isNotifyPeriodically(notifType))
						{
												notificationStatus = new Criteria(Column.getColumn("AssetNotificationsStatus", "ASSETEXPIRYNOTIFICATIONSTATUS"),false, 0);
												notificationStatus = notificationStatus.or(new Criteria(Column.getColumn("AssetNotificationsStatus", "ASSETEXPIRYNOTIFICATIONSTATUS"),null, 0));
						}
					}
					else if( "Notify_Asset_Warranty_Expiry".equals(notifType) )
					{
						condCol = Column.getColumn("Resources", "WARRANTYEXPIRY");
						sq.addSelectColumn(condCol);
						if(!isNotifyPeriodically(notifType))
						{
														notificationStatus = new Criteria(Column.getColumn("AssetNotificationsStatus", "WARRANTYEXPIRYNOTIFICATIONSTATUS"),false, 0);
													 	notificationStatus = notificationStatus.or(new Criteria(Column.getColumn("AssetNotificationsStatus", "WARRANTYEXPIRYNOTIFICATIONSTATUS"),null, 0));
						}
					}
					
					
				// todaysTime is local midnight of the current day, built through the deprecated
				// Date setters.
				Date now = new Date();
		    	now.setHours(0);
		    	now.setMinutes(0);
		    	now.setSeconds(0);
		    	long todaysTime = now.getTime();
		    	// Removing the remainder modulo 1000 drops milliseconds, so todaysTime is a whole
		    	// second.
		    	todaysTime = todaysTime - (todaysTime % 1000);
		    	
		    	long escalationPeriodAfter = 0;
		    	// ESCALATEBEFORE must be non-null since it is unboxed for the increment.
		    	++escalateBefore;
		    	// One day is added to the notify-before days: with 3 days the end is todaysTime
		    	// plus 4 × 86,400,000 = 345,600,000 ms.
		    	long escalationPeriodEndTime = todaysTime + (Long.valueOf((escalateBefore)*24 * 60 * 60 * 1000));
		  
				if(escalateAfter != null){
					// With 2 notify-after days the window starts 172,800,000 ms before midnight;
					// with no value set it starts at midnight.
					escalationPeriodAfter = todaysTime - (Long.valueOf(escalateAfter*24*60*60*1000));
				}
				else{
					escalationPeriodAfter = todaysTime;
				}
				
				//How far to fetch the alerts.
				
				Criteria criteria2 = new Criteria(condCol, new Long(escalationPeriodAfter), 4);
				// criteria2 compares the date column with the start and end times and adds the
				// status condition built above.
				criteria2 = criteria2.and(new Criteria(condCol, new Long(escalationPeriodEndTime),7));
				criteria2 = criteria2.and(notificationStatus);
				
				// In periodic mode the query only requires the date column to be set; the schedule
				// is checked per row below.
				if(isNotifyPeriodically(notifType)){
					Criteria cri = new Criteria(condCol,null,1);
				sq.setCriteria(cri);
				}
				else{
				sq.setCriteria(criteria2);
				}
				// Pages of 100 rows start at 1, 101, 201 and so on; the loop stops after the first
				// page that returns an empty data object.
				int startIndex =1;
				do
				{
				Range range = new Range(startIndex,100);
				sq.setRange(range);
				assetsDO = DataAccessUtil.getInstance().get(sq);
				if( assetsDO.containsTable("Resources"))
				{
					
					// Maps a field type to the key prefix used for UDF fields in templates.
					HashMap<String, String> udffield_map = new HashMap<String,String>();
					udffield_map.put("Single Line","udf_sline_");
					udffield_map.put("Pick List","udf_pick_");
					udffield_map.put("Numeric Field","udf_long_");
					udffield_map.put("Date/Time Field","udf_date_");
					
					
					// Aliases of the two UDF tables are read again for each page, excluding Multi
					// Line fields.
					SelectQuery query=new SelectQueryImpl(Table.getTable("ColumnAliases"));
					query.addSelectColumn(Column.getColumn("ColumnAliases", "*"));
					Criteria addCri =new Criteria(Column.getColumn("ColumnAliases","TABLENAME"),new String[]{"Resource_Fields","Workstation_Fields"},8);
					addCri = addCri.and(new Criteria(Column.getColumn("ColumnAliases","FIELD_TYPE"), new String[]{"Multi Line"},9));
					query.setCriteria(addCri);
					DataObject addFieldsDob =DataAccessUtil.getInstance().get(query);
					
					JSONArray resourceAddFields = new JSONArray();
					JSONArray workstationAddFields = new JSONArray();
					
					if(addFieldsDob.containsTable("ColumnAliases"))
						{
						Iterator addFieldsRows = addFieldsDob.getRows("ColumnAliases");
						while(addFieldsRows.hasNext())
						{
							JSONObject fields = new JSONObject();
							Row addFieldsRow=(Row)addFieldsRows.next();
							fields.put("column_name", addFieldsRow.get("COLUMNNAME"));
							fields.put("id", addFieldsRow.get("COLUMNALIASESID"));
							fields.put("alias_name", addFieldsRow.get("ALIASNAME"));
							fields.put("field_type", addFieldsRow.get("FIELD_TYPE"));
							// Aliases are split by table so each list is applied only to its own
							// fields row.
							if(addFieldsRow.getString("TABLENAME").equalsIgnoreCase("Resource_Fields")){
								resourceAddFields.put(fields);
							}
							else{
								workstationAddFields.put(fields);
							}
							
						}	
						
					}
				Iterator resourceRows = assetsDO.getRows("Resources");	
				while(resourceRows.hasNext())
				{
					Row resourceRow = (Row)resourceRows.next();
					Long endTime = null;
					// Resources count as due by default; only periodic mode can clear this.
					Boolean isAssetExpired = true;
					if( "Notify_Asset_Expiry".equals(notifType) )
					{
						endTime = (Long) resourceRow.get("EXPIRYDATE");
					}
					else if( "Notify_Asset_Warranty_Expiry".equals(notifType) )
					{
						endTime = (Long) resourceRow.get("WARRANTYEXPIRY");
					}
					
					// Periodic mode notifies within the window from notify-before days before the
					// end time to notify-after days after it, and only on days that fit the
					// frequency.
					if(isNotifyPeriodically(notifType)){
						isAssetExpired = false;
						Long escalatebefore = (Long) assetNotificationRow.get("ESCALATEBEFORE");
						Long frequency = (Long)assetNotificationRow.get("FREQUENCY");
						if(escalateAfter == null)
						{
							escalateAfter = 0l;
						}
						// With endTime E, 2 after-days and 10 before-days, todaysTime must lie
						// from E − 864,000,000 ms to E + 172,800,000 ms.
						long endTimebefore = endTime+ (Long.valueOf((escalateAfter)*24 * 60 * 60 * 1000));
						long endTimeAfter = endTime- (Long.valueOf((escalatebefore)*24 * 60 * 60 * 1000));
						
						
						long daysDiff = AssetUtil.getInstance().printDiff(new Date(todaysTime),new Date(endTime), null, null);
						if(todaysTime <= endTimebefore && todaysTime >= endTimeAfter )
						{
							// FREQUENCY must be non-zero. With 10 before-days and frequency 3,
							// val2 is 1, so mails go out when the day gap mod 3 is 1: at 10, 7, 4
							// and 1 days before expiry.
							long val = Math.abs((daysDiff%frequency));
							long val2 = escalatebefore%frequency;
							
							
							// A date at exactly todaysTime also qualifies, whatever the frequency
							// gives.
							if( val == val2 || endTime.longValue() == todaysTime )
							{
								isAssetExpired = true;
							}
						}
					}
					if(isAssetExpired)
					{
						// Map keys such as org_serial_number and asset_tag are the template field
						// names read by checkAndSendNotification.
						HashMap<String,Object> resourceDetails = new HashMap<String,Object>();
						Long resourceId = (Long) resourceRow.get("RESOURCEID");
						String resourceName = (String) resourceRow.get("RESOURCENAME");
						
						resourceDetails.put("resourceName", resourceName);
						resourceDetails.put("ciId",resourceRow.get("CIID"));
						resourceDetails.put("resourceId",resourceId);
						resourceDetails.put("org_serial_number",resourceRow.get("SERIALNO"));
						resourceDetails.put("asset_tag",resourceRow.get("ASSETTAG"));
						resourceDetails.put("ip_addresses",resourceRow.get("IPADDRESSES"));
						resourceDetails.put("acquisition_date",resourceRow.get("ACQUISITIONDATE"));
						resourceDetails.put("endTime", endTime);
						
						// Location data is read from the ResourceLocation row of this resource;
						// without it, site and region are "-".
						Criteria resourceLocationCriteria = new Criteria (Column.getColumn("ResourceLocation", "RESOURCEID"),resourceId, 0);
						Row resourceLocationRow = assetsDO.getRow("ResourceLocation",resourceLocationCriteria);
						if( resourceLocationRow != null )
						{
							resourceDetails.put( "location", resourceLocationRow.get("LOCATION") );
							Long siteId = (Long)resourceLocationRow.get("SITEID");
							if(!"".equals(siteId)&& siteId != null){
								Criteria siteDefinitionCriteria = new Criteria(Column.getColumn("SiteDefinition", "SITEID"), siteId, 0);
								Row siteDefinitionRow = assetsDO.getRow("SiteDefinition",siteDefinitionCriteria);
								Long org_id  = (Long)siteDefinitionRow.get("SITEID");
								if(org_id != null && !"".equals(org_id)){
									Criteria sdOrganizationCriteria = new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), org_id, 0);
									Row sdOrganizationRow = assetsDO.getRow("SDOrganization",sdOrganizationCriteria);
									String siteName=(String) sdOrganizationRow.get("NAME");
									if( siteName != null && !"".equals(siteName) )
									{
										resourceDetails.put( "siteName", siteName);
									}
									else
									{
										resourceDetails.put( "siteName", "-");
									}
								}
							}
							else{
								resourceDetails.put( "siteName", "-");
							}
							Long regionId = (Long)resourceLocationRow.get("REGIONID");
							if(!"".equals(regionId)&& regionId != null)
							{
								Criteria regionDefinitionCriteria = new Criteria(Column.getColumn("RegionDefinition", "REGIONID"), regionId, 0);
								Row RegionDefinitionRow = assetsDO.getRow("RegionDefinition",regionDefinitionCriteria);
								if( RegionDefinitionRow != null )
								{
									String region=(String) RegionDefinitionRow.get("REGIONNAME");
									resourceDetails.put( "region", region);
								}
								else
								{
									resourceDetails.put( "region", "-");
								}
							}
							
						}
						else
						{
							resourceDetails.put( "siteName", "-");
							resourceDetails.put( "region", "-");
						}
							
						// Owner, contact and department data come from the ResourceOwner row; with
						// no owner row, all contact values are "-".
						Criteria resourceOwnerCriteria =  new Criteria (Column.getColumn("ResourceOwner", "RESOURCEID"),resourceId, 0);
						Row resourceOwnerRow = assetsDO.getRow("ResourceOwner",resourceOwnerCriteria);
							
						if( resourceOwnerRow != null )
						{
							Long userId =  (Long) resourceOwnerRow.get("USERID");
							Long deptId = (Long)resourceOwnerRow.get("DEPTID");
							if( userId != null)
							{
								// RecipientID is the owner's user id, later used when recording
								// the owner's personal mail.
								resourceDetails.put("RecipientID",userId);
								Row aaaUserRow = assetsDO.getRow("AaaUser",new Criteria (Column.getColumn("AaaUser", "USER_ID"),userId, 0));
								if( aaaUserRow != null )
								{
									String userName = (String) aaaUserRow.get("FIRST_NAME");
									resourceDetails.put("userName", userName);
								}
									
								Criteria aaaUserContactInfoCriteria = new Criteria(Column.getColumn("AaaUserContactInfo", "USER_ID"),userId, 0);
								Row aaaUserContactInfoRow = assetsDO.getRow("AaaUserContactInfo",aaaUserContactInfoCriteria);
								if( aaaUserContactInfoRow != null )
								{
									Long contactinfoId = (Long)aaaUserContactInfoRow.get("CONTACTINFO_ID");
									Criteria aaaContactInfoCriteria = new Criteria(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"),contactinfoId, 0);
									Row aaaContactInfoRow = assetsDO.getRow("AaaContactInfo",aaaContactInfoCriteria);
									if( aaaContactInfoRow != null )
									{
										String mailId = (String) aaaContactInfoRow.get("EMAILID");
										String landLine = (String) aaaContactInfoRow.get("LANDLINE");
										String mobile = (String) aaaContactInfoRow.get("MOBILE");
										// Blank or null mail, landline and mobile values are
										// stored as "-", which checkAndSendNotification tests for.
										if( mailId != null && !"".equals(mailId))
	     									{
     											resourceDetails.put("userMailId", mailId);
	     									}
										else
	            								{
            										resourceDetails.put("userMailId", "-");
	            								}
										if( landLine != null && !"".equals(landLine))
	     									{
     											resourceDetails.put("userLandLineNumber", landLine);
	     									}
										else
	            								{
            										resourceDetails.put("userLandLineNumber", "-");
	            								}
										if( mobile != null && !"".equals(mobile))
	     									{
     											resourceDetails.put("userMobileNumber", mobile);
	     									}
										else
	            								{
            										resourceDetails.put("userMobileNumber", "-");
	            								}
									}
										
									}
								else
								{
									resourceDetails.put("userMailId", "-");
									resourceDetails.put("userLandLineNumber", "-");
									resourceDetails.put("userMobileNumber", "-");
								}
							}
							else
							{
								resourceDetails.put("userMailId", "-");
								resourceDetails.put("userLandLineNumber", "-");
								resourceDetails.put("userMobileNumber", "-");
								resourceDetails.put("userName", "-");
							}
							// The department is found with findRow on a row holding only DEPTID; a
							// missing department or name gives "-".
							if(deptId != null){
								Row deptDefinitionRow = new Row("DepartmentDefinition");
								deptDefinitionRow.set("DEPTID",deptId);
								deptDefinitionRow = assetsDO.findRow(deptDefinitionRow);
								if(deptDefinitionRow != null){
									String deptName = (String)deptDefinitionRow.get("DEPTNAME");
									if(deptName != null){
										resourceDetails.put("deptName",deptName);
									}
									else{
										resourceDetails.put("deptName", "-");
									}
								}
								else{
									resourceDetails.put("deptName", "-");
								}
							}
							else{
								resourceDetails.put("deptName", "-");
							}
						}
						else
						{
							resourceDetails.put("userMailId", "-");
							resourceDetails.put("userLandLineNumber", "-");
							resourceDetails.put("userMobileNumber", "-");
							resourceDetails.put("userName", "-");
							resourceDetails.put("deptName", "-");
						}
							
						// The product and its type come from ComponentDefinition and ComponentType
						// through the resource's COMPONENTID.
						Criteria productcriteria = new Criteria( Column.getColumn("ComponentDefinition","COMPONENTID"),(Long)resourceRow.get("COMPONENTID"),0  );
						Row productrow = assetsDO.getRow("ComponentDefinition",productcriteria);
						if( productrow!=null ){
							String product = (String) productrow.get("COMPONENTNAME");
							Long productypeid = (Long)productrow.get("COMPONENTTYPEID");
							if(product != null){
								resourceDetails.put("product", product);
								Criteria producttypecriteria =  new Criteria (Column.getColumn("ComponentType", "COMPONENTTYPEID"),productypeid, 0);
								Row producttyperow = assetsDO.getRow("ComponentType",producttypecriteria);
								if( producttyperow != null )
								{
									String producttype = (String) producttyperow.get("COMPONENTTYPENAME");
									resourceDetails.put("product_type", producttype);
								}
							}
							else{
								resourceDetails.put("product", "-");
								resourceDetails.put("product_type", "-");
							}
						}
							
						// A barcode row with a null value stores "-"; without a barcode row the
						// key is not set.
						Criteria barcodecriteria = new Criteria( Column.getColumn("Barcodes","BARCODEID"),(Long)resourceRow.get("BARCODEID"), 0);
						Row barcoderow = assetsDO.getRow("Barcodes",barcodecriteria);
						if( barcoderow != null ){
							String barcode = (String) barcoderow.get("BARCODE");
							if(barcode != null)
							{
								resourceDetails.put("barcode", barcode);
							}
							else{
								resourceDetails.put("barcode", "-");
							}
						}
							
						// The purchase cost is kept as the raw column value; a null cost stores
						// "-".
						Criteria purchaseCostCriteria = new Criteria(Column.getColumn("ResourceToCost", "RESOURCEID"), (Long)resourceRow.get("RESOURCEID"), 0);
						Row purchaseCostRow = assetsDO.getRow("ResourceToCost",purchaseCostCriteria);
					if( purchaseCostRow != null ){
							Object purchasecost = purchaseCostRow.get("PURCHASECOST");
							if(purchasecost != null)
							{
								resourceDetails.put("purchase_cost", purchasecost);
							}
							else{
								resourceDetails.put("purchase_cost", "-");
							}
						}
						
					
					// SystemInfo is matched on WORKSTATIONID equal to the resource id; the OS name
					// then comes from OsInfo of that workstation.
					Criteria systemInfoCriteria = new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONID"), (Long)resourceRow.get("RESOURCEID"), 0);
					Row systemInfoRow = assetsDO.getRow("SystemInfo",systemInfoCriteria);
					if( systemInfoRow != null ){
							resourceDetails.put("service_tag", (String)systemInfoRow.get("SERVICETAG"));
							resourceDetails.put("system_manufacturer",(String)(systemInfoRow.get("MANUFACTURER")));
							Long workstationId = (Long)systemInfoRow.get("WORKSTATIONID");
							if(workstationId != null){
									Criteria oscriteria = new Criteria( Column.getColumn("OsInfo", "WORKSTATIONID"), workstationId, 0 );
									Row osRow = assetsDO.getRow("OsInfo", oscriteria);
									if( osRow != null )
									{
											String osName = (String)osRow.get("OSNAME");
											resourceDetails.put("operating_system",osName);
									}
							}							
					}
							
					Criteria resourceAddFieldsCri = new  Criteria(Column.getColumn("Resource_Fields", "RESOURCEID"), (Long)resourceRow.get("RESOURCEID"), 0);
					Row resourceAddFieldsRow = assetsDO.getRow("Resource_Fields",resourceAddFieldsCri);
					if(resourceAddFieldsRow != null){
						for( int count=0;count<resourceAddFields.length();count++ )
							{
									JSONObject udf_field = resourceAddFields.getJSONObject(count); 
									// UDF keys join the type prefix and the alias id: a Pick List
									// alias with id 7 gives the key "udf_pick_7".
									String key = udffield_map.get(udf_field.getString("field_type"))+udf_field.get("id");
									String leaseStartDate = null;
									
									Object value = resourceAddFieldsRow.get(udf_field.getString("column_name"));
									
									if(value != null)
									{
												// Date/Time values are millisecond longs formatted
												// in the default date style; other values are stored
												// with toString.
												if(udf_field.getString("field_type").equalsIgnoreCase("Date/Time Field"))
												{																							
																DateFormat dateFormat = DateFormat.getDateInstance();
																value = dateFormat.format(new Date((Long)value));
																
												}
												
												resourceDetails.put(key,value.toString());
									}
							}
					}
					
					// Workstation UDF values are read from the Workstation_Fields row with the
					// same key scheme.
					Criteria workstationAddFieldsCri = new  Criteria(Column.getColumn("Workstation_Fields", "WORKSTATIONID"), (Long)resourceRow.get("RESOURCEID"), 0);
					Row workstationAddFieldsRow = assetsDO.getRow("Workstation_Fields",workstationAddFieldsCri);
					if(workstationAddFieldsRow!=null){
					for( int count=0;count<workstationAddFields.length();count++ )
					{
							JSONObject udf_field = workstationAddFields.getJSONObject(count); 
							String key = udffield_map.get(udf_field.getString("field_type"))+udf_field.get("id");
							String leaseStartDate = null;
							
							Object value = workstationAddFieldsRow.get(udf_field.getString("column_name"));
							
							if(value != null)
							{
										if(udf_field.getString("field_type").equalsIgnoreCase("Date/Time Field"))
										{																							
														DateFormat dateFormat = DateFormat.getDateInstance();
														value = dateFormat.format(new Date((Long)value));
														
										}
										
										resourceDetails.put(key,value.toString());
							}
					}
					}							
					// Each ContractDetails row of the resource becomes a JSON object with id,
					// name, custom id and expiry date.
					JSONArray contractDetails =new JSONArray();
					LinkedList<Long> toRemoveDuplicateContractDetails = new LinkedList<Long>();
					Criteria contractDetailsCriteria = new Criteria(Column.getColumn("ContractDetails", "RESOURCEID"), resourceId, 0);
					Iterator it = assetsDO.getRows("ContractDetails",contractDetailsCriteria);
					while(it.hasNext())
					{	
						Row contractDetailsRow = (Row) it.next();
						if( contractDetailsRow != null )
						{
							Long contractId = (Long)contractDetailsRow.get("CONTRACTID"); 
							if(!toRemoveDuplicateContractDetails.contains(contractId)){
								JSONObject contractTemp = new JSONObject();
							if(contractId!=null && !"".equals(contractId)){
								contractTemp.put("contractID", contractId);
								Criteria maintenanceContractCriteria =  new Criteria (Column.getColumn("MaintenanceContract", "CONTRACTID"),contractId, 0);
								Row maintenanceContractRow = assetsDO.getRow("MaintenanceContract",maintenanceContractCriteria);
								String customcontractname = (String)(maintenanceContractRow.get("CONTRACTNAME"));
								contractTemp.put("contractName",customcontractname);
								Long contractExpiryDate = (Long)maintenanceContractRow.get("TODATE");
								if( contractExpiryDate != null && !"".equals(contractExpiryDate) )
								{
								// Contract expiry dates use the pattern dd MMM yyyy, for example
								// "05 Mar 2025".
								String datedisplayedFormat = new SimpleDateFormat("dd MMM yyyy").format(new Date(contractExpiryDate));
								contractTemp.put("contractExpiryDate", datedisplayedFormat);
								}
								else
								{
									contractTemp.put("contractExpiryDate", "-");
								}
								String customContractID = (String)maintenanceContractRow.get("CUSTOMCONTRACTID");
								if( customContractID!=null && !"".equals(customContractID) ){
									contractTemp.put("contractCustomID", customContractID);
								}
								else
								{
									contractTemp.put("contractCustomID", "-");
								}
							}
							else{
								contractTemp.put("contractID", 0L);
								contractTemp.put("contractName",  "-");
								contractTemp.put("customContractID", "-");
								contractTemp.put("contractExpiryDate", "-");
							}
							contractDetails.put(contractTemp);
							}
						}
					}	
					// contractDetails is set to null when there are none, which
					// checkAndSendNotification shows as "-".
					if(contractDetails.length()>0){
						resourceDetails.put( "contractDetails", contractDetails);
					}
					else{
						resourceDetails.put( "contractDetails", null);
						}
				assetList.add(resourceDetails);
						}
					}
				}
				// The next page starts 100 rows later; the do-while test reads the data object of
				// the page just fetched.
				startIndex = startIndex + 100;
				}while(!assetsDO.isEmpty());

			}
		}
	return assetList;
	}

	  // Fetches the active users selected for the asset notification type, with their Id's and first names
	  public JSONArray getSelectedTechniciansForNotificationType(String assetNotificationName) throws java.rmi.RemoteException,Exception{
		// The joins link NotificationContent to EscalateToN to SDUser to AaaUser, giving each
		// listed technician's first name and id.
		String[] joinCol1={"ESCALATETOID"};
		String[] joinCol2={"ESCALATETOID"};
		SelectQuery sq = new SelectQueryImpl(Table.getTable("NotificationContent"));
		sq.addJoin(new Join("NotificationContent","EscalateToN",joinCol1,joinCol2,1));

		String[] joinCol4={"USERID"};
		String[] joinCol3={"USERID"};
		sq.addJoin(new Join("EscalateToN","SDUser",joinCol4,joinCol3,1));

		String[] joinCol5 = {"USER_ID"};
     	sq.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
        sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
        sq.addSelectColumn(Column.getColumn("SDUser", "USERID"));
        sq.addSelectColumn(Column.getColumn("SDUser", "STATUS"));
        sq.addSelectColumn(Column.getColumn("EscalateToN", "USERID"));
        sq.addJoin(new Join("SDUser","AaaUser",joinCol3,joinCol5,1));
        sq.addSelectColumn(Column.getColumn("EscalateToN", "ESCALATETONID"));
    	sq.addSelectColumn(Column.getColumn("NotificationContent", "NOTIFICATIONCONTENTID"));
    	sq.addSelectColumn(Column.getColumn("NotificationContent", "ESCALATETOID"));
    	// Users are sorted by first name in ascending order.
    	sq.addSortColumn(new SortColumn(Column.getColumn("AaaUser", "FIRST_NAME"), true));
	    Criteria searchCri = new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), assetNotificationName, 2);
	    // Only ACTIVE users are kept, together with the user criteria from MDHSettings on AaaUser.
	    Criteria excludeResignedMembersCriteria =new Criteria(Column.getColumn("SDUser","STATUS"), "ACTIVE", 0);
        searchCri = searchCri.and(excludeResignedMembersCriteria);
	    
        searchCri=searchCri.and(MDHSettings.getInstance().getUserCriteria("AaaUser"));
	    sq.setCriteria(searchCri);
        DataObject useridNamesDO=DataAccessUtil.getInstance().get(sq);
		JSONArray users=new JSONArray();
		if(useridNamesDO!=null){
			String firstname="";
			// Each user becomes a JSON object with id and name keys.
			for(Iterator usernamesitr = useridNamesDO.getRows("AaaUser");usernamesitr.hasNext();){
				Row row=(Row)usernamesitr.next();
				firstname=(String)row.get("FIRST_NAME");
				users.put(new JSONObject().put("id", (Long)row.get("USER_ID")).put("name",firstname));
			}
		}
    	return users;
	  }

	  //To Fetch EmailIDs for Asset Notification Type from the DB
	  public String getSelectedEmailIDsForNotificationType(String assetNotificationName) throws java.rmi.RemoteException, DataAccessException, Exception{
	    String resultString = "";
		// Only the first matching NotificationContent row is read; an empty result returns an
		// empty string.
		Criteria searchCri = new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), assetNotificationName, 2);
	    DataObject emailidsDO = DataAccessUtil.getInstance().get("NotificationContent", searchCri);
		if(!emailidsDO.isEmpty()  && emailidsDO.containsTable("NotificationContent")){
	    	Row row = emailidsDO.getFirstRow("NotificationContent");
	    	if(row.get("EMAILIDS") != null){
	          resultString = (String)row.get("EMAILIDS");
	          // Commas gain a trailing space for display: "A,B" becomes "A, B".
	          resultString = resultString.replaceAll(","  , ", ");
	        }	
	    }
	    return resultString;
	  }

	  //Returns the notify before, notify after or frequency days for a notification type
	  public Long getExpiryDaysForNotificationType(String assetNotificationName,String notifyColumn)throws java.rmi.RemoteException,DataAccessException,Exception{
		  Long  result= null;
		  Criteria searchCri=new Criteria(Column.getColumn("NotificationContent","NOTIFICATIONTYPE"), assetNotificationName, 2);
		  DataObject expiryDO=DataAccessUtil.getInstance().get("NotificationContent",searchCri);
		  if(!expiryDO.isEmpty()  && expiryDO.containsTable("NotificationContent")){
			  Row row = expiryDO.getFirstRow("NotificationContent");
			  // Each constant is tested in turn; a value matching none of the three keys returns
			  // null, as does a type without a content row.
			  if(notifyColumn.equalsIgnoreCase("notifyBefore")){
				  result = (Long)row.get("ESCALATEBEFORE");
			  }
			  if(notifyColumn.equalsIgnoreCase("notifyAfter")){
				  result=(Long)row.get("ESCALATEAFTER");
			  }
			  if(notifyColumn.equalsIgnoreCase("notifyFrequency")){
				  result = (Long)row.get("FREQUENCY");
			  }
		  }
		  return result;
	  }


	  /**
	   * Sends loan expiry mails, one per loan with due assets. Loans on loan are listed through
	   * AssetLoanUtil, then their unreturned assets are filtered by the window or periodic
	   * schedule and grouped by loan id. Each mail goes to the borrower and the loan creator, with
	   * a table of the assets. Sent mails are recorded in the loan history and as dynamic
	   * notifications for the creator and borrower.
	   */
	  public void checkAndSendLoanExpiryNotification() throws Exception {
	        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("NotificationContent"));
	        Criteria cri = new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), "LoanExpiryNotification", 0);
	        sql.addJoin(new Join("NotificationContent","NotificationTemplate",new String[] {"NOTIFICATIONCONTENTID"},new String[]{"NOTIFICATIONCONTENTID"},1));
	        sql.addJoin(new Join("NotificationTemplate","NotificationTemplateFields",new String[] {"TEMPLATEID"},new String[]{"TEMPLATEID"},1));
	        sql.addSelectColumn(Column.getColumn("NotificationTemplateFields","*"));
	        sql.addSelectColumn(Column.getColumn("NotificationContent","*"));
	        sql.addSortColumn(new SortColumn(Column.getColumn("NotificationTemplateFields", "ORDER_BY"),true));
	        cri=cri.and(new Criteria(Column.getColumn("NotificationTemplateFields", "ISSELECTED"),true,0));
	        sql.setCriteria(cri);
	        DataObject dob = DataAccessUtil.getInstance().get(sql);
	        ArrayList<String> fields = new ArrayList<String>();
	        String table = "<td style=\"text-align: Left; background:#f7f7f7;\"><span style=\"font-weight: bold;\">$field_name</span><br></td>";
	        String populateData = "";
	        // field_map names the JSON key to read from object-valued fields; loan_end is read
	        // from display_value like the date fields.
	        HashMap<String, String> field_map = new HashMap<String, String>();
	    	field_map.put("acquisition_date", "display_value");
			field_map.put("operating_system", "os");
	    	field_map.put("warranty_expiry", "display_value");
	    	field_map.put("expiry_date", "display_value");
			field_map.put("loan_end", "display_value");
	        if(dob.containsTable("NotificationContent")){
	            Row assetNotificationRow = dob.getFirstRow("NotificationContent");
	            Boolean isEnabled = (Boolean)assetNotificationRow.get("ISENABLED");
	            Long escalateBefore = (Long)assetNotificationRow.get("ESCALATEBEFORE");
	            Long escalateAfter = (Long)assetNotificationRow.get("ESCALATEAFTER");
	            // ISENABLED must be non-null since it is unboxed; a disabled type sends nothing.
	            if(isEnabled){
		            if(dob.containsTable("NotificationTemplateFields")){
		                Iterator itr = dob.getRows("NotificationTemplateFields");
		                while(itr.hasNext()){
		                    Row row = (Row)itr.next();
		                    String field = (String)row.get("FIELDNAME");
		                    String displayName = "";
		    				if (field.startsWith("udf_")) {
		    					displayName = (String) row.get("DISPLAYNAME");
		    				} else {
		    					displayName = bnd.getString((String) row.get("DISPLAYNAME"));
		    				}
		                    fields.add(field);
		                    populateData = populateData + StringUtil.getInstance().replaceNotificationVariable(table, displayName, "field_name");
		                }
		                populateData = "<tr>" + populateData + "</tr>";
		            }
		            // The configured technician list is used below both as the fallback recipient
		            // and as an extra address list on each sent mail.
		            String leaseExpiryTechs = fetchEmailIdsToNotify("LoanExpiryNotification");
		            Date now = new Date();
		            // In periodic mode todaysTime is 23:59:59 of the current day; otherwise it is
		            // midnight, as in the asset expiry window.
		            if(isNotifyPeriodically("LoanExpiryNotification")) {
		            	now.setHours(23);
		            	now.setMinutes(59);
		            	now.setSeconds(59);
		            }
		            else {
		            	now.setHours(0);
		            	now.setMinutes(0);
		            	now.setSeconds(0);
		            }
		            long todaysTime = now.getTime();
					todaysTime = todaysTime - (todaysTime % 1000);
		            escalateBefore =escalateBefore+1;
		            // With 2 before-days the end is todaysTime plus 3 × 86,400,000 = 259,200,000
		            // ms.
		            long escalationPeriodEndTime = todaysTime + Long.valueOf(escalateBefore * 24 * 60 * 60 * 1000);
					long escalationPeriodAfter = 0l;
					if(escalateAfter != null){
						escalationPeriodAfter = todaysTime - Long.valueOf(escalateAfter * 24 * 60 * 60 * 1000);
					}
					else{
						escalationPeriodAfter = todaysTime;
					}
					int start_index= 0;
					int totalCount = 0;
					JSONArray assetLoanIds = new JSONArray();
					JSONArray loans = new JSONArray();
					JSONObject list_info = new JSONObject();
					list_info.put("get_total_count", true);
					list_info.put("row_count",100);
					list_info.put("sort_field","id");
					list_info.put("sort_order","asc");
					// Loans are searched by status On Loan; in one-time mode the child criteria
					// add the is_escalated flag and bounds on extended_to.
					JSONObject search_cri = new JSONObject().put("field","status").put("condition","=").put("values","On Loan").put("logical_operator","AND");
                    if(!isNotifyPeriodically("LoanExpiryNotification")){
						JSONArray child_cri = new JSONArray();
						child_cri.put(new JSONObject().put("field", "is_escalated").put("condition", "=").put("values", "false").put("logical_operator", "AND"));
						child_cri.put(new JSONObject().put("field", "extended_to").put("condition", "lte").put("values", new JSONArray().put(escalationPeriodEndTime)).put("logical_operator", "AND"));
						child_cri.put(new JSONObject().put("field", "extended_to").put("condition", "gte").put("values", new JSONArray().put(escalationPeriodAfter)).put("logical_operator", "AND"));
						search_cri.put("children", child_cri);
					}
					// Each pass asks for 100 loans from start_index and stops when no loans array
					// comes back or has_more_rows is false.
					while (start_index <= totalCount){
						list_info.put("start_index",start_index);
						JSONObject resultJSON = AssetLoanUtil.getInstance().getAssetLoans(search_cri, list_info);
						JSONArray loansJSON = resultJSON.optJSONArray("asset_loans");
						if (loansJSON == null) {
							break;
						}
						for(int i=0; i<loansJSON.length();i++){
							JSONObject assetLoan = loansJSON.optJSONObject(i);
							// Every listed loan's id is collected and the loan object is kept for
							// the per-loan mails.
							Long loanId = assetLoan.getLong("id");
							if(loanId != null){
								assetLoanIds.put(loanId);
							}
							loans.put(assetLoan);
						}
						JSONObject resultListJSON = resultJSON.optJSONObject("list_info");
						Boolean has_more_rows = resultListJSON.optBoolean("has_more_rows");
						if (!has_more_rows) {
							break;
						}
						start_index += 100;
					}

					JSONObject asset_list = new JSONObject();
					JSONArray loanResourceIds = new JSONArray();
                    // Loaned assets are fetched only when at least one loan was found.
                    if(assetLoanIds.length()>0) {
						JSONObject res_list_info = new JSONObject();
						res_list_info.put("get_total_count", true);
						res_list_info.put("row_count", 100);
						res_list_info.put("sort_field", "id");
						res_list_info.put("sort_order", "asc");
						// The asset search needs is_returned false and the loan id list; in
						// one-time mode it also checks is_escalated and the end time bound.
						JSONObject res_search_cri = new JSONObject().put("field", "is_returned").put("condition", "=").put("value", false).put("logical_operator", "AND");
						JSONArray res_child_cri = new JSONArray();
						if (!isNotifyPeriodically("LoanExpiryNotification")) {
							res_child_cri.put(new JSONObject().put("field", "is_escalated").put("condition", "=").put("value", false).put("logical_operator", "AND"));
							res_child_cri.put(new JSONObject().put("field", "end_time").put("condition", "lte").put("values", new JSONArray().put(escalationPeriodEndTime)).put("logical_operator", "AND"));
						}
						res_child_cri.put(new JSONObject().put("field", "asset_loan.id").put("condition", "=").put("values", assetLoanIds).put("logical_operator", "AND"));
						res_search_cri.put("children", res_child_cri);

						start_index = 0;
						totalCount = 0;
						// totalCount is updated from each response, so with 250 assets the pages
						// start at 0, 100 and 200.
						while (start_index <= totalCount) {
							res_list_info.put("start_index", start_index);
							JSONObject resultJSON = AssetLoanUtil.getInstance().getLoanedAssets(res_search_cri, res_list_info);
							if (resultJSON == null) {
								break;
							}
							JSONArray assetArray = resultJSON.optJSONArray("loaned_assets");
							for (int i = 0; i < assetArray.length(); i++) {
								JSONObject assetLoan = assetArray.optJSONObject(i);
								Long assetId = assetLoan.optLong("id");
								if (assetId != null) {
									Boolean isAssetExpired = true;
									// periodic mode: notify only on days matching the configured frequency within the escalation window
			 					if(isNotifyPeriodically("LoanExpiryNotification")) {
										// The periodic test repeats the asset expiry rule with the
										// asset's end_time value and this type's before-days,
										// after-days and frequency.
										Long endTime = assetLoan.optJSONObject("end_time").optLong("value");
                   						isAssetExpired = false;
										Long escalatebefore = (Long) assetNotificationRow.get("ESCALATEBEFORE");
										Long frequency = (Long) assetNotificationRow.get("FREQUENCY");
										if (escalateAfter == null) {
											escalateAfter = 0l;
										}
										long endTimebefore = endTime + Long.valueOf(escalateAfter * 24 * 60 * 60 * 1000);
										long endTimeAfter = endTime - Long.valueOf(escalatebefore * 24 * 60 * 60 * 1000);
										long daysDiff = AssetUtil.getInstance().printDiff(new Date(todaysTime), new Date(endTime), null, null);
										if (todaysTime <= endTimebefore &&  todaysTime >= endTimeAfter) {
											long val = Math.abs(daysDiff % frequency);
											long val2 = escalatebefore % frequency;
											if (val == val2 || endTime == todaysTime) {
												isAssetExpired = true;
											}
										}
									}
									if (isAssetExpired) {
										// loanResourceIds gathers due asset ids from all loans and
										// is passed to each loan's history update.
										loanResourceIds.put(assetId);
										String loanId = assetLoan.optJSONObject("asset_loan").optString("id");
										JSONArray assets = new JSONArray();
										// Due assets are grouped under the loan id string taken
										// from their asset_loan object.
										if (asset_list.has(loanId)) {
											assets = asset_list.optJSONArray(loanId);
										}
										assets.put(assetLoan);
										asset_list.put(loanId, assets);
									}
								}
							}
							JSONObject resultListJSON = resultJSON.optJSONObject("list_info");
							Boolean has_more_rows = resultListJSON.optBoolean("has_more_rows");
							totalCount = resultListJSON.optInt("total_count");
							if (!has_more_rows) {
								break;
							}
							start_index += 100;
						}
					}
					
					// Every listed loan is visited, but only loans with due assets in asset_list
					// produce a mail.
					for(int i=0; i<loans.length(); i++){
						JSONObject loanJSON = loans.optJSONObject(i);
						String user = XSSEncoder.getInstance().encodeHTML(loanJSON.optJSONObject("loaned_to").optString("name"));
						Long createdBy = loanJSON.optJSONObject("created_by").optLong("id");
						Long userId = loanJSON.optJSONObject("loaned_to").optLong("id");
						String techMailID = loanJSON.optJSONObject("created_by").optString("email_id");
						String userMailID =loanJSON.optJSONObject("loaned_to").optString("email_id");
						String loanId = loanJSON.optString("id");
						Long customLoanId = loanJSON.optLong("custom_id");
						String from = loanJSON.getJSONObject("start_time").getString("display_value");
						String to = loanJSON.getJSONObject("extended_to").getString("display_value");
						String mailTo = "";
						// The borrower's mail comes first, then a comma and the creator's; with no
						// borrower mail only the creator gets it, and with neither the configured
						// technician list is used.
						if(!"".equals(userMailID)){
							mailTo = userMailID;
							if(!"".equals(techMailID)){
								mailTo=mailTo.concat(",").concat(techMailID);
							}
						}
						else if(!"".equals(techMailID)){
							mailTo = techMailID;
						}
						if("".equals(mailTo)){
							mailTo=leaseExpiryTechs;
						}
						JSONArray assetArray = asset_list.optJSONArray(loanId);
						if(assetArray!=null && assetArray.length()>0){
							String assetData = "<table style=\" border-collapse:collapse; \" width=\"70%\" border=\"1\" cellpadding=\"10\" cellspacing=\"0\" ><tbody>$table</tbody></table>";
							// Each loan starts from the shared header row, so rows from one loan
							// do not carry into the next.
							String populateLoanData = populateData;
							for(int asset=0; asset<assetArray.length(); asset++){
								JSONObject resourceDetails=assetArray.optJSONObject(asset);
								String end_time =resourceDetails.optJSONObject("end_time").optString("display_value");
								JSONObject resJSON = resourceDetails.optJSONObject("asset");
								String name = XSSEncoder.getInstance().encodeHTML(resJSON.optString("name"));
								JSONObject search_criteria = new JSONObject();
								search_criteria.put("field", "name");
								search_criteria.put("condition", "=");
								search_criteria.put("values", new JSONArray().put(name));
								JSONObject list_info1 = new JSONObject().put("search_criteria", search_criteria);
								JSONArray assetsJSON1 = null;
								// The full record is found by searching its name, workstation or
								// asset as isWorkstation decides; the first match is used and gets
								// the loan end time added.
								if (AssetUtil.getInstance().isWorkstation(resJSON.getLong("id"))) {
									assetsJSON1 = SDPAPIUtil.getJSONArrayForEntity("workstation", list_info1, null, true, false);
								} else {
									assetsJSON1 = SDPAPIUtil.getJSONArrayForEntity("asset", list_info1, null, true, false);
								}
								JSONObject assetJSON = assetsJSON1.optJSONObject(0);
								assetJSON.put("end_time", end_time);
								populateLoanData = populateData(fields, populateLoanData, assetJSON, field_map);
							}
							assetData = StringUtil.getInstance().replaceNotificationVariable(assetData, populateLoanData, "table");
							// Subject and content come from the configuration entry of the loan
							// expiry type.
							String mesgToUser = NotificationFactory.getInstance().getNotificationConfigEntry("LoanExpiryNotification", "CONTENT");
							String subToUser = NotificationFactory.getInstance().getNotificationConfigEntry("LoanExpiryNotification", "SUBJECT");
							// The same variables are filled in subject and content: asset table,
							// custom loan id, user, start and extended end.
							mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, assetData, "Loan Expired Assets");
							mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, customLoanId, "Loan");
							mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, user , "User");
							mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, from , "From");
							mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, to , "To");
							subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, user, "User");
							subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, assetData, "Loan Expired Assets");
							subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, customLoanId, "Loan");
							subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, from , "From");
							subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, to , "To");
							String firstName = "-";
							String lastName = "-";
							String middleName = "-";
							JSONObject userJSON = null;
							// A failed user lookup keeps "-" for the three name parts instead of
							// stopping the mail.
							try {
								userJSON = SDPAPIUtil.getJSONObjectForEntity("user", userId, EntityOperation.GET, null, null, true, null);
							} catch (Exception e) {
								logger.log(Level.SEVERE,"Exception while trying to get user details for :"+userId,e);
							}
							if (userJSON != null) {
								firstName = XSSEncoder.getInstance().encodeHTML(userJSON.optString("first_name"));
								middleName = XSSEncoder.getInstance().encodeHTML(userJSON.optString("middle_name"));
								lastName = XSSEncoder.getInstance().encodeHTML(userJSON.optString("last_name"));
							}
							mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, firstName, "FirstName");
							mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, middleName, "MiddleName");
							mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, lastName, "LastName");
							subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, firstName, "FirstName");
							subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, middleName, "MiddleName");
							subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, lastName, "LastName");
							try {
								// The loan id string is turned into a Long for the loan-linked
								// send; the technician list is passed as a separate address list.
								String message = NotificationFactory.getInstance().sendMailNotification(null, mailTo, subToUser, mesgToUser, leaseExpiryTechs,
										"text/html", null, null, null, null, null, "Loan", new Long(loanId),true);
								if (message != null) {
									Long notificationId=NotificationFactory.getInstance().populateNotificationTable(null, null, subToUser, mesgToUser,
												"LoanExpiryNotification", message,mailTo,leaseExpiryTechs, null, null, "Loan");
									// After a recorded send, the loan history gets the
									// notification id with the collected asset ids.
									AssetLoanUtil.getInstance().updateNotificationHistory("LoanExpiryNotification",new Long(loanId),loanResourceIds,true,notificationId);
									DataObject notifDO = ResourcesUtil.getInstance().constructDataObject();
									// A DynamicNotifications row is stored for the loan with the
									// system user as owner.
									Row notifyRow = new Row("DynamicNotifications");
									notifyRow.set("MODULEID", loanId);
									notifyRow.set("CUSTOMID", customLoanId);
									notifyRow.set("MODULE", "Loan");
									notifyRow.set("NOTIFY_TIME", System.currentTimeMillis());
									notifyRow.set("NOTIFY_TYPE", "Loan-Expired");
									notifyRow.set("OWNERID", ServiceDeskUtil.getInstance().getSystemUser());
									notifDO.addRow(notifyRow);
									Row users_notifyRow = new Row("UserNotifications");
									users_notifyRow.set("DYNAMICNOTIFICATIONID",notifyRow.get("DYNAMICNOTIFICATIONID"));
									users_notifyRow.set("USERID",createdBy);
									users_notifyRow.set("ISREAD",false);
									notifDO.addRow(users_notifyRow);
									// The borrower gets a second UserNotifications row only when
									// different from the creator, so the creator is not listed
									// twice.
									if(!createdBy.equals(userId)) {
										users_notifyRow = new Row("UserNotifications");
										users_notifyRow.set("DYNAMICNOTIFICATIONID",notifyRow.get("DYNAMICNOTIFICATIONID"));
										users_notifyRow.set("USERID",userId);
										users_notifyRow.set("ISREAD",false);
										notifDO.addRow(users_notifyRow);
									}
									DataObject addedDO = ResourcesUtil.getInstance().add(notifDO);
									NotificationActionInvoker.getInstance().pushNotification(addedDO);
									// The user notification cache is updated only when the added
									// data object holds the dynamic notification table.
									if (addedDO.containsTable("DynamicNotifications")) {
										NotificationOperationHandler.getInstance().updateUserNotificationsCache(addedDO);
									}
								}
								else{
									logger.log(Level.SEVERE,"Mail Box disabled for some mailIDs and so Message is not sentNotify_AssetLoan");
								}
							} catch (Exception e) {
								logger.log(Level.SEVERE,"Exception while trying to send Loan Expiry Notification to users",e);
							}
						}
					}
				}
	        }
	    }

    /**
     * Builds and sends asset-related notification emails, such as the assign and
     * de-assign owner notifications.
     */

	public Long notifyDeAssignOwnerInfo(Long resourceId, Long userId) throws Exception{
		// Mails one user about one asset removed from them, with a table built from the de-assign
		// template fields. It returns the recorded notification id, or null when the type is
		// disabled, a lookup fails, or the message is not sent.
		Long notificationId = null;
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("NotificationContent"));
		Criteria cri = new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"),"DeAssignOwnerNotification",0);
		sql.addJoin(new Join("NotificationContent","NotificationTemplate",new String[] {"NOTIFICATIONCONTENTID"},new String[] {"NOTIFICATIONCONTENTID"},1));
		sql.addJoin(new Join("NotificationTemplate","NotificationTemplateFields",new String[] {"TEMPLATEID"},new String[] {"TEMPLATEID"},1));
		sql.addSelectColumn(Column.getColumn("NotificationTemplateFields", "*"));
		sql.addSelectColumn(Column.getColumn("NotificationContent", "*"));
		sql.addSortColumn(new SortColumn(Column.getColumn("NotificationTemplateFields", "ORDER_BY"), true));
		cri = cri.and(new Criteria(Column.getColumn("NotificationTemplateFields", "ISSELECTED"),true,0));
		sql.setCriteria(cri);
		DataObject dob = DataAccessUtil.getInstance().get(sql);
		ArrayList<String> fields = new ArrayList<String>();
		String assetDetails = "<table style=\" border-collapse:collapse; \" width=\"70%\" border=\"1\" cellpadding=\"10\" cellspacing=\"0\" >"//No I18N
				+ "<tbody>$table</tbody></table>";	//No I18N
		String table = "<td style=\"text-align: Left; background:#f7f7f7;\">"//No I18N
				+ "<span style=\"font-weight: bold;\">$field_name</span><br></td>";	//No I18N

		String populateData = "";	//No I18N
		// Object-valued fields read the mapped key, such as display_value for dates and os for the
		// operating system.
		HashMap<String, String> field_map = new HashMap<String, String>();
		field_map.put("acquisition_date", "display_value");	//No I18N
		field_map.put("operating_system", "os");	//No I18N
		field_map.put("warranty_expiry", "display_value");	//No I18N
		field_map.put("expiry_date", "display_value");	//No I18N

		if(dob.containsTable("NotificationContent"))
		{
			Row assetNotificationRow = dob.getFirstRow("NotificationContent");
			Boolean isEnabled = (Boolean) assetNotificationRow.get("ISENABLED");
			// ISENABLED must be non-null since it is unboxed.
			if(isEnabled)
			{
				if(dob.containsTable("NotificationTemplateFields"))
				{
					Iterator itr = dob.getRows("NotificationTemplateFields");
					while(itr.hasNext())
					{
						Row row= (Row) itr.next();
						String field =(String) row.get("FIELDNAME");
						String displayName = "";
						if(field.startsWith("udf_"))
						{
							displayName = (String) row.get("DISPLAYNAME");
						}
						else
						{
						displayName = bnd.getString((String) row.get("DISPLAYNAME"));

						}
						fields.add(field);
						populateData = populateData + StringUtil.getInstance().replaceNotificationVariable(table,displayName,"field_name");
					}
					populateData = "<tr>" + populateData + "</tr>";
				}
				JSONObject assetJSON = null;
				JSONObject userJSON = null;
				try 
				{
					// The user record is fetched first; any failure in the user or asset lookup is
					// logged and written to the error log, leaving the JSON null.
					userJSON = SDPAPIUtil.getJSONObjectForEntity("user",userId,EntityOperation.GET,null, null, true, null);

					if(AssetUtil.getInstance().isWorkstation(resourceId))
					{
						assetJSON= SDPAPIUtil.getJSONObjectForEntity("workstation",resourceId,EntityOperation.GET, null,null, true, null);		
					}
					else
					{
						assetJSON= SDPAPIUtil.getJSONObjectForEntity("asset", resourceId,EntityOperation.GET,null, null, true, null);	
					}
				}catch(Exception e)
				{
					logger.log(Level.SEVERE, "Exception while trying to get asset list for assign owner notification",e);//No I18N
					try {
						ServiceDeskUtil.getInstance().populateErrorLog("Asset", e.getMessage(), "");
					}
					catch (Exception se) {
						logger.log(Level.SEVERE,"Exception while trying to populateErrorLog, on failing to send notification Notify_AssetLoan",se);//No I18N
					}
				}


				// A mail is built only when both records were found and the user record has an
				// email_id key.
				if(assetJSON != null && userJSON !=null && userJSON.has("email_id") && userJSON.optString("email_id") != null)
				{ 
					// The asset's data row is appended after the header row.
					populateData = populateData(fields,populateData,assetJSON,field_map);
					assetDetails = StringUtil.getInstance().replaceNotificationVariable(assetDetails,populateData,"table");//No I18N

					// Subject and content are taken from the NotificationContent row of this type.
					String mesgToUser= (String) assetNotificationRow.get("CONTENT");
					String subToUser = (String) assetNotificationRow.get("SUBJECT");
					/* Notify the user with the asset details.
					 */
					try
					{
						String user_mail = userJSON.optString("email_id");
						String user = XSSEncoder.getInstance().encodeHTML(userJSON.optString("name"));//No i18N
						// A user without a department object gets an empty department value.
						String dept = userJSON.optJSONObject("department")!=null ? XSSEncoder.getInstance().encodeHTML(userJSON.optJSONObject("department").optString("name")) : "";//No i18N
						mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, assetDetails, "Assigned Assets");//No I18N
						mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, user, "User");//No I18N
						mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, dept, "Department");//No I18N
						subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, user, "User");//No I18N
						subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, assetDetails, "Assigned Assets");//No I18N
						subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, dept, "Department");//No I18N
						String firstName = XSSEncoder.getInstance().encodeHTML(userJSON.optString("first_name")); //No I18N
						String middleName =XSSEncoder.getInstance().encodeHTML(userJSON.optString("middle_name")); //No I18N
						String lastName = XSSEncoder.getInstance().encodeHTML(userJSON.optString("last_name")); //No I18N
						mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, firstName, "FirstName"); //No I18N
						mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, middleName, "MiddleName"); //No I18N
						mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, lastName, "LastName");//No I18N
						subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, firstName, "FirstName"); //No I18N
						subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, middleName, "MiddleName"); //No I18N
						subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, lastName, "LastName");//No I18N
						try
						{
							// The id of the recorded notification is returned only when the send
							// gives a message id.
							String message = NotificationFactory.getInstance().sendMailNotification(user_mail, subToUser, mesgToUser, null , "text/html");//No I18N
							if(message != null) {
								notificationId = NotificationFactory.getInstance().populateNotificationTable(userId, null, subToUser, mesgToUser, "DeAssignOwnerNotification", message, user_mail, null, null , null , "Loan");//No I18N
							}else {
								logger.log(Level.SEVERE,"Mail Box disabled for some mailIDs and so Message is not sent to Notify_AssetLoan");//No I18N
							}
						}catch (Exception e) {
							logger.log(Level.SEVERE,"Exception while trying to send Notify_Extend_Loan notify users",e);//No I18N
						}
					}catch (Exception fe) {
						logger.log(Level.SEVERE,"Exception while fetching EmailIDs to notify Notify_Extend_Loan notification. ",fe);//No I18N
					}
				}		
		}
			}
		return notificationId;
	}

	/**
	 * Mails one user a single table of all given resources for the assign-owner type and returns
	 * the recorded notification id, or null when nothing is recorded.
	 */
	public Long notifyAssignOwnerInfo(Long[] resourceIds, Long userId) throws Exception{
		Long notificationId = null;
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("NotificationContent"));
		Criteria cri = new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"),"AssignOwnerNotification",0);
		sql.addJoin(new Join("NotificationContent","NotificationTemplate",new String[] {"NOTIFICATIONCONTENTID"},new String[] {"NOTIFICATIONCONTENTID"},1));
		sql.addJoin(new Join("NotificationTemplate","NotificationTemplateFields",new String[] {"TEMPLATEID"},new String[] {"TEMPLATEID"},1));
		sql.addSelectColumn(Column.getColumn("NotificationTemplateFields", "*"));
		sql.addSelectColumn(Column.getColumn("NotificationContent", "*"));
		sql.addSortColumn(new SortColumn(Column.getColumn("NotificationTemplateFields", "ORDER_BY"), true));
		cri = cri.and(new Criteria(Column.getColumn("NotificationTemplateFields", "ISSELECTED"),true,0));
		sql.setCriteria(cri);
		DataObject dob = DataAccessUtil.getInstance().get(sql);
		ArrayList<String> fields = new ArrayList<String>();
		String assetDetails = "<table style=\" border-collapse:collapse; \" width=\"70%\" border=\"1\" cellpadding=\"10\" cellspacing=\"0\" >"//No I18N
				+ "<tbody>$table</tbody></table>";	//No I18N
		String table = "<td style=\"text-align: Left; background:#f7f7f7;\">"//No I18N
				+ "<span style=\"font-weight: bold;\">$field_name</span><br></td>";	//No I18N
		String populateData = "";	//No I18N
		HashMap<String, String> field_map = new HashMap<String, String>();
		field_map.put("acquisition_date", "display_value");	//No I18N
		field_map.put("operating_system", "os");	//No I18N
		field_map.put("warranty_expiry", "display_value");	//No I18N
		field_map.put("expiry_date", "display_value");		//No I18N

		if(dob.containsTable("NotificationContent"))
		{
			Row assetNotificationRow = dob.getFirstRow("NotificationContent");
			Boolean isEnabled = (Boolean) assetNotificationRow.get("ISENABLED");
			if(isEnabled)
			{
				if(dob.containsTable("NotificationTemplateFields"))
				{
					Iterator itr = dob.getRows("NotificationTemplateFields");
					while(itr.hasNext())
					{
						Row row= (Row) itr.next();
						String field =(String) row.get("FIELDNAME");
						String displayName = "";
						if(field.startsWith("udf_"))
						{
							displayName = (String) row.get("DISPLAYNAME");
						}
						else
						{
						displayName = bnd.getString((String) row.get("DISPLAYNAME"));

						}
						fields.add(field);
						populateData = populateData + StringUtil.getInstance().replaceNotificationVariable(table,displayName,"field_name");
					}
					populateData = "<tr>" + populateData + "</tr>";
				}
				JSONObject assetsJSON = null;
				JSONObject userJSON = null;
				try 
				{
					userJSON = SDPAPIUtil.getJSONObjectForEntity("user",userId,EntityOperation.GET,null, null, true, null);

				}catch(Exception e)
				{
					logger.log(Level.SEVERE, "Exception while trying to get asset list for assign owner notification",e);//No I18N
					try {
						ServiceDeskUtil.getInstance().populateErrorLog("Asset", e.getMessage(), "");
					}
					catch (Exception se) {
						logger.log(Level.SEVERE,"Exception while trying to populateErrorLog, on failing to send notification Notify_AssetLoan",se);//No I18N
					}
				}



				// The user record must exist and have an email_id key before any asset is fetched.
				if(userJSON !=null && userJSON.has("email_id") && userJSON.optString("email_id") != null)
				{ 
					
					// Each resource is fetched as a workstation or an asset and adds one row; a
					// failed fetch is logged and the loop goes on.
					for(long id:resourceIds) {
						try
						{
							if(AssetUtil.getInstance().isWorkstation(id))
							{
								assetsJSON= SDPAPIUtil.getJSONObjectForEntity("workstation",id,EntityOperation.GET,null, null, true, null);			
							}
							else
							{
								assetsJSON= SDPAPIUtil.getJSONObjectForEntity("asset",id,EntityOperation.GET,null, null, true, null);		
							}

						}catch(Exception e)
						{
							logger.log(Level.SEVERE, "Exception while trying to get asset data for assign owner notification",e);
						}
						populateData = populateData(fields,populateData,assetsJSON,field_map);
					}
					// All rows go into one table in one mail, however many resources were given.
					assetDetails = StringUtil.getInstance().replaceNotificationVariable(assetDetails,populateData,"table");

					String mesgToUser= (String) assetNotificationRow.get("CONTENT");
					String subToUser = (String) assetNotificationRow.get("SUBJECT");
					/* Notify the user with the asset details.
					 */
					try
					{
						String user_mail = userJSON.optString("email_id");
						String user = XSSEncoder.getInstance().encodeHTML(userJSON.optString("name"));//No i18N
						String dept = userJSON.optJSONObject("department")!=null ? XSSEncoder.getInstance().encodeHTML(userJSON.optJSONObject("department").optString("name")) : "";//No i18N
						mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, assetDetails, "Assigned Assets");//No I18N
						mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, user, "User");//No I18N
						mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, dept, "Department");//No I18N
						subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, user, "User");//No I18N
						subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, assetDetails, "Assigned Assets");//No I18N
						subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, dept, "Department");//No I18N
						String firstName = XSSEncoder.getInstance().encodeHTML(userJSON.optString("first_name")); //No I18N
						String middleName =XSSEncoder.getInstance().encodeHTML(userJSON.optString("middle_name")); //No I18N
						String lastName = XSSEncoder.getInstance().encodeHTML(userJSON.optString("last_name")); //No I18N
						mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, firstName, "FirstName"); //No I18N
						mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, middleName, "MiddleName"); //No I18N
						mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, lastName, "LastName");//No I18N
						subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, firstName, "FirstName"); //No I18N
						subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, middleName, "MiddleName"); //No I18N
						subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, lastName, "LastName");//No I18N
						try
						{
							String message = NotificationFactory.getInstance().sendMailNotification(user_mail, subToUser, mesgToUser, null , "text/html");//No I18N
							if(message != null) {
								// The notification is recorded under the assign type, linked to
								// the user's mail id.
								notificationId = NotificationFactory.getInstance().populateNotificationTable(userId, null, subToUser, mesgToUser, "AssignOwnerNotification", message, user_mail, null, null , null , "Loan");//No I18N
							}else {
								logger.log(Level.SEVERE,"Mail Box disabled for some mailIDs and so Message is not sentNotify_AssetLoan");//No I18N
							}
						}catch (Exception e) {
							logger.log(Level.SEVERE,"Exception while trying to send Notify_Extend_Loan notify users",e);//No I18N
						}
					}catch (Exception fe) {
						logger.log(Level.SEVERE,"Exception while fetching EmailIDs to notify Notify_Extend_Loan notification. ",fe);//No I18N
					}
				}		
		}
			}
		return notificationId;
	}

	/**
	 * Mails the borrower of a new loan a table of the loaned assets, taking dates and user from
	 * loanJSON, and records the message in the loan's history. Nothing is sent when the type is
	 * disabled, loanJSON is null or lacks loaned_to, or the borrower has no mail id.
	 */
	public void notifyNewLoanInfo(JSONObject loanJSON) throws Exception
	{
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("NotificationContent"));
		Criteria cri = new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), "NewLoanNotification", 0);
		sql.addJoin(new Join("NotificationContent", "NotificationTemplate", new String[]{"NOTIFICATIONCONTENTID"}, new String[]{"NOTIFICATIONCONTENTID"}, 1));
		sql.addJoin(new Join("NotificationTemplate", "NotificationTemplateFields", new String[]{"TEMPLATEID"}, new String[]{"TEMPLATEID"}, 1));
		sql.addSelectColumn(Column.getColumn("NotificationTemplateFields", "*"));
		sql.addSelectColumn(Column.getColumn("NotificationContent", "*"));
		sql.addSortColumn(new SortColumn(Column.getColumn("NotificationTemplateFields", "ORDER_BY"),true));
		cri =  cri.and(new Criteria(Column.getColumn("NotificationTemplateFields", "ISSELECTED"), true, 0));
		sql.setCriteria(cri);
		DataObject dob  = DataAccessUtil.getInstance().get(sql);
		ArrayList<String> fields = new ArrayList<String>();
		String assetData = "<table style=\" border-collapse:collapse; \" width=\"70%\" border=\"1\" cellpadding=\"10\" cellspacing=\"0\" ><tbody>$table</tbody></table>";
		String table = "<td style=\"text-align: Left; background:#f7f7f7;\"><span style=\"font-weight: bold;\">$field_name</span><br></td>";
		String populateData = "";		
		HashMap<String, String> field_map = new HashMap<String, String>();
		field_map.put("acquisition_date", "display_value");
		field_map.put("operating_system", "os");
		field_map.put("warranty_expiry", "display_value");
		field_map.put("expiry_date", "display_value");
		if(dob.containsTable("NotificationContent")){
			Row assetNotificationRow = dob.getFirstRow("NotificationContent");
			Boolean isEnabled = (Boolean)assetNotificationRow.get("ISENABLED");
			if(isEnabled){
				if(dob.containsTable("NotificationTemplateFields")){
					Iterator itr = dob.getRows("NotificationTemplateFields");
					while (itr.hasNext()) {
						Row row = (Row) itr.next();
						String field = (String) row.get("FIELDNAME");
						String displayName = "";
						if(field.startsWith("udf_"))
							displayName = (String) row.get("DISPLAYNAME");
						else
							displayName = bnd.getString((String) row.get("DISPLAYNAME"));
						fields.add(field);
						populateData = populateData + StringUtil.getInstance().replaceNotificationVariable(table, displayName, "field_name");
					}
					populateData = "<tr>" + populateData +"</tr>";
				}
				if(loanJSON != null && loanJSON.has("loaned_to")){
					Long loanId = loanJSON.optLong("id");
					Long customLoanId = loanJSON.optLong("custom_id");			
					String emailId = loanJSON.optJSONObject("loaned_to").optString("email_id");
					// A borrower without a mail id gets no mail and no history entry.
					if(!"".equals(emailId)){
						String mesgToUser = (String)assetNotificationRow.get("CONTENT");
						String subToUser = (String)assetNotificationRow.get("SUBJECT");
						try {
							String user = XSSEncoder.getInstance().encodeHTML(loanJSON.optJSONObject("loaned_to").optString("name"));
							Long userId = loanJSON.optJSONObject("loaned_to").optLong("id");
							String from = loanJSON.optJSONObject("start_time").optString("display_value");
							String to = loanJSON.optJSONObject("extended_to").optString("display_value");
							// Each loaned asset is looked up by its name and the first match fills
							// one table row.
							JSONArray assetArray = loanJSON.optJSONArray("loaned_assets");
							for(int i = 0; i < assetArray.length(); i++){
								JSONObject resourceDetails = assetArray.optJSONObject(i).optJSONObject("asset");
								String name = XSSEncoder.getInstance().encodeHTML(resourceDetails.optString("name"));
								JSONObject search_criteria = new JSONObject();
								search_criteria.put("field", "name");
								search_criteria.put("condition", "=");
								search_criteria.put("values", new JSONArray().put(name));					
								JSONObject list_info = new JSONObject().put("search_criteria", search_criteria);
								JSONArray assetsJSON1 = null;
								if(AssetUtil.getInstance().isWorkstation(resourceDetails.getLong("id"))){
									assetsJSON1 = SDPAPIUtil.getJSONArrayForEntity("workstation", list_info, null,true, false);
								}else{
									assetsJSON1 = SDPAPIUtil.getJSONArrayForEntity("asset", list_info, null, true, false);
								}								 
								JSONObject assetJSON = assetsJSON1.optJSONObject(0);
								populateData = populateData(fields, populateData, assetJSON, field_map);
							}
							assetData = StringUtil.getInstance().replaceNotificationVariable(assetData, populateData, "table");
							// The custom loan id, asset table, user, start and end dates fill both
							// subject and content.
							mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, customLoanId, "Loan");
							mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, assetData, "Loaned Assets");
							mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, user, "User");
							mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, from, "From");
							mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, to, "To");

							subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, customLoanId, "Loan");
							subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, user, "User");
							subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, from, "From");
							subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, to, "To");
							subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, assetData, "Loaned Assets");

							String firstName = "-";
							String lastName = "-";
							String middleName = "-";
							JSONObject userJSON = null;
							try {
								userJSON = SDPAPIUtil.getJSONObjectForEntity("user", userId, EntityOperation.GET, null, null, true, null);
							} catch (Exception e) {
								logger.log(Level.SEVERE, "Exception while trying to get user details for :"+userId,e);
							}
							if(userJSON != null){
								firstName = XSSEncoder.getInstance().encodeHTML(userJSON.optString("first_name"));
								middleName = XSSEncoder.getInstance().encodeHTML(userJSON.optString("middle_name"));
								lastName = XSSEncoder.getInstance().encodeHTML(userJSON.optString("last_name"));
							}
							mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, firstName, "FirstName");
							mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, middleName, "MiddleName");
							mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, lastName, "LastName");
							subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, firstName, "FirstName");
							subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, middleName, "MiddleName");
							subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, lastName, "LastName");

							try {
								String message = NotificationFactory.getInstance().sendMailNotification(emailId, subToUser, mesgToUser,null,"text/html");	
								if(message != null){
									Long notificationId = NotificationFactory.getInstance().populateNotificationTable(userId, null, subToUser, mesgToUser, "NewLoanNotification", message, emailId, null, null, null, "Loan");
									if(notificationId != null){
										// The history entry is written only when both the send and
										// the recording returned an id.
										AssetLoanUtil.getInstance().updateNotificationHistory("NewLoanNotification", loanId, null, false, notificationId);
									}
								}else{
									logger.log(Level.SEVERE, "Mail Box disabled for some mailIDs and so Message is not sentNotify_AssetLoan");
								}
							} catch (Exception e) {
								logger.log(Level.SEVERE,"Exception while trying to send Notify_AssetLoan notify users",e);
							}

						} catch (Exception fe) {
							logger.log(Level.SEVERE, "Exception while fetching EmailIDs to notify Notify_AssetLoan notification. ",fe);
						}				
					}
				}
			}
		}		 			
	}

	/**
	 * Mails the borrower about a loan extension, listing only assets not yet returned, and records
	 * it in the loan's history. The loan must carry an id, since getLong throws when it is
	 * missing.
	 */
	public void notifyExtendLoanInfo(JSONObject loanJSON) throws Exception
	{
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("NotificationContent"));
		Criteria cri = new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), "ExtendLoanNotification", 0);
		sql.addJoin(new Join("NotificationContent", "NotificationTemplate", new String[]{"NOTIFICATIONCONTENTID"}, new String[]{"NOTIFICATIONCONTENTID"}, 1));
		sql.addJoin(new Join("NotificationTemplate", "NotificationTemplateFields", new String[]{"TEMPLATEID"}, new String[]{"TEMPLATEID"}, 1));
		sql.addSelectColumn(Column.getColumn("NotificationTemplateFields", "*"));
		sql.addSelectColumn(Column.getColumn("NotificationContent", "*"));
		sql.addSortColumn(new SortColumn(Column.getColumn("NotificationTemplateFields", "ORDER_BY"),true));
		cri =  cri.and(new Criteria(Column.getColumn("NotificationTemplateFields", "ISSELECTED"), true, 0));
		sql.setCriteria(cri);
		DataObject dob  = DataAccessUtil.getInstance().get(sql);
		ArrayList<String> fields = new ArrayList<String>();
		String assetData = "<table style=\" border-collapse:collapse; \" width=\"70%\" border=\"1\" cellpadding=\"10\" cellspacing=\"0\" ><tbody>$table</tbody></table>";
		String table = "<td style=\"text-align: Left; background:#f7f7f7;\"><span style=\"font-weight: bold;\">$field_name</span><br></td>";
		String populateData = "";	
		HashMap<String, String> field_map = new HashMap<String, String>();
		field_map.put("acquisition_date", "display_value");
		field_map.put("operating_system", "os");
		field_map.put("warranty_expiry", "display_value");
		field_map.put("expiry_date", "display_value");
		if(dob.containsTable("NotificationContent")){
			Row assetNotificationRow = dob.getFirstRow("NotificationContent");
			Boolean isEnabled = (Boolean)assetNotificationRow.get("ISENABLED");
			if(isEnabled){
				if(dob.containsTable("NotificationTemplateFields")){
					Iterator itr = dob.getRows("NotificationTemplateFields");
					while (itr.hasNext()) {
						Row row = (Row) itr.next();
						String field = (String) row.get("FIELDNAME");
						String displayName = "";
						if(field.startsWith("udf_"))
							displayName = (String) row.get("DISPLAYNAME");
						else
							displayName = bnd.getString((String) row.get("DISPLAYNAME"));
						fields.add(field);
						populateData = populateData + StringUtil.getInstance().replaceNotificationVariable(table, displayName, "field_name");
					}
					populateData = "<tr>" + populateData +"</tr>";
				}
				if(loanJSON != null && loanJSON.has("loaned_to")){
					Long loanId = loanJSON.getLong("id");
					Long customLoanId = loanJSON.optLong("custom_id");			
					String emailId = loanJSON.optJSONObject("loaned_to").optString("email_id");
					if(!"".equals(emailId)){
						String mesgToUser = (String)assetNotificationRow.get("CONTENT");
						String subToUser = (String)assetNotificationRow.get("SUBJECT");
						try {
							String user = XSSEncoder.getInstance().encodeHTML(loanJSON.optJSONObject("loaned_to").optString("name"));
							Long userId = loanJSON.optJSONObject("loaned_to").optLong("id");
							String to = loanJSON.optJSONObject("extended_to").optString("display_value");	
							String from = loanJSON.getJSONObject("start_time").getString("display_value");
							JSONArray assetArray = loanJSON.optJSONArray("loaned_assets");
							// With an empty asset list no mail is built or sent.
							if(assetArray.length() > 0){
								for(int i = 0; i < assetArray.length(); i++){
									JSONObject resourceDetails = assetArray.optJSONObject(i).optJSONObject("asset");
									String name = XSSEncoder.getInstance().encodeHTML(resourceDetails.optString("name"));
									Boolean is_returned=assetArray.optJSONObject(i).optBoolean("is_returned");
									JSONObject search_criteria = new JSONObject();
									search_criteria.put("field", "name");
									search_criteria.put("condition", "=");
									search_criteria.put("values", new JSONArray().put(name));					
									JSONObject list_info = new JSONObject().put("search_criteria", search_criteria);
									JSONArray assetsJSON1 = null;
									// Returned assets are left out of the extension mail
									if(!is_returned){
										// Unreturned assets are fetched by name as a workstation
										// or an asset, and the first match fills a row.
										if(AssetUtil.getInstance().isWorkstation(resourceDetails.getLong("id"))){
											assetsJSON1 = SDPAPIUtil.getJSONArrayForEntity("workstation", list_info, null,true, false);
										}else{
											assetsJSON1 = SDPAPIUtil.getJSONArrayForEntity("asset", list_info, null, true, false);
										}														 
										JSONObject assetJSON = assetsJSON1.optJSONObject(0);
										populateData = populateData(fields, populateData, assetJSON, field_map);
									}								
								}
								assetData = StringUtil.getInstance().replaceNotificationVariable(assetData, populateData, "table");
								mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, customLoanId, "Loan");
								mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, assetData, "Loaned Assets");
								mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, user,"User");
								// The extended end date fills the ExtendedTime variable, unlike
								// the new-loan mail, which uses To.
								mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, to,"ExtendedTime");
								mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, from, "From");
		
								subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, customLoanId, "Loan");
								subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, user,"User");
								subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, assetData, "Loaned Assets");
								subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, to, "ExtendedTime");
								subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, from, "From");
								String firstName = "-";
								String lastName = "-";
								String middleName = "-";
								JSONObject userJSON = null;
								try {
									userJSON = SDPAPIUtil.getJSONObjectForEntity("user", userId, EntityOperation.GET, null, null, true, null);
								} catch (Exception e) {
									logger.log(Level.SEVERE, "Exception while trying to get user details for :"+userId,e);
								}
								if(userJSON != null){
									firstName = XSSEncoder.getInstance().encodeHTML(userJSON.optString("first_name"));
									middleName = XSSEncoder.getInstance().encodeHTML(userJSON.optString("middle_name"));
									lastName = XSSEncoder.getInstance().encodeHTML(userJSON.optString("last_name"));
								}
								mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, firstName, "FirstName");
								mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, middleName, "MiddleName");
								mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, lastName, "LastName");
								subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, firstName, "FirstName");
								subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, middleName, "MiddleName");
								subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, lastName, "LastName");
								try {
									String message = NotificationFactory.getInstance().sendMailNotification(emailId, subToUser, mesgToUser,null,"text/html");	
									if(message != null){
										Long notificationId = NotificationFactory.getInstance().populateNotificationTable(userId, null, subToUser, mesgToUser, "ExtendLoanNotification", message, emailId, null, null, null, "Loan");
										if(notificationId != null){
											AssetLoanUtil.getInstance().updateNotificationHistory("ExtendLoanNotification", loanId, null, false, notificationId);
										}
									}else{
										logger.log(Level.SEVERE, "Mail Box disabled for some mailIDs and so Message is not sentNotify_AssetLoan");
									}
								} catch (Exception e) {
									logger.log(Level.SEVERE,"Exception while trying to send Notify_Extend_Loan notify users",e);
								}
							}

						} catch (Exception fe) {
							logger.log(Level.SEVERE, "Exception while fetching EmailIDs to notify Notify_Extend_Loan notification. ",fe);
						}				
					}
				}
			}
		}
	}


	/**
	 * Mails each borrower an extension notice per loan for the given loaned-resource records,
	 * grouped by loan id, and records each sent message in that loan's history with the included
	 * asset ids.
	 */
	public void notifyAssetLoanExtendInfo(final JSONArray resources) throws Exception {
		final SelectQueryImpl sql=new SelectQueryImpl(Table.getTable("NotificationContent"));
		Criteria cri = new  Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"),"ExtendLoanNotification",0);
		sql.addJoin(new Join("NotificationContent","NotificationTemplate",new String[] {"NOTIFICATIONCONTENTID"},new String[] {"NOTIFICATIONCONTENTID"},1));
		sql.addJoin(new Join("NotificationTemplate","NotificationTemplateFields",new String[] {"TEMPLATEID"},new String[] {"TEMPLATEID"},1));
		sql.addSelectColumn(Column.getColumn("NotificationTemplateFields", "*"));
		sql.addSelectColumn(Column.getColumn("NotificationContent", "*"));
		sql.addSortColumn(new SortColumn(Column.getColumn("NotificationTemplateFields", "ORDER_BY"),true));
		cri = cri.and(new  Criteria(Column.getColumn("NotificationTemplateFields", "ISSELECTED"),true,0));
		sql.setCriteria(cri);
		
		final DataObject dob=DataAccessUtil.getInstance().get(sql);
		final ArrayList<String> fields=new ArrayList<String>();
		final String assetData="<table style=\" border-collapse:collapse; \" width=\"70%\" border=\"1\" cellpadding=\"10\" cellspacing=\"0\" ><tbody>$table</tbody></table>";
		final String table="<td style=\"text-align: Left; background:#f7f7f7;\"><span style=\"font-weight: bold;\">$field_name</span><br></td>";
		String populateData="";
		final HashMap<String, String> field_map = new HashMap<String, String>();
		field_map.put("acquisition_date", "display_value");
		field_map.put("operating_system", "os");
		field_map.put("warranty_expiry", "display_value");
		field_map.put("expiry_date", "display_value");
		
		if(dob.containsTable("NotificationContent"))
		{
			final Row assetNotificationRow=dob.getFirstRow("NotificationContent");
			final Boolean isEnabled=(Boolean) assetNotificationRow.get("ISENABLED");
			
			if(isEnabled)
			{
				if(dob.containsTable("NotificationTemplateFields"))
				{
					final Iterator itr=dob.getRows("NotificationTemplateFields");
					while(itr.hasNext())
					{
						final Row row=(Row)itr.next();
						final String field=(String)row.get("FIELDNAME");
						String displayName="";
						if(field.startsWith("udf_")){
							displayName=(String)row.get("DISPLAYNAME");
						}else{
							displayName=bnd.getString((String)row.get("DISPLAYNAME"));
						}
						fields.add(field);
						populateData += StringUtil.getInstance().replaceNotificationVariable(table, displayName,"field_name");	
					}
					populateData="<tr>"+populateData+"</tr>";
				}
				// group the loaned resources by loan id
				final JSONObject notifications = new JSONObject();
				if (resources.length() > 0) {
					for (int i = 0; i < resources.length(); i++) {		
						final JSONObject resLoanJSON = resources.optJSONObject(i);
						// Records without a loan object, or whose borrower mail id is empty, are
						// not grouped.
						if (resLoanJSON != null && resLoanJSON.optJSONObject("asset_loan").optJSONObject("loaned_to").optString("email_id")!=null) {
							final JSONObject loanJSON=resLoanJSON.optJSONObject("asset_loan");
							final String emailId=loanJSON.optJSONObject("loaned_to").optString("email_id");
							final String loanId = loanJSON.optString("id");
							if(!"".equals(emailId) && loanId!=null){
								JSONArray assets= new JSONArray();
								if(notifications.has(loanId)){
									assets= notifications.optJSONArray(loanId);
								}							
								assets.put(resLoanJSON);		
								notifications.put(loanId, assets);
							}
						}
					}
				}

				// One mail is built per loan id, in the key order of the JSON object.
				Iterator itr=notifications.keys();
				while (itr.hasNext()) {
					final String loanId = (String) itr.next();										
					String toAddress =null;
					Long userId =null;
					String to=null;
					String user=null;
					Long customLoanId = null;
					String from=null;					
					final JSONArray assetIds=new JSONArray();
					String mesgToUser=(String)assetNotificationRow.get("CONTENT");
					String subToUser=(String)assetNotificationRow.get("SUBJECT");					
					JSONObject loanJSON=null;
					// Each loan starts its rows from the shared header row.
					String loanRows=populateData;
					
					final JSONArray assets=notifications.optJSONArray(loanId);
					if(assets.length()>0){
						// User, address, end and start values are reassigned by every asset of the
						// loan, so the last asset's values are used in the mail.
						for(int i=0;i<assets.length();i++){
							final JSONObject resLoanJSON=assets.optJSONObject(i);
							assetIds.put(resLoanJSON.optLong("id"));
							loanJSON=resLoanJSON.optJSONObject("asset_loan");
							user=XSSEncoder.getInstance().encodeHTML(loanJSON.optJSONObject("loaned_to").optString("name"));
							toAddress=loanJSON.optJSONObject("loaned_to").optString("email_id");
							userId=loanJSON.optJSONObject("loaned_to").optLong("id");
							// The extended time shown is the end_time of the loan's last asset.
							to=resLoanJSON.optJSONObject("end_time").optString("display_value");
							from=loanJSON.getJSONObject("start_time").getString("display_value");
							customLoanId=loanJSON.optLong("custom_id");
							
							final JSONObject resourceDetails =resLoanJSON.optJSONObject("asset");
							final String name=XSSEncoder.getInstance().encodeHTML(resourceDetails.optString("name"));
							final JSONObject search_criteria = new JSONObject();
							search_criteria.put("field", "name");
							search_criteria.put("condition", "=");
							search_criteria.put("values", new JSONArray().put(name));
							final JSONObject list_info = new JSONObject().put("search_criteria", search_criteria);
							JSONArray assetsJSON1 = null;
							if(AssetUtil.getInstance().isWorkstation(resourceDetails.getLong("id"))){
								assetsJSON1 = SDPAPIUtil.getJSONArrayForEntity("workstation", list_info, null, true, false);
							}else{
								assetsJSON1 = SDPAPIUtil.getJSONArrayForEntity("asset", list_info, null, true, false);
							}
							JSONObject assetJSON = assetsJSON1.optJSONObject(0);
							
							loanRows = populateData(fields,loanRows,assetJSON,field_map);
						}
						// The filled table goes into the ExtendedTime mail variables along with
						// the loan, user and dates.
						String loanAssetData = StringUtil.getInstance().replaceNotificationVariable(assetData, loanRows, "table");
						mesgToUser=StringUtil.getInstance().replaceNotificationVariable(mesgToUser,customLoanId,"Loan");
						mesgToUser=StringUtil.getInstance().replaceNotificationVariable(mesgToUser,loanAssetData,"Loaned Assets");
						mesgToUser=StringUtil.getInstance().replaceNotificationVariable(mesgToUser,user,"User");
						mesgToUser=StringUtil.getInstance().replaceNotificationVariable(mesgToUser,to,"ExtendedTime"); 
						mesgToUser=StringUtil.getInstance().replaceNotificationVariable(mesgToUser,from,"From");
										
						subToUser=StringUtil.getInstance().replaceNotificationVariable(subToUser,customLoanId,"Loan");
						subToUser=StringUtil.getInstance().replaceNotificationVariable(subToUser,user,"User");
						subToUser=StringUtil.getInstance().replaceNotificationVariable(subToUser,loanAssetData,"Loaned Assets");
						subToUser=StringUtil.getInstance().replaceNotificationVariable(subToUser,to,"ExtendedTime"); 
						subToUser=StringUtil.getInstance().replaceNotificationVariable(subToUser,from,"From");
						
						String firstName="-";
						String lastName="-";
						String middleName="-";
						JSONObject userJSON = null;
						try {
							userJSON = SDPAPIUtil.getJSONObjectForEntity("user", userId, EntityOperation.GET, null, null, true, null);						
						} catch (Exception e) {
							logger.log(Level.SEVERE, "Exception while trying to get user details for :" + userId, e);
						}

						if (userJSON != null) {
							firstName = XSSEncoder.getInstance().encodeHTML(userJSON.optString("first_name"));
							middleName = XSSEncoder.getInstance().encodeHTML(userJSON.optString("middle_name"));
							lastName = XSSEncoder.getInstance().encodeHTML(userJSON.optString("last_name"));
						}
						
						mesgToUser=StringUtil.getInstance().replaceNotificationVariable(mesgToUser,firstName,"FirstName");
						mesgToUser=StringUtil.getInstance().replaceNotificationVariable(mesgToUser,middleName,"MiddleName");
						mesgToUser=StringUtil.getInstance().replaceNotificationVariable(mesgToUser,lastName,"LastName");
						
						subToUser=StringUtil.getInstance().replaceNotificationVariable(subToUser,firstName,"FirstName");
						subToUser=StringUtil.getInstance().replaceNotificationVariable(subToUser,middleName,"MiddleName");
						subToUser=StringUtil.getInstance().replaceNotificationVariable(subToUser,lastName,"LastName");
						
						try 
						{
							final String message =NotificationFactory.getInstance().sendMailNotification(toAddress,subToUser,mesgToUser,null,"text/html");
							if(message !=null)
							{
								Long notificationId = NotificationFactory.getInstance().populateNotificationTable(userId,null,subToUser,mesgToUser,"ReturnAssetNotification",message,user,null,null,null,"Loan");
								if(notificationId != null){
									// The loan id string is converted to a Long, and the asset ids
									// of this loan are stored with the history entry.
									AssetLoanUtil.getInstance().updateNotificationHistory("ExtendLoanNotification", new Long(loanId), assetIds, false,notificationId);
								}
							}
							else {
								logger.log(Level.SEVERE,"Mail Box disabled for some mailIDs and so Message is not sentNotify_AssetLoan");
							}
						} catch (Exception e)
						{
							logger.log(Level.SEVERE,"Exception while trying to send Notify_AssetLoan notify users",e);
						}
					}
				}

			}
		}
	
	}

    /**
     * Builds and sends asset notification messages, such as return-asset
     * notifications, and keeps notification template fields in step with UDF
     * column changes.
     */

    public void notifyReturnAssets(JSONArray resources) throws Exception {

        // Mails each borrower one notice for the given returned assets, grouped by borrower name,
        // listing their loan custom ids and an asset table. After a recorded send it updates the
        // loan history for the loan ids collected from the input.
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("NotificationContent"));
        Criteria cri = new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), "ReturnAssetNotification", 0);
        sql.addJoin(new Join("NotificationContent", "NotificationTemplate", new String[]{"NOTIFICATIONCONTENTID"}, new String[]{"NOTIFICATIONCONTENTID"}, 1));
        sql.addJoin(new Join("NotificationTemplate", "NotificationTemplateFields", new String[]{"TEMPLATEID"}, new String[]{"TEMPLATEID"}, 1));
        sql.addSelectColumn(Column.getColumn("NotificationTemplateFields", "*"));
        sql.addSelectColumn(Column.getColumn("NotificationContent", "*"));
        sql.addSortColumn(new SortColumn(Column.getColumn("NotificationTemplateFields", "ORDER_BY"), true));
        cri = cri.and(new Criteria(Column.getColumn("NotificationTemplateFields", "ISSELECTED"), true, 0));
        sql.setCriteria(cri);

        DataObject dob = DataAccessUtil.getInstance().get(sql);

        ArrayList<String> fields = new ArrayList<String>();
        String assetData = "<table style=\" border-collapse:collapse; \" width=\"70%\" border=\"1\" cellpadding=\"10\" cellspacing=\"0\" ><tbody>$table</tbody></table>";
        String table = "<td style=\"text-align: Left; background:#f7f7f7;\"><span style=\"font-weight: bold;\">$field_name</span><br></td>";
        String populateData = "";
        HashMap<String, String> field_map = new HashMap<String, String>();
        field_map.put("acquisition_date", "display_value");
        field_map.put("operating_system", "os");
        field_map.put("warranty_expiry", "display_value");
        field_map.put("expiry_date", "display_value");

        if (dob.containsTable("NotificationContent")) {
            Row assetNotificationRow = dob.getFirstRow("NotificationContent");
            Boolean isEnabled = (Boolean) assetNotificationRow.get("ISENABLED");
            if (isEnabled) {
                if (dob.containsTable("NotificationTemplateFields")) {
                    Iterator itr = dob.getRows("NotificationTemplateFields");
                    while (itr.hasNext()) {
                        Row row = (Row) itr.next();
                        String field = (String) row.get("FIELDNAME");
                        String displayName = "";
                        if (field.startsWith("udf_")) {
                            displayName = (String) row.get("DISPLAYNAME");
                        } else {
                            displayName = bnd.getString((String) row.get("DISPLAYNAME"));
                        }
                        fields.add(field);
                        populateData += StringUtil.getInstance().replaceNotificationVariable(table, displayName, "field_name");
                    }
                    populateData = "<tr>" + populateData + "</tr>";
                }
                JSONObject notifications = new JSONObject();
                // Loan ids are gathered once across all input records for the history updates
                // after each send.
                ArrayList loanIds = new ArrayList();
                if (resources.length() > 0) {
                    for (int i = 0; i < resources.length(); i++) {
                        JSONObject resLoanJSON = resources.optJSONObject(i);
                        if (resLoanJSON != null) {
                            if (resLoanJSON.optJSONObject("asset_loan").optJSONObject("loaned_to").optString("email_id") != null) {
                                JSONObject loanJSON = resLoanJSON.optJSONObject("asset_loan");
                                String emailId = loanJSON.optJSONObject("loaned_to").optString("email_id");
                                String user = loanJSON.optJSONObject("loaned_to").optString("name");
                                Long loanId = loanJSON.optLong("id");
                                Long customLoanId = loanJSON.optLong("custom_id");
                                // Records with a blank borrower mail id or a null name are
                                // skipped.
                                if (!emailId.isEmpty() && user != null) {
                                    JSONArray assets = new JSONArray();
                                    JSONArray loans = new JSONArray();
                                    // Records of one borrower name share one entry holding their
                                    // assets and distinct custom loan ids.
                                    if (notifications.has(user)) {
                                        if (notifications.optJSONObject(user).has("assets")) {
                                            assets = notifications.optJSONObject(user).optJSONArray("assets");
                                        }
                                        if (notifications.optJSONObject(user).has("loans")) {
                                            loans = notifications.optJSONObject(user).optJSONArray("loans");
                                        }
                                    }
                                    assets.put(resLoanJSON);
                                    Boolean isAddLoan = true;
                                    // A custom loan id already listed for the borrower is not
                                    // added again, so two assets of loan 12 list 12 once.
                                    for (int j = 0; j < loans.length(); j++) {
                                        if (customLoanId.equals(loans.optLong(j))) {
                                            isAddLoan = false;
                                        }
                                    }
                                    if (isAddLoan) {
                                        loans.put(customLoanId);
                                    }
                                    notifications.put(user, new JSONObject().put("assets", assets).put("loans", loans));
                                    if (!loanIds.contains(loanId)) {
                                        loanIds.add(loanId);
                                    }
                                }
                            }
                        }
                    }
                }
                Iterator itr = notifications.keys();

                while (itr.hasNext()) {
                    String userName = (String) itr.next();
                    String toAddress = null;
                    Long userId = null;
                    String from = null;
                    String to = null;
                    JSONArray assetIds = new JSONArray();
                    String mesgToUser = (String) assetNotificationRow.get("CONTENT");
                    String subToUser = (String) assetNotificationRow.get("SUBJECT");
                    JSONArray assets = notifications.optJSONObject(userName).optJSONArray("assets");
                    JSONArray loans = notifications.optJSONObject(userName).optJSONArray("loans");
                    // Rows of this user's assets, starting from the header row
                    String userRows = populateData;
                    for (int i = 0; i < assets.length(); i++) {
                        JSONObject resLoanJSON = assets.optJSONObject(i);
                        assetIds.put(resLoanJSON.optLong("id"));
                        JSONObject loanJSON = resLoanJSON.optJSONObject("asset_loan");

                        // The grouping key is replaced by the HTML-encoded borrower name taken
                        // from each record, which is the name used in the mail.
                        userName = XSSEncoder.getInstance().encodeHTML(loanJSON.optJSONObject("loaned_to").optString("name"));
                        toAddress = loanJSON.optJSONObject("loaned_to").optString("email_id");
                        userId = loanJSON.optJSONObject("loaned_to").optLong("id");
                        from = resLoanJSON.optJSONObject("start_time").optString("display_value");
                        to = resLoanJSON.optJSONObject("end_time").optString("display_value");
                        JSONObject resourceDetails = resLoanJSON.optJSONObject("asset");

                        //Get asset/workstation details for listed assets
                        String name = XSSEncoder.getInstance().encodeHTML(resourceDetails.optString("name"));
                        JSONObject search_criteria = new JSONObject();
                        search_criteria.put("field", "name");
                        search_criteria.put("condition", "=");
                        search_criteria.put("values", new JSONArray().put(name));
                        JSONObject list_info = new JSONObject().put("search_criteria", search_criteria);

                        JSONArray assetsJSON1 = null;
                        if (AssetUtil.getInstance().isWorkstation(resourceDetails.getLong("id"))) {
                            assetsJSON1 = SDPAPIUtil.getJSONArrayForEntity("workstation", list_info, null, true, false);
                        } else {
                            assetsJSON1 = SDPAPIUtil.getJSONArrayForEntity("asset", list_info, null, true, false);
                        }
                        JSONObject assetJSON = assetsJSON1.optJSONObject(0);

                        userRows = populateData(fields, userRows, assetJSON, field_map);
                    }
                    String userAssetData = StringUtil.getInstance().replaceNotificationVariable(assetData, userRows, "table");
                    // The whole array of custom loan ids fills the Loan variable of subject and
                    // content.
                    mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, loans, "Loan");
                    mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, userAssetData, "Loaned Assets");
                    mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, userName, "User");
                    mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, from, "From");
                    mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, to, "To");

                    subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, loans, "Loan");
                    subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, userName, "User");
                    subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, from, "From");
                    subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, to, "To");
                    subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, userAssetData, "Loaned Assets");

                    String firstName = "-";
                    String lastName = "-";
                    String middleName = "-";
                    JSONObject userJSON = null;
                    try {
                        userJSON = SDPAPIUtil.getJSONObjectForEntity("user", userId, EntityOperation.GET, null, null, true, null);
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "Exception while trying to get user details for :" + userId, e);
                    }
                    if (userJSON != null) {
                        firstName = XSSEncoder.getInstance().encodeHTML(userJSON.optString("first_name"));
                        middleName = XSSEncoder.getInstance().encodeHTML(userJSON.optString("middle_name"));
                        lastName = XSSEncoder.getInstance().encodeHTML(userJSON.optString("last_name"));
                    }
                    mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, firstName, "FirstName");
                    mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, middleName, "MiddleName");
                    mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, lastName, "LastName");

                    subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, firstName, "FirstName");
                    subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, middleName, "MiddleName");
                    subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, lastName, "LastName");

                    try {
                        String message = NotificationFactory.getInstance().sendMailNotification(toAddress, subToUser, mesgToUser, null, "text/html");
                        if (message != null) {
                            Long notificationId = NotificationFactory.getInstance().populateNotificationTable(userId, null, subToUser, mesgToUser, "ReturnAssetNotification", message, userName, null, null, null, "Loan");
                            if (notificationId != null) {
                                // Each loan id in the collected list gets a history entry with
                                // this borrower's asset ids and the notification id.
                                for (int i = 0; i < loanIds.size(); i++) {
                                    Long loanId = (Long) loanIds.get(i);
                                    AssetLoanUtil.getInstance().updateNotificationHistory("ReturnAssetNotification", loanId, assetIds, false, notificationId);
                                }
                            }
                        } else {
                            logger.log(Level.SEVERE, "Mail Box disabled for some mailIDs and so Message is not sentNotify_AssetLoan");
                        }
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "Exception while trying to send Notify_AssetLoan notify users", e);
                    }

                }
            }
        }
    }

    /**
     *
     * Method to check whether a notification content matching the given type
     * has a frequency set
     *
     * @param notifyType
     * @return Boolean
     *
     */
    public Boolean isNotifyPeriodically(String notifyType) throws Exception {
        DataObject dObj = null;
        Criteria crit = null;
        Object object = null;

        // Queries NotificationContent on each call; the loan expiry job calls it several times per
        // run and once per asset in periodic mode.
        crit = new Criteria(new Column("NotificationContent", "NOTIFICATIONTYPE"), notifyType, 2, false);
        crit = crit.and(new Criteria(new Column("NotificationContent", "FREQUENCY"), object, 1));
        dObj = DataAccessUtil.getInstance().get("NotificationContent", crit);
        // Any matching row makes the answer true; no row gives false.
        if (dObj.isEmpty()) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Appends one data row for the given record to template and returns it: a <tr> is put in front
     * of the whole template, then one cell per field in order, then </tr>. Values come from the
     * record by field rules, are HTML-encoded, and missing or blank ones show "-". Fields
     * [resource_name, operating_system] with name PC1 and operating_system {os: W} give cells PC1
     * and W.
     */
    public String populateData(ArrayList<String> fields, String template, JSONObject data, HashMap<String, String> field_map) throws Exception {
        template = "<tr>" + template;
        String table = "<td style=\"text-align: Left; background:#f7f7f7;\"><span style=\"font-weight: bold;\">$field_name</span><br></td>";
        String field = "";
        try {
            for (String field1 : fields) {
                field = field1;
                logger.log(Level.INFO, "Inside populateData. Field  is : " + field);
                Object value = null;
                // resource_name reads the top-level name; null or absent gives "-".
                if (field.equalsIgnoreCase("resource_name")) {
                    if (data.has("name") && data.get("name") != JSONObject.NULL) {
                        value = data.getString("name");
                    } else {
                        value = "-";
                    }
                } else if (field.equalsIgnoreCase("service_tag") || field.equalsIgnoreCase("system_manufacturer")) {
                    if (data.has("computer_system") && data.get("computer_system") != JSONObject.NULL) {
                        value = data.getJSONObject("computer_system").opt(field);
                    } else {
                        value = "-";
                    }
                } else if (field.startsWith("udf_")) {
                    if (data.has("udf_fields") && data.get("udf_fields") != JSONObject.NULL && data.optJSONObject("udf_fields").has(field) && data.optJSONObject("udf_fields").get(field) != JSONObject.NULL) {
                        JSONObject udf_fields = data.optJSONObject("udf_fields");
                        if (field.startsWith("udf_date_")) {
                            value = udf_fields.getJSONObject(field).get("display_value");
                        } else {
                            value = udf_fields.get(field);
                        }
                    } else if (data.has("workstation_udf_fields") && data.get("workstation_udf_fields") != JSONObject.NULL && data.optJSONObject("workstation_udf_fields").has(field) && data.optJSONObject("workstation_udf_fields").get(field) != JSONObject.NULL) {
                        JSONObject workstation_udf_fields = data.optJSONObject("workstation_udf_fields");
                        if (field.startsWith("udf_date_")) {
                            value = workstation_udf_fields.getJSONObject(field).get("display_value");
                        } else {
                            value = workstation_udf_fields.get(field);
                        }
                    } else {
                        value = "-";
                    }
                } else {
                    // Object values read the key named in field_map, or name when not mapped;
                    // plain values are used as they are.
                    if (data.has(field) && data.get(field) != JSONObject.NULL) {
                        if (data.get(field) instanceof JSONObject) {
                            JSONObject object_data = data.getJSONObject(field);
                            if (field_map.containsKey(field)) {
                                value = object_data.get(field_map.get(field));
                            } else {
                                value = object_data.get("name");
                            }
                        } else {
                            value = data.get(field);
                        }
                    } else {
                        value = "-";
                    }
                }

                // Null, empty and JSON-null values left from the lookups all show as "-".
                if (value == null || value.equals(null) || value.equals("")) {
                    value = "-";
                }

                template += StringUtil.getInstance().replaceNotificationVariable(table, XSSEncoder.getInstance().encodeHTML(String.valueOf(value)), "field_name");
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception  populateData:", e);
        }
        template += "</tr>";
        return template;
    }

    /**
     * Deletes template fields for the removed UDF columns of tableName, then updates the remaining
     * template fields from the current aliases: Multi Line aliases have their template rows
     * removed, and others get DISPLAYNAME set from ALIASNAME. All changes to the fetched template
     * rows are saved in one update.
     */
    public void updateUdfFields(String tableName, ArrayList removedColumns) throws Exception {
        // Removed columns are deleted directly in the database, before the template rows are read,
        // so they are absent from the data object edited below.
        if (removedColumns.size() > 0) {
            Criteria cr = new Criteria(Column.getColumn("NotificationTemplateFields", "TABLENAME"), tableName, 0);
            cr = cr.and(new Criteria(Column.getColumn("NotificationTemplateFields", "COLUMNNAME"), removedColumns.toArray(), 8));
            ResourcesUtil.getInstance().delete(cr);
        }

        SelectQueryImpl query = new SelectQueryImpl(Table.getTable("ColumnAliases"));

        query.setCriteria(new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), tableName, 0));
        query.addSelectColumn(Column.getColumn("ColumnAliases", "*"));
        DataObject dobject = DataAccessUtil.getInstance().get(query);

        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("NotificationTemplateFields"));
        sq.setCriteria(new Criteria(Column.getColumn("NotificationTemplateFields", "TABLENAME"), tableName, 0));
        sq.addSelectColumn(Column.getColumn("NotificationTemplateFields", "*"));
        DataObject dob1 = DataAccessUtil.getInstance().get(sq);

        if (dobject.containsTable("ColumnAliases")) {
            Iterator udfItr = dobject.getRows("ColumnAliases");
            while (udfItr.hasNext()) {
                Row row = (Row) udfItr.next();
                String columnName = row.getString("COLUMNNAME");
                String field_type = row.getString("FIELD_TYPE");
                // Multi Line fields are not offered in templates, so any template row for such a
                // column is deleted.
                if (field_type.equalsIgnoreCase("Multi Line")) {
                    dob1.deleteRows("NotificationTemplateFields", new Criteria(Column.getColumn("NotificationTemplateFields", "COLUMNNAME"), columnName, 0));
                } else {
                    dob1.set("NotificationTemplateFields", "DISPLAYNAME", row.getString("ALIASNAME"), new Criteria(Column.getColumn("NotificationTemplateFields", "COLUMNNAME"), columnName, 0));
                }
            }
        }

        // The update sends the deletions and display name changes made on the data object.
        ResourcesUtil.getInstance().update(dob1);
    }
}
