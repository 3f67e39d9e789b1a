/*
 * Runs the parent's standard transformation, then marks default vendor service types as view-only;
 * non-default types get no view_only key at all.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.Map;

public class VendorServiceTypeTransformer extends EntityTransformer {

    public VendorServiceTypeTransformer(Entity entity) {
        super(entity);
    }

    @Override
    public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
        super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
        // A missing is_default counts as false under optBoolean, so no view_only key is added.
        if(entityJSON.optBoolean("is_default")){
            entityJSON.put("view_only", Boolean.TRUE);
        }
    }

}
