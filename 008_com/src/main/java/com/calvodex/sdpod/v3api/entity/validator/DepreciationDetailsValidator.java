/*
 * Checks depreciation settings on ADD once the base validation has passed. The depreciation type's
 * name is looked up from the id in depreciation_type, and the name picks the rule. Straight Line
 * and Declining Balance need exactly one of useful_life or depreciation_percent. Any other method
 * needs useful_life and forbids depreciation_percent.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.servicedesk.asset.util.DepreciationUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.Map;

import org.json.JSONObject;

public class DepreciationDetailsValidator extends DefaultEntityValidator{
    public DepreciationDetailsValidator(Entity entity) {
        super(entity);
    }

    @Override
    public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
        boolean valid =  super.validate(diff, currentBean, apiRequest);
        // The operation is read from the thread's APIContext request rather than from the
        // apiRequest parameter.
        EntityOperation op= APIContext.getAPIRequest().operation;
        if (valid && op.equals(EntityOperation.ADD)) {
            JSONObject depreciationType=(JSONObject) currentBean.get("depreciation_type");
            DepreciationUtil depreciationUtil = new DepreciationUtil();
            // Name comparison ignores case, so "straight line" also selects this branch; the name
            // is fetched twice, once per comparison.
            if (depreciationUtil.getDepreciationType(depreciationType.getLong("id")).equalsIgnoreCase("Straight Line") || depreciationUtil.getDepreciationType(depreciationType.getLong("id")).equalsIgnoreCase("Declining Balance")) {
                // Example: Straight Line with useful_life 5 and depreciation_percent null passes,
                // and setting both or neither fails.
                if (currentBean.isNull("useful_life") && currentBean.isNull("depreciation_percent")) {
                    throw new SDPAPIException(4001,"Please specify value for any one of useful_life or depreciation_present");
                }
                if (!currentBean.isNull("useful_life") && !currentBean.isNull("depreciation_percent")) {
                    throw new SDPAPIException(4001,"both useful_life and depreciation_percent cannot be set");
                }
            }
            else {
                // For any other method, useful_life 5 with depreciation_percent null passes;
                // adding a percent is rejected.
                if (currentBean.isNull("useful_life")) {
                    throw new SDPAPIException("Please provide the useful life",4001,"useful_life");
                }
                if (!currentBean.isNull("depreciation_percent")) {
                    throw new SDPAPIException("depreciation_percent cannot be set for the selected depreciation method",4001,"depreciation_percent");
                }
            }
        }
        return valid;
    }
}
