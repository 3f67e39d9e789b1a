/*
 * Customises flow builder hooks for custom modules. Convenience operations are open only to
 * technicians, and each operation is then narrowed to the add or update permission the technician
 * holds on the module. For the approval_status field, allowed values are limited to the approved,
 * denied and pending statuses and combined with any criteria the parent produces.
 */
package com.calvodex.sdpod.v3api.workflow.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.CustomPermissionUtil;

public class CustomModuleFlowBuilderUtil extends FlowBuilderUtil{

    @Override
    public Boolean isAuthorizedConvenienceOperation(APIRequest apiRequest, String operation) throws Exception {
        // Non-technicians are refused at once, and the permission lookups are skipped.
        boolean isAuthorized = ServiceDeskUtil.getInstance().isTechnician();
        Entity entity = Entity.getByName(module);
        if(isAuthorized){
            // The module entity is cast to SDModule, and permission is checked against the
            // module's creator and the current API user.
            boolean canTechEdit = CustomPermissionUtil.isUserAllowed(entity.getName(), EntityOperation.UPDATE,
                    ((SDModule) entity).getCreatedBy(), APIContext.getAPIRequest().userId);
            boolean canTechAdd = CustomPermissionUtil.isUserAllowed(entity.getName(), EntityOperation.ADD,
                    ((SDModule) entity).getCreatedBy(), APIContext.getAPIRequest().userId);
            switch (operation) {
                // A request with no entity ID is a new record and needs add permission, while an
                // existing record needs update permission; any operation not listed keeps the
                // technician result.
                case "get_mandatory_fields" : isAuthorized = apiRequest.entityId == null ? canTechAdd : canTechEdit; break;
                case "get_connected_nodes" : isAuthorized = canTechAdd; break;
                case "get_transitions" : isAuthorized = canTechEdit; break;
            }
        }
        return isAuthorized;
    }
    @Override
    public Criteria modifyAllowedValuesCriteriaForWorkFlow(Entity referEnt, Long id, Field referringField, Object referEntData, Object currentValueInDB, APIRequest apiRequest) {
        // The parent criteria may be null, which is handled when the status filter is merged.
        Criteria criteria = super.modifyAllowedValuesCriteriaForWorkFlow(referEnt, id, referringField, referEntData, currentValueInDB, apiRequest);
        if("approval_status".equals(referringField.getName())){
            // The context parameter comes from the current API request and is null when that
            // request has no input data.
            String forParam = APIContext.getAPIRequest().inputData != null ? APIContext.getAPIRequest().inputData.getContextParam() : null;
            Criteria apprAndRejectCrit = null;
            boolean fromWorkFlow = apiRequest != null && "workflow".equals(apiRequest.inputData.getContextParam());
            if("field_update".equals(forParam)){
                apprAndRejectCrit = new Criteria(Column.getColumn("ApprovalStatusDefinition", "STATUSID"), new Long[]{MultiLevelApprovalUtil.approved , MultiLevelApprovalUtil.denied, MultiLevelApprovalUtil.pending}, 8);
            }else{
                apprAndRejectCrit = new Criteria(Column.getColumn("ApprovalStatusDefinition", "STATUSID"), new Long[]{MultiLevelApprovalUtil.approved , MultiLevelApprovalUtil.denied, MultiLevelApprovalUtil.pending}, 8);
            }
            // The status filter is ANDed onto the parent criteria when present, otherwise it is
            // used alone.
            criteria = (criteria != null) ? criteria.and(apprAndRejectCrit) : apprAndRejectCrit;
        }
        return criteria;
    }
}
