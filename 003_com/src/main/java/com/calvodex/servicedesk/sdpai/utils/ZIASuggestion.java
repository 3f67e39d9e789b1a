package com.calvodex.servicedesk.sdpai.utils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * What the AI suggested on a request and what became of it (AIUtil.recordZiaSuggestion): the request, its
 * requester and technician, category and template, the prediction (by field: {"id": …}), the suggestions the user
 * applied or discarded and those the AI applied itself.
 */
public class ZIASuggestion {

    private Long workOrderId;
    private Long requesterId;
    private Long technicianId;
    private Long categoryId;
    private Long templateId;
    private JSONObject prediction;
    private JSONArray userDiscardList = new JSONArray();
    private JSONArray userAppliedList = new JSONArray();
    private JSONArray ziaAppliedList = new JSONArray();

    public Long getWorkOrderId() {
        return workOrderId;
    }

    public Long getRequesterId() {
        return requesterId;
    }

    public Long getTechnicianId() {
        return technicianId;
    }

    public Long getCategoryId() {
        return categoryId;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public JSONObject getPrediction() {
        return prediction;
    }

    public JSONArray getUserDiscardList() {
        return userDiscardList;
    }

    public JSONArray getUserAppliedList() {
        return userAppliedList;
    }

    public JSONArray getZiaAppliedList() {
        return ziaAppliedList;
    }
}
