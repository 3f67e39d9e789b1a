/*
 * For entity names that contain "approval_level", adjusts each approval-level bean before it is
 * returned and leaves every other entity untouched. The module comes from MultiLevelApprovalUtil.
 * When the request names no field list, or names "value", the level's "value" is turned into a
 * string and its "type" is set to "condition". The "is_current" flag is set either way, from
 * MultiLevelApprovalUtil's check on this level's id within the module record resolved from the
 * entity name and navigation info.
 */
package com.calvodex.servicedesk.purchase.transformer;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.approval.MLAModuleTransformer;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;

import java.util.List;
import java.util.Map;

public class PurchaseApprovalTransformer extends MLAModuleTransformer {

    private static PurchaseApprovalTransformer purchaseApprovalTransformer = null;

    private PurchaseApprovalTransformer() {

    }


    /**
     * Builds the single instance on the first call and returns that same object afterwards; the
     * private constructor leaves this as the only way to get one.
     */
    public static PurchaseApprovalTransformer getInstance() {
        if (purchaseApprovalTransformer == null) {
            purchaseApprovalTransformer = new PurchaseApprovalTransformer();
        }
        return purchaseApprovalTransformer;
    }

    @Override
    public void transformJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo, String entityName) throws Exception {
        
        String module = MultiLevelApprovalUtil.getInstance().getModule();
        MLAModuleTransformer  mlaModuleTransformer = (MLAModuleTransformer) MultiLevelApprovalUtil.allInstances.get(module).get("approval_transformer");
        

        if (entityName.contains("approval_level") || entityName.contains("approval_levels")) {
            List<String> fieldsRequired=null;
            if(listInfo!=null){
                fieldsRequired=listInfo.getRequiredFields();
            }
             // A null field list means every field was requested, so a call with no ListInfo still
             // normalizes "value" and sets "type".
             if(fieldsRequired==null || fieldsRequired.contains("value")){
             Object value=entityJSON.get(Entity.getByName("approval_level").getFieldByName("value"));
             entityJSON.put(Entity.getByName("approval_level").getFieldByName("value"), value.toString());
             entityJSON.put(Entity.getByName("approval_level").getFieldByName("type"), "condition");
            }
             // Runs outside the field-list check, so every approval-level bean gets an
             // "is_current" flag.
             entityJSON.put(Entity.getByName("approval_level").getFieldByName("is_current"), MultiLevelApprovalUtil.getInstance().isCurrentLevel(APIContext.getAPIRequest(),MultiLevelApprovalUtil.getInstance().getModuleId(entityName,navInfo),entityJSON.getId(),module,false));
        }
   
   }

}
