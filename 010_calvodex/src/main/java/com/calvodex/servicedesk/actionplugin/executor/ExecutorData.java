package com.calvodex.servicedesk.actionplugin.executor;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * What a class run outside an external action (a custom schedule's class) is run with: its additional
 * properties and, where there is one, the entity's data with its diff and old data; no script input file.
 */
public class ExecutorData extends ExternalActionExecutorData {

    public ExecutorData(HashMap additionalProps, JSONObject dataJSON, JSONObject diffJSON, JSONObject oldJSON) {
        super(additionalProps, dataJSON, diffJSON, oldJSON, null);
    }

    /** The page's data (an action and its values) that the desktop-management pages hand in as the fourth value. */
    public JSONObject getHtmlDataJson() {
        return getOldJSON();
    }
}
