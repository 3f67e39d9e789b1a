/*
 * Acts only on sub-requests, where an item change is nested in a purchase order request. Before
 * the database change it reads the parent request's current purchase order bean and, on a delete,
 * throws an SDPAPIException with code 4001 for the items field.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.PurchaseOrderBean;

/**
 * Blocks deletion of purchase order items once the parent purchase order has a received date.
 */
public class POItemListener implements EntityListener {

    @Override
    public void beforeDBEvent(EntityEvent event) throws Exception {
        if(event.request.isSubRequest()){
            // Sub-requests are taken to be SubApiRequest instances, which is what exposes the
            // parent request.
            APIRequest.SubApiRequest subRequest = (APIRequest.SubApiRequest) event.request;
            APIRequest parentRequest = subRequest.getParentRequest();
            PurchaseOrderBean parentBean = (PurchaseOrderBean)parentRequest.inputData.getCurrentBeanObject();

            // A null parent bean or a null received_date lets the delete go ahead, and top-level
            // item requests are never checked.
            if(EntityOperation.DELETE == event.request.operation && parentBean != null && !parentBean.isNull("received_date")){
                throw new SDPAPIException("sdp.purchase.delete.item.already.received.error.msg", 4001, "items");
            }
        }
    }

    /**
     * Returns false, so a rejected delete sends no notification.
     */
    public boolean isNotificationNeededForDeleteFailure() {
        return false;
    }

}
