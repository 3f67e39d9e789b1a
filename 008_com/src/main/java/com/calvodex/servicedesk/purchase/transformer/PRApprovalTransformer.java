/*
 * Adjusts approval-level JSON for purchase-request approvals, and only when the entity name is
 * "approval_level" or "approval_levels". If the list's required fields are absent or include
 * "value", it turns "value" into a string and sets "type" to "condition". It then always sets
 * "is_current" through MultiLevelApprovalUtil for the current API request. getInstance creates one
 * shared instance on first use.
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

public class PRApprovalTransformer extends MLAModuleTransformer {

	private static PRApprovalTransformer prApprovalTransformer = null;

	private PRApprovalTransformer() {
	}

	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static PRApprovalTransformer getInstance() {
		if (prApprovalTransformer == null) {
			prApprovalTransformer = new PRApprovalTransformer();
		}
		return prApprovalTransformer;
	}
@Override
	public void transformJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo,String entityName) throws Exception {
		String module = MultiLevelApprovalUtil.getInstance().getModule();
		MLAModuleTransformer mlaModuleTransformer = (MLAModuleTransformer) MultiLevelApprovalUtil.allInstances.get(module).get("approval_transformer");
		if (entityName.equals("approval_level") || entityName.equals("approval_levels")) {
			List<String> fieldsRequired = null;
			if (listInfo != null) {
				fieldsRequired = listInfo.getRequiredFields();
			}
			// A null field list (no listInfo, or none requested) still runs the rewrite; with a
			// list, it runs only when "value" was asked for.
			if (fieldsRequired == null || fieldsRequired.contains("value")) {
				Object value = entityJSON.get(Entity.getByName("approval_level").getFieldByName("value"));
				entityJSON.put(Entity.getByName("approval_level").getFieldByName("value"), value.toString());
				entityJSON.put(Entity.getByName("approval_level").getFieldByName("type"), "condition");
			}
			// Runs whether or not "value" was requested, using the module id that
			// MultiLevelApprovalUtil derives from the entity name and navigation info.
			entityJSON.put(Entity.getByName("approval_level").getFieldByName("is_current"), MultiLevelApprovalUtil.getInstance().isCurrentLevel(APIContext.getAPIRequest(), MultiLevelApprovalUtil.getInstance().getModuleId(entityName,navInfo), entityJSON.getId(), module, false));
			
		}
	}

}
