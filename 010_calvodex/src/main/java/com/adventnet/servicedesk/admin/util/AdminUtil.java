package com.adventnet.servicedesk.admin.util;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Scheduler;

/** The admin modules (AdminModule: a module and the role that configures it). */
public class AdminUtil {

    private static final AdminUtil INSTANCE = new AdminUtil();

    public static AdminUtil getInstance() {
        return INSTANCE;
    }

    /**
     * The steps of the setup wizard: the admin modules the signed-in user may configure, in their order; a site
     * administrator who is no administrator gets only those of the list that site administrators are permitted.
     */
    public Vector getModules(String wizardName, List siteAdminPermitted) throws Exception {
        List<String> roles = ServiceDeskUtil.getInstance().getRolesOfUser(ServiceDeskUtil.getInstance().getUserId());
        boolean siteAdminOnly = siteAdminPermitted != null && roles.contains("SDSiteAdmin") && !roles.contains("SDAdmin");
        Vector<String> modules = new Vector<>();
        Iterator<?> rows = DBUtilities.getInstance().getRows("AdminModule", null).getRows("AdminModule");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            String module = (String) row.get("MODULE");
            if (roles.contains(row.get("ROLE_NAME")) && (!siteAdminOnly || siteAdminPermitted.contains(module)) && !modules.contains(module)) {
                modules.add(module);
            }
        }
        return modules;
    }

    /**
     * Deletes the scheduled backups of those ids (BackupSchedule, comma separated) with their files; whether all of
     * them were there and deleted.
     */
    public boolean deleteBackup(String backupIds) throws Exception {
        if (backupIds == null || backupIds.trim().isEmpty()) {
            return false;
        }
        boolean deleted = true;
        for (String id : backupIds.split(",")) {
            Criteria criteria = new Criteria(Column.getColumn("BackupSchedule", "BACKUPID"), Long.parseLong(id.trim()), 0);
            Row backup = DBUtilities.getInstance().getTheFirstRow("BackupSchedule", criteria);
            if (backup == null) {
                deleted = false;
                continue;
            }
            String path = (String) backup.get("BACKUPFILEPATH");
            String folder = path.substring(0, path.lastIndexOf(File.separator) + 1);
            for (String name : path.substring(folder.length()).split(",")) {
                new File(folder + name).delete();
            }
            DBUtilities.getInstance().deleteRecord(criteria);
        }
        return deleted;
    }

    /**
     * Keeps the newest scheduled backups that the backup schedule allows (its setting ALLOWED_NO_OF_FILES, category
     * BACKUPSCHEDULE) and deletes the older ones with their files; with no such setting every backup stays.
     */
    public void deleteBackupData() throws Exception {
        String allowed = com.adventnet.servicedesk.utils.GlobalConfigUtil.getInstance().getGlobalConfigValue("ALLOWED_NO_OF_FILES", "BACKUPSCHEDULE");
        if (allowed == null || allowed.trim().isEmpty()) {
            return;
        }
        int keep = Integer.parseInt(allowed.trim());
        Iterator<?> rows = DBUtilities.getInstance().getRows("BackupSchedule", null, "CREATEDDATE", false, -1).getRows("BackupSchedule");
        StringBuilder older = new StringBuilder();
        for (int i = 0; rows.hasNext(); i++) {
            Row row = (Row) rows.next();
            if (i >= keep) {
                older.append(older.length() > 0 ? "," : "").append(row.get("BACKUPID"));
            }
        }
        deleteBackup(older.toString());
    }

    /** Stops the schedule of the task engine's template: its task runs no more. */
    public void suspendTask(String templateName) throws Exception {
        Scheduler.suspendTask(templateName);
    }

    /** The task engine. */
    public Scheduler getScheduler() {
        return Scheduler.getInstance();
    }

    /**
     * Whether a schedule of the task engine's template runs: a task input of the template (its TASK_ID) is not
     * disabled (ADMIN_STATUS 3, enabled, or not set).
     */
    public boolean isScheduleEnabled(String templateName) throws Exception {
        com.adventnet.ds.query.SelectQuery query = new com.adventnet.ds.query.SelectQueryImpl(com.adventnet.ds.query.Table.getTable("Task_Input"));
        query.addJoin(new com.adventnet.ds.query.Join("Task_Input", "TaskEngine_Task", new String[]{"TASK_ID"}, new String[]{"TASK_ID"}, com.adventnet.ds.query.Join.INNER_JOIN));
        query.addSelectColumn(com.adventnet.ds.query.Column.getColumn("Task_Input", "*"));
        com.adventnet.ds.query.Criteria enabled = new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("Task_Input", "ADMIN_STATUS"), 3, 0)
                .or(new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("Task_Input", "ADMIN_STATUS"), null, 0));
        query.setCriteria(new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("TaskEngine_Task", "TASK_NAME"), templateName, 0).and(enabled));
        return !DBUtilities.getInstance().getRows(query).isEmpty();
    }

    /** The list view of the admin module's entities (e.g. "site": SiteListView) that its page shows, as the request's viewName. */
    public void setCVToRequest(String module, javax.servlet.http.HttpServletRequest request) throws Exception {
        request.setAttribute("viewName", Character.toUpperCase(module.charAt(0)) + module.substring(1) + "ListView");
    }

    /** Whether the rediscovery of new workstations runs: a task input of its template RediscoverWorkstation is enabled. */
    public boolean isRediscoveryEnabled() throws Exception {
        return isScheduleEnabled("RediscoverWorkstation");
    }

    /** Whether the audit history's clean-up runs: a task input of its template CleanupAudit is enabled. */
    public boolean isAuditCleanupEnabled() throws Exception {
        return isScheduleEnabled("CleanupAudit");
    }

    /** The audit history's clean-up settings (AuditConfiguration: CLEANUPINTERVAL). */
    public com.adventnet.persistence.DataObject getExistingAuditCleanupSchedule() throws Exception {
        return DBUtilities.getInstance().getRows("AuditConfiguration", null);
    }

    /** The audit history is cleaned up with that interval (AuditConfiguration), and its task inputs are enabled again. */
    public void resumeAuditCleanupSchedule(Long interval) throws Exception {
        com.adventnet.persistence.DataObject settings = getExistingAuditCleanupSchedule();
        if (settings.containsTable("AuditConfiguration")) {
            DBUtilities.getInstance().updateColumnStatus("AuditConfiguration", "CLEANUPINTERVAL", interval, null);
        } else {
            Row row = new Row("AuditConfiguration");
            row.set("CLEANUPINTERVAL", interval);
            settings.addRow(row);
            com.adventnet.persistence.DataAccess.add(settings);
        }
        setTemplateInputsStatus("CleanupAudit", 3);
    }

    /** The rediscovery of new workstations is scheduled: its template RediscoverWorkstation on the schedule WorkstationRediscovery. */
    public void rediscoverWorkstation() throws Exception {
        ServiceDeskUtil.scheduleTask("WorkstationRediscovery", "RediscoverWorkstation", "Asset");
    }

    private void setTemplateInputsStatus(String templateName, int status) throws Exception {
        Object taskId = DBUtilities.getInstance().getResultObject("TaskEngine_Task", new Criteria(Column.getColumn("TaskEngine_Task", "TASK_NAME"), templateName, 0), "TASK_ID");
        Iterator<?> inputs = DBUtilities.getInstance().getRows("Task_Input", new Criteria(Column.getColumn("Task_Input", "TASK_ID"), taskId, 0)).getRows("Task_Input");
        while (inputs.hasNext()) {
            getScheduler().setTaskInputAdminStatus((Long) ((Row) inputs.next()).get("INSTANCE_ID"), status);
        }
    }
}
