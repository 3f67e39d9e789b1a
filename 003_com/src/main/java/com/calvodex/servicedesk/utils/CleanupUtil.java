/*
 * Runs the scheduled data-cleanup sweep. executeCleanupAction calls each step in a fixed order:
 * criteria-based deletion for the Module constants, then purges of trashed work orders, releases,
 * changes, solutions and topics, dated script-output folders, old dynamic notifications, old SLA
 * escalations, closed-request system notifications and non-current operational-hours versions.
 * Several steps visit every helpdesk by switching the thread-local helpdesk in MDHThreadLocal and
 * then restoring the caller's helpdesk. Bulk deletes run in batches: a ranged query is re-run
 * after each delete until nothing matches, and some steps pause one second between batches and
 * stop after one hour. Most steps catch and log their own exceptions, so a failure usually ends
 * only that step.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.DeleteUtil;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.archive.util.SDArchiveUtil;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.kbase.util.SolutionUtil;
import com.adventnet.servicedesk.kbase.util.TopicUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.StabilityGlobalConfigUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.SDPCacheRepositoryImpl;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.servicedesk.release.utils.ReleaseUtil;
import com.calvodex.servicedesk.v3api.utils.AttachmentAPIUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Singleton utility obtained through getInstance. The only instance state is portalBasedModules;
 * everything else is recomputed on each run.
 */
public class CleanupUtil {

    private static final Logger LOGGER = Logger.getLogger(CleanupUtil.class.getName());
    /**
     * Lazily created shared instance; it is only assigned inside the synchronized getInstance.
     */
    private static CleanupUtil cleanupUtil = null;

    /**
     * Synchronized so that two threads calling this for the first time cannot each create an
     * instance.
     */
    public static synchronized CleanupUtil getInstance() throws Exception {
        if (cleanupUtil == null) {
            cleanupUtil = new CleanupUtil();
        }
        return cleanupUtil;
    }

    /**
     * Tables cleaned by the generic path in handleModuleCleanup. Every constant needs a case in
     * isModuleEnabled and getCleanupCriteria. A constant without one makes them throw
     * EnumConstantNotPresentException, which handleModuleCleanup catches and only logs.
     */
    enum Module {
        RECENT_ITEMS,
        TASK_REMINDER_SCHEDULE_ENTRIES,
        ACC_SESSION,
        AUDIT_RECORDS
    }

    /**
     * Modules listed here are cleaned once per helpdesk through
     * handleHelpdeskSpecificModuleCleanup. Arrays.asList() with no arguments gives an empty list,
     * so at present every module is cleaned once, under whatever helpdesk the calling thread
     * already has loaded.
     */
    private List<Module> portalBasedModules = Arrays.asList();

    /**
     * Entry point of the sweep. The steps run one after another on the calling thread, and the
     * time-capped steps near the end can each take up to an hour, so the whole call can run for
     * several hours.
     */
    public void executeCleanupAction() {

        // With the empty portalBasedModules list, each of the four constants goes straight to
        // handleModuleCleanup, in declaration order.
        for (Module module : Module.values()) {
            if (portalBasedModules.contains(module)) {
                handleHelpdeskSpecificModuleCleanup(module);
            } else {
                handleModuleCleanup(module);
            }
        }
        // Unlike the module cleanup, this step visits every helpdesk itself.
        cleanTrashWorkOrders();
        ReleaseUtil.getInstance().cleanTrashedReleases();

        cleanTrashedChanges();
        // Both calls share one try, so if cleanTrashedSolutions throws, cleanTrashedTopics is
        // skipped for this run. Later steps still run.
        try {
            SolutionUtil.getInstance().cleanTrashedSolutions();
            TopicUtil.getInstance().cleanTrashedTopics();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error occurred while deleting trashed topics and solutions", e);
        }
        // The remaining steps each catch their own exceptions, so they run even if an earlier one
        // fails.
        delScriptExecutorOutputFiles();
        cleanDynamicNotificationEntries();
        deleteOldRequestSlaEscalations();
        handleClosedSysNotificationDelete();
        // For deleting redundant operational hours version entries
        removeOldOHVersionEntries();
    }

    /**
     * Loads each helpdesk in turn into the thread-local context and runs the generic module
     * cleanup under it. Afterwards it reloads the helpdesk that was active on entry, so the caller
     * continues in its original context.
     */
    private void handleHelpdeskSpecificModuleCleanup(Module module) {

        // Saved before the loop because loadHelpdeskDetails replaces the thread's helpdesk on
        // every iteration.
        Long currentHelpdeskId = MDHThreadLocal.getHelpdesk();

        for (Long helpdeskId : MDHSettings.getInstance().getHelpdeskDetails().keySet()) {

            logMessage(module.name(), "Going to cleanup " + module + " for the portal :: " + helpdeskId); // No I18N
            MDHThreadLocal.loadHelpdeskDetails(helpdeskId);

            handleModuleCleanup(module);
        }

        MDHThreadLocal.loadHelpdeskDetails(currentHelpdeskId);
    }

    /**
     * Writes the message both to the Java logger and to the application's system log under the
     * CLEANUP category. An exception from the system-log write is printed and not rethrown, so a
     * logging failure never aborts a cleanup step.
     */
    private void logMessage(String module, String message) {

        LOGGER.log(Level.INFO, message);
        try {
            ServiceDeskUtil.getInstance().populateSystemLog("CLEANUP", module, message, "", 2, 4); //No I18N
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Every module is gated by the same CAN_CLEANUP_AUDIT_RECORD flag in CLEANUP_TASK. A value of
     * "true" in any letter case enables all four modules together, and any other value, including
     * null, disables all of them.
     */
    private boolean isModuleEnabled(Module module) throws Exception {
        switch (module) {
            case RECENT_ITEMS:
            case ACC_SESSION:
            case TASK_REMINDER_SCHEDULE_ENTRIES:
            case AUDIT_RECORDS:
                return "true".equalsIgnoreCase(GlobalConfigUtil.getInstance().getGlobalConfigValue("CAN_CLEANUP_AUDIT_RECORD", "CLEANUP_TASK"));
            default:
                throw new EnumConstantNotPresentException(Module.class, module.name());
        }
    }

    /**
     * Returns the criteria passed to DataAccessUtil.delete, so its column decides which table rows
     * are removed from. RECENT_ITEMS and ACC_SESSION compare a timestamp with the time N days ago,
     * where N comes from getCleanUpLimitFromDB. TASK_REMINDER_SCHEDULE_ENTRIES selects Schedule
     * rows through a subquery. AUDIT_RECORDS compares AUDITID with null.
     */
    private Criteria getCleanupCriteria(Module module) throws Exception {
        switch (module) {
            case RECENT_ITEMS:
                // Example: with a configured limit of 90, getCleanUpLimitFromDB returns 60, so the
                // cutoff is the time 60 days before now.
                return new Criteria(Column.getColumn("RecentItems", "DATE"), DateTime.getMillisBeforeDays(getCleanUpLimitFromDB(module)), 7); // No I18N
            case ACC_SESSION:
                return new Criteria(Column.getColumn("AaaAccSession", "OPENTIME"), DateTime.getMillisBeforeDays(getCleanUpLimitFromDB(module)), 7); // No I18N
            // The subquery takes SCHEDULE_ID from Task_Input rows joined to TaskDetailsReminder
            // whose SCHEDULE_TIME matches null. Each non-empty list of custom, maintenance or
            // report schedule IDs adds one more SCHEDULE_ID condition. An empty list adds no
            // condition, so no criteria is built with an empty array.
            case TASK_REMINDER_SCHEDULE_ENTRIES: {
                SelectQuery innerQuery = new SelectQueryImpl(Table.getTable("Task_Input"));
                Join taskReminderJoin = new Join("Task_Input", "TaskDetailsReminder", new String[]{"INSTANCE_ID"}, new String[]{"INSTANCE_ID"}, 1);
                Criteria nullCriteria = new Criteria(Column.getColumn("Task_Input", "SCHEDULE_TIME"), null, 0);
                // The three lists are read fresh on every call. If their helper fails, it returns
                // only the IDs collected before the failure.
                ArrayList customSchedulesList = getCustomSchedulesList();
                if (customSchedulesList.size() > 0) {
                    Criteria crit = new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), customSchedulesList.toArray(), 9);
                    nullCriteria = nullCriteria.and(crit);
                }
                ArrayList maintenanceToScheduleMapping = getMaintenanceToScheduleMappingList();
                if (maintenanceToScheduleMapping.size() > 0) {
                    Criteria crit = new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), maintenanceToScheduleMapping.toArray(), 9);
                    nullCriteria = nullCriteria.and(crit);
                }
                ArrayList reportScheduleIds = getReportScheduleIdsList();
                if (reportScheduleIds.size() > 0) {
                    Criteria crit = new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), reportScheduleIds.toArray(), 9);
                    nullCriteria = nullCriteria.and(crit);
                }
                innerQuery.addSelectColumn(Column.getColumn("Task_Input", "SCHEDULE_ID"));
                innerQuery.addJoin(taskReminderJoin);
                innerQuery.setCriteria(nullCriteria);
                // The subquery is wrapped as a DerivedColumn so the delete is driven from the
                // Schedule table by SCHEDULE_ID.
                return new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), new DerivedColumn("ScheduleId2", innerQuery), 8);
            }
            case AUDIT_RECORDS:
                return new Criteria(Column.getColumn("AuditRecord", "AUDITID"), null, 1);
            default:
                throw new EnumConstantNotPresentException(Module.class, module.name());
        }
    }

    /**
     * Checks the enable flag, builds the criteria and deletes in one call, logging start, end and
     * elapsed milliseconds. Any exception, including bad configuration numbers, is reduced to a
     * log message without the stack trace. The sweep then continues with the next module.
     */
    private void handleModuleCleanup(Module module) {
        try {
            if (!isModuleEnabled(module)) {
                logMessage(module.name(), module + " Cleaning is disabled.");
                return;
            }

            logMessage(module.name(), "Process for cleaning " + module + " data started."); // No I18N
            long startTime = System.currentTimeMillis();

            // Criteria building can itself query the database (schedule lists) and parse
            // configuration, so it sits inside the try together with the delete.
            Criteria deleteCriteria = getCleanupCriteria(module);
            LOGGER.log(Level.INFO, "Criteria for cleaning " + module + " is " + deleteCriteria);
            DataAccessUtil.getInstance().delete(deleteCriteria);

            logMessage(module.name(), module + " data cleaned successfully in " + (System.currentTimeMillis() - startTime) + " ms"); // No I18N
        } catch (Exception ex) {
            logMessage(module.name(), "Exception occurred while cleaning " + module + " data."); // No I18N
        }

    }

    /**
     * Reads the retention period in days for the two time-based modules. A value that is not an
     * integer throws NumberFormatException, which handleModuleCleanup catches. Modules without a
     * case throw UnsupportedOperationException; getCleanupCriteria calls this only for
     * RECENT_ITEMS and ACC_SESSION.
     */
    private int getCleanUpLimitFromDB(Module module) throws Exception {
        switch (module) {
            case RECENT_ITEMS: {
                // Capped at 60 with no lower bound. For example, 90 becomes 60 and 30 stays 30,
                // while 0 or a negative value passes through unchanged.
                int timeLimitInDays = Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue("CLEANUP_RI_LIMIT", "CLEANUP_TASK"));
                return Math.min(timeLimitInDays, 60);
            }
            case ACC_SESSION: {
                int timeLimitInDays = Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue("CLEANUP_ACC_SESSION_LIMIT", "CLEANUP_TASK"));
                // Positive values are clamped into 7..365. For example, 3 becomes 7, 400 becomes
                // 365 and 100 stays 100. Zero or a negative value is returned as configured.
                if (timeLimitInDays > 0) {
                    return Math.max(7, Math.min(timeLimitInDays, 365));
                }
                return timeLimitInDays;
            }
            default:
                throw new UnsupportedOperationException(module.name());
        }
    }

    /**
     * Runs the given query and, for each Arc_Notification row, deletes that notification's HTML
     * description file. The path is root/archive/arcNotification/<folder from
     * getDescFolder>/<id>.html. The query must return Arc_Notification rows with NOTIFICATIONID. A
     * failure on one file is logged and the loop moves on to the next ID.
     */
    private void clearArchiveNotificationDescFile(SelectQuery selectQuery) throws Exception {
        String rootDir = SDDataManager.getInstance().getRootDir() + "archive" + File.separator + "arcNotification"; // No I18N
        DataObject dataObject = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get(selectQuery);
        if (!dataObject.isEmpty()) {
            Iterator iter = dataObject.getRows("Arc_Notification"); // No I18N
            while (iter.hasNext()) {
                Long id = (Long) ((Row) iter.next()).get("NOTIFICATIONID"); // No I18N
                try {
                    String subDir = SDArchiveUtil.getInstance().getDescFolder(id);
                    Files.deleteIfExists(Paths.get(rootDir + File.separator + subDir + File.separator + id + ".html"));
                } catch (Exception e) {
                    LOGGER.log(Level.INFO, "Exception occurred while deleting system generated notification description html file :  Id - {0} .....{1}", new Object[]{id, e});
                }

            }
        }
    }

    /**
     * Purges trashed work orders helpdesk by helpdesk. For each one it sets the thread-local
     * helpdesk, fetches up to 1000 WORKORDERDELETEHISTORY rows whose DELETEDDATE is past the trash
     * time limit, and hands their IDs to WorkOrderAPIUtil.deleteWorkOrders. It repeats until the
     * query returns nothing. The helpdesk active on entry is restored in the finally block.
     */
    private void cleanTrashWorkOrders() {

        LOGGER.log(Level.INFO, "Clean up WorkOrder started");
        List<Long> woIDs = new ArrayList<>();
        Long currentHelpDeskId = MDHThreadLocal.getHelpdesk();

        try {

            Set helpdeskIds = MDHSettings.getInstance().getHelpdeskDetails().keySet();

            for (Object helpdesk : helpdeskIds) {

                MDHThreadLocal.setHelpdeskId((Long) helpdesk);

                // The time limit is read inside the loop, after the helpdesk is set, so each
                // helpdesk can use its own value. A failure here is outside the inner try and ends
                // the whole loop.
                Criteria trashCriteria = new Criteria(Column.getColumn("WORKORDERDELETEHISTORY", "DELETEDDATE"), DateTime.getMillisBeforeDays(WorkOrderUtil.getInstance().getTimeLimitForDeletingTrashedRequests()), 6);

                SelectQueryImpl query = new SelectQueryImpl(Table.getTable("WORKORDERDELETEHISTORY"));
                query.addSelectColumn(Column.getColumn("WORKORDERDELETEHISTORY", "WORKORDERID"));
                query.addSelectColumn(Column.getColumn("WORKORDERDELETEHISTORY", "DELETEDDATE"));
                query.setCriteria(trashCriteria);
                // A fixed sort order keeps the row positions stable between fetches, which the
                // start-index paging below relies on.
                SortColumn sortByWorkOrderID = new SortColumn(Column.getColumn("WORKORDERDELETEHISTORY", "WORKORDERID"), false);
                query.addSortColumn(sortByWorkOrderID);
                int startIndex = 1;
                Range range = new Range(startIndex, 1000);
                query.setRange(range);

                // Each fetch gets a clone, and the original query is given a new Range before the
                // next fetch.
                DataObject trashObject = DataAccessUtil.getInstance().get((SelectQueryImpl) query.clone());

                // An exception inside this try stops only the current helpdesk. The outer loop
                // then goes on to the next one.
                try {
                    while (trashObject != null && !trashObject.isEmpty() && trashObject.containsTable("WORKORDERDELETEHISTORY")) {
                        Iterator trashRows = trashObject.getRows("WORKORDERDELETEHISTORY");
                        while (trashRows.hasNext()) {
                            woIDs.add(Long.parseLong(((Row) trashRows.next()).get("WORKORDERID").toString()));
                        }

                        ArrayList failedIds = new ArrayList();
                        if (woIDs.size() > 0) {
                            failedIds = WorkOrderAPIUtil.getInstance().deleteWorkOrders(woIDs.toArray(new Long[0]), true);
                            woIDs.clear();
                        }
                        // The loop relies on deleted work orders no longer matching the query, so
                        // the next fetch from the same position returns new rows. Failed IDs still
                        // match, so the start moves past them. Example: a batch of 1000 with 3
                        // failures makes the next fetch start at row 4 instead of row 1, skipping
                        // the three that remain.
                        startIndex = startIndex + failedIds.size(); // check for unsucessful ids and consider them to get the latest row.
                        range = new Range(startIndex, 1000);
                        query.setRange(range);
                        trashObject = DataAccessUtil.getInstance().get((SelectQueryImpl) query.clone());
                    }
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Exception while deleing trashed requests in portal {0}", new Object[]{helpdesk});
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception occurred while cleaning up trash WorkOrder", ex);
            ex.printStackTrace();
        } finally {
            MDHThreadLocal.setHelpdeskId(currentHelpDeskId);
        }
        LOGGER.log(Level.INFO, "Clean up WorkOrder ended");

    }

    /**
     * Deletes changes trashed more than 30 days ago. The period is fixed, not configured. All
     * matching rows are loaded in one query without a Range and sent to deleteChangesForCleanUp in
     * one bulk call. Errors are only printed.
     */
    private void cleanTrashedChanges() {
        List<Long> changeIds = new ArrayList<>();
        try {
            Criteria trashCriteria = new Criteria(Column.getColumn("ChangeDetails", "DELETEDTIME"), DateTime.getMillisBeforeDays(30), 6);
            DataObject trashObject = DataAccessUtil.getInstance().get("ChangeDetails", trashCriteria);
            // The ChangeDetails table check stops an empty result from reaching the bulk delete.
            if (trashObject.containsTable("ChangeDetails")) {
                Iterator trashRows = trashObject.getRows("ChangeDetails");
                while (trashRows.hasNext()) {
                    Row row = (Row) trashRows.next();
                    changeIds.add(row.getLong("CHANGEID"));
                }
                if (changeIds.size() > 0) {
                    deleteChangesForCleanUp(changeIds.toArray(new Long[0]));
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Collects distinct SCHEDULE_ID values from Custom_Schedule_Mapping across all helpdesks. It
     * sets each helpdesk in the thread-local before reading, and restores the entry helpdesk in
     * the finally block. On an exception it returns whatever IDs were gathered so far.
     */
    private ArrayList getCustomSchedulesList() throws Exception
    {
        Long currentHelpDeskId = MDHThreadLocal.getHelpdesk();
        ArrayList list = new ArrayList();
        try {
            Map helpdeskMap = MDHSettings.getInstance().getHelpdeskDetails();
            Iterator itr = helpdeskMap.keySet().iterator();

            while (itr.hasNext()) {
                Long helpdeskID = (Long) itr.next();
                MDHThreadLocal.setHelpdeskId(helpdeskID);
                DataObject customScheduleObj = DataAccessUtil.getInstance().get("Custom_Schedule_Mapping", (Criteria) null);
                Iterator itr1 = customScheduleObj.getRows("Custom_Schedule_Mapping");
                while (itr1.hasNext()) {
                    Row row = (Row) itr1.next();
                    Long scheduleid = (Long) row.getLong("SCHEDULE_ID");
                    // List.contains keeps each schedule ID once even when several helpdesks map
                    // the same schedule.
                    if (!list.contains(scheduleid)) {
                        list.add(scheduleid);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            MDHThreadLocal.setHelpdeskId(currentHelpDeskId);
        }
        return list;
    }

    /**
     * Reads every MaintenanceToScheduleMapping row in a single query without switching helpdesks,
     * keeping each SCHEDULE_ID once. On failure it returns the IDs read so far.
     */
    private ArrayList getMaintenanceToScheduleMappingList() {
        ArrayList list = new ArrayList();
        try {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("MaintenanceToScheduleMapping"));
            sql.addSelectColumn(Column.getColumn("MaintenanceToScheduleMapping", "*"));
            DataObject dob = DataAccessUtil.getInstance().get(sql);
            Iterator itr = dob.getRows("MaintenanceToScheduleMapping");
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                Long scheduleID = (Long) row.getLong("SCHEDULE_ID");
                if (!list.contains(scheduleID)) {
                    list.add(scheduleID);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Returns all SCHEDULE_ID values in ReportToScheduleAPIMapping. Unlike the two lists above,
     * duplicates are kept, and an exception yields the IDs read so far.
     */
    private ArrayList<Long> getReportScheduleIdsList() {
        ArrayList<Long> scheduleIds = new ArrayList<Long>();

        try {
            DataObject dataObject = DataAccessUtil.getInstance().get("ReportToScheduleAPIMapping", (Criteria) null);

            if (dataObject.containsTable("ReportToScheduleAPIMapping")) {
                Iterator itr = dataObject.getRows("ReportToScheduleAPIMapping");
                while (itr.hasNext()) {
                    Row row = (Row) itr.next();
                    scheduleIds.add(row.getLong("SCHEDULE_ID"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return scheduleIds;
    }

    /**
     * Removes old output folders under root/integration/custom_scripts/output. Only subdirectories
     * whose names match one of the last six dates in dd-MM-yyyy form are kept. Every other
     * subdirectory is deleted recursively, including ones not named as dates, while plain files
     * are left alone.
     */
    private void delScriptExecutorOutputFiles() {
        try {
            long startTime = System.currentTimeMillis();
            // Locale.US keeps the digits and format the same regardless of the server's default
            // locale, so names match the folder names exactly.
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
            Calendar cal = Calendar.getInstance();
            Date date = cal.getTime();
            ArrayList dateList = new ArrayList();
            dateList.add(sdf.format(date));
            // Today plus five earlier days gives six kept names. Example: run on 10-03, the kept
            // folders are 10-03 through 05-03 of that year, and a folder named 04-03 is deleted.
            for (int i = 1; i < 6; i++) {
                cal.add(Calendar.DATE, -1);
                date = cal.getTime();
                dateList.add(sdf.format(date));
            }
            String base_path = SDDataManager.getInstance().getRootDir() + "integration" + File.separator + "custom_scripts"; // No I18N
            String outputPath = base_path + File.separator + "output"; // No I18N
            File folders = new File(outputPath);
            // listFiles returns null when the output folder does not exist. The loop then throws
            // NullPointerException, which is caught and logged as a failed deletion.
            File[] listOfFiles = folders.listFiles();

            for (File folderPath : listOfFiles) {
                if (folderPath.isDirectory()) {
                    String folderName = folderPath.getName();
                    if (!dateList.contains(folderName)) {
                        FileUtils.deleteDirectory(folderPath);
                    }
                }
            }
            logMessage("Script", "Script executor files deleted successfully in " + (System.currentTimeMillis() - startTime) + " ms");


        } catch (Exception e) {
            e.printStackTrace();
            logMessage("Script", "Exception while deleting the script executor files");
        }
    }

    /**
     * Sends one bulk delete for the given change IDs through the v3 API as the system user. It
     * reads the per-ID entries in response_status, and entries whose status is "failed" in any
     * letter case have their id collected. Those IDs are reported to both the logger and the
     * system log. Successful entries need no handling.
     */
    private void deleteChangesForCleanUp(Long[] toArray) throws Exception {
        APIRequest apiRequest = SDPAPIUtil.invokeBulkDelete("change", toArray, null, HdServiceDeskUtil.getInstance().getSystemUser(), true, true, false, null, false);
        JSONObject deletedJson = apiRequest.result.getResultJSON(EntityOperation.GET);
        JSONArray responseArray = deletedJson.getJSONArray("response_status");
        ArrayList<Long> failedToDeleteList = new ArrayList<>();

        if (responseArray.length() > 0) {
            for (int i = 0; i < responseArray.length(); i++) {
                JSONObject responseJson = responseArray.getJSONObject(i);
                if (responseJson != null) {
                    String status = responseJson.optString("status");
                    if (status != null && status.equalsIgnoreCase("failed")) {
                        failedToDeleteList.add(responseJson.getLong("id"));
                    }
                }
            }
        }

        if (failedToDeleteList.size() > 0) {
            LOGGER.log(Level.WARNING, "CleanUpSchedule: The following Change Ids failed to delete from Trash: " + failedToDeleteList);
            ServiceDeskUtil.getInstance().populateSystemLog("Change", "", "The following Change Ids failed to delete from Trash: " + failedToDeleteList, "", 3, 3);
        }

    }

    /**
     * Deletes DynamicNotifications rows whose NOTIFY_TIME is more than 30 days old, 5000 at a
     * time. Each batch is marked deleted in the fetched DataObject, persisted with update, and the
     * same range is fetched again. The loop ends when the result no longer contains the table.
     * There is no time cap on this loop.
     */
    private void cleanDynamicNotificationEntries() {
        LOGGER.log(Level.INFO, "cleanDynamicNotificationEntries starts....");
        boolean isEntryDeleted = false;
        try {
            long startTime = System.currentTimeMillis();
            int noOfRows = 5000;
            SelectQuery sql = new SelectQueryImpl(new Table("DynamicNotifications"));
            sql.addSelectColumn(Column.getColumn("DynamicNotifications", "DYNAMICNOTIFICATIONID"));
            sql.addSelectColumn(Column.getColumn("DynamicNotifications", "NOTIFY_TIME"));
            Criteria crit = new Criteria(Column.getColumn("DynamicNotifications", "NOTIFY_TIME"), DateTime.getMillisBeforeDays(30), 7);
            sql.setCriteria(crit);
            Range range = new Range(0, noOfRows);
            sql.setRange(range);
            DataObject notifObj = DataAccessUtil.getInstance().get(sql);
            while (notifObj != null && notifObj.containsTable("DynamicNotifications")) {
                isEntryDeleted = true;
                notifObj.deleteRows("DynamicNotifications", (Criteria) null);
                DataAccessUtil.getInstance().update(notifObj);
                // The range restarts at the same offset each time because the rows just deleted no
                // longer match, so the next fetch returns the next batch.
                range = new Range(0, noOfRows);
                sql.setRange(range);
                notifObj = DataAccessUtil.getInstance().get(sql);
            }
            // The cached USER_NOTIFICATION_COUNT entry is dropped only when at least one batch was
            // deleted, and only when the repository is an SDPCacheRepositoryImpl.
            if (isEntryDeleted) {
                Object cacheRepositoryObj = CacheManager.getCacheRepository();
                SDPCacheRepositoryImpl cacheRepository = null;
                if (cacheRepositoryObj instanceof SDPCacheRepositoryImpl) {
                    cacheRepository = (SDPCacheRepositoryImpl) cacheRepositoryObj;
                    if (cacheRepository != null) {
                        cacheRepository.removeCommonCachedData("USER_NOTIFICATION_COUNT"); //No I18N
                    }
                }
            }
            logMessage("Dynamic Notificaitons", "Dynamic Notifications data cleaned successfully in " + (System.currentTimeMillis() - startTime) + " ms"); // No I18N
        } catch (Exception e) {
            e.printStackTrace();
        }
        LOGGER.log(Level.INFO, "cleanDynamicNotificationEntries ends....");
    }

    // For deleting redundant operational hours version entries
    public void removeOldOHVersionEntries() {
        // The cutoff is now minus OH_VERSIONS_DELETION_DURATION years (default "2"). For each
        // helpdesk that is not retired or license-expired, it deletes non-current
        // OperationalHourVersions rows in batches of 500 by VERSIONID, sleeping one second between
        // batches. The join to OperationalHoursDef restricts rows to versions whose definition
        // exists.
        LOGGER.log(Level.INFO, "Going to delete OH version old entries"); //No I18N
        Long currentHelpDeskId = MDHThreadLocal.getHelpdesk();
        try {
            // One hour shared across all helpdesks. Once it is used up, each remaining helpdesk's
            // loop breaks on its first check, so the final success message is logged even if some
            // helpdesks were not processed.
            long maxExecutionTimeMillis = 60*60*1000;
            long methodStartTimeMillis = System.currentTimeMillis();
            Calendar calendar = Calendar.getInstance();
            int duration = Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue("OH_VERSIONS_DELETION_DURATION", "OPERATIONAL_HOURS", "2"));//No I18N
            // Example: a duration of 2 run at some moment moves the calendar back exactly two
            // years from that moment.
            calendar.add(Calendar.YEAR, -duration);

            Long finalDuration = calendar.getTimeInMillis();
            Map<Long, String> helpdeskDetails = MDHSettings.getInstance().getAllHelpdeskNames();

            for (Long helpdeskId : helpdeskDetails.keySet()) {
                // The thread-local helpdesk is set before the retired check, so it changes even
                // for skipped helpdesks. The finally block restores the entry value.
                MDHThreadLocal.setHelpdeskId(helpdeskId);
                if (!(MDHSettings.getInstance().isRetiredOrLicenseExpiredHelpdesk(helpdeskId))) {
                    SelectQuery sql = new SelectQueryImpl(Table.getTable("OperationalHourVersions"));
                    sql.addSelectColumn(Column.getColumn("OperationalHourVersions", "VERSIONID"));
                    sql.addSelectColumn(Column.getColumn("OperationalHourVersions", "ADDEDTIME"));
                    sql.addSelectColumn(Column.getColumn("OperationalHourVersions", "OPERATIONALHOURSDEFID"));
                    sql.addSelectColumn(Column.getColumn("OperationalHourVersions", "IS_CURRENT_VERSION"));
                    sql.addJoin(new Join("OperationalHourVersions", "OperationalHoursDef", new String[]{"OPERATIONALHOURSDEFID"}, new String[]{"OPERATIONALHOURSDEFID"}, 2));
                    sql.addSelectColumn(Column.getColumn("OperationalHoursDef", "OPERATIONALHOURSDEFID"));

                    Criteria crit = new Criteria(Column.getColumn("OperationalHourVersions", "ADDEDTIME"), finalDuration, 7
                    );
                    crit = crit.and(new Criteria(Column.getColumn("OperationalHourVersions", "IS_CURRENT_VERSION"), false, 0));
                    sql.setCriteria(crit);
                    sql.setRange(new Range(0, 500));
             
                    while (true) {
                        long currentTimeMillis = System.currentTimeMillis();
                        if ((currentTimeMillis - methodStartTimeMillis) >= maxExecutionTimeMillis) {
                            break;
                        }
                        // Re-running the same ranged query works because deleted versions no
                        // longer match. The loop ends when no rows remain or the hour is up.
                        DataObject dObj = DataAccessUtil.getInstance().get((SelectQuery) sql.clone());
                        LOGGER.log(Level.FINE, "DataObject for deleting old version ids are : {0}", new Object[]{dObj});
                        if (!dObj.containsTable("OperationalHourVersions")) {
                            break;
                        }

                        ArrayList idArray = new ArrayList();
                        Iterator itr = dObj.get("OperationalHourVersions", "VERSIONID");
                        itr.forEachRemaining(idArray::add);
                        if (idArray.size() > 0) {
                            DeleteQueryImpl deleteQuery = new DeleteQueryImpl("OperationalHourVersions");
                            Criteria deleteCriteria = new Criteria(Column.getColumn("OperationalHourVersions", "VERSIONID"), idArray.toArray(), 8);
                            deleteQuery.setCriteria(deleteCriteria);
                            DeleteUtil.executeDelete(deleteQuery);
                            Thread.sleep(1000);
                        }
                    }
                }
            }
            LOGGER.log(Level.INFO, "Old OH entries deleted successfully across all portals"); //No I18N
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while trying to delete old OH version entries", e); //No I18N
            e.printStackTrace();
        } finally {
            MDHThreadLocal.setHelpdeskId(currentHelpDeskId);
        }

    }

    /**
     * Deletes RequestSLAEscalations rows for completed requests whose escalation time is past a
     * cutoff of SLA_DELETION_DURATION months back (default "12"). It works per active helpdesk, in
     * batches of 100, with one-second pauses. It does not change the thread-local helpdesk and
     * instead filters by HELPDESKID inside the queries. When the one-hour cap is reached it
     * returns from the whole method, not just the current helpdesk.
     */
    private void deleteOldRequestSlaEscalations() {
        try {
            LOGGER.log(Level.INFO, "Inside the deleteOldRequestSlaEscalations method"); //No I18N
            long maxExecutionTimeMillis = 60 * 60 * 1000;
            long methodStartTimeMillis = System.currentTimeMillis();
            Calendar calendar = Calendar.getInstance();
            int duration = Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue("SLA_DELETION_DURATION", "REQUEST_ESCALATION_CLEANUP", "12"));//No I18N
            calendar.add(Calendar.MONTH, -duration);
            // Despite the name, this holds the configured number of months back. For example, a
            // value of 6 gives a cutoff six months before now.
            Long lastOneYear  = calendar.getTimeInMillis();
            Map<Long, String> helpdeskDetails = MDHSettings.getInstance().getAllHelpdeskNames();
            for (Long helpdeskId : helpdeskDetails.keySet()) {
                if (!(MDHSettings.getInstance().isRetiredOrLicenseExpiredHelpdesk(helpdeskId))) {
                    // Completed statuses are resolved per helpdesk, because StatusDefinition rows
                    // carry a HELPDESKID.
                    ArrayList<Long> completedStatus = getCompletedStatus(helpdeskId);
                    SelectQuery getIdQuery = getSelectQueryForRequestSLAEscalation(lastOneYear, completedStatus, helpdeskId);
                    while (true) {
                        long currentTimeMillis = System.currentTimeMillis();
                        if ((currentTimeMillis - methodStartTimeMillis) >= maxExecutionTimeMillis) {
                            return;
                        }
                        DataObject reqEscObj = DataAccessUtil.getInstance().get((SelectQuery) getIdQuery.clone());
                        ArrayList idArray = new ArrayList();
                        Iterator itr = reqEscObj.get("RequestSLAEscalations", "ID");
                        itr.forEachRemaining(idArray::add);
                        if (idArray.size() <= 0) {
                            break;
                        }

                        DeleteQueryImpl deleteQuery = new DeleteQueryImpl("RequestSLAEscalations");
                        Criteria deleteCriteria = new Criteria(Column.getColumn("RequestSLAEscalations", "ID"), idArray.toArray(), 8);
                        deleteQuery.setCriteria(deleteCriteria);
                        DeleteUtil.executeDelete(deleteQuery);
                        Thread.sleep(1000);
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error occurred in deleteOldRequestSlaEscalations", e); //No I18N
            e.printStackTrace();
        }
    }

    /**
     * The escalation ITEMID is joined to WorkOrderStates.WORKORDERID, and then to WorkOrder for
     * its HELPDESKID. The conditions combine the escalation time cutoff, the helpdesk and the
     * status ID list.
     */
    private SelectQuery getSelectQueryForRequestSLAEscalation(Long lastOneYear, ArrayList<Long> completedStatus, Long helpDeskID) {
        // query for fetching the escalation ids of requests in the given completed statuses
        SelectQueryImpl getIdQuery = new SelectQueryImpl(Table.getTable("RequestSLAEscalations"));
        getIdQuery.addSelectColumn(new Column("RequestSLAEscalations", "ID"));
        
        // criteria
        Criteria selectCriteria = new Criteria(Column.getColumn("RequestSLAEscalations", "ESCALATIONTIME"), lastOneYear, 7);
        getIdQuery.addJoin(new Join("RequestSLAEscalations", "WorkOrderStates", new String[]{"ITEMID"}, new String[]{"WORKORDERID"}, 2));
        getIdQuery.addJoin(new Join("WorkOrderStates", "WorkOrder", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 2));
        selectCriteria = selectCriteria.and(new Criteria(Column.getColumn("WorkOrder", "HELPDESKID"), helpDeskID, 0));
        selectCriteria = selectCriteria.and(new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), completedStatus.toArray(), 8));
        getIdQuery.setCriteria(selectCriteria);
        // Each fetch returns at most 100 IDs from the start of the result. Because each batch is
        // deleted before the next fetch, the same range walks through all matches.
        Range range = new Range(1, 100);
        getIdQuery.setRange(range);
        return getIdQuery;
    }

    //statuses for which is_pending and is_stop is false are considered for completed request.
    public ArrayList<Long> getCompletedStatus(Long helpdeskId) throws Exception {
        // Keeps StatusDefinition rows of the given helpdesk where both ISPENDING and
        // STATUSSTOPCLOCK are false, returning their STATUSIDs in query order. It returns an empty
        // list when none match.
        ArrayList<Long> completedStatus = new ArrayList<>();
        SelectQuery statusSelectQuery = new SelectQueryImpl(Table.getTable("StatusDefinition"));
        statusSelectQuery.addSelectColumn(Column.getColumn("StatusDefinition", "STATUSID"));
        Criteria pendingCriteria = new Criteria(Column.getColumn("StatusDefinition", "ISPENDING"), false, 0);
        Criteria stopTimerCriteria = pendingCriteria.and(new Criteria(Column.getColumn("StatusDefinition", "STATUSSTOPCLOCK"), false, 0));
        Criteria finalCriteria = stopTimerCriteria.and(pendingCriteria.and(new Criteria(Column.getColumn("StatusDefinition", "HELPDESKID"), helpdeskId, 0)));
        statusSelectQuery.setCriteria(finalCriteria);
        DataObject statusDo = DataAccessUtil.getInstance().get(statusSelectQuery);
        Iterator itr = statusDo.getRows("StatusDefinition");
        while (itr.hasNext()) {
            Row statusRow = (Row) itr.next();
            Long statusId = (Long) statusRow.getLong("STATUSID");
            completedStatus.add(statusId);
        }
        return completedStatus;
    }
    
    /**
     * For each active helpdesk it sets the thread-local helpdesk and checks the
     * CleanClosedWOSystemNotification ISENABLED stability setting. When that is "true", it removes
     * old system notifications of closed requests, first for active requests and then for archived
     * ones. Both handlers share one start time and a one-hour budget, and the entry helpdesk is
     * restored in the finally block.
     */
    public void handleClosedSysNotificationDelete() {
        Long currentHelpdeskId = MDHThreadLocal.getHelpdesk();
        try {
            long maxExecutionTimeMillis = 60 * 60 * 1000;
            long methodStartTimeMillis = System.currentTimeMillis();
            Map<Long, String> helpdeskDetails = MDHSettings.getInstance().getAllHelpdeskNames();
            for (Long helpdeskId : helpdeskDetails.keySet()) {
                if (!(MDHSettings.getInstance().isRetiredOrLicenseExpiredHelpdesk(helpdeskId))) {
                    MDHThreadLocal.setHelpdeskId(helpdeskId);
                    if ("true".equalsIgnoreCase(StabilityGlobalConfigUtil.getInstance().getStabilityConfigValue("ISENABLED", "CleanClosedWOSystemNotification"))) { //No I18N
                        // Months are turned into days as months * 30, so a setting of 6 gives a
                        // cutoff 180 days back. A non-numeric value throws and ends the loop for
                        // all remaining helpdesks.
                        int months = Integer.parseInt(StabilityGlobalConfigUtil.getInstance().getStabilityConfigValue("MonthCriteria", "CleanClosedWOSystemNotification")); //No I18N
                        long criteriaTime = DateTime.getMillisBeforeDays(months * 30);
                        handleActiveDelete(methodStartTimeMillis, maxExecutionTimeMillis, criteriaTime);
                        //To handle deletion of notification of archived reqeusts
                        handleArchNotification(methodStartTimeMillis, maxExecutionTimeMillis, criteriaTime);
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in handleClosedSysNotificationDelete", e); //No I18N
            e.printStackTrace();
        } finally {
            MDHThreadLocal.setHelpdeskId(currentHelpdeskId);
        }
    }

    /**
     * Fetches up to 500 system notifications at a time that are linked through Notify_WorkOrder to
     * work orders whose state is the Closed status and whose COMPLETEDTIME is compared with
     * criteriaTime. For each batch it flags attachments and media as deleted, deletes the
     * notification rows, optionally records old-conversation IDs, and sleeps one second. It stops
     * when nothing matches or the shared time budget runs out.
     */
    public void handleActiveDelete(Long methodStartTime, Long maxExecutionTimeMillis, long criteriaTime) throws Exception {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RequestNotification"));
        selectQuery.addSelectColumn(Column.getColumn("RequestNotification", "NOTIFICATIONID"));//No I18N
        selectQuery.addSelectColumn(Column.getColumn("RequestNotification", "OLD_CONV_ID")); //No I18N
        Join notifyWoJoin = new Join("RequestNotification", "Notify_WorkOrder", new String[]{"NOTIFICATIONID"}, new String[]{"NOTIFICATIONID"}, 1);
        Join workorderJoin = new Join("Notify_WorkOrder", "WorkOrder", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1);
        Join workorderStatesJoin = new Join("WorkOrder", "WorkOrderStates", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1);
        Criteria criteria = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), HdServiceDeskUtil.getInstance().getStatusID("Closed"), 0);//No I18N
        criteria = criteria.and(new Criteria(Column.getColumn("RequestNotification", "IS_SYSTEM_NOTIFICATION"), true, 0));//No I18N
        criteria = criteria.and(new Criteria(Column.getColumn("WorkOrder", "COMPLETEDTIME"), criteriaTime, 7));
        selectQuery.addJoin(notifyWoJoin);
        selectQuery.addJoin(workorderJoin);
        selectQuery.addJoin(workorderStatesJoin);
        selectQuery.setCriteria(criteria);
        Range range = new Range(1, 500);
        selectQuery.setRange(range);

        while (!isTimeLimitExceeded(methodStartTime, maxExecutionTimeMillis)) {
            DataObject dataObject = DataAccessUtil.getInstance().get((SelectQuery) selectQuery.clone());

            ArrayList<Long> notificationIds = getIds(dataObject, "RequestNotification", "NOTIFICATIONID");
            if (notificationIds.isEmpty()) {
                break;
            }

            Column column = Column.getColumn("RequestNotification", "NOTIFICATIONID");
            Criteria deleteCriteria = new Criteria(column, notificationIds.toArray(), 8);

            // Attachment and media flagging run before the row delete because both look up their
            // targets through mapping rows keyed by these notification IDs.
            handleActiveDataAttachmentDeletion(notificationIds);
            handleMediaDetails(notificationIds, "RequestNotificationImages", "MEDIAID", "NOTIFICATIONID");
            DataAccessUtil.getInstance().delete(deleteCriteria);

            // Until Request_Conversation_Data_Deletion is marked complete, notifications in this
            // batch that have an OLD_CONV_ID get extra handling. It uses the DataObject fetched
            // before the delete, so the deleted rows are still available in memory. Failures here
            // are logged at INFO and do not stop the batch loop.
            boolean isDeletionDone = Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_COMPLETED", "Request_Conversation_Data_Deletion", "false")); //No I18N
            if (!isDeletionDone) {
                try {
                    ArrayList<Long> oldNotificationIds = getOldNotificationIds(dataObject);
                    if (!oldNotificationIds.isEmpty()) {
                        boolean isMigrationDone = Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_COMPLETED", "Request_Conversation_Migration", "false")); //No I18N
                        // Old-conversation attachments are flagged through NotificationToDesc only
                        // while Request_Conversation_Migration is not yet complete.
                        if (!isMigrationDone) {
                            AttachmentAPIUtil.getInstance().setAttachmentAsDelete(oldNotificationIds, "NotificationToDesc", "ATTACHMENTID", "NOTIFICATIONID");
                        }
                        String insertQuery = SDArchiveUtil.getInstance().queryBuilder(oldNotificationIds);
                        SDQueryExecutor.execUpdate(insertQuery);
                    }
                } catch (Exception e) {
                    LOGGER.log(Level.INFO, "Exception occurred in inserting data to temp delete table during cleanup", e);
                }
            }

            Thread.sleep(1000);
        }
    }

    /**
     * The archived counterpart of handleActiveDelete. Archived work orders store a status name, so
     * the Closed status ID is converted to its name. System notifications are recognised by
     * SENDERID matching the system user rather than by a flag. Each batch of up to 500 has its
     * description files, attachments and media handled before the rows are deleted.
     */
    public void handleArchNotification(Long methodStartTime, long maxExecutionTimeMillis, long criteriaTime) throws Exception {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Arc_Notification"));
        selectQuery.addSelectColumn(Column.getColumn("Arc_Notification", "NOTIFICATIONID"));//No I18N
        Join notifyWoJoin = new Join("Arc_Notification", "Arc_Notify_WorkOrder", new String[]{"NOTIFICATIONID"}, new String[]{"NOTIFICATIONID"}, 1);
        Join workorderJoin = new Join("Arc_Notify_WorkOrder", "Arc_WorkOrder", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1);
        Criteria criteria = new Criteria(Column.getColumn("Arc_WorkOrder", "STATUSNAME"), SDUtil.getStatusName(HdServiceDeskUtil.getInstance().getStatusID("Closed"), "Closed"), 0);//No I18N
        criteria = criteria.and(new Criteria(Column.getColumn("Arc_Notification", "SENDERID"), HdServiceDeskUtil.getInstance().getSystemUser(), 0));//No I18N
        criteria = criteria.and(new Criteria(Column.getColumn("Arc_WorkOrder", "COMPLETEDTIME"), criteriaTime, 7));

        selectQuery.addJoin(notifyWoJoin);
        selectQuery.addJoin(workorderJoin);
        selectQuery.setCriteria(criteria);
        Range range = new Range(1, 500);
        selectQuery.setRange(range);

        while (!isTimeLimitExceeded(methodStartTime, maxExecutionTimeMillis)) {
            DataObject dataObject = DataAccessUtil.getInstance().get((SelectQuery) selectQuery.clone());

            ArrayList<Long> arcNotificationIds = getIds(dataObject, "Arc_Notification", "NOTIFICATIONID");
            if (arcNotificationIds.isEmpty()) {
                break;
            }

            Column column = Column.getColumn("Arc_Notification", "NOTIFICATIONID");
            Criteria deleteCriteria = new Criteria(column, arcNotificationIds.toArray(), 8);

            handleArcNotificationAttachDeletion(arcNotificationIds);
            handleMediaDetails(arcNotificationIds, "Arc_NotificationImages", "MEDIAID", "NOTIFICATIONID");
            DataAccessUtil.getInstance().delete(deleteCriteria);
            Thread.sleep(1000);
        }
    }

    /**
     * Returns true once at least timeLimit milliseconds have passed since startTime, and logs the
     * stop. Example: a start of T with a limit of 3,600,000 gives true from T+3,600,000 ms onward.
     */
    public boolean isTimeLimitExceeded(Long startTime, Long timeLimit) {
        long elapsedTime = System.currentTimeMillis() - startTime;
        if (elapsedTime >= timeLimit) {
            LOGGER.log(Level.INFO, "Ending the schedule as time limit exceeded");
            return true;
        }
        return false;
    }

    /**
     * Deletes each archived notification's HTML description file from
     * root/archive/arcNotification/<folder>/<id>.html. A failure on one ID is logged and the next
     * ID is tried. It then flags the attachments mapped in Arc_Notify_Attachments as deleted.
     */
    private void handleArcNotificationAttachDeletion(ArrayList<Long> arcNotificationIds) throws Exception {
        //Physical files deletion
        String rootDir = SDDataManager.getInstance().getRootDir() + "archive" + File.separator + "arcNotification";
        for (Long id : arcNotificationIds) {
            try {
                String subDir = SDArchiveUtil.getInstance().getDescFolder(id);
                Files.deleteIfExists(Paths.get(rootDir + File.separator + subDir + File.separator + id + ".html"));
            } catch (Exception e) {
                LOGGER.log(Level.INFO, "Exception occurred while deleting system generated notification description html file :  Id - {0} .....{1}", new Object[]{id, e});
            }
        }

        AttachmentAPIUtil.getInstance().setAttachmentAsDelete(arcNotificationIds, "Arc_Notify_Attachments", "ATTACHMENTID", "NOTIFICATIONID");
    }

    /**
     * Flags attachments reached through both RequestNotify_Attachments and
     * RequestNotificationToDesc, keyed by NOTIFICATIONID.
     */
    public void handleActiveDataAttachmentDeletion(ArrayList<Long> notificationIds) throws Exception {
        AttachmentAPIUtil.getInstance().setAttachmentAsDelete(notificationIds, "RequestNotify_Attachments", "ATTACHMENTID", "NOTIFICATIONID");
        AttachmentAPIUtil.getInstance().setAttachmentAsDelete(notificationIds, "RequestNotificationToDesc", "ATTACHMENTID", "NOTIFICATIONID");
    }

    /**
     * Collects the non-null Long values of one column from the rows of one table in the
     * DataObject. It returns an empty list when there are no rows, which the batch loops use as
     * their stop signal.
     */
    public ArrayList<Long> getIds(DataObject dataObject, String tableName, String columnName) throws Exception {
        ArrayList<Long> ids = new ArrayList<>();
        Iterator iterator = dataObject.getRows(tableName);
        while (iterator.hasNext()) {
            Row row = (Row) iterator.next();
            if (row.getLong(columnName) != null) {
                ids.add(row.getLong(columnName));
            }
        }
        return ids;
    }

    /**
     * Soft-deletes media by setting ISDELETED to true on the MediaDetails rows whose MEDIAID is
     * returned by a subquery on the mapping table, filtered to the given entity IDs. No rows are
     * physically removed. Example: passing notification IDs with "RequestNotificationImages",
     * "MEDIAID", "NOTIFICATIONID" flags the images of those notifications.
     */
    public void handleMediaDetails(List<Long> entityIds, String entityToAttachmentMappingTable, String mediaIdColumn, String entityIdColumn) throws Exception {

        UpdateQuery updateQuery = new UpdateQueryImpl("MediaDetails");
        updateQuery.setUpdateColumn("ISDELETED", true);

        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(entityToAttachmentMappingTable));
        selectQuery.addSelectColumn(Column.getColumn(entityToAttachmentMappingTable, mediaIdColumn));
        selectQuery.setCriteria(new Criteria(Column.getColumn(entityToAttachmentMappingTable, entityIdColumn), entityIds.toArray(), 8));
        DerivedColumn column = new DerivedColumn(mediaIdColumn, selectQuery);
        updateQuery.setCriteria(new Criteria(Column.getColumn("MediaDetails", "MEDIAID"), column, 8));

        DataAccessUtil.getInstance().update(updateQuery);

    }

    /**
     * Filters the RequestNotification rows already held in the DataObject by a criteria on
     * OLD_CONV_ID against null, without a new query. It returns their non-null NOTIFICATIONIDs.
     */
    public ArrayList<Long> getOldNotificationIds(DataObject dataObject) throws Exception {
        ArrayList<Long> oldNotificationIds = new ArrayList<>();
        Criteria criteria = new Criteria(Column.getColumn("RequestNotification", "OLD_CONV_ID"), null, 1);
        Iterator iterator = dataObject.getRows("RequestNotification", criteria);
        while (iterator.hasNext()) {
            Row row = (Row) iterator.next();
            if (row.getLong("NOTIFICATIONID") != null) {
                oldNotificationIds.add(row.getLong("NOTIFICATIONID"));
            }
        }
        return oldNotificationIds;
    }
}
