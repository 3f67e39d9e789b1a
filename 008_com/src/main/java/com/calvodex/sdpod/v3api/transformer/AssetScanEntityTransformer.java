/*
 * After the base transformation, GET requests rebuild the scan entity's "jobs" array, giving
 * failed jobs an error message and troubleshooting link. For a failed job with an audit id, the
 * first AuditFailureInfo row for that audit supplies an error code. Unless that code is the
 * general agent failure, the code's message and anchor are used. A failed job still without an
 * error message then gets the discovery failure message. Other operations leave the JSON as the
 * base transformation produced it.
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

import org.json.JSONArray;
import org.json.JSONObject;

public class AssetScanEntityTransformer extends EntityTransformer {
    public AssetScanEntityTransformer(Entity entity) {
        super(entity);
    }

    @Override
    public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
        super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);

        APIRequest req = APIContext.getAPIRequest();
        // Only GET is handled, and a request must be present in the API context.
        if (req.operation == EntityOperation.GET) {
            JSONArray allJobs = entityJSON.getJSONArray("jobs");
            JSONArray allJobsMod = new JSONArray();
            for (int i = 0; i < allJobs.length(); i++) {
                JSONObject currJob = allJobs.getJSONObject(i);
                // The status id is read as a string and parsed, so a non-numeric id throws.
                String statusId = currJob.getJSONObject("status").getString("id");
                if ((SDPJobManager.getScanStatusString(Long.parseLong(statusId)).equals("FAILED"))) {

                    /*
                    For failed jobs, replace the error message with the one recorded for the audit,
                    unless the recorded error is only a general agent failure.
                     */

                    /*Look for whether the audit has any errors recorded*/
                    if (!currJob.isNull("audit_id")) {
                        Long auditId = currJob.getLong("audit_id");

                        SelectQuery selQuery = new SelectQueryImpl(Table.getTable("AuditFailureInfo"));
                        selQuery.addSelectColumn(Column.getColumn("AuditFailureInfo", "AUDITID"));
                        selQuery.addSelectColumn(Column.getColumn("AuditFailureInfo", "ERRORCODE"));
                        selQuery.setCriteria(new Criteria(Column.getColumn("AuditFailureInfo", "AUDITID"), auditId, 0));

                        DataObject dObj = DataAccessUtil.getInstance().get(selQuery);
                        if (!dObj.isEmpty()) {
                            // If one audit has several failure rows, only the first is used.
                            Row errorRow = dObj.getFirstRow("AuditFailureInfo");
                            // ERRORCODE is cast to Integer and unboxed for comparison with the
                            // general agent failure code.
                            int errorCode = (Integer) errorRow.get("ERRORCODE");
                            if (errorCode != ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_AGENT_DC_GENERAL_FAILURE")) {

                                String errorMessage = ServiceDeskUtil.getInstance().getAdventNetErrorMsg(errorCode);
                                // The link anchor is the error string for the code, so it points
                                // at that code's entry on the troubleshooting page.
                                String errorLink = "/asset/Inventory_TroubleShooting.jsp#" + ServiceDeskUtil.getInstance().getAdventNetErrorString(Integer.valueOf(errorCode));

                                currJob.remove("error_link");
                                currJob.remove("error_message");

                                currJob.put("error_message", errorMessage);
                                currJob.put("error_link", errorLink);
                            }
                        }
                    }
                    /*If the job description's error message is still not properly updated, default to as if job failed in discovery*/
                    if (currJob.isNull("error_message")) {
                        // This fallback also covers failed jobs with no audit id, no failure row,
                        // or only the general agent failure. isNull is true both for a missing key
                        // and for a JSON null.
                        String errorMessage = ServiceDeskUtil.getInstance().getAdventNetErrorMsg("ER_DISCOVERY_FAILURE");
                        String errorLink = "/asset/Inventory_TroubleShooting.jsp#ER_DISCOVERY_FAILURE";

                        currJob.remove("error_link");
                        currJob.remove("error_message");

                        currJob.put("error_message", errorMessage);
                        currJob.put("error_link", errorLink);
                    }
                }
                // Jobs that did not fail are copied unchanged, and the original order is kept.
                allJobsMod.put(currJob);
            }
            // The rebuilt array replaces the original under the same key.
            entityJSON.remove("jobs");
            entityJSON.put("jobs", allJobsMod);
        }

    }
}
