/*
 * Holds the state that one workflow run carries between its steps: the module and record it acts
 * on, the entity bindings, the config, the user ids, and the results that actions and conditions
 * leave behind. Two constructors fill the identity fields, one from a module name and config and
 * one from an entity event. Both resolve the login user from the API request in APIContext, then
 * from the context user, then from the system user. Most result fields start as Optional.empty and
 * are filled as the run goes on. setWorkFlowHistory also points the history record at the entity
 * it should be saved under.
 */
package com.calvodex.sdpod.v3api.workflow;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.workflow.action.ActionDetail;
import com.calvodex.sdpod.v3api.workflow.action.ActionResult;
import com.calvodex.sdpod.v3api.workflow.condition.MandatoryFieldsCondition;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.event.EntityInternalEvent;
import com.calvodex.sdpod.v3api.workflow.event.WorkFlowEvent;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowHistory;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONObject;

public class WorkFlowExecutionIO {

	
	/**
	 * Both constructors derive this from currentEntityName through
	 * WorkFlowRuleUtil.getBaseWorkFlowEntityName.
	 */
	public String baseEntityName; // This field will always represent the base module name (Eg. "Requests" in case of Incidents) whereas ...
	public String currentEntityName; // this field representsthe current module
	/**
	 * Read from the new bean in bindings; stays null when there is no new entity object.
	 */
	public Long entityID; //Entity Id of the main bean object
	public EntityOperation entityOperation;
	public EntityDOHolder bindings;
	public WorkFlowConfig entityWorkFlowConfig;
	public WorkFlowConfig.WorkFlowType workFlowType;
	/**
	 * Both constructors overwrite this default with their argument, null included.
	 */
	public WorkFlowConfig.WorkFlowInvocationType invocationType = WorkFlowConfig.WorkFlowInvocationType.POST_DB;
	public boolean skipInternalLoopingCheck = false;
	/**
	 * Both constructors set this to the system user.
	 */
	public Long workFlowInvokerUserID = null;
	public Long loginUserID = null;
	public boolean persistHistory = false;
	public boolean executeAllJobsInSameThread = Boolean.FALSE; //by default always false
	protected Optional<EntityEvent> event = Optional.empty();
	public Optional<List<WorkFlowEvent>> currentWorkFlowEvents = Optional.empty();
	protected Optional<WorkFlowOperationInfo> workFlowOperationInfo = Optional.empty();
	protected Optional<WorkFlowHistory> workFlowHistory =  Optional.empty();
	/**
	 * Maps each condition to the names recorded against it, in the order they were added and with
	 * duplicates kept.
	 */
	protected HashMap<MandatoryFieldsCondition,ArrayList<String>> failedMandatoryFields = new HashMap();
	public Optional<Object> mandatoryConditionOutputObject = Optional.empty();
	public Optional<Map<String, Object>> notificationAdditionalInput = Optional.empty();
	public Optional<DataObject> allEntityTimerSchedulerDO = Optional.empty();
	public Optional<LinkedList<Pair<ActionDetail, ActionResult>>> invokeSDPActionResultList = Optional.empty();
	public Optional<EntityInternalEvent> entityInternalEvent = Optional.empty();
	public Optional<JSONArray> sequentialActionQueue = Optional.empty();
	public Map additionalProperties = new HashMap();
	public Optional<Map<ActionDetail, Map<String, Set>>> resolvedUserMap = Optional.empty();
	public Optional<Map<ActionDetail, Map<String, Set>>> unResolvedUserMap = Optional.empty();

	public WorkFlowExecutionIO(String currentEntityName, WorkFlowConfig.WorkFlowInvocationType invocationType, EntityDOHolder bindings, WorkFlowConfig entityWorkFlowConfig)
			throws Exception {
		// A missing config, or a config without a type, makes the run an INDEPENDENT_ACTION.
		if (entityWorkFlowConfig != null && entityWorkFlowConfig.getWorkFlowType() != null) {
			this.workFlowType = entityWorkFlowConfig.getWorkFlowType();
		} else {
			this.workFlowType = WorkFlowConfig.WorkFlowType.INDEPENDENT_ACTION;
		}
		this.invocationType = invocationType;
		this.entityWorkFlowConfig = entityWorkFlowConfig;
		this.baseEntityName = WorkFlowRuleUtil.getBaseWorkFlowEntityName(currentEntityName);
		this.currentEntityName = currentEntityName;
		this.bindings = bindings;
		// The new entity object is cast to EntityBeanObject, so bindings must hold that type; the
		// old object is not consulted.
		if (this.bindings != null && this.bindings.getNewEntityObject() != null) {
			this.entityID = ((EntityBeanObject) this.bindings.getNewEntityObject()).getId();
		}
		// User chain: the request user first, then ServiceDeskUtil's current user, then the system
		// user.
		this.loginUserID = APIContext.getAPIRequest() != null ? APIContext.getAPIRequest().userId : null;
		if(this.loginUserID == null) {
			this.loginUserID = ServiceDeskUtil.getInstance().getUserId();
			if(this.loginUserID == null) {
				this.loginUserID = ServiceDeskUtil.getInstance().getSystemUser();
			}
		}
		if (this.workFlowInvokerUserID == null) {
			this.workFlowInvokerUserID = ServiceDeskUtil.getInstance().getSystemUser();
		}
		
		// Every run built through this constructor is recorded as an UPDATE, whatever operation
		// the caller performed.
		this.entityOperation = EntityOperation.UPDATE;
	}

	public WorkFlowExecutionIO(EntityEvent event, String module, WorkFlowConfig.WorkFlowInvocationType workFlowInvocationType,
			EntityDOHolder bindings, WorkFlowConfig.WorkFlowType workFlowType, WorkFlowConfig entityWorkFlowConfig) throws Exception {
		this.invocationType = workFlowInvocationType;
		this.bindings = bindings;
		this.workFlowType = workFlowType;
		this.entityWorkFlowConfig = entityWorkFlowConfig;
		this.event = Optional.ofNullable(event);
		// Without an event, the names and the operation stay null here. The bindings check below
		// can still set the names, but never the operation.
		if (this.event.isPresent()) {
			this.currentEntityName = module;
			this.baseEntityName = WorkFlowRuleUtil.getBaseWorkFlowEntityName(currentEntityName);
			// Taken from the event's own request, not from APIContext.
			this.entityOperation = event.request.operation;
		}
		this.bindings = bindings;
		// Sets the names again from module when a new bean exists, so either an event or a new
		// bean is enough to fill them.
		if (this.bindings != null && this.bindings.getNewEntityObject() != null) {
			this.entityID = ((EntityBeanObject) this.bindings.getNewEntityObject()).getId();
			this.currentEntityName = module;
			this.baseEntityName = WorkFlowRuleUtil.getBaseWorkFlowEntityName(currentEntityName);
		}
		this.loginUserID = APIContext.getAPIRequest() != null ? APIContext.getAPIRequest().userId : null;
		if(this.loginUserID == null) {
			this.loginUserID = ServiceDeskUtil.getInstance().getUserId();
			if(this.loginUserID == null) {
				this.loginUserID = ServiceDeskUtil.getInstance().getSystemUser();
			}
		}
		// Always the system user in this constructor.
		this.workFlowInvokerUserID = ServiceDeskUtil.getInstance().getSystemUser();
	}
	
	public Optional<EntityEvent> getEvent() {
		return event;
	}
	
	public void setEvent(EntityEvent event) {
		this.event = Optional.ofNullable(event);
	}

	public Optional<List<WorkFlowEvent>> getCurrentWorkFlowEvents() {
		return currentWorkFlowEvents;
	}

	public void setCurrentWorkFlowEvents(Optional<List<WorkFlowEvent>> workFlowEvents) {
		this.currentWorkFlowEvents = workFlowEvents;
	}

	public void setCurrentWorkFlowEvents(List<WorkFlowEvent> workFlowEvents) {
		this.currentWorkFlowEvents = Optional.ofNullable(workFlowEvents);
	}

	public Optional<WorkFlowOperationInfo> getWorkFlowOperationInfo() {
		return workFlowOperationInfo;
	}
	
	public void setWorkFlowOperationInfo(Optional<WorkFlowOperationInfo> workFlowOperationInfo) {
		this.workFlowOperationInfo = workFlowOperationInfo;
	}

	public void setWorkFlowOperationInfo(WorkFlowOperationInfo workFlowOperationInfo) {
		this.workFlowOperationInfo = Optional.ofNullable(workFlowOperationInfo);
	}

	public void setWorkFlowType(WorkFlowConfig.WorkFlowType workFlowType) {
		this.workFlowType = workFlowType;
	}

	public Optional<WorkFlowHistory> getWorkFlowHistory() {
		return workFlowHistory;
	}
	
	public void setWorkFlowHistory(WorkFlowHistory workFlowHistory) {
		setWorkFlowHistory(Optional.ofNullable(workFlowHistory));
	}

	public void setWorkFlowHistory(Optional<WorkFlowHistory> workFlowHistory) {
		this.workFlowHistory = workFlowHistory;
		// An empty Optional stores nothing else; a present history also gets the entity and id it
		// belongs to.
		this.workFlowHistory.ifPresent(workFlowHistoryObj -> {
			Optional<WorkFlowConfig> entityConfig = WorkFlowConfig.getEntityDefaultConf(this.currentEntityName);
			// When the module's default config names a history entity, the history is saved under
			// the parent record of that entity. E.g. a record of module A whose config names B is
			// stored under B's entity and the parent's id, with A and the record's own id as the
			// extended module and id.
			if(entityConfig.isPresent() && entityConfig.get().getEntity_for_history_persistence() != null) { //update the history in the parent record from the current record base on the history module
				// Reads the new entity object from bindings, so bindings and that object must be
				// set before a history is attached.
				Optional<Pair<String, EntityBeanObject>> entityBeanObjectPair = WorkFlowRuleUtil.getParentEntityAndBean(this.currentEntityName, ((EntityBeanObject)bindings.getNewEntityObject()), entityConfig.get().getEntity_for_history_persistence(), false);
				// If no parent is found, the history object is left unchanged.
				if(entityBeanObjectPair.isPresent()) {
					workFlowHistoryObj.setEntity(Entity.getByName(entityBeanObjectPair.get().getLeft()));
					workFlowHistoryObj.setEntityID(entityBeanObjectPair.get().getRight().getId());
					workFlowHistoryObj.setExtendedModule(currentEntityName);
					workFlowHistoryObj.setExtendedEntityID(entityID);
				}
			} else {
				// Otherwise the history belongs directly to the current record.
				workFlowHistoryObj.setEntityID(this.entityID);
				workFlowHistoryObj.setEntity(Entity.getByName(currentEntityName));
			}
		});
	}

	public void addFailedMandatoryField(MandatoryFieldsCondition conditionId,String bean) {
		// The list is created on first use; on later calls the put stores the same list again.
		ArrayList<String> conditionList = failedMandatoryFields.get(conditionId);
		if(conditionList == null) {
			conditionList = new ArrayList<>();
		}
		conditionList.add(bean);
		failedMandatoryFields.put(conditionId,conditionList);
	}

	public HashMap<MandatoryFieldsCondition, ArrayList<String>> getFailedMandatoryFields() {
		return failedMandatoryFields;
	}


	public ArrayList<String> getFailedMandatoryFieldsForCondition(MandatoryFieldsCondition conditionId) {
		// Returns a fresh empty list when nothing is recorded; adding to that list does not change
		// the map.
		return failedMandatoryFields.get(conditionId) != null ? failedMandatoryFields.get(conditionId) : new ArrayList<>();
	}

	public void addToSequentialExecution(JSONObject inputJSON) {
		// Created lazily, so the Optional stays empty until the first input is queued; inputs keep
		// the order in which they were added.
		if (! sequentialActionQueue.isPresent()) {
			sequentialActionQueue = Optional.of(new JSONArray());
		}
		sequentialActionQueue.get().put(inputJSON);
	}
}
