/*
 * Guards vendor service records around database writes. Before a delete, it checks whether the
 * service is referenced by active purchase orders or purchase requests, and if so aborts with an
 * error key. After an update that changes the part number or name, it pushes the new values onto
 * the purchase request and purchase order items that use the service. Each hook acts only for its
 * own operation.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.asset.util.VendorServicesUtil;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;

import org.json.JSONObject;

public class VendorServiceListener implements EntityListener{
    @Override
    public void beforeDBEvent(EntityEvent event) throws Exception {
        EntityListener.super.beforeDBEvent(event);
        if(EntityOperation.DELETE == event.request.operation){
            String message = null;
            JSONObject input = event.old_ro_beanobj;
            // The id comes from the read-only old bean, and optLong yields 0 when the bean holds
            // no id.
            Long entityId = input.optLong("id");
            String[] serviceInfoIds = {entityId.toString()};
            DataObject poData = VendorServicesUtil.getInstance().getPOData(serviceInfoIds);
            DataObject prData = VendorServicesUtil.getInstance().getPRData(serviceInfoIds);
            // The combined case is tested first; otherwise a service in both an active PO and an
            // active PR would report only the PO message.
            if(VendorServicesUtil.getInstance().isServicesUsedInActivePO(poData,"Active") && VendorServicesUtil.getInstance().isServicesUsedInActivePR(prData,"Active")){
                message = "ae.admin.vendorservice.poandprassociation.errormessage";
            }else if(VendorServicesUtil.getInstance().isServicesUsedInActivePO(poData, "Active")){
                message = "ae.admin.vendorservice.poassociation.errormessage";
            }else if(VendorServicesUtil.getInstance().isServicesUsedInActivePR(prData, "Active")){
                message = "ae.admin.vendorservice.prassociation.errormessage";
            }
            if( message != null){
                // Only a found association reaches this throw, which carries the message key and
                // code 4001.
                throw new SDPAPIException(message,4001);
            }

        }
    }

    @Override
    public void afterDBEvent(EntityEvent event) throws Exception{
        if(EntityOperation.UPDATE == event.request.operation && (event.differingValues.containsKey("part_no") || event.differingValues.containsKey("name"))){
            JSONObject input = event.new_beanobj;
            JSONObject serviceObject = new JSONObject();
            serviceObject.put("serviceInfoId",input.optLong("id"));
            // The part number and its modified flag are added only when part_no changed, so a
            // name-only edit sends no part number.
            if(event.differingValues.containsKey("part_no")){
                serviceObject.put("servicePartNoModified",true);
                serviceObject.put("servicePartNo",input.optString("part_no"));
            }
            // The name is always sent, even when only part_no changed, and is taken from the new
            // bean.
            serviceObject.put("serviceName",input.optString("name"));
            if(VendorServicesUtil.getInstance().isServiceUsedInPR(serviceObject.optLong("serviceInfoId"))){
                VendorServicesUtil.getInstance().updatePurchaseRequestItemName(serviceObject);
            }
            if(VendorServicesUtil.getInstance().isServiceUsedInPO(serviceObject.optLong("serviceInfoId"))){
                VendorServicesUtil.getInstance().updatePurchaseOrderItemName(serviceObject);
            }
        }
    }
}
