package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.Iterator;

/**
 * The history entries that a link between requests (work orders) and purchase requests or orders
 * leaves: on the request (WorkOrderHistory with its WorkOrderHistoryDiff) and on the purchase request
 * (PRHistory with its PRHistoryDiff), by the signed-in user at the present time.
 */
public class WOToPOCommonUtil {

    private static final WOToPOCommonUtil INSTANCE = new WOToPOCommonUtil();

    public static WOToPOCommonUtil getInstance() {
        return INSTANCE;
    }

    /**
     * An event of the request: its operation (e.g. ASSOCIATE_PR, DETACH_PR, DELETE_PR) by the owner
     * (the signed-in user when null), with the column it changed, its new and previous value.
     */
    public void addEventToWOHistory(Long workOrderId, Long operationOwnerId, String operation, String columnName, String currentValue, String previousValue) throws Exception {
        DataObject dObj = new WritableDataObject();
        Row history = new Row("WorkOrderHistory");
        history.set("WORKORDERID", workOrderId);
        history.set("OPERATIONOWNERID", operationOwnerId != null ? operationOwnerId : ServiceDeskUtil.getInstance().getUserId());
        history.set("OPERATION", operation);
        history.set("OPERATIONTIME", System.currentTimeMillis());
        dObj.addRow(history);
        Row diff = new Row("WorkOrderHistoryDiff");
        diff.set("HISTORYID", history.get("HISTORYID"));
        diff.set("COLUMNNAME", columnName);
        diff.set("CURRENT_VALUE", currentValue);
        diff.set("PREV_VALUE", previousValue);
        dObj.addRow(diff);
        DataAccess.add(dObj);
    }

    /** An event of the purchase request (C for a link made, DETACH for one undone) on the column, with its value. */
    public void addEventToPRHistory(Long requestId, String operation, String columnName, Long value) throws Exception {
        DataObject dObj = new WritableDataObject();
        Row history = new Row("PRHistory");
        history.set("REQUESTID", requestId);
        history.set("OPERATIONOWNERID", ServiceDeskUtil.getInstance().getUserId());
        history.set("OPERATIONTIME", System.currentTimeMillis());
        dObj.addRow(history);
        Row diff = new Row("PRHistoryDiff");
        diff.set("HISTORYID", history.get("HISTORYID"));
        diff.set("COLUMNNAME", columnName);
        diff.set("CURRENT_VALUE", value == null ? null : String.valueOf(value));
        diff.set("OPERATION", operation);
        dObj.addRow(diff);
        DataAccess.add(dObj);
    }

    /** Records, on each request linked to one of the purchase orders, that the order was deleted. */
    public void addPODeleteEventToWOHistory(Long[] purchaseOrderIds) throws Exception {
        DataObject links = DataAccess.get("WorkOrderToPurchaseOrder",
                new Criteria(Column.getColumn("WorkOrderToPurchaseOrder", "PURCHASEORDERID"), purchaseOrderIds, QueryConstants.IN));
        if (!links.containsTable("WorkOrderToPurchaseOrder")) {
            return;
        }
        for (Iterator it = links.getRows("WorkOrderToPurchaseOrder"); it.hasNext();) {
            Row link = (Row) it.next();
            addEventToWOHistory((Long) link.get("WORKORDERID"), null, "DELETE_PO", "POID", String.valueOf(link.get("PURCHASEORDERID")), null);
        }
    }
}
