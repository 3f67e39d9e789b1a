package com.calvodex.sdpod.v3api.workflow.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.common.util.ApiFieldPropertyConstants;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handlerimpl.WorkFlowInstanceHandler;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.rule.Operation;
import com.calvodex.sdpod.v3api.workflow.WFLogger;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.sdpod.v3api.workflow.signal.SignalProcessor;
import com.calvodex.servicedesk.utils.SDFeatureEnum;
import com.calvodex.servicedesk.utils.SDSubEntityEnum;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.DynamicMetaDataUtil;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

public class WorkFlowRuleUtil {
	private static final WFLogger WF_LOGGER = WFLogger.getLogger(WorkFlowRuleUtil.class.getSimpleName());
    public static boolean isFeatureEnabledInMCP(String entityName, SDFeatureEnum featureName){
        // Fails open. An unknown entity, a handler that is not a WorkFlowInstanceHandler, or any
        // exception (including a null entityName) gives true. Only the handler itself can return
        // false.
        try{
            Entity entity = Entity.getByName(entityName.toLowerCase());
            if(entity == null){
                return true;
            }
            APIHandler entityHandler = entity.getHandlerInstance();
            if(!(entityHandler instanceof WorkFlowInstanceHandler)){
                return true;
            }
            // The lookup above uses the lower-cased name, but the handler gets entityName exactly
            // as passed.
            return ((WorkFlowInstanceHandler) entityHandler).isFeatureEnabledForModule(entityName, featureName);
        }catch (Exception e){
            WF_LOGGER.logSevere("Error while checking if feature is enabled in MCP for entity: "+entityName+" and feature: "+featureName, e);
        }
        return true;
    }

    public static boolean isSubEntityEnabledInMCP(String moduleName, SDSubEntityEnum sdSubEntityEnum){
        // Same fail-open rule as isFeatureEnabledInMCP. Only the handler can return false, and an
        // exception is logged and treated as enabled.
        try{
            Entity entity = Entity.getByName(moduleName.toLowerCase());
            if(entity == null){
                return true;
            }
            APIHandler entityHandler = entity.getHandlerInstance();
            if(!(entityHandler instanceof WorkFlowInstanceHandler)){
                return true;
            }

            return ((WorkFlowInstanceHandler) entityHandler).isSubEntityEnabledForModule(moduleName, sdSubEntityEnum);
        }catch (Exception e){
            WF_LOGGER.logSevere("Error while checking if subEntity "+sdSubEntityEnum+" is enabled in MCP for entity: "+moduleName, e);
        }
        return true;
    }

    /**
     * Appends to the caller's list and does not check for an existing entry, so calling it twice
     * adds SDAdmin twice.
     */
    public void getUserRolesForWFActionAuthorization(ArrayList<String> actionConfigRoles) {
        actionConfigRoles.add("SDAdmin");
    }

    /**
     * A new list is built on each call, so callers may change it freely.
     */
    public static ArrayList<String> getWorkFlowFields() {
        ArrayList<String> workFlowFields = new ArrayList<>();
        workFlowFields.add("scheduled_timers");
        workFlowFields.add("current_scheduled_timer");
        workFlowFields.add("timer_name");
        workFlowFields.add("timer_stage_name");
        workFlowFields.add("repeat_count");
        workFlowFields.add("flow_instance");
        workFlowFields.add("workflow");
        workFlowFields.add("transition_to_execute");
        return workFlowFields;
    }

    public static void enableAutomation(EntityEvent event) throws Exception {
        Long entityId = event.request.navigationInfo.getParentId();
        // create the table of the module
        String tableName = "ENTITY_FLOW_INSTANCE_MAPPING_" + entityId;
        SDModule moduleDetails = SDModuleUtil.getModuleDetails(entityId);
        Field parentId = moduleDetails.getIdentifierField();

        Field flowInstance = Entity.getByName("flow_instance").getIdentifierField();
        Field flowBuilder = Entity.getByName("flow_builder").getIdentifierField();
        // Both flags depend only on the module's custom entity type. disableAutomation recomputes
        // them the same way to undo exactly what was added here.
        boolean isFlowBuilderFeatureEnabled = SDFeatureEnum.FLOW_BUILDER.getSupportedModules().contains(moduleDetails.getCustomEntityType());
        boolean isTimerFeatureEnabled = SDFeatureEnum.SIMPLE_TIMERS.getSupportedModules().contains(moduleDetails.getCustomEntityType());
        if(isFlowBuilderFeatureEnabled) {
            DynamicMetaDataUtil.createDynamicTable(tableName, null, "MAP_ID", Boolean.FALSE, null);
            // Each column is added before the foreign key that uses it.
            DynamicMetaDataUtil.addDynamicColumn(tableName, flowInstance.getColumnName(), "BIGINT", 19, null, true);
            DynamicMetaDataUtil.addForeignKey(tableName, flowInstance.getTableName(), flowInstance.getColumnName(), flowInstance.getColumnName(), 1);
            DynamicMetaDataUtil.addDynamicColumn(tableName, parentId.getColumnName(), "BIGINT", 19, null, true);
            DynamicMetaDataUtil.addForeignKey(tableName, parentId.getTableName(), parentId.getColumnName(), parentId.getColumnName(), 1);
            DynamicMetaDataUtil.addDynamicColumn(tableName, flowBuilder.getColumnName(), "BIGINT", 19, null, true);
            DynamicMetaDataUtil.addForeignKey(tableName, flowBuilder.getTableName(), flowBuilder.getColumnName(), flowBuilder.getColumnName(), 0);

            // These eight operation names must match the list deleted in disableAutomation.
            SDModuleUtil.insertOperationDefinition(entityId, "associate_workflow", "associate_workflow", EntityOperation.UPDATE.getHttpMethod(), null, null, null, false, true, false, true);
            SDModuleUtil.insertOperationDefinition(entityId, "dissociate_workflow", "dissociate_workflow", EntityOperation.UPDATE.getHttpMethod(), null, null, null, false, true, false, true);
            SDModuleUtil.insertOperationDefinition(entityId, "resume_workflow", "resume_workflow", EntityOperation.UPDATE.getHttpMethod(), null, null, null, false, true, false, true);
            SDModuleUtil.insertOperationDefinition(entityId, "get_transitions", "get_transitions", EntityOperation.GET.getHttpMethod(), null, null, null, false, false, false, true);
            SDModuleUtil.insertOperationDefinition(entityId, "workflow_execution_info", "workflow_execution_info", EntityOperation.GET.getHttpMethod(), null, "[{\"name\":\"input_data\",\"type\":\"JSONObject\",\"template\":\"workflow_execution_info\",\"max-len\":\"200\",\"min-occurrences\":\"1\"}]", null, false, false, false, true);
            SDModuleUtil.insertOperationDefinition(entityId, "get_mandatory_fields", "get_mandatory_fields", EntityOperation.GET.getHttpMethod(), null, "[{\"name\":\"input_data\",\"type\":\"JSONObject\",\"template\":\"get_mandatory_fields\",\"max-len\":\"110\"}]", null, false, false, false, true);
            SDModuleUtil.insertOperationDefinition(entityId, "get_connected_nodes", "get_connected_nodes", EntityOperation.GET.getHttpMethod(), null, "[{\"name\":\"input_data\",\"type\":\"JSONObject\",\"template\":\"workflow_get_connected_nodes\",\"max-len\":\"150\",\"min-occurrences\":\"1\"}]", null, false, false, false, true);
            SDModuleUtil.insertOperationDefinition(entityId, "sdp_action_instance_details", "sdp_action_instance_details", EntityOperation.GET.getHttpMethod(), null, null, null, false, false, false, true);
        }

        // add the workflow and timer fields to the module's fields list
        ArrayList<String> fieldsList = new ArrayList<>();
        if(isTimerFeatureEnabled) {
            // These field names must match the lists in disableAutomation, and the switch below,
            // to be configured and later removed.
            fieldsList.addAll(Arrays.asList("repeat_count","timer_name","current_scheduled_timer","timer_stage_name"));
        }
        if(isFlowBuilderFeatureEnabled) {
            fieldsList.addAll(Arrays.asList("transition_to_execute", "flow_instance", "workflow"));
        }

        if(!fieldsList.isEmpty()) {
            DataObject columnAliasesDO = DataAccessUtil.getInstance().constructDataObject();

            Long categoryId = null;
            if (moduleDetails != null) {
                categoryId = moduleDetails.getCategoryId();
            }

            for (String field : fieldsList) {
                // Declared inside the loop so each field starts with no table, column or holder
                // type. Only flow_instance and workflow set a table and column, and only
                // current_scheduled_timer sets a holder type.
                String fieldTableName = null, fieldColumnName = null, holderType = null;
                Map<ApiFieldPropertyConstants, Object> fieldMap = new HashMap<>();
                fieldMap.put(ApiFieldPropertyConstants.NAME, field);
                fieldMap.put(ApiFieldPropertyConstants.SINGULAR_NAME, field);
                fieldMap.put(ApiFieldPropertyConstants.LISTVIEW_DEFAULT, false);
                fieldMap.put(ApiFieldPropertyConstants.IS_REMOVABLE, false);
                fieldMap.put(ApiFieldPropertyConstants.FORM_FIELD, false);

                // A name not matched below keeps only the common properties set above.
                switch (field) {
                    case "repeat_count" -> {
                        fieldMap.put(ApiFieldPropertyConstants.DISPLAY_NAME, "repeat.count");
                        // Groups under current_scheduled_timer, which is added as the group
                        // holder.
                        fieldMap.put(ApiFieldPropertyConstants.GROUP, "current_scheduled_timer");
                        fieldMap.put(ApiFieldPropertyConstants.READONLY, false);
                        fieldMap.put(ApiFieldPropertyConstants.INTERNAL, true);
                        fieldMap.put(ApiFieldPropertyConstants.DISPLAY_TYPE, "Numeric");
                        fieldMap.put(ApiFieldPropertyConstants.TYPE, "int");
                    }
                    case "timer_name" -> {
                        fieldMap.put(ApiFieldPropertyConstants.DISPLAY_NAME, "timer.name");
                        fieldMap.put(ApiFieldPropertyConstants.GROUP, "current_scheduled_timer");
                        fieldMap.put(ApiFieldPropertyConstants.READONLY, false);
                        fieldMap.put(ApiFieldPropertyConstants.INTERNAL, true);
                        fieldMap.put(ApiFieldPropertyConstants.DISPLAY_TYPE, "Single Line");
                        fieldMap.put(ApiFieldPropertyConstants.TYPE, "string");
                    }
                    case "current_scheduled_timer" -> {
                        fieldMap.put(ApiFieldPropertyConstants.DISPLAY_NAME, "timer.event");
                        holderType = "group_holder";
                        fieldMap.put(ApiFieldPropertyConstants.READONLY, false);
                        fieldMap.put(ApiFieldPropertyConstants.INTERNAL, true);
                    }
                    case "timer_stage_name" -> {
                        fieldMap.put(ApiFieldPropertyConstants.DISPLAY_NAME, "approval.stage.name");
                        // Unlike the other timer fields, this one is not marked internal.
                        fieldMap.put(ApiFieldPropertyConstants.GROUP, "current_scheduled_timer");
                        fieldMap.put(ApiFieldPropertyConstants.READONLY, false);
                        fieldMap.put(ApiFieldPropertyConstants.DISPLAY_TYPE, "Single Line");
                        fieldMap.put(ApiFieldPropertyConstants.TYPE, "string");
                    }
                    case "flow_instance" -> {
                        fieldMap.put(ApiFieldPropertyConstants.DISPLAY_NAME, "workflow.execution");
                        fieldMap.put(ApiFieldPropertyConstants.ENTITY, SDModuleUtil.getEntityID("flow_instance"));
                        fieldMap.put(ApiFieldPropertyConstants.READONLY, true);
                        fieldMap.put(ApiFieldPropertyConstants.EDITABLE, false);
                        fieldTableName = tableName;
                        fieldColumnName = flowInstance.getColumnName();
                    }
                    case "workflow" -> {
                        fieldMap.put(ApiFieldPropertyConstants.DISPLAY_NAME, "common.workflow.label");   //Context: Workflow association
                        fieldMap.put(ApiFieldPropertyConstants.ENTITY, SDModuleUtil.getEntityID("flow_builder"));
                        fieldMap.put(ApiFieldPropertyConstants.READONLY, true);
                        fieldMap.put(ApiFieldPropertyConstants.EDITABLE, false);
                        fieldTableName = tableName;
                        fieldColumnName = flowBuilder.getColumnName();
                    }
                    case "transition_to_execute" -> {
                        fieldMap.put(ApiFieldPropertyConstants.DISPLAY_NAME, "sdp.rlc.nextTransition");
                        fieldMap.put(ApiFieldPropertyConstants.DISPLAY_TYPE, "Numeric");
                        fieldMap.put(ApiFieldPropertyConstants.TYPE, "long");
                    }
                    default -> {
                    }
                }
                SDModuleUtil.addFieldAndMapping(columnAliasesDO, entityId, categoryId, fieldMap, fieldTableName, fieldColumnName, holderType);
            }

            // All field definitions collect in one DataObject and are written in a single update.
            // Nothing is written when no feature applies.
            DataAccessUtil.getInstance().update(columnAliasesDO);
        }
    }


    public static void disableAutomation(EntityEvent event) throws Exception {
        Long entityId = event.request.navigationInfo.getParentId();
        SDModule moduleDetails = SDModuleUtil.getModuleDetails(entityId);

        // Recomputed from the current module type. If the type's feature support has changed since
        // enabling, a different set is removed.
        boolean isFlowBuilderFeatureEnabled = SDFeatureEnum.FLOW_BUILDER.getSupportedModules().contains(moduleDetails.getCustomEntityType());
        boolean isTimerFeatureEnabled = SDFeatureEnum.SIMPLE_TIMERS.getSupportedModules().contains(moduleDetails.getCustomEntityType());

        if(isFlowBuilderFeatureEnabled) {
            // delete the flow instances mapped to the module
            String tableName = "ENTITY_FLOW_INSTANCE_MAPPING_" + entityId;
            Field flowInstance = Entity.getByName("flow_instance").getIdentifierField();

            SelectQuery flowInstanceSubQuery = new SelectQueryImpl(Table.getTable(tableName));
            flowInstanceSubQuery.addSelectColumn(Column.getColumn(tableName, flowInstance.getColumnName()));
            DerivedColumn flowInstanceDerivedColumn = new DerivedColumn(tableName, flowInstanceSubQuery);

            // Removes every FlowInstance row whose id appears in this module's mapping table. The
            // subquery reads that table, so this has to run before dropWorkflowTables drops it.
            Criteria flowInstanceDeleteCrit = new Criteria(Column.getColumn("FlowInstance", "FLOW_INSTANCE_ID"), flowInstanceDerivedColumn, 8);
            DataAccessUtil.getInstance().delete(flowInstanceDeleteCrit);

            // delete the workflow related custom operations of the module
            SDModuleUtil.deleteOperationDefinition(entityId, new String[]{"associate_workflow", "dissociate_workflow", "resume_workflow", "get_transitions", "workflow_execution_info", "get_mandatory_fields", "get_connected_nodes", "sdp_action_instance_details"});
        }

        // remove the workflow and timer fields from the module
        ArrayList<String> fieldsList = new ArrayList<>();
        if(isTimerFeatureEnabled) {
            fieldsList.addAll(Arrays.asList("repeat_count","timer_name","current_scheduled_timer","timer_stage_name"));
        }
        if(isFlowBuilderFeatureEnabled) {
            fieldsList.addAll(Arrays.asList("transition_to_execute", "flow_instance", "workflow"));
        }

        if(!fieldsList.isEmpty()) {
            List<Long> fieldIds = new ArrayList<>();
            // Fields the module does not currently have are skipped, so repeated calls do not fail
            // on lookup.
            for(String fieldName: fieldsList) {
                Field fieldDetails = moduleDetails.getFieldByName(fieldName);
                if (fieldDetails != null) {
                    fieldIds.add(fieldDetails.getId());
                }
            }

            SDModuleUtil.deleteFieldEntryAndMapping(fieldIds);
        }

        // remove the signal subscriptions of the module
        if(isFlowBuilderFeatureEnabled || isTimerFeatureEnabled) {
            SelectQueryImpl selectSignalSubscription = new SelectQueryImpl(Table.getTable("Signal_Subscriptions"));
            selectSignalSubscription.addSelectColumn(Column.getColumn("Signal_Subscriptions", "ID"));
            selectSignalSubscription.addSelectColumn(Column.getColumn("Signal_Subscriptions", "SUBSCRIBED_ENTITY_ID"));

            Criteria signalCrit = new Criteria(Column.getColumn("Signal_Subscriptions", "SUBSCRIBED_ENTITY"), entityId, 0);
            selectSignalSubscription.setCriteria(signalCrit);

            DataObject selectedSignalSubscription = DataAccessUtil.getInstance().get(selectSignalSubscription);

            Iterator<Row> signalItr = selectedSignalSubscription.getRows("Signal_Subscriptions");
            int signalSize = selectedSignalSubscription.size("Signal_Subscriptions");

            if(signalSize > 0){
                // The array is sized from the row count and filled from the iterator over the same
                // rows, so each slot gets one subscriber id.
                Long[] entityIds = new Long[signalSize];
                for(int i = 0 ;signalItr.hasNext() ; i++){
                    Row signalRow = signalItr.next();
                    entityIds[i] = signalRow.getLong("SUBSCRIBED_ENTITY_ID");
                }

                // Subscribers are removed under the module's entity name, with the ids collected
                // from SUBSCRIBED_ENTITY_ID.
                SignalProcessor.deleteSubscriber(Entity.getById(entityId).getName(), entityIds);
            }
        }
    }
	/**
	 * Drops the mapping table without checking whether the flow builder feature applies to the
	 * module.
	 */
	public static void dropWorkflowTables(EntityEvent event) {
		Long entityId = event.request.navigationInfo.getParentId();
		String tableName = "ENTITY_FLOW_INSTANCE_MAPPING_" + entityId;
		DynamicMetaDataUtil.dropTable(tableName);
	}

	public static JSONArray getActiveAssociationsBetweenModules(Long moduleA, Long moduleB, boolean isForExistenceCheck) {
		JSONArray module_relationships = new JSONArray();
		try {
			JSONObject listInfo = new JSONObject();

			// An existence check needs only one row. Otherwise at most 100 relationships come back
			// in one call.
			if(isForExistenceCheck){
				listInfo.put("row_count", 1);
			} else {
				listInfo.put("row_count", 100);
			}
			JSONArray searchCriteriaArray = buildModuleRelationshipCriteria(moduleA, moduleB);
			listInfo.put("search_criteria", searchCriteriaArray);
			// Invoked with authorization and basic validation skipped, so results do not depend on
			// the current user's permissions.
			InternalAPICallDetail.InternalAPICallResult apiResponse = InternalAPICallDetail.GetListAPICallBuilder.getBuilderForGetListAPI("/module_relationships")
					.setSkipAuthorization(true).setSkipBasicValidation(true)
					.setEntity(Entity.getByName("module_relationship"))
					.setListInfo(listInfo)
					.buildAndInvoke();
			// On an unsuccessful call or an exception, an empty array is returned, the same as
			// when no relationship exists.
			if(apiResponse.isAPICallSuccessfull()) {
				JSONObject result = apiResponse.getResultJSON();
				module_relationships = result.getJSONArray("module_relationships");
			}
		} catch (Exception e){
			WF_LOGGER.logSevere("Error in getting module association", e);
		}
		return module_relationships;
	}

	/**
	 * Matches a relationship in either direction: source A with destination B, or destination A
	 * with source B. Relationships marked inactive are excluded.
	 */
	public static JSONArray buildModuleRelationshipCriteria(Long moduleA, Long moduleB) {
		JSONArray criteria = InternalAPICallDetail.GetListAPICallBuilder.constructSearchCriteria("source_module.id", Operation.Conditions.IS, moduleA, null, "and", false);
		criteria = InternalAPICallDetail.GetListAPICallBuilder.constructSearchCriteria("destination_module.id", Operation.Conditions.IS, moduleB, criteria, "and", true);
		criteria = InternalAPICallDetail.GetListAPICallBuilder.constructSearchCriteria("destination_module.id", Operation.Conditions.IS, moduleA, criteria, "or", false);
		criteria = InternalAPICallDetail.GetListAPICallBuilder.constructSearchCriteria("source_module.id", Operation.Conditions.IS, moduleB, criteria, "and", true);
		// The inactive condition is added last, after both direction pairs.
		criteria = InternalAPICallDetail.GetListAPICallBuilder.constructSearchCriteria("inactive", Operation.Conditions.IS, Boolean.valueOf(false), criteria, "and", false);
		return criteria;
	}
}
