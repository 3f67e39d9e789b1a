package com.calvodex.servicedesk.change.auth;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.AeSdpBridgeImpl;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;

/** Who may reach the change module and what a user may do in each stage of a change. */
public class AccessTheChange
{
	private static final AccessTheChange INSTANCE = new AccessTheChange();

	public static AccessTheChange getInstance()
	{
		return INSTANCE;
	}

	/** Whether the signed-in user may open the change module: the licence holds it and the user may view changes. */
	public boolean toAccessChangeModule() throws Exception
	{
		return ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule") && ServiceDeskUtil.getInstance().isUserContainsRole("ViewChanges");
	}

	/**
	 * The signed-in user's permissions in each stage of the change (Change_StageDefinition): stage id to its
	 * "view" and "edit", as the bridge gives a change's permissions; an administrator of the change has both
	 * everywhere. The stage permissions depend on neither flag here.
	 */
	public JSONObject getmodifiedPermissionForAllStages(Long changeId, APIRequest apiRequest, boolean forTemplate, boolean withApprovals) throws Exception
	{
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		AeSdpBridgeInterface bridge = new AeSdpBridgeImpl();
		boolean superUser = bridge.isSuperUserInChange(String.valueOf(userId), String.valueOf(changeId));
		JSONObject permissions = new JSONObject();
		Iterator stages = DBUtilities.getInstance().getRows("Change_StageDefinition", null).getRows("Change_StageDefinition");
		while (stages.hasNext()) {
			Long stageId = (Long) ((Row) stages.next()).get("WFSTAGEID");
			Map main = (Map) bridge.getUIPermissionsForChange(null, null, String.valueOf(changeId), stageId, userId).get("MAIN");
			JSONObject stagePermission = new JSONObject();
			stagePermission.put("view", superUser || Boolean.TRUE.equals(main.get("view")));
			stagePermission.put("edit", superUser || Boolean.TRUE.equals(main.get("edit")));
			permissions.put(String.valueOf(stageId), stagePermission);
		}
		return permissions;
	}

	/** Whether the signed-in user may do the changes' common operations (see their lists and counts): the user views changes. */
	public boolean isCommonOperationsAllowed() throws Exception
	{
		return ServiceDeskUtil.getInstance().isUserContainsRole("ViewChanges");
	}

	/**
	 * The change roles (their ids) that the user holds on the change: the program keeps no change's roles (ChangeDetails
	 * names no requester, manager or owner, no table maps a role to a change), so none.
	 */
	public java.util.ArrayList getChangeRoleIDsOfUser(String userId, String changeId) throws Exception
	{
		return new java.util.ArrayList();
	}

	/**
	 * Whether the user approves the change in that stage (null: any): the program keeps no change's approvals (no
	 * approval level is mapped to a change), so no.
	 */
	public boolean isUserChangeApproverForStage(String userId, String changeId, Long stageId) throws Exception
	{
		return false;
	}

	/**
	 * Whether the user's sites reach the change (ProblemAndChangeUtil.checkSiteRestriction); the change is read by its
	 * id, so its data (changeDO) is not needed.
	 */
	public boolean changeAndUserSiteCheck(Long changeId, Long userId, com.adventnet.persistence.DataObject changeDO) throws Exception
	{
		return com.adventnet.servicedesk.common.ProblemAndChangeUtil.getInstance().checkSiteRestriction("Change", changeId, userId);
	}
}
