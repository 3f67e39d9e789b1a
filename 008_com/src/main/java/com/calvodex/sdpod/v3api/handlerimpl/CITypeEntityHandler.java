/*
 * Handles CI types through the cached handler and adds the type's internal name to each partial
 * record it returns.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.CMDBApiUtil;

public class CITypeEntityHandler extends CachedEntityHandler {
    public CITypeEntityHandler(Entity entity) {
        super(entity);
    }

    @Override
    public EntityBeanObject getPartialData(Long id) throws Exception {
        EntityBeanObject beanObj = super.getPartialData(id);
        // The internal name is looked up by the same id, so callers always get an "internal_name"
        // key.
        beanObj.put("internal_name",CMDBApiUtil.getInstance().getInternalCITypeName(id));
        return beanObj;
    }
}
