package com.calvodex.sdpod.v3api.utils.workorder;

import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.listener.EntityEvent;

/**
 * The MSP edition's request util in the v3 API, which no file of the tree held: the core WorkOrderAPIUtil with what the
 * edition does when a request's status changes. The edition comes with the MSP licence, which this program does not
 * have (as the edition's AccountUtil), so there is no instance to hand out.
 */
public abstract class MSPWorkOrderAPIUtil extends WorkOrderAPIUtil {

    protected MSPWorkOrderAPIUtil() throws Exception {
        super();
    }

    public static MSPWorkOrderAPIUtil getInstance() {
        throw new IllegalStateException("The MSP edition is not licensed");
    }

    /** What the edition does for the account once the request's status is set (on its add or change). */
    public void invokeStatusChangeRelatedOperation(WorkOrder woBean, EntityEvent event) throws Exception {
        throw new IllegalStateException("The MSP edition is not licensed");
    }
}
