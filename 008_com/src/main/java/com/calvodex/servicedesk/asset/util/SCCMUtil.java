/*
 * Stores and reads SCCM connection settings, their recurring scan schedules and per-scan audit
 * records through the persistence layer, and hands out short-lived, one-time validation keys.
 * addSCCMSettings and updateSCCMSettings take a JSON form and write the SCCMConfigInfo row. They
 * then call scheduleSCCM and store the returned SCHEDULE_ID back on that row. A scan run opens
 * with updateSCCMScanStartAudit, which inserts a running audit row and points SCCMLastScanMap at
 * it, and closes with updateSCCMScanEndAudit, which finds that row by sccmId and audit token;
 * verifyAuditUpdate checks a token against the running row in between. The only shared state is
 * the static validationKeys map, which generateValidationKeyForSCCM fills and
 * authenticateValidationKeyForSCCM empties one key at a time.
 */
package com.calvodex.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.security.Encoder;
import com.adventnet.servicedesk.setup.util.CalendarScheduler;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.File;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.json.JSONObject;

public class SCCMUtil
{
    public static final Object SCCMWINDOWS = "Windows";
    /**
     * Auth-mode value compared in getSCCMDetailsAsJSON to decide whether a domain is shown.
     */
    public static final Object SCCMSQL = "sql";

    private static Logger logger = Logger.getLogger(SCCMUtil.class.getName());
    /**
     * Static map from upper-cased UUID keys to wrappers, shared by every thread; a
     * ConcurrentHashMap, so generating, sweeping and redeeming keys can run at the same time.
     * Entries leave only when redeemed or when a sweep finds them older than five minutes.
     */
    private static ConcurrentHashMap<String, SCCMValidationWrapper> validationKeys = new ConcurrentHashMap<>();

    public static DataObject getSCCMConfigurationsDO(long sccmId) throws Exception
    {
        SelectQuery sccmQuery = new SelectQueryImpl(Table.getTable("SCCMConfigInfo"));
        sccmQuery.addSelectColumn(Column.getColumn("SCCMConfigInfo", "*"));
        Criteria c = new Criteria(Column.getColumn("SCCMConfigInfo", "SCCMID"), sccmId, QueryConstants.EQUAL);
        sccmQuery.setCriteria(c);
        return DataAccessUtil.getInstance().get(sccmQuery);
    }

    /**
     * Like getSCCMConfigurationsDO, but chains SCCMConfigInfo to Credentials on CREDENTIALID, then
     * Credentials to SCCMCredentials and PasswordInfo. One read therefore yields host, database,
     * user, domain, auth mode and stored password for getSCCMDetailsAsJSON.
     */
    public static DataObject getSCCMDetailsDO(long sccmId) throws Exception
    {
        SelectQuery sccmDetails = new SelectQueryImpl(Table.getTable("SCCMConfigInfo"));
        Join credJoinSccm = new Join("Credentials", "SCCMCredentials", new String[]{"CREDENTIALID"}, new String[]{"CREDENTIALID"}, 1);
        Join credJoinPwd = new Join("Credentials", "PasswordInfo", new String[]{"PASSWORDID"}, new String[]{"PASSWORDID"}, 1);
        Join SccmJoinCred = new Join("SCCMConfigInfo", "Credentials", new String[]{"CREDENTIALID"}, new String[]{"CREDENTIALID"}, 1);
        sccmDetails.addJoin(SccmJoinCred);
        sccmDetails.addJoin(credJoinSccm);
        sccmDetails.addJoin(credJoinPwd);
        sccmDetails.addSelectColumn(Column.getColumn("SCCMConfigInfo", "*"));
        sccmDetails.addSelectColumn(Column.getColumn("Credentials", "*"));
        sccmDetails.addSelectColumn(Column.getColumn("PasswordInfo", "*"));
        sccmDetails.addSelectColumn(Column.getColumn("SCCMCredentials", "*"));
        Criteria c = new Criteria(Column.getColumn("SCCMConfigInfo", "SCCMID"), sccmId, QueryConstants.EQUAL);
        sccmDetails.setCriteria(c);
        return ResourcesUtil.getInstance().get(sccmDetails);
    }

    /**
     * Every listed key must be present, since getString throws when one is missing, and port,
     * credId and siteId must parse as longs. A siteId of -1 means no site and leaves
     * ASSOCIATEDTOSITE unset. Returns the DataObject from the final update; a null result is
     * logged as a failure.
     */
    public static DataObject addSCCMSettings(JSONObject newSettings) throws Exception
    {
        DataObject sccmDO = DataAccessUtil.getInstance().constructDataObject();

        String name = newSettings.getString("name");
        String description = newSettings.getString("description");
        String hostName = newSettings.getString("sccmHostName");
        String port = newSettings.getString("port");
        String dbName = newSettings.getString("dbName");
        String credId = newSettings.getString("credId");
        String date = newSettings.getString("sccmStartDate");
        String repeatFreq = newSettings.getString("repeatFreq");
        String siteId = newSettings.getString("siteId");

        long sccmSiteId = Long.parseLong(siteId);

        Row sccmConfigRow = new Row("SCCMConfigInfo");
        sccmConfigRow.set("NAME", name);
        sccmConfigRow.set("DESCRIPTION", description);
        sccmConfigRow.set("HOSTNAME", hostName);
        sccmConfigRow.set("PORT", Long.parseLong(port));
        sccmConfigRow.set("DBNAME", dbName);
        if(sccmSiteId!=-1L)
        {
            sccmConfigRow.set("ASSOCIATEDTOSITE", sccmSiteId);
        }
        sccmConfigRow.set("CREDENTIALID", Long.parseLong(credId));
        sccmDO.addRow(sccmConfigRow);

        // The row is inserted on its own first because the generated SCCMID is needed both for the
        // schedule name and for the SCCMLastScanMap row, so it is read back from the returned
        // DataObject.
        sccmDO = ResourcesUtil.getInstance().add(sccmDO);
        sccmConfigRow = sccmDO.getFirstRow("SCCMConfigInfo");
        Long sccmId = (Long) sccmConfigRow.get("SCCMID");
        // For example, SCCMID 5 with repeatFreq "2" creates schedule "SCCM5Schedule", repeating
        // every 48 hours from the given date.
        DataObject schDO = SCCMUtil.scheduleSCCM(sccmId, date, repeatFreq);
        // If the scheduler's result has no Task_Input table, the config row is left without a
        // SCHEDULE_ID.
        if(schDO.containsTable("Task_Input"))
        {
            long schId = (long) schDO.getFirstValue("Task_Input", "SCHEDULE_ID");
            sccmConfigRow.set("SCHEDULE_ID", schId);
        }
        // The last-scan map row starts with only SCCMID. updateSCCMScanStartAudit later sets its
        // AUDITID by matching SCCMID, so without this row a scan run would not be linked to its
        // configuration.
        Row sccmLastScanRow = new Row("SCCMLastScanMap");
        sccmLastScanRow.set("SCCMID", sccmId);
        sccmDO.addRow(sccmLastScanRow);

        // One update call carries both the SCHEDULE_ID change and the newly added map row.
        sccmDO.updateRow(sccmConfigRow);
        sccmDO = ResourcesUtil.getInstance().update(sccmDO);
        if(sccmDO != null){
            ServiceDeskUtil.getInstance().populateSystemLog("Scan", "SCCM", "SCCM: " + name + " has been added successfully.", "INFO", 2, 1);
        }
        else
        {
            ServiceDeskUtil.getInstance().populateSystemLog("Scan", "SCCM", "SCCM: " + name + " could not be added successfully. Internal error occured.", "INFO", 2, 1);
        }

        return sccmDO;
    }

    /**
     * Takes the same JSON keys as addSCCMSettings plus sccmId. The old schedule is removed by name
     * before a new one is made, so the schedule follows the new date and frequency. A siteId of -1
     * leaves any existing ASSOCIATEDTOSITE value as it was rather than clearing it.
     */
    public static DataObject updateSCCMSettings(JSONObject updatedSettings) throws Exception
    {
        String name = updatedSettings.getString("name");
        String description = updatedSettings.getString("description");
        String hostName = updatedSettings.getString("sccmHostName");
        String port = updatedSettings.getString("port");
        String dbName = updatedSettings.getString("dbName");
        String credId = updatedSettings.getString("credId");
        String date = updatedSettings.getString("sccmStartDate");
        String repeatFreq = updatedSettings.getString("repeatFreq");
        String siteId = updatedSettings.getString("siteId");
        String sccmId = updatedSettings.getString("sccmId");

        long sccmSiteId = Long.parseLong(siteId);

        // The name must be built exactly as scheduleSCCM builds it ("SCCM" + id + "Schedule"), or
        // the old schedule would not be matched.
        ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"),
                "SCCM"+sccmId.toString()+"Schedule", QueryConstants.EQUAL));

        DataObject sccmDO = SCCMUtil.getSCCMConfigurationsDO(Long.parseLong(sccmId));
        Row sccmConfigRow = sccmDO.getRow("SCCMConfigInfo");
        sccmConfigRow.set("NAME", name);
        sccmConfigRow.set("DESCRIPTION", description);
        sccmConfigRow.set("HOSTNAME", hostName);
        sccmConfigRow.set("PORT", Long.parseLong(port));
        sccmConfigRow.set("DBNAME", dbName);
        if(sccmSiteId!=-1L)
        {
            sccmConfigRow.set("ASSOCIATEDTOSITE", sccmSiteId);
        }
        sccmConfigRow.set("CREDENTIALID", Long.parseLong(credId));
        // This first update saves the edited fields before scheduling; the second update below
        // stores the new SCHEDULE_ID on the same row.
        sccmDO.updateRow(sccmConfigRow);
        sccmDO = ResourcesUtil.getInstance().update(sccmDO);

        DataObject schDO = SCCMUtil.scheduleSCCM(Long.parseLong(sccmId), date, repeatFreq);
        if(schDO.containsTable("Task_Input"))
        {
            long schId = (long) schDO.getFirstValue("Task_Input", "SCHEDULE_ID");
            sccmConfigRow.set("SCHEDULE_ID", schId);
        }
        sccmDO.updateRow(sccmConfigRow);
        sccmDO = ResourcesUtil.getInstance().update(sccmDO);
        if(sccmDO != null){
            ServiceDeskUtil.getInstance().populateSystemLog("Scan", "SCCM", "SCCM: " + name + " has been updated successfully.", "INFO", 2, 2);
        }
        else
        {
            ServiceDeskUtil.getInstance().populateSystemLog("Scan", "SCCM", "SCCM: " + name + " has not been updated successfully. Internal error occured.", "INFO", 2, 2);
        }

        return sccmDO;
    }

    /**
     * repeatFreq is multiplied by 24 and used as the period of an "Hourly" schedule of workflow
     * SccmScheduleTemplate, so "3" gives timePeriod "72". The name depends only on the id, which
     * lets updateSCCMSettings find and delete it. A non-numeric repeatFreq throws
     * NumberFormatException, and the date string is passed to the scheduler unchanged.
     */
    public static DataObject scheduleSCCM(Long sccmId, String date, String repeatFreq)
    {
        CalendarScheduler scheduler = new CalendarScheduler();
        String scheduleName = "SCCM"+sccmId.toString()+"Schedule";
        Properties prop = new Properties();
        prop.setProperty("scheduleName",scheduleName);
        prop.setProperty("workflowName","SccmScheduleTemplate");

        Long repeatHrs = Long.parseLong(repeatFreq);
        repeatHrs=repeatHrs*24;

        prop.setProperty("scheduleType","Hourly");
        prop.setProperty("startDate",date);
        prop.setProperty("timePeriod",repeatHrs.toString());
        DataObject schDO = scheduler.addSchedule(prop);
        return schDO;
    }

    /**
     * Reads every configuration, with no criteria, joined to its last-scan map row, the audit row
     * that map points to, and the Task_Input row of its schedule. This lists each configuration
     * alongside its latest scan.
     */
    public static DataObject getAllSCCMDO() throws Exception
    {
        SelectQuery sccmDetails = new SelectQueryImpl(Table.getTable("SCCMConfigInfo"));
        Join sccmJoinlsmap = new Join("SCCMConfigInfo", "SCCMLastScanMap",new String[]{"SCCMID"}, new String[]{"SCCMID"}, 1);
        Join lsmapJoinAudit = new Join("SCCMLastScanMap", "SCCMScanAudit",new String[]{"AUDITID"}, new String[]{"AUDITID"}, 1);
        Join sccmJoinTaskInput = new Join("SCCMConfigInfo", "Task_Input", new String[]{"SCHEDULE_ID"}, new String[] {"SCHEDULE_ID"}, 1);
        sccmDetails.addJoin(sccmJoinlsmap);
        sccmDetails.addJoin(lsmapJoinAudit);
        sccmDetails.addJoin(sccmJoinTaskInput);
        sccmDetails.addSelectColumn(Column.getColumn("SCCMConfigInfo", "*"));
        sccmDetails.addSelectColumn(Column.getColumn("SCCMLastScanMap", "*"));
        sccmDetails.addSelectColumn(Column.getColumn("SCCMScanAudit", "*"));
        sccmDetails.addSelectColumn(Column.getColumn("Task_Input", "*"));
        return ResourcesUtil.getInstance().get(sccmDetails);
    }

    /**
     * True when any audit row for the id has SCANSTATUS true; only AUDITID is selected, since only
     * whether a row exists matters.
     */
    public static boolean hasHadASuccessfulScan(Long sccmId) throws Exception
    {
        SelectQuery successQuery = new SelectQueryImpl(new Table("SCCMScanAudit"));
        successQuery.addSelectColumn(Column.getColumn("SCCMScanAudit" , "AUDITID"));
        Criteria c1 = new Criteria(Column.getColumn("SCCMScanAudit", "SCCMID"), sccmId, QueryConstants.EQUAL);
        Criteria c2 = new Criteria(Column.getColumn("SCCMScanAudit", "SCANSTATUS"), true, QueryConstants.EQUAL);
        c1 = c1.and(c2);
        successQuery.setCriteria(c1);
        DataObject sDO = ResourcesUtil.getInstance().get(successQuery);
        if(sDO.containsTable("SCCMScanAudit")){
            return true;
        }
        return false;
    }

    /**
     * Collects what a database connection needs into Properties with keys hostName, databaseName,
     * port, username, domain and password. A first query reads host, database, port and
     * CREDENTIALID from the config row. A second query then joins that credential to
     * SCCMCredentials and PasswordInfo. The config row is expected to exist, since its values are
     * read without a check.
     */
    public static Properties getSCCMConnectionDetails(long sccmId) throws Exception
    {
        Properties prop = new Properties();

        SelectQuery sccmConfig = new SelectQueryImpl(Table.getTable("SCCMConfigInfo"));
        sccmConfig.addSelectColumn(Column.getColumn("SCCMConfigInfo", "SCCMID"));
        sccmConfig.addSelectColumn(Column.getColumn("SCCMConfigInfo", "HOSTNAME"));
        sccmConfig.addSelectColumn(Column.getColumn("SCCMConfigInfo", "DBNAME"));
        sccmConfig.addSelectColumn(Column.getColumn("SCCMConfigInfo", "CREDENTIALID"));
        sccmConfig.addSelectColumn(Column.getColumn("SCCMConfigInfo", "PORT"));

        Criteria c = new Criteria(Column.getColumn("SCCMConfigInfo", "SCCMID"), sccmId, QueryConstants.EQUAL);
        sccmConfig.setCriteria(c);
        DataObject sccmTaskIdDO = DataAccessUtil.getInstance().get(sccmConfig);
        Row sccmConfigRow = sccmTaskIdDO.getFirstRow("SCCMConfigInfo");
        prop.setProperty("hostName", (String) sccmConfigRow.get("HOSTNAME"));
        prop.setProperty("databaseName", (String) sccmConfigRow.get("DBNAME"));
        // PORT is stored as a Long and turned into its decimal string, since Properties holds
        // strings.
        prop.setProperty("port", ((Long) sccmConfigRow.get("PORT")).toString());
        long credId = (long) sccmConfigRow.get("CREDENTIALID");

        SelectQuery sccmCredsQuery = new SelectQueryImpl(Table.getTable("Credentials"));
        String[] credIdCol = {"CREDENTIALID"};
        String[] pwdIdCol = {"PASSWORDID"};
        Join credJoinSccm = new Join("Credentials", "SCCMCredentials", credIdCol, credIdCol, 1);
        sccmCredsQuery.addJoin(credJoinSccm);
        Join credJoinPwd = new Join("Credentials", "PasswordInfo", pwdIdCol, pwdIdCol, 1);
        sccmCredsQuery.addJoin(credJoinPwd);
        sccmCredsQuery.addSelectColumn(Column.getColumn("Credentials", "*"));
        sccmCredsQuery.addSelectColumn(Column.getColumn("PasswordInfo", "*"));
        sccmCredsQuery.addSelectColumn(Column.getColumn("SCCMCredentials", "*"));
        Criteria cri = new Criteria(Column.getColumn("Credentials", "CREDENTIALID"), credId, QueryConstants.EQUAL);
        sccmCredsQuery.setCriteria(cri);

        DataObject sccmCredDO = DataAccessUtil.getInstance().get(sccmCredsQuery);
        prop.setProperty("username", (String) sccmCredDO.getFirstValue("Credentials", "USERNAME"));
        prop.setProperty("domain", (String) sccmCredDO.getFirstValue("SCCMCredentials", "DOMAIN"));

        String dbPassword = (String) sccmCredDO.getFirstValue("PasswordInfo", "DOMAINPASSWORD");
        // The stored DOMAINPASSWORD is passed through Encoder.convertFromBase before being placed
        // under "password".
        prop.setProperty("password", Encoder.convertFromBase(dbPassword));

        return prop;
    }

    /**
     * Returns true only if pass equals the AUDITTOKEN of an audit row for the id that is still
     * marked running; no running row, or a different token, gives false.
     */
    public static boolean verifyAuditUpdate(Long sccmId, String pass) throws Exception
    {
        SelectQuery auditQuery = new SelectQueryImpl(Table.getTable("SCCMScanAudit"));
        auditQuery.addSelectColumn(Column.getColumn("SCCMScanAudit", "AUDITID"));
        auditQuery.addSelectColumn(Column.getColumn("SCCMScanAudit", "AUDITTOKEN"));
        Criteria c = new Criteria(Column.getColumn("SCCMScanAudit", "SCCMID"), sccmId, QueryConstants.EQUAL);
        c = c.and(new Criteria(Column.getColumn("SCCMScanAudit", "ISRUNNING"), true, QueryConstants.EQUAL));
        auditQuery.setCriteria(c);
        DataObject auditDO = ResourcesUtil.getInstance().get(auditQuery);

        if(!auditDO.containsTable("SCCMScanAudit"))
        {
            return false;
        }
        String auditToken = (String) auditDO.getFirstValue("SCCMScanAudit", "AUDITTOKEN");
        if(auditToken.equals(pass))
        {
            return true;
        }
        return false;
    }

    /**
     * Expects map keys sccmId (Long), sccmName and auditToken (String), and startTime (Timestamp);
     * a value of another type throws ClassCastException. Inserts an audit row marked running, then
     * repoints the SCCMLastScanMap row for the id to the new AUDITID, so getAllSCCMDO shows this
     * scan as the latest. The auditToken stored here is what verifyAuditUpdate and
     * updateSCCMScanEndAudit later match on.
     */
    public static DataObject updateSCCMScanStartAudit(Map<String, Object> audit) throws Exception
    {
        Long sccmId = (Long) audit.get("sccmId");
        String sccmName = (String) audit.get("sccmName");
        String auditToken = (String) audit.get("auditToken");
        Timestamp startTime = (Timestamp) audit.get("startTime");

        DataObject addAuditDO = ResourcesUtil.getInstance().constructDataObject();
        Row auditRow = new Row("SCCMScanAudit");
        auditRow.set("SCCMID", sccmId);
        auditRow.set("SCCMNAME", sccmName);
        auditRow.set("AUDITTOKEN", auditToken);
        auditRow.set("ISRUNNING", true);
        auditRow.set("STARTTIME", startTime);
        addAuditDO.addRow(auditRow);
        // The add returns a DataObject carrying the generated AUDITID, which is read next.
        addAuditDO = ResourcesUtil.getInstance().add(addAuditDO);

        Long auditId = (Long) addAuditDO.getFirstValue("SCCMScanAudit", "AUDITID");
        UpdateQuery lastScanUpd = new UpdateQueryImpl("SCCMLastScanMap");
        lastScanUpd.setUpdateColumn("AUDITID", auditId);
        Criteria c = new Criteria(Column.getColumn("SCCMLastScanMap", "SCCMID"), sccmId, QueryConstants.EQUAL);
        lastScanUpd.setCriteria(c);

        ResourcesUtil.getInstance().update(lastScanUpd);
        return addAuditDO;
    }

    /**
     * Closes the audit row that matches both sccmId and auditToken, so a run with another token is
     * left untouched. The count values must be boxed Integers: each (int) cast unboxes, throwing
     * ClassCastException on a Long and NullPointerException when a key is absent. Clearing
     * ISRUNNING takes the row out of getAllRunningScans and out of verifyAuditUpdate's match.
     */
    public static void updateSCCMScanEndAudit(Map<String, Object> audits) throws Exception
    {
        Timestamp endTime = (Timestamp) audits.get("endTime");
        Boolean scanStatus = (Boolean) audits.get("scanStatus");
        int newlyAdded = (int) audits.get("addedCount");
        int totalDeleted = (int) audits.get("deletedCount");
        int totalScanned = (int) audits.get("totalScanned");
        int totalSuccess = (int) audits.get("totalSuccess");
        String addedList = (String) audits.get("addedList");
        String removedList = (String) audits.get("removedList");
        String comment = (String) audits.get("comment");
        Long sccmId = (Long) audits.get("sccmId");
        String auditToken = (String) audits.get("auditToken");

        UpdateQuery updAuditQuery = new UpdateQueryImpl("SCCMScanAudit");
        updAuditQuery.setUpdateColumn("SCANSTATUS", scanStatus);
        updAuditQuery.setUpdateColumn("STOPTIME", endTime);
        updAuditQuery.setUpdateColumn("DEVICESCANNEDCOUNT", totalScanned);
        updAuditQuery.setUpdateColumn("DEVICESUCCESSCOUNT",totalSuccess);
        updAuditQuery.setUpdateColumn("NEWDEVICECOUNT", newlyAdded);
        updAuditQuery.setUpdateColumn("REMOVEDDEVICECOUNT", totalDeleted);
        updAuditQuery.setUpdateColumn("LASTSCANADDED", addedList);
        updAuditQuery.setUpdateColumn("LASTSCANREMOVED", removedList);
        updAuditQuery.setUpdateColumn("COMMENT", comment);
        updAuditQuery.setUpdateColumn("ISRUNNING", false);
        Criteria c = new Criteria(Column.getColumn("SCCMScanAudit", "SCCMID"), sccmId, QueryConstants.EQUAL);
        c = c.and(new Criteria(Column.getColumn("SCCMScanAudit", "AUDITTOKEN"), auditToken, QueryConstants.EQUAL));
        // The success check runs before this update sets SCANSTATUS, so this run's own result does
        // not count. With no earlier successful run, this run is flagged ISFIRSTSCAN true whether
        // or not it succeeds.
        boolean isOldScan = hasHadASuccessfulScan(sccmId);
        if(isOldScan)
        {
            updAuditQuery.setUpdateColumn("ISFIRSTSCAN", false);
        }
        else
        {
            updAuditQuery.setUpdateColumn("ISFIRSTSCAN", true);
        }
        updAuditQuery.setCriteria(c);

        ResourcesUtil.getInstance().update(updAuditQuery);
    }

    /**
     * Every audit row still marked running, across all configurations.
     */
    public static DataObject getAllRunningScans() throws Exception
    {
        SelectQuery auditQuery = new SelectQueryImpl(Table.getTable("SCCMScanAudit"));
        auditQuery.addSelectColumn(Column.getColumn("SCCMScanAudit", "*"));
        auditQuery.setCriteria(new Criteria(Column.getColumn("SCCMScanAudit", "ISRUNNING"), true, QueryConstants.EQUAL));
        return ResourcesUtil.getInstance().get(auditQuery);
    }

    /**
     * columnName must name an SCCMScanAudit column, and value is matched with EQUAL. For example,
     * (auditId, "AUDITID") selects the rows whose AUDITID equals auditId.
     */
    public static DataObject getSCCMAuditRow(Object value, String columnName) throws Exception
    {
        SelectQuery sccmAuditQuery = new SelectQueryImpl(Table.getTable("SCCMScanAudit"));
        sccmAuditQuery.addSelectColumn(Column.getColumn("SCCMScanAudit", "*"));
        Criteria c = new Criteria(Column.getColumn("SCCMScanAudit",columnName), value, QueryConstants.EQUAL);
        sccmAuditQuery.setCriteria(c);
        return ResourcesUtil.getInstance().get(sccmAuditQuery);
    }

    /**
     * Removes a configuration and what hangs off it, in this order: the Resources_OtherAppsMap
     * rows whose MAPPINGID is listed in OtherApp_SCCMConfigMap for the id, the schedule, the
     * config row and the history file. It then logs the deletion. SCHEDULE_ID and NAME are read
     * first because the config row is gone by the time they are used.
     */
    public static void deleteSCCMConfiguration(Long sccmId) throws Exception
    {
        DataObject sccmConfigDO = SCCMUtil.getSCCMConfigurationsDO(sccmId);
        long schId = (long) sccmConfigDO.getFirstValue("SCCMConfigInfo", "SCHEDULE_ID");
        String sccmName = (String) sccmConfigDO.getFirstValue("SCCMConfigInfo", "NAME");

        SelectQuery mapQuery = new SelectQueryImpl(Table.getTable("OtherApp_SCCMConfigMap"));
        mapQuery.addSelectColumn(Column.getColumn("OtherApp_SCCMConfigMap", "*"));
        mapQuery.setCriteria(new Criteria(Column.getColumn("OtherApp_SCCMConfigMap", "SCCMID"), sccmId, QueryConstants.EQUAL));
        DataObject mapDO = ResourcesUtil.getInstance().get(mapQuery);

        Iterator<Row> mapRows = mapDO.getRows("OtherApp_SCCMConfigMap");

        // The MAPPINGIDs are gathered first so that a single IN delete removes every linked
        // resource mapping.
        ArrayList<Long> appIds = new ArrayList<>();
        while(mapRows.hasNext())
        {
            Row mapRow = mapRows.next();
            appIds.add((Long) mapRow.get("MAPPINGID"));
        }
        ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("Resources_OtherAppsMap", "MAPPINGID"), appIds.toArray(), QueryConstants.IN));
        ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), schId, QueryConstants.EQUAL));
        ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("SCCMConfigInfo", "SCCMID"), sccmId, QueryConstants.EQUAL));

        // The path is relative to the working directory; for id 7 it is
        // ..//conf//SCCMAudit//sccminternal//SCCM_7_history.txt. When no such file exists, nothing
        // is deleted.
        File historyFile = new File("..//conf//SCCMAudit//sccminternal//SCCM_"+sccmId.toString()+"_history.txt");
        if(historyFile.exists())
        {
            historyFile.delete();
        }
        ServiceDeskUtil.getInstance().populateSystemLog("Scan", "SCCM", "SCCM: " + sccmName + " has been deleted successfully.", "INFO", 2, 3);
    }

    /**
     * Returns a random UUID in upper case, mapped to a wrapper for the id. Each call also sweeps
     * expired keys, so the map shrinks only when keys are generated or redeemed.
     */
    public static String generateValidationKeyForSCCM(Long sccmId)
    {
        String key = UUID.randomUUID().toString().toUpperCase();
        SCCMValidationWrapper validationWrapper = new SCCMValidationWrapper(sccmId);
        validationKeys.put(key, validationWrapper);
        cleanUpOldValidationKeys();
        return key;
    }

    /**
     * Walks the ConcurrentHashMap's key enumeration, which allows removals during the loop without
     * ConcurrentModificationException. The test is strictly less than: a key generated at
     * 1,000,000 ms is kept by a sweep at 1,300,000 ms and dropped by one at 1,300,001 ms.
     */
    private static void cleanUpOldValidationKeys()
    {
        Enumeration<String> keys = validationKeys.keys();
        Long cT = System.currentTimeMillis();
        while(keys.hasMoreElements()){
            String key = keys.nextElement();
            SCCMValidationWrapper value = validationKeys.get(key);
            //5 min = 300000 millis
            if(value.getGeneratedTime() + 300000 < cT)
            {
                validationKeys.remove(key);
            }
        }
    }

    /**
     * Keys are one-time: a matching key is removed as its wrapper is returned, so a second call
     * with the same key gives null, as does a null or unknown key. Age is not checked here; stale
     * keys are removed only by the sweep in generateValidationKeyForSCCM.
     */
    public static SCCMValidationWrapper authenticateValidationKeyForSCCM(String key)
    {
        if(key == null)
        {
            return null;
        }
        if(validationKeys.containsKey(key))
        {
            SCCMValidationWrapper value = validationKeys.get(key);
            validationKeys.remove(key);
            return value;
        }
        return null;
    }

    /**
     * Builds a JSON view of one configuration from getSCCMDetailsDO, with status "success" and
     * keys domain, port, dbname, hostname, username, password, siteid and sccmid. siteid is "-1"
     * when ASSOCIATEDTOSITE is null or the text "null", matching the -1 that addSCCMSettings
     * treats as no site.
     */
    public static JSONObject getSCCMDetailsAsJSON(Long sccmId) throws Exception
    {
        JSONObject detailsJSON = new JSONObject();

        DataObject sccmDO = SCCMUtil.getSCCMDetailsDO(sccmId);
        long sccmPort = (long) sccmDO.getFirstValue("SCCMConfigInfo", "PORT");
        String sccmPortNum = Long.toString(sccmPort);
        String sccmDbName = (String) sccmDO.getFirstValue("SCCMConfigInfo", "DBNAME");
        String sccmHostName = (String) sccmDO.getFirstValue("SCCMConfigInfo", "HOSTNAME");
        Long sccmSiteId = new Long("-1");
        if((sccmDO.getFirstValue("SCCMConfigInfo", "ASSOCIATEDTOSITE") != null) && !("null").equals(sccmDO.getFirstValue("SCCMConfigInfo", "ASSOCIATEDTOSITE")))
        {
            sccmSiteId = (long) sccmDO.getFirstValue("SCCMConfigInfo", "ASSOCIATEDTOSITE");
        }
        String sccmPassword = (String) sccmDO.getFirstValue("PasswordInfo", "DOMAINPASSWORD");
        String sccmDomain = (String) sccmDO.getFirstValue("SCCMCredentials", "DOMAIN");
        String sccmAuthMode = (String) sccmDO.getFirstValue("SCCMCredentials", "AUTHMODE");
        // SCCMSQL is typed Object, so this uses String.equals on "sql": an AUTHMODE of exactly
        // "sql" reports the domain as "-", and any other value, including null, keeps the stored
        // domain.
        if(SCCMSQL.equals(sccmAuthMode))
        {
            sccmDomain = "-";
        }
        String sccmUserName = (String) sccmDO.getFirstValue("Credentials", "USERNAME");
        detailsJSON.put("status", "success");
        detailsJSON.put("domain", sccmDomain);
        detailsJSON.put("port", sccmPortNum);
        detailsJSON.put("dbname", sccmDbName);
        detailsJSON.put("hostname", sccmHostName);
        detailsJSON.put("username", sccmUserName);
        detailsJSON.put("password", sccmPassword);
        detailsJSON.put("siteid", sccmSiteId.toString());
        detailsJSON.put("sccmid", sccmId);

        return detailsJSON;
    }
}
