package com.calvodex.servicedesk.sdpai.utils;

import org.json.JSONObject;

/** What the AI parser read from a mail (ZiaOperationHandler.queryData's "result_bean"): the request's fields it predicted. */
public class ParserBean {

    private final JSONObject predictedJson;

    public ParserBean(JSONObject predictedJson) {
        this.predictedJson = predictedJson;
    }

    public JSONObject getPredictedJson() {
        return predictedJson;
    }
}
