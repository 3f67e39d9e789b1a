/*
 * Receives a JSON POST listing machines whose DC scan failed, and records each failure against the
 * matching asset and scan job. The body is read only when the content type is exactly
 * application/json, and the handshake key must verify before any entry is touched. For each entry,
 * the device id is found from the workstation name. When the device is reachable, a failed-device
 * record and an audit row are written first, so the audit id can be passed to completeJob. The job
 * is then marked FAILED, and the KB link, error code and message are copied onto its SDPJobsInfo
 * row.
 */
package com.calvodex.servicedesk.servlet;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.discovery.DiscoveryObject;
import com.adventnet.servicedesk.asset.discovery.NodeDiscovery;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.servicedesk.actionplugin.util.HSKeyUtil;
import com.calvodex.servicedesk.asset.util.SDPJobManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssetErrorReportingServlet extends HttpServlet {
	private static Logger logger = Logger.getLogger(AssetErrorReportingServlet.class.getName());
	/**
	 * Filled once when the class loads and only read afterwards; maps the caller's code strings to
	 * error keys that getAdventNetErrorCode turns into numeric codes.
	 */
	private static HashMap errorMap = new HashMap();

	static {
		errorMap.put("2002", "ER_DC_ACCESS_ERROR");
		errorMap.put("2003", "ER_DC_TIMEOUT_ERROR");
		errorMap.put("2004", "ER_DC_LOCK_ERROR");
		errorMap.put("2006", "ER_DC_CONTROL_BLOCK_ERROR");
		errorMap.put("2007", "ER_DC_NW_PATH_ERROR");
		errorMap.put("2008", "ER_DC_WMI_CONNECTION_ERROR");
	}

	/**
	 * Does nothing: failure reports arrive only by POST.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) {
		
	}

	//Gets called from DesktopCentral (sends info about machines which failed for DesktopCentral scan)
	public void doPost(HttpServletRequest request, HttpServletResponse response) {

		try {
			// Only an exact match passes, so "application/json; charset=UTF-8" is skipped; no
			// response body is written on any path of this method.
			if ("application/json".equals(request.getContentType())) {
				StringBuffer jb = new StringBuffer();
				String line = null;
				BufferedReader requestReader = request.getReader();
				// Lines are joined without separators, which JSON tolerates because newlines
				// outside strings are only whitespace.
				while ((line = requestReader.readLine()) != null) {
					jb.append(line);
				}
				JSONObject requestObject = new JSONObject(jb.toString());
				logger.log(Level.INFO, "failed asset info : " + requestObject.opt("failed_asset_info"));

				// getString throws when the key is absent, and the catch-all below then drops the
				// whole report.
				String hsKey =requestObject.getString("handshake_key");
				if (HSKeyUtil.getInstance().verifyHandshakeForDC(hsKey)) {
					SDPJobManager jobManager = new SDPJobManager();
					JSONArray failedList = requestObject.getJSONArray("failed_asset_info");
					for (int i = 0; i < failedList.length(); i++) {
						JSONObject currJson = failedList.getJSONObject(i);
						// job_id is the only optional field; a missing required field throws and
						// abandons the remaining entries.
						String jobId = currJson.has("job_id") ? currJson.getString("job_id") : null;
						String kbLink = currJson.getString("error_kb");
						String errorMessage = currJson.getString("error_message");
						String errorCode = currJson.getString("error_code");
						String wsName = currJson.getString("workstation_name");
						//Get device id using the workstation name
						Long deviceId = AssetUtil.getInstance().getDeviceIdForScan(wsName);
						DiscoveryObject disObj = new DiscoveryObject(deviceId, wsName);
						// Only reachable devices get a failure record and audit; other entries go
						// straight to completeJob with whatever audit id disObj already holds.
						if(disObj.isReachable()) {
							ServiceDeskException sde = null;
							if(errorCode != null) {
								// Example: "2003" maps to ER_DC_TIMEOUT_ERROR, whose numeric code
								// is set on the exception.
								if (errorMap.containsKey(errorCode)) {
									logger.log(Level.INFO,"error code: " +  errorMap.get(errorCode));
									sde = new ServiceDeskException(errorMessage);
									sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode((String) errorMap.get(errorCode)));//No I18N
								}
							}
							else {
								sde = new ServiceDeskException("Agent is not installed in the machine.");
								sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_NO_AGENT_NOT_AGENTLESS"));
							}
							// Round trip of numeric code to key to numeric code and message,
							// giving the code and message that the audit row stores.
							String errorString = ServiceDeskUtil.getInstance().getAdventNetErrorString(new Integer(sde.getErrorCode()));
							Integer sdpErrorCode = ServiceDeskUtil.getInstance().getAdventNetErrorCode(errorString);
							String errorMsg = ServiceDeskUtil.getInstance().getAdventNetErrorMsg(errorString);
							// The returned id replaces the looked-up one, so the audit below
							// refers to the device as stored.
							deviceId = NodeDiscovery.getInstance().addUpdateFailedDevices(disObj, null, null, null, sde);//No I18N
							DataObject auditDO = AssetUtil.getInstance().addAudit(deviceId, "FAILED", errorMsg, SDPJobManager.getAuditTokenForJobId(Long.parseLong(jobId)), sdpErrorCode, NodeDiscovery.getDiscoveryTypeConstant("DC Agent"), null);//NOI18N
							// The audit id kept on disObj is what completeJob receives below.
							if (auditDO != null && auditDO.containsTable("AuditHistory")) {
								Long auditId = (Long) auditDO.getFirstValue("AuditHistory", "AUDITID");//NOI18N
								disObj.setAuditId(auditId);
							}
						}

						// Returns the internal job id, or null, in which case the DC details are
						// not stored.
						Long sdpJobId = jobManager.completeJob(null, Long.parseLong(jobId), "FAILED", null, wsName, disObj.getAuditId());
						if(sdpJobId != null) {
							SelectQuery selQuery = new SelectQueryImpl(Table.getTable("SDPJobsInfo"));
							selQuery.addSelectColumn(Column.getColumn("SDPJobsInfo", "SDPJOBID"));//No I18N
							selQuery.setCriteria(new Criteria(Column.getColumn("SDPJobsInfo", "SDPJOBID"), sdpJobId, QueryConstants.EQUAL));//No I18N
							DataObject dobj = DataAccessUtil.getInstance().get(selQuery);
							if(dobj.containsTable("SDPJobsInfo")) {
								Row updRow = dobj.getFirstRow("SDPJobsInfo");
								updRow.set("DCKBLINK", kbLink);
								updRow.set("DCERRORCODE",errorCode);
								updRow.set("DCERRORMESSAGE",errorMessage);
								// updateRow only marks the change inside the DataObject; update
								// then writes it to the database.
								dobj.updateRow(updRow);
								DataAccessUtil.getInstance().update(dobj);
							}
							logger.log(Level.INFO,"Updated error details for asset"+wsName);
						}		
					}
				} else {
					logger.log(Level.INFO,"Handshake verification failed for DC");
				}
			}
		} catch (IOException e) {

		} catch (Exception e) {

		}
	}

}
