/*
 * Request-module version of the workflow flow builder. It narrows the generic transition,
 * mandatory-field and allowed-field logic by using request templates, the statuses the current
 * user may set, and the open tasks, checklists and linked requests of a request. Workflow
 * validation checks two things: templates with service approvers are rejected when only flow
 * approvals apply, and each template's default status must be reachable straight from the start
 * node. getNextResumeNodeEntityID works out which pending status a request should return to, using
 * the transitions around its current state. Several methods read the current API request from
 * APIContext, and most failures are logged and replaced by the unfiltered list, null or false.
 */
package com.calvodex.sdpod.v3api.workflow.util;

import com.adventnet.servicedesk.common.FieldDetail;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.FlowBuilderBean;
import com.calvodex.sdpod.v3api.bean.FlowConnectorBean;
import com.calvodex.sdpod.v3api.bean.FlowStatementBean;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.workorder.WOConvenienceOperations;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.workflow.WFLogger;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.condition.RequestMandatoryConditionOutput;
import com.calvodex.sdpod.v3api.workflow.flow.FlowInstanceData;
import com.calvodex.sdpod.v3api.workflow.flow.WFStatement;
import com.calvodex.servicedesk.setup.util.StatusUtil;
import com.calvodex.servicedesk.v3api.utils.APICodes;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.workorder.approval.util.RequestMLAUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONObject;

public class RequestFlowBuilderUtil extends FlowBuilderUtil {

	/**
	 * Instances are meant to come from getInstance, which goes through the base class registry
	 * under the key "request".
	 */
	protected RequestFlowBuilderUtil() { }
	private static final WFLogger WF_LOGGER = WFLogger.getLogger(RequestFlowBuilderUtil.class.getSimpleName());

	/**
	 * The cast assumes the registry holds this subclass for "request", and Optional.get throws
	 * NoSuchElementException when nothing is registered.
	 */
	public static RequestFlowBuilderUtil getInstance() {
		return (RequestFlowBuilderUtil) FlowBuilderUtil.getInstance("request").get();
	}

	/**
	 * Only the get_connected_nodes convenience operation is restricted, to users who hold
	 * CreateRequests or ModifyRequests; every other operation name returns true.
	 */
	public Boolean isAuthorizedConvenienceOperation(APIRequest apiRequest, String operation) throws Exception {
		boolean isAuthorized = true;

		if ("get_connected_nodes".equals(apiRequest.convenienceOperationName)) {
			isAuthorized = HdServiceDeskUtil.getInstance().isUserContainsRoleInAPIContext("CreateRequests") 
					|| HdServiceDeskUtil.getInstance().isUserContainsRoleInAPIContext("ModifyRequests");
		}

		return isAuthorized;
	}

	@Override
	protected HashMap<String, JSONArray> getOtherMandatoryFieldDetails(WFStatement.TransitionConnector transition, WorkFlowExecutionIO workFlowExecutionIO) throws Exception {
		// Starts from the base class map and adds request-specific arrays for the fields that the
		// transition marks as mandatory.
		HashMap<String, JSONArray> otherFields = super.getOtherMandatoryFieldDetails(transition, workFlowExecutionIO);
		// Both the transition's mandatory list and the condition output must be present. The cast
		// assumes the output was built by the request module's mandatory condition.
		if (transition.getMandatoryFields().isPresent() && workFlowExecutionIO.mandatoryConditionOutputObject.isPresent()) {
			RequestMandatoryConditionOutput mandatoryConditionOutput = (RequestMandatoryConditionOutput) workFlowExecutionIO.mandatoryConditionOutputObject.get();
			List<String> mandatoryFields = transition.getMandatoryFields().get();
			// Field names that match none of the four keys are ignored, and a name listed twice
			// just overwrites the same entry.
			for (String field :  mandatoryFields) {
				if("tasks".equals(field)) {
					otherFields.put("tasks", WorkOrderAPIUtil.getInstance().getJSONArrayFromList(mandatoryConditionOutput.openTasksList));
				}
				if("checklists".equals(field)) {
					otherFields.put("checklists", WorkOrderAPIUtil.getInstance().getJSONArrayFromList(mandatoryConditionOutput.openChecklistsList));
				}
				if ("depends_on_requests".equals(field)) {
					otherFields.put("depends_on_requests", mandatoryConditionOutput.depends_on_requests);
				}
				if ("child_requests".equals(field)) {
					otherFields.put("child_requests", mandatoryConditionOutput.child_requests);
				}
			}
		}
		return otherFields;
	}

	protected JSONObject getModuleMandatoryFields(EntityBeanObject eob, Long entityId, Long statusID, Long subStateID) throws Exception {
		// The bean is cast to WorkOrder, so callers must pass a request bean; subStateID plays no
		// part in the lookup.
		return WorkOrderAPIUtil.getInstance().getRequestMandatoryFields((WorkOrder) eob, entityId, statusID);
	}

	/**
	 * Reads the technician-view field details of the template and returns the default value of its
	 * STATUSID field, matched case-insensitively. Returns null when there are no details or no
	 * such field, and the cast assumes the default is a Long.
	 */
	public Long getDefaultStateID(Long templateID) throws Exception {
		ArrayList<FieldDetail> fieldDetailsList = WOTemplateUtil.getInstance().getTemplateFieldDetails(templateID.toString(), "Technician");
		if (fieldDetailsList != null) {
			for(FieldDetail field : fieldDetailsList) {
				if(field.getName().equalsIgnoreCase("STATUSID")) {
					return (Long) field.getDefaultValue();
				}
			}
		}
		return null;
	}

	/**
	 * Throws SDPAPIException when the workflow is bound to templates that conflict with it; a
	 * workflow with no templates is accepted without checks.
	 */
	public void validateWorkflowForModule(FlowBuilderBean workflowBean) throws SDPAPIException {

		JSONObject settings = workflowBean.optJSONObject("settings");
		// False when settings is absent or the flag is missing, so the service-approver check then
		// runs for no template.
		Boolean isWorkflowApproval = settings != null ? settings.optBoolean("apply_only_flow_approval", false) : false;

		if(workflowBean.has("templates") && workflowBean.getJSONArray("templates").length() > 0) {
			JSONArray templateArr = workflowBean.getJSONArray("templates");

			List<String> invalidTemplates = new ArrayList<>();

			Set<String> statusFieldDefaultValuesInTemplates = new HashSet<>();

			// For each template this collects two things: template names that break the
			// approval-only rule, and the names of the templates' default statuses, which end up
			// in a set so repeats collapse.
			templateArr.forEach(template -> {
				JSONObject templateObj = ((JSONObject) template);

				// Entries with no usable id are skipped silently instead of failing validation.
				if(templateObj.has("id") && templateObj.get("id") != null && templateObj.get("id") != JSONObject.NULL) {

					Long templateID = templateObj.getLong("id");
					try {
						if(isWorkflowApproval) {
							JSONObject templateFields_json = WOTemplateUtil.getInstance()
									.getTemplateFieldsJSON(templateID, "add", "technician");

							if (templateFields_json != null && templateFields_json.has("service_approvers")) {
								invalidTemplates.add(WOTemplateUtil.getInstance().getTemplateName(templateID));
							}
						}
						ArrayList<FieldDetail> fieldDetailsList = WOTemplateUtil.getInstance().getTemplateFieldDetails(templateID.toString(), "Technician");
						Optional<FieldDetail> statusFieldDetail = fieldDetailsList.stream().filter(field -> field.getName().equalsIgnoreCase("STATUSID")).findFirst();
						if(statusFieldDetail.isPresent()) {
							JSONObject obj = StatusUtil.getInstance().getTrimmedStatusForAPI((Long)statusFieldDetail.get().getDefaultValue(), false);
							if(obj != null && obj.has("name")) {
								statusFieldDefaultValuesInTemplates.add(obj.getString("name"));
							}
						}
					} catch (Exception e) {
						// A lookup failure for one template is only logged; the remaining
						// templates are still checked, and this one contributes nothing.
						WF_LOGGER.logSevere("Exception occurred while validating workflow for Request module : ", e, true);
					}
				}
			});

			if (!invalidTemplates.isEmpty()) {
				// All offending template names are reported in one error, joined with ", ".
				throw new SDPAPIException("workflow.select.approver.alert", String.join(", ", invalidTemplates),
						APICodes.CodeEnum.INVALID_FIELD.getCode(), "template");
			}

			try {
				List<FlowStatementBean> statementsList = workflowBean.getStatementList();
				List<FlowConnectorBean> outgoingConnectorsFromStart = workflowBean.getStartNode().getOutgoingConnectors();
				// Connectors from the start node that are not transitions. If any exist, the
				// default-status reachability check below is skipped entirely.
				List<FlowConnectorBean> isAutoTransitionFromStart = outgoingConnectorsFromStart.stream().filter(connector -> !connector.isTransition()).collect(Collectors.toList());

				if(isAutoTransitionFromStart.isEmpty()) {
					// Names of the statements that the start node's transitions lead to directly.
					List<String> statementsConnectedToStart = outgoingConnectorsFromStart.stream().map(connector -> connector.getTargetStatementFromList(statementsList).getString("name")).collect(Collectors.toList());

					// Whatever remains is a template default status that the start node cannot
					// reach. For example, defaults {A, B} with start connected only to A leave
					// {B}, which raises the error.
					statusFieldDefaultValuesInTemplates.removeAll(statementsConnectedToStart);

					if(!statusFieldDefaultValuesInTemplates.isEmpty()) {

						// The error is attached to the start-node statements so the builder can
						// highlight them.
						Set<String> statementKeys = statementsList.stream().filter(statement -> statement.isStartNode()).map(statement -> statement.getKey()).collect(Collectors.toSet());

						String errorMessage = SDPAPIUtil.getI18NString("admin.lifecycle.template.defaultvalue.not.used", new Object[] {statusFieldDefaultValuesInTemplates});

						JSONObject messageObj = FlowBuilderUtil.getErrorMessageObj(errorMessage, statementKeys, null, statementsList);

						throw new SDPAPIException(APICodes.CodeEnum.WORKFLOW_ERROR.getCode(), messageObj);
					}
				}
			}catch (SDPAPIException e) {
				WF_LOGGER.logSevere("Exception occurred while validating workflow for Request module \n {0}", new Object[] { e }, true);
				throw e;
			}catch (Exception e) {
				WF_LOGGER.logSevere("Exception occurred while validating workflow for Request module \n {0}", new Object[] { e }, true);
			}
		}
	}

	@Override
	public List<WFStatement.TransitionConnector> getValidTransitionsFromBuilder(EntityBeanObject bean, WFStatement.State currentNode, Long subStateID, Boolean isOutgoingTransition) {
		// Takes the base class transitions and drops those whose target state is not among the
		// statuses the status allowed-values lookup returns for this request.
		List<WFStatement.TransitionConnector> validTransitions = super.getValidTransitionsFromBuilder(bean, currentNode, subStateID, isOutgoingTransition);

		try {
			// Requesters get the base list without the status filter.
			if ("Requester".equals(ServiceDeskUtil.getInstance().getUserType())) {
				return validTransitions;
			}

			HashMap transientMap = new HashMap();
			// Reuses the transient object of the current request when there is one, otherwise a
			// fresh one. It is marked as a get-transitions operation and set to skip workflow
			// criteria before it is passed to the status lookup.
			WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
			if(woTransObj == null) {
				woTransObj = new WorkOrderTransientObject();
			}
			woTransObj.setCurrentConvenienceOperation(WOConvenienceOperations.GET_TRANSITIONS);

			transientMap.put("WORKORDER_TRANSIENT_OBJECT", woTransObj);

			((WorkOrderTransientObject) transientMap.get("WORKORDER_TRANSIENT_OBJECT")).setSkipWorkFlowCriteria(Boolean.TRUE);

			// Builds the status sub-resource path. For bean id 42 it becomes "/<plural
			// name>/42/status", and with no id it becomes "/<plural name>/status".
			String path = "/"+Entity.getByName("request").getPluralName()+"/";

			if(bean != null && bean.getId() != null) {
				path = path + bean.getId() + "/";
			}

			path = path + "status";

			NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(path);

			APIRequest apiRequest = APIContext.getAPIRequest();
			// When the current request is navigating under a WorkOrder, that parent is carried
			// into the synthetic navigation so the status lookup sees the same request.
			if(apiRequest!=null && apiRequest.navigationInfo!=null && apiRequest.navigationInfo.getParentBean() instanceof WorkOrder) {
				navInfo.setParentBean(apiRequest.navigationInfo.getParentBean());
			}

			JSONArray statusesArr = WorkOrderAPIUtil.getInstance().getStatusAllowedValues(navInfo, transientMap, null);

			ArrayList<Long> stateIds = new ArrayList<>();
			int statusLen = statusesArr.length();

			for (int i = 0; i < statusLen; i++) {
				stateIds.add(statusesArr.getJSONObject(i).getLong("id"));
			}


			// Only transitions whose target is a State with an id outside the allowed list are
			// removed; transitions to non-state targets are always kept.
			validTransitions.removeAll(
					validTransitions.stream().filter(
							transtion -> transtion.getTargetStatement() instanceof WFStatement.State &&  !stateIds.contains(((WFStatement.State) transtion.getTargetStatement()).getStateValue())
							).collect(Collectors.toList())
					);

		}catch (Exception e) {
			// Any failure prints the stack trace and returns the list as it stood, which may still
			// be unfiltered.
			e.printStackTrace();
		}

		return validTransitions;
	}

	/**
	 * Returns the id of a pending status to resume to from currentStatusID, or null when there is
	 * none.
	 */
	public Long getNextResumeNodeEntityID(Long currentStatusID, EntityBeanObject woBean, Long flowID) throws Exception {

		WF_LOGGER.logFine("Going to find next resume node - current status id - {0}, workflow id - {1}", new Object[] {currentStatusID, flowID});

		Long nextStatusID = null;
		Boolean isCurrentStatusPending = HdServiceDeskUtil.getInstance().getIsPending(currentStatusID);
		Boolean isCurrentStatusStopClock = HdServiceDeskUtil.getInstance().getStatusStopClock(currentStatusID);

		// The condition reduces to "not pending, or pending with stop clock". A pending status
		// whose clock keeps running gets null straight away.
		if (!isCurrentStatusPending || (isCurrentStatusPending && isCurrentStatusStopClock)){
			Pair<WFStatement.State, FlowInstanceData> currentNode = this.getStateAndInstanceData(woBean, flowID, currentStatusID, null);

			WF_LOGGER.logFine("State and Instance data - {0}", currentNode);

			// Null when the current status is not a state of this flow.
			if (currentNode.getLeft() == null) {
				return null;
			}

			FlowInstanceData flowInstanceData = currentNode.getRight();

			// Ids of the states that have a transition into the end node. This decides which of
			// the two search strategies below applies.
			List<Long> stateIdsConnectedToEnd = this.getValidStateIdsFromBuilder(woBean,  WFStatement.EndStatement.stateValue, 0L, flowID, false, null);

			Boolean isStateConnectedToEnd = stateIdsConnectedToEnd.contains(currentStatusID);

			List<WFStatement.TransitionConnector> transitions = this.getValidTransitionsFromBuilder(woBean, currentNode.getLeft(), null, true);

			// Looks back at the transition that led into the current state and returns its source
			// only if the current state can move straight back to it.
			if (isCurrentStatusPending || !isStateConnectedToEnd) { // resume the previous pending status if it is directly connected from the current node

				Optional<WFStatement.TransitionConnector> currentTransition = flowInstanceData.getFlowGraphData().getTransitionConnector(flowInstanceData.getCurrentTransitionID());

				WF_LOGGER.logFine("Current transition connector - {0}", new Object[] {currentTransition});
				// Entering from the start node means there is no earlier status to resume.
				if (currentTransition.isPresent() && currentTransition.get().getSourceStatement() instanceof WFStatement.StartStatement) {
					return null;
				}

				// Without a recorded transition, the template's default status is used as the
				// candidate. The cast assumes a non-start source is always a State.
				Long tempStatusID = currentTransition.isPresent() ? ((WFStatement.State) currentTransition.get().getSourceStatement()).getStateValue() : this.getDefaultStateID(((WorkOrder) woBean).getTemplateID());

				WF_LOGGER.logFine("Checking if Status id - {0} is directly connected from current state node", new Object[] {tempStatusID});

				// The candidate must be pending without stop clock. For example, after P (pending,
				// clock running) → C, P qualifies only if C has a transition back to P.
				if (tempStatusID == null || !HdServiceDeskUtil.getInstance().getIsPending(tempStatusID) || HdServiceDeskUtil.getInstance().getStatusStopClock(tempStatusID)) {
					return null;
				}

				for (WFStatement.TransitionConnector transitionConnector : transitions) {
					WF_LOGGER.logFine("Transition connector - {0}", new Object[] {transitionConnector});
					if (transitionConnector.getTargetStatement() instanceof WFStatement.State) {
						WFStatement.State targetStatement = (WFStatement.State) transitionConnector.getTargetStatement();
						if (tempStatusID.equals(targetStatement.getStateValue())) {
							WF_LOGGER.logFine("Next resume status id - {0}", new Object[] {tempStatusID});
							nextStatusID = tempStatusID;
							break;
						}
					}
				}
			}
			else {
				// Applies when the current status is not pending and leads to the end node. It
				// returns the first outgoing target, in list order, that is pending without stop
				// clock; transitions leaving the start node are skipped.
				for (int i = 0; i < transitions.size(); i++) { //Check if any of the states reachable from the current node is pending
					WFStatement.TransitionConnector transitionConnector = transitions.get(i);
					WF_LOGGER.logFine("Transition connector - {0}", new Object[] {transitionConnector});
					if (transitionConnector.getTargetStatement() instanceof WFStatement.State && !(transitionConnector.getSourceStatement() instanceof WFStatement.StartStatement)) {
						WFStatement.State targetStatement = (WFStatement.State) transitionConnector.getTargetStatement();
						Long tempStatusID = targetStatement.getStateValue();
						if (tempStatusID != null && HdServiceDeskUtil.getInstance().getIsPending(tempStatusID) && !HdServiceDeskUtil.getInstance().getStatusStopClock(tempStatusID)) {
							WF_LOGGER.logFine("Next resume status id - {0}", new Object[] {tempStatusID});
							nextStatusID = tempStatusID;
							break;
						}
					}
				}
			}
		}
		// Null when no branch found a candidate.
		return nextStatusID;
	}
	
	/**
	 * Reads the request's flow id from its stored details; any failure, including a missing
	 * request, is logged and answered with false.
	 */
	public Boolean isWorkFlowApproval(Long entityID) {
		try {
			Long flowID = RequestMLAUtil.getInstance().getRequestDetailsBean(entityID).getFlowID();
			return super.isWorkFlowApproval(entityID, flowID);
		} catch (Exception e) {
			WF_LOGGER.logSevere("Exception in isWorkFlowApproval", e, true);
			return false;
		}
	}
	
	@Override
	protected List<String> getAllowedFields(EntityBeanObject eob, List<String> transitionFields) throws Exception {
		// Narrows the base class fields to those in the request template's edit layout for the
		// current user type, plus a fixed set that is always kept.
		List<String> allowedFields = super.getAllowedFields(eob, transitionFields);
		APIRequest apiRequest = APIContext.getAPIRequest();
		Long templateId= null;
		// The template comes from the bean when it has content; otherwise it comes from
		// template_id in the incoming JSON, which isNull also treats as absent when the key is
		// missing.
		if (eob != null && !eob.isEmpty()) {
			templateId = ((WorkOrder)eob).getTemplateID();			
		}
		else if(apiRequest!=null&&apiRequest.inputData!=null) {
			JSONObject inputJSON = apiRequest.inputData.getInputJSON();
			if(!inputJSON.isNull("template_id")){
				templateId = inputJSON.getLong("template_id");
			}
		}
		
		if (templateId != null) {
			// These fields are kept even when the template layout does not list them.
			List<String> otherAllowedFields = Arrays.asList(new String[]{"tasks","checklists","depends_on_requests","resolution", "note_comments", "worklog", "service_category"});
			String userType = ServiceDeskUtil.getInstance().getUserType();
			Set<String> templateFields = WOTemplateUtil.getInstance().getTemplateFieldsJSON(templateId,"edit", userType).keySet();
			// The filter keeps the base class order; with no template id, the base list is
			// returned unchanged.
			allowedFields = allowedFields.stream().filter(fieldName -> otherAllowedFields.contains(fieldName) || templateFields.contains(fieldName)).collect(Collectors.toList());			
		}
		
		return allowedFields;
	}
	
	/**
	 * Prefers the workflow on the supplied bean over the stored request details; any failure is
	 * logged and gives false.
	 */
	public Boolean isWorkFlowApproval(Long entityID, EntityBeanObject entityBeanObject) {
		try {
			Long flowID = null;
			if (entityBeanObject != null && entityBeanObject.has("workflow")) {
				// An explicit null workflow gives a null flow id, and a workflow object without an
				// id gives 0 through optLong.
				flowID = !entityBeanObject.isNull("workflow") ? Long.valueOf(entityBeanObject.optJSONObject("workflow").optLong("id")) : null;
			}
			else {
				flowID = RequestMLAUtil.getInstance().getRequestDetailsBean(entityID).getFlowID();
			}
			return super.isWorkFlowApproval(entityID, flowID);
		} catch (Exception e) {
			WF_LOGGER.logSevere("Exception in RequestFlowBuilderUtil.isWorkFlowApproval()", e, true);
			return false;
		}
	}
}
