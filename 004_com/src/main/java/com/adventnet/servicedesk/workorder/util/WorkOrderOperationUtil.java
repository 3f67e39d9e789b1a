package com.adventnet.servicedesk.workorder.util;

import java.util.Iterator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.servicedesk.utils.WOToPOCommonUtil;

/**
 * What a request's change of template undoes, which no file of the tree held: its marked technician
 * (WO_MarkTechnician), its problems (ProblemToIncidentMapping), its purchase orders (WorkOrderToPurchaseOrder)
 * and its purchase requests (WOToPurchaseRequests, each detach kept in the request's and the purchase
 * request's history as the purchase module keeps it).
 */
public class WorkOrderOperationUtil {

    private static final WorkOrderOperationUtil INSTANCE = new WorkOrderOperationUtil();

    public static WorkOrderOperationUtil getInstance() {
        return INSTANCE;
    }

    private static Criteria ofRequest(String table, Long workOrderId) {
        return new Criteria(Column.getColumn(table, "WORKORDERID"), workOrderId, QueryConstants.EQUAL);
    }

    public void deleteMarkedTechnicianForRequest(Long workOrderId) throws Exception {
        DataAccess.delete(ofRequest("WO_MarkTechnician", workOrderId));
    }

    public void problemDissociation(Long workOrderId) throws Exception {
        DataAccess.delete(ofRequest("ProblemToIncidentMapping", workOrderId));
    }

    public void dissociatePurchaseOrder(Long workOrderId) throws Exception {
        DataAccess.delete(ofRequest("WorkOrderToPurchaseOrder", workOrderId));
    }

    public void dissociatePurchaseRequest(Long workOrderId) throws Exception {
        DataObject links = DataAccess.get("WOToPurchaseRequests", ofRequest("WOToPurchaseRequests", workOrderId));
        if (!links.containsTable("WOToPurchaseRequests")) {
            return;
        }
        DataAccess.delete(ofRequest("WOToPurchaseRequests", workOrderId));
        for (Iterator it = links.getRows("WOToPurchaseRequests"); it.hasNext(); ) {
            Long requestId = (Long) ((Row) it.next()).get("REQUESTID");
            WOToPOCommonUtil.getInstance().addEventToWOHistory(workOrderId, null, "DETACH_PR", "PRID", String.valueOf(requestId), null);
            WOToPOCommonUtil.getInstance().addEventToPRHistory(requestId, "DETACH", "SERVICEREQUESTID", workOrderId);
        }
    }
}
