package com.calvodex.servicedesk.reports.data;

import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.CaseExpression;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.DeleteUtil;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.reports.utils.CustomReportUtil;
import com.adventnet.servicedesk.reports.utils.ReportException;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldConstants;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldUtil;
import com.calvodex.servicedesk.common.util.PersonalizationUtil;
import com.calvodex.servicedesk.reports.apifw.data.APIReportData;
import com.calvodex.servicedesk.reports.apifw.utils.APIReportUtil;
import com.calvodex.servicedesk.reports.home.ReportHome;
import com.calvodex.servicedesk.reports.home.ReportHomeView;
import com.calvodex.servicedesk.reports.utils.ReportAPI;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.utils.HashDSTransformer;
import com.calvodex.servicedesk.utils.Layout;
import com.calvodex.servicedesk.utils.RowMap;
import com.calvodex.servicedesk.utils.SDQueryExecutor;
import com.calvodex.servicedesk.utils.SDTxHandler;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.File;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class ReportDataUtil {
    /**
     * Shared ReportUtil used here for audit logs, mails, schedule mappings, report-type names and
     * report directory paths.
     */
    protected final ReportUtil reportUtil = ReportUtil.getInstance();
    /**
     * Lazily filled by getInstance and then returned to every caller; deleteReport also reads it
     * directly to reach getReports.
     */
    private static ReportDataUtil reportDataUtil = null;

    /**
     * Protected so a subclass can be returned from getInstance in place of this class.
     */
    protected ReportDataUtil() {
    }

    /**
     * Asks ServiceDeskUtil for the class registered under REPORT_DATA_UTIL; if that fails, the
     * failure is logged and the base class is built instead, so a non-null instance is returned
     * either way. Once the static field is set, later calls skip the lookup.
     */
    public static ReportDataUtil getInstance() {
        if (reportDataUtil == null) {
            try {
                reportDataUtil = (ReportDataUtil) ServiceDeskUtil.getUtilClassInstance("REPORT_DATA_UTIL", null);
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Exception while instantiating ReportDataUtil : ", ex);
            }
            if (reportDataUtil == null) {
                reportDataUtil = new ReportDataUtil();
            }
        }
        return reportDataUtil;
    }

    /**
     * Alias given to a table's key column in selects, so rows from getQuery, isExistingFolder and
     * addORUpdate expose their key under the same name id.
     */
    private final String id = "id";
    private static Logger logger = Logger.getLogger(ReportDataUtil.class.getName());

    /**
     * Returns true when some folder already has the trimmed name. When folderId is given, that
     * folder is excluded by the NOT_EQUAL term, so saving a folder under its own current name is
     * not treated as a clash. A null folderName would fail at trim.
     */
    private boolean isExistingFolder(Long folderId, String folderName) throws Exception {
        SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("CustomReport_Folder"));
        sqi.addSelectColumn(Column.getColumn("CustomReport_Folder", "FOLDER_NAME"));
        sqi.addSelectColumn(Column.getColumn("CustomReport_Folder", "FOLDER_ID", id));
        Column column = Column.getColumn("CustomReport_Folder", "FOLDER_NAME");
        Criteria cri = new Criteria(column, folderName.trim(), QueryConstants.EQUAL, false);
        if (folderId != null) {
            column = Column.getColumn("CustomReport_Folder", "FOLDER_ID", id);
            cri = cri.and(column, folderId, QueryConstants.NOT_EQUAL);
        }
        sqi.setCriteria(cri);
        // The helpdesk criteria from MDHSettings is merged into the query before it runs, as in
        // getQuery and getReportFolderDetails.
        MDHSettings.getInstance().updateHelpdeskCriteria(sqi);
        LinkedHashMap<Long, RowMap<String, Object>> dataMap = SDQueryExecutor.execQuery(sqi, HashDSTransformer.getTransformer(), true);
        // Only the row count matters; any matching row means the name is taken.
        return (dataMap.size() > 0);
    }

    /**
     * Inserts one CustomReport_Folder row and returns its new FOLDER_ID as a string. The name is
     * trimmed, a null description is stored as an empty string, and OWNERID is set only when an
     * owner is passed.
     */
    public String createNewFolder(String folderName, String folderDesc, Long ownerId) throws Exception { // No I18N
        if (folderName != null) {
            folderName = folderName.trim();
        }
        try {
            folderDesc = (folderDesc == null) ? "" : folderDesc;
            ResourcesUtil pr = ResourcesUtil.getInstance();
            DataObject DO = pr.constructDataObject();
            Row row = new Row("CustomReport_Folder");
            row.set("FOLDER_NAME", folderName);
            row.set("FOLDER_DESC", folderDesc);
            if (ownerId != null) {
                row.set("OWNERID", ownerId);
            }
            DO.addRow(row);
            ResourcesUtil.getInstance().add(DO);
            // FOLDER_ID is never set above, so the value read back from the same Row after add is
            // the key assigned during the insert.
            return row.get("FOLDER_ID").toString();
        } catch (Exception e) {
            // The exception is printed and rethrown unchanged; updateReportFolder maps its message
            // text to a user-facing error.
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Writes either the new folder id or the literal NA (name already in use) to the response,
     * then closes the writer, so the client always reads a single token.
     */
    public void createReportFolder(HttpServletRequest req, HttpServletResponse res, Long userId) throws Exception {
        String folder_name = req.getParameter("folder_name");
        String folder_desc = req.getParameter("folder_desc");
        PrintWriter pout = res.getWriter();
        if (!isExistingFolder(null, folder_name)) {
            pout.print(createNewFolder(folder_name, folder_desc, userId));
        } else {
            pout.print("NA");
        }
        pout.close();
    }

    /**
     * Rewrites name and description of the folder with the given id and logs the edit. Example:
     * old name A with description x; saving A with y logs a description edit, saving B logs old
     * and new names, saving A with x again writes the row but logs nothing. No row for the id
     * means nothing happens.
     */
    private void updateFolder(Long folderId, String folderName, String folderDesc, Long ownerId) throws Exception {
        SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("CustomReport_Folder"));
        Column column = Column.getColumn("CustomReport_Folder", "FOLDER_ID");
        Criteria cri = new Criteria(column, folderId, QueryConstants.EQUAL);
        sqi.setCriteria(cri);
        sqi.addSelectColumn(Column.getColumn("CustomReport_Folder", "*"));
        DataObject dObject = DataAccessUtil.getInstance().get(sqi);
        if (dObject.containsTable("CustomReport_Folder")) {
            Iterator it = dObject.getRows("CustomReport_Folder");
            if (it.hasNext()) {
                Row userRow = (Row) it.next();
                String oldFolderName = (String) userRow.get("FOLDER_NAME");
                String oldFolderDesc = (String) userRow.get("FOLDER_DESC");
                // A folder saved without a description would otherwise make the equals check below
                // fail on null.
                oldFolderDesc = (oldFolderDesc == null) ? "" : oldFolderDesc;
                userRow.set("FOLDER_NAME", folderName);
                userRow.set("FOLDER_DESC", folderDesc);
                dObject.updateRow(userRow);
                ResourcesUtil.getInstance().update(dObject);
                if (!oldFolderDesc.equals(folderDesc) && oldFolderName.equals(folderName)) {
                    ServiceDeskUtil.getInstance().populateSystemLog("Reports", "Report Folder", "Report Folder Edited \nFolder ID: " + folderId + "\nFolder Name: " + folderName, "Edit Initiated", 2, 2);
                } else if (!oldFolderName.equals(folderName)) {
                    ServiceDeskUtil.getInstance().populateSystemLog("Reports", "Report Folder", "Report Folder Edited \nFolder ID: " + folderId + "\nOld Folder Name: " + oldFolderName + "\nNew Folder Name: " + folderName, "Edit Initiated", 2, 2);
                }
            }
        }
    }

    /**
     * Renames the folder named by the folderId parameter when the caller says the user may modify
     * it. Any request without folderId, or with canModify false, takes the create branch instead.
     * Errors are placed on the request as the error attribute rather than thrown, and in every
     * case the folderJSON attribute is rebuilt at the end.
     */
    public void updateReportFolder(HttpServletRequest req, Long userId, Boolean canModify) throws Exception {
        try {
            SDResourceBundle bnd = new SDResourceBundle(req);
            if (req.getParameter("folderId") != null && canModify) {
                Long folderId = new Long(req.getParameter("folderId"));
                String folderName = req.getParameter("folderName");
                if (isExistingFolder(folderId, folderName)) {
                    req.setAttribute("error", bnd.getString("sdp.reports.customReport.folderexcep"));
                    // Thrown only to leave this block; the outer catch swallows it, so the error
                    // attribute set just before is what reaches the page.
                    throw new DataAccessException();
                }
                String folderDesc = req.getParameter("folderDesc");
                try {
                    updateFolder(folderId, folderName, folderDesc, userId);
                    reportUtil.populateUserAuditLog("UPDATE", folderName, "folder", req, null);
                } catch (Exception e) {
                    // A database duplicate-key message is mapped to the same localised
                    // folder-exists text as the explicit name check; any other message is shown as
                    // is.
                    if (e.getMessage().contains("Duplicate entry")) {
                        req.setAttribute("error", bnd.getString("sdp.reports.customReport.folderexcep"));
                    } else {
                        req.setAttribute("error", e.getMessage());
                    }
                }
            } else {
                String folderName = req.getParameter("folderName");
                if (isExistingFolder(null, folderName)) {
                    req.setAttribute("error", bnd.getString("sdp.reports.customReport.folderexcep"));
                    throw new DataAccessException();
                }
                String folderDesc = req.getParameter("folderDesc");
                try {
                    createNewFolder(folderName, folderDesc, userId);
                    reportUtil.populateUserAuditLog("ADD", folderName, "folder", req, null);
                } catch (Exception e) {
                    // On insert, the persistence layer's generic insert-failure text is likewise
                    // treated as a name clash.
                    if (e.getMessage().contains("Exception occured while inserting rows")) {
                        req.setAttribute("error", bnd.getString("sdp.reports.customReport.folderexcep"));
                    } else {
                        req.setAttribute("error", e.getMessage());
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Runs after both branches, including after a swallowed error, so the page always gets a
        // fresh folder list.
        getReportFolderDetails(null, null, userId);
        req.setAttribute("folderJSON", ReportHome.getInstance().getManageFolderJSON(userId));
    }

    /**
     * True when every filter entry equals the row's value for that column; an empty filter matches
     * every row. AtomicBoolean is used because the lambda cannot assign a local variable. Example:
     * filter FOLDER_ID=5 and OWNERID=2 against a row with 5 and 3 gives false.
     */
    private boolean isMatched(RowMap<String, Object> rowMap, HashMap<String, Object> filterMap) {
        AtomicBoolean matched = new AtomicBoolean(true);
        filterMap.forEach((column, value) -> {
            if (!rowMap.get(column).equals(value)) {
                matched.set(false);
            }
        });
        return matched.get();
    }

    /**
     * Keeps only rows matching all filter entries, collecting into a new LinkedHashMap so the
     * source order is kept; the merge function never runs because source keys are already unique.
     */
    private LinkedHashMap<Long, RowMap<String, Object>> filterHashMap(LinkedHashMap<Long, RowMap<String, Object>> dataMap, HashMap<String, Object> filterMap) {
        return dataMap.entrySet().stream().filter((dataMapEntry) -> {
            RowMap<String, Object> rowMap = dataMapEntry.getValue();
            return isMatched(rowMap, filterMap);
        }).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (a, b) -> a, LinkedHashMap::new));
    }

    /**
     * Single-column form of the filter above; for example ("FOLDER_ID", 5L) keeps the reports in
     * folder 5.
     */
    public LinkedHashMap<Long, RowMap<String, Object>> filterHashMap(LinkedHashMap<Long, RowMap<String, Object>> hashMap, String column, Object value) {
        HashMap<String, Object> filterMap = new HashMap<>(4);
        filterMap.put(column, value);
        return filterHashMap(hashMap, filterMap);
    }

    /**
     * Loads every report and filters by folder, so the cost grows with the whole report table
     * rather than the folder size.
     */
    private boolean hasReports(Long folderId) throws Exception {
        LinkedHashMap<Long, RowMap<String, Object>> dataMap = getReports();
        dataMap = filterHashMap(dataMap, "FOLDER_ID", folderId);
        return dataMap.size() > 0;
    }

    /**
     * A report counts as default when its OWNERID is null or -1; an id absent from getReports
     * returns false.
     */
    public boolean isDefaultReport(Long reportId) throws Exception {
        RowMap<String, Object> report = getReports().get(reportId);
        if (report != null) {
            Long ownerId = report.getLong("OWNERID");
            return ownerId == null || ownerId.equals(-1L);
        }
        return false;
    }

    /**
     * Builds the report list shown per folder. Each row of the CustomReportUtil query becomes a
     * ReportHomeView whose canEdit, candelete and canView flags come from the user's roles, the
     * site's restricted-access mode and the report's owner, type and public flag. Reports of
     * inactive asset entities are dropped. The result maps folder name to a Vector of views,
     * reordered by ReportHome.applyReorder.
     */
    public HashMap getReportFolderDetails(String viewName, Long folderId, Long userId) throws Exception {
        SelectQueryImpl sql = CustomReportUtil.getInstance().getReportItemsQuery(viewName, folderId, userId);
        HashMap hash = new LinkedHashMap();
        boolean isRestrictedAccess = ServiceDeskUtil.getInstance().isRestrictedAccess();
        boolean isSiteAdmin = ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin");
        boolean isSDAdmin = ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin");
        boolean isReportConfigAdmin = ServiceDeskUtil.getInstance().isUserContainsRole("ReportConfigAdmin");
        boolean isQueryReportRole = ServiceDeskUtil.getInstance().isUserContainsRole("CreateQueryReport");
        MDHSettings.getInstance().updateHelpdeskCriteria(sql);
        LinkedHashMap<Long, RowMap<String, Object>> dataMap = SDQueryExecutor.execQuery(sql, HashDSTransformer.getTransformer(), true);
        HashMap<Long, String> apiModules = APIReportUtil.getInstance().getReportEntityNames();
        for (Object key : dataMap.keySet()) {
            RowMap<String, Object> rowMap = dataMap.get(key);
            // Add all reports to bean
            ReportHomeView rhv = new ReportHomeView();
            rhv.report_id = rowMap.getLong("id");
            // The type id goes through toString and parseInt so any numeric type in the row is
            // accepted.
            rhv.report_type_id = Integer.parseInt(rowMap.get("ReportType ID").toString());
            rhv.report_name = rowMap.getString("Name");
            rhv.report_desc = rowMap.getString("Description");
            rhv.report_folder = rowMap.getString("Folder");
            rhv.report_priviledge = rowMap.getBoolean("Public report");
            // A report is API supported when its MODULE_ID has an entry in the entity-name map
            // from APIReportUtil; only those are checked for inactive asset entities.
            rhv.isAPISupported = apiModules.get(rowMap.getLong("MODULE_ID")) != null;
            // skip reports of inactive asset entities
            if (rhv.isAPISupported && APIReportUtil.getInstance().is_asset_entity(rowMap.getLong("MODULE_ID"), apiModules)) {
                if (APIReportUtil.getInstance().is_asset_inactive(rowMap.getLong("MODULE_ID"), apiModules)) {
                    continue;
                }
            }
            String owner = rowMap.getString("Owner");
            // Reports without an owner name show the system-user resource key instead.
            rhv.owner = (owner == null) ? "sdp.reports.customReport.systemuser" : owner;
            boolean reportOwner = false;
            Long ownerId = rowMap.getLong("OwnerID");
            if (ownerId != null && ownerId.equals(userId)) {
                reportOwner = true;
            }
            // Report type 2 is the query-report type in every permission check below.
            boolean isQueryReport = Integer.valueOf(2).equals(rhv.report_type_id);
            boolean isPublicReport = Boolean.TRUE.equals(rhv.report_priviledge);
            Long moduleId = (Long) rowMap.get("MODULE_ID");
            // default reports, public reports will be enabled for everybody to edit unless site
            // is in restricted mode
            if (isSDAdmin || ((isDefaultReport(rhv.report_id) || isPublicReport) && CustomReportUtil.getInstance().isModuleAllowed(moduleId) && !isQueryReport)) {
                rhv.canEdit = true;
            }
            // Overrides the grant above for default reports in restricted mode. Example: a
            // non-admin technician on a restricted site with an MSP license who is a site admin
            // keeps edit rights on a default report; without the MSP license, or without the
            // site-admin role, the flag is cleared.
            if (((ServiceDeskUtil.getInstance().isRestrictedAccess() && (!ServiceDeskUtil.isMSPLicense() || !isSiteAdmin)) && isDefaultReport(rhv.report_id))) {
                rhv.canEdit = false;
            }
            // If report pub report and user should have create query report permission
            if (reportOwner && isQueryReportRole && isQueryReport && isPublicReport) {
                rhv.canEdit = true;
                rhv.candelete = true;
            }
            // make the custom query report view-only for users who are neither admins nor its owner
            if (!isSDAdmin && !isReportConfigAdmin && !reportOwner && isQueryReport && 2 == rhv.report_type_id) {
                rhv.canEdit = false;
                rhv.candelete = false;
                rhv.canView = true;
            }
            if (isQueryReport && isQueryReportRole && isPublicReport) {
                rhv.canView = true;
            }
            // A report config admin can view any report he owns, and any non-query report whose
            // module CustomReportUtil allows.
            if (isReportConfigAdmin && (reportOwner || (CustomReportUtil.getInstance().isModuleAllowed(moduleId) && !isQueryReport))) {
                rhv.canView = true;
            }
            // Reports with an owner are deletable when the site is not restricted; in restricted
            // mode only their owner or a report config admin may delete them. A null owner never
            // sets the flag here.
            if (ownerId != null && (!isRestrictedAccess || reportOwner || isReportConfigAdmin)) {
                rhv.candelete = true;
            }
            // Views are grouped by folder name, each Vector keeping the query's row order for that
            // folder.
            Vector<ReportHomeView> v;
            if (hash.get(rhv.report_folder) != null) {
                v = (Vector) hash.get(rhv.report_folder);
            } else {
                v = new Vector<>();
            }
            v.add(rhv);
            hash.put(rhv.report_folder, v);
        }
        // Preserve Order.
        hash = ReportHome.getInstance().applyReorder(hash, folderId == null, viewName == null);
        return hash;
    }

    /**
     * Deletes a folder together with its reports' schedules and compiled files, then notifies and
     * logs. Non-admin users may delete only folders whose OWNERID is their own id. Report and task
     * details are read before anything is removed, and mails and audit entries for each report are
     * sent only after the folder delete succeeds.
     */
    private void deleteReportFolder(Long folderId, Long ownerId, HttpServletRequest req) throws Exception {
        String log = "";
        if (folderId != null) {
            Vector reportIds = null;
            // Folder names are keyed by id string; getReportFolderDetails groups views by folder
            // name, so the name is what locates this folder's reports.
            HashMap hashFolderNames = getFolderNames(ownerId);
            HashMap<Long, Vector> hashInstance = null;
            HashMap hashFolderDetails = this.getReportFolderDetails(null, folderId, ownerId);
            Object folder_Name = hashFolderNames.get(folderId.toString());
            if (hashFolderDetails.get(folder_Name.toString()) != null) {
                hashInstance = new HashMap<Long, Vector>();
                reportIds = (Vector) hashFolderDetails.get(folder_Name.toString());
                Iterator report_It = reportIds.iterator();
                while (report_It.hasNext()) {
                    ReportHomeView rhv = (ReportHomeView) report_It.next();
                    Long report_Id = rhv.report_id;
                    // Task ids are captured now, before any row or schedule is removed.
                    Vector taskVector = getTaskIds(report_Id);
                    hashInstance.put(report_Id, taskVector);
                }
            }
            SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("CustomReport_Folder"));
            Column column = Column.getColumn("CustomReport_Folder", "FOLDER_ID");
            Criteria cri = new Criteria(column, folderId, QueryConstants.EQUAL);
            // Only deleted by the owner
            if (ownerId != null && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && !ServiceDeskUtil.getInstance().isUserContainsRole("ReportConfigAdmin")) {
                column = Column.getColumn("CustomReport_Folder", "OWNERID");
                cri = cri.and(column, ownerId, QueryConstants.EQUAL);
            }
            sqi.setCriteria(cri);
            sqi.addSelectColumn(Column.getColumn("CustomReport_Folder", "FOLDER_ID"));
            DataObject dObject = DataAccessUtil.getInstance().get(sqi);
            // The ownership query must return the folder row; otherwise the method stops with an
            // exception before any schedule, file or row is touched.
            if (!dObject.containsTable("CustomReport_Folder")) {
                throw new Exception("You can't delete this folder");
            }
            Iterator it = dObject.getRows("CustomReport_Folder");
            if (!it.hasNext()) {
                throw new Exception("You can't delete this folder, may be created by some other user...");
            }
            // Delete the report and its corresponding scheduler
            if (hashFolderDetails.get(folder_Name.toString()) != null) {
                Iterator report_It = reportIds.iterator();
                if (report_It.hasNext()) {
                    log = log.concat("\nAlso the following associated reports and schedules are deleted\n");
                }
                while (report_It.hasNext()) {
                    ReportHomeView rhv = (ReportHomeView) report_It.next();
                    String report_Name = rhv.report_name;
                    Long report_Id = rhv.report_id;
                    HashMap hashReport = APIReportData.getInstance().getReportInformation(report_Id);
                    Object reportTypeId = hashReport.get("REPORTTYPE_ID");
                    String report_type = reportTypeId != null ? reportUtil.getReportTypeOnEng(reportTypeId) : null;
                    log = log.concat("Report Name: " + report_Name + "(" + report_Id + ")");
                    Vector<Long> taskIds = hashInstance.get(report_Id);
                    if (!taskIds.isEmpty()) {
                        log = log.concat(" and its asociated schedule task ids are: " + hashInstance.get(report_Id));
                        // Deletes through the scheduled_report API only the task ids that
                        // getTaskIds found to belong to this report alone.
                        SDPAPIUtil.invokeBulkDelete("scheduled_report", taskIds.toArray(new Long[taskIds.size()]), null, ServiceDeskUtil.getInstance().getUserId(), Boolean.TRUE, Boolean.TRUE, Boolean.FALSE, null, Boolean.FALSE);
                    }
                    // The compiled file path is report directory, then the ownerId argument, then
                    // reportId.jasper; for example owner 15 and report 301 give dir/15/301.jasper.
                    // A missing file is skipped and not noted in the log.
                    String jasper_file = ReportUtil.getInstance().getReportDirectory();
                    jasper_file += File.separator + ownerId;
                    jasper_file += File.separator + report_Id + ".jasper";
                    File jasperFile = new File(jasper_file);
                    if (jasperFile.exists()) {
                        jasperFile.delete();
                        log = log.concat(" (jasper file deleted)");
                    }
                    log = log.concat(" || ");
                }
            }
            // Rebuilt the same way as the ownership check so the delete below removes only the
            // folder that check found.
            column = Column.getColumn("CustomReport_Folder", "FOLDER_ID");
            cri = new Criteria(column, folderId, QueryConstants.EQUAL);
            if (ownerId != null && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && !ServiceDeskUtil.getInstance().isUserContainsRole("ReportConfigAdmin")) {
                column = Column.getColumn("CustomReport_Folder", "OWNERID");
                cri = cri.and(column, ownerId, QueryConstants.EQUAL);
            }
            // Report details are copied into this map before the delete so the mails and audit
            // entries after it work from that snapshot; reports with no information are left out.
            HashMap<Long, HashMap> preDeleteReportInfo = new HashMap<>();
            if (hashFolderDetails.get(folder_Name.toString()) != null) {
                Iterator report_It = reportIds.iterator();
                while (report_It.hasNext()) {
                    ReportHomeView rhv = (ReportHomeView) report_It.next();
                    Long report_Id = rhv.report_id;
                    HashMap hashReport = APIReportData.getInstance().getReportInformation(report_Id);
                    if (!hashReport.isEmpty()) {
                        preDeleteReportInfo.put(report_Id, hashReport);
                    }
                }
            }
            try {
                ResourcesUtil.getInstance().delete(cri);
                // The notification is skipped inside sendFolderDeletionNotification when the
                // deleting user is the owner.
                sendFolderDeletionNotification(folderId, folder_Name, ownerId, ServiceDeskUtil.getInstance().getLoggedInUserID(req));
                ServiceDeskUtil.getInstance().populateSystemLog("Reports", "Report", "\nReport Folder deleted\nFolder Name: " + folder_Name + "\nFolder ID: " + folderId + log, "Delete Initiated", 2, 3);
                reportUtil.populateUserAuditLog("DELETE", (String) folder_Name, "folder", req, null);
                if (!preDeleteReportInfo.isEmpty()) {
                    Iterator report_It = reportIds.iterator();
                    while (report_It.hasNext()) {
                        ReportHomeView rhv = (ReportHomeView) report_It.next();
                        String report_Name = rhv.report_name;
                        Long report_Id = rhv.report_id;
                        HashMap hashReport = preDeleteReportInfo.get(report_Id);
                        if (hashReport != null && !hashReport.isEmpty()) {
                            Object reportTypeId = hashReport.get("REPORTTYPE_ID");
                            String report_type = reportTypeId != null ? reportUtil.getReportTypeOnEng(reportTypeId) : null;
                            // False is passed as the isAllUser flag to
                            // ReportUtil.sendMailNotification for each removed report.
                            boolean isAllUser = Boolean.FALSE;
                            reportUtil.sendMailNotification(hashReport, isAllUser, ownerId);
                            ServiceDeskUtil.getInstance().populateSystemLog("Reports", "Report", "Report Deleted \nReportID: " + report_Id + "\nReportName: " + report_Name + "\nFolder ID: " + folderId + "\nFolder Name: " + folder_Name + "\nDeleted as part of folder deletion", "Report Deleted", 2, 3);
                            reportUtil.populateUserAuditLog("DELETE", report_Name, report_type, req, new JSONObject().put("userID", ownerId).put("deletedWithFolder", folder_Name));
                        }
                    }
                }
            } catch (Exception e) {
                // Only the message is kept; deleteReportFolder(HttpServletRequest, Long) puts it
                // on the request as the error attribute.
                throw new Exception(e.getMessage());
            }
        }
    }

    /**
     * Returns the schedule task ids used by this report alone. For each of the report's mapping
     * rows, the whole ReportScheduleMapping set is searched for that TASKID; after stepping past
     * the first hit, no second hit means no other report shares the task. Example: task 40 mapped
     * to reports 7 and 9 is not returned for report 7, task 41 mapped only to 7 is.
     */
    private Vector getTaskIds(Long reportId) throws Exception {
        Vector v = new Vector();
        DataObject reportScheduleMappingDo = reportUtil.getReportScheduleMappingDO(reportId);
        Iterator itr = reportScheduleMappingDo.getRows("ReportScheduleMapping");
        while (itr.hasNext()) {
            Long taskId = ((Row) itr.next()).getLong("TASKID");
            Iterator taskItr = reportUtil.getReportScheduleMapping().getRows("ReportScheduleMapping", new Criteria(Column.getColumn("ReportScheduleMapping", "TASKID"), taskId, QueryConstants.EQUAL));
            taskItr.next();
            if (!taskItr.hasNext()) {
                v.add(taskId);
            }
        }
        return v;
    }

    /**
     * Returns the SCHEDULE_ID mapped to the task in ReportToScheduleAPIMapping, or null when no
     * row exists; with several rows the first one read is used.
     */
    public Long getScheduleID(Long taskId) throws Exception {
        Long scheduleID = null;
        Column column = new Column("ReportToScheduleAPIMapping", "TASKID");
        Criteria cri = new Criteria(column, taskId, QueryConstants.EQUAL);
        DataObject dObject = ResourcesUtil.getInstance().get("ReportToScheduleAPIMapping", cri);
        if (dObject.containsTable("ReportToScheduleAPIMapping")) {
            Iterator it = dObject.getRows("ReportToScheduleAPIMapping");
            if (it.hasNext()) {
                Row userRow = (Row) it.next();
                scheduleID = (Long) userRow.get("SCHEDULE_ID");
            }
        }
        return scheduleID;
    }

    /**
     * Returns the two sub-schedule ids of a composite schedule as a two-element array, or null
     * when the schedule is not composite.
     */
    public Long[] getScheduleIDs(Long scheduleId) throws Exception {
        Long[] l = new Long[2];
        Column column = Column.getColumn("Composite", "SCHEDULE_ID");
        Criteria cri = new Criteria(column, scheduleId, QueryConstants.EQUAL);
        DataObject dObject = ResourcesUtil.getInstance().get("Composite", cri);
        if (dObject.containsTable("Composite")) {
            Iterator it = dObject.getRows("Composite");
            if (it.hasNext()) {
                Row userRow = (Row) it.next();
                l[0] = (Long) userRow.get("SUB_SCHEDULE_ID1");
                l[1] = (Long) userRow.get("SUB_SCHEDULE_ID2");
                return l;
            }
        }
        return null;
    }

    /**
     * Walks the composite chain through the first sub-schedule and deletes every schedule met.
     * Example: schedule 10 is composite of 11 and 12, 11 is composite of 13 and 14, 13 is not
     * composite; the list becomes 10, 11, 12, 13, 14 and all five Schedule rows are deleted in one
     * IN query.
     */
    public void deleteExistingCalendarSchedules(Long scheduleId) throws Exception {
        Vector<Long> v = new Vector<Long>();
        v.add(scheduleId);
        Long[] tmp;
        while ((tmp = getScheduleIDs(scheduleId)) != null) {
            v.add(tmp[0]);
            v.add(tmp[1]);
            scheduleId = tmp[0];
        }
        Criteria c = new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), v.toArray(), QueryConstants.IN);
        ResourcesUtil.getInstance().delete(c);
    }

    /**
     * Deletes one report's details row and writes a system log; returns true on deletion and false
     * for a null id or, outside migration, a report whose OWNERID is -1. With deleteAll set it
     * also removes schedules used only by this report, deletes the compiled file under userId and
     * mails a notice; without it, as saveReportUsingTransaction passes, only the row goes.
     */
    public boolean deleteReport(Long userId, Long reportId, boolean deleteAll, boolean forMigration) throws Exception {
        String log = "";
        HashMap hashReport = APIReportData.getInstance().getReportInformation(reportId);
        Long folder_Id = (Long) hashReport.get("FOLDER_ID");
        String report_Name = hashReport.get("REPORT_NAME").toString();
        Object folder_Name = null;
        if (reportId == null) {
            return false;
        }
        if (!forMigration) {
            // Default reports are refused on the normal path; migration bypasses this check and
            // the folder-name lookup.
            if (!forMigration && "-1".equals(hashReport.get("OWNERID"))) {
                return false;
            }
            HashMap hashFolderNames = getFolderNames(userId);
            folder_Name = hashFolderNames.get(folder_Id.toString());
        }
        // Delete the report and its corresponding scheduler
        if (deleteAll) {
            // getTaskIds returns only tasks no other report shares, so shared schedules survive.
            Vector<Long> taskIds = getTaskIds(reportId);
            if (!taskIds.isEmpty()) {
                log = log.concat("\nAlso the following schedule task ids are deleted: " + taskIds);
                SDPAPIUtil.invokeBulkDelete("scheduled_report", taskIds.toArray(new Long[taskIds.size()]), null, ServiceDeskUtil.getInstance().getUserId(), Boolean.TRUE, Boolean.TRUE, Boolean.FALSE, null, Boolean.FALSE);
            }
            String jasper_file = ReportUtil.getInstance().getReportDirectory();
            jasper_file += File.separator + userId;
            jasper_file += File.separator + reportId + ".jasper";
            new File(jasper_file).delete();
            boolean isAllUser = Boolean.FALSE;
            reportUtil.sendMailNotification(hashReport, isAllUser, userId);
        }
        // The English report type is read from the reports map while the row still exists, for the
        // audit entry further down.
        String report_type = reportUtil.getReportTypeOnEng(reportDataUtil.getReports().get(reportId).get("REPORTTYPE_ID"));
        Column column = Column.getColumn("CustomReport_Details", "REPORTID");
        Criteria cri = new Criteria(column, reportId, QueryConstants.EQUAL);
        // The normal path deletes through ResourcesUtil; migration calls DataAccess.delete
        // directly with the same criteria.
        if (!forMigration) {
            ResourcesUtil.getInstance().delete(cri);
        } else {
            DataAccess.delete(cri);
        }
        ServiceDeskUtil.getInstance().populateSystemLog("Reports", "Report", "Report Deleted \nReportID: " + reportId + "\nReportName: " + report_Name + "\nFolder ID: " + folder_Id + "\nFolder Name: " + folder_Name + log, "Report Deleted", 2, 3);
        // The audit entry is written only for a full delete, so an edit-save does not appear as a
        // deletion.
        if (deleteAll) {
            reportUtil.populateUserAuditLog("DELETE", report_Name, report_type, null, new JSONObject().put("userID", userId));
        }
        return true;
    }

    /**
     * Prints the deleted report's id, or false when deleteReport refused, and closes the writer.
     */
    public void deleteReport(PrintWriter pout, Long reportId, Long userId) throws Exception {
        if (deleteReport(userId, reportId, true, false)) {
            pout.print(reportId);
        } else {
            pout.print(false);
        }
        pout.close();
    }

    /**
     * Parses folder_id from the request; any failure, including a bad number or a refused delete,
     * becomes the error attribute, and folderJSON is set afterwards in all cases.
     */
    public void deleteReportFolder(HttpServletRequest req, Long userId) throws Exception {
        try {
            deleteReportFolder(new Long(req.getParameter("folder_id")), userId, req);
        } catch (Exception e) {
            e.printStackTrace();
            req.setAttribute("error", e.getMessage());
        }
        req.setAttribute("folderJSON", ReportHome.getInstance().getManageFolderJSON(userId));
    }

    /**
     * Returns an IN criteria on the report modules that CustomModuleUtil links to the field, or
     * null when it links none.
     */
    private Criteria getSubModuleCriteriaForField(Long columnAliasId) throws Exception {
        Criteria moduleCrit = null;
        ArrayList<Long> reportIds = CustomModuleUtil.getReportModulesForField(columnAliasId);
        if (!reportIds.isEmpty()) {
            moduleCrit = new Criteria(Column.getColumn("ReportSubModules", "MODULE_ID"), reportIds.toArray(), QueryConstants.IN);
        }
        return moduleCrit;
    }

    /**
     * Builds a select of every column of the table, with the single primary-key column aliased as
     * id. A table with a composite key throws a plain Exception. The helpdesk criteria is merged
     * in before the query is returned.
     */
    public SelectQueryImpl getQuery(String tableName) throws Exception {
        TableDefinition definition = MetaDataUtil.getTableDefinitionByName(tableName);
        List<String> columnList = (List<String>) definition.getColumnNames();
        List<String> pKeyColumns = definition.getPrimaryKey().getColumnList();
        if (pKeyColumns.size() > 1) {
            throw new Exception();
        }
        SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable(tableName));
        String pKeyColumn = pKeyColumns.get(0);
        for (String columnName : columnList) {
            if (columnName.equals(pKeyColumn)) {
                selectQuery.addSelectColumn(Column.getColumn(tableName, columnName, id));
            } else {
                selectQuery.addSelectColumn(Column.getColumn(tableName, columnName));
            }
        }
        MDHSettings.getInstance().updateHelpdeskCriteria(selectQuery);
        return selectQuery;
    }

    /**
     * Registers one additional field as a report column in each report submodule backed by its
     * table. Where the submodule already has the column, only the display name is updated;
     * otherwise a new ReportColumnDetails row is added with the next order id for its report
     * module. Selectable fields outside archived tables get a hidden Long column linked to a
     * pick-list submodule, created on first need. Both maps passed in are updated in place so
     * later calls in the same run see the new rows.
     */
    public void addORUpdate(HashMap<String, Object> columnAliasRow, HashMap hMap, LinkedHashMap<Long, RowMap<String, Object>> reportColumnDetails, LinkedHashMap<Long, RowMap<String, Object>> reportColumnDetailsOrder) throws Exception {
        // hMap is expected to hold entity ids under orguserid, userid, technicianid and accountid;
        // they are compared against this field's entity below.
        Long entityID = CustomModuleUtil.getEntityIDForField((Long) columnAliasRow.get("id"));
        Long columnAliasesId = (Long) columnAliasRow.get("id");
        String tableName = (String) columnAliasRow.get("TABLENAME");
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ReportSubModules"));
        selectQuery.addSelectColumn(Column.getColumn("ReportSubModules", "SUBMODULE_ID", id));
        selectQuery.addSelectColumn(Column.getColumn("ReportSubModules", "TABLE_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("ReportSubModules", "MODULE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ReportSubModules", "TABLE_ALIAS"));
        Criteria criteria = new Criteria(Column.getColumn("ReportSubModules", "TABLE_NAME"), tableName, QueryConstants.EQUAL);
        // Request additional, multi and heavy field tables also match their Arc_ prefixed archived
        // tables, so the column is registered in archived submodules too.
        if (tableName.startsWith("Request_Additional_Fields_") || tableName.startsWith("Request_Multi_Fields_") || tableName.startsWith("Request_Heavy_Fields_")) {
            criteria = criteria.or(new Criteria(Column.getColumn("ReportSubModules", "TABLE_NAME"), "Arc_" + tableName, QueryConstants.EQUAL));
        }
        Criteria moduleCriteria = getSubModuleCriteriaForField((Long) columnAliasRow.get("id"));
        // A field under a category with no linked report module is skipped entirely; without a
        // category it falls back to matching on table name alone.
        if (moduleCriteria != null) {
            criteria = criteria.and(moduleCriteria);
        } else if ((columnAliasRow.get("CATEGORY_ID") != null)) {
            return;
        }
        selectQuery.setCriteria(criteria);
        MDHSettings.getInstance().updateHelpdeskCriteria(selectQuery);
        LinkedHashMap<Long, RowMap<String, Object>> reportSubModules = SDQueryExecutor.execQuery(selectQuery, HashDSTransformer.getTransformer(), true);
        if ((reportSubModules != null) && (!reportSubModules.isEmpty())) {
            HashMap<String, Object> filterMap;
            LinkedHashMap<Long, RowMap<String, Object>> temp;
            String columnName = (String) columnAliasRow.get("COLUMNNAME");
            String displayName = (String) columnAliasRow.get("ALIASNAME");
            Iterator<Map.Entry<Long, RowMap<String, Object>>> it = reportSubModules.entrySet().iterator();
            String dispName = displayName;
            String dType = (String) columnAliasRow.get("ADMINLABEL");
            String fieldType = (String) columnAliasRow.get("FIELD_TYPE");
            CustomModuleConstants.CustomFieldType cusFieldType = null;
            // An unknown field type leaves cusFieldType null, and the data type is then chosen
            // from ADMINLABEL alone.
            try {
                cusFieldType = CustomModuleConstants.CustomFieldType.getFieldType(fieldType);
            } catch (IllegalArgumentException ex) {

            }
            Long reportId = null;
            Long orderId = null;
            while (it.hasNext()) {
                Map.Entry<Long, RowMap<String, Object>> entry = it.next();
                RowMap<String, Object> row = entry.getValue();
                String tableAlias = (String) row.get("TABLE_ALIAS");
                // Display names get a role prefix: Tech_ (SupportRep_ under the SCP license) for
                // technician-alias submodules of user, org-user and technician fields, User_ for
                // user-alias submodules. Example: field Floor on techAddFds becomes Tech_Floor.
                if ("techAddFds".equals(tableAlias) && (hMap.get("orguserid").equals(entityID) || hMap.get("userid").equals(entityID))) {
                    displayName = "Tech_" + dispName;
                    if (ServiceDeskUtil.isSCPLicense()) {
                        displayName = "SupportRep_" + dispName;
                    }
                } else if (hMap.get("technicianid").equals(entityID) && "techAddFds".equals(tableAlias)) {
                    displayName = "Tech_" + dispName;
                    if (ServiceDeskUtil.isSCPLicense()) {
                        displayName = "SupportRep_" + dispName;
                    }
                } else if (hMap.get("technicianid").equals(entityID) && !"techAddFds".equals(tableAlias)) {
                    continue;
                }
                if ("userAddFds".equals(tableAlias)) {
                    displayName = "User_" + dispName;
                }
                //Editing display name if already present
                (filterMap = new HashMap<>(2)).put("COLUMN_NAME", columnName);
                filterMap.put("SUBMODULE_ID", row.get("id"));
                // An existing column is found by COLUMN_NAME plus SUBMODULE_ID, where
                // row.get("id") is the SUBMODULE_ID alias selected above.
                temp = filterHashMap(reportColumnDetails, filterMap);
                if (temp != null && temp.size() > 0) {
                    Map.Entry<Long, RowMap<String, Object>> row1 = (Map.Entry) temp.entrySet().iterator().next();
                    UpdateQueryImpl updateQuery = new UpdateQueryImpl("ReportColumnDetails");
                    updateQuery.setCriteria(new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_ID"), row1.getKey(), QueryConstants.EQUAL));
                    updateQuery.setUpdateColumn("DISPLAY_NAME", displayName);
                    ResourcesUtil.getInstance().update(updateQuery);
                    // The in-memory copy is updated too so later lookups in this run see the new
                    // name.
                    reportColumnDetails.get(row1.getKey()).put("DISPLAY_NAME", displayName);
                } else {
                    Long tempReportId = (Long) row.get("MODULE_ID");
                    // Order ids are tracked per report module through MAX_ORDER_ID. Example:
                    // module 5 with maximum 12 gives the new row 13 and stores 13, so the next
                    // insert for module 5 gets 14; a module with no stored maximum starts from 1,
                    // so its first row gets 2.
                    if (reportId == null || !reportId.equals(tempReportId)) {
                        reportId = tempReportId;
                        if (reportColumnDetailsOrder.get(reportId) != null) {
                            orderId = reportColumnDetailsOrder.get(reportId).getLong("MAX_ORDER_ID");
                        }
                        orderId = orderId != null ? orderId : 1;
                    }
                    //Adding UserAdditional fields for user, UserAdditional fields for org user and Reference Additional fields for account to users in Manage Column page
                    if (hMap.get("orguserid").equals(entityID) || ((ServiceDeskUtil.isMSPOrSCP() && hMap.get("accountid").equals(entityID)) && ((Long) columnAliasRow.get("HELPDESKID")) == null)) {
                        MDHThreadLocal.setAdditionalInfo("is_user_submodule", "true");
                    } else {
                        // Cleared on the other path so a flag set for an earlier field in this
                        // thread does not apply to this insert.
                        MDHThreadLocal.removeAdditionalInfo("is_user_submodule");
                    }
                    DataObject DO = ResourcesUtil.getInstance().constructDataObject();
                    Row row1 = new Row("ReportColumnDetails");
                    row1.set("SUBMODULE_ID", row.get("id"));
                    row1.set("COLUMN_NAME", columnName);
                    row1.set("DISPLAY_NAME", displayName);
                    row1.set("DISPLAY_STATUS", Boolean.TRUE);
                    // -1 marks a column with no linked submodule; only the selectable branch below
                    // replaces it.
                    row1.set("MAP2SUBMODULE", -1L);
                    orderId = orderId + 1;
                    row1.set("ORDERID", orderId);
                    RowMap<String, Object> rowMap = new RowMap<>();
                    rowMap.put("MAX_ORDER_ID", orderId);
                    reportColumnDetailsOrder.put(reportId, rowMap);
                    String categoryName = null;
                    if (columnAliasRow.get("CATEGORY_ID") != null) { // To get Category name if the field is under category
                        JSONObject jsonObject = APIFrameworkUtil.getRefEntityPartialData(Entity.getByName("entity_category"), (Long) columnAliasRow.get("CATEGORY_ID"));
                        categoryName = jsonObject.getString("name");
                    }
                    // Treated as selectable when the field type is selectable and either its
                    // category stores selections as ids, or the column is not a UDF_CHAR column
                    // and the table is not a Project_Fields table.
                    if (cusFieldType != null && cusFieldType.isSelectable() && ((categoryName != null && !AdditionalFieldUtil.saveSelectableValueAsText(categoryName)) || (!columnName.contains("UDF_CHAR") && !tableName.startsWith("Project_Fields")))) {
                        String reportSubModulesTableName = (String) row.get("TABLE_NAME");
                        // Archived request tables hold the selected text, so the column is a
                        // visible string; elsewhere it holds a pick-list id and is hidden behind a
                        // linked submodule.
                        if (reportSubModulesTableName.startsWith("Arc_Request")) {
                            row1.set("DATA_TYPE", Long.valueOf(ReportAPI.getInstance().getDataType("*String")));
                            row1.set("DISPLAY_STATUS", Boolean.TRUE);
                        } else {
                            row1.set("DISPLAY_STATUS", Boolean.FALSE);
                            row1.set("DATA_TYPE", Long.valueOf(ReportAPI.getInstance().getDataType("java.lang.Long")));
                            // An existing linked submodule is looked up by the name pattern "*_"
                            // plus the field's ColumnAliases id before a new one is made.
                            Long map2submodule = ReportAPI.getInstance().getSubModuleID(reportId, "*_" + columnAliasRow.get("id"));
                            if (map2submodule == null) {
                                String reqPickUDFTableName = "Request_UDF_PickListValues";
                                String reqPickUDFTableAliasName = reqPickUDFTableName + "_" + columnName;
                                String refIdColumn = "PickListID";
                                // Join condition of the new submodule; for example alias t and
                                // column UDF_LONG1 give
                                // t.UDF_LONG1=Request_UDF_PickListValues_UDF_LONG1.PickListID.
                                String refCriteria = tableAlias + "." + columnName + "=" + reqPickUDFTableAliasName + "." + refIdColumn;
                                String subModuleName = "Report_" + reportId + "_" + columnAliasesId;
                                map2submodule = ReportAPI.getInstance().addSubModule(reportId, subModuleName, reqPickUDFTableName, reqPickUDFTableAliasName, refCriteria, "LEFT");
                                // Registers the pick list's VALUE column on the new submodule
                                // under the field's display name.
                                ReportAPI.getInstance().addReportColumnDetails(map2submodule, "VALUE", null, displayName, null, false, true, -1L, String.class.getName(), 999L, true, null);
                            }
                            // A lookup and creation that both yield null leave the column unlinked
                            // with -1.
                            map2submodule = map2submodule != null ? map2submodule : -1L;
                            row1.set("MAP2SUBMODULE", map2submodule);
                        }
                        row1.set("PICKSTATUS", Boolean.TRUE);
                    } else if (dType.contains("Text Field")) {
                        row1.set("DATA_TYPE", Long.valueOf(ReportAPI.getInstance().getDataType("java.lang.String")));
                        if ((fieldType.contains("Single Line")) || fieldType.contains("Pick List") || fieldType.contains("Radio")) {
                            row1.set("PICKSTATUS", Boolean.TRUE);
                        }
                    } else if (dType.contains("Numeric Field")) {
                        row1.set("DATA_TYPE", Long.valueOf(ReportAPI.getInstance().getDataType("java.lang.Long")));
                    } else if (dType.contains("Date")) {
                        row1.set("DATA_TYPE", Long.valueOf(ReportAPI.getInstance().getDataType("java.util.Date")));
                    } else if (dType.contains("Cost Field")) {
                        row1.set("DATA_TYPE", Long.valueOf(ReportAPI.getInstance().getDataType("java.lang.Double")));
                    } else if (dType.contains("Decimal")) {
                        row1.set("DATA_TYPE", Long.valueOf(ReportAPI.getInstance().getDataType("java.lang.Double")));
                    } else if (dType.contains("Boolean")) {
                        row1.set("DATA_TYPE", Long.valueOf(ReportAPI.getInstance().getDataType("java.lang.Boolean")));
                    }
                    DO.addRow(row1);
                    // The DataObject returned by add carries the generated COLUMN_ID, which
                    // updateReportColumnDetails uses as the map key.
                    updateReportColumnDetails(ResourcesUtil.getInstance().add(DO), reportColumnDetails);
                }
            }
        }
    }

    /**
     * Copies each added ReportColumnDetails row into the caller's map as a RowMap of all table
     * columns, keyed by the primary-key value.
     */
    private void updateReportColumnDetails(DataObject newFields, LinkedHashMap<Long, RowMap<String, Object>> reportColumnDetails) throws DataAccessException, MetaDataException, SQLException {
        String tableName = "ReportColumnDetails";
        Iterator iterator = newFields.getRows(tableName);
        TableDefinition definition = MetaDataUtil.getTableDefinitionByName(tableName);
        List<String> columnList = (List<String>) definition.getColumnNames();
        List<String> pKeyColumns = definition.getPrimaryKey().getColumnList();
        String pkColumn = pKeyColumns.get(0);
        while (iterator.hasNext()) {
            Row row = (Row) iterator.next();
            int uniqColumnCount = 0;
            RowMap<String, Object> rowMap = new RowMap<>();
            for (String columnName : columnList) {
                if (pkColumn.equals(columnName)) {
                    ++uniqColumnCount;
                }
                rowMap.put(columnName, row.get(columnName));
            }
            // The key column must appear exactly once among the table's columns; otherwise an
            // SQLException is thrown before the row is stored.
            if (uniqColumnCount != 1) {
                throw new SQLException("UNIQUE KEY: \"id\" Not Found");
            }
            reportColumnDetails.put(row.getLong(pkColumn), rowMap);
        }
    }

    /**
     * Returns PARAMVALUE of the first ReportModuleConfiguration row matching both category and
     * parameter, or null when none matches.
     */
    public String getReportConfigParamValue(String category, String parameter) throws Exception {
        String paramValue = null;
        LinkedHashMap<Long, RowMap<String, Object>> dataMap = getHashFromCache("ReportModuleConfiguration");
        HashMap<String, Object> filterMap = new HashMap<>();
        filterMap.put("CATEGORY", category);
        filterMap.put("PARAMETER", parameter);
        dataMap = filterHashMap(dataMap, filterMap);
        Iterator<Map.Entry<Long, RowMap<String, Object>>> iter = dataMap.entrySet().iterator();
        if (iter.hasNext()) {
            paramValue = (String) iter.next().getValue().get("PARAMVALUE");
        }
        return paramValue;
    }

    /**
     * Returns false for a null value or when no row exists for the pair, since only existing
     * settings are updated. An equal value skips the write but still returns true.
     */
    public boolean updateReportConfigParamValue(String category, String parameter, String value) throws Exception {
        if (value == null) {
            return false;
        }
        String existingValue = getReportConfigParamValue(category, parameter);
        if (existingValue != null) {
            if (!existingValue.equals(value)) {
                UpdateQueryImpl updateQuery = new UpdateQueryImpl("ReportModuleConfiguration");
                Criteria criteria = new Criteria(Column.getColumn("ReportModuleConfiguration", "CATEGORY"), category, QueryConstants.EQUAL);
                criteria = criteria.and(Column.getColumn("ReportModuleConfiguration", "PARAMETER"), parameter, QueryConstants.EQUAL);
                updateQuery.setCriteria(criteria);
                updateQuery.setUpdateColumn("PARAMVALUE", value);
                ResourcesUtil.getInstance().update(updateQuery);
            } else {
                logger.log(Level.INFO, "Report :: New value is same as existing value hence skipping db update");
            }
            return true;
        }
        return false;
    }

    public LinkedHashMap<Long, RowMap<String, Object>> getReportFolders() throws Exception {
        // Folder rows keyed by FOLDER_ID, as built by getQuery.
        return getHashFromCache("CustomReport_Folder");
    }

    public LinkedHashMap<Long, RowMap<String, Object>> getReports() throws Exception {
        // Report rows keyed by REPORTID, as built by getQuery; isDefaultReport, hasReports and
        // deleteReport read from this map.
        return getHashFromCache("CustomReport_Details");
    }

    public LinkedHashMap<Long, RowMap<String, Object>> getHashFromCache(String tableName) throws Exception {
        // Runs the getQuery select for the table through SDQueryExecutor with HashDSTransformer,
        // yielding a map of RowMap rows keyed by the id column.
        return SDQueryExecutor.execQuery(getQuery(tableName), HashDSTransformer.getTransformer(), true);
    }

    /**
     * Starts from every folder and removes each folder id that some report points to, leaving only
     * folders holding no reports; reports without a folder remove nothing.
     */
    public LinkedHashMap<Long, RowMap<String, Object>> getEmptyReportFolders() throws Exception {
        LinkedHashMap<Long, RowMap<String, Object>> reports = getReports();
        LinkedHashMap<Long, RowMap<String, Object>> folders = getInstance().getReportFolders();
        LinkedHashMap<Long, RowMap<String, Object>> emptyFolders = getInstance().getReportFolders();
        emptyFolders.putAll(folders);
        for (Object reportId : reports.keySet()) {
            RowMap<String, Object> report = reports.get(reportId);
            Long folderId = report.getLong("FOLDER_ID");
            emptyFolders.remove(folderId);
        }
        return emptyFolders;
    }

    public HashMap getFolderNames(Long ownerId) throws Exception {
        // Same as the two-argument form with selectAll false.
        return getFolderNames(ownerId, false);
    }

    public HashMap getFolderNames(String[] folderId) throws Exception {
        // Same as the two-argument form with selectAll false.
        return getFolderNames(folderId, false);
    }

    /**
     * Finds the folders visible to the user through their reports, then hands the ids to the
     * Long[] overload for naming, ordering and hiding. A folder qualifies when it holds a default
     * report, one of the user's reports or a public report, or when the user owns the folder
     * itself.
     */
    public HashMap getFolderNames(Long ownerId, boolean selectAll) throws Exception {
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("CustomReport_Folder"));
        sql.addJoin(new Join("CustomReport_Folder", "CustomReport_Details", new String[]{"FOLDER_ID"}, new String[]{"FOLDER_ID"}, Join.LEFT_JOIN));
        // A distinct folder id column, aliased so the result rows are still read as
        // CustomReport_Folder.FOLDER_ID.
        Column cc = Column.getColumn("CustomReport_Folder", "FOLDER_ID").distinct();
        cc.setColumnName("FOLDER_ID");
        cc.setColumnAlias("FOLDER_ID");
        cc.setTableAlias("CustomReport_Folder");
        sql.addSelectColumn(cc);
        sql.addSelectColumn(Column.getColumn("CustomReport_Details", "REPORTID"));
        String[] tmp_ids = null;
        Column column = Column.getColumn("CustomReport_Details", "OWNERID");
        // Example: user 4 on an unrestricted site sees folders holding reports owned by -1 or by
        // 4, or public ones. On a restricted site the public term is merged with
        // TechSiteMappingUtil's owner criteria, and query reports of type 2 are excluded.
        Criteria cri = new Criteria(column, "-1", QueryConstants.EQUAL);
        column = Column.getColumn("CustomReport_Details", "OWNERID");
        cri = cri.or(new Criteria(column, ownerId, QueryConstants.EQUAL));
        Criteria critIsPublic = new Criteria(Column.getColumn("CustomReport_Details", "IS_PUBLIC"), Boolean.TRUE, QueryConstants.EQUAL);
        if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
            cri = SDPAPIUtil.mergeCriteria(cri, (SDPAPIUtil.mergeCriteria(TechSiteMappingUtil.getInstance().getLogicalTechForLoggedInTech(ownerId, "CustomReport_Details", "OWNERID", true), critIsPublic)), false);
        } else {
            cri = cri.or(critIsPublic);
        }
        if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
            cri = cri.and(Column.getColumn("CustomReport_Details", "REPORTTYPE_ID"), 2L, QueryConstants.NOT_EQUAL);
        }
        // Added last with OR so folders owned by the user are included even when empty or when all
        // their reports are filtered out above.
        cri = cri.or(Column.getColumn("CustomReport_Folder", "OWNERID"), ownerId, QueryConstants.EQUAL);
        sql.setCriteria(cri);
        DataObject dObject = DataAccessUtil.getInstance().get(sql);
        // The ids are joined with commas and split again; with no folder rows the array stays
        // null.
        StringBuilder folderIds = null;
        if (dObject.containsTable("CustomReport_Folder")) {
            for (Iterator it = dObject.getRows("CustomReport_Folder"); it.hasNext(); ) {
                Row userRow = (Row) it.next();
                if (folderIds == null) {
                    folderIds = new StringBuilder(userRow.get("FOLDER_ID").toString());
                } else {
                    folderIds.append(",").append(userRow.get("FOLDER_ID").toString());
                }
            }
        }
        if (folderIds != null) {
            tmp_ids = folderIds.toString().split(",");
        }
        return getFolderNames(tmp_ids, selectAll);
    }

    /**
     * Converts the id strings to Longs, skipping null and the text null; skipped slots leave null
     * entries at the end of the array.
     */
    public HashMap getFolderNames(String[] folderId, boolean selectAll) throws Exception {
        Long[] folderIdValues = null;
        if (folderId != null) {
            folderIdValues = new Long[folderId.length];
            int i = 0;
            for (String id : folderId) {
                if (id != null && !"null".equals(id)) {
                    folderIdValues[i++] = new Long(id);
                }
            }
        }
        return getFolderNames(folderIdValues, selectAll);
    }

    /**
     * Returns folder id string mapped to folder name, in the order of the user's report-reorder
     * personalization, minus folders hidden by disabled modules or, for non-admins, by permission.
     * With no personalization stored the map stays empty.
     */
    public HashMap getFolderNames(Long[] folderIds, boolean selectAll) throws Exception {
        HashMap<String, Object> hash = new LinkedHashMap<>();
        List<Long> folderIdList = null;
        // The id list is kept only when selectAll is set, so with selectAll false every folder in
        // the personalization is listed regardless of the ids passed in.
        if (selectAll && (folderIds != null)) {
            folderIdList = Arrays.asList(folderIds);
        }
        String reorderJSONStr = PersonalizationUtil.getInstance().getUserPersonalization("report-reorder", "reorderJSON");
        LinkedHashMap<Long, RowMap<String, Object>> folders = getInstance().getReportFolders();
        // The personalization JSON holds entries under keys 0, 1, 2 and so on, each with folderId
        // and reportJSON. With selectAll, folders whose reportJSON is empty are also dropped; ids
        // unknown to getReportFolders are skipped.
        if (reorderJSONStr != null) {
            JSONObject reorderJSON = new JSONObject(reorderJSONStr);
            int reorderJSONLength = reorderJSON.length();
            for (int jsonIter = 0; jsonIter < reorderJSONLength; jsonIter++) {
                JSONObject folder = reorderJSON.getJSONObject(Integer.toString(jsonIter));
                Long folderId = folder.getLong("folderId");
                if (((!selectAll) || (folder.getJSONObject("reportJSON").length() != 0)) && ((folderIdList == null) || (folderIdList.contains(folderId)))) {
                    HashMap<String, Object> folderMap = folders.get(folderId);
                    if (folderMap != null) {
                        hash.put(folderId.toString(), folderMap.get("FOLDER_NAME"));
                    }
                }
            }
        }
        List list = hideReportFoldersBasedOnModules();
        // Users holding neither SDAdmin nor ReportConfigAdmin also lose the folders listed by
        // getRejectFilesListBasedOnPermission.
        if ((!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) && !ServiceDeskUtil.getInstance().isUserContainsRole("ReportConfigAdmin")) {
            List<String> rList = CustomReportUtil.getInstance().getRejectFilesListBasedOnPermission();
            list.addAll(rList);
        }
        if (list.size() > 0) {
            hideReportFolder(hash, list);
        }
        return hash;
    }

    /**
     * Returns the folder names to hide because their module is disabled; they are compared with
     * stored folder names in hideReportFolder.
     */
    public List hideReportFoldersBasedOnModules() throws Exception {
        List<String> list = new ArrayList<>();
        if (!ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")) {
            list.add("sdp.folder.servicerequests");
            list.add("sdp.folder.incidentrequests");
        }
        if (!ServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule")) {
            list.add("sdp.folder.allproblems");
            list.add("sdp.folder.pendingproblems");
            list.add("sdp.folder.completedproblems");
        }
        if (!ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")) {
            list.add("sdp.folder.allchanges");
            list.add("sdp.folder.pendingchanges");
            list.add("sdp.folder.completedchanges");
        }
        if (!ServiceDeskUtil.getInstance().isModuleEnabled(ServiceDeskUtil.RELEASE_MODULE)) {
            list.add("sdp.folder.allreleases");
        }
        if (!ServiceDeskUtil.getInstance().isModuleEnabled("Purchase")) {
            list.add("sdp.header.purchase");
        }
        if (!ServiceDeskUtil.getInstance().isModuleEnabled("Contracts")) {
            list.add("sdp.header.contracts");
        }
        if (!ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
            list.add("sdp.inventory.assets.all");
            list.add("sdp.folder.auditreport");
            list.add("sdp.folder.WSreport");
            list.add("sdp.folder.software");
            list.add("sdp.folder.servers");
            list.add("sdp.folder.allcomputers");
            list.add("sdp.report.default.faqreports");
        }
        // The CI history folder is hidden only when both CMDB and Assets are disabled.
        if (!ServiceDeskUtil.getInstance().isModuleEnabled("CMDBModule") && !ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
            list.add("sdp.folder.cihistoryreport");
        }
        if (!ServiceDeskUtil.getInstance().isModuleEnabled("Projects")) {
            list.add("sdp.folder.projects");
        }
        return list;
    }

    /**
     * Removes map entries whose name value is in the list. Keys are collected first and removed
     * afterwards, since removing while iterating keySet would raise
     * ConcurrentModificationException.
     */
    private void hideReportFolder(HashMap hash, List folderNames) {
        ArrayList<String> list = new ArrayList<>();
        for (Object o : hash.keySet()) {
            String folderId = o.toString();
            if (folderNames.contains(hash.get(folderId).toString())) {
                list.add(folderId);
            }
        }
        for (String id : list) {
            hash.remove(id);
        }
    }

    /**
     * Returns a DataObject of Widgets rows joined with the ReportWidget rows for the report, or
     * null when reportId is null or the query fails; failures are printed rather than thrown.
     */
    public DataObject getWidgetDetailsDO(Long reportId) throws Exception {
        DataObject widgetDO = null;
        try {
            if (reportId != null) {
                SelectQueryImpl widgetSql = new SelectQueryImpl(new Table("Widgets"));
                String[] joinCol1 = new String[]{"WIDGETID"};
                String[] joinCol2 = new String[]{"WIDGETID"};
                Join reportWidgetJoin = new Join("Widgets", "ReportWidget", joinCol1, joinCol2, Join.LEFT_JOIN);
                widgetSql.addJoin(reportWidgetJoin);
                widgetSql.addSelectColumn(Column.getColumn("Widgets", "*"));
                widgetSql.addSelectColumn(Column.getColumn("ReportWidget", "*"));
                Column reportCol = Column.getColumn("ReportWidget", "REPORTID");
                Criteria widgetCriteria = new Criteria(reportCol, reportId, QueryConstants.EQUAL);
                widgetSql.setCriteria(widgetCriteria);
                widgetDO = DataAccessUtil.getInstance().get(widgetSql);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return widgetDO;
    }

    /**
     * Re-adds the given widgets for a saved report. For a private report, ReportWidget rows
     * created by other users are dropped and the rest are set to not public. Widgets rows then
     * ReportWidget rows are copied into a new DataObject and added; failures in that step are
     * printed and swallowed.
     */
    public void addWidgetDetailsToSavedReport(DataObject widgetDO, boolean isPrivate, Long userId) throws Exception {
        if (isPrivate) {
            Criteria othersCriteria = new Criteria(Column.getColumn("ReportWidget", "CREATEDBY"), userId, QueryConstants.NOT_EQUAL);
            widgetDO.deleteRows("ReportWidget", othersCriteria);
            if (!widgetDO.isEmpty() && widgetDO.containsTable("ReportWidget")) {
                Iterator itr = widgetDO.getRows("ReportWidget");
                while (itr.hasNext()) {
                    Row reportWidgetRow = (Row) itr.next();
                    reportWidgetRow.set("ISPUBLIC", false);
                }
            }
        }
        try {
            if (!widgetDO.isEmpty() && widgetDO.containsTable("ReportWidget")) {
                DataObject newWidgetDO = ResourcesUtil.getInstance().constructDataObject();
                Iterator widgetItr = widgetDO.getRows("Widgets");
                while (widgetItr.hasNext()) {
                    newWidgetDO.addRow((Row) widgetItr.next());
                }
                widgetItr = widgetDO.getRows("ReportWidget");
                while (widgetItr.hasNext()) {
                    newWidgetDO.addRow((Row) widgetItr.next());
                }
                ResourcesUtil.getInstance().add(newWidgetDO);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public DataObject getReportCriterias() throws Exception {
        // The whole criteria table is loaded once and cached under REPORT_CRITERIAS with an empty
        // table list; later calls get the cached DataObject.
        DataObject dObj = (DataObject) CacheManager.getCacheRepository().getFromCache("REPORT_CRITERIAS", new ArrayList(), true);
        if (dObj == null) {
            dObj = DataAccessUtil.getInstance().get("ReportCriteria", (Criteria) null);
            CacheManager.getCacheRepository().addToCache("REPORT_CRITERIAS", dObj, new ArrayList<>());
        }
        return dObj;
    }

    public DataObject getReportCriteriaTypes() throws Exception {
        // Same caching as getReportCriterias, for the criteria-type table under
        // REPORT_CRITERIA_TYPES.
        DataObject dObj = (DataObject) CacheManager.getCacheRepository().getFromCache("REPORT_CRITERIA_TYPES", new ArrayList(), true);
        if (dObj == null) {
            dObj = DataAccessUtil.getInstance().get("ReportCriteriaType", (Criteria) null);
            CacheManager.getCacheRepository().addToCache("REPORT_CRITERIA_TYPES", dObj, new ArrayList<>());
        }
        return dObj;
    }

    public DataObject getReportDataTypes() throws Exception {
        // Same caching as getReportCriterias, for RDTDefinition under REPORT_DATA_TYPES.
        DataObject dObj = (DataObject) CacheManager.getCacheRepository().getFromCache("REPORT_DATA_TYPES", new ArrayList(), true);
        if (dObj == null) {
            dObj = DataAccessUtil.getInstance().get("RDTDefinition", (Criteria) null);
            CacheManager.getCacheRepository().addToCache("REPORT_DATA_TYPES", dObj, new ArrayList<>());
        }
        return dObj;
    }

    /**
     * Maps a Java type name to a criteria type id (string and text 1, whole and decimal numbers 2,
     * boolean 3, date 4) and returns the id of the cached criteria with that type and name, or
     * null. Example: java.lang.Integer with a given name searches type 2. An unlisted type leaves
     * the type id null.
     */
    public Integer getCriteriaId(String dataType, String criteriaName) throws Exception {
        Integer dt = null, criteriaId = null;
        if ("java.lang.String".equals(dataType) || "javax.lang.Text".equals(dataType)) {
            dt = 1;
        } else if ("java.lang.Long".equals(dataType) || "java.lang.Integer".equals(dataType) || "java.lang.Double".equals(dataType)) {
            dt = 2;
        } else if ("java.lang.Boolean".equals(dataType)) {
            dt = 3;
        } else if ("java.util.Date".equals(dataType)) {
            dt = 4;
        }
        DataObject dataObject = getReportCriterias();
        Criteria criteria = new Criteria(Column.getColumn("ReportCriteria", "CRITERIA_TYPEID"), dt, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("ReportCriteria", "CRITERIA_NAME"), criteriaName, QueryConstants.EQUAL));
        Iterator itr = dataObject.getRows("ReportCriteria", criteria);
        if (itr.hasNext()) {
            Row row = (Row) itr.next();
            // The id is read from the row by column index 1 and parsed from its text form.
            criteriaId = Integer.parseInt(row.get(1).toString());
        }
        return criteriaId;
    }

    /**
     * Removes references to a deleted field from saved API reports. Affected report modules are
     * those with saved reports whose entity the field was mapped to, is a descendant of a mapped
     * entity, or, for a non-dynamic entity, is named like categoryName. Their resolved column
     * names go to deleteAPIReportFieldReferences. Errors are logged and not thrown.
     */
    public void handleAPIUDFDelete(Long fieldId, String apiName, String categoryName) {
        try {
            Criteria fieldCriteria = new Criteria(Column.getColumn("EntityFieldMapping", "FIELD_ID"), fieldId, QueryConstants.EQUAL);
            DataObject fieldMappings = DataAccessUtil.getInstance().get("EntityFieldMapping", fieldCriteria);
            List<Entity> mappedEntities = new ArrayList<>();
            Iterator<Row> mappings = fieldMappings.getRows("EntityFieldMapping");
            while (mappings.hasNext()) {
                Entity mappedEntity = Entity.getById(mappings.next().getLong("ENTITY_ID"));
                if (mappedEntity != null) {
                    mappedEntities.add(mappedEntity);
                }
            }
            // Subquery of module ids that have at least one saved report, so modules without saved
            // reports are never examined.
            SelectQueryImpl savedReports = new SelectQueryImpl(Table.getTable("CustomReport_Details"));
            savedReports.addSelectColumn(Column.getColumn("CustomReport_Details", "MODULE_ID"));
            Column savedModuleIds = new DerivedColumn("MODULE_ID", savedReports);
            Criteria apiCriteria = new Criteria(Column.getColumn("Report_Modules", "IS_API"), Boolean.valueOf(true), QueryConstants.EQUAL);
            apiCriteria = apiCriteria.and(new Criteria(Column.getColumn("Report_Modules", "MODULE_ID"), savedModuleIds, QueryConstants.IN));
            DataObject apiModules = DataAccessUtil.getInstance().get("Report_Modules", apiCriteria);
            Iterator<Row> modules = apiModules.getRows("Report_Modules");
            Map<String, Set<Long>> affectedReportModules = new HashMap<>();
            while (modules.hasNext()) {
                Row module = modules.next();
                String entityName = module.getString("ENTITY_NAME");
                if (entityName == null) {
                    continue;
                }
                Entity reportEntity = Entity.getByName(entityName);
                if (reportEntity == null) {
                    continue;
                }
                // The category path applies only to non-dynamic entities whose name equals
                // categoryName.
                boolean categoryMatches = !reportEntity.isDynamicEntity() && entityName.equals(categoryName);
                boolean fieldMappingMatches = false;
                for (Entity mappedEntity : mappedEntities) {
                    if (entityName.equals(mappedEntity.getName()) || reportEntity.isDescendantOf(mappedEntity)) {
                        fieldMappingMatches = true;
                        break;
                    }
                }
                if (!fieldMappingMatches && !categoryMatches) {
                    continue;
                }
                // Both match kinds reach here, so missing dynamic fields are allowed; the holder
                // shortcut is taken only for a direct mapping match.
                String qualifiedName = getAPIReportUDFColumnId(reportEntity, fieldId, apiName, fieldMappingMatches, fieldMappingMatches || categoryMatches);
                if (qualifiedName != null) {
                    addAPIReportFieldReference(affectedReportModules, qualifiedName, module.getLong("MODULE_ID"));
                }
            }
            deleteAPIReportFieldReferences(affectedReportModules);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Unable to clean saved API reports for deleted field " + fieldId, e);
        }
    }

    /**
     * Called after a layout is saved: finds removable UDFs mapped to the entity whose API names
     * are absent from the first layout and clears them from saved API reports. Errors are logged
     * and not thrown.
     */
    public void handleAPIUDFAssociationRemoval(EntityBeanObject entityJSON) {
        try {
            Layout layout = Layout.parse(entityJSON.getJSONArray("layouts").getJSONObject(0));
            SelectQuery query = new SelectQueryImpl(Table.getTable("ColumnAliases"));
            // Inner join keeps only fields mapped to an entity; the criteria below picks the UDFs of this entity missing from its layout
            query.addJoin(new Join("ColumnAliases", "EntityFieldMapping", new String[]{"COLUMNALIASESID"}, new String[]{"FIELD_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNALIASESID"));
            query.addSelectColumn(Column.getColumn("ColumnAliases", "API_NAME"));
            query.addSelectColumn(Column.getColumn("EntityFieldMapping", "FIELD_ID"));
            query.addSelectColumn(Column.getColumn("EntityFieldMapping", "ENTITY_ID"));
            Criteria criteria = new Criteria(Column.getColumn("EntityFieldMapping", "ENTITY_ID"), entityJSON.getId(), QueryConstants.EQUAL);
            // NOT_EQUAL false keeps rows whose IS_REMOVABLE is true, leaving non-removable fields
            // in place.
            criteria = criteria.and(new Criteria(Column.getColumn("EntityFieldMapping", "IS_REMOVABLE"), false, QueryConstants.NOT_EQUAL));
            criteria = criteria.and(new Criteria(Column.getColumn("ColumnAliases", "API_NAME"), layout.getFieldNames().toArray(), QueryConstants.NOT_IN));
            criteria = criteria.and(new Criteria(Column.getColumn("ColumnAliases", "IS_UDF"), Boolean.TRUE, QueryConstants.EQUAL));
            query.setCriteria(criteria);
            DataObject fields = DataAccessUtil.getInstance().get(query);
            Map<Long, String> removedFields = new HashMap<>();
            Iterator<Row> rows = fields.getRows("ColumnAliases");
            while (rows.hasNext()) {
                Row field = rows.next();
                removedFields.put(field.getLong("COLUMNALIASESID"), field.getString("API_NAME"));
            }
            if (!removedFields.isEmpty()) {
                removeAPIUDFAssociationReferences(entityJSON.getId(), removedFields);
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Unable to clean saved API reports after layout update for module " + entityJSON.getId(), e);
        }
    }

    /**
     * Clears saved API report references to fields dropped from an entity's layout, in that entity
     * and in its child modules. A field stays in a module's reports when it is still mapped to one
     * of that module's ancestors or to the module itself, not counting the entity being updated.
     */
    private void removeAPIUDFAssociationReferences(Long entityId, Map<Long, String> removedFields) {
        try {
            SDModule module = SDModuleUtil.getModuleDetails(entityId);
            if (module == null) {
                logger.log(Level.WARNING, "No module found for API report UDF cleanup: {0}", entityId);
                return;
            }
            List<SDModule> affectedModules = new ArrayList<>();
            affectedModules.add(module);
            affectedModules.addAll(SDModuleUtil.getAllChildren(entityId));
            Set<String> entityNames = new HashSet<>();
            for (SDModule affectedModule : affectedModules) {
                entityNames.add(affectedModule.getName());
            }
            Criteria apiCriteria = new Criteria(Column.getColumn("Report_Modules", "ENTITY_NAME"), entityNames.toArray(), QueryConstants.IN);
            apiCriteria = apiCriteria.and(new Criteria(Column.getColumn("Report_Modules", "IS_API"), Boolean.TRUE, QueryConstants.EQUAL));
            DataObject apiModules = DataAccessUtil.getInstance().get("Report_Modules", apiCriteria);
            if (apiModules.isEmpty()) {
                return;
            }
            // Several report modules may share one entity name, so ids are grouped in sets by
            // name.
            Map<String, Set<Long>> reportModuleIdsByName = new HashMap<>();
            Iterator<Row> modules = apiModules.getRows("Report_Modules");
            while (modules.hasNext()) {
                Row reportModule = modules.next();
                reportModuleIdsByName.computeIfAbsent(reportModule.getString("ENTITY_NAME"), name -> new HashSet<>())
                        .add(reportModule.getLong("MODULE_ID"));
            }
            Criteria mappingCriteria = new Criteria(Column.getColumn("EntityFieldMapping", "FIELD_ID"), removedFields.keySet().toArray(), QueryConstants.IN);
            DataObject fieldMappings = DataAccessUtil.getInstance().get("EntityFieldMapping", mappingCriteria);
            // Each removed field is mapped to every entity it is still mapped to.
            Map<Long, Set<Long>> mappedEntityIdsByField = new HashMap<>();
            Iterator<Row> mappings = fieldMappings.getRows("EntityFieldMapping");
            while (mappings.hasNext()) {
                Row mapping = mappings.next();
                mappedEntityIdsByField.computeIfAbsent(mapping.getLong("FIELD_ID"), id -> new HashSet<>()).add(mapping.getLong("ENTITY_ID"));
            }
            Map<String, Set<Long>> affectedReportModules = new HashMap<>();
            for (SDModule affectedModule : affectedModules) {
                Set<Long> reportModuleIds = reportModuleIdsByName.get(affectedModule.getName());
                if (reportModuleIds == null) {
                    continue;
                }
                // parents (ancestor modules in the current tree)
                List<Long> sourceModuleIds = SDModuleUtil.getParentModules(affectedModule.getId());
                // the module itself besides ancestors
                sourceModuleIds.add(affectedModule.getId());
                // remove the current entity being updated, the layouts are updated and hence remove field associations for the current module
                sourceModuleIds.remove(entityId);
                // Example: updating entity 7 with child 9, where removed field F is mapped to 7
                // and 9. If getParentModules(9) returns 7, the sources for 9 are 9 alone after 7
                // is removed, F is mapped to 9, so 9's reports keep F; for 7 itself the sources
                // lack 7, so F is cleared there unless an ancestor of 7 still maps it.
                for (Map.Entry<Long, String> removedField : removedFields.entrySet()) {
                    Set<Long> mappedEntityIds = mappedEntityIdsByField.get(removedField.getKey());
                    if (mappedEntityIds != null && sourceModuleIds.stream().anyMatch(mappedEntityIds::contains)) {
                        // the field is still mapped to one of the ancestor modules or the module itself, so it is retained
                        continue;
                    }
                    String qualifiedName = getAPIReportUDFColumnId(affectedModule, removedField.getKey(), removedField.getValue(), true, true);
                    if (qualifiedName != null) {
                        // All report modules with this entity name receive the clearance for the
                        // resolved name.
                        affectedReportModules.computeIfAbsent(qualifiedName, name -> new HashSet<>()).addAll(reportModuleIds);
                    }
                }
            }
            deleteAPIReportFieldReferences(affectedReportModules);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Unable to clean saved API reports for module " + entityId, e);
        }
    }

    /**
     * Clears the given UDF API names from saved reports of one report module, qualifying each name
     * with the entity's first UDF holder field. Returns true when the entity has no holder or the
     * cleanup succeeds, and false on any error.
     */
    public boolean handleUDFDelete(Long moduleId, ArrayList<String> udfIds) {
        try {
            String entityName = APIReportUtil.getInstance().getReportEntityName(moduleId);
            List<Field> holders = EntityFields.getUDFHolderFields(Entity.getByName(entityName));
            if (holders.isEmpty()) {
                return true;
            }
            Map<String, Set<Long>> affectedReportModules = new HashMap<>();
            for (String apiName : udfIds) {
                addAPIReportFieldReference(affectedReportModules, APIReportUtil.getInstance().getUDFColumnId(holders.get(0).getName(), apiName), moduleId);
            }
            return deleteAPIReportFieldReferences(affectedReportModules);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Report :: UDF Fields stored in reports are not deleted.", e);
            return false;
        }
    }

    /**
     * Resolves the column name saved reports use for a UDF, or null when it cannot be pinned to
     * this field. A custom module without holders uses the bare API name unless another field now
     * owns it. A direct mapping with one holder uses that holder. Otherwise each holder is
     * searched for a dynamic field with the API name, and the match must have this field's id.
     */
    private String getAPIReportUDFColumnId(Entity reportEntity, Long fieldId, String apiName, boolean fieldMappingMatches, boolean allowMissingDynamicField) {
        List<Field> holders = EntityFields.getUDFHolderFields(reportEntity);
        if (holders.isEmpty() && fieldMappingMatches && reportEntity instanceof SDModule && ((SDModule) reportEntity).isCustomModule()) {
            Field currentField = EntityFields.getFieldByName(reportEntity, apiName);
            // Example: apiName txt_a is returned when no current field has that name or the one
            // found has fieldId; if another field took txt_a, null is returned so its references
            // stay.
            return (currentField == null || fieldId.equals(currentField.getId())) ? apiName : null;
        }
        if (fieldMappingMatches && holders.size() == 1) {
            return APIReportUtil.getInstance().getUDFColumnId(holders.get(0).getName(), apiName);
        }
        boolean apiNameUsedByAnotherField = false;
        for (Field holder : holders) {
            Field dynamicField = UDFValueHandler.getDynamicField(holder, apiName);
            if (dynamicField != null) {
                if (fieldId.equals(dynamicField.getId())) {
                    return APIReportUtil.getInstance().getUDFColumnId(holder.getName(), apiName);
                }
                // Another field owns the API name in this holder; the fallback below is then
                // blocked so its references are not removed.
                apiNameUsedByAnotherField = true;
            }
        }
        // the field is no longer resolvable through a holder; use the single holder if the API name is not taken
        if (allowMissingDynamicField && !apiNameUsedByAnotherField) {
            if (holders.size() == 1) {
                return APIReportUtil.getInstance().getUDFColumnId(holders.get(0).getName(), apiName);
            }
            // Reached when the fallback is allowed but there are zero or several holders; no name
            // is returned.
            logger.log(Level.WARNING, "Expected one API report UDF holder for module {0}, found {1}", new Object[]{reportEntity.getName(), holders.size()});
        }
        return null;
    }

    /**
     * Records that the qualified column name must be cleared from saved reports of the module,
     * creating the module set on first use.
     */
    private void addAPIReportFieldReference(Map<String, Set<Long>> affectedReportModules, String qualifiedName, Long moduleId) {
        affectedReportModules.computeIfAbsent(qualifiedName, name -> new HashSet<>()).add(moduleId);
    }

    /**
     * Clears every reference in the map from the saved-report tables. Returns true for an empty
     * map without querying, true after all tables are processed, and false when any step fails,
     * after logging.
     */
    private boolean deleteAPIReportFieldReferences(Map<String, Set<Long>> affectedReportModules) {
        if (affectedReportModules.isEmpty()) {
            return true;
        }
        try {
            Map<Set<Long>, Set<String>> fieldNamesByModuleIds = new HashMap<>();
            for (Map.Entry<String, Set<Long>> reference : affectedReportModules.entrySet()) {
                // Inverts name-to-modules into modules-to-names so each distinct module set gives
                // one criteria branch. Example: A and B under {3,4} and C under {5} become {3,4}
                // with A, B and {5} with C. A copied set is the key so later changes to the input
                // sets cannot change a key's hash.
                fieldNamesByModuleIds.computeIfAbsent(new HashSet<>(reference.getValue()), ids -> new HashSet<>()).add(reference.getKey());
            }
            // remove or clear every saved report slot that refers to the deleted fields
            deleteAPIReportRows("CustomReport_DisplayCols", "REPORTID", new String[]{"COLUMN_NAME"}, fieldNamesByModuleIds);
            deleteAPIReportRows("CustomReport_DateFilter", "REPORTID", new String[]{"COLUMN_NAME"}, fieldNamesByModuleIds);
            deleteAPIReportRows("CustomReportFilterColumns", "REPORTID", new String[]{"COLUMN_NAME"}, fieldNamesByModuleIds);
            deleteAPIReportRows("CustomReport_Grouping", "REPORTID", new String[]{"COLUMN_NAME"}, fieldNamesByModuleIds);
            deleteAPIReportRows("CustomReport_Sorting", "REPORTID", new String[]{"COLUMN_NAME"}, fieldNamesByModuleIds);
            deleteAPIReportRows("CustomReport_ColsToTotal", "REPORTID", new String[]{"COLUMN_NAME"}, fieldNamesByModuleIds);
            // Matrix tables keep several fields in one row, so only the matching columns are
            // nulled; the other tables hold one reference per row and lose the whole row.
            clearDeletedAPIFieldNames("MatrixReportDetails", "REPORTID", new String[]{"GROUP_LEFT_COLUMNNAME", "GROUP_TOP_COLUMNNAME", "SUMMARY_COLUMNNAME"}, fieldNamesByModuleIds);
            clearDeletedAPIFieldNames("AdvMatrixReportDetails", "REPORTID", new String[]{"ROW_GROUP1_NAME", "ROW_GROUP2_NAME", "ROW_GROUP3_NAME", "ROW_GROUP4_NAME", "ROW_GROUP5_NAME", "COLUMN_GROUP1_NAME", "COLUMN_GROUP2_NAME", "COLUMN_GROUP3_NAME", "COLUMN_GROUP4_NAME", "COLUMN_GROUP5_NAME", "SUMMARY_COLUMN_NAME"}, fieldNamesByModuleIds);
            deleteAPIReportRows("PieChartProperties", "REPORTID", new String[]{"FIRST_GROUP_COLUMNNAME", "SECOND_GROUP_COLUMNNAME"}, fieldNamesByModuleIds);
            deleteAPIReportRows("BarChartProperties", "REPORTID", new String[]{"BARXGROUP1_COLUMNNAME", "BARXGROUP2_COLUMNNAME", "BARYCOUNT_COLUMNNAME"}, fieldNamesByModuleIds);
            deleteAPIReportRows("LineChartProperties", "REPORTID", new String[]{"LINEYCOUNT_COULMNNAME", "LINEXGROUP_COLUMNNAME", "LINEXDATE_COLUMNNAME"}, fieldNamesByModuleIds);
            deleteAPIReportRows("AreaChartProperties", "REPORTID", new String[]{"AREAYCOUNT_COLUMNNAME", "AREAXGROUP_COLUMNNAME", "AREAXDATE_COLUMNNAME"}, fieldNamesByModuleIds);
            deleteAPIReportRows("TimeChartProperties", "REPORTID", new String[]{"TIMEYCOUNT_COLUMNNAME", "TIMEXGROUP_COLUMNNAME", "TIMEXDATE_COLUMNNAME"}, fieldNamesByModuleIds);
            return true;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Report :: UDF Fields stored in reports are not deleted.", e);
            return false;
        }
    }

    /**
     * Deletes the rows of the table that getAPIReportFieldCriteria matches for any of the given
     * columns.
     */
    private void deleteAPIReportRows(String tableName, String reportIdColumn, String[] fieldNameColumns, Map<Set<Long>, Set<String>> fieldNamesByModuleIds) throws Exception {
        DeleteQuery deleteQuery = new DeleteQueryImpl(tableName);
        deleteQuery.setCriteria(getAPIReportFieldCriteria(tableName, reportIdColumn, fieldNameColumns, fieldNamesByModuleIds));
        DeleteUtil.executeDelete(deleteQuery);
    }

    /**
     * Builds an OR over the module groups of (report id in the reports of those modules AND any
     * listed column in the group's names). Example: group {3,4} with names A, B and columns X, Y
     * gives REPORTID IN reports of modules 3,4 AND (X IN A,B OR Y IN A,B). An empty map gives
     * null.
     */
    private Criteria getAPIReportFieldCriteria(String tableName, String reportIdColumn, String[] fieldNameColumns, Map<Set<Long>, Set<String>> fieldNamesByModuleIds) {
        Criteria scopedCriteria = null;
        for (Map.Entry<Set<Long>, Set<String>> reference : fieldNamesByModuleIds.entrySet()) {
            Criteria fieldCriteria = null;
            for (String fieldNameColumn : fieldNameColumns) {
                Criteria slotCriteria = new Criteria(Column.getColumn(tableName, fieldNameColumn), reference.getValue().toArray(), QueryConstants.IN);
                fieldCriteria = fieldCriteria == null ? slotCriteria : fieldCriteria.or(slotCriteria);
            }
            // restrict the match to reports of the modules the fields belong to
            SelectQueryImpl reports = new SelectQueryImpl(Table.getTable("CustomReport_Details"));
            reports.addSelectColumn(Column.getColumn("CustomReport_Details", "REPORTID"));
            reports.setCriteria(new Criteria(Column.getColumn("CustomReport_Details", "MODULE_ID"), reference.getKey().toArray(), QueryConstants.IN));
            Column reportIds = new DerivedColumn("REPORTID", reports);
            Criteria reportCriteria = new Criteria(Column.getColumn(tableName, reportIdColumn), reportIds, QueryConstants.IN);
            Criteria match = reportCriteria.and(fieldCriteria);
            scopedCriteria = scopedCriteria == null ? match : scopedCriteria.or(match);
        }
        return scopedCriteria;
    }

    /**
     * Builds one update that nulls each listed column where it holds a deleted name and rewrites
     * it unchanged elsewhere, limited to rows where any column matches. Example: a row with
     * ROW_GROUP1_NAME A (deleted) and SUMMARY_COLUMN_NAME B (kept) ends with null and B.
     */
    private void clearDeletedAPIFieldNames(String tableName, String reportIdColumn, String[] fieldNameColumns, Map<Set<Long>, Set<String>> fieldNamesByModuleIds) throws Exception {
        UpdateQueryImpl updateQuery = new UpdateQueryImpl(tableName);
        Criteria affectedRows = null;
        for (String fieldNameColumn : fieldNameColumns) {
            Criteria match = getAPIReportFieldCriteria(tableName, reportIdColumn, new String[]{fieldNameColumn}, fieldNamesByModuleIds);
            CaseExpression value = new CaseExpression(fieldNameColumn);
            value.addWhen(match, null);
            value.elseVal(Column.getColumn(tableName, fieldNameColumn));
            updateQuery.setUpdateColumn(fieldNameColumn, value);
            affectedRows = affectedRows == null ? match : affectedRows.or(match);
        }
        updateQuery.setCriteria(affectedRows);
        ResourcesUtil.getInstance().update(updateQuery);
    }

    /**
     * Loads hyperlink configuration rows keyed by HREF_ID with their URL from the left join; the
     * map is cached under API_REPORT_URL_CONFIG against both hyperlink tables.
     */
    public LinkedHashMap<Long, RowMap<String, Object>> getAPIHyperLinkConfigurationMap() throws Exception {
        LinkedHashMap<Long, RowMap<String, Object>> map = (LinkedHashMap) CacheUtil.getFromCache("API_REPORT_URL_CONFIG");
        if (map == null) {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("APICustomReport_HyperLinkConfiguration"));
            Join join = new Join("APICustomReport_HyperLinkConfiguration", "APICustomReport_HyperLink", new String[]{"URL_ID"}, new String[]{"URL_ID"}, Join.LEFT_JOIN);
            sql.addJoin(join);
            sql.addSelectColumn(Column.getColumn("APICustomReport_HyperLinkConfiguration", "HREF_ID", "id"));
            sql.addSelectColumn(Column.getColumn("APICustomReport_HyperLinkConfiguration", "MODULE_ID"));
            sql.addSelectColumn(Column.getColumn("APICustomReport_HyperLinkConfiguration", "COLUMN_NAME"));
            sql.addSelectColumn(Column.getColumn("APICustomReport_HyperLinkConfiguration", "URL_ID"));
            sql.addSelectColumn(Column.getColumn("APICustomReport_HyperLink", "URL"));
            logger.log(Level.FINE, "API Report :: HYPERLINK QUERY -- " + sql);
            map = SDQueryExecutor.execQuery(sql, HashDSTransformer.getTransformer(), true);
            logger.log(Level.FINE, "API Report :: HYPERLINK Row Map : " + map);
            CacheUtil.addToCache("API_REPORT_URL_CONFIG", map, Arrays.asList("APICustomReport_HyperLinkConfiguration", "APICustomReport_HyperLink"));
        }
        return map;
    }

    /**
     * Returns column name to URL for the hyperlink rows of the given module, scanning the whole
     * cached map.
     */
    public HashMap<String, String> getAPIHyperLinkConfiguration(Long moduleId) throws Exception {
        LinkedHashMap<Long, RowMap<String, Object>> map = getAPIHyperLinkConfigurationMap();
        HashMap<String, String> hyperLinkDetails = new HashMap<String, String>();
        for (Long id : map.keySet()) {
            RowMap<String, Object> rowMap = map.get(id);
            if (moduleId.longValue() == rowMap.getLong("MODULE_ID").longValue()) {
                hyperLinkDetails.put(rowMap.get("COLUMN_NAME").toString(), rowMap.get("URL").toString());
            }
        }
        return hyperLinkDetails;
    }

    // Handles UDF types - Pick List, Radio and Selectable UDFs
    public String getAPINameForUDF(String apiName, String fieldType, String chartEvenValue) throws Exception {
        // Example: apiName txt_a gives udf_fields.txt_a; when the chart value equals the localised
        // replace_null_as text for a selectable type, the N/A form udf_fields is returned instead.
        String resultName = "udf_fields." + apiName;
        String defaultValueWithResource = null;
        if (chartEvenValue != null && AdditionalFieldConstants.SELECTABLE_FIELD_TYPES.contains(fieldType)) {
            SDResourceBundle bnd = new SDResourceBundle(ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getUserId()));
            String defaultValue = ReportUtil.getInstance().getReportSettingVariables().get("replace_null_as").toString();
            try {
                // The setting may be a resource key or plain text; when it is not a key, the raw
                // value is compared.
                defaultValueWithResource = bnd.getString(defaultValue);
            } catch (Exception ignored) {
                defaultValueWithResource = defaultValue;
            }
            if (defaultValueWithResource != null && defaultValueWithResource.equals(chartEvenValue)) {
                resultName = getAPINameForNACase(resultName);
            }
        }
        return resultName;
    }

    // This returns modified API name for N/A case in charts
    public String getAPINameForNACase(String apiColumnName) {
        // Cuts from the last dot onwards; for example a.b.c gives a.b, while null, empty or
        // dotless names come back unchanged.
        return (apiColumnName != null && !apiColumnName.isEmpty() && apiColumnName.contains(".")) ? apiColumnName.substring(0, apiColumnName.lastIndexOf(".")) : apiColumnName;
    }

    /**
     * Resolves an href id to its URL through two steps: URL_ID from the cached configuration map,
     * then URL from a separately cached URL_ID to URL map. Returns null for an unknown href id.
     */
    public String getApiColumnLinkURL(Long hrefId) throws Exception {
        final String API_REPORT_MODULE_HREF = "API_REPORT_MODULE_HREF";
        String url = null;
        LinkedHashMap<Long, RowMap<String, Object>> apiHrefConfMap = getAPIHyperLinkConfigurationMap();
        if (apiHrefConfMap.get(hrefId) != null) {
            RowMap<String, Object> row = apiHrefConfMap.get(hrefId);
            List<String> tableNames = new ArrayList<>();
            tableNames.add("APICustomReport_HyperLink");
            Long urlId = (Long) row.get("URL_ID");
            HashMap<Long, String> apiHrefMap = (HashMap) CacheManager.getCacheRepository().getFromCache(API_REPORT_MODULE_HREF, tableNames, true);
            if (apiHrefMap == null) {
                apiHrefMap = new HashMap<>();
                DataObject apiCustomReportHyperlinkDO = DataAccessUtil.getInstance().get("APICustomReport_HyperLink", (Criteria) null);
                Iterator apiCustomReportHyperlinkIter = apiCustomReportHyperlinkDO.getRows("APICustomReport_HyperLink");
                while (apiCustomReportHyperlinkIter.hasNext()) {
                    Row apiCustomReportHyperlinkRow = (Row) apiCustomReportHyperlinkIter.next();
                    Long id = apiCustomReportHyperlinkRow.getLong("URL_ID");
                    String urlVal = apiCustomReportHyperlinkRow.getString("URL");
                    // Rows lacking an id or URL are left out of the cached map, so their lookup
                    // yields null.
                    if (id == null || urlVal == null) {
                        continue;
                    }
                    apiHrefMap.put(id, urlVal);
                }
                CacheManager.getCacheRepository().addToCache(API_REPORT_MODULE_HREF, apiHrefMap, tableNames);
            }
            url = apiHrefMap.get(urlId);
        }
        return url;
    }

    /**
     * Builds and caches lower-cased table name to lower-cased column name to href id, for
     * configured columns that match an id-like field of the module's entity. Example: configured
     * name a_id on a field stored in table T, column COL_ID with href 42 gives t to col_id to 42.
     */
    public HashMap<String, HashMap<String, Long>> getApiFieldsHREFMap() throws Exception {
        final String REPORTS_HREF_API_COLUMNS = "REPORTS_HREF_API_COLUMNS";
        List<String> tableNames = new ArrayList<>();
        tableNames.add("APICustomReport_HyperLinkConfiguration");
        HashMap<String, HashMap<String, Long>> hrefTableColumnMap = (HashMap) CacheManager.getCacheRepository().getFromCache(REPORTS_HREF_API_COLUMNS, tableNames, true);
        if (hrefTableColumnMap == null) {
            LinkedHashMap<Long, RowMap<String, Object>> apiHrefMap = getAPIHyperLinkConfigurationMap();
            hrefTableColumnMap = new HashMap<>();
            if ((apiHrefMap != null) && (!apiHrefMap.isEmpty())) {
                for (Map.Entry<Long, RowMap<String, Object>> entry : apiHrefMap.entrySet()) {
                    RowMap<String, Object> apiReportModuleHrefConfRowMap = (RowMap<String, Object>) entry.getValue();
                    Long apiHrefFieldUrlId = (Long) apiReportModuleHrefConfRowMap.get("id");
                    String apiHrefFieldName = (String) apiReportModuleHrefConfRowMap.get("COLUMN_NAME");
                    Long apiReportModuleId = (Long) apiReportModuleHrefConfRowMap.get("MODULE_ID");
                    String entityName = APIReportUtil.getInstance().getReportEntityName(apiReportModuleId);
                    if (entityName != null) {
                        Entity entity = Entity.getByName(entityName);
                        List<Field> entityFields = EntityFields.getFields(entity);
                        if ((apiHrefFieldName != null) && (!apiHrefFieldName.isEmpty())) {
                            for (Field field : entityFields) {
                                // Only fields whose name starts or ends with id, in any case, are
                                // considered; the first field whose name equals the configured
                                // name ends the search.
                                if ((field.getName() != null) && (!field.getName().isEmpty()) && (field.getName().toLowerCase().startsWith("id") || field.getName().toLowerCase().endsWith("id"))) {
                                    if (apiHrefFieldName.equals(field.getName())) {
                                        String fieldTableName = field.getTableName();
                                        String fieldColumnName = field.getColumnName();
                                        String tempColName = fieldColumnName.toLowerCase();
                                        if (hrefTableColumnMap.get(fieldTableName.toLowerCase()) != null) {
                                            hrefTableColumnMap.get(fieldTableName.toLowerCase()).put(tempColName, apiHrefFieldUrlId);
                                        } else {
                                            HashMap<String, Long> columnUrlMap = new HashMap<>();
                                            columnUrlMap.put(tempColName, apiHrefFieldUrlId);
                                            hrefTableColumnMap.put(fieldTableName.toLowerCase(), columnUrlMap);
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            CacheManager.getCacheRepository().addToCache(REPORTS_HREF_API_COLUMNS, hrefTableColumnMap, tableNames);
        }
        return hrefTableColumnMap;
    }

    /**
     * Reports whether the request UDF migration is complete for the module. A false global value
     * is reported as true for modules outside the request report modules, so only request modules
     * see pending migration. On error the returned JSON is empty.
     */
    public JSONObject getRequestUDFMigrationStatus(String moduleId) {
        logger.log(Level.INFO, "getRequestUDFMigrationStatus -> moduleId : " + moduleId);
        JSONObject requestUDFMigrationStatusJSON = new JSONObject();
        try {
            String isRequestUDFMigrationCompleted = GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_COMPLETED_FOR_PORTAL", "RequestUDFMigration", "true");
            if ("false".equals(isRequestUDFMigrationCompleted)) {
                if (!reportUtil.getRequestReportModuleIds().contains(new Long(moduleId))) {
                    isRequestUDFMigrationCompleted = "true";
                }
            }
            requestUDFMigrationStatusJSON.put("requestUDFMigrationCompleted", isRequestUDFMigrationCompleted);
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception occurred : ");
            ex.printStackTrace();
        }
        return requestUDFMigrationStatusJSON;
    }

    /**
     * Counts the selected request UDF columns against the single and multi selectable limits and
     * returns counts and limits as JSON. The three column-id lists are cached against
     * ReportColumnDetails, ReportSubModules and ColumnAliases so changes there rebuild them. On
     * error the JSON holds whatever was put before the failure.
     */
    public JSONObject getRequestUDFColumnsCount(String selectedColumnIds) {
        logger.log(Level.INFO, "getRequestUDFColumnsCount -> selectedColumnIds : " + selectedColumnIds);
        JSONObject udfColumnsTotalAndAllowedLimitCountJson = new JSONObject();
        try {
            List tableNameArrList = new ArrayList(3);
            tableNameArrList.add("ReportColumnDetails");
            tableNameArrList.add("ReportSubModules");
            tableNameArrList.add("ColumnAliases");
            ArrayList<String> requestNonSelectableUDFsReportColumnIdsList = (ArrayList) CacheUtil.getFromCache("Request_Non_Selectable_UDFs_ReportColumnIds_List", tableNameArrList, true);
            ArrayList<String> requestPickListReportColumnIdsList = (ArrayList) CacheUtil.getFromCache("RequestPickList_ReportColumnIds_List", tableNameArrList, true);
            ArrayList<String> requestMultiSelectReportColumnIdsList = (ArrayList) CacheUtil.getFromCache("RequestMultiSelect_ReportColumnIds_List", tableNameArrList, true);
            if (requestNonSelectableUDFsReportColumnIdsList == null) {
                requestNonSelectableUDFsReportColumnIdsList = getColumnIDsForUDFFields(false, "Request*", "udf*");
                CacheUtil.addToCache("Request_Non_Selectable_UDFs_ReportColumnIds_List", requestNonSelectableUDFsReportColumnIdsList, tableNameArrList);
            }
            if (requestPickListReportColumnIdsList == null) {
                requestPickListReportColumnIdsList = getColumnIDsForUDFFields(true, "Request_Additional_Fields*", "udf_pick*");
                CacheUtil.addToCache("RequestPickList_ReportColumnIds_List", requestPickListReportColumnIdsList, tableNameArrList);
            }
            if (requestMultiSelectReportColumnIdsList == null) {
                requestMultiSelectReportColumnIdsList = getColumnIDsForUDFFields(true, "Request_Multi_Fields*", "udf_multiselect*");
                CacheUtil.addToCache("RequestMultiSelect_ReportColumnIds_List", requestMultiSelectReportColumnIdsList, tableNameArrList);
            }
            int allRequestUDFColumnCount = 0;
            int singleSelectableColumnCount = 0;
            int multiSelectableColumnCount = 0;
            String[] columnIdsArray = selectedColumnIds.split(",");
            // Index 0 of the comma-split input is not counted. Example: 0,11,12,13 where 11 is
            // non-selectable, 12 a pick list and 13 a multi-select gives 1, 1 and 1; each id
            // counts in the first list that contains it.
            for (int i = 1; i < columnIdsArray.length; i++) {
                String columnId = columnIdsArray[i];
                if (requestNonSelectableUDFsReportColumnIdsList.contains(columnId)) {
                    ++allRequestUDFColumnCount;
                } else if (requestPickListReportColumnIdsList.contains(columnId)) {
                    ++singleSelectableColumnCount;
                } else if (requestMultiSelectReportColumnIdsList.contains(columnId)) {
                    ++multiSelectableColumnCount;
                }
            }
            int maxSingleSelectableColumnsCount = reportUtil.getMaxSingleSelectableColumnsCount();
            int maxMultiSelectableColumnsCount = reportUtil.getMaxMultiSelectableColumnsCount();
            udfColumnsTotalAndAllowedLimitCountJson.put("maxSingleSelectableColumnsCount", maxSingleSelectableColumnsCount);
            udfColumnsTotalAndAllowedLimitCountJson.put("maxMultiSelectableColumnsCount", maxMultiSelectableColumnsCount);
            udfColumnsTotalAndAllowedLimitCountJson.put("singleSelectableColumnCount", singleSelectableColumnCount);
            udfColumnsTotalAndAllowedLimitCountJson.put("multiSelectableColumnCount", multiSelectableColumnCount);
            String isRequestUDFMigrationCompleted = GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_COMPLETED_FOR_PORTAL", "RequestUDFMigration", "true");
            // With migration complete the all-UDF count is 0; otherwise it adds both selectable
            // counts, so the example above gives 3.
            if ("true".equals(isRequestUDFMigrationCompleted)) {
                allRequestUDFColumnCount = 0;
            } else {
                allRequestUDFColumnCount += singleSelectableColumnCount + multiSelectableColumnCount;
            }
            udfColumnsTotalAndAllowedLimitCountJson.put("allRequestUDFColumnCount", allRequestUDFColumnCount);
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception occurred : ");
            ex.printStackTrace();
        }
        logger.log(Level.INFO, "getRequestUDFColumnsCount -> udfColumnsTotalAndAllowedLimitCountJson : " + udfColumnsTotalAndAllowedLimitCountJson);
        return udfColumnsTotalAndAllowedLimitCountJson;
    }

    /**
     * Collects report COLUMN_ID values for UDFs whose table and API name match the LIKE patterns
     * and which have no field group. Non-selectable mode excludes pick-list and multi-select API
     * names and returns the display columns themselves. Selectable mode returns the columns of the
     * submodules those display columns link to through MAP2SUBMODULE. Errors are logged and the
     * ids gathered so far are returned.
     */
    public ArrayList<String> getColumnIDsForUDFFields(Boolean isSelectableField, String tableNamePrefix, String apiNamePrefix) {
        logger.log(Level.INFO, "getColumnIDsForUDFFields -> isSelectableField : " + isSelectableField + "tableNamePrefix : " + tableNamePrefix + " apiNamePrefix : " + apiNamePrefix);
        ArrayList<String> requestReportColumnIdsList = new ArrayList<>();
        try {
            Criteria columnAliasesCri = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), tableNamePrefix, QueryConstants.LIKE);
            columnAliasesCri = columnAliasesCri.and(new Criteria(Column.getColumn("ColumnAliases", "API_NAME"), apiNamePrefix, QueryConstants.LIKE));
            if (!isSelectableField) {
                columnAliasesCri = columnAliasesCri.and(new Criteria(Column.getColumn("ColumnAliases", "API_NAME"), "udf_pick*", QueryConstants.NOT_LIKE));
                columnAliasesCri = columnAliasesCri.and(new Criteria(Column.getColumn("ColumnAliases", "API_NAME"), "udf_multiselect*", QueryConstants.NOT_LIKE));
            }
            columnAliasesCri = columnAliasesCri.and(new Criteria(Column.getColumn("ColumnAliases", "FIELD_GROUP"), null, QueryConstants.EQUAL));
            Iterator itr = reportUtil.getColumnAliasesDO(columnAliasesCri).getRows("ColumnAliases");
            while (itr.hasNext()) {
                Row colAliasesRow = (Row) itr.next();
                String tableName = colAliasesRow.get("TABLENAME").toString();
                String aliasName = colAliasesRow.get("ALIASNAME").toString();
                SelectQuery reportSubModulesColumnDetailsSql = new SelectQueryImpl(Table.getTable("ReportSubModules"));
                SelectQuery reportColumnDetailsSql = new SelectQueryImpl(Table.getTable("ReportColumnDetails"));
                Join sqljoin = new Join("ReportSubModules", "ReportColumnDetails", new String[]{"SUBMODULE_ID"}, new String[]{"SUBMODULE_ID"}, Join.INNER_JOIN);
                reportSubModulesColumnDetailsSql.addJoin(sqljoin);
                // Display columns are found by ALIASNAME and the submodule's table name, as
                // addORUpdate registers them.
                Criteria reportSubModulesColumnDetailsCri = new Criteria(Column.getColumn("ReportColumnDetails", "DISPLAY_NAME"), aliasName, QueryConstants.EQUAL);
                reportSubModulesColumnDetailsCri = reportSubModulesColumnDetailsCri.and(new Criteria(Column.getColumn("ReportSubModules", "TABLE_NAME"), tableName, QueryConstants.EQUAL));
                reportSubModulesColumnDetailsSql.setCriteria(reportSubModulesColumnDetailsCri);
                if (isSelectableField) {
                    reportSubModulesColumnDetailsSql.addSelectColumn(Column.getColumn("ReportColumnDetails", "MAP2SUBMODULE"));
                    Column dc = new DerivedColumn("MAP2SUBMODULE", reportSubModulesColumnDetailsSql);
                    reportColumnDetailsSql.addSelectColumn(Column.getColumn("ReportColumnDetails", "COLUMN_ID"));
                    reportColumnDetailsSql.setCriteria(new Criteria(Column.getColumn("ReportColumnDetails", "SUBMODULE_ID"), dc, QueryConstants.IN));
                } else {
                    reportSubModulesColumnDetailsSql.addSelectColumn(Column.getColumn("ReportColumnDetails", "COLUMN_ID"));
                }
                DataObject reportColumnDetailsDObj = DataAccessUtil.getInstance().get((isSelectableField) ? reportColumnDetailsSql : reportSubModulesColumnDetailsSql);
                if (reportColumnDetailsDObj != null && reportColumnDetailsDObj.containsTable("ReportColumnDetails")) {
                    Iterator rcdItr = reportColumnDetailsDObj.getRows("ReportColumnDetails");
                    while (rcdItr.hasNext()) {
                        Row rcdRow = (Row) rcdItr.next();
                        String columnId = rcdRow.get("COLUMN_ID").toString();
                        requestReportColumnIdsList.add(columnId);
                    }
                }
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception occurred : ");
            ex.printStackTrace();
        }
        logger.log(Level.INFO, "getColumnIDsForUDFFields -> requestReportColumnIdsList : " + requestReportColumnIdsList);
        return requestReportColumnIdsList;
    }

    /**
     * True for SDAdmin or ReportConfigAdmin, otherwise only when the folder's OWNERID equals the
     * user; null arguments or an unknown folder give false.
     */
    public boolean canModifyFolder(Long folderId, Long userId) throws Exception {
        if (folderId == null || userId == null) {
            return false;
        }
        boolean isSDAdmin = ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin");
        boolean isReportConfigAdmin = ServiceDeskUtil.getInstance().isUserContainsRole("ReportConfigAdmin");
        if (isSDAdmin || isReportConfigAdmin) {
            return true;
        }
        LinkedHashMap<Long, RowMap<String, Object>> reportFolders = getReportFolders();
        RowMap<String, Object> folderMap = reportFolders.get(folderId);
        if (folderMap != null) {
            Long ownerId = (Long) folderMap.get("OWNERID");
            if (ownerId != null && ownerId.equals(userId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Mails the folder owner when someone else deleted the folder, if the
     * Report_EditDelete_Notification content is enabled and the owner has an email address. Texts
     * come from the owner's resource bundle with a fixed English fallback. Any failure is logged
     * and not thrown, so it never undoes the deletion.
     */
    private void sendFolderDeletionNotification(Long folderId, Object folderName, Long ownerId, Long deletedByUserId) {
        try {
            if (ownerId != null && ownerId.equals(deletedByUserId)) {
                return;
            }
            DataObject configDO = NotificationFactory.getInstance().getNotificationDetails("Report_EditDelete_Notification");
            Row configRow = configDO.getFirstRow("NotificationContent");
            boolean isEnabled = configRow.getBoolean("ISENABLED");
            if (!isEnabled) {
                logger.log(Level.INFO, "Report :: Folder deletion notification is disabled. Hence owner is not notified");
                return;
            }
            String mailId = ServiceDeskUtil.getInstance().getUserEMailID(ownerId);
            if (mailId == null || mailId.length() == 0) {
                logger.log(Level.INFO, "Folder owner (id: {0}) doesn't have email. Hence not notified", ownerId);
                return;
            }
            SDResourceBundle bnd = new SDResourceBundle(ownerId);
            String deletedByUserName = ServiceDeskUtil.getInstance().getUserName(deletedByUserId);
            Object[] subParams = new Object[]{deletedByUserName};
            Object[] msgParams = new Object[]{folderName.toString(), deletedByUserName};
            String mailSubject;
            String mailMessage;
            try {
                mailSubject = bnd.getString("sdp.reports.folder.deletedby.subject", subParams);
                mailMessage = bnd.getString("sdp.reports.folder.deletedby.message", msgParams);
                mailMessage += "\n\n" + bnd.getString("reports.schedule.automatedmail");
            } catch (Exception e) {
                mailSubject = "Report Folder deleted by " + deletedByUserName;
                mailMessage = "Hi,\n\nYour report folder '" + folderName.toString() + "' was deleted by " + deletedByUserName + ".\n\nAll reports within this folder have also been deleted.\n\nThis is an automated message. Please do not reply to this email.\n\nRegards,\nIT Department.";
            }
            NotificationFactory.getInstance().sendMailNotification(mailId, mailSubject, mailMessage, null, "text/plain", null, null, null, null);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Error sending folder deletion notification", e);
        }
    }

    /**
     * Saves a report in one transaction: an edited report's old details row is deleted with
     * deleteAll false, keeping its schedules and files, then the new DataObject is added. A
     * failure in either step surfaces as a ReportException with code 70009 and a localised message
     * for new or edited reports plus the cause's text.
     */
    public DataObject saveReportUsingTransaction(long userId, Long reportId, DataObject dataObject, HttpServletRequest req, boolean isEditedReport) throws Exception {
        try {
            SDTxHandler.runInTransaction(() -> {
                // A null id or -1 marks a new report, so nothing is deleted first.
                if (reportId != null && !reportId.equals(-1L)) { // delete only for editReport
                    getInstance().deleteReport(Long.valueOf(userId), reportId, false, false);
                }
                ResourcesUtil.getInstance().add(dataObject);
            });
        } catch (Exception e) {
            Locale loc = ResourcesUtil.getInstance().getLocale(req);
            SDResourceBundle bnd = new SDResourceBundle(loc);
            StringBuilder exceptionMessage = new StringBuilder();
            if (isEditedReport) {
                logger.log(Level.INFO, "Reports :: Exception on adding edited report in DB.");
                exceptionMessage.append(bnd.getString("reports.unableToSave.edited.report"));
            } else {
                logger.log(Level.INFO, "Reports :: Exception on adding report in DB.");
                exceptionMessage.append(bnd.getString("reports.unableToSave.report"));
            }
            exceptionMessage.append("  \n").append(bnd.getString("sdp.reports.errorTrace")).append(e.getMessage());
            throw new ReportException(String.valueOf(exceptionMessage), 70009L);
        }
        return dataObject;
    }

    /**
     * The technicians whose data the user's reports of the module show: those whom his support groups hold
     * (Queue_Technician, as ServiceDeskUtil.getAllAssociatedTechniciansQuery selects them), as user ids.
     */
    public ArrayList getAllAssociatedTechnicians(Long userID, String module) throws Exception {
        DataObject queueTechnicians = ServiceDeskUtil.getInstance().getQueueTechnicianCache();
        ArrayList<Object> queues = new ArrayList<Object>();
        ArrayList<Object> technicians = new ArrayList<Object>();
        // A missing cache or table gives an empty list.
        if (queueTechnicians == null || !queueTechnicians.containsTable("Queue_Technician")) {
            return technicians;
        }
        // First pass collects the queues the user belongs to.
        for (Iterator rows = queueTechnicians.getRows("Queue_Technician"); rows.hasNext();) {
            Row row = (Row) rows.next();
            if (row.get("TECHNICIANID").equals(userID)) {
                queues.add(row.get("QUEUEID"));
            }
        }
        // Second pass collects every technician in those queues once each; the user is included
        // whenever he is in any queue.
        for (Iterator rows = queueTechnicians.getRows("Queue_Technician"); rows.hasNext();) {
            Row row = (Row) rows.next();
            if (queues.contains(row.get("QUEUEID")) && !technicians.contains(row.get("TECHNICIANID"))) {
                technicians.add(row.get("TECHNICIANID"));
            }
        }
        return technicians;
    }

    /**
     * Puts the request's report columns in the map, display name to field path. The core's own list of
     * them is not in the tree and nothing reads the map, so the core puts none; an edition adds its own.
     */
    protected void addRequestsColumnsInMap(HashMap<String, String> requestsColumns, SDResourceBundle bnd) {
    }
}
