package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import org.json.JSONObject;

/**
 * The request actions that the mail and chat plug-ins (the Teams and Outlook cards of MSUtil) take, through the v3 API.
 */
public class PluginHandler {

    private static final PluginHandler INSTANCE = new PluginHandler();

    public static PluginHandler getInstance() {
        return INSTANCE;
    }

    /**
     * The request as the v3 API reads it, with its resolution (RequestResolution: content, submitted_by and
     * submitted_on once it was saved; empty when the request has none).
     */
    public JSONObject getRequestDetails(Long requestId) throws Exception {
        APIRequest apiRequest = SDPAPIUtil.invokeAPICall("request", requestId, EntityOperation.GET, null, null, Boolean.TRUE, null);
        JSONObject request = apiRequest.er.getResultJSON(EntityOperation.GET).optJSONObject("request");
        request = request == null ? new JSONObject() : request;
        JSONObject resolution = new JSONObject();
        Row row = DBUtilities.getInstance().getTheFirstRow("RequestResolution", new Criteria(Column.getColumn("RequestResolution", "REQUESTID"), requestId, QueryConstants.EQUAL));
        if (row != null) {
            resolution.put("content", row.get("RESOLUTION"));
            if (row.get("RESOLVEDBY") != null) {
                resolution.put("submitted_by", new JSONObject().put("id", row.get("RESOLVEDBY")));
            }
            if (row.get("LASTUPDATEDTIME") != null) {
                resolution.put("submitted_on", new JSONObject().put("value", String.valueOf(row.get("LASTUPDATEDTIME"))));
            }
        }
        return request.put("resolution", resolution);
    }

    /**
     * Asks a clarification on a request's approval as its approver (appObject: entityID the request, appLevelID the
     * level, appID the approval, userID the approver, comment): an approval_clarification added at
     * /requests/{id}/approval_levels/{level}/approvals/{approval}/clarifications; the API's result (response_status).
     */
    public JSONObject handleApprovalClarification(JSONObject appObject) throws Exception {
        String path = "/requests/" + appObject.getLong("entityID") + "/approval_levels/" + appObject.getLong("appLevelID")
                + "/approvals/" + appObject.getLong("appID") + "/clarifications";
        JSONObject inputData = new JSONObject().put("approval_clarification", new JSONObject().put("content", appObject.getString("comment")));
        APIRequest apiRequest = SDPAPIUtil.invokeAPICall("approval_clarification", null, EntityOperation.ADD, inputData, SDPAPIUtil.getNavigationInfo(path),
                null, Boolean.FALSE, appObject.getLong("userID"), Boolean.FALSE, null);
        return apiRequest.er.getResultJSON(EntityOperation.ADD);
    }
}
