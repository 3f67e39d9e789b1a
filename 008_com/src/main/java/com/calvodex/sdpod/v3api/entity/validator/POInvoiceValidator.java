/*
 * Enforces the reminder settings of a PO invoice. On ADD or UPDATE with is_notify true, a payment
 * due date, at least one technician and a usable notify_before_days are all required. A false base
 * result returns early. Each missing piece throws 4001 naming its field, checked in that order.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.PurchaseOrderAPIUtil;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class POInvoiceValidator extends DefaultEntityValidator {
    public POInvoiceValidator(Entity entity) {
        super(entity);
    }
    @Override
    public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {

        if (!super.validate(diff, currentBean, apiRequest)){
            return false;
        }

        // Error in case due date is null and notify is true
        if(apiRequest.operation == EntityOperation.ADD || apiRequest.operation == EntityOperation.UPDATE){

            // When is_notify is not true, none of the reminder fields are checked.
            Boolean isNotify = currentBean.optBoolean("is_notify");
            if(isNotify){

                JSONObject paymentDueDateJobj = currentBean.optJSONObject("payment_due_date");
                if(paymentDueDateJobj == null || paymentDueDateJobj.isNull("value")){
                    throw new SDPAPIException("sdp.paymentdetails.addpayment.jsDueDateErr",4001, "payment_due_date");

                }

                JSONArray techList = currentBean.optJSONArray("notify_technicians");
                if(techList == null || techList.length()==0){
                    throw new SDPAPIException("sdp.paymentdetails.addpayment.jsNotifyUserErr",4001, "notify_technicians");

                }
                // The due date value and the day count go to isValidNotifyDate, which decides
                // whether the reminder offset is acceptable.
                Long dueDate = paymentDueDateJobj.optLong("value");
                Long notifyBeforeDays = currentBean.optLong("notify_before_days");

                // A null notify_before_days fails before the date check is consulted.
                if(currentBean.isNull("notify_before_days") || !PurchaseOrderAPIUtil.isValidNotifyDate(dueDate,notifyBeforeDays)){
                    throw new SDPAPIException("sdp.contract.addNew.jsNotifyErr",4001, "notify_before_days");
                }
            }
        }

        return true;
    }
}
