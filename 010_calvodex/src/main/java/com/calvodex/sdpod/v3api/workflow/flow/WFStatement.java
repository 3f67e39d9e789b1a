/*
 * Models the nodes and edges of a workflow flow graph. Each WFStatement is a node typed by
 * STATEMENT_TYPES and holds its incoming and outgoing Connectors grouped by Port. The nested
 * subclasses add data for each kind of node: states and stages, actions, conditions, switches,
 * forks, joins and sub-processes. A builder creates statements, wires them by registering each
 * Connector on both statements, and can then call markAsReadOnly; the setters call
 * checkAndThrowReadOnlyError first, so later changes are checked against that flag. At run time,
 * next steps are looked up by port, port value or generated signal, and each statement type turns
 * an ActionResult into a ConnectorExecutionResult and can decorate it for the API.
 */
package com.calvodex.sdpod.v3api.workflow.flow;

import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.handlerimpl.WorkFlowInstanceHandler;
import com.calvodex.sdpod.v3api.rule.ActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.WFLogger;
import com.calvodex.sdpod.v3api.workflow.WorkFlowCacheObject;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.action.AbstractActionDetail;
import com.calvodex.sdpod.v3api.workflow.action.ActionDetail;
import com.calvodex.sdpod.v3api.workflow.action.ActionResult;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.sdpod.v3api.workflow.action.SDPActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.condition.WorkFlowCondition;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.rule.WorkFlowRuleList;
import com.calvodex.sdpod.v3api.workflow.signal.DefaultSignal;
import com.calvodex.sdpod.v3api.workflow.signal.Signal;
import com.calvodex.sdpod.v3api.workflow.signal.SignalCapsule;
import com.calvodex.sdpod.v3api.workflow.signal.SignalProcessor;
import com.calvodex.sdpod.v3api.workflow.signal.SignalSubscription;
import com.calvodex.sdpod.v3api.workflow.util.FlowBuilderUtil;
import com.calvodex.servicedesk.utils.SDFeatureEnum;
import com.calvodex.servicedesk.utils.SDSubEntityEnum;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unchecked")
public class WFStatement extends AbstractActionDetail<WFStatement> {
	/**
	 * Shared by the enums and nested classes below, including VOID_STATEMENT's dispatcher lookup.
	 */
	private static final WFLogger WF_LOGGER = WFLogger.getLogger(WFStatement.class.getSimpleName());
	// Class variables
	private ConcurrentHashMap<Port, List<Connector>> incomingConnectorsMap = new ConcurrentHashMap<>();
	/**
	 * Connectors leaving this statement, keyed by source port. One port may hold several
	 * connectors, mixing auto connectors with manual TransitionConnectors, and the lookups below
	 * filter on that difference.
	 */
	private ConcurrentHashMap<Port, List<Connector>> outgoingConnectorsMap = new ConcurrentHashMap<>();
	/**
	 * Boxed so that "never set" stays null; isCanStopAndContinueInSchedule reads null as false.
	 */
	private Boolean canStopAndContinueInSchedule;
	private STATEMENT_TYPES statementType;
	/**
	 * When left null, getPortalID falls back to the helpdesk id of the current thread, so an unset
	 * portal follows whichever portal is running.
	 */
	private Long portalID;
	private boolean hasFailureOption = false;
	private JSONObject awaitActionCompletion;
	private JSONObject awaitActionOverdue;
	private String helpText;
	/**
	 * Starts as an empty Optional rather than null, so callers can use Optional methods without a
	 * null check.
	 */
	private Optional<WorkFlowCondition> signalCondition = Optional.empty();
	private Long associatedForkId;

	/**
	 * Do not use this.
	 * Only to be used for adding extra connector to Void Statement.
	 * */
	private WFStatement(){
		statementType = STATEMENT_TYPES.VOID;
	}

	/**
	 * Placeholder that carries only an id. Its statement type stays null and it is flagged as
	 * partial data, to be filled in later.
	 */
	public WFStatement(Long id) {
		this.id = id;
		isPartialActionData = true;
	}
	
	/**
	 * Main constructor. The dispatcher class is resolved by name; if that lookup fails, the error
	 * is logged and the statement is still built with whatever dispatcher class the superclass
	 * left.
	 */
	public WFStatement(String module, STATEMENT_TYPES statementType) {
		this.module = module;
		this.actionType = WorkFlowConfig.ActionType.FLOW_STATEMENT;
		try {
			this.actionDispatcherClass = (Class<ActionDispatcher>) Class
					.forName("com.calvodex.sdpod.v3api.workflow.flow.StatementActionDispatcher");
		} catch (ClassNotFoundException e) {
			WF_LOGGER.logSevere("Exception occurred while configuring action dispatcher class details.", e);
		}
		this.statementType = statementType;
	}

	/**
	 * Statement kinds. Each constant gets its schedule stop/continue flag and an optional feature
	 * or sub-entity through its constructor. Its id, i18n key, action flag and bean are filled in
	 * by the static block from the statement-types table. Constants override the port lists and
	 * result hooks where their behaviour differs from the defaults at the bottom of the enum.
	 */
	public enum STATEMENT_TYPES {

		START(),

		END(),

		VOID(),

		STAGE(),

		/**
		 * A state node accepts twelve numbered ports, port1 to port12, on both the input and the
		 * output side, instead of the single default "input" and "output".
		 */
		STATE() {
			@Override
			public List<String> getValidOutputPortList() {
				return Arrays.asList("port1", "port2", "port3", "port4", "port5", "port6", "port7", "port8", "port9",
						"port10", "port11", "port12");
			}

			@Override
			public List<String> getValidInputPortList() {
				return Arrays.asList("port1", "port2", "port3", "port4", "port5", "port6", "port7", "port8", "port9",
						"port10", "port11", "port12");
			}
		},

		SWITCH(),

		/**
		 * An IF node branches on YES or NO; its input keeps the default "input" port.
		 */
		IF() {
			@Override
			public List<String> getValidOutputPortList() {
				return Arrays.asList(DEFAULT_PORTS.YES.name(), DEFAULT_PORTS.NO.name());
			}
		},

		WAIT_FOR(),

		/**
		 * The boolean constructor only turns on canStopAndContinueInSchedule; no feature or
		 * sub-entity is attached.
		 */
		FORK(true),

		/**
		 * A join uses SUCCESS and FAILURE as names for both its input and its output ports.
		 */
		JOIN() {
			@Override
			public List<String> getValidOutputPortList() {
				return Arrays.asList(DEFAULT_PORTS.SUCCESS.name(), DEFAULT_PORTS.FAILURE.name());
			}

			@Override
			public List<String> getValidInputPortList() {
				return Arrays.asList(DEFAULT_PORTS.SUCCESS.name(), DEFAULT_PORTS.FAILURE.name());
			}
		},

		FIELD_UPDATE(true),

		/**
		 * Besides the schedule flag, approvals record the APPROVAL_LEVEL sub-entity and branch on
		 * APPROVED or DENIED.
		 */
		APPROVAL(true, SDSubEntityEnum.APPROVAL_LEVEL) {
			@Override
			public List<String> getValidOutputPortList() {
				return Arrays.asList(DEFAULT_PORTS.APPROVED.name(), DEFAULT_PORTS.DENIED.name());
			}
		},

		NOTIFICATION(true, SDSubEntityEnum.CM_NOTIFICATION),

		/**
		 * Before the default mapping, a failed run that carries RETURN_OPERATION_RESULTS copies
		 * the message of the first failed operation into additionalInfo as error_message. For
		 * example, with [(a, ok), (b, failed "x"), (c, failed "y")] the key gets "x". A null list
		 * leaves additionalInfo unchanged.
		 */
		CUSTOM_FUNCTION(true) {
			public ConnectorExecutionResult constructConnectorExecutionResultAfterExecution(ActionResult statementActionResult,
					JSONObject additionalInfo, boolean isFlowWaitingOnCurrentStatement, boolean isInitialTrigger) {
				if(statementActionResult.isActionFailed && statementActionResult.additionalInfo != null && statementActionResult.additionalInfo.containsKey("RETURN_OPERATION_RESULTS")) {
					List<Pair<String, ActionResult>> returnOperationsList = (List<Pair<String, ActionResult>>) statementActionResult.additionalInfo.get("RETURN_OPERATION_RESULTS");
					Optional<Pair<String, ActionResult>> failedOperation = returnOperationsList != null ? returnOperationsList.stream().filter(pair -> pair.getRight().isActionFailed).findFirst() : Optional.empty();
					failedOperation.ifPresent(actionResultPair -> additionalInfo.put("error_message", actionResultPair.getRight().actionResultMessage));
				}
				// The superclass mapping then decides failed, in progress or completed, exactly as
				// for other types.
				return super.constructConnectorExecutionResultAfterExecution(statementActionResult, additionalInfo,isFlowWaitingOnCurrentStatement, isInitialTrigger);
			}

			@Override
			public List<String> getValidOutputPortList() {
				return Arrays.asList(DEFAULT_PORTS.SUCCESS.name(), DEFAULT_PORTS.FAILURE.name());
			}
		},

		WEBHOOK(true),

		/**
		 * Unlike the default, an SDP_ACTION can report the record it created, so the engine can
		 * wait on that record or link to it.
		 */
		SDP_ACTION(true) {
			@Override
			public ConnectorExecutionResult constructConnectorExecutionResultAfterExecution(ActionResult statementActionResult,
					JSONObject additionalInfo, boolean isFlowWaitingOnCurrentStatement, boolean isInitialTrigger) {
				// Failure wins over everything. After the initial trigger, a success always counts
				// as completed, whatever the waiting flag says.
				if (statementActionResult.isActionFailed) {
					return ConnectorExecutionResult.getFailedResult(additionalInfo);
				} else if(!isInitialTrigger){
					return ConnectorExecutionResult.getCompletedResult(additionalInfo);
				}
				// On the initial trigger with empty additional info and an empty result JSON there
				// is no created record to track, so only the waiting flag decides between in
				// progress and completed.
				if(statementActionResult.additionalInfo.isEmpty() && statementActionResult.actionResultJSON.isEmpty()) {
					return isFlowWaitingOnCurrentStatement ? ConnectorExecutionResult.getInProgressResult(additionalInfo) :
							ConnectorExecutionResult.getCompletedResult(additionalInfo);
				}
				// Otherwise the dispatcher must have put "apiResult" and "actionDetail" in
				// additionalInfo. The entity comes from the API request, the id from the output
				// bean and the portal from the action detail; together they locate the created
				// record.
				InternalAPICallDetail.InternalAPICallResult apiResult = (InternalAPICallDetail.InternalAPICallResult) statementActionResult.additionalInfo.get("apiResult");
				SDPActionDispatcher.SDPInvokeActionDetail actionDetail = (SDPActionDispatcher.SDPInvokeActionDetail) statementActionResult.additionalInfo.get("actionDetail");
				Entity entity = apiResult.getApiRequest().entity;
				Long entityId = ((EntityBeanObject) apiResult.getOutputData()).getId();
				Long portalId = actionDetail.getPortalData();
				// The re-execution marker is forwarded only when present and true.
				// transformConnectorExecutionResultForAPI later turns it into a message and
				// removes it.
				if (statementActionResult.additionalInfo.containsKey("is_reexecuted") && (boolean) statementActionResult.additionalInfo.get("is_reexecuted")) {
					additionalInfo.put("is_reexecuted", true);
				}
				// While the flow waits here, the result records the entity to wait for; otherwise
				// it reports the action completed for that entity.
				return isFlowWaitingOnCurrentStatement ? ConnectorExecutionResult.getWaitingForSDPActionCompletion(entityId, entity, portalId, additionalInfo) :
						ConnectorExecutionResult.getSDPActionCompletedResult(entityId, entity, portalId, additionalInfo);
			}

			// Adds entity_link and module_display_name for the associated record, and only runs
			// when additionalInfo has "module". entity_id and portal_id are read with getLong
			// before the try block, so if either is missing the JSONException goes to the caller
			// instead of being logged.
			@Override
			public void transformConnectorExecutionResultForAPI(JSONObject additionalInfo,
																FlowExecutionStatus executionStatus, Long targetStatementId, String module, Long entityId) {
				if(!additionalInfo.has("module")) {
					return;
				}
				String associatedModule = additionalInfo.getString("module");
				long associatedEntityId = additionalInfo.getLong("entity_id");
				long associatedEntityPortal = additionalInfo.getLong("portal_id");
				// Saves the current portal so that finally can restore it. The handler, module and
				// link lookups run under the portal of the associated record, which may differ
				// from the current one.
				Long currentPortalId = MDHThreadLocal.getHelpdesk();
				try {
					MDHThreadLocal.setHelpdeskId(associatedEntityPortal);
					APIContext.storeCurrentPortal(String.valueOf(associatedEntityPortal));
					WorkFlowInstanceHandler handler = (WorkFlowInstanceHandler) Entity.getByName(associatedModule).getHandlerInstance();
					SDModule moduleDetails = SDModuleUtil.getModuleDetails(associatedModule);
					String entityLink = null;
					// The link is built only for modules that are not custom sub-entities, or for
					// default modules. Otherwise null is put, which removes "entity_link" from an
					// org.json object.
					if(!CustomModuleConstants.CustomEntityType.SUB_ENTITY.equals(moduleDetails.getCustomEntityType()) || moduleDetails.isDefault()) {
						entityLink = handler.getLink(associatedEntityId);
					}
					additionalInfo.put("entity_link", entityLink);
					String associatedModuleDisplayValue = Entity.getByName(associatedModule).getDisplayValue();
					additionalInfo.put("module_display_name", associatedModuleDisplayValue);
					if(additionalInfo.has("is_reexecuted")) {
						// isNull is also true for a missing key, so the message then starts empty;
						// an existing message gets a newline before the localized text is
						// appended. For example, "Done" becomes "Done\n" followed by that text.
						String message = additionalInfo.isNull("message") ? "" : additionalInfo.getString("message") + "\n";
						message += FlowBuilderUtil.getI18NedMessage("uda.creation.msg", new Object[] {associatedModuleDisplayValue}, null);
						additionalInfo.put("message", message);
						// Removing the marker keeps it out of the client response and stops the
						// text being appended again on a later transform.
						additionalInfo.remove("is_reexecuted");
					}
				} catch(Exception e) {
					WF_LOGGER.logSevere("Error while trying to generate link for the associated entity. associatedEntityId:: "+associatedEntityId+" | associatedEntityPortal:: "+associatedEntityPortal+" | associatedModule:: "+associatedModule,e );
				} finally {
					// Runs even after an exception, so the thread-local helpdesk id and the
					// APIContext portal both return to the saved portal.
					MDHThreadLocal.setHelpdeskId(currentPortalId);
					APIContext.storeCurrentPortal(currentPortalId.toString());
				}
			}

			@Override
			public List<String> getValidOutputPortList() {
				return Arrays.asList(DEFAULT_PORTS.COMPLETED.name(), DEFAULT_PORTS.CREATED.name(), DEFAULT_PORTS.FAILURE.name(), DEFAULT_PORTS.OVERDUE.name(), "output");
			}
		},

		/**
		 * Timers also carry the TIMER_ACTION feature. For pending executions the transform adds
		 * the time the timer is due.
		 */
		TIMER(true, SDFeatureEnum.TIMER_ACTION) {
			@Override
			public void transformConnectorExecutionResultForAPI(JSONObject additionalInfo,
																FlowExecutionStatus executionStatus, Long targetStatementId, String module, Long entityId) {
				// Only a pending execution still has an upcoming scheduled time.
				if(!executionStatus.isPendingStatus()) {
					return;
				}
				try {
					// Picks the subscription whose producer is "scheduled_timer" and whose
					// subscriber data names this statement. optLong defaults to -1, so a
					// subscription without a statement_id never matches a real statement id.
					List<SignalSubscription> signalSubscriptions =  new ArrayList<>(SignalProcessor.findSubscriptions(module, entityId, false).values());
					Optional<SignalSubscription> timerSignalSubscription = signalSubscriptions.stream().filter(signalSubscription -> signalSubscription.getProducerEntityName().equals("scheduled_timer") && signalSubscription.getSubscriberData().optLong("statement_id", -1) == targetStatementId).findAny();
					if(timerSignalSubscription.isPresent()) {
						// The producer entity id of the timer subscription is its schedule id,
						// which gives the scheduled time; that time is converted to the client's
						// date-time form.
						Long timerScheduleId = timerSignalSubscription.get().getProducerEntityID();
						Long scheduledTime = FlowBuilderUtil.getTimerScheduledTimeUsingScheduleId(timerScheduleId);
						additionalInfo.put("schedule_time", SDPAPIUtil.getClientDateTimeObj(scheduledTime));
					}
				} catch (Exception e) {
					// A failure here only logs a warning, and the result goes out without
					// schedule_time.
					WF_LOGGER.logWarning("Unable to get scheduled time of in-progress timer action node. Target Statement ID :: "+targetStatementId+" | Exception: ", e);
				}
			}

			@Override
			public List<String> getValidOutputPortList() {
				// A timer leaves through ABORTED or ENDED instead of the default "output".
				return Arrays.asList(DEFAULT_PORTS.ABORTED.name(), DEFAULT_PORTS.ENDED.name());
			}

		},

		SUB_PROCESS(true)
		;

		/**
		 * Filled in by the static block from the statement-types table; stays null for any
		 * constant that table does not list.
		 */
		private Long id;
		/**
		 * Copied from the "is_action" column of the statement-types bean.
		 */
		private boolean isActionStatement = false;
		private boolean canStopAndContinueInSchedule = false;
		private String i18nKey;
		public SDFeatureEnum getFeatureInMCP() {
			return featureInMCP;
		}

		public SDSubEntityEnum getSubEntityInMCP() {
			return subEntityInMCP;
		}

		private SDFeatureEnum featureInMCP = null;
		private SDSubEntityEnum subEntityInMCP = null;
		private EntityBeanObject statmentTypeBean;
		/**
		 * Both attribute lists are filled lazily on first request and then reused.
		 */
		private ArrayList<FlowBuilderAttributes.FLOW_STATEMENT_ATTRIBUTES> allAttributes;
		private ArrayList<FlowBuilderAttributes.FLOW_STATEMENT_ATTRIBUTES> mandatoryAttributes;
		/**
		 * Maps statement-type id to constant, filled once in the static block.
		 */
		private static final Map<Long, STATEMENT_TYPES> ID_MAP;
		static{
			// Runs once, after all constants exist. Each name from the statement-types table is
			// resolved case-insensitively to its constant, which gets its id, display_key,
			// is_action and bean and is then indexed by id. An unmatched name gives null from
			// getValueForString, so the table and this enum must list the same names.
			Map<Long, STATEMENT_TYPES> tempMap = new ConcurrentHashMap<>();
			Map<String, EntityBeanObject> statementTypesArr = FlowBuilderUtil.getStatementTypes();
			for (String statusName : statementTypesArr.keySet()) {
				STATEMENT_TYPES statementType = getValueForString(statusName);
				EntityBeanObject statementTypeBean = statementTypesArr.get(statusName);
				statementType.id = statementTypeBean.getId();
				statementType.i18nKey = statementTypeBean.getString("display_key");
				statementType.isActionStatement = statementTypeBean.getBoolean("is_action");
				statementType.statmentTypeBean = statementTypeBean;
				tempMap.put(statementType.id,statementType);
			}
			// Wrapped as unmodifiable, so callers of getAllStatementTypes cannot change the id
			// index.
			ID_MAP = Collections.unmodifiableMap(tempMap);
		};

		/**
		 * With no arguments, canStopAndContinueInSchedule keeps its default false and no feature
		 * or sub-entity is set.
		 */
		STATEMENT_TYPES(){}

		STATEMENT_TYPES(boolean canStopAndContinueInSchedule){
			this.canStopAndContinueInSchedule = canStopAndContinueInSchedule;
		}

		STATEMENT_TYPES(boolean canStopAndContinueInSchedule, SDFeatureEnum featureInMCP){
			this.canStopAndContinueInSchedule = canStopAndContinueInSchedule;
			this.featureInMCP = featureInMCP;
		}

		STATEMENT_TYPES(boolean canStopAndContinueInSchedule, SDSubEntityEnum subEntityInMCP){
			this.canStopAndContinueInSchedule = canStopAndContinueInSchedule;
			this.subEntityInMCP = subEntityInMCP;
		}


		/**
		 * Upper-cases before lookup, so "wait_for" resolves to WAIT_FOR. Null input returns null,
		 * and an unknown name is logged as severe and also returns null.
		 */
		public static STATEMENT_TYPES getValueForString(String type) {
			try {
				return type == null ? null : valueOf(type.toUpperCase());
			} catch (Exception e) {
				WF_LOGGER.logSevere("Exception occurred while getting Statement Type.",e);
			}
			return null;
		}
		public boolean isCanStopAndContinueInSchedule() {
			return canStopAndContinueInSchedule;
		}

		public boolean isActionStatement() {
			return isActionStatement;
		}

		/**
		 * Uses the display_key loaded by the static block; a constant the table does not list has
		 * no key here.
		 */
		public String getDisplayName(){
			return FlowBuilderUtil.getI18NedMessage(this.i18nKey);
		}

		/**
		 * Default mapping: a failed action gives a failed result; otherwise the result is in
		 * progress while the flow waits on this statement, and completed if not. isInitialTrigger
		 * is ignored here but used by the SDP_ACTION override.
		 */
		public ConnectorExecutionResult constructConnectorExecutionResultAfterExecution(ActionResult statementActionResult,
				JSONObject additionalInfo, boolean isFlowWaitingOnCurrentStatement, boolean isInitialTrigger) {
			if (statementActionResult.isActionFailed) {
				return ConnectorExecutionResult.getFailedResult(additionalInfo);
			} else if (isFlowWaitingOnCurrentStatement) {
				return ConnectorExecutionResult.getInProgressResult(additionalInfo);
			} else {
				return ConnectorExecutionResult.getCompletedResult(additionalInfo);
			}
		}


		/**
		 * This method is to transform additionalInfo of connector execution result, if needed, for the client.
		 *
		 * @param additionalInfo : ConnectorExecution Result additionalInfo
		 * @param executionStatus : Connector ExecutionStatus
		 * @param targetStatementId : id of the statement where the action has been performed
		 * @param module : module to which associated with action
		 * @param entityId : entity to which associated with action
		 * */
		public void transformConnectorExecutionResultForAPI(JSONObject additionalInfo,
				FlowExecutionStatus executionStatus, Long targetStatementId, String module, Long entityId) {}

		/**
		 * This method returns a list of valid Output Port values for a particular Statement Type
		 * */
		public List<String> getValidOutputPortList() {
			// Types without an override leave through a single port named "output".
			return Arrays.asList("output");
		}

		/**
		 * This method returns a list of valid Input Port values for a particular Statement Type
		 * */
		public List<String> getValidInputPortList() {
			// Types without an override are entered through a single port named "input".
			return Arrays.asList("input");
		}

		/**
		 * Looks up the lower-cased constant name in ALL_STATEMENT_ATTR_JSON and maps each key to
		 * an attribute constant. If there is no entry, the field stays null, null is returned, and
		 * the lookup is repeated on the next call.
		 */
		public List<FlowBuilderAttributes.FLOW_STATEMENT_ATTRIBUTES> getAllAttributes(){
			if(allAttributes == null){
				JSONObject attrObj = null;
				if(FlowBuilderUtil.ALL_STATEMENT_ATTR_JSON.optJSONObject(name().toLowerCase()) != null){
					attrObj = FlowBuilderUtil.ALL_STATEMENT_ATTR_JSON.getJSONObject(name().toLowerCase());
					allAttributes
							= new ArrayList<>(attrObj.keySet().stream().map(attr -> FlowBuilderAttributes.FLOW_STATEMENT_ATTRIBUTES.getValueForString(attr)).collect(Collectors.toList()));
				}

			}
			return allAttributes;
		}

		/**
		 * Keeps attribute names whose settings object has the given key set to true; optBoolean
		 * treats a missing key as false. For example, {"name":{"is_mandatory":true},"desc":{}}
		 * with key "is_mandatory" gives ["name"]. Unlike getAllAttributes, getJSONObject throws
		 * when the type has no entry at all.
		 */
		private List<String> getAttributesBasedOnKey(String key){
			List<String> attrList = new ArrayList<>();
			JSONObject attrObj = FlowBuilderUtil.ALL_STATEMENT_ATTR_JSON.getJSONObject(name().toLowerCase());
			for(String attr : attrObj.keySet()){
				if(attrObj.getJSONObject(attr).optBoolean(key)){
					attrList.add(attr);
				}
			}
			return attrList;
		}
		/**
		 * Not cached, so any key can be asked for; the JSON is scanned again on each call.
		 */
		public List<FlowBuilderAttributes.FLOW_STATEMENT_ATTRIBUTES> getAttributesListBasedOnKey(String key){
			ArrayList<FlowBuilderAttributes.FLOW_STATEMENT_ATTRIBUTES> attrList
					= new ArrayList<>(getAttributesBasedOnKey(key).stream().map(attr -> FlowBuilderAttributes.FLOW_STATEMENT_ATTRIBUTES.getValueForString(attr)).collect(Collectors.toList()));
			return attrList;
		}
		/**
		 * Cached on the first call, which must happen after ALL_STATEMENT_ATTR_JSON has an entry
		 * for this type.
		 */
		public List<FlowBuilderAttributes.FLOW_STATEMENT_ATTRIBUTES> getMandatoryAttributes(){
			if(mandatoryAttributes == null){
				mandatoryAttributes
						= new ArrayList<>(getAttributesBasedOnKey("is_mandatory").stream().map(attr -> FlowBuilderAttributes.FLOW_STATEMENT_ATTRIBUTES.getValueForString(attr)).collect(Collectors.toList()));
			}
			return mandatoryAttributes;
		}

		/**
		 * Returns the unmodifiable id index built in the static block.
		 */
		public static Map<Long, STATEMENT_TYPES> getAllStatementTypes() {
			return ID_MAP;
		}
	}

	/**
	 * A port is a (type, value) pair on a statement. Its cached JSON form is {"type", "value"},
	 * and the two static factories rebuild ports from a signal or from that JSON.
	 */
	public interface Port extends WorkFlowCacheObject {
		Object getPortType();

		Object getPortValue();

		@Override
		default JSONObject toJSONObject() {
			return new JSONObject().put("type", getPortType()).put("value", getPortValue());
		}

		/**
		 * Tries to parse the signal's text as a JSON object; if that works, the result is a CUSTOM
		 * port carrying that JSON. Otherwise the text is matched against DEFAULT_PORTS names, so a
		 * signal printing "COMPLETED" gives DEFAULT_PORTS.COMPLETED, and an unknown name gives
		 * null. A null signal also gives null.
		 */
		static Port constructPort(Signal signal) {
			// Check if Generated Signal is an Input or Output Signal
			if(signal != null) {
				try {
					JSONObject portJSON = new JSONObject(signal.toString());
					return new CustomValuePort(DEFAULT_PORTS.CUSTOM, portJSON);
				} catch(JSONException je) {
					DEFAULT_PORTS defaultPort = DEFAULT_PORTS.getValueForString(signal.toString());
					return defaultPort;
				}
			}
			return null;
		}

		/**
		 * Reads "type", maps it to a DEFAULT_PORTS constant and lets that constant build the port.
		 * Most constants return themselves; COMPLETED and FIELD build value-carrying ports. A
		 * missing, null or unknown type gives null.
		 */
		static Port constructPort(JSONObject portJSON) {
			if(portJSON == null ||  portJSON.isNull("type")) return null;
			DEFAULT_PORTS portType = DEFAULT_PORTS.getValueForString(portJSON.getString("type"));
			if(portType != null) return portType.constructPort(portJSON);
			return null;
		}

		/**
		 * Compares values through toString. So a Long 5 matches a port whose value string is "5",
		 * and DEFAULT_PORTS.OUTPUT or the string "OUTPUT" matches the OUTPUT constant, whose value
		 * is itself and prints its name. Two null values count as equal.
		 */
		default boolean comparePortValue(Object portValueToCompare) {
			Object portValue = this.getPortValue();
			return (portValueToCompare == null && portValue == null) || portValueToCompare.toString().equals(portValue.toString());
		}

	}

	/**
	 * Constants that act as ports whose type and value are both the constant itself. Each carries
	 * an i18n key for its label; several keys are empty.
	 */
	public enum DEFAULT_PORTS implements Port {
		INPUT("workflow.input"),
		OUTPUT("workflow.output"),
		SUCCESS("sdp.common.success"),
		FAILURE("sdp.discovery.sccm.failure"),
		YES("sdp.admin.settings.yes"),
		NO("sdp.admin.settings.no"),
		DEFAULT("common.default"),
		INITIATE("") ,
		STOP(""),
		TRIGGERED(""),
		APPROVED("sdp.common.status.approved"),
		DENIED("sdp.common.approval.status.denied"),
		COMPLETED("sdp.admin.statusDef.complete") {
			// Builds a value-carrying COMPLETED port from the "value" field. That field must
			// contain JSON object text, or the JSONObject constructor throws; the stored value is
			// that object serialized again.
			public Port constructPort(JSONObject portJSON) {
				return new CustomValuePort(this, new JSONObject(portJSON.optString("value")));
			}
		},
		OVERDUE("sdp.requests.overdue"),
		ENDED("common.ended"),
		ABORTED("common.aborted"),
		CREATED("sdp.admin.brule.whentoexec.created"),
		UPDATED("sdp.admin.brule.whentoexec.edited"),
		DELETED("sdp.itil.propview.deleted"),
		FIELD("") {
			// Builds a FieldPort, which needs "field" and "entity" in the JSON.
			public Port constructPort(JSONObject portJSON) {
				return new FieldPort(portJSON);
			}
		},
		CUSTOM("");

		/**
		 * Enum constants are single shared instances, so a change made through the setter applies
		 * to every user in the JVM.
		 */
		private String i18KeyForPortValue = "";

		DEFAULT_PORTS(String i18nKey) {
			this.i18KeyForPortValue = i18nKey;
		}

		@Override
		public Object getPortType() {
			return this;
		}

		@Override
		public Object getPortValue() {
			return this;
		}

		/**
		 * Printing the name is what the JSON form, Connector.toJSONObject and comparePortValue all
		 * rely on.
		 */
		public String toString() {
			return this.name();
		}

		/**
		 * A null type throws inside toUpperCase and an unknown name throws inside valueOf; both
		 * are caught, so the caller just gets null.
		 */
		public static DEFAULT_PORTS getValueForString(String type) {
			try {
				return valueOf(type.toUpperCase());
			} catch (Exception e) {
				// Unknown or null port type
			}
			return null;
		}

		/**
		 * By default the JSON is ignored and the shared constant itself is the port.
		 */
		public Port constructPort(JSONObject portJSON) {
			return this;
		}

		/**
		 * Enum constants cannot be changed, so the flag is ignored and they always report
		 * read-only.
		 */
		public Port markAsReadOnly(boolean readOnly) {
			return this;
		}

		public boolean isReadOnly() {
			return true;
		}

		public String getI18KeyForPortValue() {
			return i18KeyForPortValue;
		}

		public void setI18KeyForPortValue(String i18KeyForPortValue) {
			this.i18KeyForPortValue = i18KeyForPortValue;
		}
	}

	/**
	 * A port identified by a DEFAULT_PORTS type plus the string form of a value. equals and
	 * hashCode use that pair, so new CustomValuePort(CUSTOM, 7) and new CustomValuePort(CUSTOM,
	 * "7") find the same map entry.
	 */
	public static class CustomValuePort implements Port {
		private Pair<DEFAULT_PORTS, String> portTypeValuePair;
		public CustomValuePort(DEFAULT_PORTS portType, Object portValue) {
			// The value is stored as its toString, which is what makes a number and its text form
			// compare equal.
			this.portTypeValuePair = Pair.of(portType, portValue.toString());
		}

		public Pair<DEFAULT_PORTS, String> getPortTypeValuePair() {
			return portTypeValuePair;
		}

		/**
		 * Only another CustomValuePort with an equal pair matches; a DEFAULT_PORTS constant is
		 * never equal to one, even one with the same type.
		 */
		public boolean equals(Object port) {
			if(port instanceof CustomValuePort) {
				return portTypeValuePair.equals(((CustomValuePort)port).portTypeValuePair);
			}
			return false;
		}

		public String toString() {
			return "Type : "+portTypeValuePair.getLeft()+". Port value : "+portTypeValuePair.getValue()+".";
		}

		@Override
		public Object getPortType() {
			// Returns the DEFAULT_PORTS constant, so the JSON form writes its name as "type".
			return portTypeValuePair.getLeft();
		}

		@Override
		public Object getPortValue() {
			return portTypeValuePair.getValue();
		}

		public int hashCode() {
			return portTypeValuePair.hashCode();
		}

		/**
		 * CustomValue Port is Always ReadOnly
		 * */
		@Override
		public CustomValuePort markAsReadOnly(boolean readonly) {
			return this;
		}

		/**
		 * CustomValue Port is Always ReadOnly
		 * */
		@Override
		public boolean isReadOnly() {
			return true;
		}


	}

	/**
	 * A FIELD-typed port that also records which entity field its value belongs to, used for
	 * sub-state values. Equality and hashing cover both the field and the type/value pair.
	 */
	public static class FieldPort extends CustomValuePort {
		protected Pair<Field, Pair<DEFAULT_PORTS, String>> portData;
		/**
		 * The value is turned into a string by the superclass, and that pair is reused inside
		 * portData.
		 */
		public FieldPort(Field portField, Object portValue) {
			super(DEFAULT_PORTS.FIELD, portValue);
			this.portData = Pair.of(portField, this.getPortTypeValuePair());
		}

		/**
		 * Requires "field" and "entity" (getString throws otherwise); a missing "value" becomes an
		 * empty string. The field is resolved through the entity's field registry.
		 */
		public FieldPort(JSONObject portJSON) {
			super(DEFAULT_PORTS.FIELD, portJSON.optString("value"));
			String fieldName = portJSON.getString("field");
			String entityName = portJSON.getString("entity");
			portData = Pair.of(EntityFields.getFieldByName(Entity.getByName(entityName), fieldName), this.getPortTypeValuePair());
		}

		public Field getPortField() {
			return portData.getLeft();
		}

		/**
		 * Requires another FieldPort with the same field and the same type/value pair.
		 */
		public boolean equals(Object port) {
			if(port instanceof FieldPort) {
				return portData.equals(((FieldPort)port).portData);
			}
			return false;
		}

		/**
		 * Adds the field and entity names to type and value. This is the shape that
		 * constructPort(JSONObject) reads back through DEFAULT_PORTS.FIELD.
		 */
		@Override
		public JSONObject toJSONObject() {
			JSONObject retJSON = super.toJSONObject();
			if(this.portData != null) {
				retJSON.put("field", this.portData.getLeft().getName()).put("entity", this.portData.getLeft().getEntity().getName());
			}

			return retJSON;
		}

		public String toString() {
			return "Field : "+portData.getLeft().getName()+". Port value : "+this.getPortTypeValuePair().getValue()+".";
		}

		public int hashCode() {
			return portData.hashCode();
		}

		/**
		 * Treats the port value as the id of a record in the field's referenced entity, loads that
		 * record's partial data through its handler and reads the reference field, or "name" when
		 * there is none. For example, value "42" with no reference field gives the name of record
		 * 42. A non-numeric value or a failed lookup is logged and gives null.
		 */
		public String getFieldDisplayName() {
			try {
				Field field = portData.getLeft();
				long entityId = Long.parseLong(getPortTypeValuePair().getRight());
				DefaultEntityHandler handler = ((DefaultEntityHandler)field.getRefEntity().getHandlerInstance());
				String primaryField = field.getReferenceField() != null ? field.getReferenceField() : "name";
				return handler.getPartialData(entityId).getString(primaryField);
			} catch (Exception e) {
				WF_LOGGER.logSevere("Exception while trying to fetch field value display-name for FieldPort :: "+this+" :: \n", e);
			}
			return null;
		}
	}

	/**
	 * A directed edge from a source statement and port to a target statement and port. isAuto
	 * separates plain edges, which getDirectAutoConnectorForPort can return, from manual
	 * transitions, which hasTransitionConnectorsForPort looks for.
	 */
	public static class Connector extends AbstractActionDetail<Connector> {
		private WFStatement sourceStatement;
		private WFStatement targetStatement;
		private Port sourcePort;
		private Port targetPort;
		protected boolean isAuto = true;
		private String pathId;


		/**
		 * Only records the endpoints; the caller must also register the connector in both
		 * statements' maps with the add methods.
		 */
		public Connector(Long id, WFStatement sourceStatement, WFStatement targetStatement, Port sourcePort,
				Port targetPort) {
			super();
			this.id = id;
			this.sourceStatement = sourceStatement;
			this.targetStatement = targetStatement;
			this.sourcePort = sourcePort;
			this.targetPort = targetPort;
		}

		/**
		 * Placeholder that carries only an id and is flagged as partial data.
		 */
		public Connector(Long id) {
			this.id = id;
			isPartialActionData = true;
		}

		/**
		 * Only the parts that are set are appended, so a partial connector prints just its id.
		 */
		public String toString() {
			StringBuilder str = new StringBuilder("[ID : ").append(id);
			if (sourceStatement != null) str.append(" Source : ").append(sourceStatement);
			if (targetStatement != null) str.append(" Target : ").append(targetStatement);
			if (sourcePort != null) str.append(" Source Port : ").append(sourcePort);
			if (targetPort != null) str.append(" Target Port : ").append(targetPort);
			return str.append("]").toString();
		}

		public WFStatement getSourceStatement() {
			return sourceStatement;
		}

		public Port getSourcePort() {
			return sourcePort;
		}

		public WFStatement getTargetStatement() {
			return targetStatement;
		}

		public Port getTargetPort() {
			return targetPort;
		}

		public boolean isAuto() {
			return isAuto;
		}

		public Connector setSourceStatement(WFStatement sourceStatement) {
			checkAndThrowReadOnlyError();
			this.sourceStatement = sourceStatement;
			return this;
		}

		public Connector setTargetStatement(WFStatement targetStatement) {
			checkAndThrowReadOnlyError();
			this.targetStatement = targetStatement;
			return this;
		}

		public Connector setSourcePort(Port sourcePort) {
			checkAndThrowReadOnlyError();
			this.sourcePort = sourcePort;
			return this;
		}

		public Connector setTargetPort(Port targetPort) {
			checkAndThrowReadOnlyError();
			this.targetPort = targetPort;
			return this;
		}

		public Connector setAuto(boolean auto) {
			checkAndThrowReadOnlyError();
			isAuto = auto;
			return this;
		}

		public String getPathId() {
			return pathId;
		}

		public Connector setPathId(String pathId) {
			checkAndThrowReadOnlyError();
			this.pathId = pathId;
			return this;
		}

		/**
		 * Sets the flag and pushes it down to both ports and both statements. A statement is only
		 * touched when its flag differs, which also avoids repeated work when many connectors
		 * share one statement. All four endpoints must be set.
		 */
		public Connector markAsReadOnly(boolean readonly) {
			this.readOnly = readonly;
			this.sourcePort.markAsReadOnly(readonly);
			this.targetPort.markAsReadOnly(readonly);
			if(sourceStatement.isReadOnly() != readonly) {
				sourceStatement.markAsReadOnly(readonly);
			}
			if(targetStatement.isReadOnly() != readonly) {
				targetStatement.markAsReadOnly(readonly);
			}
			return this;
		}

		/**
		 * Writes statements as TYPE_id and ports as type_value. An IF statement with id 12 and its
		 * YES port give "IF_12" and "YES_YES", because an enum port prints its name as both type
		 * and value.
		 */
		public JSONObject toJSONObject() {
			JSONObject retJSON = new JSONObject();
			if(sourceStatement != null) retJSON.put("source_statement", sourceStatement.statementType+"_"+sourceStatement.id);
			if(targetStatement != null) retJSON.put("target_statement", targetStatement.statementType+"_"+targetStatement.id);
			if(sourcePort != null) retJSON.put("source_port", sourcePort.getPortType()+"_"+sourcePort.getPortValue());
			if(targetPort != null) retJSON.put("target_port", targetPort.getPortType()+"_"+targetPort.getPortValue());
			retJSON.put("isAuto", this.isAuto);
			return retJSON;
		}

		/**
		 * Checks if two Objects are same
		 *
		 * @param connector connector to compare with
		 * @return Returns true if ids are same
		 */
		public boolean equals(Connector connector) {
			return connector != null && connector.getId().equals(this.getId());
		}
	}

	/**
	 * A manual connector (isAuto is false) with optional checks before it runs, rules and fields
	 * while it runs, and rules after it runs. Each stage has a has*Config flag that its setters
	 * keep updated.
	 */
	public static class TransitionConnector extends Connector {
		private boolean hasBeforeConfig = false;
		private boolean hasDuringConfig = false;
		private boolean hasAfterConfig = false;
		/**
		 * Further source statement/port pairs that share this one transition; stays null until
		 * addCommonSource is first called.
		 */
		private List<Pair<WFStatement, Port>> commonlyConnectedSourceStatements;
		private Optional<WorkFlowCondition> beforeCondition = Optional.empty();
		private Optional<WorkFlowCondition> beforeRoleCondition = Optional.empty();
		private Optional<WorkFlowRuleList.WorkFlowRuleListDetail> duringRules = Optional.empty();
		private Optional<WorkFlowRuleList.WorkFlowRuleListDetail> afterRules = Optional.empty();
		private Optional<List<String>> mandatoryFields = Optional.empty();
		private Optional<List<String>> optionalFields = Optional.empty();
		private Optional<String> helpText = Optional.empty();
		private Long transitionID;
		private String transitionName;

		/**
		 * Forces isAuto to false whatever the superclass default is.
		 */
		public TransitionConnector(Long connectorID, Long transitionID, WFStatement sourceStatement, WFStatement targetStatement, Port sourcePort, Port targetPort) {
			super(connectorID, sourceStatement, targetStatement, sourcePort, targetPort);
			this.transitionID = transitionID;
			this.isAuto = false;
		}

		@Override
		public String toString() {
			String str = super.toString();
			// Removes the brackets from the base text and wraps it with the transition id and
			// name.
			return "[Transition Id : "+transitionID+". Name : "+transitionName+str.substring(1, str.length()-1)+"]";
		}

		/**
		 * Creates a copy of the given transition connector
		 * @param other : transition connector to copy
		 * */
		public TransitionConnector(TransitionConnector other) {
			// Copies references, not contents: the conditions, rules, field lists and
			// common-source list are shared with the original, and the read-only flag is copied
			// too.
			super(other.getId(), other.getSourceStatement(), other.getTargetStatement(),other.getSourcePort(), other.getTargetPort());
			this.transitionID = other.transitionID;
			this.transitionName = other.transitionName;
			this.isAuto = false;
			this.name = other.name;
			this.hasBeforeConfig = other.hasBeforeConfig;
			this.hasAfterConfig = other.hasAfterConfig;
			this.hasDuringConfig = other.hasDuringConfig;
			this.beforeRoleCondition = other.beforeRoleCondition;
			this.beforeCondition = other.beforeCondition;
			this.duringRules = other.duringRules;
			this.afterRules = other.afterRules;
			this.helpText = other.helpText;
			this.isPreDBAction = other.isPreDBAction;
			this.isPartialActionData = other.isPartialActionData;
			this.readOnly = other.readOnly;
			this.actionDispatcherClass = other.actionDispatcherClass;
			this.actionType = other.actionType;
			this.actionEntityName = other.actionEntityName;
			this.actionFactoryClass = other.actionFactoryClass;
			this.mandatoryFields = other.mandatoryFields;
			this.optionalFields = other.optionalFields;
			this.commonlyConnectedSourceStatements = other.commonlyConnectedSourceStatements;
		}

		/**
		 * Creates the list on first use.
		 */
		public TransitionConnector addCommonSource(WFStatement sourceStmt, Port sourcePort) {
			checkAndThrowReadOnlyError();
			if(commonlyConnectedSourceStatements == null) {
				commonlyConnectedSourceStatements = new ArrayList<>();
			}
			commonlyConnectedSourceStatements.add(Pair.of(sourceStmt, sourcePort));
			return this;
		}

		public List<Pair<WFStatement, Port>> getCommonSources() {
			return commonlyConnectedSourceStatements;
		}

		public Optional<String> getHelpText() {
			return helpText;
		}

		public String getTransitionName() {
			return transitionName;
		}

		public TransitionConnector setTransitionName(String transitionName) {
			checkAndThrowReadOnlyError();
			this.transitionName = transitionName;
			return this;
		}

		public Optional<List<String>> getMandatoryFields() {
			// Once read-only, callers get an unmodifiable view, so a frozen connector's field list
			// cannot be changed through this getter.
			if(mandatoryFields.isPresent() && this.isReadOnly()) return Optional.of(Collections.unmodifiableList(mandatoryFields.get()));
			return mandatoryFields;
		}

		public Optional<List<String>> getOptionalFields() {
			if(optionalFields.isPresent() && this.isReadOnly()) return Optional.of(Collections.unmodifiableList(optionalFields.get()));
			return optionalFields;
		}

		public boolean hasBeforeConfig() {
			return hasBeforeConfig;
		}

		public TransitionConnector setHasBeforeConfig(boolean hasBeforeConditions) {
			checkAndThrowReadOnlyError();
			this.hasBeforeConfig = hasBeforeConditions;
			return this;
		}

		public boolean hasDuringConfig() {
			return hasDuringConfig;
		}

		public TransitionConnector setHasDuringConfig(boolean hasDuringConfig) {
			checkAndThrowReadOnlyError();
			this.hasDuringConfig = hasDuringConfig;
			return this;
		}

		public boolean hasAfterConfig() {
			return hasAfterConfig;
		}

		public TransitionConnector setHasAfterConfig(boolean hasAfterConfig) {
			checkAndThrowReadOnlyError();
			this.hasAfterConfig = hasAfterConfig;
			return this;
		}


		public TransitionConnector setHelpText(String helpText) {
			checkAndThrowReadOnlyError();
			// Null and empty strings both become an empty Optional.
			this.helpText = (helpText != null && !helpText.isEmpty()) ? Optional.of(helpText) : Optional.empty();
			return this;
		}

		public TransitionConnector setHelpText(Optional<String> helpText) {
			checkAndThrowReadOnlyError();
			this.helpText = helpText;
			return this;
		}

		public Long getTransitionID() {
			return transitionID;
		}

		public TransitionConnector setTransitionID(Long transitionID) {
			checkAndThrowReadOnlyError();
			this.transitionID = transitionID;
			return this;
		}

		public Optional<WorkFlowCondition> getBeforeCondition() {
			return beforeCondition;
		}

		public Optional<WorkFlowCondition> getBeforeRoleCondition() {
			return beforeRoleCondition;
		}

		/**
		 * The before flag is only ever raised here, never lowered: it stays true if an empty
		 * condition is set after a present one.
		 */
		public TransitionConnector setBeforeCondition(Optional<WorkFlowCondition> beforeCondition) {
			checkAndThrowReadOnlyError();
			this.hasBeforeConfig = this.hasBeforeConfig || beforeCondition.isPresent();
			this.beforeCondition = beforeCondition;
			return this;
		}

		public TransitionConnector setBeforeRoleCondition(Optional<WorkFlowCondition> beforeRoleCondition) {
			checkAndThrowReadOnlyError();
			this.hasBeforeConfig = this.hasBeforeConfig || beforeRoleCondition.isPresent();
			this.beforeRoleCondition = beforeRoleCondition;
			return this;
		}

		/**
		 * The during flag is overwritten, not combined. setDuringRules, setMandatoryFields and
		 * setOptionalFields all write it, so the last call wins; for example, rules set and then
		 * setOptionalFields(empty) leaves it false.
		 */
		public TransitionConnector setDuringRules(Optional<WorkFlowRuleList.WorkFlowRuleListDetail> duringRules) {
			checkAndThrowReadOnlyError();
			this.hasDuringConfig = duringRules.isPresent();
			this.duringRules = duringRules;
			return this;
		}

		public TransitionConnector setMandatoryFields(Optional<List<String>> mandatoryFields) {
			checkAndThrowReadOnlyError();
			this.hasDuringConfig = mandatoryFields.isPresent();
			this.mandatoryFields = mandatoryFields;
			return this;
		}

		/**
		 * When a mandatory list is present the field is appended to it in place; on an empty
		 * Optional the call turns hasDuringConfig on.
		 */
		public TransitionConnector addMandatoryFields(String field) {
			checkAndThrowReadOnlyError();
			List<String> fieldsList = null;
			if(this.mandatoryFields.isPresent()) {
				fieldsList = this.mandatoryFields.get();
			} else {
				this.hasDuringConfig = true;
				fieldsList = new ArrayList<>();
			}
			fieldsList.add(field);
			return this;
		}

		/**
		 * Same pattern as addMandatoryFields, for the optional-field list.
		 */
		public TransitionConnector addOptionalFields(String field) {
			checkAndThrowReadOnlyError();
			List<String> fieldsList = null;
			if(this.optionalFields.isPresent()) {
				fieldsList = this.optionalFields.get();
			} else {
				this.hasDuringConfig = true;
				fieldsList = new ArrayList<>();
			}
			fieldsList.add(field);
			return this;
		}

		public TransitionConnector setOptionalFields(Optional<List<String>> optionalFields) {
			checkAndThrowReadOnlyError();
			this.hasDuringConfig = optionalFields.isPresent();
			this.optionalFields = optionalFields;
			return this;
		}

		public Optional<WorkFlowRuleList.WorkFlowRuleListDetail> getDuringRules() {
			return duringRules;
		}

		public Optional<WorkFlowRuleList.WorkFlowRuleListDetail> getAfterRules() {
			return afterRules;
		}

		/**
		 * The after flag follows whether rules are present.
		 */
		public TransitionConnector setAfterRules(Optional<WorkFlowRuleList.WorkFlowRuleListDetail> afterRules) {
			checkAndThrowReadOnlyError();
			this.hasAfterConfig = afterRules.isPresent();
			this.afterRules = afterRules;
			return this;
		}

		/**
		 * Freezes the connector and any present conditions and rule lists. Unlike
		 * Connector.markAsReadOnly, it does not touch the ports or the statements.
		 */
		public TransitionConnector markAsReadOnly(boolean readOnly) {
			this.readOnly = readOnly;
			this.beforeCondition.ifPresent(workFlowCondition -> workFlowCondition.markAsReadOnly(readOnly));
			this.beforeRoleCondition.ifPresent(workFlowCondition -> workFlowCondition.markAsReadOnly(readOnly));
			this.duringRules.ifPresent(rules -> rules.markAsReadOnly(readOnly));
			this.afterRules.ifPresent(rules -> rules.markAsReadOnly(readOnly));
			return this;
		}
	}

	/**
	 * Edges created in code rather than configured. Every one has id -2, the same as
	 * VOID_STATEMENT.getId(), so equals(Connector) treats any two as equal. The default source is
	 * VOID_STATEMENT on OUTPUT, and the default target port is INPUT.
	 */
	public static class VirtualConnector extends Connector {
		public VirtualConnector(WFStatement targetStatement, Port targetPort) {
			super(-2L, VOID_STATEMENT, targetStatement, DEFAULT_PORTS.OUTPUT, targetPort);
		}

		public VirtualConnector(WFStatement targetStatement) {
			super(-2L, VOID_STATEMENT, targetStatement, DEFAULT_PORTS.OUTPUT, DEFAULT_PORTS.INPUT);
		}

		public VirtualConnector(WFStatement sourceStatement, WFStatement targetStatement) {
			super(-2L, sourceStatement, targetStatement, DEFAULT_PORTS.OUTPUT, DEFAULT_PORTS.INPUT);
		}

		public VirtualConnector(WFStatement sourceStatement, Port sourcePort, WFStatement targetStatement, Port targetPort) {
			super(-2L, sourceStatement, targetStatement, sourcePort, targetPort);
		}
	}

	/**
	 * A cloned transition that also remembers a substitute source statement; a null source gives
	 * an empty Optional.
	 */
	public static class VirtualTransition extends TransitionConnector {
		private final WFStatement virtualSourceStatement;

		public VirtualTransition(TransitionConnector connectorToClone, WFStatement virtualSourceStatement) {
			super(connectorToClone);
			this.virtualSourceStatement = virtualSourceStatement;
		}

		public Optional<WFStatement> getVirtualSourceStatement() {
			return Optional.ofNullable(virtualSourceStatement);
		}
	}

	/**
	 * Sets only this statement's flag; its connectors and their ports are left as they are.
	 */
	public WFStatement markAsReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
		return this;
	}

	public boolean hasFailureOption() {
		return hasFailureOption;
	}

	public WFStatement setHasFailureOption(boolean hasFailureOption) {
		checkAndThrowReadOnlyError();
		this.hasFailureOption = hasFailureOption;
		return this;
	}

	public String getHelpText() {
		return helpText;
	}

	/**
	 * Unlike the other setters, this one does not check the read-only flag.
	 */
	public void setHelpText(String helpText) {
		this.helpText = helpText;
	}

	/**
	 * When read-only, wraps the map as unmodifiable, but the connector lists inside can still be
	 * changed.
	 */
	protected Map<Port, List<Connector>> getOutgoingConnectorsMap() {
		return this.readOnly ? Collections.unmodifiableMap(this.outgoingConnectorsMap) : this.outgoingConnectorsMap;
	}

	public boolean isCanStopAndContinueInSchedule() {
		return canStopAndContinueInSchedule != null ? canStopAndContinueInSchedule : false;
	}

	public WFStatement setCanStopAndContinueInSchedule(boolean canStopAndContinueInSchedule) {
		checkAndThrowReadOnlyError();
		this.canStopAndContinueInSchedule = canStopAndContinueInSchedule;
		return this;
	}

	public Long getPortalID() {
		// An explicit portal wins; otherwise the helpdesk of the current thread is used.
		return portalID != null ? portalID : MDHThreadLocal.getHelpdesk();
	}

	public WFStatement setPortalID(Long portalID) {
		checkAndThrowReadOnlyError();
		this.portalID = portalID;
		return this;
	}

	/**
	 * True when any connector on the port is not auto, that is, a manual transition. A null port
	 * or a port with no connectors gives false.
	 */
	public boolean hasTransitionConnectorsForPort(Port port) {
		if(port != null && outgoingConnectorsMap.containsKey(port)) {
			return outgoingConnectorsMap.get(port).stream().anyMatch(connector -> !connector.isAuto);
		}
		return false;
	}

	/**
	 * Always files the connector under INPUT, whatever port it targets. getOrDefault plus put
	 * creates the list the first time.
	 */
	public void addIncomingConnector(Connector connector) {
		checkAndThrowReadOnlyError();
		List<Connector> connectorsList = incomingConnectorsMap.getOrDefault(DEFAULT_PORTS.INPUT, new ArrayList<>());
		connectorsList.add(connector);
		incomingConnectorsMap.put(DEFAULT_PORTS.INPUT, connectorsList);
	}

	public void addIncomingPortAndConnector(Port port, Connector connector) {
		checkAndThrowReadOnlyError();
		List<Connector> connectorsList = incomingConnectorsMap.getOrDefault(port, new ArrayList<>());
		connectorsList.add(connector);
		incomingConnectorsMap.put(port, connectorsList);
	}

	public WFStatement addOutgoingPortAndConnector(Port port, Connector connector) {
		checkAndThrowReadOnlyError();
		List<Connector> connectors = outgoingConnectorsMap.getOrDefault(port, new ArrayList<>());
		connectors.add(connector);
		outgoingConnectorsMap.put(port, connectors);
		return this;
	}

	/**
	 * Returns the first connector on the FAILURE port, or empty when that port has none.
	 */
	public Optional<Connector> getOutputFailurePortConnector() {
		if(outgoingConnectorsMap.containsKey(DEFAULT_PORTS.FAILURE) && outgoingConnectorsMap.get(DEFAULT_PORTS.FAILURE).size() > 0) return Optional.ofNullable(outgoingConnectorsMap.get(DEFAULT_PORTS.FAILURE).get(0));
		return Optional.empty();
	}

	/**
	 * Returns a connector only when exactly one auto connector leaves the port. With one auto
	 * connector and one transition, that auto one is returned; with two auto connectors, nothing
	 * is returned.
	 */
	public Optional<Connector> getDirectAutoConnectorForPort(Port port) {
		if(outgoingConnectorsMap.containsKey(port)) {
			List<Connector> connectors = outgoingConnectorsMap.get(port).stream().filter(Connector::isAuto).collect(Collectors.toList());
			if(connectors.size() == 1) return Optional.of(connectors.get(0));
		}
		return Optional.empty();
	}

	/**
	 * Turns the signal into a port first. A null signal, or one whose text matches no port name,
	 * gives a null port, and ConcurrentHashMap.containsKey throws NullPointerException on null.
	 */
	public Optional<Connector> getDirectAutoConnectorForSignal(SignalCapsule signalCapsule) {
		return getDirectAutoConnectorForPort(Port.constructPort(signalCapsule.getGeneratedSignal()));
	}

	public Optional<List<Connector>> getIncomingConnectors(Port port) {
		if(incomingConnectorsMap.containsKey(port)) return Optional.ofNullable(incomingConnectorsMap.get(port));
		return Optional.empty();
	}

	/**
	 * Always a present Optional, holding an empty list when nothing is connected.
	 */
	public Optional<List<Connector>> getAllIncomingConnectors() {
		return Optional.ofNullable(incomingConnectorsMap.values().stream().flatMap(Collection::stream).collect(Collectors.toList()));
	}

	public Optional<List<Connector>> getInputConnectors() {
		if(incomingConnectorsMap.containsKey(DEFAULT_PORTS.INPUT)) return Optional.ofNullable(incomingConnectorsMap.get(DEFAULT_PORTS.INPUT));
		return Optional.empty();
	}

	/**
	 * A live view of the map's keys, so later registrations show up in it.
	 */
	public Set<Port> getOutputPorts() {
		return outgoingConnectorsMap.keySet();
	}

	public Optional<WorkFlowCondition> getSignalCondition() {
		return signalCondition;
	}

	public WFStatement setSignalCondition(WorkFlowCondition condition) {
		checkAndThrowReadOnlyError();
		this.signalCondition = Optional.ofNullable(condition);
		return this;
	}

	/**
	 * Returns the list for the first port whose value matches by string. Iteration order of a
	 * ConcurrentHashMap is not defined, so if several ports match, the one chosen is not fixed.
	 */
	public Optional<List<Connector>> getOutGoingConnectorForPortValue(Object portValue) {
		Optional<Port> portForValue = outgoingConnectorsMap.keySet().stream().filter(port -> port.comparePortValue(portValue)).findFirst();
		if(portForValue.isPresent()) return Optional.ofNullable(outgoingConnectorsMap.get(portForValue.get()));
		return Optional.empty();
	}

	/**
	 * Collects TransitionConnectors from every matching port and drops auto connectors. The
	 * Optional is always present and may hold an empty list; for example, value 5 matches a
	 * FieldPort whose value is "5".
	 */
	public Optional<List<TransitionConnector>> getOutGoingTransitionsForPortValue(Object portValue) {
		Optional<List<TransitionConnector>> transitionConnectors =  Optional.of(
				outgoingConnectorsMap.entrySet().stream()
						.filter(entry -> entry.getKey().comparePortValue(portValue))
						.flatMap(entry -> entry.getValue().stream())
						.filter(value -> (value instanceof TransitionConnector))
						.map(value -> (TransitionConnector) value)
						.collect(Collectors.toList())
		);
		return transitionConnectors;

	}

	/**
	 * Mirror of the outgoing version, over the incoming map.
	 */
	public Optional<List<TransitionConnector>> getInComingTransitionsForPortValue(Object portValue) {
		Optional<List<TransitionConnector>> transitionConnectors =  Optional.of(
				incomingConnectorsMap.entrySet().stream()
						.filter(entry -> entry.getKey().comparePortValue(portValue))
						.flatMap(entry -> entry.getValue().stream())
						.filter(value -> (value instanceof TransitionConnector))
						.map(value -> (TransitionConnector) value)
						.collect(Collectors.toList())
		);
		return transitionConnectors;
	}

	/**
	 * Compares source statement ids on the INPUT port only; connectors filed under other input
	 * ports are not checked.
	 */
	public boolean isConnectedToInputPort(WFStatement statementToCheck) {
		if(incomingConnectorsMap.containsKey(DEFAULT_PORTS.INPUT)) {
			return incomingConnectorsMap.get(DEFAULT_PORTS.INPUT).stream().anyMatch(connector -> connector.sourceStatement.getId().equals(statementToCheck.getId()));
		}
		return false;
	}

	public Optional<List<Connector>> getOutgoingConnectors(Port port) {
		if(outgoingConnectorsMap.containsKey(port)) return Optional.ofNullable(outgoingConnectorsMap.get(port));
		return Optional.empty();
	}

	public Optional<List<Connector>> getAllOutgoingConnectors() {
		return Optional.ofNullable(outgoingConnectorsMap.values().stream().flatMap(Collection::stream).collect(Collectors.toList()));
	}

	/**
	 * Compares ids only; a statement whose id is null cannot be compared this way.
	 */
	public boolean equals(WFStatement statement) {
		return statement != null ? this.id.equals(statement.id) : false;
	}

	public STATEMENT_TYPES getStatementType() {
		return statementType;
	}

	public String toString() {
		return "[ID : "+id+". "+statementType+" "+(name != null ?  ". Name : "+name+"] " : "]");
	}

	public JSONObject awaitActionCompletion() {
		return awaitActionCompletion;
	}

	public WFStatement setAwaitActionCompletion(JSONObject awaitActionCompletion) {
		checkAndThrowReadOnlyError();
		this.awaitActionCompletion = awaitActionCompletion;
		return this;
	}

	public JSONObject awaitActionOverdue() {
		return awaitActionOverdue;
	}

	public WFStatement setAwaitActionOverdue(JSONObject awaitActionOverdue) {
		checkAndThrowReadOnlyError();
		this.awaitActionOverdue = awaitActionOverdue;
		return this;
	}

	public WFStatement setAssociatedForkId(Long forkID){
		checkAndThrowReadOnlyError();
		this.associatedForkId = forkID;
		return this;
	}

	public Long getAssociatedForkId(){
		return this.associatedForkId;
	}

	/**
	 * A state or stage node for a field value. Sub-state values are kept as FieldPorts, and
	 * transitionsOrder lists transition ids in the order given by the setter.
	 */
	public static class State extends WFStatement {
		private String stateField;
		private String subStateField;
		private Long stateValue;
		private List<FieldPort> fieldPorts = new ArrayList<>();
		private List<Long> transitionsOrder = new ArrayList<>();

		/**
		 * A sub-state makes this a STAGE, but subStateField is not set here, so hasSubState()
		 * stays false until setSubStateField is called.
		 */
		public State(String module, String stateField, Long value, boolean hasSubState) {
			super(module, hasSubState ? STATEMENT_TYPES.STAGE : STATEMENT_TYPES.STATE);
			this.stateField = stateField;
			this.stateValue = value;
		}

		public State(String module, String statementName) {
			super(module, STATEMENT_TYPES.STATE);
			this.name = statementName;
		}

		/**
		 * START gets StartStatement's value 0; any other type gets EndStatement's -1.
		 */
		public State(String module, STATEMENT_TYPES type) {
			super(module, type);
			this.stateValue = type.equals(STATEMENT_TYPES.START) ? StartStatement.stateValue : EndStatement.stateValue;
		}

		public Long getStateValue() {
			return stateValue;
		}

		public String getStateField() {
			return stateField;
		}

		public String getSubStateField() {
			return subStateField;
		}

		public void setStateField(String stateField) {
			this.checkAndThrowReadOnlyError();
			this.stateField = stateField;
		}

		public void setStateValue(Long stateValue) {
			this.checkAndThrowReadOnlyError();
			this.stateValue = stateValue;
		}

		/**
		 * Depends only on whether a sub-state field name has been set.
		 */
		public boolean hasSubState() {
			return subStateField != null;
		}

		public State setSubStateField(String subStateField) {
			this.checkAndThrowReadOnlyError();
			this.subStateField = subStateField;
			return this;
		}

		public List<FieldPort> getFieldPorts() {
			return fieldPorts;
		}

		public State setFieldPorts(List<FieldPort> fieldPorts) {
			checkAndThrowReadOnlyError();
			this.fieldPorts = fieldPorts;
			return this;
		}

		public State addFieldPort(FieldPort port) {
			checkAndThrowReadOnlyError();
			this.fieldPorts.add(port);
			return this;
		}

		/**
		 * Matches by string, so the Long 3 finds the port whose value is "3".
		 */
		public Optional<FieldPort> getPortForValue(Long portValue) {
			return fieldPorts.stream().filter(port -> port.comparePortValue(portValue)).findAny();
		}

		/**
		 * With a sub-state id, searches ports whose value matches that id; otherwise it searches
		 * the OUTPUT port. The given id is compared with each connector's getId().
		 */
		public Optional<TransitionConnector> getTransitionConnector(Long transitionID, Optional<Long> subStateID) {
			Optional<List<TransitionConnector>> transitions = getOutGoingTransitionsForPortValue(subStateID.isPresent() ? subStateID.get() : DEFAULT_PORTS.OUTPUT);
			if(transitions.isPresent()) {
				return transitions.get().stream().filter(transition -> transition.getId().equals(transitionID)).findFirst();
			}
			return Optional.empty();
		}

		/**
		 * Builds a FieldPort for the sub-state field of the bound entity. The port is not added to
		 * fieldPorts; the caller decides whether to add it.
		 */
		public FieldPort constructFieldPort(WorkFlowExecutionIO workFlowExecutionIO, Long portValue) {
			checkAndThrowReadOnlyError();
			return new FieldPort(EntityFields.getFieldByName(workFlowExecutionIO.bindings.getEntity(), subStateField), portValue);
		}

		public List<Long> getTransitionsOrder() {
			return transitionsOrder;
		}

		public State setTransitionsOrder(List<Long> transitionsOrder) {
			checkAndThrowReadOnlyError();
			this.transitionsOrder = transitionsOrder;
			return this;
		}

	}

	public static class StartStatement extends State {
		/**
		 * The state value marking the start of a flow; the EndStatement below uses -1.
		 */
		public static final Long stateValue = Long.valueOf(0);
		public static final String displayName = "sdp.common.start";

		public StartStatement(String module) {
			super(module, STATEMENT_TYPES.START);
		}
	}

	public static class EndStatement extends State {
		public static final Long stateValue = Long.valueOf(-1);
		public static final String displayName = "sdp.common.end";

		public EndStatement(String module) {
			super(module, STATEMENT_TYPES.END);
		}
	}

	/**
	 * Either carries the full ActionDetail, or only actionID when built as partial data.
	 */
	public static class ActionStatement extends WFStatement {
		private ActionDetail action;
		private Long actionID;
		private List<Signal> awaitingSignals;

		/**
		 * Without an explicit type, the statement is an SDP_ACTION.
		 */
		public ActionStatement(String module, ActionDetail action) {
			super(module, STATEMENT_TYPES.SDP_ACTION);
			this.action = action;
		}

		/**
		 * Partial form: only the action id is known, and the statement is flagged for loading
		 * later.
		 */
		public ActionStatement(String module, STATEMENT_TYPES statementType, Long actionID) {
			super(module, statementType);
			setIsPartialActionData(true);
			this.actionID = actionID;
		}

		public ActionStatement(String module, STATEMENT_TYPES actionType, ActionDetail action) {
			super(module, actionType);
			this.action = action;
		}

		public ActionDetail getAction() {
			return action;
		}

		public ActionStatement setAction(ActionDetail action) {
			this.checkAndThrowReadOnlyError();
			this.action = action;
			return this;
		}

		public Long getActionID() {
			return actionID;
		}

		public ActionStatement setActionID(Long actionID) {
			this.checkAndThrowReadOnlyError();
			this.actionID = actionID;
			return this;
		}

		public List<Signal> getAwaitingSignals() {
			return awaitingSignals;
		}

		public ActionStatement setAwaitingSignals(List<Signal> awaitingSignals) {
			this.checkAndThrowReadOnlyError();
			this.awaitingSignals = awaitingSignals;
			return this;
		}

		/**
		 * Creates the list on the first signal.
		 */
		public ActionStatement addAwaitingSignal(Signal awaitingSignal) {
			checkAndThrowReadOnlyError();
			if(this.awaitingSignals == null) this.awaitingSignals = new ArrayList<>();
			this.awaitingSignals.add(awaitingSignal);
			return this;
		}

	}

	/**
	 * Holds the condition evaluated by an IF or, through the three-argument constructor, by a
	 * WAIT_FOR node.
	 */
	public static class ConditionStatement extends WFStatement {
		private WorkFlowCondition condition;

		public ConditionStatement(String module, WorkFlowCondition condition) {
			super(module, STATEMENT_TYPES.IF);
			this.condition = condition;
		}

		public ConditionStatement(String module, WorkFlowCondition condition, boolean isWaitForCondition) {
			super(module, isWaitForCondition ? STATEMENT_TYPES.WAIT_FOR : STATEMENT_TYPES.IF);
			this.condition = condition;
		}


		public WorkFlowCondition getCondition() {
			return condition;
		}

		public ConditionStatement setCondition(WorkFlowCondition condition) {
			this.checkAndThrowReadOnlyError();
			this.condition = condition;
			return this;
		}

	}

	/**
	 * Waits either on a condition or on a callback custom function id; in the second case the
	 * condition is null.
	 */
	public static class WaitForStatement extends ConditionStatement {
		private Long callbackCustomFunctionID;

		public WaitForStatement(String module, WorkFlowCondition condition) {
			super(module, condition, true);
		}

		public WaitForStatement(String module, Long callbackCustomFunctionID) {
			super(module, null, true);
			this.callbackCustomFunctionID = callbackCustomFunctionID;
		}

		public Long getCallbackCustomFunctionID() {
			return callbackCustomFunctionID;
		}

		public ConditionStatement setCallbackCustomFunctionID(Long callbackCustomFunctionID) {
			this.checkAndThrowReadOnlyError();
			this.callbackCustomFunctionID = callbackCustomFunctionID;
			return this;
		}

		@Override
		public Optional<Connector> getDirectAutoConnectorForSignal(SignalCapsule signalCapsule) {
			// The COMPLETED signal instance, matched by identity, goes straight to the OUTPUT
			// port. Every other signal goes through Port.constructPort in the superclass.
			if(signalCapsule.getGeneratedSignal() == DefaultSignal.COMPLETED) {
				return getDirectAutoConnectorForPort(DEFAULT_PORTS.OUTPUT);
			}
			return super.getDirectAutoConnectorForSignal(signalCapsule);
		}
	}

	/**
	 * Routes on a field's value. The output ports are listed apart from the connector map, and the
	 * default option is kept as a string.
	 */
	public static class SwitchStatement extends WFStatement {
		private Field field;
		private String defaultOption;
		private List<Port> switchOutputPorts;

		public SwitchStatement(String module) {
			super(module, STATEMENT_TYPES.SWITCH);
		}

		public Optional<List<Connector>> getDefaultPortConnector() {
			// Finds connectors whose port value prints "DEFAULT", which includes the DEFAULT
			// constant itself.
			return this.getOutGoingConnectorForPortValue(DEFAULT_PORTS.DEFAULT);
		}

		public Field getField() {
			return field;
		}

		public void setField(Field field) {
			this.checkAndThrowReadOnlyError();
			this.field = field;
		}

		public String getDefaultOption() {
			return defaultOption;
		}

		public void setDefaultOption(String defaultOption) {
			// Unlike setField, this does not check the read-only flag.
			this.defaultOption = defaultOption;
		}

		public List<Port> getSwitchOutputPorts() {
			return switchOutputPorts;
		}

		public SwitchStatement setSwitchOutputPorts(List<Port> switchOutputPorts) {
			checkAndThrowReadOnlyError();
			this.switchOutputPorts = switchOutputPorts;
			return this;
		}

		public SwitchStatement addSwitchOutputPort(Port switchOutputPort) {
			checkAndThrowReadOnlyError();
			if(this.switchOutputPorts == null) this.switchOutputPorts = new ArrayList<>();
			this.switchOutputPorts.add(switchOutputPort);
			return this;
		}
	}

	/**
	 * Each parallel branch is an outgoing connector on the OUTPUT port; mainParentForkId links
	 * nested forks to the outermost one.
	 */
	public static class ForkStatement extends WFStatement {
		private Long mainParentForkId;

		public ForkStatement(String module) {
			super(module, STATEMENT_TYPES.FORK);
			// The FORK type already allows stop-and-continue; this sets the separate per-instance
			// flag that isCanStopAndContinueInSchedule reads.
			this.setCanStopAndContinueInSchedule(true);
		}

		public void addForkedConnector(Connector forkedConnector) {
			addOutgoingPortAndConnector(DEFAULT_PORTS.OUTPUT, forkedConnector);
		}

		public List<Connector> getForkedConnectors() {
			// Null until a branch is added; once read-only, the map is an unmodifiable view, but
			// the list is not.
			return getOutgoingConnectorsMap().get(DEFAULT_PORTS.OUTPUT);
		}

		public Long getMainParentFork() {
			return mainParentForkId;
		}

		public void setMainParentFork(Long parentForkId) {
			this.checkAndThrowReadOnlyError();
			this.mainParentForkId = parentForkId;
		}

	}

	public static class JoinStatement extends WFStatement {
		/**
		 * Defaults to waiting for every input; the setter allows other settings.
		 */
		private Boolean waitForAllInputsToComplete = true;
		private Long forkId;

		public JoinStatement(String module) {
			super(module, STATEMENT_TYPES.JOIN);
		}

		public Long getForkId() {
			return forkId;
		}

		public void setForkId(Long forkId) {
			this.checkAndThrowReadOnlyError();
			this.forkId = forkId;
		}

		public Boolean getWaitForAllInputsToComplete() {
			return waitForAllInputsToComplete;
		}

		public JoinStatement setWaitForAllInputsToComplete(Boolean waitForAllInputsToComplete) {
			checkAndThrowReadOnlyError();
			this.waitForAllInputsToComplete = waitForAllInputsToComplete;
			return this;
		}

	}

	/**
	 * Runs another flow, named by subProcessFlowId, and can list signals to wait on.
	 */
	public static class SubProcessStatement extends WFStatement {
		protected Long subProcessFlowId;
		private List<Signal> awaitingSignals;

		public SubProcessStatement(String module, Long subProcessFlowId) {
			super(module, STATEMENT_TYPES.SUB_PROCESS);
			// Set per instance, matching SUB_PROCESS's type-level flag.
			this.setCanStopAndContinueInSchedule(true);
			this.subProcessFlowId = subProcessFlowId;
		}

		public Long getSubProcessFlowId() {
			return subProcessFlowId;
		}

		public SubProcessStatement setSubProcessFlowId(Long subProcessFlowId) {
			this.checkAndThrowReadOnlyError();
			this.subProcessFlowId = subProcessFlowId;
			return this;
		}

		public List<Signal> getAwaitingSignals() {
			return awaitingSignals;
		}

		public SubProcessStatement setAwaitingSignals(List<Signal> awaitingSignals) {
			this.checkAndThrowReadOnlyError();
			this.awaitingSignals = awaitingSignals;
			return this;
		}
	}

	/**
	 * Shared placeholder source for virtual connectors. It always reports id -2 and resolves the
	 * dispatcher class on each call, returning null if that class cannot be found.
	 */
	protected static final WFStatement VOID_STATEMENT = new WFStatement() {
		public Long getId() {
			return -2L;
		}

		public Class<ActionDispatcher> getActionDispatcherClass() {
			try {
				return (Class<ActionDispatcher>) Class
						.forName("com.calvodex.sdpod.v3api.workflow.flow.StatementActionDispatcher");
			} catch (ClassNotFoundException e) {
				WF_LOGGER.logSevere("Exception occurred while configuring action dispatcher class details.", e);
			}
			return null;
		}

	};
}
