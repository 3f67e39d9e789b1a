package com.calvodex.sdpod.v3api.utils.problem;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;

import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * The links of problems to requests and their history, which no file of the tree held: written from
 * its callers, with only the members that the build calls.
 */
public class ProblemAssociationUtil {

    private static ProblemAssociationUtil instance = new ProblemAssociationUtil();

    public static ProblemAssociationUtil getInstance() {
        return instance;
    }

    /**
     * The request's history entry of a problem linked ("Associate_Problem") or unlinked
     * ("Dissociate_Problem"), with the problem as the PROBLEMID diff: its new value on a link, its old one
     * otherwise.
     */
    public void addToWOHistory(String operation, Long workOrderId, Long problemId) throws Exception {
        DataObject history = ResourcesUtil.getInstance().constructDataObject();
        Row historyRow = new Row("WorkOrderHistory");
        historyRow.set("WORKORDERID", workOrderId);
        historyRow.set("OPERATIONOWNERID", ServiceDeskUtil.getInstance().getUserId());
        historyRow.set("OPERATION", operation);
        historyRow.set("OPERATIONTIME", System.currentTimeMillis());
        history.addRow(historyRow);
        boolean linked = operation.startsWith("Associate");
        Row diffRow = new Row("WorkOrderHistoryDiff");
        diffRow.set("HISTORYID", historyRow.get("HISTORYID"));
        diffRow.set("COLUMNNAME", "PROBLEMID");
        diffRow.set(linked ? "CURRENT_VALUE" : "PREV_VALUE", String.valueOf(problemId));
        history.addRow(diffRow);
        ResourcesUtil.getInstance().add(history);
    }

    /**
     * An entry of the history table (e.g. ProblemHistory) for the operation by the request's user, with
     * the additional info's keys as its columns (e.g. PROBLEMID), and one row of the diff table for each
     * value that changed.
     */
    public void addHistoryAndDiffInDB(APIRequest apiRequest, List<FieldDiff> historyDiffValues, String operation, JSONObject additionalInfo,
            String historyTable, String historyDiffTable) throws Exception {
        DataObject history = ResourcesUtil.getInstance().constructDataObject();
        Row historyRow = new Row(historyTable);
        for (Iterator<String> keys = additionalInfo.keys(); keys.hasNext();) {
            String column = keys.next();
            historyRow.set(column, additionalInfo.get(column));
        }
        historyRow.set("OPERATIONOWNERID", apiRequest.userId != null ? apiRequest.userId : ServiceDeskUtil.getInstance().getUserId());
        historyRow.set("OPERATION", operation);
        historyRow.set("OPERATIONTIME", System.currentTimeMillis());
        history.addRow(historyRow);
        for (FieldDiff diff : historyDiffValues) {
            Row diffRow = new Row(historyDiffTable);
            diffRow.set("HISTORYID", historyRow.get("HISTORYID"));
            diffRow.set("COLUMNNAME", diff.getFieldOrColName());
            diffRow.set("PREV_VALUE", diff.getOldValue() == null ? null : String.valueOf(diff.getOldValue()));
            diffRow.set("CURRENT_VALUE", diff.getNewValue() == null ? null : String.valueOf(diff.getNewValue()));
            history.addRow(diffRow);
        }
        ResourcesUtil.getInstance().add(history);
    }
}
