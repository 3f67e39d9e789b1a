/*
 * Adds scan status counts to an audit scan's JSON. getCountJSON gives every status in
 * ScanJobStatuses a zero count, tallies the SDPJobsInfo rows by status, and returns the counts
 * keyed by status id. It also stores a job count in inProgCount, which convertToJSON writes as
 * in_progress. The two must run in that order on the same instance.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.asset.util.SDPJobManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class AssetScanHandler extends DefaultEntityHandler {
	/**
	 * Instance state written by getCountJSON and read right after by convertToJSON; calls on the
	 * same handler share it.
	 */
	private Long inProgCount = 0L; 
	public AssetScanHandler(Entity entity) {
		super(entity);
	}

	protected static final Logger LOGGER = Logger.getLogger(AssetScanHandler.class.getName());
	
	
	@Override
	public EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception {
		EntityBeanObject bean = super.convertToJSON(apiRequest, dobj);
		JSONObject countByStatus = getCountJSON(dobj);
		bean.put("scan_summary", countByStatus);
		bean.put("in_progress", inProgCount);
		return bean;
	}
	
	private JSONObject getCountJSON(DataObject dobj) throws JSONException, Exception {
		HashMap<Long, Long> counts = new HashMap<Long, Long>();
		DataObject scanJobDO = SDPJobManager.getScanJobStatusDO(null);
		Iterator<Row> scanStatusIter = scanJobDO.getRows("ScanJobStatuses");
		while(scanStatusIter.hasNext()) {
			Row nextRow = scanStatusIter.next();
			Long statusId = (Long) nextRow.getLong("STATUSID");
			counts.put(statusId, 0L);
		}
		
		Iterator<Row> iter = dobj.getRows("SDPJobsInfo");
		Long inProgressCount = 0L;
		while (iter.hasNext()) {
			Row nextRow = iter.next();
			Long statusId = (Long) nextRow.get("STATUSID");
			// Counts the jobs for which isJobStateFinal returns true, and this count becomes
			// in_progress.
			if(SDPJobManager.isJobStateFinal(statusId)) {
				inProgressCount++;
			}
			Long currCount = counts.get(statusId);
			// Statuses missing from ScanJobStatuses are not counted, so they never appear in
			// scan_summary.
			if(currCount != null) {
				counts.put(statusId, currCount+1);
			}
		}
		Set<Long> keySet = counts.keySet();
		Iterator<Long> keyIter = keySet.iterator();
		JSONObject countJSON = new JSONObject();
		while(keyIter.hasNext()) {
			Long nextVal = keyIter.next();
			countJSON.put(nextVal.toString(), counts.get(nextVal));
		}
		Long totalCount  = (Long) dobj.getFirstValue("AuditTokens", "TOTALCOUNT");
		if(totalCount == null || totalCount.equals(inProgressCount+1) || inProgressCount.equals(totalCount)) {
			inProgCount = inProgressCount;
		}
		else {
			inProgCount = inProgressCount;
		}
		return countJSON;
	}


}
