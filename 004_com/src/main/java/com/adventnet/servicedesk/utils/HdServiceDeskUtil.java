package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;

/**
 * The service desk's util in the help desk build (the build that is not the asset build): the one that
 * the workflow engine takes as its ServiceDeskUtil there (WorkFlowRuleUtil loads it by name).
 */
public class HdServiceDeskUtil extends ServiceDeskUtil {

    private static final HdServiceDeskUtil INSTANCE = new HdServiceDeskUtil();

    public static HdServiceDeskUtil getInstance() {
        return INSTANCE;
    }

    /** Whether the request is a service request: one raised from a service catalog template. */
    public boolean isServiceRequest(Long workOrderId) throws Exception {
        DataObject workOrder = DBUtilities.getInstance().getRows("WorkOrder",
                new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), workOrderId, QueryConstants.EQUAL));
        return Boolean.TRUE.equals(workOrder.getFirstValue("WorkOrder", "IS_CATALOG_TEMPLATE"));
    }
}
