package com.calvodex.sdpod.v3api.workflow.condition;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * What a request's mandatory-fields condition found still open when a transition was tried: its open tasks and
 * checklists, the requests it depends on and its child requests (the flow shows them as the transition's
 * unfilled requirements).
 */
public class RequestMandatoryConditionOutput {

    public ArrayList<Object> openTasksList = new ArrayList<>();

    public ArrayList<Object> openChecklistsList = new ArrayList<>();

    public JSONArray depends_on_requests = new JSONArray();

    public JSONArray child_requests = new JSONArray();
}
