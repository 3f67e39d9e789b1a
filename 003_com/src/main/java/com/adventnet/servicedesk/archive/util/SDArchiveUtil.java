/*
 * Archives and deletes service desk requests in scheduled runs, driven by global configuration and
 * by an XML description of archive tables. runWorkOrderArchive is the entry point: after a
 * migration gate it pages through requests chosen by configured rules and drops those excluded by
 * To/CC recipient rules in handleToCcException. It deletes requests through the entity API, and
 * archives the rest segment by segment, each segment in one transaction through
 * archiveAndRemoveData. That method copies rows into archive tables per the XML, writes
 * notification and history content to files, adjusts CMDB counts and request links, then deletes
 * the active rows and content attachments. Helpers read instance fields that runWorkOrderArchive
 * sets first (table list, exception rules, parsed XML, current segment), and a shared start time
 * caps each run's total duration in whole hours.
 */
package com.adventnet.servicedesk.archive.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.DeleteUtil;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.workorder.RequestUDFUtil;
import com.calvodex.sdpod.v3api.workflow.signal.SignalProcessor;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldConstants;
import com.calvodex.servicedesk.lucene.util.LuceneIndexUtil;
import com.calvodex.servicedesk.utils.HdCMDBUtil;
import com.calvodex.servicedesk.utils.SDQueryExecutor;
import com.calvodex.servicedesk.utils.SDTxHandler;
import com.calvodex.servicedesk.utils.WorkOrderToCIUtil;
import com.calvodex.servicedesk.v3api.utils.AttachmentAPIUtil;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;
import com.calvodex.zrmeinteg.framework.ZRMEFrameWorkHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilder;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.RegExUtils;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.select.Elements;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * One shared instance holds both the settings read at creation and the working state of the
 * current run; the public helpers read that state, so calling them outside runWorkOrderArchive
 * needs the same fields prepared first.
 */
public class SDArchiveUtil {

    /**
     * Created on the first getInstance call and then reused, so segment size, time limit and
     * folder paths keep the values read at that first call for the life of the process.
     */
    public static SDArchiveUtil sdArchiveUtilObj = null;
    public Logger logger = Logger.getLogger(SDArchiveUtil.class.getName());
    /**
     * Number of request ids put in one archive transaction, and also the chunk size for the
     * per-table id lists in moveDataToArchiveTables; 100 unless the ARCHIVE_MAX_COUNT setting
     * holds a positive integer.
     */
    int segmentationMaxCount = 100;
    /**
     * Whole hours a run may take before its paging loops stop; 5 by default, reset to 5 for
     * configured values above 12, and a negative value turns the time check off because every loop
     * tests archiveTimeLimitHrs >= 0 first.
     */
    int archiveTimeLimitHrs = 5;
    /**
     * To/CC exception rules of the current phase, reloaded before deletion and again before
     * archiving; handleToCcException calls isEmpty on it, so it has to be loaded before that
     * method runs.
     */
    private DataObject emailFilterDataObj = null;
	private String baseDirForDesc = null;
	private String baseDirForReso = null;
    /**
     * Notification HTML files are written below this folder by moveNotificationToFile, one
     * subfolder per id range from getDescFolder; it and the two folder fields above are set only
     * in getInstance.
     */
    private String baseDirForNotification = null;
    private String baseDirForConversation = null;
    private String baseDirForAttachment = null;

    /**
     * Trimmed names of every table in the metadata, rebuilt at the start of each
     * runWorkOrderArchive; getIdArrayForCriteria returns null for an XML criteria whose table is
     * not in this list, which makes callers skip that table.
     */
    private ArrayList tablesList = new ArrayList();
    /**
     * Parsed archive XML, loaded once before the archive loop and read by archiveAndRemoveData for
     * every segment.
     */
    Document xmlDocument;
    /**
     * Current segment of request ids; kept in a field because it is reassigned on every pass and
     * the anonymous transaction class in runWorkOrderArchive can only capture effectively final
     * locals.
     */
    Long[] subArray;

    private static final String COMMA = ",";
    private static final String DOT = ".";

    /**
     * Maps each archive image table to the module name written into MediaDetails.MODULE for its
     * images; moveDataToArchiveTables runs the image step only for targets that are keys here, and
     * updateImageDetails reads the name again.
     */
    private static Map<String, String> imageTableEntityMap = new HashMap<String, String>();
    /**
     * Number of ids grouped into one folder by getDescFolder.
     */
    private static final int WO_GROUP_COUNT = 1000;

    static{
        imageTableEntityMap.put("Arc_WorkOrderImages", "archive_request");
        imageTableEntityMap.put("Arc_NotesImages", "archive_note");
        imageTableEntityMap.put("Arc_TaskImages", "archive_task");
        imageTableEntityMap.put("Arc_ChargesImages", "archive_worklog");
        imageTableEntityMap.put("Arc_CommentImages", "archive_task_comment");
        imageTableEntityMap.put("Arc_NotificationImages", "archive_notification");

    }

    /**
     * Private, so instances come only from getInstance, which also loads the settings.
     */
    private SDArchiveUtil() throws Exception{
           	
    }

    /**
     * Creates the instance on first use, reads the segment size and time limit from configuration
     * and derives the archive folders from the data manager's root directory; any later call
     * returns the same object without rereading configuration, so changed settings are not seen
     * until the instance is rebuilt.
     */
    public static SDArchiveUtil getInstance() throws Exception {
        if (sdArchiveUtilObj == null) {
            sdArchiveUtilObj = new SDArchiveUtil();
            sdArchiveUtilObj.setSegmentationMaxCount();
            sdArchiveUtilObj.setArchiveTimeLimit();
            String rootDir = SDDataManager.getInstance().getRootDir() + "archive";
            sdArchiveUtilObj.baseDirForAttachment = rootDir + File.separator + "fileAttachments";
            sdArchiveUtilObj.baseDirForDesc = rootDir + File.separator + "arcDescription";
            sdArchiveUtilObj.baseDirForReso = rootDir + File.separator + "arcResolution";
            sdArchiveUtilObj.baseDirForNotification = rootDir + File.separator + "arcNotification";
           
        }
        return sdArchiveUtilObj;
    }

    /**
     * Reads SDARCHIVE / ARCHIVE_MAX_COUNT from GlobalConfig with a direct lookup. Only a positive
     * integer replaces the default: "250" gives 250, while "0" or "-5" keep 100, and a non-numeric
     * value throws inside the try, is logged, and also keeps 100.
     */
    private void setSegmentationMaxCount() throws Exception {
        try {
            Criteria c = new Criteria(new Column("GlobalConfig", "CATEGORY"), "SDARCHIVE", 0);
            Criteria c1 = new Criteria(new Column("GlobalConfig", "PARAMETER"), "ARCHIVE_MAX_COUNT", 0);
            c = c.and(c1);
            DataObject dataObj = ResourcesUtil.getInstance().get("GlobalConfig", c);
            if (!dataObj.isEmpty()) {
                // The same category and parameter criteria pick the value out of the fetched data
                // object.
                String valueStr = (String) dataObj.getValue("GlobalConfig", "PARAMVALUE", c);
                logger.log(Level.FINE, "valueStr @ setSegmentationMaxCount() ==> {0}", valueStr);
                if (valueStr != null) {
                    int count = Integer.parseInt(valueStr);
                    if (count > 0) {
                        segmentationMaxCount = count;
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception @ setSegmentationMaxCount()");
            e.printStackTrace();
        }
        logger.log(Level.INFO, "segmentationMaxCount Value after setSegmentationMaxCount() ==> {0}", segmentationMaxCount);
    }

    /**
     * Unlike the segment size, the time limit comes from the cached global configuration rather
     * than a fresh query. Traces: "8" gives 8; "24" is above 12 and becomes 5; "-1" is kept and
     * later disables the time check; a non-numeric value is caught and the previous value stays.
     */
    private void setArchiveTimeLimit() throws Exception {
        try {
            DataObject dataObj = HdServiceDeskUtil.getInstance().getGlobalConfigCache();
            if (!dataObj.isEmpty()) {
                Criteria c = new Criteria(new Column("GlobalConfig", "CATEGORY"), "SDARCHIVE", 0);
                Criteria c1 = new Criteria(new Column("GlobalConfig", "PARAMETER"), "ARCHIVE_TIME_LIMIT_HRS", 0);
                c = c.and(c1);
                Row row = dataObj.getRow("GlobalConfig", c);
                if (row != null) {
                    String valueStr = (String) row.get("PARAMVALUE");
                    logger.log(Level.FINE, "valueStr @ setArchiveTimeLimit() ==> {0}", valueStr);
                    if (valueStr != null) {
                        archiveTimeLimitHrs = Integer.parseInt(valueStr);
                        if (archiveTimeLimitHrs > 12) {
                            archiveTimeLimitHrs = 5;
                            logger.log(Level.INFO, "RESET archiveTimeLimitHrs=5. DB Value {0} > 12  ==> {0}", valueStr);
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception @ setArchiveTimeLimit()");
            e.printStackTrace();
        }
        logger.log(Level.INFO, "archiveTimeLimitHrs Value @ setArchiveTimeLimit() ==> {0}", archiveTimeLimitHrs);
    }

    /**
     * Runs one scheduled pass in a fixed order: migration gate, table list refresh, optional
     * deletion of active and then archived requests, optional archiving, and finally the
     * last-archive time and completion log. Both phases measure from the same start time, so their
     * combined duration counts against archiveTimeLimitHrs.
     */
    public void runWorkOrderArchive() throws Exception {
    	
    	
    	try {
    		ArrayList<String> categories = new ArrayList<String>(); 
    		categories.add("RequestUDFMigration");
    		
    		
    		    // Checks the IS_COMPLETED flag of each category in the list; currently the only
    		    // category is RequestUDFMigration.
    		    Criteria crit = new Criteria(com.adventnet.ds.query.Column.getColumn("GlobalConfig", "CATEGORY"), categories.toArray(), 8);
    		    crit = crit.and(new Criteria(com.adventnet.ds.query.Column.getColumn("GlobalConfig", "PARAMETER"), "IS_COMPLETED" , 0));
    		    
    		    DataObject dob = DataAccessUtil.getInstance().get("GlobalConfig", crit);
    		    
    		    if (dob.containsTable("GlobalConfig")) {
    		    	
    		        Iterator itr= dob.getRows("GlobalConfig");
    		        
    		        while (itr.hasNext()) {
    		        	
    		        	 Row row= (Row) itr.next();
    		             
    		             String value = row.getString("PARAMVALUE");
    		             
    		             // Only an exact "false" holds the run back; a missing row, a null or any
    		             // other value lets it continue.
    		             if("false".equals(value)) {
    		            	 
    		            	 
    		            	 logger.log(Level.INFO, "Archive schedule will not happen till conversation migration/old data deletion or Request UDF Migration completes" );
    		            	 long currentTime = System.currentTimeMillis();
    		            	 
    				        // Even a skipped run stores the current time as the last archive time
    				        // and writes an Info entry to the archive log before returning.
    				        SDArchiveConfigUtil.getInstance().saveLastArchiveTime(currentTime);
    				        String logMessage="Scheduled Data Archiving/Deletion skipped till conversation migration/old data deletion or Request UDF Migration gets completes.";
    				        addArchiveLog(null, logMessage, "", "Info", "");
    		            	 
    		            	 return ;
    		             }
    		        }
    		           
    		    }
    		
    		
    	}
    	
    	catch(Exception e) {
    		
    		// A failure while reading the gate ends the run here without saving the last archive
    		// time and without an archive log entry, unlike the skip above.
    		logger.log(Level.INFO,"Exception while checking for request conversation / UDF migration details");
    		e.printStackTrace();
    		return ;
    	}
    	
        GlobalConfigUtil globalConfigInstance = GlobalConfigUtil.getInstance();

        // Rebuilt on each run because the singleton outlives runs; names are trimmed to match the
        // trimmed comparison in getIdArrayForCriteria.
        tablesList = new ArrayList();
        List tableDefinitionList = MetaDataUtil.getTableDefinitions();
        for (int i = 0; i < tableDefinitionList.size(); i++) {
            TableDefinition tD = (TableDefinition) tableDefinitionList.get(i);
            tablesList.add(tD.getTableName().trim());
        }

        // ownerId stays null for every log call in this method, which addArchiveLog turns into
        // owner 1.
        Long ownerId = null;
        String logType = "Info";
        String logAction = null;
        String probCause = null;
        int timeLeft = 0;
        
        try {
            // Single start time for the whole run; every time check below measures from here.
            long startTime = System.currentTimeMillis();

            // Exception rules whose RULE_STRING is TO_EMAIL or CC_EMAIL; each phase ANDs this with
            // its own EXCEPTION_TYPE before loading emailFilterDataObj.
            Criteria c1 = new Criteria(new Column("Archive_Exceptions", "RULE_STRING"), "TO_EMAIL", 0);
            Criteria c2 = new Criteria(new Column("Archive_Exceptions", "RULE_STRING"), "CC_EMAIL", 0);
            Criteria c = c1.or(c2);


            //**************** REQUEST DELETION - START ****************
            String isDeletionEnabled = globalConfigInstance.getGlobalConfigValue("SCHEDULE_REQUEST_DELETION", "SD_REQUEST_DELETION");
            // Deletion runs only when SCHEDULE_REQUEST_DELETION is exactly "true".
            if (isDeletionEnabled != null && isDeletionEnabled.equals("true")) {

                String logMessageForDel = "Scheduled Data Deletion started.";
                addArchiveLog(ownerId, logMessageForDel, probCause, logType, logAction);

                String dateCriteriaStr = globalConfigInstance.getGlobalConfigValue("DATE_CRITERIA", "SD_REQUEST_DELETION");
                String durationCriteriaStr = globalConfigInstance.getGlobalConfigValue("DURATION_CRITERIA", "SD_REQUEST_DELETION");
                String statusCriteriaStr = globalConfigInstance.getGlobalConfigValue("STATUS_CRITERIA", "SD_REQUEST_DELETION");
                // Evaluated before the criteria check, so the safety warning can be logged even
                // when one of the three criteria is missing.
                boolean isDeletionExceptionConfigSafe = isExceptionConfigSafe("REQUESTS_DELETION","SD_REQUEST_DELETION", "Data Deletion");
                //Run request deletion only when all the three criteria have values and the exception config is safe
                if (dateCriteriaStr != null && durationCriteriaStr != null && statusCriteriaStr != null && isDeletionExceptionConfigSafe) {
                    // false selects the query for active requests; the same call with true at the
                    // archived-request step selects archived ones.
                    SelectQuery sql = SDArchiveConfigUtil.getInstance().getSchedulingSelectQueryForRequests("REQUESTS_DELETION", false);
                    Criteria typeCrit = new Criteria(com.adventnet.ds.query.Column.getColumn("Archive_Exceptions", "EXCEPTION_TYPE"), "REQUESTS_DELETION", 0);
                    // Loads the deletion-type To/CC rules that handleToCcException applies to
                    // every page below.
                    emailFilterDataObj = DataAccessUtil.getInstance().get("Archive_Exceptions", c.and(typeCrit));

                    // The transient object flags each active-request delete as an internal
                    // scheduled direct delete; archived-request deletes later pass null instead.
                    HashMap transObj = new HashMap();
                    WorkOrderTransientObject woTransObj = new WorkOrderTransientObject();
                    woTransObj.setIsInternalScheduleDirectDelete(true);
                    transObj.put("WORKORDER_TRANSIENT_OBJECT", woTransObj);

                    // All deletes in this phase run as the system user.
                    Long userId = ServiceDeskUtil.getInstance().getSystemUser();

                    //run the query until no records returned
                    boolean loopArchive = true;
                    boolean isTimeOut = false;
                    // Deleted requests drop out of the query, so paging restarts near row 1 each
                    // time; catchCount, which grows across pages, counts failed deletes that still
                    // match and pushes the start past them. Example: 3 failures so far gives
                    // Range(4, 1000).
                    int rangeStart = 1;
                    int rangeRowsCount = 1000;
                    int catchCount = 0;
                    APIRequest apiRequest = null;

                    logger.log(Level.INFO, "Scheduled Active request deletion started");
                    // Stops after a page that yields fewer than rangeRowsCount ids after
                    // filtering, or once the time limit has passed; the limit is checked only
                    // after a page, so a started page always runs to its end.
                    while (loopArchive && !isTimeOut) {
                        Range range = new Range(rangeStart + catchCount, rangeRowsCount);
                        sql.setRange(range);

                        // Raw page of active request ids, then the same page minus requests whose
                        // recipients match a To/CC exception rule.
                        Long[] delWOIdsBeforeTOCC = getWorkOrderId(sql);
                        Long[] delWOIds = handleToCcException(delWOIdsBeforeTOCC,false);
                        Long[] catchedWOIds = null;

                        //if the range count is less than the required count, then don't proceed again, ie, exit the while
                        if (delWOIds == null || (delWOIds != null && delWOIds.length < rangeRowsCount)) {
                        	loopArchive = false;
                        }
                        // A null or empty page deletes nothing but still goes through the time
                        // check and ends the loop.
                        if (delWOIds != null && delWOIds.length > 0) {
                            logger.log(Level.INFO, "Ids taken for request deletion {0} ", delWOIds);
                            catchedWOIds = new Long[delWOIds.length];
 

                            // Each request is deleted separately, so one failure does not stop the
                            // rest of the page.
                            for (Long delWOId : delWOIds) {
                                //ZRM Update call : updating isDeleted variable to true
                                ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL().updateforAA("Request", "isDeleted", "false", "true", "RequestID", delWOId.toString());
                                // The delete goes through the entity API for "request" with the
                                // system user and the transient object; the ZRMEFrameWorkHandler
                                // update above runs for each id before this call, whatever its
                                // outcome.
                                apiRequest = SDPAPIUtil.invokeAPICall("request", delWOId, EntityOperation.DELETE, null, null,
                                        null, true, userId, false, transObj);

                                // Any final status other than SUCCESS records the id and bumps
                                // catchCount, which shifts the next page's start.
                                if (apiRequest.result.er.getFinalStatus() != MessageType.SUCCESS) {
                                    catchedWOIds[catchCount++] = delWOId;
                                }
                            }
                        }
                        
                        // The elapsed milliseconds are divided by 3,600,000 and truncated, so with
                        // the default limit of 5 hours, 4 h 59 min gives 4 and continues while 5 h
                        // 0 min gives 5 and stops.
                        if (archiveTimeLimitHrs >= 0) {
                            long currentTime = System.currentTimeMillis();
                            int timeTakenInHrs = (int) (currentTime - startTime) / (1000 * 60 * 60);
                            if (timeTakenInHrs >= archiveTimeLimitHrs) {
                                isTimeOut = true;
                                logger.log(Level.INFO, "Setting isTimeOut=true. Time Limit - {0} hrs. Time Taken - {1} hrs.", new Object[]{archiveTimeLimitHrs, timeTakenInHrs});
                            }
                        }
                        // The array has one slot per id in the page; slots for successful deletes
                        // stay null.
                        if (catchedWOIds != null) {
                            logger.log(Level.INFO, "{0} catched while deleting active requests", catchedWOIds);
                        }
                    }
                    logger.log(Level.INFO, "Active requests Deleted successfully @runWorkOrderArchive ");

                    // Flags are reset for the archived-request step; because isTimeOut is cleared
                    // and checked only after a page, this step fetches at least one page even when
                    // the active step stopped on the time limit.
                    loopArchive = true;
                    isTimeOut = false;
                    catchCount = 0;

                    //Delete the already archived requests

                    logger.log(Level.INFO, "Scheduled Archive requests deletion started");

                    // true selects requests already in the archive tables; the generated SQL is
                    // logged for tracing.
                    SelectQuery archiveDelSql = SDArchiveConfigUtil.getInstance().getSchedulingSelectQueryForRequests("REQUESTS_DELETION", true);
                    logger.log(Level.INFO, "Select Query taken for archive request deletion : {0}", RelationalAPI.getInstance().getSelectSQL(archiveDelSql));

                    while (loopArchive && !isTimeOut) {
                        Range range = new Range(rangeStart + catchCount, rangeRowsCount);
                        archiveDelSql.setRange(range);
                        
                        // Reads distinct Arc_WorkOrder ids, then filters with isArchive true so
                        // the rules are matched against Arc_WorkOrder_Recipients.
                        Long[] arcWOIDsBeforeTOCC = getArchiveWorkorderIDs(archiveDelSql);
                        Long[] arcWOIDs = handleToCcException(arcWOIDsBeforeTOCC,true);
                        String deletedArchiveIds = "";
                        Long[] archiveCatchedWOIDs = null;

                        //if the range count is less than the required count, then don't proceed again, ie, exit the while
                        if (arcWOIDs == null || (arcWOIDs != null && arcWOIDs.length < rangeRowsCount)) {
                        	loopArchive = false;
                        }
                        if (arcWOIDs != null && arcWOIDs.length > 0) {
                            logger.log(Level.INFO, "Ids taken for archive request deletion : {0} ", arcWOIDs);
                            archiveCatchedWOIDs = new Long[arcWOIDs.length];

                            for (Long arcWOId : arcWOIDs) {
                                // Archived requests are deleted through the "archive_request"
                                // entity with no transient object.
                                apiRequest = SDPAPIUtil.invokeAPICall("archive_request", arcWOId, EntityOperation.DELETE, null, null,
                                        null, true, userId, false, null);

                                if (apiRequest.result.er.getFinalStatus() != MessageType.SUCCESS) {
                                    archiveCatchedWOIDs[catchCount++] = arcWOId;
                                }
                                else{
                                	// Successful ids build a comma list with a trailing comma, for
                                	// example "11,12," after two deletes.
                                	deletedArchiveIds += arcWOId+",";
                                }                                
                            }
                            // One archive log entry per non-empty page, listing the ids deleted in
                            // it.
                            addArchiveLog(ownerId, "Deleted Archived Requests : "+deletedArchiveIds, probCause, "Info", "Delete");
                        }
                        
                        if (archiveTimeLimitHrs >= 0) {
                            long currentTime = System.currentTimeMillis();
                            int timeTakenInHrs = (int) (currentTime - startTime) / (1000 * 60 * 60);
                            if (timeTakenInHrs >= archiveTimeLimitHrs) {
                                isTimeOut = true;
                                logger.log(Level.INFO, "Setting isTimeOut=true. Time Limit - {0} hrs. Time Taken - {1} hrs.", new Object[]{archiveTimeLimitHrs, timeTakenInHrs});
                            }
                        }

                        if (archiveCatchedWOIDs != null) {
                            logger.log(Level.INFO, "{0} catched while deleting archive requests", archiveCatchedWOIDs);
                        }
                    }
                    logger.log(Level.INFO, "Scheduled archive requests deletion completed");
                }
            }
            //**************** REQUEST DELETION - END ****************

            //**************** REQUEST ARCHIVE - START ****************

            //check Scheduled archival is configured to run
            String isArchive = globalConfigInstance.getGlobalConfigValue("SCHEDULE_ARCHIVE", "SDARCHIVE");
            // Archiving runs only when SCHEDULE_ARCHIVE is exactly "true" and the exception
            // configuration check passes; isExceptionConfigSafe is not called when the flag is
            // off, since && stops first.
            if (isArchive != null && isArchive.equals("true") && isExceptionConfigSafe("REQUESTS_ARCHIVE","SDARCHIVE", "Data Archiving")) {
                String logMessageForArchive = "Scheduled Data Archiving started.";
                addArchiveLog(ownerId, logMessageForArchive, probCause, logType, logAction);

                // The archive rule query selects active requests; it is built once and only its
                // range changes per page.
                SelectQuery archiveRuleQuery = SDArchiveConfigUtil.getInstance().getSchedulingSelectQueryForRequests("REQUESTS_ARCHIVE", false);

                Criteria typeCrit = new Criteria(com.adventnet.ds.query.Column.getColumn("Archive_Exceptions", "EXCEPTION_TYPE"), "REQUESTS_ARCHIVE", 0);
                // Replaces the deletion rules with the archive-type To/CC rules before any page is
                // filtered.
                emailFilterDataObj = DataAccessUtil.getInstance().get("Archive_Exceptions", c.and(typeCrit));

                //rangeStart stays at 1 since archived requests are removed from the active tables;
                //it is advanced only for requests that failed to archive
                int rangeStart = 1;
                int rangeRowsCount = 1000;
                
                boolean loopArchive = true;
                boolean isTimeOut = false;
            	// Parsed once per run; a missing or unreadable file throws and ends the run before
            	// any archiving.
            	xmlDocument = getDocument();
                // Each pass fetches one page from rangeStart, filters it, and archives it in
                // segments until the page is used up or time runs out.
                while (loopArchive && !isTimeOut) {
                    Range range = new Range(rangeStart, rangeRowsCount);
                    archiveRuleQuery.setRange(range);

                    logger.log(Level.INFO, "Range for archiveRuleQuery : {0}", range );

                    // A clone of the rule query is passed, so whatever the fetch does to the query
                    // object leaves archiveRuleQuery as it was.
                    Long[] parentIdsBeforeToCcFilter = getWorkOrderId(((SelectQuery) archiveRuleQuery.clone()));
                    Long[] parentWorkOrderArray = handleToCcException(parentIdsBeforeToCcFilter,false);

                    // As in deletion, a short or empty filtered page is the last one.
                    if (parentWorkOrderArray == null || (parentWorkOrderArray != null && parentWorkOrderArray.length < rangeRowsCount)) {
                        loopArchive = false;
                    }

                    if (parentWorkOrderArray != null && parentWorkOrderArray.length > 0) {
                        logger.log(Level.INFO, "parentWorkOrderArray length : {0}", parentWorkOrderArray.length);

                        // Segments are archived in two modes. Normal mode takes up to
                        // segmentationMaxCount ids in one transaction; if that fails, the index is
                        // not advanced and exception mode retries the same ids one per
                        // transaction, so a single bad request can be found and skipped. Example
                        // with 100: a batch at index 0 fails, ids 0 to 4 then archive alone, id 5
                        // fails alone and is logged, and the next pass returns to normal mode with
                        // a batch from index 6.
                        int mainArrayLength = parentWorkOrderArray.length;
                        int mainArrayStartIdx = 0;
                        /**** handle exception ****/
                        int incrementValue = 1;
                        boolean isNormalMode = true;
                        int exModeCounter=0;
                        /**** handle exception ****/

                        while (mainArrayStartIdx < mainArrayLength && !isTimeOut) {
                        	subArray = null;
                        	
                        	// Exception mode counts its single-id passes in exModeCounter so it
                        	// can return to batches after segmentationMaxCount of them.
                        	if(isNormalMode){
                        		subArray = getSubArray(parentWorkOrderArray, mainArrayStartIdx, segmentationMaxCount);
                        	}else{
                        		subArray = getSubArray(parentWorkOrderArray, mainArrayStartIdx,1);
                        		exModeCounter++;
                        		logger.log(Level.INFO, "In Exception Mode. WORKORDERID : {0} ", subArray[0]);
                        	}
                            

                            logger.log(Level.INFO, "Start Index main array : {0} ", mainArrayStartIdx);
                            logger.log(Level.INFO, "Length of sub array : {0} ", subArray.length);
                            /**** handle exception ****/
                            try {
                            	// Set before the transaction so a successful pass advances by the
                            	// segment length; the catch may override it.
                            	incrementValue = subArray.length;
                                // Copying, file writes, related updates and deletion of the active
                                // rows for the segment all run inside this one transaction call;
                                // any exception thrown inside reaches the catch below.
                                SDTxHandler.runInTransaction(new SDTxHandler.Transaction() {
                                    public void execute() throws Exception {
                                        archiveAndRemoveData(subArray, xmlDocument);
                                    }
                                });
                                
                                // After segmentationMaxCount successful single-id passes, batches
                                // resume; the counter only grows in exception mode.
                                if(exModeCounter==segmentationMaxCount){
                                	logger.log(Level.INFO, "RESET isNormalMode and exModeCounter : {0} ", exModeCounter );
                                	isNormalMode = true;
                                	exModeCounter=0;
                                }
                            } catch (Exception e) {
                            	// A failed multi-id batch switches to exception mode with
                            	// incrementValue 0, so the finally block leaves the index where it
                            	// was and the same ids are retried one by one.
                            	if(isNormalMode){
                            		isNormalMode = false;
                            		incrementValue =0;
                            	}
                            	
                            	// A failed single id is given up: it is logged to the archive log,
                            	// the index moves past it, and the mode returns to normal.
                            	// rangeStart grows by one because the unarchived request remains
                            	// in the active tables and would come back at the front of the
                            	// next page; two failures in a page make the next page Range(3,
                            	// 1000). A normal-mode batch of exactly one id that fails takes
                            	// this path at once.
                            	if(subArray!=null && subArray.length==1){
                            		 isNormalMode = true;
                            		 incrementValue =1;
                            		 rangeStart++;
                            		 logger.log(Level.SEVERE, "EXCEPTION OCCURED WHEN ARCHIVING WO : {0}", subArray[0]);
                                     e.printStackTrace();
                                     String exMessage="Archivinig Failed for WorkOrder : "+subArray[0];
                                     addArchiveLog(ownerId, exMessage, e.getMessage(), "Error", logAction);
                            	}
                            }finally{
                            	 //advance by the number of requests processed in this pass
                            	 mainArrayStartIdx = mainArrayStartIdx + incrementValue;
                            }
                            /**** handle exception ****/


                            //check the time limit and set isTimeOut accordingly
                            if (archiveTimeLimitHrs >= 0) {
                                long currentTime = System.currentTimeMillis();
                                // Same hour truncation as in deletion, but checked after every
                                // segment rather than every page, so archiving can stop part way
                                // through a page.
                                int timeTakenInHrs = (int) (currentTime - startTime) / (1000 * 60 * 60);
                                if (timeTakenInHrs >= archiveTimeLimitHrs) {
                                    isTimeOut = true;
                                    logger.log(Level.INFO, "Setting isTimeOut=true. Time Limit - {0} hrs. Time Taken - {1} hrs.", new Object[]{archiveTimeLimitHrs, timeTakenInHrs});
                                }
                                logger.log(Level.INFO, "mainArrayStartIdx--->" + mainArrayStartIdx + "<---mainArrayLength--->" + mainArrayLength);
                            }
                        }
                    } else {
                        // Reached when the filtered page is null or empty; loopArchive was already
                        // cleared above, so the loop ends.
                        logger.log(Level.INFO, "parentWorkOrderArray is NULL or length==0");
                    }
                }
            }
            //**************** REQUEST ARCHIVE - END ****************

            // setting last archive time
            long currentTime = System.currentTimeMillis();
            // Reached only when neither phase let an exception out, so a failed run leaves the
            // previous last archive time in place.
            SDArchiveConfigUtil.getInstance().saveLastArchiveTime(currentTime);
            String logMessage = "Scheduled Data Archiving/Deletion completed.";
            addArchiveLog(ownerId, logMessage, probCause, logType, logAction);
        } catch (Exception e) {
            // Rethrown to the scheduler; the last archive time and completion entry are then not
            // written.
            throw e;
        }
    }

    /**
     * Returns the distinct archived request ids of the query, in the order read, or null when the
     * query finds nothing.
     */
    public Long[] getArchiveWorkorderIDs(SelectQuery sq) throws Exception{
        DataObject workOrderDO = ResourcesUtil.getInstance().get(sq);
        Long[] arcWOIDs = null;
        if (!workOrderDO.isEmpty()) {
            arcWOIDs = getLongArrayFromDataObject(workOrderDO, "Arc_WorkOrder", "WORKORDERID");
        }
        return arcWOIDs;
    }

    /**
     * Archives one segment inside the caller's transaction. The order matters: rows are copied
     * before anything is removed, the CMDB and request-link steps read active rows that
     * removeActiveData later deletes, and content attachments are deleted only after everything
     * else succeeded. On any failure the HTML files written so far are deleted and the exception
     * is rethrown, so it never returns false.
     */
    boolean archiveAndRemoveData(Long[] parentWorkOrderArray, Document xmlDocument) throws Exception {
    	     boolean isArchiveSuccess = false;
        ArrayList createdFilesList = null;
        try {
            // Copies every configured table for the segment into its archive table.
            moveDataToArchiveTables(xmlDocument, parentWorkOrderArray);
            logger.log(Level.FINE, "compled: moveDataToArchiveTables");
            createdFilesList = new ArrayList();
            ArrayList<Long> contentAttachments=new ArrayList<Long>();
            // Writes notification descriptions and history files and collects content attachment
            // ids for deletion at the end.
            moveContentsToFile(parentWorkOrderArray, createdFilesList,contentAttachments);	
            logger.log(Level.FINE, "compled: moveContentsToFile");
            // Must run while WorkOrderStates and WorkOrderToCI rows still exist, that is before
            // removeActiveData.
            removeCMDBData(parentWorkOrderArray);
            SignalProcessor.deleteBothProducerAndSubscriber("request",parentWorkOrderArray);
            // Moves child-request link ids into archive columns before the request rows go.
            handleArchiveForReqAssociation(parentWorkOrderArray);
            // Deletes the active rows listed under RemoveActiveData in the XML.
            removeActiveData(parentWorkOrderArray, xmlDocument);
            logger.log(Level.FINE, "compled: removeActiveData");
            // Last step, so a segment that fails earlier keeps its attachments; errors here are
            // logged per attachment and not thrown.
            removeContentAttachments(contentAttachments);
            
            logger.log(Level.FINE, "Completed : removeContentAttachments");

            isArchiveSuccess = true;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occured @ archiveAndRemoveData : {0}", e.getMessage());
            // The list is null when the table copy failed before any file was written, and then
            // nothing is deleted.
            if (createdFilesList != null && createdFilesList.size() > 0) {
                deleteFiles(createdFilesList);
            }
            throw e;
        }
        
        return isArchiveSuccess;
    }
    /**
     * Deletes each collected attachment on its own; a failure is logged and the loop goes on, so
     * one bad attachment neither stops the rest nor fails the archived segment. A null or empty
     * list does nothing.
     */
    public void removeContentAttachments(ArrayList<Long> contentAttachments) throws Exception{
        logger.log(Level.INFO,"Going to delete description/resolution/notification/conversation content attachments after archiving process completed");
        if(contentAttachments!=null && contentAttachments.size()>0){
                 for(int i=0;i<contentAttachments.size();i++){
                         try{ 
                              AttachmentUtil.getInstance().deleteAttachments(contentAttachments.get(i)); 
                         }catch(Exception e){
                                logger.log(Level.SEVERE, "Exception occured @ archiveAndRemoveData ->removeContentAttachments method: {0}", e.getMessage());
                         }
                 }
        }
    }
    /**
     * For each request, reads its state and CI links and, when CMDB is enabled and the state's
     * STATUSID counts as pending by getIsPending, decrements the request count on the linked CIs.
     * The query is built once and only its criteria change per request.
     */
    public void removeCMDBData(Long[] workOrderArray) throws Exception {
    	 SelectQuery sql = new SelectQueryImpl(Table.getTable("WorkOrder"));
         sql.addJoin(new Join("WorkOrder", "WorkOrderStates", new String[] {"WORKORDERID"},
																new String[] {"WORKORDERID"}, 1));
    	 sql.addJoin(new Join("WorkOrder", "WorkOrderToCI", new String[] {"WORKORDERID"}, new String[] {"WORKORDERID"}, 1));
         sql.addSelectColumn(Column.getColumn("WorkOrder", "*"));
         sql.addSelectColumn(Column.getColumn("WorkOrderStates", "*"));
         sql.addSelectColumn(Column.getColumn("WorkOrderToCI", "*"));    	 
         for(int woId=0;woId<workOrderArray.length;woId++) {          
        	 Criteria crit = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), workOrderArray[woId], 0);
        	 sql.setCriteria(crit);
        	 DataObject daob=DataAccessUtil.getInstance().get(sql);
        	  Long statusID = (Long) daob.getFirstValue("WorkOrderStates", "STATUSID");
        	// Both conditions are checked per request; requests without CI links are skipped by
        	// the containsTable test.
        	if(HdServiceDeskUtil.getInstance().isCMDBEnabled() && HdServiceDeskUtil.getInstance().getIsPending(statusID)) {
        	 if( daob.containsTable("WorkOrderToCI")) {
        		 HdCMDBUtil.getInstance().decrementCount(WorkOrderToCIUtil.getInstance().getAssociatedCIIDs(daob), "Request");		 
        	 }
        }
        }

    }
    /**
     * Deletes active rows table by table in the element order of the XML: for each
     * RemoveActiveData element the ids come from getIdArrayForCriteria limited to the segment, and
     * rows of tableName keyed by those ids in columnName are removed. Elements whose table is
     * unknown or has no rows are skipped with a warning.
     */
    public void removeActiveData(Long[] parentWorkOrderArray, Document xmlDocument) throws Exception{
    	 NodeList removeActiveDataList =  xmlDocument.getElementsByTagName("RemoveActiveData");
         for(int removeActiveDataIdx=0;removeActiveDataIdx<removeActiveDataList.getLength();removeActiveDataIdx++){
             Element removeDataElement =  (Element)removeActiveDataList.item(removeActiveDataIdx);
             String tableName =  removeDataElement.getAttribute("tableName");
             String columnName =  removeDataElement.getAttribute("columnName");

             logger.log(Level.FINE, "Going to Remove Data For : {0}", tableName);

             Long[] idArray = getIdArrayForCriteria(removeDataElement, parentWorkOrderArray);
             if(idArray == null){
            	 logger.log(Level.WARNING, "Archive : No data found in : {0}", tableName);
            	 continue;
               }
             Criteria deleteCriteria  = getCriteria(idArray, tableName, columnName);
             if(deleteCriteria!=null){
	              logger.log(Level.FINE, "DELETE CRITERIA : {0}", deleteCriteria);
                  // WorkOrder and RequestNotification rows are also removed from the Lucene index
                  // before the delete; the name match ignores case.
                  if("workorder".equalsIgnoreCase(tableName) || "RequestNotification".equalsIgnoreCase(tableName))
                  {
                	  logger.log(Level.INFO, "Going to Remove Data For tableName1  : {0}", tableName);
                	  logger.log(Level.INFO, "Going to Remove Data For columnName1 : {0}", columnName);
                      LuceneIndexUtil.getInstance().deleteIndexRow(idArray, tableName, columnName);
                  }
	              new DeleteUtil();
	              // Deletes through DeleteUtil with the id criteria built for this element.
	              DeleteUtil.executeDelete(tableName, deleteCriteria);
                  //ZRM Update call : updating isArchived variable to true
                    for (int i = 0; i < idArray.length; i++) {
                        ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL().updateforAA("Request", "isArchived", "false", "true", "RequestID", idArray[i].toString());
                    }
             }
         }
    }
    /**
     *
     * @param mainArray
     * @param startIndex
     * @param subArrayMaxSize
     * @return
     * @throws Exception
     * Scenario 1. Example : idMainArray length is 101 from 0 to 100, segmentation max count = 50
     * 							   1st batch : 0 to 49
     * 							   2nd batch : 50 to 99
     * 							   3rd batch : 100	
     * 							   
     * Scenario 2. Example : idMainArray length is 105 from 0 to 104, segmentation max count = 50
     * 							   1st batch : 0 to 49
     * 							   2nd batch : 50 to 99
     * 							   3rd batch : 100 to 104						   
     */
    public Long[] getSubArray(Long[] mainArray, int startIndex, int subArrayMaxSize) throws Exception {
        Long[] resultArray = null;

        // Returns null when mainArray is null or startIndex is at or past its end; callers loop
        // only while the index is below the length and the size is positive, so they get at least
        // one id.
        if (mainArray != null && mainArray.length > startIndex) {
            int lengthFromStartIndex = mainArray.length - startIndex;
            // Copies min(remaining, subArrayMaxSize) ids: with 7 ids, start 4 and size 3 the
            // result holds ids 4 to 6; with start 6 it holds only id 6.
            int minValue = ((lengthFromStartIndex < subArrayMaxSize) ? lengthFromStartIndex : subArrayMaxSize);
            resultArray = new Long[minValue];
            //Filling the newly created array.
            System.arraycopy(mainArray, startIndex, resultArray, 0, minValue);
        }
        return resultArray;
    }

    /**
     * Copies, for the segment, every table named by an archiveTable element of the XML, in
     * document order. For each one the ids come from its BaseArchiveCriteria, the select query
     * from its SelectTable elements, and the copy runs in chunks of segmentationMaxCount ids. The
     * target name picks the copy path: history diffs with resolved values, task history diffs,
     * descriptions and resolutions with attachment handling, flow instances, catalog answers, or a
     * plain INSERT ... SELECT followed by indexing and image updates.
     */
    public void moveDataToArchiveTables(Document xmlDocument, Long[] parentWorkOrderArray) throws Exception {

        NodeList archiveTableList = xmlDocument.getElementsByTagName("archiveTable");

        for (int archiveTableIdx = 0; archiveTableIdx < archiveTableList.getLength(); archiveTableIdx++) {
            Element archiveTableElement = (Element) archiveTableList.item(archiveTableIdx);
            String targetArchiveTable = archiveTableElement.getAttribute("targetArchiveTable");
            // Target names pass through MDHSettings.getDynamicTableName, and every name comparison
            // below uses the result.
            targetArchiveTable = MDHSettings.getInstance().getDynamicTableName(targetArchiveTable);

            logger.log(Level.FINE, "Start Archive For : {0}", targetArchiveTable);

            Long []idMainArray = null;
            String archiveCriteriaTableName = null;
            String archiveCriteriaColumnName = null;
            
            // Only the first BaseArchiveCriteria element is used.
            NodeList archiveCriteriaList = archiveTableElement.getElementsByTagName("BaseArchiveCriteria");

            logger.log(Level.FINE, "Length of  archiveTableList : {0}", archiveTableList.getLength());

            if (archiveTableList.getLength() > 0) {
                Element archiveCriteriaElement = (Element) archiveCriteriaList.item(0);
                archiveCriteriaTableName = archiveCriteriaElement.getAttribute("tableName");
                archiveCriteriaTableName = MDHSettings.getInstance().getDynamicTableName(archiveCriteriaTableName);
                archiveCriteriaColumnName = archiveCriteriaElement.getAttribute("columnName");

                // Ids of the criteria column, limited to the segment's parent requests; null means
                // the table is unknown or has no rows for them, and this archive table is skipped.
                idMainArray = getIdArrayForCriteria(archiveCriteriaElement, parentWorkOrderArray);
                if (idMainArray == null) {
                    logger.log(Level.FINE, "Archive:  No data found in : {0}",archiveCriteriaTableName);
                    continue;
                }

                logger.log(Level.FINE, "Length of  idArray : {0}", idMainArray.length);
            }

            if (idMainArray != null && archiveCriteriaTableName != null && archiveCriteriaColumnName != null) {
                // Built from the XML; any criteria it already holds come from columns marked
                // nullable="false" and are kept by ANDing them into each chunk's criteria.
                SelectQueryImpl sq = getArchiveSelectQuery(archiveTableElement);
                logger.log(Level.FINE, "SELECTQUERY : {0}", sq);

                Criteria existingCriteria = sq.getCriteria();

                int mainArrayLength = idMainArray.length;
                int mainArrayStartIdx = 0;

                // Chunks the ids: 250 ids with a segment size of 100 give chunks of 100, 100 and
                // 50, each with its own criteria and copy.
                while (mainArrayStartIdx < mainArrayLength) {
                    Long []idSubArray = getSubArray(idMainArray, mainArrayStartIdx, segmentationMaxCount);
                    mainArrayStartIdx = mainArrayStartIdx + idSubArray.length;

                    // The chunk criteria use the BaseArchiveCriteria table and column, which may
                    // differ from the table being selected.
                    Criteria c = getCriteria(idSubArray, archiveCriteriaTableName,archiveCriteriaColumnName);

                    if (existingCriteria != null) {
                        c = c.and(existingCriteria);
                    }
                    
                    sq.setCriteria(c);

                    // History diff rows are rebuilt in Java rather than copied in SQL so values
                    // can be resolved to display text with WorkOrderUtil.resolveColumnValue under
                    // an en-US bundle. Both targets read their source rows from the
                    // WorkOrderHistoryDiff table of the query result.
                    if("Arc_WorkOrderHistoryDiff".equals(targetArchiveTable)|| "Arc_Conv_HistoryDiff".equals(targetArchiveTable)) {
                    	logger.log(Level.FINE, "Inside History Diff Block : {0}", targetArchiveTable);
                                    	
                		DataObject historyDiffDataObj = ResourcesUtil.getInstance().get(sq);
                		
                		// Nothing is written for a chunk whose query finds no WorkOrderHistoryDiff
                		// rows.
                		if (!historyDiffDataObj.isEmpty() && historyDiffDataObj.containsTable("WorkOrderHistoryDiff")) {                       	
                			DataObject archiveDiffDataObj = DataAccessUtil.getInstance().constructDataObject();
                			SDResourceBundle bundle = new SDResourceBundle(new Locale("en", "US"));
                			WorkOrderUtil woUtil = WorkOrderUtil.getInstance();
                			// No servlet request is available here, so resolveColumnValue receives
                			// null.
                			HttpServletRequest request = null;
                			
                			Iterator diffRowsItr = historyDiffDataObj.getRows("WorkOrderHistoryDiff");
                			
                			while(diffRowsItr.hasNext()) {
                				Row diffRow = (Row)diffRowsItr.next();
                				
                				Row archiveDiffRow = new Row(targetArchiveTable);
                				archiveDiffRow.set("HISTORYDIFFID", diffRow.get("HISTORYDIFFID"));
                				archiveDiffRow.set("HISTORYID", diffRow.get("HISTORYID"));                      					
                				String columnName = (String)diffRow.get("COLUMNNAME");
                				archiveDiffRow.set("COLUMNNAME", columnName);
                                                                            						
                				// Column names ending in TIME or starting with UDF_DATE keep their
                				// raw values; every other column is resolved, and encrypted values
                				// are copied as they are.
                				if (columnName.endsWith("TIME") || columnName.startsWith("UDF_DATE")) {
                					archiveDiffRow.set("PREV_VALUE", diffRow.get("PREV_VALUE"));
                					archiveDiffRow.set("CURRENT_VALUE", diffRow.get("CURRENT_VALUE"));
                				} else {
                                                                       
                					Object previousValueObject = diffRow.get("PREV_VALUE");
                					String previousEncryptedValue = (String) diffRow.get("PREV_ENCRYPTED_VALUE");
                					
                					if(previousValueObject!=null) {
                						String prevValue = woUtil.resolveColumnValue(bundle, columnName, previousValueObject, request);
                						// Only in the request history and only for NOTE and
                						// Description are the image links rewritten to archive
                						// URLs.
                						if("Arc_WorkOrderHistoryDiff".equals(targetArchiveTable) && ("NOTE".equals(columnName) || "Description".equals(columnName))) {
                							prevValue = modifyContentValue(columnName, prevValue,targetArchiveTable);
                						}
                						archiveDiffRow.set("PREV_VALUE", prevValue);
                					}

                					if(previousEncryptedValue!=null) {
                						archiveDiffRow.set("PREV_ENCRYPTED_VALUE", previousEncryptedValue);
                					}
                					
                					Object currentValueObject = diffRow.get("CURRENT_VALUE");
                					String currentEncryptedValue = (String) diffRow.get("CURRENT_ENCRYPTED_VALUE");
                					
                					if(currentValueObject!=null) {
                						String currValue = woUtil.resolveColumnValue(bundle, columnName, currentValueObject, request);
                						if("Arc_WorkOrderHistoryDiff".equals(targetArchiveTable) && ("NOTE".equals(columnName) || "Description".equals(columnName))) {
                							currValue = modifyContentValue(columnName, currValue,targetArchiveTable);
                						}
                						archiveDiffRow.set("CURRENT_VALUE", currValue);
                					}
                					if(currentEncryptedValue!=null) {
                						archiveDiffRow.set("CURRENT_ENCRYPTED_VALUE", currentEncryptedValue);
                					}
                				}
                					
                				archiveDiffDataObj.addRow(archiveDiffRow);
                				
                			}
                			
                			// All rebuilt rows of the chunk are added in one call.
                			DataAccessUtil.getInstance().add(archiveDiffDataObj);
                		}
                	}
                    else if(!"Arc_WorkOrder_CatResQuestions".equals(targetArchiveTable)) {

                    	// Task history diffs keep raw values; only Comments and Description go
                    	// through modifyContentValue, which returns null for a null value.
                    	if("Arc_TaskDetailsHistoryDiff".equals(targetArchiveTable)) {
                    		DataObject taskHistoryDiffDO = ResourcesUtil.getInstance().get(sq);

                    		if(!taskHistoryDiffDO.isEmpty()){
                    			DataObject arcTaskHistoryDiffDO = DataAccessUtil.getInstance().constructDataObject();
                    			Iterator taskItr = taskHistoryDiffDO.getRows("TaskDetailsHistoryDiff");
                    			while (taskItr.hasNext()) {
                    				Row taskHisDiffRow = (Row) taskItr.next();
                    				Row arcTaskHisDiffRow = new Row("Arc_TaskDetailsHistoryDiff");
                    				arcTaskHisDiffRow.set("HISTORYDIFFID", taskHisDiffRow.get("HISTORYDIFFID"));
                    				arcTaskHisDiffRow.set("HISTORYID", taskHisDiffRow.get("HISTORYID"));
                    				arcTaskHisDiffRow.set("COLUMNNAME", taskHisDiffRow.get("COLUMNNAME"));
                    				String prevVal=taskHisDiffRow.getString("PREV_VALUE");
                    				String currVal=taskHisDiffRow.getString("CURRENT_VALUE");
                    				if(("Comments").equals(taskHisDiffRow.getString("COLUMNNAME")) || ("Description").equals(taskHisDiffRow.getString("COLUMNNAME")) ){
                    					prevVal = modifyContentValue(taskHisDiffRow.getString("COLUMNNAME"), prevVal, targetArchiveTable);
                    					currVal = modifyContentValue(taskHisDiffRow.getString("COLUMNNAME"), currVal, targetArchiveTable);
                    				}
                    				arcTaskHisDiffRow.set("PREV_VALUE", prevVal);
                    				arcTaskHisDiffRow.set("CURRENT_VALUE",currVal);
                    				arcTaskHistoryDiffDO.addRow(arcTaskHisDiffRow);
                    			}
                    			DataAccessUtil.getInstance().add(arcTaskHistoryDiffDO);
                    		}
                    	}                    	
                    	else if(targetArchiveTable.equalsIgnoreCase("Arc_WorkOrderToDescription") || targetArchiveTable.equalsIgnoreCase("Arc_RequestResolution")){
                    		String sourceTable = targetArchiveTable.equalsIgnoreCase("Arc_WorkOrderToDescription")?"WorkOrderToDescription":"RequestResolution";
                    		boolean isResolutionArchive = targetArchiveTable.equalsIgnoreCase("Arc_RequestResolution");                    		
                    		// The previous skip-validation value is saved and restored in finally,
                    		// so the thread-local flag returns to its old state even if the copy
                    		// throws; it is set to true only for resolutions.
                    		Boolean oldUserSkipValidation = MDHThreadLocal.skipUserValidation();
                    		try {
                    			if(isResolutionArchive) {
                    				//skip user validation while reading resolutions; restored in finally
                    				MDHThreadLocal.setUserSkipValidation(true);
                    			}
                    		DataObject sourceData = DataAccessUtil.getInstance().get(sq);
                    		if(!sourceData.isEmpty()){
                    			DataObject doConstructedUsingDB = DataAccessUtil.getInstance().constructDataObject();

                    			Iterator sourceItr = sourceData.getRows(sourceTable);
                    			while (sourceItr.hasNext()) {
                    				boolean isGarbled = false;
                    				DataObject doConstructedUsingAttach = DataAccessUtil.getInstance().constructDataObject();
                    				Row sourceRow = (Row) sourceItr.next();
                    				Long id;
                					String sourceColumn;
                					if( sourceTable.equals("WorkOrderToDescription")) {
                						id = (Long) sourceRow.get("WORKORDERID");                						
                						sourceColumn = "FULLDESCRIPTION";
                					}
                					else {
                						id = (Long) sourceRow.get("REQUESTID");
                						sourceColumn = "RESOLUTION"; 						
                					}
                					Long attachementID = (Long) sourceRow.get("ATTACHMENTID");
                					String content;
                					
                					// If the attachment cannot be read, the column value is used
                					// and the row is marked garbled, which sends it down the
                					// direct-insert path.
                					try {
                 	                    content = attachementID != null ? AttachmentUtil.getInstance().readDescriptionAsAttachment(attachementID) : (String) sourceRow.get(sourceColumn);
                 	                } catch (Exception e) {                 	                	
                 	                    content = (String) sourceRow.get(sourceColumn);
                 	                    isGarbled = true;
                 	                }                
                					Row targetRow = new Row(targetArchiveTable);
                					if( sourceTable.equals("WorkOrderToDescription")) {
                						targetRow.set("WORKORDERID", id);
                						targetRow.set("FULLDESCRIPTION", modifyContentValue("FULLDESCRIPTION", content,targetArchiveTable));
                						targetRow.set("ATTACHMENTID", attachementID);
                					}
                					else {
                						targetRow.set("REQUESTID", id);
                						// The technician comes from the RequestResolver row of the
                						// same result with the same REQUESTID, so the XML query
                						// has to join RequestResolver.
                						targetRow.set("TECHNICIANID", sourceData.getRow( "RequestResolver", new Criteria(Column.getColumn("RequestResolver", "REQUESTID"), id,  0)).get("TECHNICIANID"));
                						targetRow.set("RESOLUTION", modifyContentValue("RESOLUTION", content,  targetArchiveTable));
                						targetRow.set("LASTUPDATEDTIME", sourceRow.get("LASTUPDATEDTIME"));
                						targetRow.set("ATTACHMENTID", attachementID);
                					}
                					Entity entity = Entity.getByName("archive_request");
                					// The size limit comes from the handler of the archive_request
                					// entity and is cast to int.
                					int descSizeLimit = (int)((DefaultEntityHandler)entity.getHandlerInstance()).getDescriptionSize();
                					// && binds tighter than ||, so the test is (no attachment and
                					// length within the limit) or garbled. With a limit of 2000:
                					// no attachment and 1500 characters goes to the database, 2500
                					// characters goes to a file, and any row with an attachment
                					// goes to a file unless it is garbled.
                					if (attachementID == null && targetRow.get(sourceColumn).toString().length() <= descSizeLimit || isGarbled) {
                						doConstructedUsingDB.addRow(targetRow);
                					} else {
                						doConstructedUsingAttach.addRow(targetRow);
                						// Descriptions use the entity's "description" field and
                						// resolutions its "content" field.
                						Field descField = entity.getFieldByName(sourceTable.equals("WorkOrderToDescription") ? "description" : "content");
                						// Each file-bound row sits alone in its own data object,
                						// so every move handles exactly one row.
                						AttachmentAPIUtil.getInstance().moveContentToFile(entity, descField, null, doConstructedUsingAttach, EntityOperation.ADD);
                						if (attachementID != null) {
                							AttachmentAPIUtil.getInstance().deleteHTMLAttachment(attachementID);
                						}
                					}
                				}
                				// Direct rows of the chunk are added together after the loop.
                				if (!doConstructedUsingDB.isEmpty()) {
                					DataAccessUtil.getInstance().add(doConstructedUsingDB);
                				}
                    		}
                    		}finally {
                    			MDHThreadLocal.setUserSkipValidation(oldUserSkipValidation);
                    		}
                    	}
                    	else if(targetArchiveTable.equalsIgnoreCase("Arc_FlowInstance")) {
                        	DataObject sourceData = DataAccessUtil.getInstance().get(sq);
                    		if(!sourceData.isEmpty()){
                    			DataObject doConstructedUsingDB = DataAccessUtil.getInstance().constructDataObject();
                    			Iterator sourceItr = sourceData.getRows("FlowInstance");
                    			while (sourceItr.hasNext()) {
                    				Row sourceRow = (Row) sourceItr.next();
                    				Row targetRow = new Row(targetArchiveTable);
                    				targetRow.set("FLOW_INSTANCE_ID",sourceRow.getLong("FLOW_INSTANCE_ID"));
                    				targetRow.set("MODULEID",sourceRow.getLong("MODULEID"));
                    				targetRow.set("INSTANCE_DATA",sourceRow.getString("INSTANCE_DATA"));
                    				targetRow.set("EXECUTION_STATUS",sourceRow.getLong("EXECUTION_STATUS"));
                    				targetRow.set("CURRENT_STATE_ID",sourceRow.getLong("CURRENT_STATE_ID"));
                    				targetRow.set("WAITING_ON_STATEMENT_ID",sourceRow.getLong("WAITING_ON_STATEMENT_ID"));
                    				targetRow.set("LAST_EXECUTED_CONNECTOR_ID",sourceRow.getLong("LAST_EXECUTED_CONNECTOR_ID"));
                    				targetRow.set("LAST_EXECUTED_STATEMENT_ID",sourceRow.getLong("LAST_EXECUTED_STATEMENT_ID"));
                    				targetRow.set("CURRENT_TRANSITION_ID",sourceRow.getLong("CURRENT_TRANSITION_ID"));
                    				targetRow.set("LAST_UPDATED_TIME",sourceRow.getLong("LAST_UPDATED_TIME"));
                    				targetRow.set("HELPDESKID",MDHThreadLocal.getHelpdesk());
                    				doConstructedUsingDB.addRow(targetRow);
                    			}
                    			if (!doConstructedUsingDB.isEmpty()) {
                    				DataAccessUtil.getInstance().add(doConstructedUsingDB);
                    			}
							}
						}
                    	else {

	                        String selectQuery = RelationalAPI.getInstance().getSelectSQL(sq);
	                        logger.log(Level.FINE, "SELECT QUERY : {0}", selectQuery);
	
	                        // Target columns in columnIndex order, named by alias, matching the
	                        // select order that getArchiveSelectQuery builds; SelectColumns
	                        // WORKORDERID at index 0 and TITLE at index 1 give
	                        // "(WORKORDERID,TITLE)".
	                        ArrayList cols2insert = getColumnsToInsert(archiveTableElement);
	                        StringBuffer cols2insertStr = new StringBuffer("(");
	                        for (int colindex = 0; colindex < cols2insert.size(); colindex++) {
	                            if (colindex > 0) {
	                                cols2insertStr.append(COMMA);
	                            }
	                            Column col = (Column) cols2insert.get(colindex);
	                            cols2insertStr.append(col.getColumnAlias());
	                        }
	                        cols2insertStr.append(")");
	
	                        // Without a column list, the insert relies on the select producing the
	                        // target's columns in table order.
	                        String insertQuery = "INSERT INTO " + targetArchiveTable + " " + selectQuery;
	                        if (cols2insert.size() > 0) {
	                        	// A "*" in the column list means all columns, and getInsertQuery
	                        	// builds a UDF-aware statement from ColumnAliases instead.
	                        	if(cols2insertStr.toString().contains("*")){
	                        		insertQuery = getInsertQuery(targetArchiveTable, archiveCriteriaTableName, sq, archiveCriteriaColumnName);
	                        	}else{
	                        		insertQuery = "INSERT INTO " + targetArchiveTable + " " + cols2insertStr.toString() + " " + selectQuery;
	                        	}
	                        }
	                        logger.log(Level.FINE, "INSERT QUERY : {0}", insertQuery);
	
	                        // Runs the statement as raw SQL through executeUpdateQuery.
	                        executeUpdateQuery(insertQuery);
	                        
	                        // EMAIL_CC is copied from WorkOrderStates right after the insert,
	                        // while the active rows still exist.
	                        if("Arc_WorkOrder".equals(targetArchiveTable)){
	                         	archiveEmailCCData(idSubArray);
	                         }
	                        
	                        // For each parent request of the segment, reads the new archived row
	                        // with requester and technician first names and adds it to the Lucene
	                        // index.
	                        int woLen = parentWorkOrderArray.length;
	                        if ("Arc_WorkOrder".equals(targetArchiveTable))
	                        {
	                            for (int i = 0; i < woLen; i++) {
	                            	Long woId = parentWorkOrderArray[i];
	                    	    	
	                            	SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Arc_WorkOrder"));
	                    	    	// Aliases let SDUser and AaaUser be joined twice, once for the
	                    	    	// requester and once for the technician.
	                    	    	Join join = new Join("Arc_WorkOrder", "SDUser", new String[] { "REQUESTERID" }, new String[] { "USERID" }, "Arc_WorkOrder", "Requester", 1);
	                    	    	sql.addJoin(join);
	                    	    	join = new Join("SDUser", "AaaUser", new String[] { "USERID" }, new String[] { "USER_ID" }, "Requester", "ArcRequester", 1);
	                    	    	sql.addJoin(join);
	                    	    	join = new Join("Arc_WorkOrder", "SDUser", new String[] { "OWNERID" }, new String[] { "USERID" }, "Arc_WorkOrder", "Technician", 1);
	                    	    	sql.addJoin(join);
	                    	    	join = new Join("SDUser", "AaaUser", new String[] { "USERID" }, new String[] { "USER_ID" }, "Technician", "ArcTechnician", 1);
	                    	    	sql.addJoin(join);
	
	                    	    	sql.addSelectColumn(Column.getColumn("Arc_WorkOrder", "WORKORDERID"));
	                    	    	sql.addSelectColumn(Column.getColumn("Arc_WorkOrder", "TITLE"));
	                    	    	sql.addSelectColumn(Column.getColumn("Arc_WorkOrder", "DESCRIPTION"));
	                    	    	sql.addSelectColumn(Column.getColumn("Arc_WorkOrder", "MODENAME"));
	                    	    	sql.addSelectColumn(Column.getColumn("Arc_WorkOrder", "CATEGORYNAME"));
	                    	    	sql.addSelectColumn(Column.getColumn("Arc_WorkOrder", "SUBCATEGORYNAME"));
	                    	    	sql.addSelectColumn(Column.getColumn("Arc_WorkOrder", "ITEMNAME"));
	                    	    	sql.addSelectColumn(Column.getColumn("Arc_WorkOrder", "QUEUENAME"));
	                    	    	sql.addSelectColumn(Column.getColumn("Arc_WorkOrder", "STATUSNAME"));
	                    	    	sql.addSelectColumn(Column.getColumn("Arc_WorkOrder", "PRIORITYNAME"));
	                    	    	sql.addSelectColumn(Column.getColumn("Arc_WorkOrder", "LEVELNAME"));
	                    	    	sql.addSelectColumn(Column.getColumn("Arc_WorkOrder", "IMPACTNAME"));
	                    	    	sql.addSelectColumn(Column.getColumn("Arc_WorkOrder", "URGENCYNAME"));
	                    	    	sql.addSelectColumn(Column.getColumn("Arc_WorkOrder", "REQUESTTYPE"));                   	    	
	                    	    	sql.addSelectColumn(Column.getColumn("Arc_WorkOrder", "REQUESTERID"));
	                    	    	sql.addSelectColumn(Column.getColumn("Arc_WorkOrder", "OWNERID"));
	                    	    	sql.addSelectColumn(Column.getColumn("Requester", "USERID"));
	                    	    	sql.addSelectColumn(Column.getColumn("ArcRequester", "USER_ID"));
	                    	    	sql.addSelectColumn(Column.getColumn("ArcRequester", "FIRST_NAME"));
	                    	    	sql.addSelectColumn(Column.getColumn("Technician", "USERID"));
	                    	    	sql.addSelectColumn(Column.getColumn("ArcTechnician", "USER_ID"));
	                    	    	sql.addSelectColumn(Column.getColumn("ArcTechnician", "FIRST_NAME"));
	
	                    	    	Criteria crit = new Criteria(Column.getColumn("Arc_WorkOrder", "WORKORDERID"), woId, 0);

	                    	    	sql.setCriteria(crit);
	                    	    	
	                    	    	DataObject indexDobj = DataAccessUtil.getInstance().get(sql);
	                    	    	LuceneIndexUtil.getInstance().addToIndexRecord(indexDobj);
	                            }
	                     
	                        }
	                        
	                        // Non-system notifications of the parent requests are indexed as
	                        // Arc_Notification rows that carry only NOTIFICATIONID.
	                        if ("Arc_Notification".equals(targetArchiveTable))
	                        {	
	                        	SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Notify_WorkOrder"));
	                        	Join join = new Join("Notify_WorkOrder", "RequestNotification", new String[] { "NOTIFICATIONID" }, new String[] { "NOTIFICATIONID" }, 1);
	                        	sql.addJoin(join);
	                        		
	                            Criteria crit = new Criteria(Column.getColumn("Notify_WorkOrder", "WORKORDERID"), parentWorkOrderArray, 8);    
	                            crit = crit.and(new Criteria(Column.getColumn("RequestNotification", "IS_SYSTEM_NOTIFICATION"), false, 0));//User notifications
	                            sql.setCriteria(crit);
	                            sql.addSelectColumn(Column.getColumn("RequestNotification", "NOTIFICATIONID"));
	                                                       
	                            DataObject userTechConvDObj = ResourcesUtil.getInstance().get(sql);
	                            
	                            Iterator itr = userTechConvDObj.getRows("RequestNotification");
	                            DataObject arcConvDobj =  DataAccessUtil.getInstance().constructDataObject();
	                            
	                            while (itr.hasNext()) {
	                            	Row row = (Row) itr.next();
	                            	
	                            	Long convId = (Long) row.get("NOTIFICATIONID");
	                            	
	                            	Row arcConvRow = new Row("Arc_Notification");
	                            	arcConvRow.set("NOTIFICATIONID", convId);
	                            	arcConvDobj.addRow(arcConvRow);
	                            }
	                            	LuceneIndexUtil.getInstance().addToIndexRecord(arcConvDobj);
	                        	}
	                        
	                        // Image tables listed in imageTableEntityMap get their MediaDetails
	                        // rows moved to the archive module; request and notification images do
	                        // it with one SQL UPDATE, and the other four through
	                        // updateImageDetails, which also rewrites image links in the archived
	                        // text.
	                        if (imageTableEntityMap.containsKey(targetArchiveTable)) {
	                            	if ("Arc_WorkOrderImages".equals(targetArchiveTable) || "Arc_NotificationImages".equals(targetArchiveTable)) {
	                            		 SelectQuery arcImages = new SelectQueryImpl(Table.getTable(targetArchiveTable));
		                                 arcImages.addSelectColumn(Column.getColumn(targetArchiveTable, "MEDIAID"));
		                                 arcImages.setCriteria(new Criteria(Column.getColumn(targetArchiveTable, archiveCriteriaColumnName), idSubArray, 8));
		                                 String imagesSelectQuery = RelationalAPI.getInstance().getSelectSQL(arcImages);
		                                 // Example: for Arc_WorkOrderImages this sets
		                                 // MODULE='archive_request' on the media ids selected from
		                                 // that table for the chunk.
		                                 String updateQuery = "UPDATE MediaDetails SET MODULE='"+imageTableEntityMap.get(targetArchiveTable)+"' WHERE mediaid IN ("+imagesSelectQuery+")";
		                                 logger.log(Level.FINE, "UPDATE QUERY : {0}; for MediaDetails table wrt request inline images", updateQuery);
		                                 executeUpdateQuery(updateQuery);
	                            	} else if("Arc_NotesImages".equals(targetArchiveTable)) {
	                            		updateImageDetails("Arc_WorkOrder_Notes", "NOTESID", targetArchiveTable, "NOTESTEXT",idSubArray);
	                            	} else if("Arc_TaskImages".equals(targetArchiveTable)) {
	                            		updateImageDetails("Arc_TaskDetails", "TASKID", targetArchiveTable, "DESCRIPTION",idSubArray);
	                            	} else if("Arc_ChargesImages".equals(targetArchiveTable)) {
	                            		updateImageDetails("Arc_ChargesTable", "CHARGEID", targetArchiveTable, "DESCRIPTION",idSubArray);
	                            	} else if("Arc_CommentImages".equals(targetArchiveTable)) {
	                            		updateImageDetails("Arc_TaskComments", "COMMENTID", targetArchiveTable, "COMMENT",idSubArray);
	                            	}
	                            }
                    	}
                    } else {
                        // Catalog branch: for each parent request, writes one
                        // Arc_WorkOrder_CatResources row per catalog resource mapped to its
                        // template and one Arc_WorkOrder_CatResQuestions row per answered
                        // question. It covers all parents in one query, hence the break below.
                        SelectQuery sql = new SelectQueryImpl(Table.getTable("WorkOrder"));
                        sql.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
                        sql.addSelectColumn(Column.getColumn("WorkOrder", "TEMPLATEID"));

                        sql.setCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), parentWorkOrderArray, 8));

                        sql.addJoin(new Join("WorkOrder", "ResourceTemplateMapping", new String[]{"TEMPLATEID"}, new String[]{"TEMPLATEID"}, 2));
                        sql.addJoin(new Join("ResourceTemplateMapping", "CatalogResource", new String[]{"RESOURCEID"}, new String[]{"UID"}, 2));
                        sql.addJoin(new Join("CatalogResource", "Resource_Question", new String[]{"UID"}, new String[]{"CatResID"}, 2));
                        sql.addJoin(new Join("Resource_Question", "ColumnAliases", new String[]{"QUESTIONID"}, new String[]{"COLUMNALIASESID"}, 2));
                        sql.addJoin(new Join("WorkOrder", "Request_UDF_Attributes", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1));
                        

                        sql.addSelectColumn(Column.getColumn("ResourceTemplateMapping", "TEMPLATEID"));
                        sql.addSelectColumn(Column.getColumn("ResourceTemplateMapping", "RESOURCEID"));
                        sql.addSelectColumn(Column.getColumn("ResourceTemplateMapping", "MAPPINGID"));

                        sql.addSelectColumn(Column.getColumn("CatalogResource", "UID"));
                        sql.addSelectColumn(Column.getColumn("CatalogResource", "TITLE"));
                        sql.addSelectColumn(Column.getColumn("CatalogResource", "DESCRIPTION"));

                        sql.addSelectColumn(Column.getColumn("Resource_Question", "UID"));
                        sql.addSelectColumn(Column.getColumn("Resource_Question", "QUESTIONID"));
                        sql.addSelectColumn(Column.getColumn("Resource_Question", "CatResID"));

                        sql.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNALIASESID"));
                        sql.addSelectColumn(Column.getColumn("ColumnAliases", "API_NAME"));
                        sql.addSelectColumn(Column.getColumn("ColumnAliases", "TABLENAME"));
                        sql.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNNAME"));
                        sql.addSelectColumn(Column.getColumn("ColumnAliases", "FIELD_TYPE"));
                        sql.addSelectColumn(Column.getColumn("ColumnAliases", "REFERENCE_ENTITY_ID"));
                        sql.addSelectColumn(Column.getColumn("ColumnAliases", "ALIASNAME"));
                        
                        sql.addSelectColumn(Column.getColumn("Request_UDF_Attributes", "ATTRIBUTE_ID"));
                        sql.addSelectColumn(Column.getColumn("Request_UDF_Attributes", "WORKORDERID"));
                        sql.addSelectColumn(Column.getColumn("Request_UDF_Attributes", "ATTRIBUTE_JSON"));
                        sql.addSelectColumn(Column.getColumn("Request_UDF_Attributes", "ISDELETED"));

                        DataObject dobj = ResourcesUtil.getInstance().get(sql);
                        if (dobj.containsTable("WorkOrder")) {
                            // Entity id of "product", used to tell product references from other
                            // references.
                            Long productReferId=(Long)DBUtilities.getInstance().getResultObject("EntityDefinition", new Criteria(Column.getColumn("EntityDefinition", "API_NAME"), "product", 0), "ENTITY_ID");
                             
							Iterator itr = dobj.getRows("WorkOrder");
                            DataObject newResDO = DataAccessUtil.getInstance().constructDataObject();
                            while (itr.hasNext()) {
                                Row woRow = (Row) itr.next();
                                Long woId = (Long) woRow.get("WORKORDERID");
                                Long templateId = (Long) woRow.get("TEMPLATEID");
                                
                                Criteria udfCrit = new Criteria(Column.getColumn("Request_UDF_Attributes", "WORKORDERID"), woId, 0);
                                udfCrit = udfCrit.and(new Criteria(Column.getColumn("Request_UDF_Attributes", "ISDELETED"), false, 0));
                                // Only the attribute row not marked deleted supplies cost data;
                                // without it attributeJSON stays null and JSON costs come back
                                // null, which is stored as 0.
                                Row udfRow = dobj.getRow("Request_UDF_Attributes", udfCrit);
                                
                                JSONObject attributeJSON = null;
                                if(udfRow!=null) {
                                	attributeJSON = new JSONObject(udfRow.getString("ATTRIBUTE_JSON"));
                                }
                                
                                Iterator resItr = dobj.getRows("ResourceTemplateMapping", new Criteria(Column.getColumn("ResourceTemplateMapping", "TEMPLATEID"), templateId, 0));
                                while (resItr.hasNext()) {
                                    Row resTempRow = (Row) resItr.next();
                                    Long resId = (Long) resTempRow.get("RESOURCEID");

                                    Row catRow = dobj.getRow("CatalogResource", new Criteria(Column.getColumn("CatalogResource", "UID"), resId, 0));
                                    // One archive row per mapped resource; answers refer to it
                                    // through its RESOURCEID.
                                    Row arcRes = new Row("Arc_WorkOrder_CatResources");
                                    arcRes.set("WORKORDERID", woId);
                                    arcRes.set("TITLE", (String) catRow.get("TITLE"));
                                    arcRes.set("DESCRIPTION", (String) catRow.get("DESCRIPTION"));
                                    newResDO.addRow(arcRes);

                                    // Questions of the resource, each looked up in ColumnAliases
                                    // for its table, column, type and label.
                                    Iterator qstnItr = dobj.getRows("Resource_Question", new Criteria(Column.getColumn("Resource_Question", "CatResID"), resId, 0));
                                    while (qstnItr.hasNext()) {
                                        Row qstnRow = (Row) qstnItr.next();
                                        Long questionId= (Long) qstnRow.get("QUESTIONID");
                                        Row columnAliasRow = dobj.getRow("ColumnAliases", new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), questionId, 0));
                                        String tableName = (String) columnAliasRow.get("TABLENAME");
                                        String columnName = (String) columnAliasRow.get("COLUMNNAME");
                                        String fieldType = (String) columnAliasRow.get("FIELD_TYPE");
                                        Long referenceEntity= (Long) columnAliasRow.get("REFERENCE_ENTITY_ID");
                                        String displayName= (String) columnAliasRow.get("ALIASNAME");
                                        String apiName= (String) columnAliasRow.get("API_NAME");
                                        String answer = null;

                                        // Single Line answers are stored only when not blank.
                                        if ("Single Line".equals(fieldType)) {
                                            answer = (String) DBUtilities.getInstance().getResultObject(tableName, new Criteria(Column.getColumn(tableName, "WORKORDERID"), woId, 0), columnName);
                                            if(answer != null && !"".equals(answer.trim())){    
                                                Row arcCatResourceRow = new Row("Arc_WorkOrder_CatResQuestions");
                                                arcCatResourceRow.set("RESOURCEID", arcRes.get("RESOURCEID"));
                                                arcCatResourceRow.set("QUESTION", displayName);
                                                arcCatResourceRow.set("ANSWER", answer);
                                                newResDO.addRow(arcCatResourceRow);
                                            }
                                        } else if ("MultiSelect".equals(fieldType) || "CheckBox".equals(fieldType)) {
                                            // Multi-value fields give one answer row per non-null
                                            // value row of the request.
                                            SelectQuery msSql = new SelectQueryImpl(Table.getTable(tableName));
                                            msSql.addSelectColumn(Column.getColumn(tableName, "ID"));
                                            msSql.addSelectColumn(Column.getColumn(tableName, columnName));
                                            msSql.addSelectColumn(Column.getColumn(tableName, "WORKORDERID"));
                                            msSql.setCriteria(new Criteria(Column.getColumn(tableName, "WORKORDERID"), woId, 0));

                                            DataObject msDobj = DataAccessUtil.getInstance().get(msSql);
                                            if (msDobj.containsTable(tableName)) {
                                                Iterator msItr = msDobj.getRows(tableName);
                                                while (msItr.hasNext()) {
                                                    Row msRow = (Row) msItr.next();
                                                    Long valueId = (Long) msRow.get(columnName);
                                                    if (valueId != null) {
                                                        Row arcCatResourceRow = new Row("Arc_WorkOrder_CatResQuestions");
                                                        arcCatResourceRow.set("RESOURCEID", arcRes.get("RESOURCEID"));
                                                        arcCatResourceRow.set("QUESTION", displayName);
                                                        
                                                        Double answerCost = 0d;
                                                        // Without a reference entity the value is a pick
                                                        // list id whose text comes from
                                                        // Request_UDF_PickListValues and whose cost comes
                                                        // from the attribute JSON; product references use
                                                        // ComponentDefinition and any other reference uses
                                                        // SoftwareList.
                                                        if(referenceEntity==null) {
                                                        	answer = (String) DBUtilities.getInstance().getResultObject("Request_UDF_PickListValues", new Criteria(Column.getColumn("Request_UDF_PickListValues", "PickListID"), valueId, 0),"VALUE");
                                                            answerCost = getCostFromJSON( attributeJSON, apiName, valueId);
                                                        } else if(referenceEntity.equals(productReferId)) {
                                                        	Row productRow = DBUtilities.getInstance().getTheFirstRow("ComponentDefinition", new Criteria(new Column("ComponentDefinition", "COMPONENTID"), valueId, 0));
                                                        	answer = (String)productRow.get("COMPONENTNAME");
                                                            answerCost = (Double)productRow.get("COST");
                                                        } else {
                                                        	Row softwareRow = DBUtilities.getInstance().getTheFirstRow("SoftwareList",  new Criteria(new Column("SoftwareList", "SOFTWAREID"), valueId, 0));
                                                        	answer = (String)softwareRow.get("SOFTWARENAME");
                                                            answerCost = (Double)softwareRow.get("COST");
                                                        }
                                                        
                                                        arcCatResourceRow.set("ANSWER", answer);
                                                        // A null cost is stored as 0.
                                                        arcCatResourceRow.set("ANSWERCOST", answerCost==null?0d:answerCost);
                                                        newResDO.addRow(arcCatResourceRow);
                                                    }
                                                }
                                            }
                                        } else {
                                            // Any other field type holds a single value id,
                                            // resolved the same way as in the multi-value case.
                                            Long valueId = (Long) DBUtilities.getInstance().getResultObject(tableName, new Criteria(Column.getColumn(tableName, "WORKORDERID"), woId, 0), columnName);
                                            if (valueId != null) {
                                                Row arcCatResourceRow = new Row("Arc_WorkOrder_CatResQuestions");
                                                arcCatResourceRow.set("RESOURCEID", arcRes.get("RESOURCEID"));
                                                arcCatResourceRow.set("QUESTION", displayName);
                                                Double answerCost = 0d;
                                                if(referenceEntity==null) {
                                                	answer = (String) DBUtilities.getInstance().getResultObject("Request_UDF_PickListValues", new Criteria(Column.getColumn("Request_UDF_PickListValues", "PickListID"), valueId, 0),"VALUE");
                                                    answerCost = getCostFromJSON( attributeJSON, apiName, valueId);
                                                } else if(referenceEntity.equals(productReferId)) {
                                                	Row productRow = DBUtilities.getInstance().getTheFirstRow("ComponentDefinition", new Criteria(new Column("ComponentDefinition", "COMPONENTID"), valueId, 0));
                                                	answer = (String)productRow.get("COMPONENTNAME");
                                                    answerCost = (Double)productRow.get("COST");
                                                } else {
                                                	Row softwareRow = DBUtilities.getInstance().getTheFirstRow("SoftwareList",  new Criteria(new Column("SoftwareList", "SOFTWAREID"), valueId, 0));
                                                	answer = (String)softwareRow.get("SOFTWARENAME");
                                                    answerCost = (Double)softwareRow.get("COST");
                                                }
                                                
                                                arcCatResourceRow.set("ANSWER", answer);
                                                arcCatResourceRow.set("ANSWERCOST", answerCost==null?0d:answerCost);
                                                newResDO.addRow(arcCatResourceRow);
                                            }
                                        }
                                    }
                                }
                            }
                            // All catalog rows of every parent are added in one call.
                            DataAccessUtil.getInstance().add(newResDO);
                        }
                        // the catalog query covers all parent workorders at once
                        break;
                    }
                }
                logger.log(Level.FINE, "End Archive For : {0}", targetArchiveTable);
            } else {
                logger.log(Level.FINE, "idArray is NULL for : {0}", targetArchiveTable);
            }
        }
    }

    /**
     * Follows attributeJSON, then apiName, then the option id, then "cost".
     * JSONObject.NULL.equals(null) is true, so a null object at any level returns null. Example:
     * {"f":{"42":{"cost":15.5}}} with apiName f and option 42 gives 15.5; without a "cost" key it
     * gives null, and a non-numeric cost gives NaN through optDouble.
     */
    private Double getCostFromJSON(JSONObject attributeJSON, String apiName, Long option) throws Exception{
    	Double cost=null;
		if(!JSONObject.NULL.equals(attributeJSON)) {
			JSONObject apiObject = attributeJSON.optJSONObject(apiName);
			if(!JSONObject.NULL.equals(apiObject)) {
				JSONObject optionObj =  apiObject.optJSONObject(option.toString());
				if(!JSONObject.NULL.equals(optionObj) && optionObj.has("cost")) {
					cost = optionObj.optDouble("cost");
				}
			}
		}
		return cost;
	}

	/**
	 * Builds the id-list criteria on tableName.columnName; a null array gives null, which
	 * removeActiveData checks before deleting.
	 */
	public Criteria getCriteria(Long[] idArray, String tableName, String columnName) throws Exception {
        Criteria returnCriteria = null;

        if (idArray != null) {
            Column criteriaColumn = new Column(tableName, columnName);
            returnCriteria = new Criteria(criteriaColumn, idArray, 8);
        }
        return returnCriteria;
    }

    /**
     * Parses <root>/conf/SDPArchive.xml with the document builder from SecurityUtil and closes the
     * stream in finally; a missing file throws FileNotFoundException before the try.
     */
    public Document getDocument() throws Exception {
        Document returnDoc = null;
        String rootDir = SDDataManager.getInstance().getRootDir();

        String fileName = rootDir + File.separator + "conf" + File.separator + "SDPArchive.xml";

        File file = new File(fileName);
        FileInputStream xmlFileStream = new FileInputStream(file);
        try {
            DocumentBuilder docBuilder = SecurityUtil.getDocumentBuilder();
            returnDoc = docBuilder.parse(xmlFileStream);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (xmlFileStream != null) {
                xmlFileStream.close();
            }
        }
        return returnDoc;
    }

    /**
     * Finds the ids to act on for one XML element. The query selects all columns of the
     * CriteriaMainSelectColumn table plus any CriteriaOtherSelectColumn entries, adds the joins
     * under JoinList, and filters on Parent_WorkOrder.WORKORDERID with the parent ids, so the
     * joins must provide a table aliased Parent_WorkOrder. With draft="true" it also requires
     * RequestNotification.IS_DRAFT to be false. It returns distinct values of the main column, or
     * null when there is no main column element, the table is unknown, or nothing matches.
     */
    public Long[] getIdArrayForCriteria(Element criteriaElement, Long[] parentWorkOrderArray) throws Exception {
        // A null parent array is an error rather than an empty result.
        if (parentWorkOrderArray == null) {
            Exception e = new Exception("Parent WorkOrder Array is NULL");
            throw e;
        }

        Long[] resultLongArray = null;

        NodeList mainSelectColumnList = criteriaElement.getElementsByTagName("CriteriaMainSelectColumn");
        if (mainSelectColumnList.getLength() > 0) {
            Element mainSelectColumnElement = (Element) mainSelectColumnList.item(0);
            String selectTableName = mainSelectColumnElement.getAttribute("tableName");

            selectTableName = MDHSettings.getInstance().getDynamicTableName(selectTableName);
            
            // CHECK TABLE EXISTS IN DB 
            if(!tablesList.contains(selectTableName.trim())){
        		logger.log(Level.WARNING, "Archive : Table not found : " + selectTableName);
            	return null;
            }
            String selectColumnName = mainSelectColumnElement.getAttribute("columnName");
            String isParent = mainSelectColumnElement.getAttribute("isParent");

            SelectQueryImpl sq = new SelectQueryImpl(new Table(selectTableName));
            sq.addSelectColumn(new Column(selectTableName, "*"));

            NodeList otherSelectColumnList = criteriaElement.getElementsByTagName("CriteriaOtherSelectColumn");
            for (int otherSelectColIdx = 0; otherSelectColIdx < otherSelectColumnList.getLength(); otherSelectColIdx++) {
                Element otherSelectColumnElement = ((Element) otherSelectColumnList.item(otherSelectColIdx));
                String otherSelectTableName = otherSelectColumnElement.getAttribute("tableName");
                String otherSelectColumnName = otherSelectColumnElement.getAttribute("columnName");
                String otherSelectColumnAlias = otherSelectColumnElement.getAttribute("columnAlias");
                sq.addSelectColumn(new Column(otherSelectTableName, otherSelectColumnName, otherSelectColumnAlias));
            }

            NodeList joinList = criteriaElement.getElementsByTagName("JoinList");
            if (joinList.getLength() > 0) {
                Element joinListElement = (Element) joinList.item(0);
                addJoinToSelectQuery(joinListElement, sq);
            }

            Criteria parentCriteria = new Criteria(new Column("Parent_WorkOrder", "WORKORDERID"), parentWorkOrderArray, 8);
            String draft  = criteriaElement.getAttribute("draft");
            if(draft != null && "true".equals(draft)){
            	Criteria draftCrit = new Criteria(Column.getColumn("RequestNotification", "IS_DRAFT"), false, 0);
            	parentCriteria = parentCriteria.and(draftCrit);
            }
            sq.setCriteria(parentCriteria);

            String selectQuery = RelationalAPI.getInstance().getSelectSQL(sq);
            logger.log(Level.FINE, "SELECT QUERY IN GET CRITERIA : {0}", selectQuery);
            DataObject dataObject = ResourcesUtil.getInstance().get(sq);
            logger.log(Level.FINE, "DATAOBJECT : {0}", dataObject);
            // Reads the main column from the main table's rows, dropping duplicates.
            resultLongArray = getLongArrayFromDataObject(dataObject, selectTableName, selectColumnName);
        }
        return resultLongArray;
    }

    /**
     * Builds the copy query for one archiveTable element. The first SelectTable becomes the base
     * table; each SelectColumn is placed at its columnIndex and the columns are added in index
     * order, so indexes must run 0 to n-1 across all SelectTables. Example: TITLE at index 1 and
     * WORKORDERID at index 0 select WORKORDERID, TITLE. Each SelectTable's own JoinTable elements
     * are added to the query.
     */
    public SelectQueryImpl getArchiveSelectQuery(Element archiveTableElement) throws Exception {
        SelectQueryImpl sq = null;
        Criteria criteria = null;
        int totalSelectColumnCount = archiveTableElement.getElementsByTagName("SelectColumn").getLength();
        if (totalSelectColumnCount > 0) {
            Column[] selectColumnArray = new Column[totalSelectColumnCount];
            NodeList selectTableList = archiveTableElement.getElementsByTagName("SelectTable");
            for (int selectTableIdx = 0; selectTableIdx < selectTableList.getLength(); selectTableIdx++) {
                Element selectTableElement = (Element) selectTableList.item(selectTableIdx);

                String tableName = selectTableElement.getAttribute("tableName");
                tableName = MDHSettings.getInstance().getDynamicTableName(tableName);

                if (sq == null) {
                    sq = new SelectQueryImpl(new Table(tableName));
                }

                NodeList selectColumnList = selectTableElement.getElementsByTagName("SelectColumn");
                for (int selectColumnIdx = 0; selectColumnIdx < selectColumnList.getLength(); selectColumnIdx++) {
                    Element selectColumnElement = (Element) selectColumnList.item(selectColumnIdx);
                    String columnName = selectColumnElement.getAttribute("columnName");
                    String columnAlias = selectColumnElement.getAttribute("columnAlias");
                    String columnIndexStr = selectColumnElement.getAttribute("columnIndex");
                    String nullable = selectColumnElement.getAttribute("nullable");
                    
                    // Every column marked nullable="false" adds a criterion comparing it with
                    // null, ANDed with the others.
                    if("false".equals(nullable)){
                    	Criteria c = new Criteria(new Column(tableName, columnName), null, 1);
                        if(criteria == null){
                        	criteria = c;
                        }else{
                        	criteria = criteria.and(c);
                        }
                    }
                    
                    // A missing or non-numeric columnIndex throws NumberFormatException and fails
                    // the segment.
                    int columnIndex = Integer.parseInt(columnIndexStr);
                    Column column = null;
                    if (columnAlias != null && !"".equals(columnAlias.trim())) {
                        column = new Column(tableName, columnName, columnAlias);
                    } else {
                        column = new Column(tableName, columnName);
                    }
                    selectColumnArray[columnIndex] = column;
                }
                // Only JoinTable elements below this SelectTable are added.
                addJoinToSelectQuery(selectTableElement, sq);
            }

            for (int columnIndex = 0; columnIndex < totalSelectColumnCount; columnIndex++) {
                sq.addSelectColumn(selectColumnArray[columnIndex], columnIndex);
            }
        }
        
        if(criteria != null){
        	sq.setCriteria(criteria);
        }
        
        return sq;
    }

    /**
     * Returns the same columns as getArchiveSelectQuery, in the same columnIndex order, without
     * joins or criteria, so the INSERT column list lines up with the SELECT list.
     */
    public ArrayList getColumnsToInsert(Element archiveTableElement) throws Exception {
        ArrayList columnToInsert = new ArrayList();

        int totalSelectColumnCount = archiveTableElement.getElementsByTagName("SelectColumn").getLength();
        if (totalSelectColumnCount > 0) {
            Column[] selectColumnArray = new Column[totalSelectColumnCount];
            NodeList selectTableList = archiveTableElement.getElementsByTagName("SelectTable");
            for (int selectTableIdx = 0; selectTableIdx < selectTableList.getLength(); selectTableIdx++) {
                Element selectTableElement = (Element) selectTableList.item(selectTableIdx);

                String tableName = (String) selectTableElement.getAttribute("tableName");
                tableName = MDHSettings.getInstance().getDynamicTableName(tableName);

                NodeList selectColumnList = selectTableElement.getElementsByTagName("SelectColumn");
                for (int selectColumnIdx = 0; selectColumnIdx < selectColumnList.getLength(); selectColumnIdx++) {
                    Element selectColumnElement = (Element) selectColumnList.item(selectColumnIdx);
                    String columnName = selectColumnElement.getAttribute("columnName");
                    String columnAlias = selectColumnElement.getAttribute("columnAlias");
                    String columnIndexStr = selectColumnElement.getAttribute("columnIndex");
                    int columnIndex = Integer.parseInt(columnIndexStr);

                    Column column = null;
                    if (columnAlias != null && !"".equals(columnAlias.trim())) {
                        column = new Column(tableName, columnName, columnAlias);
                    } else {
                        column = new Column(tableName, columnName);
                    }
                    selectColumnArray[columnIndex] = column;
                }
            }

            for (int columnIndex = 0; columnIndex < totalSelectColumnCount; columnIndex++) {
                columnToInsert.add(selectColumnArray[columnIndex]);
            }

        }

        return columnToInsert;
    }

    /**
     * Adds one join per JoinTable element found anywhere below selectElement, since
     * getElementsByTagName searches all descendants. JoinColumn pairs are matched by position; the
     * base table name and alias go through getDynamicTableName while the referenced table does
     * not; and aliases are used only when both are non-blank, otherwise the plain join is built.
     */
    public void addJoinToSelectQuery(Element selectElement, SelectQueryImpl sq) {
        /*********************** Add Join Start ***********************/
        NodeList joinList = selectElement.getElementsByTagName("JoinTable");

        for (int joinIdx = 0; joinIdx < joinList.getLength(); joinIdx++) {
            Element joinElement = (Element) joinList.item(joinIdx);
            // joinType must be an integer string or the parse throws.
            String joinTypeStr = joinElement.getAttribute("joinType");
            int joinType = Integer.parseInt(joinTypeStr);
            String baseTableName = joinElement.getAttribute("baseTableName");
            
            baseTableName = MDHSettings.getInstance().getDynamicTableName(baseTableName);                        
            String baseTableAlias = joinElement.getAttribute("baseTableAlias");
            baseTableAlias = MDHSettings.getInstance().getDynamicTableName(baseTableAlias);
            String referencedTableName = joinElement.getAttribute("referencedTableName");
            String referencedTableAlias = joinElement.getAttribute("referencedTableAlias");

            boolean validBaseTableAlias = baseTableAlias != null && !"".equals(baseTableAlias.trim()) ? true : false;
            boolean validReferencedTableAlias = referencedTableAlias != null && !"".equals(referencedTableAlias.trim()) ? true : false;

            NodeList joinColumnList = joinElement.getElementsByTagName("JoinColumn");

            // Arrays sized to the number of JoinColumn elements keep the base and referenced
            // columns paired by position.
            String[] baseColumns = new String[joinColumnList.getLength()];
            String[] referencedColumns = new String[joinColumnList.getLength()];

            for (int joinColumnIdx = 0; joinColumnIdx < joinColumnList.getLength(); joinColumnIdx++) {
                Element joinColumnElement = (Element) joinColumnList.item(joinColumnIdx);
                String baseTableColumn = joinColumnElement.getAttribute("baseTableColumn");
                String referencedTableColumn = joinColumnElement.getAttribute("referencedTableColumn");

                baseColumns[joinColumnIdx] = baseTableColumn;
                referencedColumns[joinColumnIdx] = referencedTableColumn;
            }

            Join tableJoin = null;
            if (validBaseTableAlias && validReferencedTableAlias) {
                tableJoin = new Join(baseTableName, referencedTableName, baseColumns, referencedColumns, baseTableAlias, referencedTableAlias, joinType);
            } else {
                tableJoin = new Join(baseTableName, referencedTableName, baseColumns, referencedColumns, joinType);
            }

            if (tableJoin != null) {
                sq.addJoin(tableJoin);
            }
        }
        /*********************** Add Join End ***********************/
    }

    /**
     * Returns the workorder ids fetched by the given query, from which the qualified requests will be filtered
     * @param sq
     * @return
     * @throws Exception
     */
    public Long[] getWorkOrderId(SelectQuery sq) throws Exception {
        Long[] parentWorkOrderIdArray = null;
       
        // Returns the distinct WorkOrder.WORKORDERID values in the order read, or null when the
        // query finds nothing.
        DataObject workOrderDO = ResourcesUtil.getInstance().get(sq);
        parentWorkOrderIdArray = getLongArrayFromDataObject(workOrderDO, "WorkOrder", "WORKORDERID");
        
        return parentWorkOrderIdArray;
    }

    /**
     * Drops requests whose To or CC recipients match an exception rule. One criteria is built per
     * rule on RECIPIENT_EMAIL, limited to TO or CC; all rules are ORed and then limited to the
     * given ids, and matching requests are removed by re-reading the remaining ids from WorkOrder
     * or Arc_WorkOrder. The input comes back as it was when it is null or empty, when there are no
     * rules, or when nothing matches; null comes back when every request is excluded.
     */
    public Long[] handleToCcException(Long[] workOrderIdArray,Boolean isArchive) throws Exception {
       
    	 if(workOrderIdArray != null && workOrderIdArray.length>0 && !emailFilterDataObj.isEmpty()) {
    		 String tableName="WorkOrder_Recipients";
    		 String joinTableName="WorkOrder";
    		 // For archived requests both the recipient table and the re-read table switch to
    		 // their Arc_ versions.
    		 if(isArchive) {
    			  tableName="Arc_WorkOrder_Recipients";
     		      joinTableName="Arc_WorkOrder";
    		 }
             Criteria mainCriteria = null;
    		 Iterator itr =  emailFilterDataObj.getRows("Archive_Exceptions");
             while(itr.hasNext()) {
                 Row row = (Row)itr.next();
                 String ruleStr = (String) row.get("RULE_STRING");
                 String condVal = (String) row.get("CONDITION_STRING");
                 String data = (String) row.get("VALUE");
                 logger.log(Level.FINE, "ruleStr Length @ handleToCcException : {0}", ruleStr);
                 logger.log(Level.FINE, "condVal Length @ handleToCcException : {0}", condVal);
                 logger.log(Level.FINE, "data Length @ handleToCcException : {0}", data);
                 
                 // Condition strings map to comparator codes for getStringCriteria; an
                 // unrecognised condition keeps -1.
                 int comparator = -1;
                 
                 if(condVal.equals("CONTAIN") ||condVal.equals("BEGINS") || condVal.equals("ENDS")){ 
                 	comparator=3;
                 }
                 else if(condVal.equals("D_N_CONTAIN")){
                 	comparator=2;
                 }
                 else if(condVal.equals("IS")){
                 	comparator=1;
                 }
                 else if(condVal.equals("IS_NOT")){
                 	comparator=0;
                 }
                 
                 StringUtil strUtil = new StringUtil();
                 // The rule value is a comma-separated list, so "alpha,beta" becomes two patterns.
                 Vector dataVector = strUtil.makeVector(data, COMMA);
                 Column column = Column.getColumn(tableName, "RECIPIENT_EMAIL");
         	     
         	     Criteria criteria = SDArchiveRuleUtil.getInstance().getStringCriteria(column, dataVector, condVal, comparator);
         	            
                 // TO_EMAIL rules apply only to TO recipients and CC_EMAIL rules only to CC
                 // recipients.
                 if("TO_EMAIL".equals(ruleStr)){
                	 Criteria toCriteria = new Criteria(Column.getColumn(tableName, "TO_CC_BCC"), "TO", 0);    
                	 criteria = criteria.and(toCriteria);
                 }
                 else if("CC_EMAIL".equals(ruleStr)){
                	 Criteria ccCriteria = new Criteria(Column.getColumn(tableName, "TO_CC_BCC"), "CC", 0);
                	 criteria = criteria.and(ccCriteria);
                 }
                 
                 logger.log(Level.FINE, "criteria @ handleToCcException : {0}", criteria);
                 
                 // Rules are ORed, so matching any one rule excludes the request.
                 if (mainCriteria == null) {
                	 mainCriteria = criteria;
                 }
                 else {
                	 mainCriteria = mainCriteria.or(criteria);
                 }
             }
             if(mainCriteria != null) {
            	 logger.log(Level.FINE, "mainCriteria @ handleToCcException : {0}", mainCriteria);
            	 // Restricts the recipient lookup to the page's ids.
            	 Criteria woIdCriteria = new Criteria(Column.getColumn(tableName, "WORKORDERID"), workOrderIdArray, 8);
            	 mainCriteria = mainCriteria.and(woIdCriteria);
            	 logger.log(Level.FINE, "mainCriteria after applying woId criteria @ handleToCcException : {0}", mainCriteria);
                 DataObject doNotArchiveDataObj = DataAccessUtil.getInstance().get(tableName, mainCriteria);
                 if (!doNotArchiveDataObj.isEmpty()) {
                     Long[] doNotArchiveIds = getLongArrayFromDataObject(doNotArchiveDataObj, tableName, "WORKORDERID");
                     logger.log(Level.INFO, "doNotArchiveIds length @ handleToCcException : {0}", doNotArchiveIds.length);
                     if(doNotArchiveIds!=null && doNotArchiveIds.length>0) {
                    	 //Resolve the permissible workorder list excluding notify cc and to of workorders
                    	 Criteria c1 = new Criteria(Column.getColumn(joinTableName, "WORKORDERID"), workOrderIdArray, 8);
                    	 Criteria c2 = new Criteria(Column.getColumn(joinTableName, "WORKORDERID"), doNotArchiveIds, 9);
                         // Re-reads the page's ids that are not in the exclusion list; with 1000
                         // ids of which 3 match a rule, 997 come back, in the order of this read.
                         DataObject archiveDataObj = DataAccessUtil.getInstance().get(joinTableName, c1.and(c2));
                         if (!archiveDataObj.isEmpty()) {
                             workOrderIdArray = getLongArrayFromDataObject(archiveDataObj, joinTableName, "WORKORDERID");
                         } else {
                             //every workorder in the batch is excluded
                             workOrderIdArray = null;
                         }
                     }                     
                 }
             }
            
        }
    	 return workOrderIdArray;	 
    }
    /**
     * Collects the column's values from the table's rows, keeping first occurrences in order and
     * skipping repeats: 5, 7, 5 gives [5, 7]. Returns null when the data object is empty or lacks
     * the table.
     */
    public Long[] getLongArrayFromDataObject(DataObject dataObject, String tableName, String columnName) throws Exception {
        if (!dataObject.isEmpty()) {
            if (dataObject.containsTable(tableName)) {
                ArrayList<Long> array = new ArrayList<Long>();
                Iterator itr = dataObject.get(tableName, columnName);
                Long idValue = null;
                while (itr.hasNext()) {
                    idValue = (Long) itr.next();
                    //skip duplicate values
                    if(!array.contains(idValue)){
                            array.add(idValue);
                    }
                }
                return array.toArray(new Long[array.size()]);
            }
        }
        return null;
    }

    /**
     * Runs one SQL statement on a connection taken from DBUtilities; the statement is closed and
     * the connection handed back through closeConnection in finally. Errors are logged with the
     * query text and rethrown.
     */
    public void executeUpdateQuery(String updateQuery) throws Exception
    {
    	Connection conn = null;
    	Statement stmt = null;
        try {
            conn = DBUtilities.getInstance().getConnection("SDArchiveUtil update query");
            stmt = conn.createStatement();
            stmt.executeUpdate(updateQuery);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while executeUpdateQuery in SDArchiveUtil QUERY : {0}", updateQuery);
            logger.log(Level.SEVERE, "Exception while executeUpdateQuery in SDArchiveUtil EXCEPTION MESSAGE : {0}", e.getMessage());
            e.printStackTrace();
            throw e;
        } finally {
            if (stmt != null) {
                stmt.close();
            }

            if (conn != null) {
                DBUtilities.getInstance().closeConnection(conn);
            }
        }
    }
    /**
     * Names the folder of a block of WO_GROUP_COUNT ids: firstID = (id / 1001) * 1000 + 1 with
     * integer division, lastID = firstID + 999. Example: 1500 / 1001 = 1, so the folder is
     * "1001_2000"; 999 gives "1_1000".
     */
    public String getDescFolder(Long workOrderId) throws Exception {

        Long firstID = (((workOrderId / (WO_GROUP_COUNT + 1)) * WO_GROUP_COUNT) + 1);
        Long lastID = firstID + WO_GROUP_COUNT - 1;
        String subDir = firstID + "_" + lastID;
        return subDir;
    }

    /**
     * Writes one notification's description to <baseDirForNotification>/<range>/<id>.html after
     * rewriting image links to archive URLs and cleaning the HTML.
     */
    private void moveNotificationToFile(Row notificationRow, ArrayList createdFilesList) throws Exception {
      
        Long notificationId = (Long) notificationRow.get("NOTIFICATIONID");
        
        logger.log(Level.FINE, "Going to move Description to File For Notification : {0}", notificationId);
        // The range folder is computed from the notification id, not the request id.
        String subDir = getInstance().getDescFolder(notificationId);

        String targetFolderName = baseDirForNotification + File.separator + subDir;
          
        String description  = (String) notificationRow.get("DESCRIPTION");
        
        description = modifyContentValue(null, description, "Arc_Notification");
        description = StringUtil.getInstance().getCleanHTML(description);
   
        writeToFile(targetFolderName, notificationId, description, createdFilesList);
    }

    /**
     * First pass loads attachment content into each row's DESCRIPTION and queues the attachment
     * for deletion after archiving; second pass writes every row to a file. Empty attachment
     * content leaves the column value but still queues the attachment.
     */
    private void handleNotificationDesc(DataObject dataObj, ArrayList createdFilesList, ArrayList<Long> contentAttachments) throws Exception {
          // Nothing to do without RequestNotificationToDesc rows.
          if (dataObj.isEmpty() || !dataObj.containsTable("RequestNotificationToDesc")) {
            return;
        }
        Iterator rowItr = dataObj.getRows("RequestNotificationToDesc");
        while (rowItr.hasNext()) {
            Row tmpRow = (Row) rowItr.next();
            Long attachID = (Long) tmpRow.get("ATTACHMENTID");
            if (attachID != null) {
                String content = AttachmentUtil.getInstance().readDescriptionAsAttachment(attachID);
                // This method does not save the data object; the updated DESCRIPTION is read by
                // the file step below.
                if (content.length() > 0) {
                    tmpRow.set("DESCRIPTION", content);
                    dataObj.updateRow(tmpRow);
                }
                contentAttachments.add(attachID);
            }
        }
           rowItr = dataObj.getRows("RequestNotificationToDesc");
           while(rowItr.hasNext()){
                   Row notificationRow = (Row) rowItr.next();
                   moveNotificationToFile(notificationRow, createdFilesList);
           }
    }
    /**
     * For each request of the segment, pages through its notifications 500 at a time, fills in
     * description rows for older notifications, writes descriptions to files, and then moves its
     * history files. Any failure is logged and rethrown so archiveAndRemoveData can delete the
     * files already written. A null or empty id array only logs.
     */
    public void moveContentsToFile(Long[] parentIdArray, ArrayList createdFilesList, ArrayList<Long> contentAttachments) throws Exception {
        if (parentIdArray != null && parentIdArray.length > 0) {

                           // Built once; only its criteria and range change per request and page.
                           SelectQuery notifyDescSQ = SDArchiveQueryUtil.getInstance().getSelectQueryForNotificationArchive();
                           int notificationBatchSize = 500;
                           for (int i=0; i < parentIdArray.length; i++) {
                               
                                 Long workOrderId = parentIdArray[i];
                                 try {
                                         Criteria notifyCriteria = new Criteria(new Column("WorkOrder", "WORKORDERID"), workOrderId, 0);
                                         notifyDescSQ.setCriteria(notifyCriteria);
                                         int rangeStart = 1;
                                         boolean hasMoreNotifications = true;
                                         // With 1200 notifications the ranges start at 1, 501 and
                                         // 1001 and fetch 500, 500 and 200; the short page ends
                                         // the loop. Exactly 500 needs a second fetch, which
                                         // returns 0 and breaks.
                                         while(hasMoreNotifications){
                                                   Range notifyRange = new Range(rangeStart, notificationBatchSize);
                                                   notifyDescSQ.setRange(notifyRange);
                                                   DataObject notifyDataObject = DataAccessUtil.getInstance().get(notifyDescSQ);
                                                   int fetchedCount = 0;
                                                   if(!notifyDataObject.isEmpty() && notifyDataObject.containsTable("Notify_WorkOrder")){
                                                            fetchedCount = notifyDataObject.size("Notify_WorkOrder");
                                                   }
                                                   if(fetchedCount==0){
                                                       hasMoreNotifications = false;
                                                       break;
                                                   }

                                                   // Adds RequestNotificationToDesc rows for
                                                   // notifications stored in the older tables.
                                                   notifyDataObject = handleOldNotificationTable(notifyDataObject);

                                                   if(!notifyDataObject.isEmpty() && notifyDataObject.containsTable("RequestNotificationToDesc")){
                                                            handleNotificationDesc(notifyDataObject, createdFilesList, contentAttachments);
                                                   }
                                                   if(fetchedCount < notificationBatchSize){
                                                            hasMoreNotifications = false;
                                                   }else{
                                                            rangeStart += notificationBatchSize;
                                                   }
                                                   logger.log(Level.FINE, "Processed notification batch for workOrderId:{0}, rangeStart:{1}, fetchedCount:{2}", new Object[]{workOrderId, rangeStart, fetchedCount});
                                         }
                                         // History files move after the notifications of this
                                         // request are done.
                                         handleDescHistory(workOrderId);

                                 } catch (Exception e) {
                                         logger.log(Level.SEVERE, "Exception @ moveContentsToFile(...) for parentId :{0}",workOrderId);
                                         e.printStackTrace();
                                         throw e;
                                 }
                         }
        } else {
            logger.log(Level.SEVERE, "workOrderIdArray is NULL @ moveContentsToFile(...)");
        }
   }
    
    /**
     * Creates the folder if needed, writes content as <id>.html with the platform default charset
     * from getBytes, and records the path so a failed segment can delete it. The stream is closed
     * in finally.
     */
    private void writeToFile(String targetFolderName, Long id, String content, ArrayList createdFilesList) throws Exception {
        File file = new File(targetFolderName);
        file.mkdirs();
        FileOutputStream fos = null;
        try {
            String targetFileName = targetFolderName + File.separator + id.toString() + ".html";
            logger.log(Level.FINE, "targetFileName in writeToFile : {0}", targetFileName);
            fos = new FileOutputStream(targetFileName);
            byte[] bufr = content.getBytes();
            fos.write(bufr);
            logger.log(Level.FINE, "Write To File Completed : {0}", id);
            if (createdFilesList == null) {
                createdFilesList = new ArrayList();
            }
            createdFilesList.add(targetFileName);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occured in writeTofile : {0}", e.getMessage());
            e.printStackTrace();
            throw e;
        } finally {
            if (fos != null) {
                fos.close();
                logger.log(Level.FINE, "Closing FOS in writeTofile : {0}", id);
            }
        }
    }

    /**
     * Deletes each listed path that still exists; results are only logged, so a file that cannot
     * be deleted is not reported as an error.
     */
    private void deleteFiles(ArrayList filesList) throws Exception {
        if (filesList != null && filesList.size() > 0) {
            for (int i = 0; i < filesList.size(); i++) {
                String fileName = (String) filesList.get(i);
                File fileObject = new File(fileName);
                if (fileObject.exists()) {
                    boolean isDeleted=fileObject.delete();
                    logger.log(Level.FINE, "Delete {0} : "+isDeleted, fileName);
                }
            }
        }
    }

    /**
     * Adds an entry to the ErrorLog table under the Admin module.
     */
    public void addArchiveLog(Long ownerId, String logMessage, String probCause, String logType, String logAction) {
        DataObject dataObject = null;
        try {

            // A null owner is stored as 1.
            if (ownerId == null) {
                ownerId = new Long(1l);
            }

            Row errorLogRow = new Row("ErrorLog");
            errorLogRow.set("OCCURREDTIME", new Long(System.currentTimeMillis()));
            errorLogRow.set("MESSAGE", logMessage);
            errorLogRow.set("ERRORMODULE", "Admin");
            errorLogRow.set("SUBERRORMODULE", "Data Deletion/Archiving");
            errorLogRow.set("OWNERID", ownerId);
            errorLogRow.set("PROBABLECAUSE", probCause);
            errorLogRow.set("TYPE", logType);
            errorLogRow.set("ACTION", logAction);
            // The IP address is recorded only when the current thread has an HTTP request.
            HttpServletRequest httpServletRequest = SecurityUtil.getCurrentRequest();
            if (httpServletRequest != null) {
                errorLogRow.set("IPADDRESS", httpServletRequest.getRemoteAddr());
            }
            dataObject = ResourcesUtil.getInstance().constructDataObject();
            dataObject.addRow(errorLogRow);
            // Any failure is logged and swallowed, so logging does not interrupt archiving.
            ResourcesUtil.getInstance().add(dataObject);

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occured when adding archive log");
            logger.log(Level.SEVERE, "DataObject : {0}", dataObject);
            e.printStackTrace();
        }
    }

    /**
     * Guards against running with exceptions enabled but no rules. Returns true when
     * ALLOW_EXCEPTION is not exactly "true" or when any rule of exType exists; returns false, with
     * a Warning log entry, when exceptions are enabled and none exist. An error while checking is
     * logged and yields true, so the operation proceeds.
     */
    private boolean isExceptionConfigSafe(String exType, String category, String operationName) {
        try {
            GlobalConfigUtil globalConfigUtil  = GlobalConfigUtil.getInstance();
            String isExceptionAllowed = globalConfigUtil.getGlobalConfigValue("ALLOW_EXCEPTION", category);
            if (!"true".equals(isExceptionAllowed)) {
                return true;
            }
            Criteria typeCrit = new Criteria(Column.getColumn("Archive_Exceptions", "EXCEPTION_TYPE"), exType, 0);
            // Counts rules of every RULE_STRING for this type, not only TO_EMAIL and CC_EMAIL.
            DataObject exDObj = DataAccessUtil.getInstance().get("Archive_Exceptions", typeCrit);
            if (!exDObj.isEmpty()) {
                return true;
            }

            String safetyMsg = "Scheduled " + operationName + " aborted: Exception rules are enabled but no exception criteria rows found "
                    + "in ARCHIVE_EXCEPTIONS table. Please reconfigure the exception rules to proceed.";
            addArchiveLog(null, safetyMsg, "", "Warning", "");
            logger.log(Level.SEVERE, safetyMsg);
            return false;

        } 
        catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in isExceptionConfigSafe for type: " + exType, e);

        }
        return true;
    }
    
    /**
     * Builds INSERT INTO target (columns) SELECT ... FROM source [joins] WHERE criteria for tables
     * whose XML asks for all columns. Columns are the ColumnAliases entries of the source table
     * with no FIELD_GROUP, plus primaryCol. Selectable UDF columns of dynamic UDF and worklog
     * tables are replaced by the display name of the referenced record through LEFT JOINs; all
     * other columns are copied from the source table.
     */
    private String getInsertQuery(String targetArchiveTable, String sourceTableName, SelectQueryImpl sq, String primaryCol) throws Exception {
        DataObject udfDO = ServiceDeskUtil.getInstance().getUDFDO(sourceTableName);
        Criteria tableCrit = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), sourceTableName, 0);
        Criteria questionSkipCriteria = new Criteria(com.adventnet.ds.query.Column.getColumn("ColumnAliases","FIELD_GROUP"),null,0);
        Criteria queryCrit = sq.getCriteria();
        Vector columnsVec = DBUtilities.getInstance().getResultVector("ColumnAliases", tableCrit.and(questionSkipCriteria), "COLUMNNAME");
        // The primary column is added last so every row keeps its key.
        columnsVec.add(primaryCol);
        String columnName = "";
        String referFieldTableName;
        String referFieldIDColumn;
        String referFieldNameColumn;
        String joinString;
        String selectColumnString;

        StringBuffer colsToInsertStr = new StringBuffer("INSERT INTO ");

        StringBuffer colsFromInsertStr = new StringBuffer(" SELECT ");
        StringBuffer joinStr = new StringBuffer(" ");

        colsToInsertStr.append(targetArchiveTable).append(" (");

        for (int colindex = 0; colindex < columnsVec.size(); colindex++) {
            if (colindex > 0) {
                colsToInsertStr.append(COMMA);
                colsFromInsertStr.append(COMMA);
            }
            columnName = (String) columnsVec.get(colindex);
            colsToInsertStr.append(columnName);
            // Read again for every column.
            ArrayList<String> dynamicTables = RequestUDFUtil.getInstance().getUDFTableList(true, false, true, false);
            //UDF columns of dynamic UDF tables and worklog tables are resolved to their display values
            if(columnName.startsWith("UDF_") && (dynamicTables.contains(sourceTableName) || sourceTableName.toLowerCase().contains("worklog"))) {
            	// Field type and reference come from the source table's UDF data object.
            	Criteria fieldCrit = new Criteria(Column.getColumn("ColumnAliases", "COLUMNNAME"), columnName, 0);
            	String fieldType = (String)udfDO.getValue("ColumnAliases", "FIELD_TYPE", fieldCrit);
            	if(AdditionalFieldConstants.SELECTABLE_FIELD_TYPES.contains(fieldType)) {
            		Entity referEntity;
            		Long referEntityID = (Long)udfDO.getValue("ColumnAliases", "REFERENCE_ENTITY_ID", fieldCrit);
            		String lookUpField = "name";
            		// Without a reference entity the option entity is used, worklog_option for
            		// worklog tables and request_option otherwise; with one, the referenced entity
            		// is taken, and the request field's reference field, when it declares one,
            		// replaces "name" as the looked-up field.
            		if(referEntityID==null) {
            			if(sourceTableName.toLowerCase().contains("worklog")) {
            				referEntity = Entity.getByName("worklog_option");
            			} else {
            				referEntity = Entity.getByName("request_option");
            			}
            		} else {
            			String apiName = (String)udfDO.getValue("ColumnAliases", "API_NAME", fieldCrit);
            			Field field = EntityFields.getFieldByName(Entity.getByName("request"), apiName);
            			if (field != null && field.getRefEntity() != null) {
            	             if (field.getReferenceField() != null) {
            	            	 lookUpField = field.getReferenceField();
            	             } 
            	         }
            			referEntity = Entity.getByName(SDModuleUtil.getEntityName(referEntityID));
            		}
            		// Example for column UDF_CHAR1: alias UDF_CHAR1_alias and join "LEFT JOIN
            		// <table> UDF_CHAR1_alias ON <source>.UDF_CHAR1= UDF_CHAR1_alias.<id column>".
            		String aliasName = columnName+"_alias";
            		referFieldTableName = referEntity.getFieldByName(lookUpField).getTableName();
                    referFieldIDColumn = referEntity.getIdentifierField().getColumnName();
                    //SDOrganization is keyed by ORG_ID
                    if(referFieldTableName.equalsIgnoreCase("SDOrganization")){
                    	referFieldIDColumn = "ORG_ID";
                    }
                    referFieldNameColumn = referEntity.getFieldByName(lookUpField).getColumnName();
                    joinString = "LEFT JOIN " +referFieldTableName+" "+aliasName+" ON "+sourceTableName+"."+columnName+"= "+aliasName+"."+referFieldIDColumn+" ";
                    selectColumnString = aliasName+"."+referFieldNameColumn;
                    //departments are shown along with their site name
                    if(RequestUDFUtil.getInstance().isDependentReferEntity(referEntity) && referEntity.getName().equals("department")){
                    	joinString=joinString+"LEFT JOIN SDOrganization "+ aliasName+"_Site ON "+aliasName+".SITEID= "+aliasName+"_Site.ORG_ID ";
                    	selectColumnString = "concat_ws ( ',' , "+aliasName+"."+referFieldNameColumn+" ,  "+ aliasName+"_Site.NAME ) ";
                    }
                    // Single-value fields select the joined name directly.
                    if(fieldType.equals("Pick List")||fieldType.equals("Radio")){
                    	colsFromInsertStr.append(selectColumnString);
                    	joinStr.append(joinString);
                    } else if (fieldType.equals("MultiSelect") ||fieldType.equals("CheckBox")) {
                    	// Outside "mssql" the joined names are aggregated into one ';' separated
                    	// string with array_agg, which needs the GROUP BY added at the end.
                    	if(!ConnectionUtil.getActiveDBServer().equals("mssql")){
                        	colsFromInsertStr.append(" array_to_string(array_agg("+selectColumnString+"),';') ");
                    		joinStr.append(joinString);
                    	}else if(!RequestUDFUtil.getInstance().isDependentReferEntity(referEntity)){
                        	// On "mssql" each row builds its ';' separated list in a correlated
                        	// subquery over the source table with the same criteria and the same
                        	// primary key; STUFF removes the leading ';'.
                        	colsFromInsertStr.append(" STUFF((SELECT ';' + "+aliasName+"."+referFieldNameColumn+" FROM "+ sourceTableName +"  as rmf "
            						+" LEFT JOIN "+referFieldTableName+" AS "+aliasName+" ON rmf."+columnName+" = "+aliasName+"."+referFieldIDColumn
                        			+" where "+queryCrit+" AND rmf."+primaryCol+" = "+ sourceTableName +"."+primaryCol
                        			+" FOR XML PATH ('')), 1, 1, '') AS "+columnName+" ");
                    	}else if(referEntity.getName().equals("department")){
                    			// Department variant: also joins the site and leaves out empty
                    			// values.
                    			colsFromInsertStr.append(" STUFF((SELECT ';' + "+selectColumnString+" FROM "+ sourceTableName +"  as rmf "
                    					+" LEFT JOIN "+referFieldTableName+" AS "+aliasName+" ON rmf."+columnName+" = "+aliasName+"."+referFieldIDColumn
                    					+" LEFT JOIN SDOrganization "+ aliasName+"_Site ON "+aliasName+".SITEID= "+aliasName+"_Site.ORG_ID "
                    					+" where "+queryCrit+" AND rmf."+primaryCol+" = "+ sourceTableName +"."+primaryCol
                    					+" AND " + selectColumnString+" <> '' "
                    					+" FOR XML PATH ('')), 1, 1, '') AS "+columnName+" ");
                    	}
                    }
            	} else {
            		colsFromInsertStr.append(sourceTableName).append(DOT).append(columnName);
            	}
            } else {
            	colsFromInsertStr.append(sourceTableName).append(DOT).append(columnName);
            }
        }
        colsToInsertStr.append(")");
        colsFromInsertStr.append(" from ").append(sourceTableName);
        colsFromInsertStr.append(joinStr);
        // The criteria of the select query supply the WHERE clause as text.
        colsFromInsertStr.append(" where ").append(queryCrit);
        colsToInsertStr.append(colsFromInsertStr.toString());
        // Multi-select tables get GROUP BY primaryCol so each record becomes one row.
        ArrayList<String> multiSelectTables = RequestUDFUtil.getInstance().getTablesforConfig("current_multi_select_tables", true, false);
        if(multiSelectTables.contains(sourceTableName) || sourceTableName.contains("WorklogMultiSelectFields")){
        	colsToInsertStr.append(" group by "+primaryCol);
        }
        return colsToInsertStr.toString();
    }
     /**
      * Moves the request's history folder from
      * fileAttachments/[helpdesk/]History/Request/<range>/<id> to
      * archive/[helpdesk/]arcHistory/Request/<range>/ and then rewrites each file's image links to
      * archive URLs. The helpdesk folder level is added only for a helpdesk other than the default
      * one.
      */
     private void handleDescHistory(Long woID) throws Exception {
    	String fileRange = AttachmentUtil.getInstance().getFolderNameForID(woID);
    	Long helpDeskID = MDHThreadLocal.getHelpdesk();
    	String portalBasedPath = MDHSettings.getInstance().getDefaultHelpdeskId().equals(helpDeskID) ? "" :  helpDeskID + File.separator;
 		File src = new File( SDDataManager.getInstance().getRootDir() + File.separator + "fileAttachments" + File.separator
				+ portalBasedPath + "History"+ File.separator + "Request" + File.separator + fileRange + File.separator + woID);
		File dest = new File(SDDataManager.getInstance().getRootDir() + File.separator + "archive" +
				File.separator +  portalBasedPath +"arcHistory" + File.separator + "Request" + File.separator +fileRange );
		// Copies and then deletes the source, so a copy that throws leaves the source in place.
		if(src.exists() && src.isDirectory()){
			FileUtils.copyDirectoryToDirectory(src, dest);
			FileUtils.deleteDirectory(src);
		}
        // Files in the archive folder are processed even when there was no source folder to move.
        File destFolder = new File(dest.getAbsolutePath() + File.separator + woID);
        File[] destFiles = destFolder.listFiles();
        if(destFiles != null){
        	for(int i = 0; i<destFiles.length; i++){
        		if(destFiles[i].isFile()) {
        			FileInputStream inputStream = new FileInputStream(destFiles[i]);
        			InputStreamReader streamReader = new InputStreamReader(inputStream, "UTF-8");
        			FileOutputStream outputStream = null;
        			BufferedReader nbr = null;
        			try { 
        				nbr = new BufferedReader(streamReader); 
        				StringBuilder oldContent = new StringBuilder(); 
        				String line = null; 
        				// readLine drops line terminators, so the rewritten file has its lines
        				// joined.
        				while ((line = nbr.readLine()) != null) { 
        					oldContent.append(line); 
        				} 
        				String modifiedContent =  modifyContentValue(null, oldContent.toString(), "Arc_WorkOrder");
        				//open the file for writing only after its content has been read
        				outputStream = new FileOutputStream(destFiles[i]);
        				outputStream.write(modifiedContent.getBytes());
        			} catch (Exception e) { 
        				logger.log(Level.SEVERE,"Exception while archiving request history", e); 
        			}
        			finally { 
        				// Readers and streams are closed in finally; a failure on one file is
        				// logged and the next file is processed.
        				if (nbr != null) nbr.close();
        				inputStream.close();
        				if (outputStream != null) outputStream.close();
        			} 
        		}
        	}
        }
 	}
     
     /**
      * Rewrites request image and video links in HTML to their archive equivalents. An img src
      * starting with /api/v3/requests becomes /api/v3/archive_requests, and then the sub-resource
      * segment is renamed according to the target table and, for history diffs, the column.
      * Example for Arc_NotesImages: /api/v3/requests/5/notes/9 becomes
      * /api/v3/archive_requests/5/archive_notes/9. A null value is returned as is, and targets
      * without a branch, such as Arc_WorkOrder, only change the prefix.
      */
     public String modifyContentValue(String columnName, String value, String targetArchiveTable) throws Exception{
		 if(value == null)
			 return value;
		 org.jsoup.nodes.Document htmlDoc = Jsoup.parse(value);
		 Elements	imageElements = htmlDoc.getElementsByTag("img");
		 for (org.jsoup.nodes.Element img : imageElements) {
			 String imageSrc = img.attr("src");
			 if (imageSrc.startsWith("/api/v3/requests") && targetArchiveTable != null) {
				 imageSrc = imageSrc.replaceAll("/api/v3/requests", "/api/v3/archive_requests");
				 if("Arc_NotesImages".equals(targetArchiveTable)) {
					 imageSrc = imageSrc.replaceAll("/notes", "/archive_notes");
				 } else if("Arc_ChargesImages".equals(targetArchiveTable)) {
					 // Worklogs under a task become /archive_task/.../archive_worklogs; a worklog
					 // of the request itself becomes /archive_worklog.
					 if (imageSrc.contains("/tasks")) {
						 imageSrc = imageSrc.replaceAll("/tasks", "/archive_task");
						 imageSrc = imageSrc.replaceAll("/worklogs", "/archive_worklogs");
					 } else {
						 imageSrc = imageSrc.replaceAll("/worklogs", "/archive_worklog");
					 }
				 } else if("Arc_TaskImages".equals(targetArchiveTable)) {
					 imageSrc = imageSrc.replaceAll("/tasks", "/archive_task");
				 } else if("Arc_CommentImages".equals(targetArchiveTable)) {
					 imageSrc = imageSrc.replaceAll("/tasks", "/archive_task");
					 imageSrc = imageSrc.replaceAll("/comments", "/archive_task_comment");
				 } else if("Arc_TaskDetailsHistoryDiff".equals(targetArchiveTable) && columnName!=null) {
					 if("Comments".equals(columnName)) {
						 imageSrc = imageSrc.replaceAll("/tasks", "/archive_task");
						 imageSrc = imageSrc.replaceAll("/comments", "/archive_task_comment");						 
					 }
					 else if ("Description".equals(columnName)){
						 imageSrc = imageSrc.replaceAll("/tasks", "/archive_task");
						 imageSrc = imageSrc.contains("/worklogs") ? imageSrc.replaceAll("/worklogs", "/archive_worklogs") : imageSrc;						 
					 }
				 } else if("Arc_WorkOrderHistoryDiff".equals(targetArchiveTable) && columnName!=null) {
					 if("NOTE".equals(columnName)) {
						 imageSrc = imageSrc.replaceAll("/notes", "/archive_notes");
					 } else if ("Description".equals(columnName)) {
						 imageSrc = imageSrc.replaceAll("/worklogs", "/archive_worklog");
					 }
				 } else if("Arc_Notification".equals(targetArchiveTable)) {
					 imageSrc = imageSrc.replaceAll("/notifications", "/archive_notification");
				 }
				 img.attr("src", imageSrc);
			 }
			 // Video links in data-video-id get the prefix change and, for notifications, the
			 // notification segment rename.
			 String videoSrc = img.attr("data-video-id");
			 if(videoSrc!=null && videoSrc.startsWith("/api/v3/requests") && targetArchiveTable != null) {
				 videoSrc = RegExUtils.replaceAll(videoSrc, "/api/v3/requests", "/api/v3/archive_requests");
				 if("Arc_Notification".equals(targetArchiveTable)) {
					 videoSrc = RegExUtils.replaceAll(videoSrc, "/notifications", "/archive_notification");
				 }
				 img.attr("data-video-id", videoSrc);
			 }
		 }
		 // Only the body's inner HTML is returned, so the html, head and body wrappers added by
		 // Jsoup.parse are dropped.
		 htmlDoc = StringUtil.getInstance().getStringBasedOnJSOUPPrettyPrint(htmlDoc, false);
		 value = htmlDoc.body().html();
		return value;
     }
     
     /**
      * Rewrites image links in the archived text column and moves the images' MediaDetails rows to
      * the archive module. The base table is queried with its image and MediaDetails rows for the
      * chunk; changes go into a clone of the result, which is saved with one update.
      */
     private void updateImageDetails(String baseTableName, String baseTableColumn,
			String imagesTable, String descColumn, Long[] idSubArray) throws Exception {
        
        SelectQuery query = new SelectQueryImpl(Table.getTable(baseTableName));
        query.addJoin(new Join(baseTableName, imagesTable, new String[] { baseTableColumn }, new String[] { baseTableColumn }, 1));
        query.addJoin(new Join(imagesTable, "MediaDetails", new String[] { "MEDIAID" }, new String[] { "MEDIAID" }, 1));
        query.addSelectColumn(Column.getColumn(baseTableName, baseTableColumn));
        query.addSelectColumn(Column.getColumn(baseTableName, descColumn));
        query.addSelectColumn(Column.getColumn("MediaDetails", "*"));
        query.setCriteria(new Criteria(Column.getColumn(baseTableName, baseTableColumn), idSubArray, 8));
        DataObject dobj = ResourcesUtil.getInstance().get(query);
        if(!dobj.isEmpty()) {
        	DataObject arcDO = (DataObject) dobj.clone();
	        Iterator doIter = dobj.getRows(baseTableName);
	        while(doIter.hasNext()) {
	        	Row baseRow = (Row) doIter.next();
	        	String content = baseRow.getString(descColumn);
	        	content = modifyContentValue(null, content, imagesTable);
	        	baseRow.set(descColumn, content);
	        	arcDO.updateRow(baseRow);
	        }
	        // Sets MODULE on every MediaDetails row of the result, for example archive_task for
	        // Arc_TaskImages.
	        arcDO.set("MediaDetails", "MODULE", imageTableEntityMap.get(imagesTable));
	        ResourcesUtil.getInstance().update(arcDO);
        }
	}
     
     /**
      * Copies EMAIL_CC from the active WorkOrderStates rows to the new Arc_WorkOrder rows of the
      * chunk; only non-null values are copied and the archived rows are saved in one update. It
      * runs right after the insert, while the active rows still exist.
      */
     private void archiveEmailCCData(Long[] idSubArray) throws Exception{
    	 SelectQueryImpl woSql = new SelectQueryImpl(Table.getTable("WorkOrderStates"));
    	 woSql.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
    	 woSql.addSelectColumn(Column.getColumn("WorkOrderStates", "EMAIL_CC"));
    	 woSql.setCriteria(getCriteria(idSubArray, "WorkOrderStates", "WORKORDERID"));
    	 DataObject woDO = ResourcesUtil.getInstance().get(woSql);
    	 
    	 SelectQueryImpl arcWoSql = new SelectQueryImpl(Table.getTable("Arc_WorkOrder"));
    	 arcWoSql.addSelectColumn(Column.getColumn("Arc_WorkOrder", "WORKORDERID"));
    	 arcWoSql.addSelectColumn(Column.getColumn("Arc_WorkOrder", "EMAIL_CC"));
    	 arcWoSql.setCriteria(getCriteria(idSubArray, "Arc_WorkOrder", "WORKORDERID"));
    	 DataObject arcWODO = ResourcesUtil.getInstance().get(arcWoSql);
    	  
    	 if(!woDO.isEmpty() && woDO.containsTable("WorkOrderStates") && !arcWODO.isEmpty() && arcWODO.containsTable("Arc_WorkOrder")){
    		 Iterator woItr = woDO.getRows("WorkOrderStates");
    		 while(woItr.hasNext()){
    			 Row woStatesRow = (Row)woItr.next();
    			 String email_cc = woStatesRow.getString("EMAIL_CC");
    			 if(email_cc != null){
    				 Row arcWoRow = arcWODO.getRow("Arc_WorkOrder", new Criteria(Column.getColumn("Arc_WorkOrder", "WORKORDERID"), woStatesRow.get("WORKORDERID"), 0));
    				 arcWoRow.set("EMAIL_CC", email_cc);
    				 arcWODO.updateRow(arcWoRow);
    			 }
    		 }
    		 ResourcesUtil.getInstance().update(arcWODO);
    	 }
     }
    /**
     * Fills in RequestNotificationToDesc rows for notifications of the page that have none.
     * Conversation notifications are read from ConversationDescription through OLD_CONV_ID; the
     * others from NotificationToDesc with the same id, and those are also queued. The added rows
     * exist only in the returned data object. While the conversation data deletion is not marked
     * complete, queued ids are inserted into WoNotification, and a failure there is only logged.
     */
    public DataObject handleOldNotificationTable(DataObject notifyDataObject) throws Exception {
    		ArrayList<Long> notify_workorderIds = getIds(notifyDataObject, "Notify_WorkOrder", "NOTIFICATIONID");
    		ArrayList<Long> requestNotificationDescIds = getIds(notifyDataObject, "RequestNotificationToDesc","NOTIFICATIONID");
    		// Leaves the notification ids that lack a description row.
    		notify_workorderIds.removeAll(requestNotificationDescIds);
    		ArrayList<Long> deleteIds = new ArrayList<>();

            for (Long id : notify_workorderIds) {
            	Long oldId = id;
            	String tableName = "NotificationToDesc";
            	String columnName = "NOTIFICATIONID";
            	Criteria notificationCriteria = new Criteria(Column.getColumn("RequestNotification", "NOTIFICATIONID"), id, 0);
            	Row currentNotificationRow = notifyDataObject.getRow("RequestNotification", notificationCriteria);
            	String notificationType = currentNotificationRow.getString("NOTIFICATIONTYPE");
            	if (notificationType.equalsIgnoreCase("conversation")) {
            		oldId = currentNotificationRow.getLong("OLD_CONV_ID");
					tableName = "ConversationDescription";
					columnName = "CONVERSATIONID";
            	} else {
					deleteIds.add(oldId); // conversation rows are not queued for deletion
				}
                Criteria notifCriteria = new Criteria(Column.getColumn(tableName, columnName), oldId,0);
                DataObject dObj = ResourcesUtil.getInstance().get(tableName, notifCriteria);
                
                if (!dObj.isEmpty()) {
                    // Only the first row found is used.
                    Row row = dObj.getRow(tableName);
                    String desc = (String) row.get("DESCRIPTION");
                    Long attachmentId = (Long) row.get("ATTACHMENTID");
                    
                    Row tempRow = new Row("RequestNotificationToDesc");
                    tempRow.set("NOTIFICATIONID",id);
                    tempRow.set("DESCRIPTION",desc);
                    tempRow.set("ATTACHMENTID",attachmentId);
                    notifyDataObject.addRow(tempRow);
                }
            }

            // Missing configuration counts as not completed.
            boolean isDeletionDone = Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_COMPLETED", "Request_Conversation_Data_Deletion", "false"));

            if (!isDeletionDone && !deleteIds.isEmpty()) {
				try {
					String insertQuery = queryBuilder(deleteIds);
					SDQueryExecutor.execUpdate(insertQuery);
				} catch (Exception e) {
					logger.log(Level.INFO,
							"Exception occurred in inserting data to temp delete table during archive", e);
				}
			}

            return notifyDataObject;
    }
    
        /**
         * Returns the column's non-null values in row order, keeping duplicates.
         */
        public ArrayList<Long> getIds(DataObject dataObject, String tablename, String columnName)throws Exception{
        	ArrayList<Long> Ids = new ArrayList<>();
            Iterator iterator = dataObject.getRows(tablename);
            while (iterator.hasNext()) {
            	Row row = (Row) iterator.next();
                if (row.getLong(columnName) != null) {
                	Ids.add(row.getLong(columnName));
                }
            }
            return Ids;
        }
        
        /**
         * Builds a multi-row insert: ids [5, 9] give "INSERT INTO WoNotification (NOTIFICATIONID)
         * VALUES (5), (9)". The caller only calls it with a non-empty list.
         */
        public String queryBuilder(ArrayList<Long> notificationIds) {
        	
            StringBuilder queryBuilder = new StringBuilder();
            queryBuilder.append("INSERT INTO WoNotification (NOTIFICATIONID) VALUES ");

            for (int i = 0; i < notificationIds.size(); i++) {
                queryBuilder.append("(").append(notificationIds.get(i)).append(")");
                if (i < notificationIds.size() - 1) {
                    queryBuilder.append(", ");
                }
            }
            return queryBuilder.toString();
        }
    
    /**
     * Copies both link columns of ChildRequestMapping into their ARC_ columns before clearing
     * either; clearing first would leave the copies with nothing to match, since each update
     * selects rows by the instance column itself.
     */
    public void handleArchiveForReqAssociation(Long[] workOrderIds) throws Exception {
		archiveInstanceIds(workOrderIds, "SOURCE_INSTANCE_ID", "ARC_SOURCE_INSTANCE_ID");
		archiveInstanceIds(workOrderIds, "DESTINATION_INSTANCE_ID", "ARC_DESTINATION_INSTANCE_ID");
		clearInstanceIds(workOrderIds, "SOURCE_INSTANCE_ID");
		clearInstanceIds(workOrderIds, "DESTINATION_INSTANCE_ID");
	}

	/**
	 * Sets archiveColumn to the current value of instanceColumn on rows whose instanceColumn holds
	 * one of the ids.
	 */
	private void archiveInstanceIds(Long[] workOrderIds, String instanceColumn, String archiveColumn) throws Exception {
		UpdateQuery archiveQuery = new UpdateQueryImpl("ChildRequestMapping");
		archiveQuery.setUpdateColumn(archiveColumn, Column.getColumn("ChildRequestMapping", instanceColumn));
		archiveQuery.setCriteria(new Criteria(Column.getColumn("ChildRequestMapping", instanceColumn), workOrderIds, 8));
		DataAccessUtil.getInstance().update(archiveQuery);
	}

	/**
	 * Sets instanceColumn to null on the same rows.
	 */
	private void clearInstanceIds(Long[] workOrderIds, String instanceColumn) throws Exception {
		UpdateQuery clearQuery = new UpdateQueryImpl("ChildRequestMapping");
		clearQuery.setUpdateColumn(instanceColumn, null);
		clearQuery.setCriteria(new Criteria(Column.getColumn("ChildRequestMapping", instanceColumn), workOrderIds, 8));
		DataAccessUtil.getInstance().update(clearQuery);
	}
}
