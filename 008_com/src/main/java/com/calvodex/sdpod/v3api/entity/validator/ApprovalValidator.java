/*
 * Validates add, update, approve/reject, delete and related actions on approvals and approval
 * levels of a multi-level approval flow, then hands each request to a module-specific
 * MLAModuleValidator looked up in MultiLevelApprovalUtil.allInstances by the "approval_module"
 * transient value. preProcess runs first and fills derived fields on the bean: the next level
 * number and approver emails. validate then routes by entity name and operation to
 * validateApprovalLevel, to validateApproval, or to the approver and action checks for an approval
 * update. The request's transient values (approval_module, approval_module_id, stageid,
 * countToBeadded) are state shared by these methods and must be set before they run. Each rule
 * failure is raised as an SDPAPIException with code 4201 and a message key.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.approval.MLAModuleHandler;
import com.calvodex.servicedesk.approval.MLAModuleValidator;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each check here runs only after the DefaultEntityValidator checks pass, and only when the
 * request policy does not skip basic validation.
 */
public class ApprovalValidator extends DefaultEntityValidator {
	public ApprovalValidator(Entity entity) {
		super(entity);
	}
	
	/**
	 * Shared cached instance: getInstance builds it with the entity from the first call and
	 * returns that same object on every later call, whatever entity is passed.
	 */
	private static ApprovalValidator approvalValidator = null;

	public static ApprovalValidator getInstance(Entity entity) {
		if (approvalValidator == null) {
			approvalValidator = new ApprovalValidator(entity);
		}
		return approvalValidator;
	}
	
	@Override
	public void preProcess(Map<String, FieldDiff> diff,EntityBeanObject currentBean) throws Exception
	{
		// The superclass pre-processing runs first, and a request that skips basic validation
		// leaves the bean without the derived level number and emails.
		super.preProcess(diff, currentBean);
		APIRequest apiRequest = APIContext.getAPIRequest();
		if(apiRequest.requestPolicy.skipBasicValidation)
		{
			return;
		}
		String entityName = entity.getName();
		// A new level is numbered one past the last level of the same module record and stage. For
		// example, if the last level is 3, the new one gets 4; if no level exists, levelObj is
		// null and the new level gets 1.
		if(apiRequest.operation.equals(EntityOperation.ADD) && entityName.contains("approval_level"))
		{
			String module = apiRequest.getTransientValue("approval_module").toString();
			Long moduleId = (Long) apiRequest.getTransientValue("approval_module_id");
			Long stageId = (Long) apiRequest.getTransientValue("stageid");
			JSONObject levelObj = MultiLevelApprovalUtil.getInstance().getLastApprovalLevelAPI(moduleId, module, stageId, apiRequest, null);
			int maxLevel = 0;
			if(levelObj!=null)
			{
				// Only the first entry of the returned "approval_level" array is read for its
				// level number.
				JSONObject approvalLevel = levelObj.getJSONArray("approval_level").getJSONObject(0);
				if(approvalLevel!=null) maxLevel = approvalLevel.getInt("level");
			}
			currentBean.put("level", (maxLevel+1));
		}
		// Adds apply to the approval entity itself, its descendants, or any entity whose name
		// contains "approval", such as a level that carries inline approvals.
		if(apiRequest.operation.equals(EntityOperation.ADD) && ((entity.isDescendantOf(Entity.getByName("approval")) || entityName.contains("approval")))){
			// A single approval takes the email of the approver whose id is in the bean.
			if(entity.isDescendantOf(Entity.getByName("approval")) || entityName.equals("approval") || entityName.equals("approvals")) {
				Long userId = currentBean.getJSONObject("approver").getLong("id");
				String email = ServiceDeskUtil.getInstance().getUserEMailID(userId);
				currentBean.put("email", email);
			}
			else if(currentBean.has("approvals")) {
				JSONArray approvals = currentBean.getJSONArray("approvals");
				for(int i = 0; i<approvals.length(); i++) {
					JSONObject approver = approvals.getJSONObject(i).getJSONObject("approver");
					Long userId = null;
					if(approver.has("id")) {
						userId = approver.getLong("id");
					} else if(approver.has("name")) {
						userId = ServiceDeskUtil.getInstance().getUserID(approver.getString("name"));
					}
					if(userId != null) {
						String email = ServiceDeskUtil.getInstance().getUserEMailID(userId);
						approver.put("email", email);
					}
				}
			}
		}
	}

	@Override
	public boolean validate(Map<String, FieldDiff> diff,EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
		// A failure from the superclass is returned as-is, so none of the approval rules below run
		// on it.
		boolean isValidated = super.validate(diff, currentBean, apiRequest);
		if(!isValidated)
		{
			return isValidated;
		}
		if(apiRequest.requestPolicy.skipBasicValidation)
		{
			return true;
		}
		String entityName = entity.getName();
		// The order of the checks matters: any name containing "approval_level" goes to level
		// validation first, even on an update, so the approval-update branch below only sees the
		// plain "approval" entity.
		if(entityName.contains("approval_level")){
			validateApprovalLevel(diff,currentBean,apiRequest);
		}
		else if((entity.isDescendantOf(Entity.getByName("approval")) || entityName.equals("approval")) && apiRequest.operation.equals(EntityOperation.ADD)){
			validateApproval(diff,currentBean,apiRequest);
		}
		else if(entityName.equals("approval") && apiRequest.operation.equals(EntityOperation.UPDATE))
		{
			// The module, module id and level id are derived from the entity name and navigation
			// info, not from the transient values that the add path uses.
			String module = MultiLevelApprovalUtil.getInstance().getModule(entityName, apiRequest.navigationInfo);
			Long moduleId = MultiLevelApprovalUtil.getInstance().getModuleId(entityName, apiRequest.navigationInfo);
			Long approvalId = apiRequest.entityId;
			Long approvalLevelId = MultiLevelApprovalUtil.getInstance().getApprovalLevelId(entityName);
			JSONObject approvalLevel = MultiLevelApprovalUtil.getInstance().getApprovalLevelWithApprovalsAPI(moduleId, module, approvalLevelId, apiRequest);
			JSONArray approvals = approvalLevel.getJSONArray("approvals");
			// The approval is found by matching each approval id in the level against the
			// request's entity id. If none matches, currentApproval stays an empty object.
			JSONObject currentApproval = new JSONObject();
			for(int i=0;i<approvals.length();i++)
			{
				Long currentId = approvals.getJSONObject(i).getLong("id");
				if(currentId.equals(approvalId))
				{
					currentApproval = approvals.getJSONObject(i);
					break;
				}
			}
			// Only the user assigned as approver of this approval may update it; anyone else gets
			// a not-authorized error.
			Long userId = apiRequest.userId;
			if(!userId.equals(currentApproval.getJSONObject("approver").getLong("id")))
			{
				throw new SDPAPIException("api.mla.not.authorized.take.action", 4201, "approval");
			}
			// The action itself is checked through the shared cached instance.
			ApprovalValidator.getInstance(apiRequest.entity).validateApprovalActions(apiRequest, approvalLevel, currentApproval);
		}
		return isValidated;
	}

	public void validateApproval(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
		String module = apiRequest.getTransientValue("approval_module").toString();
		Long moduleId = (Long) apiRequest.getTransientValue("approval_module_id");
		JSONObject levelJSON = MultiLevelApprovalUtil.getInstance().getApprovalLevelWithApprovalsAPI(moduleId, module,apiRequest.navigationInfo.getParentId(), apiRequest);

		// Number of approvals from the current input still to be validated
		Integer countToBeadded = (Integer) apiRequest.getTransientValue("countToBeadded");
		if(apiRequest.inputData.getInputJSON()!=null && apiRequest.inputData.getBeanObjectArrayInInput()!=null)
		{
			if(countToBeadded == null)
			{
				countToBeadded = apiRequest.inputData.getBeanObjectArrayInInput().length;
			}
			else
			{
				countToBeadded --;
			}
		}
		else
		{
			countToBeadded = 1;
		}
		// The counter is stored before any check below can throw, so the next item of a bulk
		// request continues the countdown.
		apiRequest.setTransientValue("countToBeadded", countToBeadded);

		if(levelJSON == null)
		{
			throw new SDPAPIException("api.mla.common.level.notfound", 4201, "approval_level");
		}
		Long levelStatus = levelJSON.getJSONObject("status").getLong("id");
		// Approvals cannot be added to a level that is already approved.
		if(levelStatus.equals(MultiLevelApprovalUtil.approved))
		{
			throw new SDPAPIException("api.mla.common.add.approval.previouslevel.error", 4201, "approval_level");
		}
		JSONArray approvals = levelJSON.getJSONArray("approvals");
		Long approverToAdd = currentBean.getJSONObject("approver").getLong("id");
		int count = 0;
		for(int i=0;i<approvals.length();i++)
		{
			JSONObject approval = approvals.getJSONObject(i);
			Long approverId = approval.getJSONObject("approver").getLong("id");
			// Deleted approvals count toward neither the limit nor the duplicate-approver check.
			boolean isDeleted = approval.getBoolean("deleted");
			if(!isDeleted)
			{
				count++;
			}
			if(!isDeleted && approverToAdd.equals(approverId))
			{
				throw new SDPAPIException("api.mla.common.approval.already.exist", 4201, "approval_level");
			}
		}
		count += countToBeadded;
		// The limit is 100 live approvals, counting those still to be added. For example, 98 live
		// approvals plus a bulk of 3 gives 101, so the first item is rejected.
		if(count > 100)
		{
			// This undoes the decrement before throwing, so the next item of the batch sees the
			// same remaining count as this one.
			countToBeadded++;
			apiRequest.setTransientValue("countToBeadded", countToBeadded);
			throw new SDPAPIException("api.mla.common.max.approval.error", 4201, "approval");
		}
		MLAModuleValidator mlaModuleValidator = (MLAModuleValidator) MultiLevelApprovalUtil.allInstances.get(module).get("approval_validator");
		mlaModuleValidator.validateApproval(diff, currentBean, apiRequest);
	}

	public void validateApprovalLevel(Map<String, FieldDiff> diff,EntityBeanObject currentBean ,APIRequest apiRequest) throws Exception{

		String module = apiRequest.getTransientValue("approval_module").toString();
		Long moduleId = (Long) apiRequest.getTransientValue("approval_module_id");
		EntityOperation operation = apiRequest.operation;
		if(EntityOperation.ADD.equals(operation))
		{
			Long stageId = (Long) apiRequest.getTransientValue("stageid");
			int count = MultiLevelApprovalUtil.getInstance().getApprovalLevelCount(moduleId, stageId, module, apiRequest);
			// At most 10 levels are allowed: with 10 existing, the 11th add is rejected. The count
			// comes from MultiLevelApprovalUtil for this module record and stage.
			if(count >= 10)
			{
				throw new SDPAPIException("api.mla.common.max.approvallevel.error", 4201, "approval_level");
			}
			JSONObject searchCriteria = MultiLevelApprovalUtil.getInstance().getSearchCriteria("deleted", false, "=");
			JSONObject levelJSON = MultiLevelApprovalUtil.getInstance().getLastApprovalLevelAPI(moduleId, module, stageId,apiRequest, searchCriteria);
			// A new level can only follow a last non-deleted level that has at least one approval
			// in its "approval" array.
			if(levelJSON !=null)
			{
				JSONArray approvalsArray = levelJSON.getJSONArray("approval");
				if(approvalsArray == null || (approvalsArray!=null && approvalsArray.length() == 0))
				{
					throw new SDPAPIException("api.mla.common.approvallevel.approver.notfound", 4201, "approval_level");
				}
			}
			if(currentBean.has("approvals"))
			{
				JSONArray approval = currentBean.getJSONArray("approvals");
				// A level added with inline approvals may carry at most 100 of them.
				if(approval.length() > 100)
				{
					throw new SDPAPIException("api.mla.common.max.approval.error", 4201, "approval");
				}
			} 
		}
		if(EntityOperation.UPDATE.equals(operation))
		{
			// Levels before the current one cannot be edited.
			boolean isPreviousLevel = MultiLevelApprovalUtil.getInstance().isPreviousLevel(apiRequest, moduleId,apiRequest.entityId, module);
			if(isPreviousLevel)
			{
				throw new SDPAPIException("api.mla.common.previous.level.edit.error", 4201, "approval_level");
			}
		}
		if(EntityOperation.ADD.equals(operation) || EntityOperation.UPDATE.equals(operation))
		{
			// Level names must be unique among the non-deleted levels of the same module record
			// and stage.
			JSONObject searchCriteria = MultiLevelApprovalUtil.getInstance().getSearchCriteria("deleted", false, "=");
			JSONArray levels = MultiLevelApprovalUtil.getInstance().getApprovalLevels(module, moduleId,(Long) apiRequest.getTransientValue("stageid"), searchCriteria, null, apiRequest, null);

			String levelNametoBeAdded = currentBean.getString("name");
			for(int i=0;i<levels.length();i++)
			{
				String name = levels.getJSONObject(i).getString("name");
				// On update, a level with the same name is ignored when it has the same id as the
				// bean, so a level can keep its own name.
				if(name.equals(levelNametoBeAdded) && ((EntityOperation.ADD.equals(operation)) || (EntityOperation.UPDATE.equals(operation) && (levels.getJSONObject(i).getLong("id")!=currentBean.getLong("id"))) ))
				{
					// Any user other than the system user gets a duplicate-name error.
					if(!ServiceDeskUtil.getInstance().getSystemUser().equals(apiRequest.userId)) {
						throw new SDPAPIException("api.mla.common.level.same.name.error.msg", 4201, "approval_level");
					} else {
						// The system user gets a random suffix instead of a duplicate-name error
						currentBean.put("name", name + "_" + Math.round(Math.random()*100.0));
					}
				}
			}
		}
		if(EntityOperation.UPDATE.equals(operation))
		{
			if(diff.containsKey("status"))
			{
				FieldDiff fieldDiff = diff.get("status");
				// Old and new status values are parsed from their string forms, so FieldDiff may
				// hold either numbers or numeric strings.
				Long oldStatus = Long.parseLong(fieldDiff.getOldValue().toString());
				Long newStatus = Long.parseLong(fieldDiff.getNewValue().toString());
				// A level still in to_be_sent cannot be moved straight to approved or denied.
				if((MultiLevelApprovalUtil.approved.equals(newStatus) || MultiLevelApprovalUtil.denied.equals(newStatus)) && MultiLevelApprovalUtil.to_be_sent.equals(oldStatus))
				{
					throw new SDPAPIException("api.mla.common.approve.reject.error.msg", 4201, "approval_level");
				}
			}

			// A change to status or comments is only allowed on the level that is currently
			// active.
			if(diff.containsKey("status") || diff.containsKey("comments"))
			{
				Long levelId = apiRequest.entityId;
				boolean isCurrentLevel = MultiLevelApprovalUtil.getInstance().isCurrentLevel(apiRequest,moduleId,levelId,module,false);
				if(!isCurrentLevel)
				{
					throw new SDPAPIException("api.mla.common.current.level.notmatched.statuscomment.error", 4201, "approval");
				}
			}
		}
		MLAModuleValidator mlaModuleValidator = (MLAModuleValidator) MultiLevelApprovalUtil.allInstances.get(module).get("approval_validator");
		mlaModuleValidator.validateApprovalLevel(diff, currentBean, apiRequest);
	}

	/**
	 * Works out the status to apply for an action on one approval: approve gives approved, reject
	 * gives denied, no operation name takes the status id from the input, and any other name gives
	 * pending. It returns that status once every check passes.
	 */
	public Long validateApprovalActions(APIRequest apiRequest, JSONObject approvalLevel,JSONObject approval) throws Exception
	{
		String module = apiRequest.getTransientValue("approval_module").toString();
		JSONObject input = apiRequest.inputData.getInputJSON().getJSONObject("approval");
		String comments = null;
		// Comments are read from the "approval" object of the raw input JSON, not from the bean.
		if(input.has("comments")){
			comments = apiRequest.inputData.getInputJSON().getJSONObject("approval").getString("comments");
		}
		String operation = apiRequest.convenienceOperationName;
		Long statusId = MultiLevelApprovalUtil.pending;
		if("approve".equals(operation))
		{
			statusId = MultiLevelApprovalUtil.approved;
		}
		else if("reject".equals(operation))
		{
			statusId = MultiLevelApprovalUtil.denied;
		} else if(operation == null) {
			statusId = input.getJSONObject("status").getLong("id");
		}
		MLAModuleValidator mlaModuleValidator = (MLAModuleValidator) MultiLevelApprovalUtil.allInstances.get(module).get("approval_validator");
		Long currentLevelStatusId = approvalLevel.getJSONObject("status").getLong("id");
		Long currentStatusId = approval.getJSONObject("status").getLong("id");	
		// The checks run in a fixed order: deleted approval, comments, stage, unsent approval,
		// level status. The first one that fails is the error the caller sees.
		if(approval.getBoolean("deleted"))
		{
			throw new SDPAPIException("api.mla.common.approval.level.deleted", 4201, "approval");
		}
		// Missing comments are always rejected. Blank comments are rejected unless the module
		// validator allows them for this operation.
		if((comments == null || ("".equals(comments.trim()) && !mlaModuleValidator.allowEmptyComments(operation))))
		{
			throw new SDPAPIException("sdp.changedetails.comments.emptyalert", 4201, "approval");
		}
		if(!checkCurrentStage(apiRequest))
		{
			throw new SDPAPIException("api.mla.common.current.stage.notmatched", 4201, "approval");	
		}
		if(currentStatusId.equals(MultiLevelApprovalUtil.to_be_sent))
		{
			throw new SDPAPIException("api.mla.mail.not.sent", 4201, "approval");
		}
		// Actions are accepted only while the level is pending or denied.
		if(!(currentLevelStatusId.equals(MultiLevelApprovalUtil.pending) || currentLevelStatusId.equals(MultiLevelApprovalUtil.denied)))
		{
			throw new SDPAPIException("api.mla.common.current.level.for.approval.notmatched", 4201, "approval");
		}

		mlaModuleValidator.validateApprovalActions(apiRequest, approvalLevel);
		return statusId;
	}

	/**
	 * Checks an approve or reject action on a whole level, and returns approved or denied for the
	 * caller to apply.
	 */
	public Long validateApprovalLevelActions(APIRequest apiRequest, JSONObject approvalLevel) throws Exception
	{
		String module = apiRequest.getTransientValue("approval_module").toString();
		String operation = apiRequest.convenienceOperationName;
		Long levelId = apiRequest.entityId;

		Long currentStatusId = approvalLevel.getJSONObject("status").getLong("id");
		if(approvalLevel.getBoolean("deleted"))
		{
			throw new SDPAPIException("api.mla.common.approval.deleted", 4201, "approval");
		}
		// The current level is looked up for the parent record, using the stage that this level
		// belongs to in the database. Only that level may be acted on.
		Long currentLevel = MultiLevelApprovalUtil.getInstance().getCurrentLevelIdAPI(apiRequest.navigationInfo.getParentId(),apiRequest.navigationInfo.getParentEntity().getName(),MultiLevelApprovalUtil.getInstance().getStageIdFromDB(levelId), apiRequest);
		if(!levelId.equals(currentLevel))
		{
			throw new SDPAPIException("api.mla.common.current.level.notmatched", 4201, "approval");
		}
		if(!checkCurrentStage(apiRequest))
		{
			throw new SDPAPIException("api.mla.common.current.stage.notmatched", 4201, "approval");	
		}
		if(MultiLevelApprovalUtil.to_be_sent.equals(currentStatusId))
		{
			throw new SDPAPIException("api.mla.mail.not.sent", 4201, "approval_level");
		}

		Long statusId = null;
		if("approve".equals(operation))
		{
			statusId = MultiLevelApprovalUtil.approved;
		}
		else if("reject".equals(operation))
		{
			statusId = MultiLevelApprovalUtil.denied;
		}

		// Repeating the action that set the level's current status is rejected as already taken.
		if(statusId.equals(currentStatusId))
		{
			throw new SDPAPIException("api.mla.action.already.taken", 4201, "approval");
		}
		MLAModuleValidator mlaModuleValidator = (MLAModuleValidator) MultiLevelApprovalUtil.allInstances.get(module).get("approval_validator");
		mlaModuleValidator.validateApprovalLevelActions(apiRequest, approvalLevel);
		return statusId;

	}

	/**
	 * No rules of its own; all reset checks come from the module-specific validator.
	 */
	public void validateResetApprovalLevels(APIRequest apiRequest) throws Exception
	{
		String module = apiRequest.getTransientValue("approval_module").toString();
		MLAModuleValidator mlaModuleValidator = (MLAModuleValidator) MultiLevelApprovalUtil.allInstances.get(module).get("approval_validator");
		mlaModuleValidator.validateResetApprovalLevels(apiRequest);
	}

	public void validateSendForRecommendation(APIRequest apiRequest,String module,Long levelId ,Long moduleId) throws Exception
	{
		if(!checkCurrentStage(apiRequest))
		{
			throw new SDPAPIException("api.mla.common.current.stage.notmatched", 4201, "approval");	
		}    	

		MLAModuleValidator mlaModuleValidator = (MLAModuleValidator) MultiLevelApprovalUtil.allInstances.get(module).get("approval_validator");   	
		// The true flag passed here differs from the status/comment check in
		// validateApprovalLevel, which passes false to isCurrentLevel.
		if(!MultiLevelApprovalUtil.getInstance().isCurrentLevel(apiRequest,moduleId,levelId,module,true))
		{
			throw new SDPAPIException("api.mla.common.current.level.notmatched", 4201, "approval");
		}
		mlaModuleValidator.validateSendForRecommendation(apiRequest,module,levelId,moduleId);
	}

	public void validateDelete(String entityName,Long moduleId, String module,APIRequest apiRequest) throws Exception
	{
		Long approvalLevelId = MultiLevelApprovalUtil.getInstance().getApprovalLevelId(entityName);
		// Approvals that are already approved or denied cannot be deleted.
		if(apiRequest.entity.isDescendantOf(Entity.getByName("approval")) || entityName.equalsIgnoreCase("approval"))
		{
			JSONObject approval = MultiLevelApprovalUtil.getInstance().getApproval(moduleId, module, approvalLevelId, apiRequest, apiRequest.entityId);
			Long status = approval.getJSONObject("status").getLong("id");
			if(status.equals(MultiLevelApprovalUtil.approved) || status.equals(MultiLevelApprovalUtil.denied))
			{
				throw new SDPAPIException("sdp.api.unauthorized", 4201, "approval");
			}
		}
		// Approved levels cannot be deleted. A name can match both branches, in which case both
		// checks run.
		if(entityName.contains("approval_level"))
		{
			JSONObject approvalLevel = MultiLevelApprovalUtil.getInstance().getApprovalLevelWithApprovalsAPI(moduleId, module, approvalLevelId, apiRequest);
			Long status = approvalLevel.getJSONObject("status").getLong("id");
			if(status.equals(MultiLevelApprovalUtil.approved))
			{
				throw new SDPAPIException("api.mla.common.cannot.delete.approved.level", 4201, "approval");
			}
		}
	}

	private boolean checkCurrentStage(APIRequest apiRequest) throws Exception
	{
		// With no stage in the request, the stage check passes.
		Long stageIdForLevel = (Long)apiRequest.getTransientValue("stageid");
		if(stageIdForLevel == null)
			return true;
		// The module id is parsed from its string form, so any numeric transient value works.
		Long moduleId = Long.parseLong(apiRequest.getTransientValue("approval_module_id").toString());
		String module = apiRequest.getTransientValue("approval_module").toString();
		MLAModuleHandler mlaModuleHandler = (MLAModuleHandler) MultiLevelApprovalUtil.allInstances.get(module).get("approval_handler");
		Long  currentStageId = mlaModuleHandler.getCurrentStageId(moduleId);
		// The request's stage must equal the module handler's current stage for the record.
		return stageIdForLevel.equals(currentStageId);
	}
}
