/*
 * Reads and saves the chat bot's workflow. Statement ids come from the node-to-action mapping rows
 * of a bot's data object, and a kind of statement maps to a node id through its snake_case
 * internal name. Saving first deletes the removed nodes, then writes each action statement's name,
 * position and view onto its node row and its mapped action row, one statement after another.
 */
package com.calvodex.servicedesk.ziabot.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.DeleteUtil;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The chat bot's workflow as the administrators build it: its statements are nodes (ZiaBot_NodeDetails) that carry an
 * action (ZiaBot_NodeAction_Mapping, ZiaBot_ActionDetails).
 */
public class ZiaBotWorkflowUtil {

    /**
     * Only static methods, so no instance is made.
     */
    private ZiaBotWorkflowUtil() {
    }

    /** The ids of the workflow's statements among the bot's nodes: those that carry an action. */
    public static Set<String> getWorkflowStatementIDs(DataObject bot) throws Exception {
        // The TreeSet sorts the ids as text (so "10" comes before "9") and keeps a node mapped to
        // several actions only once.
        Set<String> ids = new TreeSet<>();
        for (Iterator it = bot.getRows("ZiaBot_NodeAction_Mapping"); it.hasNext();) {
            ids.add(String.valueOf(((Row) it.next()).get("NODE_ID")));
        }
        return ids;
    }

    /** The node of a kind of statement ("furtherAssistance"): the node of that internal name (further_assistance). */
    public static Long getNodeTypeBasedOnStatement(String statement) {
        // A lower-case letter followed by an upper-case one gets an underscore between them, then
        // all is lowered: "furtherAssistance" becomes "further_assistance". A null statement
        // throws.
        String id = ZiaBotUtil.getNodeIdByInternalName(statement.replaceAll("([a-z])([A-Z])", "$1_$2").toLowerCase());
        // An unknown internal name gives null; an id that isn't numeric makes Long.valueOf throw.
        return id == null ? null : Long.valueOf(id);
    }

    /**
     * Saves the workflow's changes ({statements, modified_workflow: {nodes_updated, nodes_removed}}): a removed node
     * goes; an updated action statement ({id, name, position, view_details}) gives its node its name and place and its
     * action its view.
     */
    public static void saveWorkflow(JSONObject workflow) throws Exception {
        JSONObject modified = workflow.optJSONObject("modified_workflow");
        JSONArray removed = modified == null ? null : modified.optJSONArray("nodes_removed");
        // The loop condition covers a missing modified_workflow or nodes_removed, so removal is
        // optional.
        for (int i = 0; removed != null && i < removed.length(); i++) {
            DeleteQueryImpl delete = new DeleteQueryImpl("ZiaBot_NodeDetails");
            // Each removed id may be a number or its text (42 or "42"); each is deleted by its own
            // query.
            delete.setCriteria(new Criteria(Column.getColumn("ZiaBot_NodeDetails", "ID"), Long.valueOf(removed.get(i).toString()), QueryConstants.EQUAL));
            DeleteUtil.executeDelete(delete);
        }
        Object statements = workflow.opt("statements");
        // Rebuilding from text accepts both a JSONArray and a string holding one; any other value
        // makes the constructor throw.
        JSONArray list = statements == null ? new JSONArray() : new JSONArray(statements.toString());
        for (int i = 0; i < list.length(); i++) {
            JSONObject statement = list.getJSONObject(i);
            // Only statements whose key is "action" are written; the others are left as stored.
            if (!"action".equals(statement.optString("key"))) {
                continue;
            }
            Long nodeId = Long.valueOf(statement.get("id").toString());
            DataObject node = DBUtilities.getInstance().getRows("ZiaBot_NodeDetails", new Criteria(Column.getColumn("ZiaBot_NodeDetails", "ID"), nodeId, QueryConstants.EQUAL));
            // An id with no node row is skipped without error.
            if (node.isEmpty()) {
                continue;
            }
            Row nodeRow = node.getFirstRow("ZiaBot_NodeDetails");
            // Existing optional parameters are kept; only position is replaced, so other keys
            // survive the save.
            JSONObject params = nodeRow.get("OPTIONAL_PARAMS") == null ? new JSONObject() : new JSONObject(nodeRow.get("OPTIONAL_PARAMS").toString());
            if (statement.has("position")) {
                params.put("position", statement.get("position"));
            }
            // Without a name in the statement, the node keeps its current one.
            nodeRow.set("NAME", statement.optString("name", (String) nodeRow.get("NAME")));
            nodeRow.set("OPTIONAL_PARAMS", params.toString());
            node.updateRow(nodeRow);
            ResourcesUtil.getInstance().update(node);
            if (statement.has("view_details")) {
                // The view is written only when the node has a mapping, and only to the action of
                // its first mapping row.
                Row mapping = DBUtilities.getInstance().getTheFirstRow("ZiaBot_NodeAction_Mapping", new Criteria(Column.getColumn("ZiaBot_NodeAction_Mapping", "NODE_ID"), nodeId, QueryConstants.EQUAL));
                if (mapping != null) {
                    DataObject action = DBUtilities.getInstance().getRows("ZiaBot_ActionDetails", new Criteria(Column.getColumn("ZiaBot_ActionDetails", "ID"), mapping.get("ACTION_ID"), QueryConstants.EQUAL));
                    if (!action.isEmpty()) {
                        Row actionRow = action.getFirstRow("ZiaBot_ActionDetails");
                        actionRow.set("VIEWDETAILS", statement.get("view_details").toString());
                        action.updateRow(actionRow);
                        ResourcesUtil.getInstance().update(action);
                    }
                }
            }
        }
    }
}
