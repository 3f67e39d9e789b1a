/*
 * Synchronizes helpdesk data into the Analytics reporting service for the current helpdesk.
 * startUploadData first processes new-module and migration XML files. It then chooses a full sync
 * or a regular sync. A full sync rewrites every query in the SQL-queries XML as TRUNCATEADD from a
 * computed from-date. A regular sync is either record-based, driven by the pending-record tables,
 * or time-based from the uploader task's last run, and the actual transfer is handed to
 * ZRMEUploadData. Deleted records are read from the pending tables, deleted remotely in batches of
 * 100, and only then cleared locally. Most state is kept in maps keyed by
 * zrHandler.getCurrentHelpdeskID(), and progress and status values live in the ZRDynamicValuesInfo
 * table behind a cache, so the current helpdesk must be set before any call.
 */
package com.calvodex.zrmeinteg.sync;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Scheduler;
import com.adventnet.zoho.client.report.ReportClient;
import com.adventnet.zoho.client.report.ServerException;
import com.calvodex.framework.sqlbuilder.AQBManager;
import com.calvodex.framework.sqlbuilder.ColumnDetails;
import com.calvodex.framework.sqlbuilder.ModuleDetails;
import com.calvodex.framework.sqlbuilder.TableDetails;
import com.calvodex.zrmeinteg.client.form.ZRInstantSyncForm;
import com.calvodex.zrmeinteg.common.IntegCommonUtil;
import com.calvodex.zrmeinteg.common.IntegrationException;
import com.calvodex.zrmeinteg.common.ReportClientWrapper;
import com.calvodex.zrmeinteg.common.ZRLogger;
import com.calvodex.zrmeinteg.common.ZRMEHandlerConstant;
import com.calvodex.zrmeinteg.config.ConfigurationInterface;
import com.calvodex.zrmeinteg.config.ZRConfigurator;
import com.calvodex.zrmeinteg.framework.ZRMEFrameWorkHandler;
import com.calvodex.zrmeinteg.modeler.DataModeler;
import com.calvodex.zrmeinteg.modeler.TableModeler;
import com.calvodex.zrmeinteg.recorder.DataRecorder;
import com.calvodex.zrmeinteg.sdputils.APIBasedModuleManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXParseException;

public class DataSyncer {

    /**
     * Single shared instance, created and wired by getInstance on first use.
     */
    private static DataSyncer dataSyncer = null;

    private ZRMEFrameWorkHandler zrHandler = null;

    /**
     * Per-helpdesk tool status such as "Running", "Success" or "Failed", written by
     * setZRToolRunningStatus and normalized by getUploadStatus.
     */
    private HashMap<Long, String> zrToolStatus = new HashMap<Long, String>();

    private ReportClientWrapper reportClientWrapper = null;

    /**
     * Per-helpdesk map of modules whose pending records are cleared after an upload finishes;
     * invokeSync sets it to null and modifiedDataPopulation fills it.
     */
    private HashMap<Long, HashMap> clearList = new HashMap();

    /**
     * Helpdesk ID mapped to (module name mapped to column list); filled during a run by
     * addModuleColumns and dropped after each upload by clearModuleColumns.
     */
    private HashMap<Long, HashMap> moduleColumns = new HashMap();

    private String serverDir = null;

    /**
     * Shared by all helpdesks, unlike most other fields, which are keyed by helpdesk ID.
     */
    private int logCheckerMinutes = 0;

    private AQBManager aqb = null;

    private ConfigurationInterface configInterface = null;

    private ZRConfigurator zrConfigurator = null;
    
    private APIBasedModuleManager apiBasedModuleManager = null;
    
    private IntegCommonUtil commonUtil = null;

    /**
     * Per-helpdesk form holding the instant sync count and date, upload type, re-attempt flag and
     * log checker count; entries are created on demand by getInstantSyncForm.
     */
    private HashMap<Long, ZRInstantSyncForm> zrInstantSyncDetails;
	
    private final static String ZRDYNAMICVALUESINFO = "ZRDYNAMICVALUESINFO";

    /**
     * Per-helpdesk flag that is TRUE once the background suspension task of isRegualarSyncEnabled
     * has completed, and FALSE again after a recent successful sync.
     */
    private Map<Long, Boolean> isNotificationSent = new HashMap<Long, Boolean>();
    
    /**
     * Concurrent map so that putIfAbsent lets only one caller start the suspension thread per
     * helpdesk; the entry is removed when that thread ends.
     */
    private Map<Long, Boolean> isThreadInitiated = new ConcurrentHashMap<Long, Boolean>();

    /**
     * Per-helpdesk set of API module names that a record-based regular sync queries from the
     * configured FromDate instead of from the last push time.
     */
    private Map<Long, Set> fullSyncModules = null;

    /**
     * Sets only the handler-derived fields; getInstance assigns the remaining collaborators right
     * after construction.
     */
    DataSyncer() throws Exception {
    	apiBasedModuleManager = APIBasedModuleManager.getInstance();
        fullSyncModules = new HashMap<Long, Set>();
        this.zrHandler = ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL();
        this.serverDir = zrHandler.getRootDir();
    }

    /**
     * The first call builds the instance and wires the collaborator singletons, and later calls
     * return the same object.
     */
    public static DataSyncer getInstance() throws Exception {
        if (dataSyncer == null) {
            dataSyncer = new DataSyncer();
            dataSyncer.commonUtil = IntegCommonUtil.getInstance();
            dataSyncer.aqb = AQBManager.getInstance();
            dataSyncer.configInterface = ConfigurationInterface.getInstance();
            dataSyncer.reportClientWrapper = ReportClientWrapper.getInstance();
            dataSyncer.zrConfigurator = ZRConfigurator.getInstance();
            dataSyncer.zrInstantSyncDetails = new HashMap<Long, ZRInstantSyncForm>();
        }
        return dataSyncer;
    }

    /**
     * Queues an immediate uploader task run; a non-zero fromDate is passed as From_Date, which
     * makes startUploadData take the full sync path.
     */
    void doInitialSync(long fromDate) throws Exception {
        scheduleZRDataPopulation(fromDate);
    }

    /**
     * Queues a run with no From_Date and counts it as one instant sync for today, the count that
     * isInstantSyncCountLimitReached checks against 7.
     */
    void scheduleRegularSync() throws Exception {
        scheduleZRDataPopulation(0);
        incrementSyncCount(new GregorianCalendar(commonUtil.getZRTimeStamp()).get(Calendar.DAY_OF_MONTH));
    }

    void saveScheduleUpload(String startDateStr, Long time_period, String timeUnit) throws Exception {
        // Resumes the uploader template task with the given start time, period and unit.
        zrHandler.resumeTask("ZRScheduleDataUploaderTemplate", startDateStr, time_period, timeUnit);
    }

    void stopScheduleUpload() throws Exception {
        zrHandler.suspendTask("ZRScheduleDataUploaderTemplate");
    }

    /**
     * Creates the form for the current helpdesk on first access, so the getters and setters below
     * never receive a null form.
     */
    ZRInstantSyncForm getInstantSyncForm() {
        ZRInstantSyncForm currentInstantSyncForm = zrInstantSyncDetails.get(zrHandler.getCurrentHelpdeskID());
        if (currentInstantSyncForm == null) {
            currentInstantSyncForm = new ZRInstantSyncForm();
            zrInstantSyncDetails.put(zrHandler.getCurrentHelpdeskID(), currentInstantSyncForm);
            return currentInstantSyncForm;
        } else {
            return currentInstantSyncForm;
        }
    }

    public void setFullSyncModules(Set fullSyncModulesPerHelpdesk) {
        fullSyncModules.put(zrHandler.getCurrentHelpdeskID(), fullSyncModulesPerHelpdesk);
    }

    /**
     * Returns null for a helpdesk on which setFullSyncModules was never called.
     */
    public Set getFullSyncModules() {
        return fullSyncModules.get(zrHandler.getCurrentHelpdeskID());
    }

    int getLogCheckerCount() {
        return (getInstantSyncForm().getZrLogCheckerCount());
    }

    void setLogCheckerCount(int count) {
        getInstantSyncForm().setZrLogCheckerCount(count);
    }

    void reIinitiateSyncSchedule() throws Exception {
        // Resumes the uploader template without a start time, period or unit.
        zrHandler.resumeTask("ZRScheduleDataUploaderTemplate", null, null, null);
    }

    /**
     * Default schedule: every 1 hour (stored as "E:1") in ZROP mode, otherwise every 12 hours
     * ("E:12"), starting at the current ZR time.
     */
    void enableDefaultZRScheduleDataUpload() throws Exception {
        Long time_period;
        time_period = 12L;
        if (configInterface.isZROP()) {
            time_period = 1L;
            zrConfigurator.updateZReportsConfigurationDetails("UserScheduleUploadInfo", "EveryDay", "E:1");
        } else {
            zrConfigurator.updateZReportsConfigurationDetails("UserScheduleUploadInfo", "EveryDay", "E:12");
        }
        GregorianCalendar cal = new GregorianCalendar(commonUtil.getZRTimeStamp());
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String startDateStr = sdf.format(cal.getTime());//start time
        String timeUnit = "Hours";
        zrHandler.resumeTask("ZRScheduleDataUploaderTemplate", startDateStr, time_period, timeUnit);
    }

    /**
     * Entry point of a sync run. It sets up the integration if needed, decides between a full and
     * a regular sync, runs the modeling and upload, and advances lastInitiatePush when the run did
     * not fail. initiatePush is captured before any work, so records changed during the run fall
     * into the next window.
     */
    void startUploadData(HashMap options) throws Exception {
        TableModeler tableModeler = TableModeler.getInstance();
        long fromDate = 0;
        boolean isAssetBuild = ServiceDeskUtil.getInstance().isAssetBuild();
        long initiatePush = System.currentTimeMillis();
        // Integration not yet established: a database that already exists stops the run with
        // IntegrationException 6010. Otherwise the old configuration is removed, the templates are
        // copied, and the Analytics database is created before the default schedule is set.
        if (!zrConfigurator.getZRIntegrationStatus()) {
            HashMap zrConfigData = configInterface.getConfiguredValues();
            if (zrConfigurator.isDatabaseExists()) {
                throw new IntegrationException(6010);
            }
            zrConfigurator.removeConfiguration((String) zrConfigData.get("ZRDatabaseName"), zrConfigData, zrHandler.getCurrentHelpdeskID(), false);
            zrConfigurator.copyTemplateZreports();
            AQBManager.getInstance().processRelationshipConfig();
            setZRToolRunningStatus("Running");
            String dbID = null;
            // Asset builds get a blank database holding only the allowed modules, and other builds
            // copy the whole database.
            if (isAssetBuild) {
                dbID = tableModeler.createBlankDatabaseAndCopyOnlyAllowedModules(zrConfigData);
            } else {
                dbID = tableModeler.copyDatabase(zrConfigData);
            }
            // When no database ID comes back, the configuration and schedule stay unchanged and
            // the run still continues below.
            if (dbID != null) {
                zrConfigurator.updateCopyDBIDInConfiguration(dbID);
                enableDefaultZRScheduleDataUpload();
                configInterface.updateTimeZoneCodeInUploadTool();
                tableModeler.resetZRModulesXMLLastModifiedTime(0L);
            }
        }
        setZRToolRunningStatus("Running");
        zrHandler.resetCurrentHelpdeskMetainfo();
        // The previous run's upload status file is deleted so that it cannot be read as this run's
        // result; if it cannot be deleted the run aborts.
        File logFile = new File(zrHandler.getESMDir(serverDir + ZRMEHandlerConstant.ZREPORTS, ZRMEHandlerConstant.UPLOADTOOL_UPLOAD_STATUS_XML_PATH));
        if (logFile.exists()) {
            if (!logFile.delete()) {
                throw new Exception("Unable to delete the uploadstatus.xml ...");
            }
        }
        // Must run before the full or regular decision, because any module returned from
        // new-module or migration files forces a full sync.
        List modifiedList = handlingUpdate();
        if (!isInitialModelingDone()) {
            zrHandler.populateModuleAdditionalFields("AllModules");
        }
        if (zrConfigurator.getZRIntegrationStatus()) {
            updateDatabaseNameInQueryFile(configInterface.getZRDatabaseName());
        }
        boolean isFullSync = false;
        
        boolean isLocaleMigrationDone = tableModeler.processLocaleMigration();

        // A full sync is chosen when any of these holds: a From_Date option, initial modeling not
        // done, new or migrated modules, or a locale migration performed now. A scheduled run with
        // no options, modeling done, no new files and no locale migration takes the regular
        // branch.
        if (((options != null && options.get("From_Date") != null)) || !isInitialModelingDone() || ((modifiedList != null && modifiedList.size() != 0 )||isLocaleMigrationDone)) {
            ZRLogger.log(Level.INFO, "Full sync started....");
            isFullSync = true;
            setUploadType("Initial");
            if (options != null && options.get("From_Date") != null) {
                fromDate = (Long) options.get("From_Date");
            }
            // Records the full sync's start point, 0 when no From_Date was given; invokeSync reads
            // it back as lastPush for the API module queries.
            updateZReportsDynamicValueDetails("ZRSync", "lastInitiatePush", String.valueOf(fromDate));
            if (!isInitialModelingDone() || (modifiedList != null && modifiedList.size() != 0)) {
                tableModeler.resetZRModulesXMLLastModifiedTime(0L);
                // From-date when none was given: with a retention of 6 months it is now minus 6
                // months minus 7 days; without a retention policy the configured FromDate is used.
                // An explicit From_Date skips both.
                String retentionPolicyMonth = zrConfigurator.getConfiguredRetentionPolicyMonth();
                if (fromDate == 0 && retentionPolicyMonth != null) {
                    int retentionpolicyMonth = Integer.parseInt(retentionPolicyMonth);
                    GregorianCalendar cal = new GregorianCalendar(commonUtil.getZRTimeStamp());
                    cal.add(GregorianCalendar.MONTH, -retentionpolicyMonth);
                    // Adding -7 days, so that there wont be any un-synced data
                    cal.add(GregorianCalendar.DATE, -7);
                    fromDate = cal.getTimeInMillis();
                } else if (fromDate == 0) {
                    fromDate = Long.parseLong(ConfigurationInterface.getConfigDetails("FromDate"));
                }
                // Marks initial modeling done so that later runs without new files take the
                // regular branch.
                zrConfigurator.updateInitialModeling("true");
            }
            zrConfigurator.updateAplusQSProps();
            // Modeling runs before invokeSync, which builds its queries from the modeled tables.
            tableModeler.startModeling(isFullSync);            
            invokeSync(fromDate, isFullSync, initiatePush, "TRUNCATEADD");
        } else {
            ZRLogger.log(Level.INFO, "Schedule sync started....");
            setUploadType("Regular");
            tableModeler.startModeling(isFullSync);
            // Record-based regular sync works from the pending-record tables; time-based sync
            // reuses invokeSync with the last start time of this helpdesk's uploader task as the
            // from-date.
            if (ZRConfigurator.getInstance().isRecordingBasedRegularSync()) {
                modifiedDataPopulation(initiatePush);
            } else {
                long lastStartedTime = zrHandler.getLastExecutionTimeOfTask("ZRScheduleDataUploader_" + zrHandler.getCurrentHelpdeskID());
                invokeSync(lastStartedTime, isFullSync, initiatePush, null);
            }
            DataRecorder.getInstance().updateModifiedConfigRecords();
        }
        // lastInitiatePush is advanced to this run's start time only when the stored status is not
        // Failed, so a failed run's window is queried again next time.
        if (!getLastSyncStatus().equalsIgnoreCase("Failed")) {
            updateZReportsDynamicValueDetails("ZRSync", "lastInitiatePush", String.valueOf(initiatePush));
        }
    }

    /**
     * Resets and reloads the configured database name before starting a new upload, and rethrows
     * ServerException unchanged.
     */
    void reInitiateSync(HashMap options) throws Exception {
        ConfigurationInterface.getInstance().resetZRDatabasename();
        ConfigurationInterface.getInstance().getZRDatabaseName();
        try {
            startUploadData(options);
        } catch (ServerException se) {
            throw se;
        }
    }

    /**
     * Combines the new-module tables, then the migration tables; a non-empty result forces a full
     * sync in startUploadData.
     */
    List handlingUpdate() throws Exception {
        List moduleList = new ArrayList();
        TableModeler.getInstance();
        List newModleList = handleNewModules();
        if (newModleList != null) {
            moduleList.addAll(newModleList);
        }
        List migList = handleMigrationXML();
        if (migList != null) {
            moduleList.addAll(migList);
        }
        return moduleList;
    }

    /**
     * Processes new-module XML files in the order listed in the processing-order JSON. A file is
     * taken only if it exists and is either not in DISABLE_MODULE_XML_PROCESSING or its gating
     * module exists. For each file the tables are copied with views, the XML is merged into the
     * working XML, and the file is moved to the processed folder.
     */
    List handleNewModules() throws Exception {
        TableModeler tableModeler = TableModeler.getInstance();
        List newModuleList = new ArrayList();
        Boolean isCompatableBuild = Boolean.TRUE;
        File sourceDirectory = new File(zrHandler.getESMDir(serverDir + ZRMEHandlerConstant.ZREPORTS, ZRMEHandlerConstant.ZRME_NEWMODULES_PATH));
        File[] files = sourceDirectory.listFiles();
        JSONArray orderedFilenames = getFileOrderingFileArray();
        if (files != null && files.length != 0) {
            String aplusVersion = null;
            if(this.configInterface.isZROP()){
                isCompatableBuild = Boolean.FALSE;
                String url = ZRConfigurator.getInstance().getServerURL();
                aplusVersion = ZRConfigurator.getInstance().getAplusVersion(url);
                String oldAPlusVersion = ConfigurationInterface.getConfigDetails("APLUSVersion");
                // In ZROP mode files are processed only when the server reports a version that
                // differs from the stored APLUSVersion or when none is stored; an unchanged
                // version skips every file.
                if(aplusVersion != null && (oldAPlusVersion == null || !oldAPlusVersion.equalsIgnoreCase(aplusVersion))) {
                   isCompatableBuild = Boolean.TRUE;   
                }
            }
            if(isCompatableBuild) {
                for (int f = 0; f < orderedFilenames.length(); f++) {
                    String fileName = orderedFilenames.getString(f);
                    if (new File(zrHandler.getESMDir(serverDir + ZRMEHandlerConstant.ZREPORTS, ZRMEHandlerConstant.ZRME_NEWMODULES_PATH + File.separator + fileName)).exists() && (!ZRMEHandlerConstant.DISABLE_MODULE_XML_PROCESSING.containsKey(fileName) || zrHandler.isModuleExist((String) ZRMEHandlerConstant.DISABLE_MODULE_XML_PROCESSING.get(fileName)))) {
                        // Release tag is the file name up to its first dot, so "r1.xml" gives
                        // "r1".
                        String releaseTag = fileName.substring(0, fileName.indexOf("."));
                        String newModuleFilePath = zrHandler.getESMDir(serverDir + ZRMEHandlerConstant.ZREPORTS, ZRMEHandlerConstant.ZRME_NEWMODULES_PATH + File.separator + fileName);
                        HashMap<String, List> toBeCopied = aqb.getModuleList(newModuleFilePath);
                        // The list is cleared for each file, so the returned list holds the
                        // AppTables of the last file reached and is empty when no file was
                        // processed.
                        newModuleList.clear();
                        newModuleList.addAll(toBeCopied.get("AppTables"));
                        try {
                            tableModeler.copyTableWithViews(newModuleList, releaseTag, false);
                            if (toBeCopied.get("NonAppTables") != null && toBeCopied.get("NonAppTables").size() != 0) {
                                // NonAppTables are copied with the last flag true, and AppTables
                                // above with it false.
                                tableModeler.copyTableWithViews(toBeCopied.get("NonAppTables"), releaseTag, true);
                            }
                        } catch (IntegrationException integEx) {
                            ZRLogger.log(Level.INFO, "Inside Data Syncer :::::{0}",integEx.getErrorMessage());
                            // This file is skipped and left unmoved in the new-modules folder, so
                            // it is tried again on the next run; any other exception aborts the
                            // whole run.
                            continue;
                        } catch (Exception e) {
                            String message = "Exception in coping new modules new modules tables in Advanced analytics plus";
                            ZRLogger.log(Level.INFO,message, e);
                            throw new Exception(message);
                        }
                        tableModeler.writeNewXMLIntoWorkingXML(newModuleFilePath);
                        String processedFilePath = zrHandler.getESMDir(serverDir + ZRMEHandlerConstant.ZREPORTS, File.separator + ZRMEHandlerConstant.ZRME_NEWCHANGES_PROCESSED_PATH);
                        commonUtil.moveConfigFiles(newModuleFilePath, processedFilePath);
                    }
                }
                // Stores the server's version only after the loop, so the next run skips these
                // files unless the version changes.
                if(this.configInterface.isZROP() && aplusVersion != null) {
                    ZRConfigurator.getInstance().updateZReportsConfigurationDetails("ZROPInfo", "APLUSVersion", aplusVersion);
                }
            }
        }
        return newModuleList;
    }

    private JSONArray getFileOrderingFileArray() throws Exception {
        // Reads the Processing_order array; file names missing from it are never processed, even
        // when present in the folder.
        JSONObject json = commonUtil.getJsonObject(serverDir + ZRMEHandlerConstant.ZREPORTS + ZRMEHandlerConstant.FILE_PROCESSING_ORDER_FILE);
        return json.getJSONArray("Processing_order");
    }

    /**
     * Processes migration files oldest first by last-modified time, taking only names containing
     * ".xml". Every file's AppTables are accumulated into the result before the file is merged
     * into the working XML and moved to the processed folder.
     */
    List handleMigrationXML() throws Exception {
        TableModeler tableModeler = TableModeler.getInstance();
        List moduleList = new ArrayList();
        File sourceDirectory = new File(zrHandler.getESMDir(serverDir + ZRMEHandlerConstant.ZREPORTS, ZRMEHandlerConstant.ZRME_MIGRATION_PATH));
        File[] files = sourceDirectory.listFiles();
        if (files != null && files.length != 0) {
            // Oldest migration files are processed first
            Arrays.sort(files, new Comparator() {

                @Override
                public int compare(Object o1, Object o2) {
                    return new Long(((File) o1).lastModified()).compareTo(new Long(((File) o2).lastModified()));
                }
            });
            for (int f = 0; f < files.length; f++) {
                String fileName = files[f].getName();
                if (fileName.contains(".xml")) {
                    ReportClientWrapper.getInstance().getReportClient();
                    String migrationFile = zrHandler.getESMDir(serverDir + ZRMEHandlerConstant.ZREPORTS, ZRMEHandlerConstant.ZRME_MIGRATION_PATH + File.separator + fileName);
                    moduleList.addAll((Collection) aqb.getModuleList(migrationFile).get("AppTables"));
                    tableModeler.writeNewXMLIntoWorkingXML(migrationFile);
                    String processedFilePath = zrHandler.getESMDir(serverDir + ZRMEHandlerConstant.ZREPORTS, File.separator + ZRMEHandlerConstant.ZRME_MIGRATION_PROCESSED_PATH);
                    commonUtil.moveConfigFiles(migrationFile, processedFilePath);
                }
            }
        }
        return moduleList;
    }

    /**
     * Rewrites every query in the queries XML as TRUNCATEADD from fromDate. A time-based regular
     * sync with a non-zero fromDate then pushes pending deletions, while a full sync or a zero
     * fromDate wipes all pending tables, since the truncating reload replaces the data. After
     * that, API module queries are built and the upload is triggered.
     */
    void invokeSync(long fromDate, boolean isInitialSync, long initiatePush, String importType) throws Exception {
    	modifyDataPopulationQuery(fromDate, isInitialSync);
    	if (!isInitialSync && fromDate != 0) {
            syncRegularDataUpdatedTimeBased();
        } else {
            removeAllPendingUploadRecords();
        }
        // No clear list for this run, because the pending tables were either processed or wiped
        // above.
        setClearList(null);
        // The last push time comes from the dynamic values, with the configured FromDate as a
        // fallback.
        String lastPushStr = getZReportsZRDynamicValueInfo("ZRSync", "lastInitiatePush");
        if(lastPushStr == null){
            lastPushStr = ConfigurationInterface.getConfigDetails("FromDate");
        }
        long lastPush = Long.valueOf(lastPushStr);
        HashMap apiModulesQuery = new HashMap();
        HashMap pkColumns = new HashMap();
        Map apiModules = TableModeler.getInstance().getAllAPIModules();
        Iterator<String> itr = apiModules.keySet().iterator();
        while(itr.hasNext()) {
        	String moduleName = itr.next();
        	// When an API module's underlying module does not exist, all its rows are deleted
        	// remotely (null criteria) and no query is built for it.
        	if(!zrHandler.isModuleExist((String) apiModules.get(moduleName))) {
        		// Module is not available, so its data is removed from the Analytics table
        		String emailID = getRootUserEmailID();
        		TableModeler.getInstance().checkApiCallsCount();
	        	ReportClient reportClient = ReportClientWrapper.getInstance().getReportClient();
	        	String tableuri = reportClient.getURI(emailID, configInterface.getZRDatabaseName(), moduleName);
	        	HashMap config = new HashMap();
	        	config.put("ZOHO_SKIP_SYSTEMTABLE_CHECK", "true");
	        	reportClient.deleteData(tableuri, null, config);
	        	continue;
        	}
        	// Builds the API module query for the window from lastPush to initiatePush; its
        	// primary-key column is stored under the same module name for the push.
        	SelectQuery query = apiBasedModuleManager.constructAPIQuery(moduleName, lastPush, initiatePush, true);
        	apiModulesQuery.put(moduleName, query);
        	pkColumns.put(moduleName, apiBasedModuleManager.getParamValueForApiBased(moduleName, "pkcolumn"));
        }
        // Push, then upload, then drop this run's per-module column lists.
        ZRMEUploadData.getInstance().apiModulesPush(TableModeler.getInstance().getApiModules(), importType, apiModulesQuery, pkColumns);
        ZRMEUploadData.getInstance().uploadDataToAdvancedAnalytics();
        clearModuleColumns();
    }

    /**
     * Updates the rows of the module's table that match the criteria.
     *
     * @param moduleName
     * @param columnValues
     * @param criteria
     * @throws java.lang.Exception
     */
    public static void updateData(String moduleName, HashMap columnValues, String criteria) throws Exception {
        // Resolves the table URI and counts the API call before updating. A ServerException with
        // error code 8016 is ignored, and every other one is rethrown.
        String tableURI = getTableURI(moduleName);
        HashMap config = new HashMap();
        config.put("ZOHO_SKIP_SYSTEMTABLE_CHECK", "true");
        ReportClient reportClient = DataSyncer.getInstance().reportClientWrapper.getReportClient();
        TableModeler.getInstance().checkApiCallsCount();
        try {
            reportClient.updateData(tableURI, columnValues, criteria, config);
        } catch (ServerException e) {
            if (e.getErrorCode() != 8016) {
                throw e;
            }
        }
    }

    public static String getTableURI(String moduleName) throws Exception {
        // Builds the URI from the root user's email, the configured database name and the module
        // name.
        DataSyncer.getInstance().configInterface.getConfiguredValues();
        String rootEmailID = DataSyncer.getRootUserEmailID();
        String dataBaseName = DataSyncer.getInstance().configInterface.getZRDatabaseName();
        ReportClient reportClient = DataSyncer.getInstance().reportClientWrapper.getReportClient();
        String tableURI = reportClient.getURI(rootEmailID, dataBaseName, moduleName);
        return tableURI;
    }

    /**
     * Syncing the deleted records.
     */
    void syncRegularDataUpdatedTimeBased() throws Exception {
        // At most recordsRange pending delete rows are read per module, 10000 unless the Count
        // setting is non-empty; a Count of "500" limits each module to its 500 oldest delete
        // entries.
        HashMap configData = configInterface.getConfiguredValues();
        int recordsRange = 10000;
        if (configData.get("Count") != null && !"".equalsIgnoreCase((String) configData.get("Count"))) {
            recordsRange = Integer.parseInt((String) configData.get("Count"));
        }
        HashMap deletedRecords = new HashMap();
        HashMap clearDeletedList = new HashMap();
        HashMap modules = DataModeler.getIntegModules();
        Set s = modules.entrySet();
        Iterator i = s.iterator();
        while (i.hasNext()) {
            Map.Entry map = (Map.Entry) i.next();
            String moduleName = (String) map.getKey();
            long moduleid = (Long) map.getValue();
            // Deleted Records processing.
            HashMap deletedList = getDeletedList(moduleid, recordsRange, moduleName);
            Vector deleteValues = (Vector) deletedList.get("Values");
            if (deleteValues.size() != 0) {
                deletedRecords.put(moduleName, deleteValues);
                clearDeletedList.put(moduleName, deletedList);
            }
        }
        // Remote deletion runs before the local clear, so an exception from the remote call leaves
        // the pending rows in place for the next run.
        if (deletedRecords.size() != 0) {
            invokeDeleteOperation(deletedRecords, configData, null);
            clearProcessedRecords(clearDeletedList);
        }
    }

    /**
     * Operation Time based regular sync
     */
    void modifiedDataPopulation(long initiatePush) throws Exception {
        // Record-based regular sync. For each integration module it collects the added and
        // modified record query and the pending deletions, and for API modules it builds a
        // time-window query widened by the pending static-ID records. Deletions are pushed first;
        // then the queries XML is rewritten as UPDATEADD and the upload runs.
        HashMap configData = configInterface.getConfiguredValues();
        int recordsRange = 10000;
        if (configData.get("Count") != null && !"".equalsIgnoreCase((String) configData.get("Count"))) {
            recordsRange = Integer.parseInt((String) configData.get("Count"));
        }
        HashMap modifiedRecords = new HashMap();
        HashMap deletedRecords = new HashMap();
        HashMap deletedPK2 = new HashMap();
        HashMap updatedRecords = new HashMap();
        HashMap clearModifiedList = new HashMap();
        HashMap clearDeletedList = new HashMap();
        HashMap modules = DataModeler.getIntegModules();
        Set s = modules.entrySet();
        Iterator i = s.iterator();
        ArrayList apiModules = TableModeler.getInstance().getApiModules();
        HashMap apiModulesQuery = new HashMap();
        HashMap apiPkColumns = new HashMap();
        String lastPushStr = getZReportsZRDynamicValueInfo("ZRSync", "lastInitiatePush");
        if(lastPushStr == null){
            lastPushStr = ConfigurationInterface.getConfigDetails("FromDate");
        }
        long lastPush = Long.valueOf(lastPushStr);
        // One operation time for the whole run; it selects the pending static-ID rows included now
        // and is stored so that only rows older than it are cleared afterward.
        Long operationTime = System.currentTimeMillis();
        while (i.hasNext()) {
            Map.Entry map = (Map.Entry) i.next();
            String moduleName = (String) map.getKey();
            long moduleid = (Long) map.getValue();
            // Modified Records processing.
            HashMap modifiedList = DataRecorder.getInstance().getAddedAndModifiedRecords(moduleid, moduleName);
            // API modules: the pending static-ID base-table keys are ANDed with the deleted-time
            // column being null when that column is configured. The result is ORed onto the
            // time-window criteria, so pending records outside the window are still sent.
            if (apiModules.contains(moduleName)) {
            	String baseTable  = (String) apiBasedModuleManager.getParamValueForApiBased(moduleName, "baseTable");
            	TableDefinition baseTableObj = MetaDataUtil.getTableDefinitionByName(baseTable);
        		String basePkColumnName = (String) baseTableObj.getPrimaryKey().getColumnList().get(0);
            	SelectQuery subQueryPendingStaticIDRecords = DataRecorder.getInstance().subQueryPendingStaticIDRecords(moduleid, true, operationTime);
            	Criteria c = null;
            	if (subQueryPendingStaticIDRecords != null) {
            		c  = new Criteria(new Column(baseTable, basePkColumnName),
                            new DerivedColumn(basePkColumnName, subQueryPendingStaticIDRecords), QueryConstants.IN);
            	}
            	String deletedTime = (String) apiBasedModuleManager.getParamValueForApiBased(moduleName, "criteriaDeletedTime");
            	if (deletedTime != null && !deletedTime.equals("")) {
            		Criteria deleteTimeCri = new Criteria(new Column(baseTable, zrHandler.getColumnNameByEntity(apiBasedModuleManager.getApiName(moduleName), deletedTime)),
            				null, QueryConstants.EQUAL);
            		if (c != null) {
            			c = c.and(deleteTimeCri);
            		} else {
            			c = deleteTimeCri;
            		}
            	}
                // Modules in the full-sync set are queried from the configured FromDate; all
                // others from lastPush up to initiatePush.
                SelectQuery query = apiBasedModuleManager.constructAPIQuery(moduleName, (getFullSyncModules().contains(moduleName) ? Long.valueOf(ConfigurationInterface.getConfigDetails("FromDate")) : lastPush), initiatePush, false);
                Criteria criteria = query.getCriteria();
                if (c != null) {
                	criteria = criteria.or(c);
                }
                query.setCriteria(criteria);
                apiModulesQuery.put(moduleName, query);
                apiPkColumns.put(moduleName, apiBasedModuleManager.getParamValueForApiBased(moduleName, "pkcolumn"));
            }else{
                // Non-API modules keep their static-ID subquery under STATICIDQUERY for later use
                // with the regular sync query.
                modifiedList.put("STATICIDQUERY",DataRecorder.getInstance().subQueryPendingStaticIDRecords(moduleid, false, operationTime));
            }
            // An entry is added for every module, even when its query is null, so the upload
            // branch below runs whenever there is at least one integration module.
            modifiedRecords.put(moduleName, modifiedList.get("REGULARSYNCQUERY"));
            // The operation time is kept with the modified list, so clearProcessedRecords takes
            // its static-ID branch for these entries.
            modifiedList.put("OPERATION_TIME", operationTime);
            clearModifiedList.put(moduleName, modifiedList);
            // Deleted Records processing.
            HashMap deletedList = getDeletedList(moduleid, recordsRange, moduleName);
            Vector deleteValues = (Vector) deletedList.get("Values");
            if (deleteValues.size() != 0) {
                deletedRecords.put(moduleName, deleteValues);
                clearDeletedList.put(moduleName, deletedList);
                if (deletedList.get("pkValues2") != null) {
                    deletedPK2.put(moduleName, deletedList.get("pkValues2"));
                }
            }
        }
        if (deletedRecords.size() != 0) {
            invokeDeleteOperation(deletedRecords, configData, deletedPK2);
            clearProcessedRecords(clearDeletedList);
        }
        // The query XML is rewritten with the collected queries and the clear list is stored for
        // the upload to use before ZRMEUploadData pushes API modules as UPDATEADD.
        if (modifiedRecords.size() != 0) {
            updateModifiedDataPopulationQuery(modifiedRecords, operationTime);
            setClearList(clearModifiedList);
            ZRMEUploadData.getInstance().apiModulesPush(apiModules, "UPDATEADD", apiModulesQuery, apiPkColumns);
            ZRMEUploadData.getInstance().uploadDataToAdvancedAnalytics();
            clearModuleColumns();
        } else {
            // With nothing to upload, the schedule is resumed if it is suspended, and the success
            // time and statuses are recorded directly.
            if (!zrHandler.isScheduleEnabled("ZRScheduleDataUploader_" + zrHandler.getCurrentHelpdeskID())) {
                reIinitiateSyncSchedule();
            }
            updateZReportsDynamicValueDetails("LastSuccessfullySync", "Time", commonUtil.getCurrentTime());
            setZRToolRunningStatus("Success");
            updateSyncStatus("Success");
        }
    }

    /**
     * Removing the processed records.
     *
     * @throws java.lang.Exception
     */
    void clearProcessedRecords(HashMap toBeClearedValues) throws Exception {
        // Entries from getDeletedList carry a DeleteQuery, and their pending rows are deleted by
        // its criteria. Entries from modifiedDataPopulation carry OPERATION_TIME: first the
        // module's PendingStaticIDRecords rows older than that time are deleted, then the rows
        // matching the REGULARSYNCQUERY criteria.
        if (toBeClearedValues != null && toBeClearedValues.size() != 0) {
            Set s = toBeClearedValues.entrySet();
            Iterator i = s.iterator();
            while (i.hasNext()) {
                Map.Entry map = (Map.Entry) i.next();
                String moduleName = (String) map.getKey();
                long moduleid = (Long) DataModeler.getIntegModules().get(moduleName);
                Criteria criteria = null;
                HashMap deletedValues = (HashMap) map.getValue();
                SelectQuery deleteSq = (SelectQuery) deletedValues.get("DeleteQuery");
                if (deleteSq != null) {
                    criteria = deleteSq.getCriteria();
                } else {
                    Long operationTime = (Long) deletedValues.get("OPERATION_TIME");
                    // Strictly earlier than the operation time, so static-ID rows recorded after
                    // the run began stay for the next run.
                    Criteria staticIDCri = new Criteria(new Column("PendingStaticIDRecords", "OPERATIONTIME"),
                            operationTime, QueryConstants.LESS_THAN);
                    staticIDCri = staticIDCri.and(new Criteria(new Column(
                            "PendingStaticIDRecords", "MODULEID"), moduleid, QueryConstants.EQUAL));
                    zrHandler.deleteData(staticIDCri);
                    SelectQuery deletedValuesQuery = (SelectQuery) deletedValues.get("REGULARSYNCQUERY");
                    criteria = deletedValuesQuery.getCriteria();
                }
                zrHandler.deleteData(criteria);
            }
        }
    }

    /**
     * Adding updated module columns.
     *
     * @param moduleName
     * @param columns
     */
    void addModuleColumns(String moduleName, List columns) {
        // Creates the current helpdesk's map on first use; a later call for the same module
        // replaces its column list.
        HashMap helpdeskModuleColumns = moduleColumns.get(zrHandler.getCurrentHelpdeskID());
        if (helpdeskModuleColumns == null) {
            helpdeskModuleColumns = new HashMap();
            moduleColumns.put(zrHandler.getCurrentHelpdeskID(), helpdeskModuleColumns);
        }
        helpdeskModuleColumns.put(moduleName, columns);
    }

    /**
     * Fetching the columns of the module for the current helpdesk.
     *
     * @param moduleName
     * @return
     */
    public List getModuleColumns(String moduleName) {
        // Returns the list stored by addModuleColumns during the current run; clearModuleColumns
        // drops the lists after each upload.
        HashMap helpdeskModuleColumns = moduleColumns.get(zrHandler.getCurrentHelpdeskID());
        return (List) helpdeskModuleColumns.get(moduleName);
    }

    /**
     * removing the list
     */
    public void clearModuleColumns() {
        // Removes the whole per-helpdesk map, not just one module.
        HashMap helpdeskModuleColumns = moduleColumns.get(zrHandler.getCurrentHelpdeskID());
        if (helpdeskModuleColumns != null) {
            moduleColumns.remove(zrHandler.getCurrentHelpdeskID());
        }
    }

    /**
     * Deleting the removed records from the Analytics tables.
     *
     * @param deletedRecords
     * @param zrConfigData
     * @throws java.lang.Exception
     */
    void invokeDeleteOperation(HashMap deletedRecords, HashMap zrConfigData, HashMap deletedPk2) throws Exception {
        // For each enabled module it finds the key column name used remotely and deletes the
        // listed keys in batches of 100, using one key column or, for two-column unique keys, two.
        // Single-key deletes are repeated on the related parent or sub-module tables.
        Set s = deletedRecords.entrySet();
        Iterator i = s.iterator();
        while (i.hasNext()) {
            Map.Entry map = (Map.Entry) i.next();
            String moduleName = map.getKey().toString();
            Vector deletedList = (Vector) map.getValue();
            Vector pk2Values = null;
            String[] pks = null;
            ModuleDetails module = aqb.getModuleDetails(moduleName);
            if (DataModeler.isModuleEnabled(moduleName)) {
                String pkID = null;
                // For two-column unique keys the uniqueColumns text is split on commas; pks[0] is
                // matched against the first values and pks[1] against pkValues2.
                if (module != null && deletedPk2 != null && deletedPk2.containsKey(moduleName)) {
                    pk2Values = (Vector) deletedPk2.get(moduleName);
                    pks = module.tableDetails.get(module.baseTable).otherDetails.get("uniqueColumns").toString().split(",");
                }
                if (module != null) {
                    Map<String, TableDetails> tableDetails = module.tableDetails;
                    TableDefinition basetTableObj = MetaDataUtil.getTableDefinitionByName(module.baseTable);
                    String pkColumnName = (String) basetTableObj.getPrimaryKey().getColumnList().get(0);
                    // Walks the base table's columns until one named like the table's primary key;
                    // pkID then holds that column's alias, or the last column's alias if none
                    // matches.
                    if (tableDetails.get(module.baseTable).columns != null) {
                        Iterator itr = tableDetails.get(module.baseTable).columns.values().iterator();
                        while (itr.hasNext()) {
                            ColumnDetails colObj = (ColumnDetails) itr.next();
                            String columnName = colObj.name;
                            pkID = colObj.alias;
                            if (columnName.equalsIgnoreCase(pkColumnName)) {
                                break;
                            }
                        }
                    } else {
						// Without column details the key alias comes from the pkColumn entry of
						// the table's other details.
						Map mapPKColumn = tableDetails.get(module.baseTable).otherDetails;
						pkID = (String) mapPKColumn.get("pkColumn");
                    }
                }else{
                    // Modules unknown to the query builder fall back to the configured pkcolumn of
                    // an API module; otherwise pkID stays null.
                    List apiModules = TableModeler.getInstance().getApiModules();
                    if (apiModules.contains(moduleName)) {
                    	pkID = (String) apiBasedModuleManager.getParamValueForApiBased(moduleName, "pkcolumn");
                    }
                }
                String pk = null;
                pk = "(0)";
                ReportClient reportClient = reportClientWrapper.getReportClient();
                HashMap config = new HashMap();
                config.put("ZOHO_SKIP_SYSTEMTABLE_CHECK", "true");
                if (deletedList.size() != 0) {
                    List clone = new ArrayList(deletedList);
                    int length = clone.size();
                    // Records are deleted in batches of 100
                    int iterateCount = Math.floorDiv(length, 100) + ((length % 100) == 0 ? 0 : 1);
                    for (int itr = 0; itr < iterateCount; itr++) {
                        // Each batch is taken from the front of the copy and cleared from it at
                        // the end, so the next pass sees the following 100 keys.
                        List subList = clone.subList(0, (clone.size() < 100) ? clone.size() : 100);
                        // List text [3, 7] becomes "(3, 7)", giving criteria such as "\"ID\" in
                        // (3, 7)".
                        pk = subList.toString();
                        pk = pk.replace("[", "");
                        pk = pk.replace("]", "");
                        pk = "(" + pk + ")";
                        String criteria = null;
                        if (pk2Values != null) {
                            // The second-key batch uses the same length as the first-key batch and
                            // is cleared from pkValues2 too, so both lists stay aligned by index.
                            List pk2SubList = pk2Values.subList(0, (clone.size() < 100) ? clone.size() : 100);
                            String pk2 = pk2SubList.toString();
                            pk2 = pk2.replace("[", "");
                            pk2 = pk2.replace("]", "");
                            pk2 = "(" + pk2 + ")";
                            criteria = "\"" + pks[0] + "\" in " + pk + "and \"" + pks[1] + "\" in " + pk2;
                            pk2SubList.clear();
                        } else {
                            criteria = "\"" + pkID + "\" in " + pk;
                        }
                        String emailID = getRootUserEmailID();
                        // Counts each remote call before making it.
                        TableModeler.getInstance().checkApiCallsCount();
                        String tableuri = reportClient.getURI(emailID, configInterface.getZRDatabaseName(), moduleName);
                        reportClient.deleteData(tableuri, criteria, config);
                        // Single-key deletes also run on related tables: the parent modules for
                        // API CI modules, otherwise the module's sub-modules from TableModeler.
                        if (pk2Values == null) {
                        	List moduleSubmodules = null;
                        	if (TableModeler.getInstance().getApiModules().contains(moduleName) && zrHandler.isCIModule(apiBasedModuleManager.getApiName(moduleName))) {
                        		moduleSubmodules = zrHandler.getParentModules(apiBasedModuleManager.getApiName(moduleName));
                        	} else {
                        		moduleSubmodules = TableModeler.getInstance().getZRMEModuleAndSubModules(moduleName, pkID);
                        	}
                            for (int j = 0; j < moduleSubmodules.size(); j++) {
                                String subModule = (String) moduleSubmodules.get(j);
                                TableModeler.getInstance().checkApiCallsCount();
                                tableuri = reportClient.getURI(emailID, configInterface.getZRDatabaseName(), subModule);
                                reportClient.deleteData(tableuri, criteria, config);
                            }
                        }
                        subList.clear();
                    }
                }
            }
        }
    }

    /**
     * Reads the oldest pending delete rows of one module, up to range rows sorted by
     * OPERATIONTIME, from PendingUniquePKModuleRecords for unique-key modules and
     * PendingUploadRecords otherwise. The result holds Values (first keys), ClearListTime (time of
     * the last row read, 0 when none), DeleteQuery and, for modules with unique columns,
     * pkValues2.
     */
    HashMap getDeletedList(long moduleid, int range, String moduleName) throws Exception {
        String tableName = null;
        String uniqueColumns = null;
        ModuleDetails moduleDetails = aqb.getModuleDetails(moduleName);
        if (moduleDetails != null) {
            TableDetails baseTableDetails = moduleDetails.tableDetails.get(moduleDetails.baseTable);
            uniqueColumns = baseTableDetails.otherDetails.get("uniqueColumns");
        }
        Vector pk2Values = new Vector();
        if (aqb.isUniquePKModule(moduleName)) {
            tableName = "PendingUniquePKModuleRecords";
        } else {
            tableName = "PendingUploadRecords";
        }
        Vector modules = new Vector();
        HashMap moduleValues = new HashMap();
        SelectQuery sq = new SelectQueryImpl(new Table(tableName));
        DataAccessUtil.setRangeWithSort(sq, new Range(0, range),new SortColumn(Column.getColumn(tableName, "OPERATIONTIME"), true));
        sq.addSelectColumn(new Column(tableName, "RECORDID"));
        sq.addSelectColumn(new Column(tableName, "PKCOLUMNVALUE"));
        if (uniqueColumns != null) {
            sq.addSelectColumn(new Column(tableName, "PKCOLUMNVALUE2"));
        }
        sq.addSelectColumn(new Column(tableName, "OPERATIONTIME"));
        Criteria criteria = new Criteria(Column.getColumn(tableName,
                "OPERATIONID"), ZRMEHandlerConstant.OPERATION_DELETE, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn(tableName,
                "MODULEID"), moduleid, QueryConstants.EQUAL));
        sq.setCriteria(criteria);
        DataObject daob = (DataObject) zrHandler.getDataObject(sq);
        Iterator md = daob.getRows(tableName);
        long clearListTime = 0;
        while (md.hasNext()) {
            Row row = (Row) md.next();
            modules.add(row.get("PKCOLUMNVALUE"));
            // Second keys are appended in the same row order as the first keys, which
            // invokeDeleteOperation relies on to pair them by index.
            if (uniqueColumns != null) {
                pk2Values.add(row.get("PKCOLUMNVALUE2"));
            }
            clearListTime = (Long) row.get("OPERATIONTIME");
        }
        moduleValues.put("Values", modules);
        moduleValues.put("ClearListTime", clearListTime);
        moduleValues.put("DeleteQuery", sq);
        if (uniqueColumns != null) {
            moduleValues.put("pkValues2", pk2Values);
        }
        return moduleValues;
    }

    /**
     * Stored per helpdesk; null means no records to clear after the upload.
     */
    public void setClearList(HashMap list) {
        clearList.put(zrHandler.getCurrentHelpdeskID(), list);
    }

    public HashMap getClearList() {
        return clearList.get(zrHandler.getCurrentHelpdeskID());
    }

    void setReAttemptStatus(boolean status) {
        getInstantSyncForm().setReAttemptStatus(status);
    }

    Boolean getReAttemptStatus() {
        return (getInstantSyncForm().getReAttemptStatus());
    }

    void setLogCheckerMinutes(int minutes) {
        // One value for all helpdesks.
        logCheckerMinutes = minutes;
    }

    int getLogCheckerMinutes() {
        return logCheckerMinutes;
    }

    /**
     * Data Clean up from Database
     *
     * @throws java.lang.Exception
     */
    void cleanUpRecordsInZohoReports() throws Exception {
        // Deletes remote rows older than the retention period. EveryMonth gives the retention in
        // months ("None" turns it off), and HugeDataMonthLimit applies to huge-data tables; when
        // both are set the smaller wins. EveryMonth 12 with limit 3 trims huge-data tables beyond
        // 3 months and the others beyond 12, while EveryMonth 2 with limit 3 uses 2 for both.
        HashMap moduleList = TableModeler.getInstance().getSyncTimeModuleList();
        HashMap configData = configInterface.getConfiguredValues();
        Integer retentionPolicyMonth = null;
        if (configData.get("EveryMonth") != null && !"None".equals(configData.get("EveryMonth"))) {
            retentionPolicyMonth = Integer.parseInt((String) configData.get("EveryMonth"));
        }
        Integer CleanLimit = null;
        if (configData.get("HugeDataMonthLimit") != null) {
            CleanLimit = Integer.parseInt((String) configData.get("HugeDataMonthLimit"));
        }
        String rootUserEmailID = getRootUserEmailID();
        ReportClient reportClient = reportClientWrapper.getReportClient();
        reportClient = reportClientWrapper.getReportClient();
        GregorianCalendar cal = null;
        HashMap config = new HashMap();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        config.put("ZOHO_SKIP_SYSTEMTABLE_CHECK", "true");
        if (retentionPolicyMonth != null || CleanLimit != null) {
            if (CleanLimit != null && (retentionPolicyMonth != null && (retentionPolicyMonth < CleanLimit))) {
                CleanLimit = retentionPolicyMonth;
            }
            Iterator m = moduleList.entrySet().iterator();
            while (m.hasNext()) {
                // A fresh calendar per module, because add changes it in place.
                cal = new GregorianCalendar(commonUtil.getZRTimeStamp());
                String cleanUpHistoryTime = null;
                Map.Entry mod = (Map.Entry) m.next();
                String xmlModuleName = (String) mod.getKey();
                String timeField = (String) mod.getValue();
                ModuleDetails moduleDetails = aqb.getModuleDetails(xmlModuleName);
                TableDetails baseTable = null;
                if (moduleDetails != null && moduleDetails.baseTable != null && moduleDetails.tableDetails != null) {
                    baseTable = moduleDetails.tableDetails.get(moduleDetails.baseTable);
                }
                // Huge-data tables use the limit; other modules, or huge-data tables with no
                // limit, use the retention policy; with neither, the module is skipped.
                if (baseTable != null && (baseTable.hugeDataDump != null && baseTable.hugeDataDump) && CleanLimit != null) {
                    cal.add(Calendar.MONTH, -CleanLimit);
                    cleanUpHistoryTime = (String) dateFormat.format(cal.getTime());
                } else if (retentionPolicyMonth != null) {
                    cal.add(Calendar.MONTH, -retentionPolicyMonth);
                    cleanUpHistoryTime = (String) dateFormat.format(cal.getTime());
                }
                if (cleanUpHistoryTime != null) {
                    // Criteria compares the module's time field with the cutoff formatted
                    // yyyy-MM-dd HH:mm:ss, deleting rows at or before it.
                    String criteria = "\"" + timeField + "\"<='" + cleanUpHistoryTime + "'";
                    TableModeler.getInstance().checkApiCallsCount();
                    String requestTableUri = reportClient.getURI(rootUserEmailID, configInterface.getZRDatabaseName(), xmlModuleName);
                    reportClient.deleteData(requestTableUri, criteria, config);
                }
            }
            // API modules use only the retention policy, on the column named by
            // criteriaCreatedTime mapped to its display name.
            ArrayList apiModules = TableModeler.getInstance().getApiModules();
            Iterator itr = apiModules.iterator();
            while(itr.hasNext()) {
            	cal = new GregorianCalendar(commonUtil.getZRTimeStamp());
            	String moduleName = (String) itr.next();
            	String columnApiName = (String) apiBasedModuleManager.getParamValueForApiBased(moduleName, "criteriaCreatedTime");
            	String timeField = zrHandler.getDisplayName(columnApiName, apiBasedModuleManager.getApiName(moduleName));
                if (retentionPolicyMonth != null) {
                    cal.add(Calendar.MONTH, -retentionPolicyMonth);
                    String cleanUpHistoryTime = (String) dateFormat.format(cal.getTime());
                    String criteria = "\"" + timeField + "\"<='" + cleanUpHistoryTime + "'";
                    TableModeler.getInstance().checkApiCallsCount();
                    String requestTableUri = reportClient.getURI(rootUserEmailID, configInterface.getZRDatabaseName(), moduleName);
                    reportClient.deleteData(requestTableUri, criteria, config);
                }
            }
        }
    }

    String getUploadStatus() throws Exception {
        // A status other than Failed or Running becomes Scheduled when an EveryDay setting exists
        // and Not Scheduled otherwise. A stored Failed sync status then overrides it unless the
        // status is Success or Running, and the result is saved as the new tool status.
        String scheduleTime = ConfigurationInterface.getConfigDetails("EveryDay");
        String currentZrToolStatus = (String) zrToolStatus.get(zrHandler.getCurrentHelpdeskID());
        if (currentZrToolStatus != "Failed" && currentZrToolStatus != "Running" && !(scheduleTime == null)) {
            currentZrToolStatus = "Scheduled";
        } else if (currentZrToolStatus != "Failed" && currentZrToolStatus != "Running" && scheduleTime == null) {
            currentZrToolStatus = "Not Scheduled";
        }
        if ("Failed".equalsIgnoreCase(getLastSyncStatus()) && currentZrToolStatus != "Success" && currentZrToolStatus != "Running") {
            currentZrToolStatus = "Failed";
        }
        zrToolStatus.put(zrHandler.getCurrentHelpdeskID(), currentZrToolStatus);
        return currentZrToolStatus;
    }

    /**
     * Stores the status for the current helpdesk only.
     */
    void setZRToolRunningStatus(String status) throws Exception {
        zrToolStatus.put(zrHandler.getCurrentHelpdeskID(), status);
    }

    int getZRInstantSyncDate() throws Exception {
        return getInstantSyncForm().getZrUploadingDate();
    }

    /**
     * Reads through getZRInstantSyncCount, so a day change resets the count to 0 before it is
     * incremented.
     */
    void incrementSyncCount(int date) throws Exception {
        int count = getZRInstantSyncCount();
        count++;
        getInstantSyncForm().setInstantSyncDetails(count, date);
    }

    /**
     * Returns the instant sync count of the current day, resetting it when the day has changed.
     *
     * @return
     * @throws java.lang.Exception
     */
    int getZRInstantSyncCount() throws Exception {
        // Compares today's day of month with the stored one; stored 14 and today 15 resets the
        // count to 0 with date 15.
        GregorianCalendar cal = new GregorianCalendar(commonUtil.getZRTimeStamp());
        int currentDate = cal.get(Calendar.DATE);
        int instantSync = getZRInstantSyncDate();
        if (currentDate != instantSync) {
            setZRInstantSyncCount(0, currentDate);
        }
        return getInstantSyncForm().getZrUploadingCount();
    }

    void setZRInstantSyncCount(int count, int date) throws Exception {
        getInstantSyncForm().setInstantSyncDetails(count, date);
    }

    /**
     * True while fewer than 7 syncs have been counted today; at 7 or more it returns false.
     */
    boolean isInstantSyncCountLimitReached() throws Exception {
        GregorianCalendar cal = new GregorianCalendar(commonUtil.getZRTimeStamp());
        int currentDateOfMonth = cal.get(Calendar.DAY_OF_MONTH);
        int count = getZRInstantSyncCount();
        if (count < 7) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Get a value from ZRDynamicValuesInfo
     *
     * @return
     */
    String getZReportsZRDynamicValueInfo(String category, String paramname) throws Exception {
        // Matches category and parameter name with LIKE in the cached rows, and returns null when
        // no row matches.
        DataObject daob = getZRDynamicValuesDO();
        Criteria criteria = new Criteria(Column.getColumn("ZRDynamicValuesInfo", "CATEGORY"), category, QueryConstants.LIKE);
        criteria = criteria.and(new Criteria(Column.getColumn("ZRDynamicValuesInfo", "PARAM_NAME"), paramname, QueryConstants.LIKE));
        Row record = daob.getRow("ZRDynamicValuesInfo", criteria);
        if (record == null) {
            return null;
        }
        String value = (String) record.get("PARAM_VALUE");
        return value;
    }

    HashMap getZRDynamicValues() throws Exception {
        // Time values are stored as epoch milliseconds and returned formatted with the current
        // user's personalized time format; all other values are returned as stored.
        HashMap dynamicValue = new HashMap();
        DataObject daob = getZRDynamicValuesDO();
        Iterator zr = daob.getRows("ZRDynamicValuesInfo");
        while (zr.hasNext()) {
            Row row = (Row) zr.next();
            if (row.get("PARAM_VALUE") != null && "Time".equalsIgnoreCase((String) row.get("PARAM_NAME"))) {
                long syncTime = Long.parseLong((String) row.get("PARAM_VALUE"));
                dynamicValue.put(row.get("PARAM_NAME"), commonUtil.getLongDateToString(syncTime, zrHandler.getUserPersonalizedTimeFormat(zrHandler.getUserId())));
            } else {
                dynamicValue.put(row.get("PARAM_NAME"), row.get("PARAM_VALUE"));
            }
        }
        return dynamicValue;
    }

    DataObject getZRDynamicValuesDO() throws Exception {
        List tableNames = new ArrayList();
        tableNames.add("ZRDynamicValuesInfo");
        // Served from the cache when present; on a miss all rows are loaded and cached under
        // ZRDYNAMICVALUESINFO with the table name list.
        DataObject daob = (DataObject) CacheManager.getCacheRepository().getFromCache(ZRDYNAMICVALUESINFO, tableNames, true);
        if (daob == null) {
            SelectQuery sq = new SelectQueryImpl(new Table("ZRDynamicValuesInfo"));
            sq.addSelectColumn(new Column("ZRDynamicValuesInfo", "*"));
            zrHandler = ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL();
            daob = (DataObject) zrHandler.getDataObject(sq);
            CacheManager.getCacheRepository().addToCache(ZRDYNAMICVALUESINFO, daob, tableNames);
        }
        return daob;
    }

    /**
     * Checking regular sync enabled,if it is not initiated for past two days
     * then don't do schedule or instant sync.
     *
     * @return
     */
    boolean isRegualarSyncEnabled() {
        // False without a configured DBID and true when no successful sync is recorded. Otherwise
        // it is true only if the last success is within 48 hours, which also resets the
        // notification flag; last success 50 hours ago returns false. In that case, once per
        // helpdesk, a background thread wipes the pending records and stops all uploads with a
        // notification.
        try {
            if (ConfigurationInterface.getConfigDetails("DBID") == null) {
                return false;
            }
            String lastSyncTime = getZReportsZRDynamicValueInfo("LastSuccessfullySync", "Time");
            if (lastSyncTime == null) {
                return true;
            } else {
                GregorianCalendar cal = new GregorianCalendar(commonUtil.getZRTimeStamp());
                cal.setTimeInMillis(Long.valueOf(lastSyncTime));
                cal.add(Calendar.HOUR_OF_DAY, 48);
                if ((cal.getTimeInMillis() >= (System.currentTimeMillis()))) {
                    isNotificationSent.put(zrHandler.getCurrentHelpdeskID(), Boolean.FALSE);
                    return true;
                } else {
                    Long helpdeskID = zrHandler.getCurrentHelpdeskID();
                    if (Boolean.TRUE != isNotificationSent.get(helpdeskID)) {
                        // putIfAbsent returns null only to the first caller, so concurrent calls
                        // start at most one thread per helpdesk.
                        final Boolean alreadyInitiated = isThreadInitiated.putIfAbsent(helpdeskID, Boolean.TRUE);
                        if (alreadyInitiated == null) {
                            
                            new Thread(() -> {
								try {
									
									// Runs first in the new thread, with the helpdesk ID captured
									// from the caller.
									zrHandler.loadMDHDetails(helpdeskID);
									removeAllPendingUploadRecords();
									// Send a mail and update UI about the stopping of whole process to avoid multiple synchronizations of Reports
						            String message = zrHandler.getResourceBuldleString("sdp.admin.zreports.syncfailed.continuously.notification.message",
						                    new Object[]{ZRMEHandlerConstant.report_server_product_name});
						            String errorMessage = "Zoho Analytics periodic data synchronization is getting failed in past 96 hours continuously, hence the whole Zoho Analytics synchronization process is suspended";
						            // true suspends the upload and cleanup schedules and marks
						            // initial sync false.
						            stopUploadActivities(Boolean.TRUE, message, errorMessage);
						            isNotificationSent.put(helpdeskID, Boolean.TRUE);
								} catch(Exception e1) {
									ZRLogger.log(Level.INFO, 
				            				"Failed to revert the pendingUploadrecords data after 96 hours continuous failed", e1);
								} finally {
									// The flag is cleared even on failure, so a later call can
									// start the thread again while the notification flag is still
									// unset.
									isThreadInitiated.remove(helpdeskID);
								}
							}).start();
                        }
                    }
                }
            }
        } catch (Exception e) {
            ZRLogger.log(Level.INFO,
                    "Exception while Fetching Regular sync status for Data Recording ", e);

            return false;
        }
        return false;
    }

    /**
     * This method updates the sync status and error message, suspends the
     * schedules when needed, adds an audit log and sends a mail
     *
     * @param isStopAllProcess
     * @param message
     * @param errorMessage
     * @throws Exception
     */
    void stopUploadActivities(boolean isStopAllProcess, String message, String errorMessage) throws Exception {
        // Same as the full overload without an error code or case.
        stopUploadActivities(isStopAllProcess, message, errorMessage, null, null);
    }

    /**
     * This method updates the sync status and error message, suspends the
     * schedules when needed, adds an audit log and sends a mail
     *
     * @param isStopAllProcess
     * @param message
     * @param errorMessage
     * @param errorCode
     * @param errorCase
     * @throws Exception
     */
    void stopUploadActivities(boolean isStopAllProcess, String message, String errorMessage, String errorCode, String errorCase) throws Exception {
        // With isStopAllProcess both schedules are suspended, initial sync is marked false and the
        // mail names the initial data sync; otherwise it names the schedule sync. Either way the
        // tool and sync status become Failed, an audit log entry is added and a mail is sent.
        stopSchedule(isStopAllProcess);
        setZRToolRunningStatus("Failed");
        String keyErrorCode = zrHandler.getResourceBuldleString("sdp.admin.zreports.errordescription");
        String keyErrorCase = zrHandler.getResourceBuldleString("sdp.admin.zreports.initialdatasync");
        String errorCodewithErrorcase = null;
        String keyerrorCodewithErrorcase = null;
        // Error code and case are added only when both are given, as plain text for the audit
        // entry and as localized text for the mail.
        if (errorCode != null && errorCase != null) {
            errorCodewithErrorcase = ("Error Code : " + errorCode + ", Error Description :" + errorCase);
            keyerrorCodewithErrorcase = (keyErrorCode + " " + errorCode + ", " + keyErrorCase + " " + errorCase);

        }
        String uiErrorMessage = message;
        String reportFailureMsg = "sdp.admin.zreports.data.sync.failed";
        // ZROP mode uses a different resource key for the failure subject.
        if (configInterface.isZROP()) {
            reportFailureMsg = "sdp.admin.mereports.data.sync.failed";
        }
        String msgParameter = zrHandler.getResourceBuldleString("sdp.admin.zreports.initialdatasync");
        String subject = zrHandler.getResourceBuldleString(reportFailureMsg,
                new Object[]{zrHandler.getResourceBuldleString("sdp.admin.zreports.initialdatasync")});
        String operation = "Initial Data Sync";
        if (!isStopAllProcess) {
            operation = "Regular Data Sync";
            msgParameter = zrHandler.getResourceBuldleString("sdp.admin.zreports.schedule.sync");
            subject = zrHandler.getResourceBuldleString(reportFailureMsg,
                    new Object[]{zrHandler.getResourceBuldleString("sdp.admin.zreports.schedule.sync")});
        }
        // The UI error shows the message before the support address is appended to it.
        updateSyncStatus("Failed", uiErrorMessage);
        if (isStopAllProcess) {
            updateInitialSyncStatus("false");
        }
        zrHandler.populateAuditLog("ZAnalytics", "ZAnalytics_Integ", errorMessage, 1, 4);
        // The mail body is the message, two line breaks, the support address and then the
        // localized error code text when present.
        message = message + "<br><br>" + zrHandler.getResourceBuldleString("sdp.admin.zreports.support.emailid");
        if (errorCodewithErrorcase != null) {
            errorMessage = errorMessage + " " + errorCodewithErrorcase;
            keyerrorCodewithErrorcase = message + " " + keyerrorCodewithErrorcase;
        } else {
            keyerrorCodewithErrorcase = message;
        }
        commonUtil.sendZRMailNotification(subject, keyerrorCodewithErrorcase);
    }

    /**
     * This method is used to remove all pending table records.
     *
     * @throws Exception
     */
    void removeAllPendingUploadRecords() throws Exception {
    	// Clear the pending upload records
        Criteria criteria = new Criteria(Column.getColumn("PendingUploadRecords", "MODULEID"), null, QueryConstants.NOT_EQUAL);
        // A not-null test on a column that every row fills matches all rows, so each of the four
        // pending tables is emptied.
        DataAccessUtil.getInstance().delete(criteria);
        
        // clear the pending Unique module records 
        Criteria c = new Criteria(Column.getColumn("PendingUniquePKModuleRecords","MODULEID"), null, QueryConstants.NOT_EQUAL);
        DataAccessUtil.getInstance().delete(c);
        
        // Removing all the entries in pending StaticData records
        Criteria criteria1 = new Criteria(Column.getColumn("PendingStaticDataRecords","ID"), null, QueryConstants.NOT_EQUAL);
        DataAccessUtil.getInstance().delete(criteria1); 
        
        // Removing all the entries in pending staticIDRecords
        Criteria staticIDCri = new Criteria(new Column("PendingStaticIDRecords", "ID"), null, QueryConstants.NOT_EQUAL);
        zrHandler.deleteData(staticIDCri);
    }

    /**
     * Suspends the upload and cleanup schedules when the flag is set.
     *
     * @param isStopRegularSync
     * @throws Exception
     */
    void stopSchedule(boolean isStopRegularSync) throws Exception {
        // Suspends both the upload and cleanup templates only when the flag is true; false does
        // nothing.
        if (isStopRegularSync) {
            zrHandler.suspendTask("ZRScheduleDataUploaderTemplate");
            zrHandler.suspendTask("ZRCleanUpScheduleTemplate");
        }
    }

    void setUploadType(String type) {
        getInstantSyncForm().setUploadType(type);
    }

    String getUploadType() {
        return (getInstantSyncForm().getUploadType());
    }

    void scheduleZRDataPopulation(long fromDate) throws Exception {
        // Forces an immediate run of the uploader task in the CommonActivities engine, passing the
        // current helpdesk and, only when fromDate is non-zero, From_Date.
        DataObject ws = null;
        HashMap options = new HashMap();
        if (fromDate != 0) {
            options.put("From_Date", fromDate);
        }
        options.put("Current_Helpdesk", zrHandler.getCurrentHelpdeskID());
        ResourcesUtil rUtil = ResourcesUtil.getInstance();
        Scheduler sc = (Scheduler) rUtil.getTaskEngine("CommonActivities");
        sc.forceExecuteTask(rUtil.getTaskClassName("ZRScheduleDataUploaderTemplate"), 10L, null, null, new Integer(-1), options, "CommonActivities");
    }

    /**
     * Clears all the values in ZRDynamicValuesInfo.
     *
     * @throws java.lang.Exception
     */
    public void resetStateDetails() throws Exception {
        // Sets PARAM_VALUE to null on every row loaded from the table, with no helpdesk filter,
        // and writes them back in one update.
        SelectQuery sq = new SelectQueryImpl(new Table("ZRDynamicValuesInfo"));
        sq.addSelectColumn(new Column("ZRDynamicValuesInfo", "*"));
        DataObject daob = (DataObject) zrHandler.getDataObject(sq);
        java.util.Iterator zr = daob.getRows("ZRDynamicValuesInfo");
        while (zr.hasNext()) {
            Row row = (Row) zr.next();
            row.set("PARAM_VALUE", null);
            daob.updateRow(row);
        }
        zrHandler.updateDataObject(daob);
    }

    public void updateZReportsDynamicValueDetails(String category, String paramname, String paramvalue) throws Exception {
        // Updates the single value matching category, parameter name and current helpdesk; the
        // string "-1" is stored as null.
        UpdateQuery sq = new UpdateQueryImpl("ZRDynamicValuesInfo");
        Criteria criteria = new Criteria(Column.getColumn("ZRDynamicValuesInfo", "CATEGORY"), category, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("ZRDynamicValuesInfo", "PARAM_NAME"), paramname, QueryConstants.EQUAL));
        criteria = criteria.and(new Criteria(Column.getColumn("ZRDynamicValuesInfo", "HELPDESKID"), zrHandler.getCurrentHelpdeskID(), QueryConstants.EQUAL));
        sq.setCriteria(criteria);
        if ("-1".equalsIgnoreCase(paramvalue)) {
            paramvalue = null;
        }
        sq.setUpdateColumn("PARAM_VALUE", paramvalue);
        zrHandler.executeUpdateQuery(sq);
    }

    void enableSchedule(String type, String time) throws Exception {
        // "Repeat" schedules every time hours from now, and "At" schedules daily at hour time; any
        // other type, or a null time, stops the schedule.
        Date startTime = null;
        Long time_period = Long.valueOf(0);
        String startDateStr = null;
        Boolean resumeTask = false;
        GregorianCalendar cal = new GregorianCalendar(commonUtil.getZRTimeStamp());
        String timeUnit = "Hours";
        if ("Repeat".equalsIgnoreCase(type) && time != null) {
            time_period = Long.parseLong(time);
            resumeTask = true;
        } else if ("At".equalsIgnoreCase(type) && time != null) {
            int scheduleHour = Integer.parseInt(time);
            // With "At" and the current time 10:30, an hour of "14" is not before 10, so the start
            // moves back one day to 14:00 of the day before; "8" starts at 08:00 today. Either way
            // the period is 24 hours.
            if (scheduleHour >= cal.get(Calendar.HOUR_OF_DAY)) {
                cal.add(Calendar.DAY_OF_WEEK, -1);
            }
            cal.set(Calendar.HOUR_OF_DAY, scheduleHour);
            cal.set(Calendar.MINUTE, 00);
            cal.set(Calendar.SECOND, 00);
            startTime = cal.getTime();
            resumeTask = true;
            time_period = 24L;
        }
        if (resumeTask) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            startDateStr = sdf.format(cal.getTime());
            saveScheduleUpload(startDateStr, time_period, timeUnit);
        } else {
            stopScheduleUpload();
        }
    }

    /**
     * Rewrites every Query element in the queries XML for a regular upload. Each one gets import
     * type UPDATEADD, refreshed HTML fields and, as text, the regular sync query built from the
     * module ID, that module's record query (null when absent from records) and the operation
     * time. Any query build failure stops the rewrite before the file is written.
     */
    public void updateModifiedDataPopulationQuery(HashMap records, Long operationTime) throws Exception {
        String fileName = zrHandler.getESMDir(serverDir + ZRMEHandlerConstant.ZREPORTS, ZRMEHandlerConstant.DATABASE_SQL_QUERIES_XML_PATH);
        Document doc = commonUtil.getAsXMLDoc(fileName);
        NodeList nodeList = doc.getElementsByTagName("Query");
        for (int i = 0; i < nodeList.getLength(); i++) {
            String moduleName = nodeList.item(i).getAttributes().getNamedItem("tablename").getNodeValue();
            nodeList.item(i).getAttributes().getNamedItem("importtype").setNodeValue("UPDATEADD");
            nodeList.item(i).getAttributes().getNamedItem("htmlField").setNodeValue(aqb.getHtmlFields(moduleName));
            SelectQuery pkListQuery = null;
            if (records.get(moduleName) != null) {
                pkListQuery = (SelectQuery) records.get(moduleName);
            }
            String query = null;
            try {
                query = TableModeler.getInstance().getRegularSyncQuery(moduleName, Long.parseLong(nodeList.item(i).getAttributes().getNamedItem("id").getNodeValue()), pkListQuery, operationTime);
            } catch (Exception e) {
                ZRLogger.log(Level.INFO,"Exception in query construction moduleName :{0}" + moduleName);
                throw e;
            }
            nodeList.item(i).setTextContent(query);
        }
        commonUtil.WriteIntoXMLFile(doc, fileName);
    }

    /**
     * Rewrites every Query element as TRUNCATEADD with refreshed HTML fields and the sync query
     * from fromDate. The file is written only after all modules succeed.
     */
    public void modifyDataPopulationQuery(long fromDate, boolean isInitialSync) throws Exception {
        String fileName = zrHandler.getESMDir(serverDir + ZRMEHandlerConstant.ZREPORTS, ZRMEHandlerConstant.DATABASE_SQL_QUERIES_XML_PATH);
        Document doc = commonUtil.getAsXMLDoc(fileName);
        NodeList nodeList = doc.getElementsByTagName("Query");
        for (int i = 0; i < nodeList.getLength(); i++) {
            nodeList.item(i).getAttributes().getNamedItem("importtype").setNodeValue("TRUNCATEADD");
            String moduleName = nodeList.item(i).getAttributes().getNamedItem("tablename").getNodeValue();
            nodeList.item(i).getAttributes().getNamedItem("htmlField").setNodeValue(aqb.getHtmlFields(moduleName));
            String query = null;
            try {
                query = TableModeler.getInstance().getSyncQuery(moduleName, fromDate, isInitialSync, false);
            } catch (Exception e) {
                ZRLogger.log(Level.INFO,"Exception in query construction moduleName :{0}" + moduleName);
                throw e;
            }
            nodeList.item(i).setTextContent(query);
        }
        commonUtil.WriteIntoXMLFile(doc, fileName);
    }

    /**
     * The queries file is restored from the reference copy when it is missing, cannot be parsed,
     * or has no Queries element. Then a Query element is appended for each integration module not
     * already listed, matching names without regard to case. Matching columns come from
     * uniqueColumns when set, otherwise from pkColumn.
     */
    public void updateInDatabaseQueriesXML(String fileName) throws Exception {
        File referenceFilename = new File(zrHandler.getESMDir(serverDir + ZRMEHandlerConstant.ZREPORTS, ZRMEHandlerConstant.DATABASE_SQL_QUERIES_XML_REFERENCE_PATH));
        File databaseQueriesXMl = new File(fileName);
        if (!databaseQueriesXMl.exists()) {
            FileUtils.copyFile(referenceFilename, databaseQueriesXMl);
        }
        Document doc = null;
        try {
            doc = commonUtil.getAsXMLDoc(fileName);
        } catch (SAXParseException sax) {
            FileUtils.copyFile(referenceFilename, databaseQueriesXMl);
            doc = commonUtil.getAsXMLDoc(fileName);
        }
        Node queries = doc.getElementsByTagName("Queries").item(0);
        if (queries == null) {
            FileUtils.copyFile(referenceFilename, databaseQueriesXMl);
            doc = commonUtil.getAsXMLDoc(fileName);
            queries = doc.getElementsByTagName("Queries").item(0);
        }
        HashMap modules = DataModeler.getIntegModules();
        Iterator modulesIterator = modules.keySet().iterator();
        String databaseName = configInterface.getZRDatabaseName();
        while (modulesIterator.hasNext()) {
            String moduleName = (String) modulesIterator.next();
            Long moduleID = (Long) modules.get(moduleName);
            ModuleDetails moduleObj = aqb.getModuleDetails(moduleName);
            Map mapPKColumn = moduleObj.tableDetails.get(moduleObj.baseTable).otherDetails;
            String matchcols;
			if (mapPKColumn.get("uniqueColumns") != null) {
				matchcols = (String) mapPKColumn.get("uniqueColumns");
			} else {
				matchcols = (String) mapPKColumn.get("pkColumn");
			}
            NodeList nodeList = doc.getElementsByTagName("Query");
            boolean isAvailable = Boolean.FALSE;
            for (int i = 0; i < nodeList.getLength(); i++) {
                String xmlModuleName = nodeList.item(i).getAttributes().getNamedItem("tablename").getNodeValue();
                if (xmlModuleName.equalsIgnoreCase(moduleName)) {
                    isAvailable = Boolean.TRUE;
                    break;
                }
            }
            // Modules without an ID are not added; the file is written after each module, whether
            // or not it changed.
            if (!isAvailable && moduleID != null) {
                Element query = doc.createElement("Query");
                query.setAttribute("dbname", databaseName);
                query.setAttribute("id", moduleID.toString());
                query.setAttribute("importtype", "TRUNCATEADD");
                query.setAttribute("htmlField", aqb.getHtmlFields(moduleName));
                query.setAttribute("matchingcols", matchcols);
                query.setAttribute("selectcols", "");
                query.setAttribute("skiptop", "");
                query.setAttribute("tablename", moduleName);
                queries.appendChild(query);
            }
            commonUtil.WriteIntoXMLFile(doc, fileName);
        }
    }

    public void updateDatabaseNameInQueryFile(String databaseName) throws Exception {
        // An unparsable file is rebuilt from the reference and the module list before it is read
        // again; then every Query element gets the database name.
        String fileName = zrHandler.getESMDir(serverDir + ZRMEHandlerConstant.ZREPORTS, ZRMEHandlerConstant.DATABASE_SQL_QUERIES_XML_PATH);
        Document doc = null;
        try {
            doc = commonUtil.getAsXMLDoc(fileName);
        } catch (SAXParseException sax) {
            updateInDatabaseQueriesXML(fileName);
            doc = commonUtil.getAsXMLDoc(fileName);
        }
        NodeList nodeList = doc.getElementsByTagName("Query");
        for (int i = 0; i < nodeList.getLength(); i++) {
            nodeList.item(i).getAttributes().getNamedItem("dbname").setNodeValue(databaseName);
        }
        commonUtil.WriteIntoXMLFile(doc, fileName);
    }

    String getNextUploadTime() throws Exception {
        // Next run time of this helpdesk's uploader task.
        return (zrHandler.getNextScheduleTime("ZRScheduleDataUploader_" + zrHandler.getCurrentHelpdeskID()));
    }

    void updateLastSuccSynctime(String time) throws Exception {
        updateZReportsDynamicValueDetails("LastSuccessfullySync", "Time", time);
    }

    static String getRootUserEmailID() throws Exception {
        // Root user's email is the EmailID value of the configuration; it is used for every table
        // URI.
        HashMap configData = getInstance().configInterface.getConfiguredValues();
        String rootUserEmailID = (String) configData.get("EmailID");
        return rootUserEmailID;
    }

    /**
     * To know about the initial modeling status.
     *
     * @return
     * @throws Exception
     */
    public boolean isInitialModelingDone() throws Exception {
        // Only an explicit "false", in any case, means not done; a missing value counts as done.
        if ("false".equalsIgnoreCase(ConfigurationInterface.getConfigDetails("InitialSync"))) {
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    public void updateSyncStatus(String status) throws Exception {
        updateSyncStatus(status, null);
    }

    public void updateSyncStatus(String status, String message) throws Exception {
        // SyncError is overwritten on every call, so a status without a message clears the
        // previous error.
        updateZReportsDynamicValueDetails("ZRSync", "SyncStatus", status);
        updateZReportsDynamicValueDetails("ZRSync", "SyncError", message);
    }

    String getLastSyncStatus() throws Exception {
        return getZReportsZRDynamicValueInfo("ZRSync", "SyncStatus");
    }

    /**
     * To know whether the initial sync is successful or not.
     *
     * @return
     * @throws Exception
     */
    boolean getInitialSyncstatus() throws Exception {
        // Only an explicit "false" returns false; a missing row counts as successful.
        if ("false".equalsIgnoreCase(getZReportsZRDynamicValueInfo("ZRInitialSync", "Status"))) {
            return false;
        }
        return true;
    }

    /**
     * Updates the initial sync status.
     *
     * @throws Exception
     */
    void updateInitialSyncStatus(String status) throws Exception {
        // Stored under category ZRInitialSync, parameter Status, for the current helpdesk.
        updateZReportsDynamicValueDetails("ZRInitialSync", "Status", status);
    }
}
