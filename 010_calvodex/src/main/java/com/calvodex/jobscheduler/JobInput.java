package com.calvodex.jobscheduler;

import org.json.JSONObject;

/** What a job is given to run: the JSON stored as its INPUTJSON. */
public class JobInput {

    private final JSONObject inputJSON;

    public JobInput(JSONObject inputJSON) {
        this.inputJSON = inputJSON;
    }

    public JSONObject toJSONObject() {
        return inputJSON;
    }
}
