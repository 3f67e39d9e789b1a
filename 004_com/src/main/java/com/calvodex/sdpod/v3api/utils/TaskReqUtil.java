package com.calvodex.sdpod.v3api.utils;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import org.json.JSONObject;

/** The tasks of requests: the parent request's properties that a task's mail shows. */
public class TaskReqUtil {

    private static final TaskReqUtil INSTANCE = new TaskReqUtil();

    public static TaskReqUtil getInstance() {
        return INSTANCE;
    }

    /**
     * The parent request's properties as "name: value" lines (its subject, status, priority, requester, technician
     * and group, those it has), read through the API as the system; "-" when the request cannot be read.
     */
    public String getReplaceValueParentProperties(Long taskId, long requestId, Object options) throws Exception {
        APIRequest request = SDPAPIUtil.invokeGetAPI("request", requestId, "/requests/" + requestId, ServiceDeskUtil.getInstance().getSystemUser(), true, true, false, null);
        if (!SDPAPIUtil.isAPICallSuccessfull(request)) {
            return "-";
        }
        JSONObject requestJSON = (JSONObject) request.er.getData();
        StringBuilder properties = new StringBuilder();
        for (String field : new String[] {"subject", "status", "priority", "requester", "technician", "group"}) {
            Object value = requestJSON.opt(field);
            if (value instanceof JSONObject) {
                value = ((JSONObject) value).opt("name");
            }
            if (value != null && !JSONObject.NULL.equals(value)) {
                properties.append(field).append(": ").append(value).append("<br>");
            }
        }
        return properties.length() == 0 ? "-" : properties.toString();
    }
}
