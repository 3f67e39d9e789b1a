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

public class AssetNotificationUtil
{

    /**
     * Built once per instance, and the class keeps a single instance, so the user id is the one
     * current at first use.
     */
    SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
    private Logger logger = null;
    private static AssetNotificationUtil assetNotUtilObj = null;
    private static Hashtable assetNotHash = null;

    public static final String AUDIT_CHANGE_NOTIFICATION = "Notify_Audit_Changes";
    public static final String PROHIBITED_SOFTWARE_NOTIFICATION = "Notify_Prohibited_Software";
    public static final String SW_UNDER_COMPLIANCE_NOTIFICATION = "Notify_SW_Under_Compliance";
    public static final String ASSET_LEASE_EXPIRY_NOTIFICATION = "LoanExpiryNotification";
    public static final String ASSET_EXPIRY_NOTIFICATION = "Notify_Asset_Expiry";
    public static final String ASSET_WARRANTY_EXPIRY_NOTIFICATION = "Notify_Asset_Warranty_Expiry";
    public static final String WARN_PROHIBITED_SW_TO_USERS_NOTIFICATION = "notifyProhibitedSWToUsers";

    public static final String ASSIGN_OWNER_NOTIFICATION = "AssignOwnerNotification";
    public static final String DE_ASSIGN_OWNER_NOTIFICATION = "DeAssignOwnerNotification";
    public static final String NEW_LOAN_NOTIFICATION = "NewLoanNotification";
    public static final String RETURN_ASSET_NOTIFICATION = "ReturnAssetNotification";
    public static final String EXTEND_LOAN_NOTIFICATION = "ExtendLoanNotification";

    public static final String NOTIFY_BEFORE = "notifyBefore";
    public static final String NOTIFY_AFTER = "notifyAfter";
    public static final String NOTIFY_FREQUENCY = "notifyFrequency";

    private DBUtilities dbUtils;

    private AssetNotificationUtil() throws Exception {
        logger = Logger.getLogger(AssetNotificationUtil.class.getName());
        init();
    }

    private void init() throws Exception {
        dbUtils = DBUtilities.getInstance();
    }

    /**
     * Lazy singleton. The static audit hash is created only here, so the instance methods rely on
     * getInstance having run.
     */
    public synchronized static AssetNotificationUtil getInstance() throws Exception {
        if (assetNotUtilObj == null) {
            assetNotUtilObj = new AssetNotificationUtil();
            assetNotHash = new Hashtable();
        }
        return assetNotUtilObj;
    }

    /**
     * A blank token is ignored, and a null auditId adds nothing, not even an empty list. The same
     * list object is stored back, and duplicate ids are kept.
     */
    public void addAuditIdToList(String token, Long auditId) throws Exception {
        if (token != null && !("".equals(token.trim()))) {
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
     * Returns null for a blank token or for a token that has no ids yet.
     */
    public ArrayList getAuditList(String token) throws Exception {
        ArrayList auditList = null;
        if (token != null && !("".equals(token.trim()))) {
            auditList = (ArrayList) assetNotHash.get(token);
        }
        return auditList;
    }

    /**
     * Hashtable rejects null keys, so a null token throws NullPointerException here. A blank or
     * unknown token does nothing.
     */
    public void removeAuditToken(String auditToken){
        assetNotHash.remove(auditToken);
    }

    private ArrayList<Long> getDOForProhibitedSW(String auditToken) throws Exception {
        ArrayList<Long> toReturn = new ArrayList();
        SelectQuery sql = new SelectQueryImpl(Table.getTable("AuditHistory"));
        Column col = Column.getColumn("AuditHistory", "AUDITID").count();
        col.setColumnName("AUDITID");
        col.setColumnAlias("AUDITID");
        col.setTableAlias("AuditHistory");
        sql.addSelectColumn(col);
        sql.addSelectColumn(Column.getColumn("AuditHistory", "WORKSTATIONID"));

        SelectQuery subSql = new SelectQueryImpl(Table.getTable("AuditHistory"));
        Column subCol = Column.getColumn("AuditHistory", "WORKSTATIONID");
        subSql.addSelectColumn(subCol);
        Criteria subCri = new Criteria(Column.getColumn("AuditHistory", "AUDITTOKEN"), auditToken, 0);
        subSql.setCriteria(subCri);

        // The subquery yields the workstations audited under this token. The outer query then
        // counts each one's full AuditHistory.
        Column dc = new DerivedColumn("WORKSTATIONID", subSql);

        Criteria cri = new Criteria(Column.getColumn("AuditHistory", "WORKSTATIONID"), dc, 8);
        sql.setCriteria(cri);

        Column gbcCol = Column.getColumn("AuditHistory", "WORKSTATIONID");
        List list = new ArrayList();
        list.add(Column.getColumn("AuditHistory", "WORKSTATIONID"));
        // The group-by condition is applied to the counted AUDITID column with the value 1, so col
        // must keep the alias AUDITID set above.
        GroupByClause gbc = new GroupByClause(list, new Criteria(col, Integer.valueOf(1), 0));
        sql.setGroupByClause(gbc);

        logger.log(Level.INFO, "The query for Prohibited SW : " + RelationalAPI.getInstance().getSelectSQL(sql));

        RelationalAPI relapi = RelationalAPI.getInstance();
        Connection conn = null;
        DataSet data = null;
        try {
            conn = relapi.getConnection();
            // The query object is handed over before execution, so this call has to come before
            // executeQuery.
            MDHSettings.getInstance().updateHelpdeskCriteria(sql);
            data = relapi.executeQuery(sql, conn);
            while (data.next()) {
                toReturn.add((Long) data.getValue("WORKSTATIONID"));
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Problem while getting DO for prohibited software :");
            ex.printStackTrace();
        } finally {
            // Both are closed on every path, including when getConnection or the query fails.
            DBUtilities.closeQuietly(data);
            DBUtilities.closeQuietly(conn);
        }
        return toReturn;
    }

    private HashMap<String, ArrayList<String>> getWSDetailsForProhibitedSW(String auditToken, HashMap<String, ArrayList<String>> swMap) throws Exception {

        ArrayList array = new ArrayList();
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

        Criteria swCri = new Criteria(Column.getColumn("SoftwareType", "SOFTWARETYPE"), "Prohibited", 0);
        swCri = swCri.and(new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONID"), array.toArray(), 8));

        sql.setCriteria(swCri);

        DataObject dObj = DataAccessUtil.getInstance().get(sql);

        if (!dObj.isEmpty() && dObj.containsTable("SystemInfo") && dObj.containsTable("SoftwareList")) {
            Iterator iter = dObj.getRows("SoftwareList");
            while (iter.hasNext()) {
                ArrayList<String> wsArray = new ArrayList();
                Row sRow = (Row) iter.next();
                String swName = (String) sRow.get("SOFTWARENAME");
                // A list already in swMap is extended in place, so entries with the same software
                // name merge under one heading.
                if (swMap.containsKey(swName)) {
                    wsArray = swMap.get(swName);
                }

                Iterator swInfoItr = dObj.getRows("SoftwareInfo", sRow);
                // Numbering continues after any workstations already listed for this software
                // name. If two are listed, the first new one is "3.".
                int wsCount = wsArray.size() + 1;
                while (swInfoItr.hasNext()) {
                    Row swInfoRow = (Row) swInfoItr.next();
                    Row wsRow = dObj.getRow("SystemInfo", swInfoRow);
                    if (wsRow != null) {
                        String wsName = (String) wsRow.get("WORKSTATIONNAME");
                        wsArray.add(wsCount + "." + wsName);
                    }
                    // The counter advances even when no SystemInfo row is found, so the numbers
                    // can have gaps.
                    wsCount++;
                }
                swMap.put(swName, wsArray);
            }
        }

        return swMap;
    }

    private String constructDescription(String description, HashMap<String, ArrayList<String>> swMap){
        int count = 1;
        // HashMap order is unspecified, so the order of software in the mail is too. The count
        // only follows iteration order.
        for (Map.Entry<String, ArrayList<String>> entry : swMap.entrySet())
                {
                    String swName = entry.getKey();
                    ArrayList<String> wsNames = entry.getValue();

                    description += "\n\n"+count+"."+swName+": \n";
                    String line = "";
                    // The underline is four characters longer than the name. For "Foo" under count
                    // 1, the heading "1.Foo: " is seven characters and so is "=======".
                    for(int i = 0; i<swName.length();i++){
                        line+="=";
                    }
                    line = line+"====";

                    description += line+"\n";
                    for(String wsName: wsNames){
                        description += "     "+wsName +"\n";
                    }
                    count++;
                }

        return description;
    }

    /**
     * Builds one mail covering prohibited software found in this token's audits. The entry for the
     * token is never removed here.
     */
    public void notifyProhibitedSoftware(String auditToken) throws Exception {
        HashMap<String, ArrayList<String>> swMap = new HashMap();
        ArrayList<String> wsArray = new ArrayList();

        if (auditToken != null && !("".equals(auditToken.trim()))) {
            String toAddress = fetchEmailIdsToNotify(PROHIBITED_SOFTWARE_NOTIFICATION);
            // Only an empty string stops here. The recipient list itself is used unchanged as the
            // mail address.
            if ("".equals(toAddress)) {
                logger.log(Level.INFO, "Mail ID list is empty");
                return;
            }
            ArrayList auditList = getAuditList(auditToken);
            // Without recorded audit ids there is nothing to match, so no mail is sent.
            if (auditList == null || auditList.size() == 0) {
                logger.log(Level.INFO, "auditID list is empty or NULL for Token ==> " + auditToken);
                return;
            }
            String title = SDDataManager.getInstance().getProductName()+" Alert - Prohibited Software Installations";
            String description = "Dear Administrator, \n\n Following prohibited software installations were identified during the recent audit.";

            SelectQuery sq = new SelectQueryImpl(Table.getTable("SwAuditHistory"));
            sq.addSelectColumn(Column.getColumn("SwAuditHistory", "SWAUDITID"));
            sq.addSelectColumn(Column.getColumn("SwAuditHistory", "AUDITID"));
            sq.addSelectColumn(Column.getColumn("SwAuditHistory", "SOFTWAREID"));
            sq.addSelectColumn(Column.getColumn("SwAuditHistory", "OPERATION"));
            // Only SwAuditHistory rows with OPERATION 1 for this token's audit ids are considered.
            Criteria c0 = new Criteria(Column.getColumn("SwAuditHistory", "OPERATION"), Integer.valueOf(1), 0);
            Criteria c1 = new Criteria(Column.getColumn("SwAuditHistory", "AUDITID"), auditList.toArray(), 8);
            c0 = c0.and(c1);

            sq.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWAREID"));
            sq.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWARENAME"));
            sq.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWARETYPEID"));

            String[] base = {"SOFTWAREID"};
            String[] derived = {"SOFTWAREID"};
            Join j1 = new Join("SwAuditHistory", "SoftwareList", base, derived, 1);
            sq.addJoin(j1);

            sq.addSelectColumn(Column.getColumn("SoftwareType", "SOFTWARETYPEID"));
            sq.addSelectColumn(Column.getColumn("SoftwareType", "SOFTWARETYPE"));

            base = new String[]{"SOFTWARETYPEID"};
            derived = new String[]{"SOFTWARETYPEID"};
            Join j0 = new Join("SoftwareList", "SoftwareType", base, derived, 2);
            sq.addJoin(j0);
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
            sq.addSortColumn(new SortColumn(Column.getColumn("SystemInfo", "WORKSTATIONID"), false));

            base = new String[]{"WORKSTATIONID"};
            derived = new String[]{"WORKSTATIONID"};
            Join j3 = new Join("AuditHistory", "SystemInfo", base, derived, 1);
            sq.addJoin(j3);

            sq.setCriteria(c0);


            DataObject dObject = DataAccessUtil.getInstance().get(sq);
            if (!dObject.isEmpty()) {
                Iterator swRowsItr = dObject.getRows("SoftwareList");
                while(swRowsItr.hasNext()){
                    Row swRow = (Row)swRowsItr.next();
                    String swName = (String)swRow.get("SOFTWARENAME");
                    Iterator swAuditRowsItr = dObject.getRows("SwAuditHistory", swRow);
                    // Numbering restarts at 1 for each software.
                    int wsCount = 1;
                    while(swAuditRowsItr.hasNext()){
                        Row swAuditRow = (Row) swAuditRowsItr.next();
                        // The j2 join is passed explicitly to pick the AuditHistory rows linked
                        // through AUDITID.
                        Iterator auditRowsItr = dObject.getRows("AuditHistory", swAuditRow, j2);
                        while (auditRowsItr.hasNext()){
                            Row auditRow = (Row)auditRowsItr.next();
                            Row wsRow = dObject.getRow("SystemInfo", auditRow);
                            if(wsRow != null){
                                String wsName = (String) wsRow.get("WORKSTATIONNAME");
                                wsArray.add(wsCount+"."+wsName);
                            }
                            wsCount++;
                        }
                    }
                    // The list is replaced only after it has been stored. An empty one is kept and
                    // reused for the next software, so lists never leak between names.
                    if(wsArray.size()>0){
                        swMap.put(swName, wsArray);
                        wsArray = new ArrayList();
                    }
                }
            }



            // The second pass adds prohibited software installed on workstations chosen by
            // getDOForProhibitedSW. It appends to the names found above.
            swMap = getWSDetailsForProhibitedSW(auditToken,swMap);

            // No mail is sent when neither pass found anything.
            if(!swMap.isEmpty()){
                description = constructDescription(description, swMap);
                NotificationFactory.getInstance().sendMailNotification(toAddress, title, description);
            }
        } else {
            logger.log(Level.INFO, "Audit Token  is empty");
        }
    }

}
