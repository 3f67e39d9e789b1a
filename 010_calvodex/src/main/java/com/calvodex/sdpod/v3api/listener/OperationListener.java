/*
 * After an operation on a module that is not a sub-request, reloads that module's definition and,
 * for web tab or configuration modules, also reloads integration function metadata.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.deluge.integration.CFIntegTaskConfigProvider;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;

public class OperationListener implements EntityListener {

    @Override
	public void afterDBEvent(EntityEvent event) throws Exception {
        if (!event.request.isSubRequest()) {
            Long moduleID = event.getNavigationInfo().getParentId();
            String entityName = SDModuleUtil.getEntityNameFromDB(moduleID);
            SDModuleUtil.resetSDModule(entityName);
            String entityType = SDModuleUtil.getEntityTypeFromDB(moduleID);
            // valueOf on the upper-cased type throws IllegalArgumentException when the type string
            // matches no CustomEntityType constant.
            CustomModuleConstants.CustomEntityType customEntityType = CustomModuleConstants.CustomEntityType.valueOf(entityType.toUpperCase());
            if(customEntityType == CustomModuleConstants.CustomEntityType.WEB_TAB || customEntityType == CustomModuleConstants.CustomEntityType.CONFIGURATION) {
                CFIntegTaskConfigProvider.loadIntegrationFunctionMeta(true);  
            }
        }
    }
}
