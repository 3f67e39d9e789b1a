/*
 * Stamps each incoming bean with its parent transition's id when the request is navigated from a
 * transition, then hands the request to the default entity handling.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

public class TransitionRuleHandler extends DefaultEntityHandler{
    
    public TransitionRuleHandler(Entity entity) {
        super(entity);
    }


    @Override
    public void handleAPICall(APIRequest request) throws Exception {
        NavigationInfo navigationInfo = request.navigationInfo;
        // The parent check is a substring match, so any parent entity whose name contains
        // "transition" qualifies.
        if(navigationInfo != null && navigationInfo.getParentEntity().getName().contains("transition")) {
            InputData inputData = request.inputData;
            if(inputData != null && inputData.getBeanObjectArrayInInput() != null) {
                for(EntityBeanObject beanObject: inputData.getBeanObjectArrayInInput()) {
                    // Each bean in the input array gets the same parent id, overwriting any
                    // "transition" value the client sent.
                    beanObject.put("transition", navigationInfo.getParentId());
                }
            }
        }
        // Runs in every case, so requests with no navigation or no bean array pass through
        // unchanged.
        super.handleAPICall(request);
    }
}
