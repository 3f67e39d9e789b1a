/*
 * Tracks per-resource scan jobs in the SDPJobsInfo table and rolls their outcomes up into rows of
 * AuditTokens. startJob and startJobInBulk insert rows in ONGOING status. completeJob finds one
 * row through a prioritized criteria and records its status; once every job of the same audit
 * token has a final status, it writes per-status counts to that token. Status names and ids are
 * translated through a cached copy of ScanJobStatuses that getScanJobStatusDO clones before
 * filtering. Static setters change single AuditTokens columns, and a static in-memory map passes a
 * scan diff from updateScanDiffForJob to one later getScanDiffHolder call.
 */
package com.calvodex.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is used to manage SDP jobs. 
 * Details of individual scan initiated is stored and status of job is maintained from when it is initiated
 * to completion.
 */
public class SDPJobManager {

	/**
	 * These values must match STATUS entries in ScanJobStatuses, since getScanStatusId throws for
	 * an unknown name; other methods here compare against the same strings written as literals, so
	 * a change must be made in both places.
	 */
	public static final String JOB_STATUS_ONGOING="ONGOING";
	public static final String JOB_STATUS_SUCCESS="SUCCESS";
	public static final String JOB_STATUS_FAILED="FAILED";
	public static final String JOB_STATUS_AGENT_NOT_INSTALLED="AGENT_NOT_INSTALLED";
	public static final String JOB_STATUS_AGENT_NOT_LIVE="AGENT_DOWN";
	public static final String JOB_STATUS_EXCLUDE="SCAN_EXCLUDED";
	public static final String JOB_STATUS_SCAN_DISABLED="SCAN_DISABLED";
	public static final String JOB_STATUS_SCAN_ALREADY_INITIATED="SCAN_ALREADY_INITIATED";
	
	private static Logger logger = Logger.getLogger(SDPJobManager.class.getName());
	/**
	 * Shared by all instances and held only in process memory, keyed by SDP job id; an entry
	 * leaves the map only when getScanDiffHolder reads it.
	 */
	private static HashMap<Long, Object> scanDiffHolder = new HashMap<>();

	
	/**
	 * Inserts one ONGOING row and returns the SDPJOBID found in the DataObject that add returns.
	 * resourceName must be non-null because it is upper-cased, which keeps stored names consistent
	 * with completeJob, where the name is upper-cased before matching.
	 */
	public Long startJob(Long resourceId, String resourceName, Long auditTokenId, Long dcJobId, Long dcResourceId) throws Exception {
		Row jobRow = new Row("SDPJobsInfo");
		jobRow.set("RESOURCEID", resourceId);
		jobRow.set("RESOURCENAME", resourceName.toUpperCase());
		jobRow.set("AUDITTOKENID", auditTokenId);
		jobRow.set("DCJOBID", dcJobId);
		jobRow.set("DCRESOURCEID", dcResourceId);
		jobRow.set("STATUSID", getScanStatusId("ONGOING"));
		DataObject dbo = DataAccessUtil.getInstance().constructDataObject();
		dbo.addRow(jobRow);
		dbo = DataAccessUtil.getInstance().add(dbo);
		return (Long)(dbo.getFirstRow("SDPJobsInfo").get("SDPJOBID"));
	}

	/**
	 * Same as the five-argument form with no DC resource id stored.
	 */
	public Long startJob(Long resourceId, String resourceName, Long auditTokenId, Long dcJobId) throws Exception {
		return startJob(resourceId, resourceName, auditTokenId, dcJobId, null);
	}
	
	public Long completeJob(Long sdpJobId, Long dcJobId, String status, Long resourceId, String resourceName, Long auditId) throws Exception {
		return completeJob(sdpJobId, dcJobId, status, resourceId, resourceName, auditId, null);
	}
	
	/**
	 * Returns the id of the job row it updated, or null when no usable identifiers were given or
	 * no row matched. RESOURCEID and DCRESOURCEID on the row are overwritten with the passed
	 * values even when those are null.
	 */
	public Long completeJob(Long sdpJobId, Long dcJobId, String status, Long resourceId, String resourceName, Long auditId, Long dcResourceId) throws Exception {
		SelectQuery jobSelect = new SelectQueryImpl(Table.getTable("SDPJobsInfo"));
		jobSelect.addSelectColumn(Column.getColumn("SDPJobsInfo", "*"));
		if (resourceName != null) {
			resourceName = resourceName.toUpperCase();
		}
		// Picks exactly one way to locate the job, in priority order, so fewer identifiers narrow
		// the search less.
		Criteria c = getPrioritezedCriteriaForJobCompletion(sdpJobId, dcJobId, resourceId, resourceName, dcResourceId);
		if (c == null) {
			return null;
		}
		jobSelect.setCriteria(c);
		DataObject dObj = DataAccessUtil.getInstance().get(jobSelect);
		if (dObj.containsTable("SDPJobsInfo")) {
			// Only the first matching row is updated; a resource-name prefix match can return
			// several rows.
			Row row = dObj.getFirstRow("SDPJobsInfo");
			Long auditTokenId = (Long) row.get("AUDITTOKENID");
			sdpJobId = (Long) row.get("SDPJOBID");
			row.set("STATUSID", getScanStatusId(status));
			row.set("AUDITID", auditId);
			row.set("RESOURCEID", resourceId);
			row.set("DCRESOURCEID", dcResourceId);
			dObj.updateRow(row);
			dObj = DataAccessUtil.getInstance().update(dObj);
			// Reloads every job of the same audit token after the update, so the status just
			// written is included in the completion check and the counts.
			DataObject jobDObj = DataAccessUtil.getInstance().get("SDPJobsInfo", new Criteria(Column.getColumn("SDPJobsInfo", "AUDITTOKENID"), auditTokenId, 0));
			// Example: an audit with jobs SUCCESS, SUCCESS and FAILED, all final, produces counts
			// {successId=2, failedId=1}, which are then written to the token row.
			if (auditTokenId != null && areAllJobsCompletedForAudit(auditTokenId, jobDObj)) {
				HashMap<Long, Long> counts = getCountByScanJobStatusForAudit(auditTokenId, jobDObj);
				updateSummaryAndCompleteScanStatus(auditTokenId, counts);
			}
			return sdpJobId;
		}
		return null;
	}
	
	/**
	 * The token id is preferred over the token string; with both null nothing is updated. The next
	 * four setters follow the same selection pattern for their own column.
	 */
	public static void updateTotalCountForAuditTokens(Long count, Long auditTokenId, String auditTokenStr) throws Exception {
		Criteria c = null;
		if(auditTokenId != null) {
			c = new Criteria(Column.getColumn("AuditTokens", "TOKENID"), auditTokenId, 0);
		}
		else if(auditTokenStr != null) {
			c = new Criteria(Column.getColumn("AuditTokens", "AUDITTOKEN"), auditTokenStr, 0);
		}
		else {
			return;
		}
		
		UpdateQuery upQuery = new UpdateQueryImpl("AuditTokens");
		upQuery.setUpdateColumn("TOTALCOUNT", count);
		upQuery.setCriteria(c);
		DataAccessUtil.getInstance().update(upQuery);
	}
	
	public static void setDCStatus(Boolean isDCReady,Long auditTokenId, String auditTokenStr) throws Exception {
		Criteria c = null;
		if(auditTokenId != null) {
			c = new Criteria(Column.getColumn("AuditTokens", "TOKENID"), auditTokenId, 0);
		}
		else if(auditTokenStr != null) {
			c = new Criteria(Column.getColumn("AuditTokens", "AUDITTOKEN"), auditTokenStr, 0);
		}
		else {
			return;
		}
		
		UpdateQuery upQuery = new UpdateQueryImpl("AuditTokens");
		upQuery.setUpdateColumn("DC_STATUS", isDCReady);
		upQuery.setCriteria(c);
		DataAccessUtil.getInstance().update(upQuery);
	}
	
	public static void setNonDCUserStatus(Boolean isUserAvailable,Long auditTokenId, String auditTokenStr) throws Exception {
		Criteria c = null;
		if(auditTokenId != null) {
			c = new Criteria(Column.getColumn("AuditTokens", "TOKENID"), auditTokenId, 0);
		}
		else if(auditTokenStr != null) {
			c = new Criteria(Column.getColumn("AuditTokens", "AUDITTOKEN"), auditTokenStr, 0);
		}
		else {
			return;
		}
		
		UpdateQuery upQuery = new UpdateQueryImpl("AuditTokens");
		upQuery.setUpdateColumn("ATTEMPT_SCAN_NON_DC_USER", isUserAvailable);
		upQuery.setCriteria(c);
		DataAccessUtil.getInstance().update(upQuery);
	}
	
	public static void setDCNotCompatible(Boolean isDCCompatible,Long auditTokenId, String auditTokenStr) throws Exception {
		Criteria c = null;
		if(auditTokenId != null) {
			c = new Criteria(Column.getColumn("AuditTokens", "TOKENID"), auditTokenId, 0);
		}
		else if(auditTokenStr != null) {
			c = new Criteria(Column.getColumn("AuditTokens", "AUDITTOKEN"), auditTokenStr, 0);
		}
		else {
			return;
		}
		
		UpdateQuery upQuery = new UpdateQueryImpl("AuditTokens");
		upQuery.setUpdateColumn("IS_DC_COMPATIBLE", isDCCompatible);
		upQuery.setCriteria(c);
		DataAccessUtil.getInstance().update(upQuery);
	}
	
	public static void updateSiteIdForAuditTokens(Long siteId, Long auditTokenId, String auditTokenStr) throws Exception {
		Criteria c = null;
		if(auditTokenId != null) {
			c = new Criteria(Column.getColumn("AuditTokens", "TOKENID"), auditTokenId, 0);
		}
		else if(auditTokenStr != null) {
			c = new Criteria(Column.getColumn("AuditTokens", "AUDITTOKEN"), auditTokenStr, 0);
		}
		else {
			return;
		}
		
		UpdateQuery upQuery = new UpdateQueryImpl("AuditTokens");
		upQuery.setUpdateColumn("SITEID", siteId);
		upQuery.setCriteria(c);
		DataAccessUtil.getInstance().update(upQuery);
	}

	/**
	 * Builds one UpdateQuery for the token and sets one FINAL_COUNT column per status present in
	 * counts; columns for statuses absent from counts are left unchanged. Each getScanStatusString
	 * call throws for an id not in ScanJobStatuses.
	 */
	private void updateSummaryAndCompleteScanStatus(Long auditTokenId, HashMap<Long, Long> counts) throws Exception {
		Criteria c = new Criteria(Column.getColumn("AuditTokens", "TOKENID"), auditTokenId, 0);
		UpdateQuery upQuery = new UpdateQueryImpl("AuditTokens");
		upQuery.setCriteria(c);
		Set<Long> statusId = counts.keySet();
		Iterator<Long> statusIter = statusId.iterator();
		while (statusIter.hasNext()) {
			Long statusid = (Long) statusIter.next();
			if ("SUCCESS".equals(getScanStatusString(statusid))) {
				upQuery.setUpdateColumn("SUCCESS_FINAL_COUNT",counts.get(statusid));
			}
			else if ("FAILED".equals(getScanStatusString(statusid))) {
				upQuery.setUpdateColumn("FAILED_FINAL_COUNT",counts.get(statusid));
			}
			else if ("AGENT_NOT_INSTALLED".equals(getScanStatusString(statusid))) {
				upQuery.setUpdateColumn("AGENT_NOT_INSTALLED_FINAL_COUNT", counts.get(statusid));
			}
			else if ("AGENT_DOWN".equals(getScanStatusString(statusid))) {
				upQuery.setUpdateColumn("AGENT_NOT_LIVE_FINAL_COUNT", counts.get(statusid));
			}
            else
            {
                upQuery.setUpdateColumn("AGENT_NOT_LIVE_FINAL_COUNT", counts.get(statusid));
            }
		}
		
		DataAccessUtil.getInstance().update(upQuery);
	}

	/**
	 * Counts jobs per STATUSID, loading the audit's jobs when dObj is null. Example: rows with
	 * status ids 3, 3 and 5 give {3=2, 5=1}.
	 */
	private HashMap<Long, Long> getCountByScanJobStatusForAudit(Long auditId , DataObject dObj) throws DataAccessException {
		HashMap<Long, Long> counts = new HashMap<>();
		if(dObj == null){
			dObj = DataAccessUtil.getInstance().get("SDPJobsInfo", new Criteria(Column.getColumn("SDPJobsInfo", "AUDITTOKENID"), auditId, 0));
		}
		Iterator<Row> iter = dObj.getRows("SDPJobsInfo");
		while (iter.hasNext()) {
			Row nextRow = iter.next();
			Long statusId = (Long) nextRow.get("STATUSID");
			Long currCount = counts.get(statusId);
			if (currCount != null) {
				counts.put(statusId, currCount + 1);
			} else {
				counts.put(statusId, 1L);
			}
		}
		return counts;

	}

	/**
	 * Returns false when the audit has no job rows, and stops at the first job whose status is not
	 * final.
	 */
	private boolean areAllJobsCompletedForAudit(Long auditId, DataObject dObj) throws Exception {
		if(dObj == null){
			dObj = DataAccessUtil.getInstance().get("SDPJobsInfo", new Criteria(Column.getColumn("SDPJobsInfo", "AUDITTOKENID"), auditId, 0));
		}
		if (dObj.containsTable("SDPJobsInfo")) {
			Iterator<Row> rowIter = dObj.getRows("SDPJobsInfo");
			while (rowIter.hasNext()) {
				Row row = rowIter.next();
				Long statusId = (Long) row.get("STATUSID");
				if (!isJobStateFinal(statusId)) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Reads ISFINALSTATE from the cached status table; an unknown status id counts as not final.
	 */
	public static boolean isJobStateFinal(Long statusId) throws Exception {
		Criteria c = new Criteria(Column.getColumn("ScanJobStatuses", "STATUSID"), statusId, 0);
		DataObject dObj = getScanJobStatusDO(c);
		if (dObj.containsTable("ScanJobStatuses")) {
			Boolean isFinalState = (Boolean) dObj.getFirstValue("ScanJobStatuses", "ISFINALSTATE");
			return isFinalState;
		}

		return false;
	}

	/**
	 * Order: the SDP job id alone; otherwise the DC job id with the DC resource id, then with the
	 * resource id, then with a resource-name prefix; null when none of these pairs is complete.
	 */
	private Criteria getPrioritezedCriteriaForJobCompletion(Long sdpJobId, Long dcJobId, Long resourceId, String resourceName, Long dcResourceId) {
		Criteria c = null;
		if (sdpJobId != null) {
			c = new Criteria(Column.getColumn("SDPJobsInfo", "SDPJOBID"), sdpJobId, 0);
			return c;
		}

		if (dcJobId != null && dcResourceId != null) {
			c = new Criteria(Column.getColumn("SDPJobsInfo", "DCRESOURCEID"), dcResourceId, 0);
			c = c.and(new Criteria(Column.getColumn("SDPJobsInfo", "DCJOBID"), dcJobId, 0));
			return c;
		}

		if (dcJobId != null && resourceId != null) {
			c = new Criteria(Column.getColumn("SDPJobsInfo", "RESOURCEID"), resourceId, 0);
			c = c.and(new Criteria(Column.getColumn("SDPJobsInfo", "DCJOBID"), dcJobId, 0));
			return c;
		}

		if (dcJobId != null && resourceName != null) {
			// prefix match on the resource name
			c = new Criteria(Column.getColumn("SDPJobsInfo", "RESOURCENAME"), (resourceName + '*'), 2);
			c = c.and(new Criteria(Column.getColumn("SDPJobsInfo", "DCJOBID"), dcJobId, 0));
			return c;
		}
		
		return null;
	}

	/**
	 * Adds one ONGOING row per name in a single add call and returns the resulting DataObject.
	 * Names are stored as given, not upper-cased as in startJob. Each name's resource id comes
	 * from AssetUtil, and the ONGOING id is looked up again for every name.
	 */
	public DataObject startJobInBulk(List<String> resourceNames, Long auditTokenId, Long dcJobId) throws Exception {
		Iterator<String> nameIterator = resourceNames.iterator();
		DataObject dbo = DataAccessUtil.getInstance().constructDataObject();
		while (nameIterator.hasNext()) {
			String resourceName = nameIterator.next();
			Long resourceId = AssetUtil.getInstance().getResourceID(resourceName);
			Row jobRow = new Row("SDPJobsInfo");
			jobRow.set("RESOURCEID", resourceId);
			jobRow.set("RESOURCENAME", resourceName);
			jobRow.set("AUDITTOKENID", auditTokenId);
			jobRow.set("DCJOBID", dcJobId);
			jobRow.set("STATUSID", getScanStatusId("ONGOING"));
			dbo.addRow(jobRow);
		}
		return DataAccessUtil.getInstance().add(dbo);
	}

	/**
	 * Throws NullPointerException when no status with this name exists.
	 */
	public static Long getScanStatusId(String status) throws Exception {
		Criteria c = new Criteria(Column.getColumn("ScanJobStatuses", "STATUS"), status, 0);
		DataObject dObj = getScanJobStatusDO(c);
		if (dObj.containsTable("ScanJobStatuses")) {
			return (Long) dObj.getFirstValue("ScanJobStatuses", "STATUSID");
		}
		throw new NullPointerException("Unknown status for scan requested");
	}

	/**
	 * Reverse lookup of getScanStatusId, also throwing for an unknown id.
	 */
	public static String getScanStatusString(Long statusId) throws Exception {
		Criteria c = new Criteria(Column.getColumn("ScanJobStatuses", "STATUSID"), statusId, 0);
		DataObject dObj = getScanJobStatusDO(c);
		if (dObj.containsTable("ScanJobStatuses")) {
			return (String) dObj.getFirstValue("ScanJobStatuses", "STATUS");
		}
		throw new NullPointerException("Unknown status for scan requested");
	}

	/**
	 * Loads the whole status table once and caches it under SCAN_JOB_STATUS_DO, tied to the
	 * ScanJobStatuses table. Callers always receive a clone, either whole when c is null or
	 * filtered by c, never the cached instance itself.
	 */
	public static DataObject getScanJobStatusDO(Criteria c) throws Exception {
		DataObject dObj = (DataObject) CacheUtil.getFromCache("SCAN_JOB_STATUS_DO");
		if (dObj == null) {
			SelectQuery selQuery = new SelectQueryImpl(Table.getTable("ScanJobStatuses"));
			selQuery.addSelectColumn(Column.getColumn("ScanJobStatuses", "STATUSID"));
			selQuery.addSelectColumn(Column.getColumn("ScanJobStatuses", "STATUS"));
			selQuery.addSelectColumn(Column.getColumn("ScanJobStatuses", "ISFINALSTATE"));
			dObj = DataAccessUtil.getInstance().get(selQuery);
			ArrayList<String> tableNames = new ArrayList<>();
			tableNames.add("ScanJobStatuses");
			CacheUtil.addToCache("SCAN_JOB_STATUS_DO", dObj, tableNames);
		}
		if (c == null) {
			return (DataObject) dObj.clone();
		}
		dObj = (DataObject) dObj.clone();
		dObj = dObj.getDataObject("ScanJobStatuses", c);
		return dObj;
	}

	/**
	 * Returns the TOKENID with the latest SCANSTARTTIME, or null when there are no AuditTokens
	 * rows. Because after() is strict, a tie keeps the earlier row: start times 10:00, 11:00 and
	 * 11:00 pick the second row.
	 */
	public static Long getLatestScanFromDO(DataObject dObj) throws DataAccessException {
		Iterator<Row> scanRows = dObj.getRows("AuditTokens");
		Row nextRow = null;
		Long tokenId = null;
		Timestamp latestTime = null;
		if (scanRows.hasNext()) {
			nextRow = scanRows.next();
			tokenId = (Long)nextRow.get("TOKENID");
			latestTime = (Timestamp) nextRow.get("SCANSTARTTIME");
			while (scanRows.hasNext()) {
				nextRow = scanRows.next();
				Timestamp tempTs = (Timestamp) nextRow.get("SCANSTARTTIME");
				if (tempTs.after(latestTime)) {
					latestTime = tempTs;
					tokenId =  (Long)nextRow.get("TOKENID");
				}
			}
		}
		return tokenId;
	}
	
	
	
	/**
	 * False both when the job does not exist and when its status is not final.
	 */
	public Boolean isJobCompleted(Long sdpJobId) throws Exception {
		DataObject jobDO = getScanJobDO(sdpJobId);
		if (jobDO.containsTable("SDPJobsInfo")) {
			Long statusId = (Long) jobDO.getFirstValue("SDPJobsInfo", "STATUSID");
			if (isJobStateFinal(statusId)) {
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Joins each job to its audit token; a null id selects every job.
	 */
	public static DataObject getScanJobDO(Long sdpJobId) throws DataAccessException {
		SelectQuery sel = new SelectQueryImpl(Table.getTable("SDPJobsInfo"));
		Join audTokenJoin = new Join("SDPJobsInfo", "AuditTokens", new String[] { "AUDITTOKENID" }, new String[] { "TOKENID" }, 1);
		sel.addJoin(audTokenJoin);
		sel.addSelectColumn(Column.getColumn("SDPJobsInfo", "*"));
		sel.addSelectColumn(Column.getColumn("AuditTokens", "*"));
		if (sdpJobId != null) {
			sel.setCriteria(new Criteria(Column.getColumn("SDPJobsInfo", "SDPJOBID"), sdpJobId, 0));
		}
		return DataAccessUtil.getInstance().get(sel);
	}
	
	/**
	 * Same join as getScanJobDO, filtered by DC job id instead; null selects all jobs.
	 */
	public static DataObject getScanJobDOByDCJobId(Long dcJobId) throws DataAccessException {
		SelectQuery sel = new SelectQueryImpl(Table.getTable("SDPJobsInfo"));
		Join audTokenJoin = new Join("SDPJobsInfo", "AuditTokens", new String[] { "AUDITTOKENID" }, new String[] { "TOKENID" }, 1);
		sel.addJoin(audTokenJoin);
		sel.addSelectColumn(Column.getColumn("SDPJobsInfo", "*"));
		sel.addSelectColumn(Column.getColumn("AuditTokens", "*"));
		if (dcJobId != null) {
			sel.setCriteria(new Criteria(Column.getColumn("SDPJobsInfo", "DCJOBID"), dcJobId, 0));
		}
		return DataAccessUtil.getInstance().get(sel);
	}
	
	public void updateScanDiffForJob(Long sdpJobId, Object scanDiff) {
		scanDiffHolder.put(sdpJobId, scanDiff);
	}
	
	/**
	 * Reading removes the entry, so a second call for the same job returns null.
	 */
	public Object getScanDiffHolder(Long sdpJobId) {
		Object scanDiff = scanDiffHolder.get(sdpJobId);
		scanDiffHolder.remove(sdpJobId);
		return scanDiff;
	}

	/**
	 * Uses only the job with the highest SDPJOBID for this exact resource name. It reports
	 * failure, together with the DC KB link and error message, when that job's final status is
	 * FAILED; success for any other final status; and running otherwise. Returns null when the
	 * name has no jobs.
	 */
	public static HashMap<String, Object> getLastJobInfoAsMapForWorkstation(String fqdn) throws Exception {
		HashMap<String, Object> infoMap = new HashMap<>();
		SelectQuery selQuery = new SelectQueryImpl(Table.getTable("SDPJobsInfo"));
		selQuery.addSelectColumn(Column.getColumn("SDPJobsInfo", "SDPJOBID"));
		selQuery.addSelectColumn(Column.getColumn("SDPJobsInfo", "*"));
		selQuery.setCriteria(new Criteria(Column.getColumn("SDPJobsInfo", "RESOURCENAME"), fqdn, 0));
		DataObject dobj = DataAccessUtil.getInstance().get(selQuery);
		if (dobj.containsTable("SDPJobsInfo")) {
			Iterator<Row> iter = dobj.getRows("SDPJobsInfo");
			// Starting at 0 assumes job ids are positive; ids 7, 12 and 9 leave maxId at 12.
			Long maxId = 0L;
			while (iter.hasNext()) {
				Row nextRow = iter.next();
				Long sdpJobId = (Long) nextRow.get("SDPJOBID");
				if (sdpJobId > maxId) {
					maxId = sdpJobId;
				}
			}

			Row maxRow = dobj.getRow("SDPJobsInfo", new Criteria(Column.getColumn("SDPJobsInfo", "SDPJOBID"), maxId, 0));
			Long statusId = (Long) maxRow.get("STATUSID");
			if (isJobStateFinal(statusId)) {
				if (getScanStatusString(statusId).equals("FAILED")) {
					infoMap.put("status", "failure");
					infoMap.put("kblink", (String) maxRow.get("DCKBLINK"));
					infoMap.put("errormessage", (String) maxRow.get("DCERRORMESSAGE"));
				} else {
					infoMap.put("status", "success");
				}
			} else {
				infoMap.put("status", "running");
			}
			return infoMap;
		}
		return null;
	}
	
	/**
	 * Takes AUDITTOKEN from the first joined token row; null when the job or its token is absent.
	 */
	public static String getAuditTokenForJobId(Long jobId) throws DataAccessException {
		String auditToken = null;
		DataObject dObj = getScanJobDO(jobId);
		if (dObj.containsTable("AuditTokens")) {
			auditToken = (String) dObj.getFirstValue("AuditTokens", "AUDITTOKEN");
		}
		return auditToken;
	}
	
	/**
	 * Jobs sharing a DC job id may join several tokens; the SITEID of the first token row returned
	 * is used.
	 */
	public static Long getSiteIdByDCJobId(Long dcJobId) throws DataAccessException {
		Long siteId =null;
		DataObject dObj = getScanJobDOByDCJobId(dcJobId);
		if (dObj.containsTable("AuditTokens")) {
			siteId = (Long) dObj.getFirstValue("AuditTokens", "SITEID");
		}
		return siteId;
	}
	
	/**
	 * Errors are printed and swallowed, so null means either no matching token or a failed query.
	 */
	public static String getProgressByAuditToken(String auditToken)
	{
		String status = null;
		try {
		SelectQuery ad = new SelectQueryImpl(Table.getTable("AuditTokens"));
		Criteria c=new Criteria(Column.getColumn("AuditTokens", "AUDITTOKEN"), auditToken , 0);
		ad.addSelectColumn(Column.getColumn("AuditTokens","*"));
		ad.setCriteria(c);
			DataObject dObj = DataAccessUtil.getInstance().get(ad);
			if(dObj.containsTable("AuditTokens"))
			{
				status =(String) dObj.getFirstValue("AuditTokens", "DISCOVERY_STATUS");
			}
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		return status;
	}
	/**
	 * Unlike the other setters, the token string is preferred over the token id here; with both
	 * null nothing is updated or logged.
	 */
	public static void setAuditProgress(String auditToken,Long tokenId, String status ) throws Exception
	{
		Criteria c=null;
		if(auditToken != null)
		{
			c=new Criteria(Column.getColumn("AuditTokens", "AUDITTOKEN"), auditToken , 0);
		}else if(tokenId != null)
		{
			c=new Criteria(Column.getColumn("AuditTokens", "TOKENID"), tokenId , 0);
		}
		
		if(c != null)
		{
			UpdateQuery upQuery = new UpdateQueryImpl("AuditTokens");
			upQuery.setUpdateColumn("DISCOVERY_STATUS",status);
			upQuery.setCriteria(c);
			DataAccessUtil.getInstance().update(upQuery);
			logger.log(Level.INFO,"Updated disocvery status as "+status + " for tokenId : "+tokenId + " audittoken : " + auditToken);
		}
	}
}
