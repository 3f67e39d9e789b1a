/*
 * Validates approval clarifications and their replies on multi-level approvals before they are
 * added, updated or acted on. Requests for the convenience actions mark_as_resolved,
 * mark_as_pending and get_approvers_having_clarifications go to
 * validateApprovalClarificationActions; all other requests go to the inherited comment
 * pre-processing. Both validate and the resolve and pending actions read the level, approval and
 * module ids from the request's transient values. They require the level to be the current one,
 * fetch the level JSON and store it as the "approval_level" transient value. Both paths end by
 * handing over to the module's own MLAModuleValidator, which is looked up by module name.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.CommentBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.approval.MLAModuleValidator;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApprovalClarificationValidator extends CommentValidator {

	public ApprovalClarificationValidator(Entity entity) {
		super(entity);
	}

	@Override
	public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {

		APIRequest apiRequest = APIContext.getAPIRequest();
		String convenienceOperation = apiRequest.convenienceOperationName;
		// A null convenience name or any other name falls through to the parent's pre-processing.
		if (convenienceOperation != null
				&& (convenienceOperation.equals("mark_as_resolved") || convenienceOperation.equals("mark_as_pending")
						|| convenienceOperation.equals("get_approvers_having_clarifications"))) {
			// These three actions bypass the parent comment pre-processing entirely.
			validateApprovalClarificationActions(apiRequest.entityId, apiRequest, convenienceOperation);
		} else {
			super.validateAndPreProcess(oldBean, newBean);
		}
	}

	@Override
	public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest)
			throws Exception {
		// The parent comment checks run first, and a false result is returned unchanged so that no
		// approval lookups happen.
		boolean isValidated = super.validate(diff, currentBean, apiRequest);
		if (isValidated == false) {
			return isValidated;
		}
		// When basic validation is skipped, every approval check is skipped too, including the
		// module validator at the end.
		if (apiRequest.requestPolicy.skipBasicValidation) {
			return true;
		}

		// The casts expect these transient values to be a Long for the ids and a String for the
		// module.
		Long apporvalLevelId = (Long) apiRequest.getTransientValue("level_id");
		Long apporvalId = (Long) apiRequest.getTransientValue("approval_id");
		Long moduleId = (Long) apiRequest.getTransientValue("approval_module_id");
		String module = (String) apiRequest.getTransientValue("approval_module");

		// Validating if the given level is the current level
		validateCurrentLevel(apiRequest, moduleId, apporvalLevelId, module);

		JSONObject levelJSON = MultiLevelApprovalUtil.getInstance().getApprovalLevelWithApprovalsAPI(moduleId, module,
				apporvalLevelId, apiRequest);

		// A level that cannot be found for this module and id is rejected before any status is
		// read.
		if (levelJSON == null) {
			throw new SDPAPIException("api.mla.common.level.notfound", 4301);
		}

		Long levelStatus = levelJSON.getJSONObject("status").getLong("id");
		JSONObject approvalJSON = MultiLevelApprovalUtil.getInstance().getApprovalJSONFormLevelJSON(levelJSON,
				apporvalId);
		Long approvalStatus = approvalJSON.getJSONObject("status").getLong("id");

		// The fetched level is kept on the request under "approval_level".
		apiRequest.setTransientValue("approval_level", levelJSON);

		// The module-specific validator is chosen by module name from allInstances and is used for
		// the user checks and the final validation.
		MLAModuleValidator mlaModuleValidator = (MLAModuleValidator) MultiLevelApprovalUtil.allInstances.get(module)
				.get("approval_validator");

		if ((apiRequest.operation == EntityOperation.ADD) || (apiRequest.operation == EntityOperation.UPDATE)) {
			// Both the level and the approval must be pending or pending_clarification; for
			// example, an already approved level fails here.
			ArrayList<Long> allowedStatus = new ArrayList<>();
			allowedStatus.add(MultiLevelApprovalUtil.pending_clarification);
			allowedStatus.add(MultiLevelApprovalUtil.pending);

			// Validating level and approval status should either be pending or
			// pending_clarification
			validateApprovalORLevelStatus(levelStatus, allowedStatus);
			validateApprovalORLevelStatus(approvalStatus, allowedStatus);

			if (apiRequest.operation == EntityOperation.ADD) {
				// Validating the maximum count of the approval clarifications
				// and replies for the level
				int max_allowed_count = MLAModuleValidator.getInstance().getMaxAllowedApprovalClarification();
				int clarification_and_reply_count = MultiLevelApprovalUtil.getInstance()
						.getClarificationsAndRepliesCountForLevel(module, moduleId, apporvalLevelId, apiRequest);

				// The check uses >=, so with a maximum of 5 and 5 clarifications and replies
				// already on the level, a sixth add is rejected.
				if (clarification_and_reply_count >= max_allowed_count) {
					throw new SDPAPIException("api.max.approval.clarification.error", max_allowed_count,
							4301, "approval_clarification");
				}

				// Validations for the reply posted to a particular clarification
				if (apiRequest.convenienceOperationName != null && apiRequest.convenienceOperationName.equals("reply")) {

					int reply_count = MultiLevelApprovalUtil.getInstance().getReplyCount(apiRequest.entityId,
							apiRequest);

					// Only the first reply, when reply_count is 0, needs both the level and the
					// approval to be exactly pending_clarification. Later replies only need the
					// pending-or-pending_clarification check above.
					if (reply_count == 0 && (!levelStatus.equals(MultiLevelApprovalUtil.pending_clarification)
							|| !approvalStatus.equals(MultiLevelApprovalUtil.pending_clarification))) {
						throw new SDPAPIException("api.approval.claification.action.approval.status.error",
								4301);
					}

					int max_allowed_replies = MLAModuleValidator.getInstance().getMaxAllowedClarificationReplies();
					// With a maximum of 3 replies and 3 already posted, a fourth reply is
					// rejected.
					if (reply_count >= max_allowed_replies) {
						throw new SDPAPIException("api.max.approval.clarification.reply.error", max_allowed_replies,
								4301, "approval_clarification");
					}
				}else {
					// Validating users for clarification
					JSONArray users = currentBean.optJSONArray("users");

					// A new clarification, as opposed to a reply, must name at least one user.
					if (users == null || users.length() == 0) {
						throw new SDPAPIException(4012, "users");
					}

					ArrayList<Long> not_allowed_users = mlaModuleValidator.getNotAllowedUsers(users, apiRequest);

					// If any user is refused by the module validator, the whole request fails, and
					// the refused ids are listed in the error.
					if (not_allowed_users != null && not_allowed_users.size() >= 1) {
						throw new SDPAPIException("api.approval.clarification.users.error",
								not_allowed_users.toString(), 4301, "users");
					}

					int maxAllowedUsers = mlaModuleValidator.getMaxAllowedUsersForClarification();

					// The list may reach the maximum but not exceed it: with a maximum of 3, four
					// users fail and three pass.
					if (users.length() > maxAllowedUsers) {
						throw new SDPAPIException("api.approval.clarification.users.length.error", maxAllowedUsers,
								4301, "users");
					}
				}

			} else if (apiRequest.operation == EntityOperation.UPDATE) {
				// An update must include content in the diff and must not leave it empty. Either
				// failure gives error 4012 on content.
				if (!diff.containsKey("content") || currentBean.getString("content").equals("")) {
					// Mandatory field check
					throw new SDPAPIException(4012, "content");

				} else {
					// A clarification can be edited only while it has no replies, and a reply can
					// be edited only if it is the current reply.
					boolean is_clarification = isClarification(apiRequest.entityId, apiRequest);
					if (is_clarification) {
						int reply_count = apiRequest.authInfo.oldBean.optInt("reply_count");
						if (reply_count > 0) {
							throw new SDPAPIException("api.approval.clarification.update.error",
									4301);
						}
					} else {
						if(!isCurrentReply(apiRequest)) {
							throw new SDPAPIException("api.approval.clarification.reply.current.reply.notmatched", 4301);
						}
					}

					// Resolution state, the linked approval and the users cannot be changed
					// through an update.
					if (diff.containsKey("is_resolved") || diff.containsKey("approval") || diff.containsKey("users")) {
						throw new SDPAPIException("api.approval.clarification.update.field.error",
								"is_resolved ,approval and users", 4301,
								"approval_clarification");
					}
				}
			}
		}

		// This runs for every operation that gets this far, not only for ADD and UPDATE.
		mlaModuleValidator.validateApprovalClarification(diff, currentBean, apiRequest);

		return true;
	}

	private void validateApprovalClarificationActions(Long entityId, APIRequest apiRequest,
			String convenienceOperation) throws Exception {

		// Only resolving and reopening get state checks here. get_approvers_having_clarifications
		// goes straight to the module validator.
		if (convenienceOperation.equals("mark_as_resolved") || convenienceOperation.equals("mark_as_pending")) {
			Long apporvalLevelId = (Long) apiRequest.getTransientValue("level_id");
			Long apporvalId = (Long) apiRequest.getTransientValue("approval_id");
			Long moduleId = (Long) apiRequest.getTransientValue("approval_module_id");
			String module = (String) apiRequest.getTransientValue("approval_module");

			// The target must be a top-level clarification rather than a reply, and it must be on
			// the current level.
			validateIsClarificationParent(entityId, apiRequest);
			validateCurrentLevel(apiRequest, moduleId, apporvalLevelId, module);

			EntityBeanObject commentBean = apiRequest.authInfo.oldBean;
			// The resolved flag comes from the stored bean. Resolving an already resolved
			// clarification, or reopening one that is still pending, is rejected.
			boolean is_resolved = commentBean.getBoolean("is_resolved");
			if (is_resolved && convenienceOperation.equals("mark_as_resolved")) {
				throw new SDPAPIException("api.approval.clarification.resolved", 4301);
			}

			if (!is_resolved && convenienceOperation.equals("mark_as_pending")) {
				throw new SDPAPIException("api.approval.clarification.pending", 4301);
			}

			JSONObject levelJSON = MultiLevelApprovalUtil.getInstance().getApprovalLevelWithApprovalsAPI(moduleId,
					module, apporvalLevelId, apiRequest);

			if (levelJSON == null) {
				throw new SDPAPIException("api.mla.common.level.notfound", 4301);
			}

			Long levelStatus = levelJSON.getJSONObject("status").getLong("id");
			JSONObject approvalJSON = MultiLevelApprovalUtil.getInstance().getApprovalJSONFormLevelJSON(levelJSON,
					apporvalId);
			Long approvalStatus = approvalJSON.getJSONObject("status").getLong("id");

			apiRequest.setTransientValue("approval_level", levelJSON);

			// Resolving needs both the level and the approval in pending_clarification. Reopening,
			// below, also accepts pending.
			if (convenienceOperation.equals("mark_as_resolved")
					&& (!levelStatus.equals(MultiLevelApprovalUtil.pending_clarification)
							|| !approvalStatus.equals(MultiLevelApprovalUtil.pending_clarification))) {
				throw new SDPAPIException("api.approval.claification.action.approval.status.error",
						4301);
			}

			if (convenienceOperation.equals("mark_as_pending")) {
				ArrayList<Long> allowedStatus = new ArrayList<>();
				allowedStatus.add(MultiLevelApprovalUtil.pending_clarification);
				allowedStatus.add(MultiLevelApprovalUtil.pending);
				validateApprovalORLevelStatus(levelStatus, allowedStatus);
				validateApprovalORLevelStatus(approvalStatus, allowedStatus);
			}
		}
		
		// The module is read again here because the earlier local exists only inside the if block.
		String module = (String) apiRequest.getTransientValue("approval_module");
		
		MLAModuleValidator mlaModuleValidator = (MLAModuleValidator) MultiLevelApprovalUtil.allInstances.get(module).get("approval_validator");
		mlaModuleValidator.validateApprovalClarificationActions(entityId, apiRequest , convenienceOperation);
	}

	private void validateIsClarificationParent(Long entityId, APIRequest apiRequest) throws Exception {
		if (!isClarification(entityId, apiRequest)) {
			throw new SDPAPIException(4001, "id");
		}
	}

	/**
	 * On an update, the already loaded old bean is reused when present; otherwise the bean is
	 * loaded by id as an approval_clarification. A bean with no parent id is a clarification,
	 * while replies carry their clarification's id as parent.
	 */
	private boolean isClarification(Long entityId, APIRequest apiRequest) throws Exception {
		CommentBean commentBean = null;
		if (apiRequest.operation == EntityOperation.UPDATE && apiRequest.authInfo != null
				&& apiRequest.authInfo.oldBean != null) {
			commentBean = (CommentBean) apiRequest.authInfo.oldBean;
		} else {
			commentBean = (CommentBean) SDPAPIUtil.getEntityBeanObject("approval_clarification", entityId);
		}
		return (commentBean.getParentID() == null);
	}

	private void validateCurrentLevel(APIRequest apiRequest, Long moduleId, Long apporvalLevelId, String module)
			throws Exception {
		boolean isCurrentLevel = MultiLevelApprovalUtil.getInstance().isCurrentLevel(apiRequest, moduleId,
				apporvalLevelId, module, false);

		if (!isCurrentLevel) {
			throw new SDPAPIException("api.approval.clarification.current.level.notmatched",
					4301, "approval_level");
		}
	}

	/**
	 * The parameter name says level, but the same check is also applied to approval statuses.
	 */
	private void validateApprovalORLevelStatus(Long levelStatus, ArrayList<Long> allowedStatus) throws Exception {

		if (!allowedStatus.contains(levelStatus)) {
			throw new SDPAPIException("api.approval.clarification.approval.level.status.error",
					4301);
		}
	}
	
	/**
	 * The reply is loaded as a comment and its parent gives the clarification. It counts as
	 * current only if its id equals the clarification's current reply id; Long.equals compares
	 * values, so two separately boxed ids still match.
	 */
	private boolean isCurrentReply(APIRequest apiRequest) throws Exception{
		CommentBean commentBean = (CommentBean)SDPAPIUtil.getEntityBeanObject("comment", apiRequest.entityId);
		Long clarificationId = commentBean.getParentID();
		Long currentReplyId = MultiLevelApprovalUtil.getInstance().getCurrentReply(clarificationId, apiRequest);
		
		return apiRequest.entityId.equals(currentReplyId);
	}
}
