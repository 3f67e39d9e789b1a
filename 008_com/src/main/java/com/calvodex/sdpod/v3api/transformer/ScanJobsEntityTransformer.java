/*
 * Adds error and success details to scan job records on GET requests. For a failed scan with an
 * audit id, it looks up the error code recorded for that audit. Unless that code is the general
 * agent failure code, it becomes an error message and a troubleshooting link anchored at the
 * error's name. A failed scan without an audit id gets the no-ping-response error instead, and a
 * successful scan gets a fixed success message.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.servicedesk.asset.util.SDPJobManager;

import java.util.Map;

import org.json.JSONObject;

public class ScanJobsEntityTransformer extends EntityTransformer {

	public ScanJobsEntityTransformer(Entity entity) {
		super(entity);
	}
	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
		super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);

		APIRequest req = APIContext.getAPIRequest();

		// req is read without a null check, so this transformer needs an API request in context.
		if (req.operation == EntityOperation.GET) {
			// The status id is stored as a string and parsed to a long; a non-numeric value throws
			// NumberFormatException.
			String statusId = entityJSON.getJSONObject("status").getString("id");
			if (SDPJobManager.getScanStatusString(Long.parseLong(statusId)).equals("FAILED")) {
				if (!entityJSON.isNull("audit_id")) {
					Long auditId = entityJSON.getLong("audit_id");
					SelectQuery selQuery = new SelectQueryImpl(Table.getTable("AuditFailureInfo"));
					selQuery.addSelectColumn(Column.getColumn("AuditFailureInfo", "AUDITID"));
					selQuery.addSelectColumn(Column.getColumn("AuditFailureInfo", "ERRORCODE"));
					selQuery.setCriteria(new Criteria(Column.getColumn("AuditFailureInfo", "AUDITID"), auditId, 0));
					DataObject dObj = DataAccessUtil.getInstance().get(selQuery);
					// When no failure row exists for the audit, no error fields are added.
					if (!dObj.isEmpty()) {
						Row errorRow = dObj.getFirstRow("AuditFailureInfo");
						int errorCode = (Integer) errorRow.get("ERRORCODE");
						// The general agent failure code gets no message or link, leaving the
						// record without error fields.
						if (errorCode != ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_AGENT_DC_GENERAL_FAILURE")) {
							String errorMessage = ServiceDeskUtil.getInstance().getAdventNetErrorMsg(errorCode);
							String errorLink = "/asset/Inventory_TroubleShooting.jsp#" + ServiceDeskUtil.getInstance().getAdventNetErrorString(Integer.valueOf(errorCode));
							entityJSON.put("error_message", errorMessage);
							entityJSON.put("error_link", errorLink);
						}
					}
				} else {
					String errorMessage = ServiceDeskUtil.getInstance().getAdventNetErrorMsg("ER_NO_RESPONSE_FOR_PING");
					String errorLink = "/asset/Inventory_TroubleShooting.jsp#ER_NO_RESPONSE_FOR_PING";
					entityJSON.put("error_message", errorMessage);
					entityJSON.put("error_link", errorLink);
				}
			}
			// Checked separately from the failure branch, against the status object's own status
			// text rather than its id.
			if(((JSONObject) entityJSON.get("status")).getString("status").equals("SUCCESS")){
				entityJSON.put("message", "Asset Scanned Successfully");
			}
		}
	}
}
