/*
 * Records, for one API operation on a base entity, which workflow operations are running and which
 * have finished, and converts that record to and from JSON. Operations are pushed as
 * OperationDetail entries onto an on-going stack by addOperationInfo,
 * saveCurrentOperationsToAppliedWorkFlows copies that stack as a snapshot onto an ordered list of
 * applied stacks, and the pop methods then unwind the on-going stack. An optional chained record
 * links to another instance, and both searches and serialization recurse through it. The JSON
 * constructor and toJSONObject use the same key constants, so a record written by one can be read
 * back by the other, apart from the per-type field differences, which neither touches.
 */
package com.calvodex.sdpod.v3api.workflow;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.workflow.action.ActionResult;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig.WorkFlowType;
import com.calvodex.sdpod.v3api.workflow.event.EntityInternalEvent;
import com.calvodex.sdpod.v3api.workflow.event.WorkFlowEvent;
import com.calvodex.sdpod.v3api.workflow.event.WorkFlowEventFactory;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.Stack;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONObject;

public class WorkFlowOperationInfo
{
	private Long baseEntityID = null;
	public  static final String BASE_ENTITY_ID = "baseEntityID";
	private String baseEntityName = null;
	public  static final String BASE_ENTITY_NAME = "baseEntityName";
	private EntityOperation apiEntityOperation = null;
	public  static final String API_ENTITY_OPERATION = "apiEntityOperation";
	private String apiConvenienceOperationName = null;
	public  static final String API_CONVENIENCE_OPERATION_NAME = "apiConvenienceOperationName";
	private String apiConvenienceOperationParam = null;
	public  static final String API_CONVENIENCE_OPERATION_PARAM = "apiConvenienceOperationParam";
	private Optional<EntityInternalEvent> entityInternalEvent = Optional.empty();
	public  static final String ENTITY_INTERNAL_EVENT = "entityInternalEvent";
	/**
	 * Saved snapshots in the order they were saved; each stack holds the operations that were
	 * on-going at save time, bottom first.
	 */
	private LinkedList<Stack<OperationDetail>> appliedWorkFlowOperationList = new LinkedList<Stack<OperationDetail>>();
	public  static final String APPLIED_WORKFLOW_OPERATION_LIST = "appliedWorkFlowOperationList";
	/**
	 * Operations in progress, newest on top; addOperationInfo pushes onto it and the pop methods
	 * unwind it.
	 */
	private Stack<OperationDetail> onGoingWorkFlowOperationStack = new Stack<OperationDetail>();
	public  static final String ON_GOING_WORKFLOW_OPERATION_STACK = "onGoingWorkFlowOperationStack";
	private JSONObject workFlowAdditionalInfo = null;
	public  static final String WORKFLOW_ADDITIONAL_INFO = "workFlowAdditionalInfo";
	/**
	 * Another record linked to this one; searches and serialization follow it recursively, so a
	 * chain that led back to this instance would recurse without end.
	 */
	private Optional<WorkFlowOperationInfo> workFlowOperationInfoChain = Optional.empty();
	public  static final String WORKFLOW_OPERATION_INFO_CHAIN = "workFlowOperationInfoChain";
	/**
	 * Field differences keyed by workflow type; this map is neither written by toJSONObject nor
	 * read by the JSON constructor, so it does not survive a JSON round trip.
	 */
	private HashMap<WorkFlowType, Map<String, FieldDiff>> differingValuesForAppliedWorkFlow = new HashMap<WorkFlowType, Map<String, FieldDiff>>();
	public  static final String DIFFERING_VALUES_FOR_APPLIED_WORKFLOW = "differingValuesForAppliedWorkFlow";
	
	/**
	 * Takes the internal event and the chained record from the workflow transient object of the
	 * request currently held by APIContext, looking that object up once for each value.
	 */
	public WorkFlowOperationInfo(Long baseEntityID, String baseEntityName, EntityOperation apiEntityOperation)
	{
		this.baseEntityID = baseEntityID;
		this.baseEntityName = baseEntityName;
		this.apiEntityOperation = apiEntityOperation;
		this.entityInternalEvent = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(APIContext.getAPIRequest()).entityInternalEvent;
		this.workFlowOperationInfoChain = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(APIContext.getAPIRequest()).workFlowOperationInfoChain;
	}
	
	/**
	 * Unlike the first constructor, takes the internal event and the chain from the arguments
	 * instead of the current API request.
	 */
	public WorkFlowOperationInfo(Long baseEntityID, String baseEntityName, EntityOperation apiEntityOperation, Optional<EntityInternalEvent> entityInternalEvent, Optional<WorkFlowOperationInfo> workFlowOperationInfoChain)
	{
		this.baseEntityID = baseEntityID;
		this.baseEntityName = baseEntityName;
		this.apiEntityOperation = apiEntityOperation;
		this.entityInternalEvent = entityInternalEvent;
		this.workFlowOperationInfoChain = workFlowOperationInfoChain;
	}
	
	/**
	 * Rebuilds a record written by toJSONObject; every key is optional and an absent key leaves
	 * the field at its default. The base entity name is read before the event and the operation
	 * details because both resolve names through WorkFlowRuleUtil.getInstance for that entity, and
	 * OperationDetail reads the outer baseEntityName.
	 */
	public WorkFlowOperationInfo(JSONObject workFlowOperationInfoJSON) throws Exception
	{
		if(workFlowOperationInfoJSON.has(BASE_ENTITY_ID))
		{
			baseEntityID = workFlowOperationInfoJSON.getLong(BASE_ENTITY_ID);
		}
		if(workFlowOperationInfoJSON.has(BASE_ENTITY_NAME))
		{
			baseEntityName = workFlowOperationInfoJSON.getString(BASE_ENTITY_NAME);
		}
		if(workFlowOperationInfoJSON.has(API_ENTITY_OPERATION))
		{
			apiEntityOperation = EntityOperation.valueOf(workFlowOperationInfoJSON.getString(API_ENTITY_OPERATION));
		}
		if(workFlowOperationInfoJSON.has(API_CONVENIENCE_OPERATION_NAME))
		{
			apiConvenienceOperationName = workFlowOperationInfoJSON.getString(API_CONVENIENCE_OPERATION_NAME);
		}
		if(workFlowOperationInfoJSON.has(API_CONVENIENCE_OPERATION_PARAM))
		{
			apiConvenienceOperationParam = workFlowOperationInfoJSON.getString(API_CONVENIENCE_OPERATION_PARAM);
		}
		// The event is restored only when a rule util exists for the base entity name; otherwise
		// it stays empty even though the key is present.
		if(workFlowOperationInfoJSON.has(ENTITY_INTERNAL_EVENT) && WorkFlowRuleUtil.getInstance(this.baseEntityName).isPresent())
		{
			entityInternalEvent = Optional.of(WorkFlowRuleUtil.getInstance(this.baseEntityName).get().getEntityInternalEventForString(workFlowOperationInfoJSON.getString(ENTITY_INTERNAL_EVENT)));
		}
		// Each inner array becomes one stack, pushed in array order so its last element ends on
		// top; an empty inner array yields no stack at all.
		if(workFlowOperationInfoJSON.has(APPLIED_WORKFLOW_OPERATION_LIST))
		{
			JSONArray appliedWorkFlowOperationArr = workFlowOperationInfoJSON.getJSONArray(APPLIED_WORKFLOW_OPERATION_LIST);
			for(int i = 0; i < appliedWorkFlowOperationArr.length(); i++)
			{
				JSONArray operationArr = appliedWorkFlowOperationArr.getJSONArray(i);
				Stack<OperationDetail> operationDetailStack = new Stack<OperationDetail>();
				for(int j = 0; j < operationArr.length(); j++)
				{
					operationDetailStack.add(new OperationDetail(operationArr.getJSONObject(j)));
				}
				if(!operationDetailStack.isEmpty())
				{
					this.appliedWorkFlowOperationList.add(operationDetailStack);
				}
			}
		}
		if(workFlowOperationInfoJSON.has(ON_GOING_WORKFLOW_OPERATION_STACK))
		{
			JSONArray onGoingWorkFlowOperationArr = workFlowOperationInfoJSON.getJSONArray(ON_GOING_WORKFLOW_OPERATION_STACK);
			// Pushed in array order, so the last array element becomes the top, matching the
			// bottom-to-top order in which toJSONObject writes the stack.
			for(int i = 0; i < onGoingWorkFlowOperationArr.length(); i++)
			{
				onGoingWorkFlowOperationStack.add(new OperationDetail(onGoingWorkFlowOperationArr.getJSONObject(i)));
			}
		}
		// Copies the top-level keys into a fresh object, so later puts on this record's info do
		// not reach the source JSON; nested objects and arrays are still shared.
		if(workFlowOperationInfoJSON.has(WORKFLOW_ADDITIONAL_INFO))
		{
			JSONObject workFlowAdditionalInfoJSON = workFlowOperationInfoJSON.getJSONObject(WORKFLOW_ADDITIONAL_INFO);
			this.workFlowAdditionalInfo = new JSONObject();
			Set<String> keySet = workFlowAdditionalInfoJSON.keySet();
			for(String key : keySet)
			{
				this.workFlowAdditionalInfo.put(key, (Object)workFlowAdditionalInfoJSON.get(key));
			}
		}
		// Recursion rebuilds the whole chain; ofNullable always receives a new instance here, so
		// the result is never empty.
		if(workFlowOperationInfoJSON.has(WORKFLOW_OPERATION_INFO_CHAIN))
		{
			JSONObject workFlowOperationInfoChainJSON = workFlowOperationInfoJSON.getJSONObject(WORKFLOW_OPERATION_INFO_CHAIN);
			workFlowOperationInfoChain = Optional.ofNullable(new WorkFlowOperationInfo(workFlowOperationInfoChainJSON));
		}
	}
	
	/**
	 * Serializes with no filter, so all applied stacks and the on-going stack are included.
	 */
	public String toString()
	{
		return toJSONObject(null).toString();
	}
	
	public JSONObject toJSONObject()
	{
		return toJSONObject(null);
	}
	
	public JSONObject toJSONObject(Set<Pair<WorkFlowType, String>> workFlowOperationTypeFilter)
	{
		return toJSONObject(workFlowOperationTypeFilter, true);
	}
	
	/**
	 * Operation results are left out of every detail written here. With a filter, an applied stack
	 * is kept whole when any one of its details matches a (workflow type, operation type) pair and
	 * dropped otherwise; the on-going stack follows the same rule. Example: filter {(T, x)} with
	 * stacks [a: T/x, b: U/y] and [c: U/y] keeps only the first stack, including b.
	 */
	public JSONObject toJSONObject(Set<Pair<WorkFlowType, String>> workFlowOperationTypeFilter, boolean includeAppliedWorkFlows)
	{
		JSONObject workFlowOperationInfoJSON = new JSONObject();
		// org.json's put removes the key when given null, so a null ID or name is simply absent
		// and the JSON constructor leaves that field null.
		workFlowOperationInfoJSON.put(BASE_ENTITY_ID, baseEntityID);
		workFlowOperationInfoJSON.put(BASE_ENTITY_NAME, baseEntityName);
		if(apiEntityOperation != null)
		{
			workFlowOperationInfoJSON.put(API_ENTITY_OPERATION, apiEntityOperation.toString());
		}
		if(apiConvenienceOperationName != null)
		{
			workFlowOperationInfoJSON.put(API_CONVENIENCE_OPERATION_NAME, apiConvenienceOperationName);
		}
		if(apiConvenienceOperationParam != null)
		{
			workFlowOperationInfoJSON.put(API_CONVENIENCE_OPERATION_PARAM, apiConvenienceOperationParam);
		}
		if(entityInternalEvent.isPresent())
		{
			workFlowOperationInfoJSON.put(ENTITY_INTERNAL_EVENT, entityInternalEvent.get().toString());
		}
		if(appliedWorkFlowOperationList != null && includeAppliedWorkFlows)
		{
			JSONArray appliedWFOperationJSONArr = new JSONArray();
			for(Stack<OperationDetail> stack : appliedWorkFlowOperationList)
			{
				// A null filter counts as matched from the start; otherwise testing stops after
				// the first hit, but every detail of the stack is still written.
				boolean operationTypeFilterFound = (workFlowOperationTypeFilter == null);
				JSONArray appliedWFOperationStackJSONArr = new JSONArray();
				for(OperationDetail opDetail : stack)
				{
					if(!operationTypeFilterFound)
					{
						operationTypeFilterFound = workFlowOperationTypeFilter.stream().anyMatch(filter -> filter.getKey().equals(opDetail.workFlowType) && filter.getValue().equals(opDetail.operationType));
					}
					appliedWFOperationStackJSONArr.put(opDetail.toJSONObject(false));
				}
				if(operationTypeFilterFound)
				{
					appliedWFOperationJSONArr.put(appliedWFOperationStackJSONArr);
				}
			}
			workFlowOperationInfoJSON.put(APPLIED_WORKFLOW_OPERATION_LIST, appliedWFOperationJSONArr);
		}
		if(onGoingWorkFlowOperationStack != null)
		{
			boolean operationTypeFilterFound = (workFlowOperationTypeFilter == null);
			JSONArray onGoingWFOperationStackJSONArr = new JSONArray();
			for(OperationDetail opDetail : onGoingWorkFlowOperationStack)
			{
				if(!operationTypeFilterFound)
				{
					operationTypeFilterFound = workFlowOperationTypeFilter.stream().anyMatch(filter -> filter.getKey().equals(opDetail.workFlowType) && filter.getValue().equals(opDetail.operationType));
				}
				onGoingWFOperationStackJSONArr.put(opDetail.toJSONObject(false));
			}
			// When nothing matches, the on-going key is omitted rather than written as an empty
			// array.
			if(operationTypeFilterFound)
			{
				workFlowOperationInfoJSON.put(ON_GOING_WORKFLOW_OPERATION_STACK, onGoingWFOperationStackJSONArr);
			}
		}
		if(workFlowAdditionalInfo != null)
		{
			workFlowOperationInfoJSON.put(WORKFLOW_ADDITIONAL_INFO, workFlowAdditionalInfo);
		}
		// The chain is written with the same filter but always with its applied stacks, since the
		// one-argument overload passes true.
		if(workFlowOperationInfoChain.isPresent())
		{
			workFlowOperationInfoJSON.put(WORKFLOW_OPERATION_INFO_CHAIN, workFlowOperationInfoChain.get().toJSONObject(workFlowOperationTypeFilter));
		}
		
		return workFlowOperationInfoJSON;
	}
	
	/**
	 * Replaces any earlier map for the same workflow type; the map is stored as given, not copied.
	 */
	public void addDifferingValuesForAppliedWorkFlow(WorkFlowType workFlowType, Map<String, FieldDiff> diff)
	{
		this.differingValuesForAppliedWorkFlow.put(workFlowType, diff);
	}
	
	/**
	 * Returns null when nothing was added for the type.
	 */
	public Map<String, FieldDiff> getDifferingValuesForAppliedWorkFlow(WorkFlowType workFlowType)
	{
		return this.differingValuesForAppliedWorkFlow.get(workFlowType);
	}

	/**
	 * One workflow operation, identified by workflow type, config entity name and operation
	 * identifier. As an inner class it belongs to an outer record, and its JSON constructor
	 * resolves events through that record's base entity name.
	 */
	public class OperationDetail
	{
		private WorkFlowType workFlowType;
		public  static final String WORKFLOW_TYPE = "workFlowType";
		private String configEntityName;
		public  static final String CONFIG_ENTITY_NAME = "configEntityName";
		private Long operationIdentifier;
		public  static final String OPERATION_IDENTIFIER = "operationIdentifier";
		private String operationName;
		public  static final String OPERATION_NAME = "operationName";
		private String operationType;
		public  static final String OPERATION_TYPE = "operationType";
		/**
		 * Starts as an empty result so callers can read or fill it without a null check until
		 * setOperationResult replaces it.
		 */
		private ActionResult operationResult = new ActionResult();
		public  static final String OPERATION_RESULT = "operationResult";
		private JSONObject additionalOperationInfo = new JSONObject();
		public  static final String ADDITIONAL_OPERATION_INFO = "additionalOperationInfo";
		/**
		 * Empty means no event list was given; present but empty means a list was given, or read,
		 * with no resolvable events.
		 */
		private Optional<List<WorkFlowEvent>> workFlowEvents = Optional.empty();
		public  static final String WORKFLOW_EVENTS = "workFlowEvents";
		
		/**
		 * A null additionalOperationInfo becomes an empty object, so addAdditionalOperationInfo
		 * always has an object to put into.
		 */
		OperationDetail(WorkFlowType workFlowType, String configEntityName, Long operationIdentifier, String operationName, String operationType, Optional<List<WorkFlowEvent>> workFlowEvents, JSONObject additionalOperationInfo)
		{
			this.workFlowType = workFlowType;
			this.configEntityName = configEntityName;
			this.operationIdentifier = operationIdentifier;
			this.operationName = operationName;
			this.operationType = operationType;
			this.workFlowEvents = workFlowEvents;
			this.additionalOperationInfo = (additionalOperationInfo == null) ? new JSONObject() : additionalOperationInfo;
		}
		
		OperationDetail(JSONObject operationDetailsJSON) throws Exception
		{
			if(operationDetailsJSON.has(WORKFLOW_TYPE))
			{
				this.workFlowType = WorkFlowType.getValueForString(operationDetailsJSON.getString(WORKFLOW_TYPE));
			}
			if(operationDetailsJSON.has(CONFIG_ENTITY_NAME))
			{
				this.configEntityName = operationDetailsJSON.getString(CONFIG_ENTITY_NAME);
			}
			if(operationDetailsJSON.has(OPERATION_IDENTIFIER))
			{
				// Parsed through toString, so either a JSON number or a numeric string is
				// accepted; other text throws NumberFormatException.
				this.operationIdentifier = Long.parseLong(operationDetailsJSON.get(OPERATION_IDENTIFIER).toString());
			}
			if(operationDetailsJSON.has(OPERATION_NAME))
			{
				this.operationName = operationDetailsJSON.getString(OPERATION_NAME);
			}
			if(operationDetailsJSON.has(OPERATION_TYPE))
			{
				this.operationType = operationDetailsJSON.getString(OPERATION_TYPE);
			}
			if(operationDetailsJSON.has(OPERATION_RESULT))
			{
				this.operationResult = new ActionResult(operationDetailsJSON.getJSONObject(OPERATION_RESULT));
			}
			if(operationDetailsJSON.has(ADDITIONAL_OPERATION_INFO))
			{
				this.additionalOperationInfo = operationDetailsJSON.getJSONObject(ADDITIONAL_OPERATION_INFO);
			}
			if(operationDetailsJSON.has(WORKFLOW_EVENTS))
			{
				JSONArray workFlowEventsArr = operationDetailsJSON.getJSONArray(WORKFLOW_EVENTS);
				List<WorkFlowEvent> workFlowEventsList = new ArrayList<WorkFlowEvent>();
				// Event names are resolved with the event factory of the rule util for the outer
				// base entity. Names the factory does not recognise are skipped, and with no rule
				// util the list stays empty but is still marked present.
				if(WorkFlowRuleUtil.getInstance(baseEntityName).isPresent())
				{
					WorkFlowEventFactory workFlowEventFactory = WorkFlowRuleUtil.getInstance(baseEntityName).get().getWorkFlowEventFactory();
					for(int i = 0; i < workFlowEventsArr.length(); i++)
					{
						workFlowEventFactory.getWorkFlowEventForString(workFlowEventsArr.getString(i), workFlowType).ifPresent(workFlowEvent -> workFlowEventsList.add(workFlowEvent));
					}
				}
				this.workFlowEvents = Optional.of(workFlowEventsList);
			}
		}
		
		public String toString()
		{
			return toJSONObject().toString();
		}
		
		public JSONObject toJSONObject()
		{
			return toJSONObject(true);
		}
		
		/**
		 * putOpt omits a null config entity, identifier, name or type. The result is written only
		 * when asked for, and events are stored as their string forms, which the JSON constructor
		 * turns back into events through the event factory.
		 */
		public JSONObject toJSONObject(boolean includeOperationResult)
		{
			JSONObject operationDetailJSON = new JSONObject();
			if(this.workFlowType != null)
			{
				operationDetailJSON.put(WORKFLOW_TYPE, workFlowType.toString());
			}
			operationDetailJSON.putOpt(CONFIG_ENTITY_NAME, configEntityName);
			operationDetailJSON.putOpt(OPERATION_IDENTIFIER, operationIdentifier);
			operationDetailJSON.putOpt(OPERATION_NAME, operationName);
			operationDetailJSON.putOpt(OPERATION_TYPE, operationType);
			if(includeOperationResult && operationResult != null)
			{
				operationDetailJSON.put(OPERATION_RESULT, operationResult.toJSONObject());
			}
			if(this.additionalOperationInfo != null)
			{
				operationDetailJSON.put(ADDITIONAL_OPERATION_INFO, additionalOperationInfo);
			}
			if(workFlowEvents.isPresent())
			{
				JSONArray wfEventsJSONArr = new JSONArray();
				for(WorkFlowEvent wfEvent : workFlowEvents.get())
				{
					wfEventsJSONArr.put(wfEvent.getWorkFlowEventAsString());
				}
				operationDetailJSON.put(WORKFLOW_EVENTS, wfEventsJSONArr);
			}
			
			return operationDetailJSON;
		}
		
		public WorkFlowType getWorkFlowType()
		{
			return workFlowType;
		}
		
		public String getConfigEntityName()
		{
			return configEntityName;
		}
		
		public Long getOperationIdentifier()
		{
			return operationIdentifier;
		}
		
		public String getOperationName()
		{
			return operationName;
		}
		
		public String getOperationType()
		{
			return operationType;
		}
		
		public ActionResult getOperationResult()
		{
			return operationResult;
		}
		
		public void setOperationResult(ActionResult operationResult)
		{
			this.operationResult = operationResult;
		}
		
		public JSONObject getAdditionalOperationInfo()
		{
			return additionalOperationInfo;
		}
		
		/**
		 * Writes into the object this detail holds, which any applied snapshot containing this
		 * same detail also sees.
		 */
		public void addAdditionalOperationInfo(String key, Object value)
		{
			this.additionalOperationInfo.put(key, value);
		}
		
		public Optional<List<WorkFlowEvent>> getWorkFlowEvents()
		{
			return workFlowEvents;
		}
	}
	
	/**
	 * Pushes with no additional info, which the detail constructor turns into an empty object.
	 */
	public OperationDetail addOperationInfo(WorkFlowType workFlowType, String configEntityName, Long operationIdentifier, String operationName, String operationType, Optional<List<WorkFlowEvent>> workFlowEvents)
	{
		return addOperationInfo(workFlowType, configEntityName, operationIdentifier, operationName, operationType, workFlowEvents, null);
	}
	
	/**
	 * The new detail goes on top of the on-going stack and is returned so the caller can later set
	 * its result or pop back to it.
	 */
	public OperationDetail addOperationInfo(WorkFlowType workFlowType, String configEntityName, Long operationIdentifier, String operationName, String operationType, Optional<List<WorkFlowEvent>> workFlowEvents, JSONObject additionalOperationInfo)
	{
		OperationDetail operationDetailObj = new OperationDetail(workFlowType, configEntityName, operationIdentifier, operationName, operationType, workFlowEvents, additionalOperationInfo);
		onGoingWorkFlowOperationStack.add(operationDetailObj);
		return operationDetailObj;
	}
	
	/**
	 * Returns the live stack, so a caller's changes act directly on this record.
	 */
	public Stack<OperationDetail> getOnGoingWorkFlowOperationStack()
	{
		return onGoingWorkFlowOperationStack;
	}

	/**
	 * Walks from top to bottom, so the most recent operation comes first: with A pushed before B
	 * the array is [B, A]. Only the identifier is always written; name and type are added when
	 * non-empty, and the result JSON when it has at least one key.
	 */
	public JSONArray getOnGoingWorkFlowOperationDetails()
	{
		JSONArray operationArr = new JSONArray();
		if(!onGoingWorkFlowOperationStack.isEmpty())
		{
			ListIterator<OperationDetail> listIter = onGoingWorkFlowOperationStack.listIterator(onGoingWorkFlowOperationStack.size());
			while(listIter.hasPrevious())
			{
				OperationDetail operation = listIter.previous();
				JSONObject tempJSON = new JSONObject();
				tempJSON.put(OperationDetail.OPERATION_IDENTIFIER, operation.operationIdentifier);
				if(operation.operationName != null && !operation.operationName.isEmpty())
				{
					tempJSON.put(OperationDetail.OPERATION_NAME, operation.operationName);
				}
				if(operation.operationType != null && !operation.operationType.isEmpty())
				{
					tempJSON.put(OperationDetail.OPERATION_TYPE, operation.operationType);
				}
				if(operation.operationResult.actionResultJSON.length() > 0)
				{
					tempJSON.put(OperationDetail.OPERATION_RESULT, operation.operationResult.actionResultJSON);
				}
				operationArr.put(tempJSON);
			}
		}
		return operationArr;
	}
	
	/**
	 * Stack.peek throws EmptyStackException when no operation is on-going.
	 */
	public OperationDetail getRecentWorkFlowOperation()
	{
		return onGoingWorkFlowOperationStack.peek();
	}
		
	/**
	 * Requires at least one saved stack, since peekLast gives null on an empty list; returns the
	 * top of the most recently saved stack.
	 */
	public OperationDetail getRecentAppliedWorkFlowOperation()
	{
		return appliedWorkFlowOperationList.peekLast().peek();
	}
	
	/**
	 * Iterates saved stacks oldest first; the iterator runs over the live list, so its remove
	 * alters this record.
	 */
	public Iterator<Stack<OperationDetail>> getAppliedWorkFlowOperationsIterator()
	{
		return appliedWorkFlowOperationList.listIterator();
	}
	
	/**
	 * The clone is a new stack holding the same detail objects, so setting a result on a detail
	 * afterwards shows in both the snapshot and the on-going stack, while popping the on-going
	 * stack leaves the snapshot intact.
	 */
	public void saveCurrentOperationsToAppliedWorkFlows()
	{
		appliedWorkFlowOperationList.add((Stack<OperationDetail>)onGoingWorkFlowOperationStack.clone());
	}
	
	/**
	 * A null operation is ignored; otherwise pops up to and including the given operation.
	 */
	public void popCurrentOperationStackTillOperation(OperationDetail operation)
	{
		if(operation != null)
		{
			popCurrentOperationStackTillOperation(operation, false);
		}
	}
	
	/**
	 * Pops from the top until the given operation, compared by identity, has been removed; with
	 * excludeGivenOperation it stops with that operation left on top. Example: stack A, B, C with
	 * C on top and target B leaves A, or A, B when excluding. The contains check keeps the loop
	 * from emptying the stack when the operation is not on it.
	 */
	public void popCurrentOperationStackTillOperation(OperationDetail operation, boolean excludeGivenOperation)
	{
		if(operation != null && !onGoingWorkFlowOperationStack.isEmpty() && onGoingWorkFlowOperationStack.contains(operation))
		{
			OperationDetail operationInStack = null;
			do
			{
				// Stop before popping the given operation when it has to stay on the stack
				if(excludeGivenOperation && onGoingWorkFlowOperationStack.peek() == operation)
				{
					break;
				}
				operationInStack = onGoingWorkFlowOperationStack.pop();
			}
			while(operationInStack != operation);
		}
	}
	
	public void removeCurrentOperation()
	{
		// Throws EmptyStackException when the stack is empty.
		onGoingWorkFlowOperationStack.pop();
	}
	
	/**
	 * Saved snapshots are kept; only the in-progress stack is emptied.
	 */
	public void clearOnGoingOperations()
	{
		onGoingWorkFlowOperationStack.clear();
	}

	public String getBaseEntityName()
	{
		return baseEntityName;
	}
	
	public Long getBaseEntityID()
	{
		return baseEntityID;
	}
	
	public void setBaseEntityID(Long baseEntityID)
	{
		this.baseEntityID = baseEntityID;
	}
	
	public void setAPIConvenienceOperation(String apiConvenienceOperationName, String apiConvenienceOperationParam)
	{
		this.apiConvenienceOperationName = apiConvenienceOperationName;
		this.apiConvenienceOperationParam = apiConvenienceOperationParam;
	}
	
	public String getAPIConvenienceOperationName()
	{
		return apiConvenienceOperationName;
	}
	
	public String getAPIConvenienceOperationParam()
	{
		return apiConvenienceOperationParam;
	}
	
	public EntityOperation getApiEntityOperation()
	{
		return this.apiEntityOperation;
	}
	
	public Optional<EntityInternalEvent> getEntityInternalEvent()
	{
		return entityInternalEvent;
	}
	
	/**
	 * Returns the live object, or null when it was never set or read from JSON.
	 */
	public JSONObject getWorkFlowAdditionalInfo()
	{
		return workFlowAdditionalInfo;
	}
	
	public void setWorkFlowAdditionalInfo(JSONObject workFlowAdditionalInfo)
	{
		this.workFlowAdditionalInfo = workFlowAdditionalInfo;
	}
	
	public Optional<WorkFlowOperationInfo> getWorkFlowOperationInfoChain()
	{
		return workFlowOperationInfoChain;
	}
	
	public HashMap<WorkFlowType, Map<String, FieldDiff>> getDifferingValuesForAppliedWorkFlow()
	{
		return this.differingValuesForAppliedWorkFlow;
	}
	
	/**
	 * A match needs the operation identifier, config entity name and workflow type all to be
	 * non-null and equal to a detail's values. This record's own on-going stack is not searched,
	 * but chained records are searched in both their applied and on-going operations.
	 */
	public boolean findOperationInAppliedWorkFlows(Long entityID, WorkFlowType workFlowType, String configEntityName, Long operationIdentifier)
	{
		boolean isFound = this.appliedWorkFlowOperationList.stream().filter(detailStack -> detailStack.stream().filter(detail -> operationIdentifier != null && operationIdentifier.equals(detail.getOperationIdentifier()) && configEntityName != null && configEntityName.equals(detail.getConfigEntityName()) && workFlowType != null && workFlowType.equals(detail.getWorkFlowType())).findAny().isPresent()).findAny().isPresent();
		if(!isFound)
		{
			isFound = this.workFlowOperationInfoChain.map(obj -> obj.findOperationInAppliedAndOnGoingWorkFlows(entityID, workFlowType, configEntityName, operationIdentifier)).orElse(Boolean.FALSE);
		}
		return isFound;
	}
	
	/**
	 * Searches applied stacks, then the on-going stack, then the chain, stopping at the first hit;
	 * recursion ends at a record with no chain.
	 */
	private boolean findOperationInAppliedAndOnGoingWorkFlows(Long entityID, WorkFlowType workFlowType, String configEntityName, Long operationIdentifier)
	{
		boolean isFound = false;
		isFound = this.appliedWorkFlowOperationList.stream().filter(detailStack -> detailStack.stream().filter(detail -> operationIdentifier != null && operationIdentifier.equals(detail.getOperationIdentifier()) && configEntityName != null && configEntityName.equals(detail.getConfigEntityName()) && workFlowType != null && workFlowType.equals(detail.getWorkFlowType())).findAny().isPresent()).findAny().isPresent();
		if(!isFound)
		{
			isFound = this.onGoingWorkFlowOperationStack.stream().filter(detail -> operationIdentifier != null && operationIdentifier.equals(detail.getOperationIdentifier()) && configEntityName != null && configEntityName.equals(detail.getConfigEntityName()) && workFlowType != null && workFlowType.equals(detail.getWorkFlowType())).findAny().isPresent();
		}
		if(!isFound)
		{
			isFound = this.workFlowOperationInfoChain.map(obj -> obj.findOperationInAppliedAndOnGoingWorkFlows(entityID, workFlowType, configEntityName, operationIdentifier)).orElse(Boolean.FALSE);
		}
		return isFound;
	}
}
