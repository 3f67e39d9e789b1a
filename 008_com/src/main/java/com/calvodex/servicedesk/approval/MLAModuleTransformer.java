/*
 * Lazily created shared transformer whose transformJSON hook leaves the entity bean and map
 * unchanged, so module output passes through as is.
 */
package com.calvodex.servicedesk.approval;

import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.Map;

public class MLAModuleTransformer {
    private static MLAModuleTransformer mlaModuleTransformer = null;

    public static MLAModuleTransformer getInstance() {
        if (mlaModuleTransformer == null) {
            mlaModuleTransformer = new MLAModuleTransformer();
        }
        return mlaModuleTransformer;
    }

    /**
     * A no-op by default.
     */
    public void transformJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map jsonMap, NavigationInfo navInfo, String module) throws Exception {
        return;
    }
}
