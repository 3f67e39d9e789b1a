/*
 * Rejects an ADD or UPDATE whose bean has deleted set to true, after running the base validation,
 * and otherwise returns the base result.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.Map;

public class ContractTypeEntityValidator extends DefaultEntityValidator {
    public ContractTypeEntityValidator(Entity entity) {
        super(entity);
    }

    @Override
    public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception
    {
        boolean valid = super.validate(diff, currentBean, apiRequest);
        // Both has and optBoolean are needed: a missing deleted field passes, and so does an
        // explicit false.
        if((EntityOperation.ADD.equals(apiRequest.operation) || EntityOperation.UPDATE.equals(apiRequest.operation)) &&
                currentBean.has("deleted") && (currentBean.optBoolean("deleted")))
        {
            throw new SDPAPIException(4001, "deleted");
        }
        return valid;
    }
}
