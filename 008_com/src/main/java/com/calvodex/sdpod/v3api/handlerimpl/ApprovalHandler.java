/*
 * Adds approval and approval-level behaviour on top of the generic entity handler. Most decisions
 * are handed to a per-module handler, validator and listener, looked up by module name in
 * MultiLevelApprovalUtil.allInstances. isAuthorized and handleOperation work out the module and
 * module id and store them as the transient request values "approval_module" and
 * "approval_module_id". markAsDeleted, addHistoryForOperation and authorizeApprovalActions read
 * that module back, so they rely on one of those two having run first in the same request.
 * getStageId also leaves a "stageid" transient value whenever the module handler reports a stage
 * column. Convenience operations follow the same order each time: authorize, then validate, then
 * let ApprovalListener do the work.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.validator.ApprovalValidator;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.listener.ApprovalListener;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.rule.Expression;
import com.calvodex.servicedesk.approval.MLAModuleHandler;
import com.calvodex.servicedesk.approval.MLAModuleListener;
import com.calvodex.servicedesk.approval.MLAModuleValidator;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApprovalHandler extends DefaultEntityHandler
{
	
	/**
	 * Writes no history at all and returns null when the request skips authorization. Otherwise it
	 * reads "approval_module" back from the request, so isAuthorized or handleOperation must
	 * already have stored it. For an ADD on approval or any descendant entity, the module handler
	 * records its own approval history before the base history is written and returned.
	 */
	@Override
	protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info,EntityBeanObject oldBean,EntityBeanObject newBean) throws Exception
	{
		String entityName = entity.getName();
	    if (!APIContext.getAPIRequest().requestPolicy.skipAuthorization) {
		    String module = APIContext.getAPIRequest().getTransientValue("approval_module").toString();
			MLAModuleHandler mlaModuleHandler = (MLAModuleHandler) MultiLevelApprovalUtil.allInstances.get(module).get("approval_handler");
			if((entity.isDescendantOf(Entity.getByName("approval")) || entityName.equals("approval")) && operation.equalsIgnoreCase(EntityOperation.ADD.toString())){
				mlaModuleHandler.addHistoryForApprovalOperation(id, operation, desc, newdo, olddo, info,oldBean,newBean);
			}
		    return super.addHistoryForOperation(id, operation, desc, newdo, olddo, info,oldBean,newBean);
	    } else {
		    return null;
	    }
	}

	/**
	 * Adds extra entries only for UPDATE requests on entities whose name contains "approval_level"
	 * and that do not skip authorization. An "id" diff holding the new level id is always appended
	 * in that case. A "name" diff holding the old name is appended only when the name did not
	 * change, so the list still names the level.
	 */
	@Override
	protected List<FieldDiff> getDiff(DataObject olddo, DataObject newdo) throws Exception {

		List<FieldDiff> diffList = super.getDiff(olddo, newdo);
		if (!APIContext.getAPIRequest().requestPolicy.skipAuthorization && entity.getName().contains("approval_level") && (APIContext.getAPIRequest().operation.equals(EntityOperation.UPDATE))) {
			FieldDiff f = new FieldDiff("id", null, newdo.getRow("ApprovalLevel").get("id").toString());
			String oldLevelName = olddo.getRow("ApprovalLevel").get("name").toString();
			String newLevelName = newdo.getRow("ApprovalLevel").get("name").toString();
			// This compares the ApprovalLevel row of the old and new DataObjects. A renamed level
			// gets no extra entry here, and the change is left to the diff from super.getDiff.
			if (oldLevelName.equals(newLevelName)) {
				FieldDiff nameDiff = new FieldDiff("name", null, olddo.getRow("ApprovalLevel").get("name").toString());
				diffList.add(nameDiff);
			}
			diffList.add(f);
		}
		return diffList;
	}

	/**
	 * Base deletion runs first. The module is looked up before the entity check, so
	 * "approval_module" must be set even when levels are deleted.
	 */
	@Override
	protected void markAsDeleted(Entity entity, Long[] id, List<APIRequest> apiRequest) throws SDPAPIException {

		super.markAsDeleted(entity, id, apiRequest);
		String entityName=entity.getName();
		String module = APIContext.getAPIRequest().getTransientValue("approval_module").toString();
		MLAModuleHandler mlaModuleHandler = (MLAModuleHandler) MultiLevelApprovalUtil.allInstances.get(module).get("approval_handler");
		if(("approval").equals(entityName) || entity.isDescendantOf(Entity.getByName("approval"))){
			// Only the first request and the first id are passed on to deletion history and
			// reminder removal. Any exception is printed and swallowed, so a failure here does not
			// fail a deletion that has already been done.
			try
			{
				mlaModuleHandler.addHistoryForApprovalDeletion(apiRequest.get(0));
				MultiLevelApprovalUtil.getInstance().deleteReminder(id[0]);

			}
			catch(Exception e){e.printStackTrace();}
		}
	}

    @Override
	public boolean isAuthorized(AuthInfo authInfo, JSONArray jsonArray, EntityBeanObject beanObject, APIRequest apiRequest) throws Exception
	{

		// A false result from the base check returns at once. No module values are stored in that
		// case.
		boolean isAuthorized = super.isAuthorized(authInfo, jsonArray, beanObject, apiRequest);
		if(!isAuthorized){
			return isAuthorized;
		}
		String entityName = apiRequest.getEntityOrRelationshipName();
		String module;
		Long moduleId;
		// approval_history requests name their parent through the input JSON. optString and
		// optLong give "" and 0 when those keys are missing.
		if (entityName.equals("approval_history")) {
			JSONObject input_data = apiRequest.inputData.getInputJSON();
			module = input_data.optString("entity");
			moduleId = input_data.optLong("entity_id");
		}
		else if (entityName.contains("approval")) {
			module = MultiLevelApprovalUtil.getInstance().getModule(entityName, apiRequest.navigationInfo);
			moduleId = MultiLevelApprovalUtil.getInstance().getModuleId(entityName, apiRequest.navigationInfo);
		} else {
			// Non-approval entities act as their own module: the entity name is the module and the
			// request entityId is the module id.
			module = entityName;
			moduleId = apiRequest.entityId;
		}
		// Both values are stored before the skipAuthorization shortcut. markAsDeleted reads
		// "approval_module" whether or not authorization was skipped, so this order matters.
		apiRequest.setTransientValue("approval_module", module);
		apiRequest.setTransientValue("approval_module_id", moduleId);
		if(apiRequest.requestPolicy.skipAuthorization){
			return true;
		}
		MLAModuleHandler mlaModuleHandler = (MLAModuleHandler) MultiLevelApprovalUtil.allInstances.get(module).get("approval_handler");
		MLAModuleValidator mlaModuleValidator = (MLAModuleValidator) MultiLevelApprovalUtil.allInstances.get(module).get("approval_validator");
		String convenienceOperation = apiRequest.convenienceOperationName;
		// Metadata-style convenience operations are decided entirely by the module handler,
		// without the stage lookup or field checks below.
		if ("metainfo".equals(convenienceOperation) ||
				"_total_count".equals(convenienceOperation) ||
				"_links".equals(convenienceOperation)) {
			return mlaModuleHandler.authorizeOtherConvenienceOperations(authInfo, beanObject, apiRequest);
		}
		if(entityName.equals("approval_history")){
			return mlaModuleHandler.authorizeApprovalHistory(apiRequest);
		}

		// Stores "stageid" on the request before any module handler authorization call further
		// down.
		getStageId(mlaModuleHandler, mlaModuleValidator, entityName, apiRequest, beanObject);
		EntityOperation operation = apiRequest.operation;
		if(entityName.contains("approval_level") || entityName.contains("approval_levels")){
			// On client ADD or UPDATE of a level, the action fields can never be set directly.
			// Status or comments are refused on ADD and need authorizeApprovalLevelActions on
			// UPDATE.
			if (apiRequest.requestPolicy.fromClient && (EntityOperation.UPDATE.equals(operation) || EntityOperation.ADD.equals(operation))) {
				if (beanObject.has("action_taken_by") || beanObject.has("action_taken_on")) {
					return false;
				}
				if (beanObject.has("status") || beanObject.has("comments")) {
					if (EntityOperation.UPDATE.equals(operation)) {
						isAuthorized = mlaModuleHandler.authorizeApprovalLevelActions(apiRequest);
					} else if (EntityOperation.ADD.equals(operation)) {
						return false;
					}
				}
			}
			isAuthorized = mlaModuleHandler.approvalLevelAuthorization(authInfo, jsonArray, beanObject, apiRequest);
		} else {
			// Approval entities check the bean currently being processed from inputData, not the
			// beanObject parameter. Sender, key and on-behalf-of fields are also refused from
			// clients.
			EntityBeanObject currentBean = (EntityBeanObject) apiRequest.inputData.getCurrentBeanObject();
			if (apiRequest.requestPolicy.fromClient && (EntityOperation.UPDATE.equals(operation) || EntityOperation.ADD.equals(operation))) {
				if (currentBean.has("action_taken_by") || currentBean.has("action_taken_on") || currentBean.has("sent_by") || currentBean.has("sent_on") || currentBean.has("key") || currentBean.has("obo_approver")) {
					return false;
				}
				if (currentBean.has("status") || currentBean.has("comments")) {
					if (EntityOperation.UPDATE.equals(operation)) {
						isAuthorized = mlaModuleHandler.authorizeApprovalActions(apiRequest);
					} else if (EntityOperation.ADD.equals(operation)) {
						return false;
					}
				}
			}
			isAuthorized = mlaModuleHandler.approvalAuthorization(authInfo, jsonArray, beanObject, apiRequest);
		}
		// For deletes, the module handler may allow deleting approvals whose action is already
		// taken; the current result is then returned without validation. Otherwise validateDelete
		// runs, and it may throw before the result is returned.
		if(apiRequest.operation.equals(EntityOperation.DELETE) && entityName.equals(apiRequest.getEntityOrRelationshipName())){
			if(mlaModuleHandler.authorizeDeleteOnActionTakens(apiRequest)){
				return isAuthorized;
			}
			ApprovalValidator.getInstance(this.entity).validateDelete(entityName,moduleId,module,apiRequest);
		}
		return isAuthorized;
	}

	/**
	 * Works out the module from this handler's entity name and navigation info, not from the
	 * request's entity name. It stores the same transient values as isAuthorized because later
	 * hooks read them. approvalLevelId comes from the entity name only.
	 */
	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception
	{

		APIResult result = new APIResult(apiRequest.er);
		String convenienceOperation = apiRequest.convenienceOperationName;
		String entityName = this.entity.getName();
		String module = MultiLevelApprovalUtil.getInstance().getModule(entityName, apiRequest.navigationInfo);
		Long moduleId = MultiLevelApprovalUtil.getInstance().getModuleId(entityName, apiRequest.navigationInfo);
		apiRequest.setTransientValue("approval_module", module);
		apiRequest.setTransientValue("approval_module_id", moduleId);
		MLAModuleHandler mlaModuleHandler = (MLAModuleHandler) MultiLevelApprovalUtil.allInstances.get(module).get("approval_handler");
		MLAModuleValidator mlaModuleValidator = (MLAModuleValidator) MultiLevelApprovalUtil.allInstances.get(module).get("approval_validator");
		MLAModuleListener mlaModuleListener = (MLAModuleListener) MultiLevelApprovalUtil.allInstances.get(module).get("approval_listener");
		Long approvalLevelId = MultiLevelApprovalUtil.getInstance().getApprovalLevelId(entityName);
		// These metadata operations bypass the approval logic, including the stage lookup, and go
		// to the base handler.
		if(convenienceOperation.equals("_links") || convenienceOperation.equals("_total_count") || convenienceOperation.equals("metainfo")){
			return super.handleOperation(apiRequest);
		}

		// A null bean is passed, so getStageId cannot fall back to a bean id on this path.
		getStageId(mlaModuleHandler, mlaModuleValidator, entityName, apiRequest, null);
		if(entity.isDescendantOf(Entity.getByName("approval")) || entityName.equals("approval") || entityName.equals("approvals")){
			if("send_notification".equals(convenienceOperation)){
				if (!mlaModuleHandler.authorizeSendForRecommendation(apiRequest)) {
					// Each unauthorized branch raises SDPAPIException with code 4201. The last
					// argument names the entity, either "approval" or "approval_level".
					throw new SDPAPIException("sdp.api.unauthorized", 4201, "approval");
				}
				ApprovalValidator.getInstance(apiRequest.entity).validateSendForRecommendation(apiRequest, module, approvalLevelId, moduleId);
				ApprovalListener.getInstance().handleSendForRecommendation(mlaModuleHandler, mlaModuleListener, apiRequest, approvalLevelId, module, moduleId);
				EntityMessages message = new EntityMessages();
		 		result.er.addMessages(message);
			} else if("approve".equals(convenienceOperation) || "reject".equals(convenienceOperation)) {
				// Finds the approval addressed by the request entityId among the level's
				// approvals. If no id matches, approval stays an empty JSONObject.
				// authorizeApprovalActions then fails in org.json's getJSONObject("approver"),
				// which throws JSONException.
				Long approvalId = apiRequest.entityId;
				JSONObject approvalLevel = MultiLevelApprovalUtil.getInstance().getApprovalLevelWithApprovalsAPI(moduleId, module, approvalLevelId, apiRequest);
				JSONArray approvals = approvalLevel.getJSONArray("approvals");
				JSONObject approval = new JSONObject();
				for(int i = 0; i < approvals.length(); i++) {
					Long currentId = approvals.getJSONObject(i).getLong("id");
					if (currentId.equals(approvalId)) {
						approval = approvals.getJSONObject(i);
						break;
					}
				}
				authorizeApprovalActions(apiRequest, approval);

				// The status id returned by the validator is passed to the listener, which applies
				// the approve or reject action.
				Long statusId = ApprovalValidator.getInstance(apiRequest.entity).validateApprovalActions(apiRequest, approvalLevel, approval);
				ApprovalListener.getInstance().handleApprovalActions(mlaModuleHandler, mlaModuleListener, apiRequest, moduleId, module, approvalLevelId, approvalLevel, approval, approvals, approvalId, statusId);
				EntityMessages message = new EntityMessages();
		 		result.er.addMessages(message);
			} else if("get_notification_content".equals(convenienceOperation)) {
				if (!mlaModuleHandler.authorizeGetNotificationContent(apiRequest)) {
					throw new SDPAPIException("sdp.api.unauthorized", 4201, "approval");
				}
				result = ApprovalListener.getInstance().getNotificationContent(apiRequest);
			}
		} else if(entityName.contains("approval_level")){
			// Level-wide approve or reject checks only module authorization, not the caller's own
			// approver entry as the per-approval path does.
			if("approve".equals(convenienceOperation) || "reject".equals(convenienceOperation)) {
				if (!mlaModuleHandler.authorizeApprovalLevelActions(apiRequest)) {
					throw new SDPAPIException("sdp.api.unauthorized", 4201, "approval");
				}
				JSONObject approvalLevel = MultiLevelApprovalUtil.getInstance().getApprovalLevelWithApprovalsAPI(moduleId, module, approvalLevelId, apiRequest);
				Long statusId = ApprovalValidator.getInstance(apiRequest.entity).validateApprovalLevelActions(apiRequest, approvalLevel);
				ApprovalListener.getInstance().handleApprovalLevelActions(mlaModuleHandler, mlaModuleListener, apiRequest, moduleId, module, approvalLevelId, convenienceOperation, approvalLevel, statusId);
				EntityMessages message = new EntityMessages();
		 		result.er.addMessages(message);
			} else if("reset_levels".equals(convenienceOperation)) {
				if (!mlaModuleHandler.authorizeResetApprovalLevels(apiRequest)) {
					throw new SDPAPIException("sdp.api.unauthorized", 4201, "approval");
				}
				ApprovalValidator.getInstance(apiRequest.entity).validateResetApprovalLevels(apiRequest);
				ApprovalListener.getInstance().handleResetLevels(mlaModuleHandler, mlaModuleListener, apiRequest, moduleId, module);
				EntityMessages message = new EntityMessages();
		 		result.er.addMessages(message);
			} else if("approval_summary".equals(convenienceOperation)) {
				if (!mlaModuleHandler.authorizeApprovalSummary(apiRequest)) {
					throw new SDPAPIException("sdp.api.unauthorized", 4201, "approval_level");
				}
				// approval_summary builds its result entirely from the module listener.
				result = mlaModuleListener.getApprovalSummary(moduleId, module, apiRequest);
			}
		}

		// Only the er of the result a branch produced is carried into the returned APIResult.
		result = new APIResult(result.er);
		return result;
	}

	public ApprovalHandler(Entity entity)
	{
		super(entity);
	}

	/**
	 * Deletion goes ahead only in allowed states. In any other state the method returns quietly
	 * without deleting and without raising an error.
	 */
	@Override
	protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws Exception
	{

		String entityName = entity.getName();
		String module = MultiLevelApprovalUtil.getInstance().getModule(entityName, apiRequest.navigationInfo);
		MLAModuleHandler mlaModuleHandler = (MLAModuleHandler) MultiLevelApprovalUtil.allInstances.get(module).get("approval_handler");
		if(entityName.contains("approval_level")){
			// Levels can be removed while their status is to_be_sent, or in any state the module
			// handler allows.
			Long statusId=Long.parseLong(entityDO.getRow("ApprovalLevel").get("status_id").toString());
			if(MultiLevelApprovalUtil.to_be_sent.equals(statusId) || mlaModuleHandler.allowRemovalOfInProgressOrCompletedApprovalLevel(apiRequest)){
				super.handleDelete(entityDO, apiRequest, entityJSON);
			}
		}
		else{
			// Individual approvals read STATUSID from ApprovalDetails. They can be deleted when
			// to_be_sent, or when pending and the Approvals/DeletePendingApprovals config value is
			// exactly the string "true".
			Long statusId=Long.parseLong(entityDO.getRow("ApprovalDetails").get("STATUSID").toString());
			if(MultiLevelApprovalUtil.to_be_sent.equals(statusId) || (MultiLevelApprovalUtil.pending.equals(statusId) && MultiLevelApprovalUtil.getInstance().getApprovalConfigParamValue("Approvals","DeletePendingApprovals").equals("true"))){
				super.handleDelete(entityDO, apiRequest, entityJSON);
			}
		}
	}

	@Override
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit,Entity referEnt,Long id,Field referringField,Object referEntData,Object currentValueInDB,ArrayList<Join> joins, APIRequest apiRequest) throws Exception
	{

		// Matches on the text of the criteria. If the orguser criteria already contain an equality
		// on AaaUser.USER_ID with the system user, they are replaced by that single equality. The
		// method then returns at once, skipping both the module and the base changes.
		if(referEnt.getName().equals("orguser")){
			if(baseCrit.toString().contains("AaaUser.USER_ID = '"+ServiceDeskUtil.getInstance().getSystemUser()+"'")){
				baseCrit = new Criteria(Column.getColumn("AaaUser", "USER_ID"), ServiceDeskUtil.getInstance().getSystemUser(), QueryConstants.EQUAL);
				return baseCrit;
			}
		}
		// This uses the no-argument getModule rather than the request's transient module value.
		// The module handler changes the criteria first, and the base handler then changes its
		// result.
		String module = MultiLevelApprovalUtil.getInstance().getModule();
		MLAModuleHandler mlaModuleHandler = (MLAModuleHandler) MultiLevelApprovalUtil.allInstances.get(module).get("approval_handler");
		baseCrit = mlaModuleHandler.modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, id, referringField, referEntData, currentValueInDB, joins, apiRequest);
		return super.modifyCriteriaForReferEntityAllowedValues(baseCrit,referEnt,id,referringField,referEntData,currentValueInDB,joins, apiRequest);
	}

	/**
	 * Does nothing when the module handler reports no stage column. Otherwise "stageid" is always
	 * stored, unless the reset_levels branch returns early.
	 */
	private void getStageId(MLAModuleHandler mlaModuleHandler, MLAModuleValidator mlaModuleValidator, String entityName, APIRequest apiRequest, EntityBeanObject beanObject) throws Exception {
		String stageColumn=mlaModuleHandler.getStageColumn();
		if(stageColumn != null){
			Long stageId =null;
			// reset_levels is not an ADD. For it, the raw "stage" JSONArray from the
			// approval_level input is stored under "stageid", not a single Long, and the method
			// returns.
			if(entityName.contains("approval_level") && (apiRequest.operation == EntityOperation.ADD || "reset_levels".equals(apiRequest.convenienceOperationName))){
				if(apiRequest.operation != EntityOperation.ADD){
					apiRequest.setTransientValue("stageid", apiRequest.inputData.getInputJSON().getJSONObject("approval_level").getJSONArray("stage"));
					return;
				}
				// On a level ADD, the stage id must be given as stage.id in the bean. The module
				// validator rejects ids it does not accept with 4201.
				stageId = beanObject.getJSONObject("stage").getLong("id");
				if(stageId == null){
					throw new SDPAPIException("api.mla.change.stageid.not.passed", 4201, "approval_level");
				}
				if(!mlaModuleValidator.validateStageId(stageId)){
					throw new SDPAPIException("api.mla.change.stageid.not.valid", 4201, "approval_level");
				}
			}
			else if(entityName.contains("approval_level") && apiRequest.operation == EntityOperation.GET && apiRequest.entityId == null 
					&& !"get_notification_content".equals(apiRequest.convenienceOperationName) && !"approval_summary".equals(apiRequest.convenienceOperationName)){
				// List GETs of levels carry the stage in the search rule. For each expression
				// whose text contains "stage", the first digit run after "stage.id =" is taken.
				// For example, "stage.id = 42" gives 42, and a later matching expression
				// overwrites an earlier one. The code expects "stage.id =" in any expression that
				// mentions stage, since indexOf returns -1 otherwise.
				List<Expression> expressions = apiRequest.inputData.getListInfo().getSearchRule().getExpressions();
				Iterator<Expression> iter = expressions.iterator();
				while (iter.hasNext()) {
					Expression exp = iter.next();
					String str = exp.toString();
					if (str.contains("stage")) {
						Pattern p = Pattern.compile("\\d+");
						Matcher m = p.matcher(str.substring(str.indexOf("stage.id =")));
						if (m.find()) {
							String stage = m.group(0);
							stageId = Long.parseLong(stage);
						}
					}
				}
			}
			else if(!"get_notification_content".equals(apiRequest.convenienceOperationName) && !"approval_summary".equals(apiRequest.convenienceOperationName)){
				// The level id comes from the entity name and falls back to the bean's id, which
				// only isAuthorized supplies. The stage is then read from the database for that
				// level.
				Long approvalLevelId = MultiLevelApprovalUtil.getInstance().getApprovalLevelId(entityName);
				if(approvalLevelId == null && beanObject != null){
					approvalLevelId = beanObject.getId();
				}
				stageId=MultiLevelApprovalUtil.getInstance().getStageIdFromDB(approvalLevelId);
			}

			apiRequest.setTransientValue("stageid", stageId);
		}
	}

	/**
	 * Two checks must both pass. First, the requesting user must be the approval's own approver.
	 * Second, the module handler must authorize the action. Each failure throws a 4201
	 * SDPAPIException with its own message key.
	 */
	private void authorizeApprovalActions(APIRequest apiRequest, JSONObject approval) throws Exception
	{
		Long userId = apiRequest.userId;
		if(!userId.equals(approval.getJSONObject("approver").getLong("id"))){
			throw new SDPAPIException("api.mla.not.authorized.take.action", 4201, "approval");
		}

		// Reads the module from the transient value set by handleOperation, which calls this
		// method.
		String module = apiRequest.getTransientValue("approval_module").toString();
		MLAModuleHandler mlaModuleHandler = (MLAModuleHandler) MultiLevelApprovalUtil.allInstances.get(module).get("approval_handler");
		boolean isAuthorized = mlaModuleHandler.authorizeApprovalActions(apiRequest);
		if(!isAuthorized){
			throw new SDPAPIException("sdp.api.unauthorized", 4201, "approval");
		}
	}

	@Override
	protected JSONObject transformHistoryDiffJson(JSONObject histDiff) throws Exception
	{
		// The base transform runs first, so the module handler receives the already transformed
		// diff and has the final say.
		histDiff = super.transformHistoryDiffJson(histDiff);
		String module = MultiLevelApprovalUtil.getInstance().getModule();
		MLAModuleHandler mlaModuleHandler = (MLAModuleHandler) MultiLevelApprovalUtil.allInstances.get(module).get("approval_handler");
		return mlaModuleHandler.transformHistoryDiffJson(histDiff);
	}

	@Override
	protected SelectQuery modifyListQuery(ListInfo input, SelectQuery query, APIRequest apiRequest) throws Exception
	{
		// Every list goes through the base change. Only approval_history lists are also passed to
		// the module listener, with the module found by the no-argument getModule.
		query = super.modifyListQuery(input, query, apiRequest);
		String entityName=apiRequest.getEntityOrRelationshipName();
		if(entityName.equals("approval_history")){
			String module = MultiLevelApprovalUtil.getInstance().getModule();
			MLAModuleListener mlaModuleListener = (MLAModuleListener) MultiLevelApprovalUtil.allInstances.get(module).get("approval_listener");
			query = mlaModuleListener.modifyApprovalHistoryListQuery(input, query, apiRequest);
		}
		return query;
	}

}
