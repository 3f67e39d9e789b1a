package com.adventnet.servicedesk.reports.utils;

import java.util.ArrayList;
import java.util.List;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;

/** The custom reports: the reports a user may list, and the folders and modules his roles keep from him. */
public class CustomReportUtil {

    private static CustomReportUtil instance = null;

    protected CustomReportUtil() {
    }

    public static CustomReportUtil getInstance() {
        if (instance == null) {
            instance = new CustomReportUtil();
        }
        return instance;
    }

    /**
     * The reports with their folder and owner, as the reports' home lists them: REPORTID as "id",
     * "ReportType ID", "Name", "Description", "Folder", "Public report", MODULE_ID, "Owner", "OwnerID".
     * A folder id keeps the reports of that folder, a view name those of the folder of that name.
     */
    public SelectQueryImpl getReportItemsQuery(String viewName, Long folderId, Long userId) throws Exception {
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("CustomReport_Details"));
        sql.addJoin(new Join("CustomReport_Details", "CustomReport_Folder", new String[]{"FOLDER_ID"}, new String[]{"FOLDER_ID"}, Join.INNER_JOIN));
        sql.addJoin(new Join("CustomReport_Details", "AaaUser", new String[]{"OWNERID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));
        sql.addSelectColumn(Column.getColumn("CustomReport_Details", "REPORTID", "id"));
        sql.addSelectColumn(Column.getColumn("CustomReport_Details", "REPORTTYPE_ID", "ReportType ID"));
        sql.addSelectColumn(Column.getColumn("CustomReport_Details", "REPORT_NAME", "Name"));
        sql.addSelectColumn(Column.getColumn("CustomReport_Details", "DESCRIPTION", "Description"));
        sql.addSelectColumn(Column.getColumn("CustomReport_Folder", "FOLDER_NAME", "Folder"));
        sql.addSelectColumn(Column.getColumn("CustomReport_Details", "IS_PUBLIC", "Public report"));
        sql.addSelectColumn(Column.getColumn("CustomReport_Details", "MODULE_ID"));
        sql.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME", "Owner"));
        sql.addSelectColumn(Column.getColumn("CustomReport_Details", "OWNERID", "OwnerID"));
        Criteria criteria = null;
        if (folderId != null) {
            criteria = new Criteria(Column.getColumn("CustomReport_Folder", "FOLDER_ID"), folderId, QueryConstants.EQUAL);
        }
        if (viewName != null) {
            Criteria byName = new Criteria(Column.getColumn("CustomReport_Folder", "FOLDER_NAME"), viewName, QueryConstants.EQUAL);
            criteria = criteria == null ? byName : criteria.and(byName);
        }
        if (criteria != null) {
            sql.setCriteria(criteria);
        }
        return sql;
    }

    /**
     * Names of the report modules that the user's edition keeps out of reports. The core edition keeps
     * none out; an edition adds its own.
     */
    ArrayList<String> getRestrictedModules() throws Exception {
        return new ArrayList<>();
    }

    /** The reports kept out with their module (getRestrictedModules), ANDed onto the criteria; the criteria alone when none is. */
    public Criteria getRestrictedModulesCriteria(Criteria criteria) throws Exception {
        ArrayList<String> modules = getRestrictedModules();
        if (modules.isEmpty()) {
            return criteria;
        }
        SelectQueryImpl restricted = new SelectQueryImpl(Table.getTable("Report_Modules"));
        restricted.addSelectColumn(Column.getColumn("Report_Modules", "MODULE_ID"));
        restricted.setCriteria(new Criteria(Column.getColumn("Report_Modules", "MODULE_NAME"), modules.toArray(), QueryConstants.IN));
        Criteria kept = new Criteria(Column.getColumn("CustomReport_Details", "MODULE_ID"), new DerivedColumn("MODULE_ID", restricted), QueryConstants.NOT_IN);
        return criteria == null ? kept : criteria.and(kept);
    }

    /**
     * The folders (by their name's resource key) hidden for the modules the user's edition lacks, as a list an
     * edition adds to: none in the core edition.
     */
    public List hideReportFoldersBasedOnModules() throws Exception {
        return new ArrayList();
    }

    /** The report folders' criteria: the folders that the user's roles keep from him (getRejectFilesListBasedOnPermission) are left out. */
    public Criteria modifyCriteriaforReportFolders(Criteria criteria) throws Exception {
        List<String> rejected = getRejectFilesListBasedOnPermission();
        if (rejected.isEmpty()) {
            return criteria;
        }
        Criteria kept = new Criteria(Column.getColumn("CustomReport_Folder", "FOLDER_NAME"), rejected.toArray(), QueryConstants.NOT_IN);
        return criteria == null ? kept : criteria.and(kept);
    }

    /** The criteria on a module's report columns (ReportColumnDetails): the core edition keeps every column. */
    public Criteria getReportColumnScopingCriteria(Long moduleId, Criteria criteria) throws Exception {
        return criteria;
    }

    /** The id of the report module of that name (Report_Modules), or null. */
    public Long getModuleIdByName(String moduleName) throws Exception {
        DataObject dobj = DataAccessUtil.getInstance().get("Report_Modules", new Criteria(Column.getColumn("Report_Modules", "MODULE_NAME"), moduleName, QueryConstants.EQUAL));
        return dobj.containsTable("Report_Modules") ? (Long) dobj.getFirstValue("Report_Modules", "MODULE_ID") : null;
    }

    /** Logs the reports' settings that a user's report is read with (ReportUtil's report settings). */
    public void showUserReportProperties() throws Exception {
        java.util.logging.Logger.getLogger(CustomReportUtil.class.getName()).log(java.util.logging.Level.FINE, "Report settings: {0}", ReportUtil.getInstance().getReportSettingVariables());
    }

    /** The values of a report filter's column: the column of its table (the report sub module's, which an edition narrows). */
    public SelectQueryImpl constructSQL(String tableName, String columnName, String subModuleId) throws Exception {
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(tableName));
        sql.addSelectColumn(Column.getColumn(tableName, columnName));
        return sql;
    }

    /** Whether the user may report on the module: a report module that his edition does not keep out. */
    public boolean isModuleAllowed(Long moduleId) throws Exception {
        if (moduleId == null) {
            return false;
        }
        DataObject dobj = DataAccessUtil.getInstance().get("Report_Modules", new Criteria(Column.getColumn("Report_Modules", "MODULE_ID"), moduleId, QueryConstants.EQUAL));
        if (!dobj.containsTable("Report_Modules")) {
            return false;
        }
        Row row = dobj.getFirstRow("Report_Modules");
        return !getRestrictedModules().contains(row.get("MODULE_NAME"));
    }

    /** The default folders (by their name's resource key) whose module the user has no role to view. */
    public List<String> getRejectFilesListBasedOnPermission() throws Exception {
        List<String> folders = new ArrayList<>();
        ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
        if (!sdUtil.isUserContainsRole("ViewRequests")) {
            folders.add("sdp.folder.servicerequests");
            folders.add("sdp.folder.incidentrequests");
        }
        if (!sdUtil.isUserContainsRole("ViewProblems")) {
            folders.add("sdp.folder.allproblems");
            folders.add("sdp.folder.pendingproblems");
            folders.add("sdp.folder.completedproblems");
        }
        if (!sdUtil.isUserContainsRole("ViewChanges")) {
            folders.add("sdp.folder.allchanges");
            folders.add("sdp.folder.pendingchanges");
            folders.add("sdp.folder.completedchanges");
        }
        if (!sdUtil.isUserContainsRole("ViewReleases")) {
            folders.add("sdp.folder.allreleases");
        }
        if (!sdUtil.isUserContainsRole("ViewPurchaseOrder")) {
            folders.add("sdp.header.purchase");
        }
        if (!sdUtil.isUserContainsRole("ViewContract")) {
            folders.add("sdp.header.contracts");
        }
        if (!sdUtil.isUserContainsRole("ViewInventoryWS")) {
            folders.add("sdp.inventory.assets.all");
            folders.add("sdp.folder.auditreport");
            folders.add("sdp.folder.WSreport");
            folders.add("sdp.folder.software");
            folders.add("sdp.folder.servers");
            folders.add("sdp.folder.allcomputers");
        }
        return folders;
    }

    /**
     * The fields that the user's edition keeps out of lists and reports, by API key, each as
     * `<table>.<column>`: none in the core edition; an edition adds its own.
     */
    public java.util.HashMap<String, String> getRestrictedAPIKeysWithDBInfo() throws Exception {
        return new java.util.HashMap<>();
    }
}
