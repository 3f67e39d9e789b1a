package com.adventnet.servicedesk.utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;

/**
 * A request's dependencies, which no file of the tree held (Request_Dependencies, a chosen name, as the tasks keep
 * theirs in Task_Dependencies: WORKORDERID the request waited for, CHILD_WORKORDERID the request that waits):
 * a request that has them (has_dependency) is closed only once those it waits for are closed.
 */
public class RequestDependencyUtil {

    private static final RequestDependencyUtil INSTANCE = new RequestDependencyUtil();

    public static RequestDependencyUtil getInstance() {
        return INSTANCE;
    }

    /** Whether no request this one waits for is still pending (its status in WorkOrderStates). */
    public boolean isDependencyReqClosed(Long workOrderId) throws Exception {
        List<Object> awaited = new ArrayList<>();
        for (Iterator rows = DataAccess.get("Request_Dependencies", new Criteria(Column.getColumn("Request_Dependencies", "CHILD_WORKORDERID"), workOrderId, QueryConstants.EQUAL)).getRows("Request_Dependencies"); rows.hasNext(); ) {
            awaited.add(((Row) rows.next()).get("WORKORDERID"));
        }
        if (awaited.isEmpty()) {
            return true;
        }
        for (Iterator rows = DataAccess.get("WorkOrderStates", new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), awaited.toArray(), QueryConstants.IN)).getRows("WorkOrderStates"); rows.hasNext(); ) {
            Long statusId = (Long) ((Row) rows.next()).get("STATUSID");
            if (statusId != null && HdServiceDeskUtil.getInstance().getIsPending(statusId)) {
                return false;
            }
        }
        return true;
    }
}
