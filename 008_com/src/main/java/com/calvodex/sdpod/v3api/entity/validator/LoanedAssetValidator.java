/*
 * Validates asset loan records on add and update. start_time and end_time are normalized first.
 * Validation is skipped when the request policy says so, or on an UPDATE with no changed fields.
 * An UPDATE is rejected once the loan is already returned, and marking a loan returned requires
 * the asset's state to be In Store or In Repair when a state is present. The base validation runs
 * last and supplies the result.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.LoanResourceBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.asset.loan.util.AssetLoanUtil;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoanedAssetValidator extends DefaultEntityValidator
{
    public LoanedAssetValidator(Entity entity) {
        super(entity);
    }
    @Override
    public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest req) throws Exception
    {
        // Runs before the early return below, so the date fields are normalized even when
        // validation is skipped.
        AssetLoanUtil.getInstance().updateDateTime(currentBean,new JSONArray().put("start_time").put("end_time"));
        if(req.requestPolicy.skipBasicValidation || (req.operation == EntityOperation.UPDATE && diff.isEmpty())) {
            return true;
        }

        EntityOperation operation = req.operation;
        if(operation==EntityOperation.UPDATE){

            // On UPDATE the bean is expected to be a LoanResourceBean; another bean type would
            // fail this cast.
            LoanResourceBean bean = (LoanResourceBean) currentBean;

            // A returned loan can no longer be edited, so any update to it fails here.
            if(bean.getIsReturned()) {
                throw new SDPAPIException("sdp.asset.loan.validate.asset.notloaned",4001,"asset");
            }

            if(diff.containsKey("is_returned")){

                JSONObject assetJSON = bean.getAsset();
                JSONObject stateJSON = assetJSON.optJSONObject("state");

                // An asset without a state object skips the check, so the loan can be returned.
                if(stateJSON != null){
                    Long id = stateJSON.optLong("id");
                    Long storeId = CommonAssetUtil.getInstance().getAssetStateId("In Store");
                    Long repairId = CommonAssetUtil.getInstance().getAssetStateId("In Repair");

                    // Example: if the asset's state id equals neither the In Store nor the In
                    // Repair id, the return is refused with a state error.
                    if(id != null && !id.equals(repairId) && !id.equals(storeId)){
                        throw new SDPAPIException("sdp.asset.loan.return.state.failure",4001,"state");
                    }
                }
            }

        }

        // The base validation is reached only after the loan-specific checks pass, and its result
        // is returned.
        return super.validate(diff, currentBean, req);
    }
}
