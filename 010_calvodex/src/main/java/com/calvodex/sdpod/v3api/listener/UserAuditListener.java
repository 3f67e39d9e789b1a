/*
 * Writes one user audit log entry after an entity operation made directly by an API caller.
 * Internal, sub-API, cascade-delete, marked-as-deleted and convenience-operation requests are
 * skipped, as are solutions brought in by retrospective import. The entry records the action
 * derived from the HTTP method, a display name and the module with its record id, or for navigated
 * sub-entities the parent module and id plus the sub-module. It also records whether the handler
 * is an admin handler and any history id stored on the request; the audit table is created on
 * first use.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.handlerimpl.AdminEntityHandler;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.UserAuditUtil;

import org.json.JSONObject;

public class UserAuditListener implements EntityListener {
    @Override
    public void afterDBEvent(EntityEvent event) {
        try {
            EntityBeanObject entityObj = event.new_beanobj;
            APIRequest request = event.request;
            String entityName = request.entity.getName();
            if(entityName.equalsIgnoreCase("solution")&&request.requestPolicy.isRetrospectiveImport){
                return;
            }
            if (!request.isInternalCall() && !(request instanceof APIRequest.SubApiRequest) && !request.requestPolicy.isCascadeDelete && !event.isMarkedAsDeleted() && request.convenienceOperationName == null) {
                EntityOperation action  = EntityOperation.getOperationForMethod(request.operation.getHttpMethod());
                // On delete the id and name are taken from the read-only old bean instead of the
                // new one.
                if (action != null && action.equals(EntityOperation.DELETE)) {
                    entityObj = event.old_ro_beanobj;
                }
                long userAuditId = entityObj.getLong("id");
                // The util's name is the default; custom modules use the value of their primary
                // field and assets use their name field.
                String name = UserAuditUtil.getInstance().getEntityName(entityObj);
                SDModule moduleDetail = SDModuleUtil.getModuleDetails(entityName);
                if(moduleDetail != null && moduleDetail.getCategoryName().equals("custom_module")){
                    name = entityObj.getString(moduleDetail.getPrimaryField().toString());
                }
                else if(moduleDetail != null && moduleDetail.getCategoryName().equals("asset")){
                    name = entityObj.getString("name");
                }
                boolean isAdminEntity = request.entity.getHandlerInstance() instanceof AdminEntityHandler;

                String tableName = UserAuditUtil.getInstance().getUserAuditTableName();
                TableDefinition refTableDef = MetaDataUtil.getTableDefinitionByName(tableName);
                // Navigation info means the record was reached under a parent, so the parent
                // becomes the module and this entity the sub-module.
                boolean isSubEntity = (event.getNavigationInfo()!=null)?true:false;

                JSONObject userAudit = new JSONObject();
                userAudit.put("action",action);
                userAudit.put("name",name);
                if(isSubEntity) {
                    String parentEntityName = event.getNavigationInfo().getParentEntity().getName();
                    if(parentEntityName == null){
                      parentEntityName = event.getNavigationInfo().getParentEntity().getName();
                    }
                    userAudit.put("module",parentEntityName);
                    userAudit.put("module_id",event.getNavigationInfo().getParentId());
                    userAudit.put("sub_module",entityName);
                    userAudit.put("sub_module_id",userAuditId);
                }
                else {
                    userAudit.put("module",entityName);
                    userAudit.put("module_id",userAuditId);
                }
                userAudit.put("isAdminEntity",isAdminEntity);
                // historyId is set only when an earlier step left a UniqueValueHolder under
                // history_UVH.
                UniqueValueHolder historyIdUVHval = ((UniqueValueHolder)request.getTransientValue("history_UVH"));
                if(historyIdUVHval != null) {
                    userAudit.put("historyId", historyIdUVHval.getValue());
                }

                // A missing table definition means the dynamic audit table does not exist yet, so
                // it is created before the log is added.
                if(refTableDef == null){
                    UserAuditUtil.getInstance().createUserAuditDynamicTable(tableName);
                }
                UserAuditUtil.getInstance().addUserAuditLogs(userAudit, null);
            }            
        } catch (Exception e) {
            // Failures are printed and not rethrown, so an audit error does not fail the operation
            // it follows.
            e.printStackTrace();
        }
    }
}
