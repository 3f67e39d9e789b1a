/*
 * Interface for workflow lookups on roles, users, department heads, associations and service
 * actions; its implementation is loaded by class name at runtime.
 */
package com.calvodex.sdpod.v3api.workflow;

import org.json.JSONArray;
import org.json.JSONObject;

public interface WorkFlowInternalBridge {

	public static WorkFlowInternalBridge getInstance() throws Exception {
		// Loads WorkFlowInternalBridgeImpl by reflection and builds a new instance on each call,
		// which needs a public no-argument constructor. A missing class reaches the caller as a
		// checked exception.
		WorkFlowInternalBridge object = (WorkFlowInternalBridge) Class.forName("com.calvodex.sdpod.v3api.workflow.WorkFlowInternalBridgeImpl").newInstance();
		return object;
	}

	public JSONObject getOrgRoleDetails(Long orgRoleId) throws Exception;

	public JSONArray getAssociationDetails(Long associationId,Long entityId,Long recordId) throws Exception;

	public Long getUserDepartmentHead(Long userId) throws Exception;

	public Long getReportingTo(Long userId) throws Exception;

	public boolean isActiveUser(Long userId) throws Exception;

	public JSONObject executeServiceAction(JSONObject requestJSON) throws Exception;

	public JSONObject getServiceAction(Long actionID) throws Exception;

	public String getRoleName(Long role) throws Exception;

	/**
	 * The only method declared without throws Exception.
	 */
	public String getRoleDisplayNameFromId(Long roleId);

}
