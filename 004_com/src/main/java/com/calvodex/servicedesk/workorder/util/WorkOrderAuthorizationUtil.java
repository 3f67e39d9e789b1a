package com.calvodex.servicedesk.workorder.util;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.SDPAPIException;

/**
 * Whether the signed-in user may act on a request, which no file of the tree held: written from its callers (the
 * survey's handler; the MSP edition's subclass). A request that is there and out of the trash is the user's to act
 * on when he views requests (WorkOrderUtil.checkUserAccessPersmission) or raised it.
 */
public class WorkOrderAuthorizationUtil {

    private static class ObjectHolder {
        public static WorkOrderAuthorizationUtil instance = new WorkOrderAuthorizationUtil();
    }

    public static WorkOrderAuthorizationUtil getInstance() {
        return ObjectHolder.instance;
    }

    /** Whether the user may act on the request; with throwOnRefusal a refusal is an SDPAPIException (4007) instead. */
    public boolean authorizeWorkOrder(Long workOrderId, boolean throwOnRefusal) throws Exception {
        WorkOrderUtil util = WorkOrderUtil.getInstance();
        Long requesterId = util.getWorkOrderRequesterID(workOrderId);
        boolean authorized = requesterId != null && util.checkTrash(workOrderId)
                && (util.checkUserAccessPersmission(workOrderId) || requesterId.equals(ServiceDeskUtil.getInstance().getUserId()));
        if (!authorized && throwOnRefusal) {
            throw new SDPAPIException(4007);
        }
        return authorized;
    }

    /**
     * A request's link to another record (entityName the link's entity, such as request_problem_association, and
     * associationId the record): the request must be one the user may act on, else an SDPAPIException (4007).
     */
    public void validateAssociateInput(String urlName, String entityName, Long workOrderId, Long associationId) throws Exception {
        authorizeWorkOrder(workOrderId, true);
    }
}
