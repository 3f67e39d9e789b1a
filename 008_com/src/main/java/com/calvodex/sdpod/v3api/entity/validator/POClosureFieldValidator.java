/*
 * Accepts a PO closure field entry only when, after the base validation passes, its field value
 * names one of the purchase additional fields. Otherwise it throws 4001.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.servicedesk.purchase.util.POUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.HashMap;
import java.util.Map;

public class POClosureFieldValidator extends DefaultEntityValidator {
    public POClosureFieldValidator(Entity entity) {
        super(entity);
    }
    @Override
    public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
        if (!super.validate(diff, currentBean, apiRequest)){
            return false;
        }
        HashMap udf_fields = POUtil.getInstance().getPurchaseAdditionalFieldNames();
        String column_name = currentBean.optString("field");
        // The field value must be a key of the additional field name map returned by POUtil; any
        // other value is refused.
        if(!udf_fields.containsKey(column_name)){
            throw new SDPAPIException("sdp.poclosure.field.not.exist",4001);
        }
        return true;
    }
}
