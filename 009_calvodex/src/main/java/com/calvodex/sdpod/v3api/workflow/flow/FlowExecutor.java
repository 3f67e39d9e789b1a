/*
 * Runs a graph-based workflow attached to an entity record across the phases of one API request.
 * Before the request is authorized it checks role and before conditions on a newly chosen
 * transition. Before the database write it validates mandatory fields, runs during rules and walks
 * connectors from a queue, firing each target statement and following its auto connectors. After
 * the write it runs after rules and then either hands deferred connectors to the job scheduler or
 * checks whether a waiting statement can resume. FlowInstanceData is cached on the request's
 * WorkFlowTransientObject, so all phases see one state, and it is saved to the FlowInstance,
 * entity-mapping and ForkStatements tables.
 */
package com.calvodex.sdpod.v3api.workflow.flow;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.jobscheduler.JobScheduler;
import com.calvodex.jobscheduler.JobSchedulerStatusEnum;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.Message;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.rule.BaseType;
import com.calvodex.sdpod.v3api.rule.Variable;
import com.calvodex.sdpod.v3api.utils.SDResourceBundle;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WFLogger;
import com.calvodex.sdpod.v3api.workflow.WorkFlowException;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.WorkFlowOperationInfo;
import com.calvodex.sdpod.v3api.workflow.WorkFlowTransientObject;
import com.calvodex.sdpod.v3api.workflow.action.ActionDetail;
import com.calvodex.sdpod.v3api.workflow.action.ActionResult;
import com.calvodex.sdpod.v3api.workflow.action.NegateActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.condition.MandatoryFieldsCondition;
import com.calvodex.sdpod.v3api.workflow.condition.WorkFlowCondition;
import com.calvodex.sdpod.v3api.workflow.config.FlowBuilderConfig;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.signal.DefaultSignal;
import com.calvodex.sdpod.v3api.workflow.signal.SignalCapsule;
import com.calvodex.sdpod.v3api.workflow.signal.SignalProcessor;
import com.calvodex.sdpod.v3api.workflow.util.ConnectorExecutionHistory;
import com.calvodex.sdpod.v3api.workflow.util.FlowBuilderUtil;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.sdpod.v3api.workflow.workflow_rule.WorkFlowRulesExecutor;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.APICodes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Queue;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds on the rules executor and reuses its rule list, bindings and executeRules. The
 * constructor casts the inherited factory and config to their flow-builder types, so this executor
 * can only be created for an entity whose workflow config is a FlowBuilderConfig.
 */
public class FlowExecutor extends WorkFlowRulesExecutor {

	/**
	 * Execution state of the flow being run. It is set by initFlowInstanceData,
	 * executeScheduledData or executeSubProcess. It stays null when the record has no flow, and a
	 * DELETE operation leaves it unchanged.
	 */
	protected FlowInstanceData flowInstanceData;
	protected FlowFactory flowFactory;
	protected FlowBuilderConfig flowConfig;
	/**
	 * When false, a statement marked as can-stop-and-continue is not fired inline; its connector
	 * is queued for the job scheduler instead. It is set to true when a scheduled job runs and,
	 * for sub-processes, when the request does not come from the web.
	 */
	protected boolean isScheduleExecution = false;
	/**
	 * Identifier of the parent flow, set by executeSubProcess when this executor runs a
	 * sub-process.
	 */
	FlowInstanceData.FlowIdentifier parentProcessFlowData = null;
	/**
	 * Per-request object taken from the current API request. It carries the cached
	 * FlowInstanceData, the statements waiting to be discarded, the mapping rows to delete and
	 * several skip flags across executor calls in the same request.
	 */
	public WorkFlowTransientObject workFlowTransientObject;
	
	private static final WFLogger WF_LOGGER = WFLogger.getLogger(FlowExecutor.class.getSimpleName());

	/**
	 * The casts throw ClassCastException if the parent built a factory or config of another
	 * workflow type.
	 */
	public FlowExecutor(final WorkFlowExecutionIO workFlowExecutionIO) throws Exception {
		super(workFlowExecutionIO);
		flowFactory = (FlowFactory) workFlowFactory;
		flowConfig = (FlowBuilderConfig) entityWorkFlowConfig;
		workFlowTransientObject= WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(APIContext.getAPIRequest());
		
	}

	@Override
	public void executeAuthorizationFlows() throws Exception {
		try {
			if(ServiceDeskUtil.getInstance().isSystemUserInAPI()){
				return;
			}
			initFlowInstanceData();
			if (flowInstanceData != null) {
				JSONObject wfBean = FlowBuilderUtil.getFlowBuilderPartialData(flowInstanceData.getFlowGraphData().getId());
	            // The partial graph data of the current flow goes under "workflow" in the incoming
	            // bean before the resolver and the conditions run.
	            workFlowExecutionIO.bindings.getNewEntityObject().put("workflow", wfBean);
				ConnectorResolver connectorResolver = findConnectorToExecute();
				if (connectorResolver.isNewTransitionToExecute()) {
					WFStatement.TransitionConnector transition = (WFStatement.TransitionConnector) connectorResolver.getNextConnectorInSequence().get();
					// The resolver yields a light connector, and buildCompleteTransition loads its
					// role, before, during and after parts, so the getters below have data.
					transition = (WFStatement.TransitionConnector) flowFactory.buildCompleteTransition(transition);
					EntityDOHolder entityDOHolder = workFlowExecutionIO.bindings;
					// Uses reflection to build a holder of the same runtime class, passing the
					// stored (old) object as both the old and the new view. The conditions
					// therefore judge the record as it was before this request's changes. The
					// holder class must expose a public (Entity, JSONObject, JSONObject)
					// constructor.
					EntityDOHolder tempDOHolder = entityDOHolder.getClass().getConstructor(Entity.class,JSONObject.class,JSONObject.class).newInstance(entityDOHolder.getEntity(),entityDOHolder.getOldEntityObject(),entityDOHolder.getOldEntityObject());
					if((!workFlowTransientObject.getSkipFlowBeforeRoleValidation())&& transition.getBeforeRoleCondition().isPresent() && !transition.getBeforeRoleCondition().get().evaluate(workFlowExecutionIO,tempDOHolder)) {
						throwNegateException("sdp.common.noprivilege",null,APICodes.CodeEnum.FLOW_BUILDER_NEGATE.getCode());
					}
					if((!workFlowTransientObject.getSkipFlowBeforeRulesValidation())&& transition.getBeforeCondition().isPresent() && !transition.getBeforeCondition().get().evaluate(workFlowExecutionIO,tempDOHolder)) {	
						throwNegateException("lifecycle.instance.before.notsatisfied",null,APICodes.CodeEnum.FLOW_BUILDER_NEGATE.getCode());
					}
				}
			}
		}
		catch(WorkFlowException wfe){
			// A WorkFlowException is rethrown only when it carries an exception to pass on.
			// Otherwise it is logged and the request goes on as if no flow had run.
			if (wfe.hasExceptionToBeThrown()) {
				throw wfe;
			}
			logUnknownException(wfe);
		} catch (Exception e) {
			// Errors already expressed as API errors, such as the negate and mandatory-field
			// failures, reach the caller. Any other exception is only logged.
			if(e instanceof SDPAPIException) {
	 			throw e;
	            }
			logUnknownException(e);
		} finally {
            // Runs on success and on failure alike, so operations marked as ongoing during this
            // phase never leak into the next phase.
            if (workFlowExecutionIO != null) {
                workFlowExecutionIO.getWorkFlowOperationInfo().ifPresent(opInfo -> opInfo.clearOnGoingOperations());
            }
        }
	}
	
	@Override
	public void executePreDBFlows() throws Exception {
		try {
			initFlowInstanceData();
			if(flowInstanceData==null) {
				WF_LOGGER.log("Flow instance data is not present during predb flow");
				// The old flow instance id and old workflow id are read from the stored record.
				// When there is no old record or no value, they become null rather than failing.
				BaseType flowInstanceIDBaseType= workFlowExecutionIO.bindings.getValue(new Variable("old.flow_instance.id"));
	 			Long flowInstanceID = flowInstanceIDBaseType.getValue() != null ? Long.valueOf(flowInstanceIDBaseType.getValue().toString()): null;
	            BaseType oldFlowIDBaseType = workFlowExecutionIO.bindings.getValue(new Variable("old.workflow.id"));
	            Long oldFlowID = oldFlowIDBaseType.getValue() != null ? Long.valueOf(oldFlowIDBaseType.getValue().toString()) : null; 
				if (!EntityOperation.DELETE.equals(workFlowExecutionIO.entityOperation)) {
					 	// The record had a flow instance but none now applies. Its mapping row's
					 	// MAP_ID is queued so that persistFlow deletes it later, and the old
					 	// instance's waiting statements are queued for discard in the post-DB
					 	// phase.
					 	if(flowInstanceID != null) {
					 		Long mapId= (Long) DataAccessUtil.getInstance().get(flowConfig.getTableForEntityFlowMapping(),
		               	 new Criteria(Column.getColumn(flowConfig.getTableForEntityFlowMapping(), "flow_instance_id".toUpperCase()), flowInstanceID, QueryConstants.EQUAL)).getFirstValue(flowConfig.getTableForEntityFlowMapping(), "MAP_ID");
		               	 workFlowTransientObject.addFlowMappingRowsToBeDeleted(mapId);

		               	// Unlike the else branch, which removes the keys, this writes explicit
		               	// JSON nulls for workflow and flow_instance into the incoming bean.
		               	workFlowExecutionIO.bindings.getNewEntityObject().put("workflow", JSONObject.NULL);
		                workFlowExecutionIO.bindings.getNewEntityObject().put("flow_instance", JSONObject.NULL);

		                // The third argument false loads the old instance as a top-level flow, not
		                // as a sub-process.
		                Optional flowInstanceDataOpt = (Optional)this.flowFactory.fetchFlowInstanceData(oldFlowID, flowInstanceID, false);
		    			if(flowInstanceDataOpt.isPresent()) {
		    				addStatementsToBeDiscarded((FlowInstanceData)flowInstanceDataOpt.get());
		    			}
		    			return ;
					 	}
					 	else {
	                    	  // There was no old instance either, so any workflow or flow_instance
	                    	  // keys sent in the request are dropped from the bean.
	                    	  workFlowExecutionIO.bindings.getNewEntityObject().remove("flow_instance");
	                    	  workFlowExecutionIO.bindings.getNewEntityObject().remove("workflow");
					 	}
				}
			}
			else {
			JSONObject wfBean = FlowBuilderUtil.getFlowBuilderPartialData(flowInstanceData.getFlowGraphData().getId());
            workFlowExecutionIO.bindings.getNewEntityObject().put("workflow", wfBean);
			ConnectorResolver connectorResolver = findConnectorToExecute();
			// Picks the transition. A newly resolved one wins. If there is none, the last executed
			// transition is reused, provided no state node is running, so its mandatory fields and
			// during rules apply again on this update.
			Optional<WFStatement.TransitionConnector> transitionOpt = Optional.empty();
			if (connectorResolver.isNewTransitionToExecute()) {
				transitionOpt = Optional.of((WFStatement.TransitionConnector) connectorResolver.getNextConnectorInSequence().get());
				// Marking the execution as jumped makes executeFlowSequence discard the statements
				// the flow was waiting on at its previous position before it runs the first
				// connector.
				flowInstanceData.setFlowExecutionJumped(true);
			} else if (connectorResolver.getLastExecutedTransition().isPresent()
					&& !connectorResolver.isStateNodeInExecution()) {
				transitionOpt = connectorResolver.getLastExecutedTransition();
			}
			if (transitionOpt.isPresent()) {
				WFStatement.TransitionConnector transitionConnector = (WFStatement.TransitionConnector) flowFactory.buildCompleteTransition(transitionOpt.get());
				// The condition class comes from config and is built through a constructor that
				// takes the field list. evaluate records failures on workFlowExecutionIO, and they
				// are read back through getFailedMandatoryFieldsForCondition. For example, if the
				// fields are ["priority", "group"] and only group is empty, the exception carries
				// ["group"].
				if (!workFlowTransientObject.getSkipFlowMandatoryValidation() && transitionConnector.getMandatoryFields().isPresent()
						&& !transitionConnector.getMandatoryFields().get().isEmpty()) {
					final MandatoryFieldsCondition condition = (MandatoryFieldsCondition) (flowConfig.getMandatoryFieldConditionClass().getConstructor(List.class).newInstance(
							transitionConnector.getMandatoryFields().get()));
					condition.evaluate(workFlowExecutionIO, workFlowExecutionIO.bindings);
					List<String> failedMandatoryFields = workFlowExecutionIO.getFailedMandatoryFieldsForCondition(condition);
					if (failedMandatoryFields != null && failedMandatoryFields.size()>0) {
						WF_LOGGER.logSevere("Value not provided for few mandatory fields - {0}",
										new Object[] { failedMandatoryFields });
						throw new SDPAPIException("api.validation.mandatory", 4012,failedMandatoryFields);
					}
				}
				// The during rules are put into the inherited workflowRuleListDetail, which
				// executeRules consumes. setAdditionalInfo first tags them with the transition
				// name.
				if (transitionConnector.getDuringRules().isPresent()) {
					workflowRuleListDetail = transitionConnector.getDuringRules().get();
					setAdditionalInfo(transitionConnector);
					long startTime = System.currentTimeMillis();
					WF_LOGGER.log("Going to execute During Rules");
		    		executeRules();
		    		WF_LOGGER.log("Time taken to execute {0} - {1} ms", new Object[]{"During Rules", (System.currentTimeMillis() - startTime)});
				}
				// Only a newly chosen transition is kept as the new executed transition.
				// executePostDBFlows runs after rules only for it, so reusing the last transition
				// never repeats its after rules.
				if (connectorResolver.isNewTransitionToExecute()) {
					flowInstanceData.setNewExecutedTransition(transitionConnector);
				}
				// The transition id is recorded in both cases. It is saved to
				// CURRENT_TRANSITION_ID, which isFlowPathChanged compares against the database.
				flowInstanceData.setCurrentTransitionID(transitionConnector.getTransitionID());
			}
			// Runs even when no transition was chosen, because findConnectorToExecute may already
			// have set a connector to execute on the instance data.
			executeFlowSequence();
			}
		}
		catch(WorkFlowException wfe){
			if (wfe.hasExceptionToBeThrown()) {
				throw wfe;
			}
			logUnknownException(wfe);
		} catch (Exception e) {
			if(e instanceof SDPAPIException) {
	 			throw e;
	            }
			logUnknownException(e);
		} finally {
            if (workFlowExecutionIO != null) {
                workFlowExecutionIO.getWorkFlowOperationInfo().ifPresent(opInfo -> opInfo.clearOnGoingOperations());
            }
        }
	}

	@Override
	public void executePostDBFlows() throws Exception {
		initFlowInstanceData();
		discardCurrentWaitingStatements();
		if(flowInstanceData!=null) {
			if (flowInstanceData.getNewExecutedTransition() != null) {
				setAdditionalInfo(flowInstanceData.getNewExecutedTransition());
				executeAfterRules();
			}
			if (!flowInstanceData.getConnectorsToSchedule().isEmpty()) {
				scheduleFlow(flowInstanceData);
			} else {
				evaluateWaitingStatementsAndResume();
			}
		}
	}
	
	/**
	 * Loads FlowInstanceData once per request and caches it on the transient object. A fresh fetch
	 * happens only when the cache is empty or refreshFlowInstanceData asks for it. The executor
	 * field and the cache are always set together, and both are cleared when no flow applies.
	 * DELETE operations skip all of this.
	 */
	public void initFlowInstanceData()throws Exception {
		WorkFlowTransientObject wfTransObj= WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(APIContext.getAPIRequest());
		WF_LOGGER.logFiner("Inside initFlowInstanceData().");
		Optional flowInstanceDataOpt;
		if (!EntityOperation.DELETE.equals(workFlowExecutionIO.entityOperation)) {
			flowInstanceDataOpt= wfTransObj.flowInstanceData;
			if (refreshFlowInstanceData() || flowInstanceDataOpt.isEmpty()) {
				WF_LOGGER.logFine("Trying to initialize flow instance data.");
				flowInstanceDataOpt= (Optional)this.flowFactory.fetchFlowInstanceData();
			}
			if (flowInstanceDataOpt.isPresent()) {
				this.flowInstanceData = (FlowInstanceData)flowInstanceDataOpt.get();
				wfTransObj.flowInstanceData = flowInstanceDataOpt;
			}else {
				flowInstanceData = null;
				wfTransObj.flowInstanceData= Optional.empty();
			}
		}else {
			WF_LOGGER.logFiner("For Delete operation, flow instance data not initialized.");
		}
	}
	
	/**
	 * Used only when flows are associated by template. A refresh is needed when the incoming bean
	 * names a workflow whose id differs from the factory's matching flow id. For example, a bean
	 * workflow id of 5 against a matching id of 7 forces a reload. In the pre-DB phase, a stored
	 * workflow that differs from the matching id also forces a reload and nulls flow_instance in
	 * the bean. Any exception is logged and counts as no refresh.
	 */
	private boolean refreshFlowInstanceData() {
        boolean refreshNeeded = false;
        try{
        	if("template".equals(flowConfig.getWorkflow_association())) {
        		EntityBeanObject newBean= (EntityBeanObject) workFlowExecutionIO.bindings.getNewEntityObject();
    	        EntityBeanObject oldBean= (EntityBeanObject) workFlowExecutionIO.bindings.getOldEntityObject();
				Long matchingFlowId= flowFactory.getMatchingFlowID();
	        	refreshNeeded= !(newBean.isNull("workflow")) && !(newBean.getEntityBeanObject("workflow").getId().equals(matchingFlowId));
	        	boolean isWorkflowChanged= matchingFlowId!=null && oldBean!=null && !(oldBean.isNull("workflow")) && !(oldBean.getEntityBeanObject("workflow").getId().equals(matchingFlowId));
	        	if(WorkFlowConfig.WorkFlowInvocationType.PRE_DB.equals(workFlowExecutionIO.invocationType) && isWorkflowChanged) {
					refreshNeeded= true;
					workFlowExecutionIO.bindings.getNewEntityObject().put("flow_instance", JSONObject.NULL);
					WF_LOGGER.log("Workflow modified - Refreshing flow instance data.");
       				
	        	}
        	}
        } catch (Exception e) {
        	WF_LOGGER.logSevere("Exception while checking if flow instance data has to be refreshed - ", e);
        }
        if(!refreshNeeded){
        	WF_LOGGER.logFiner("refreshNeeded is false");
        }
        return refreshNeeded;
    }
	
	protected void scheduleFlow(FlowInstanceData flowInstanceData) throws Exception {
        // Takes a snapshot of what the job needs to resume: the connectors to run, the skip maps,
        // the ids and the instance's last updated time. executeScheduledData later compares that
        // time to the stored one to detect whether the flow moved on before the job ran.
        final FlowSchedulerData schedulerData = new FlowSchedulerData(workFlowExecutionIO).setPortalID(MDHThreadLocal.getHelpdesk()).setFlowID(flowInstanceData.getFlowGraphData().getId()).setConnectorsToBeExecuted(flowInstanceData.getConnectorsToSchedule()).setStatementsToBeSkipped(flowInstanceData.getStatementsToBeSkipped()).setConnectorHistoriesToBeSkipped(flowInstanceData.getConnectorHistoriesToBeSkipped()).setFlowInstanceID(flowInstanceData.getFlowInstanceID()).setIsSubProcess(flowInstanceData.getFlowGraphData().isSubProcess()).setLastExecutedStatementID((flowInstanceData.getLastExecutedStatement() != null)?flowInstanceData.getLastExecutedStatement().getId() : null)
        		.setLastUpdatedTime(flowInstanceData.getLastUpdatedTime());
        WF_LOGGER.logFine("Scheduled connectors - {0}", flowInstanceData.getConnectorsToSchedule()); 
        // When the job scheduler is not used, the deferred connectors run right away in this
        // thread through the same path a job would take.
        if(!scheduleFlow(schedulerData, workFlowExecutionIO)) { 
        	executeScheduledData(schedulerData);
        }
    }
	
	 /**
	  * Resumes a flow from a scheduled job or a signal. It reloads the instance and stops early
	  * when the signal is not for the statement being waited on, when the record is trashed or its
	  * dynamic module is inactive, or when the instance was updated after scheduling. It then
	  * queues the saved connectors, or resolves one, runs the sequence and saves. A DELETED signal
	  * with nothing to run instead fails the waiting statement.
	  */
	 public void executeScheduledData(final FlowSchedulerData schedulerData) throws Exception {
	        // A new factory is built from config for this load. This local variable hides the
	        // field, and the other methods still use the field's factory.
	        final FlowFactory flowFactory = (FlowFactory) this.flowConfig.getWorkFlowFactory(WorkFlowConfig.WorkFlowType.FLOW_BUILDER).getConstructor(WorkFlowExecutionIO.class).newInstance(this.workFlowExecutionIO);
	        WF_LOGGER.logFine("Inside scheduled data execution");
	        // The event is stored on both the transient object and the IO, so a later resume and
	        // the rules see it as the entity's internal event.
	        if(schedulerData.getFlowEvent() != null){
	        	FlowEvent flowEvent = schedulerData.getFlowEvent();
	        	this.workFlowTransientObject.entityInternalEvent = Optional.of(flowEvent);
	        	this.workFlowExecutionIO.entityInternalEvent = Optional.of(flowEvent);
	        }
	        this.workFlowTransientObject.setIsWorkflowContext(true);
	        final Optional<ActionDetail> flowInstanceDataOpt = flowFactory.fetchFlowInstanceData(schedulerData.getFlowID(), schedulerData.getFlowInstanceID(), schedulerData.isSubProcess());
	        String generatedSignal = null;
	        if (flowInstanceDataOpt.isPresent()) {
	            this.flowInstanceData = (FlowInstanceData) flowInstanceDataOpt.get(); 
	            // The signal is stored on the statement's associated-entity entry and saved even
	            // when the flow is not waiting there. Execution goes on only if the event's
	            // statement is the last executed one or one of the fork branches still waiting.
	            // For example, with fork branches [11, 12] waiting, an event for 12 proceeds and
	            // an event for 15 stops here.
	            if(schedulerData.getFlowEvent() != null) {
	            	 Long currentStatementId = schedulerData.getFlowEvent().getCurrentStatementID();
	            	 Optional<FlowInstanceData.FlowIdentifier> flowIdentifier = flowInstanceData.getAssociatedEntityDetails(currentStatementId);
	            	 Optional<List<Long>> waitingOnstatementIds = flowInstanceData.getWaitingOnForkedStatementIds();
	            	 SignalCapsule signalCapsule = schedulerData.getFlowEvent().getSignalCapsule();
	            	 if(signalCapsule != null && signalCapsule.getGeneratedSignal() != null) {
	            		 generatedSignal = signalCapsule.getGeneratedSignal().toString();
	            		 WF_LOGGER.log("Signal Present : {0}", generatedSignal);
	            	 }
	                if(flowIdentifier.isPresent() && flowInstanceData.getAssociatedEntityDetails(currentStatementId).isPresent()) {
	                	flowIdentifier.get().setSignal(generatedSignal);
	                	flowInstanceData.updateAssociatedEntityData(currentStatementId, flowIdentifier.get());
	                	persistFlow();
	                }
	                boolean isExecutionWaitingOnTheStatement = (flowInstanceData.getLastExecutedStatement().getId().equals(currentStatementId) 
		            		|| (waitingOnstatementIds.isPresent() && waitingOnstatementIds.get().contains(currentStatementId)));
	                 if(!isExecutionWaitingOnTheStatement){
	                 	 WF_LOGGER.log("Execution is not waiting in the signal statement. Hence persisting the signal and not proceeding further");
	                	 return;
	                 } 
	            }
	            
	            // No flow step runs on a trashed record, or on a record of a dynamic module that
	            // is not active.
	            final DefaultEntityHandler handler = (DefaultEntityHandler) Entity.getByName(this.workFlowExecutionIO.currentEntityName).getHandlerInstance();
	            
	            boolean isEntityNotAllowedToUpdate = handler.isTrashedInstance(this.workFlowExecutionIO.entityID);
	            if(!isEntityNotAllowedToUpdate) {
	                	Entity entity = Entity.getByName(this.workFlowExecutionIO.currentEntityName);
	                	isEntityNotAllowedToUpdate =  (entity instanceof SDModule) && (entity.isDynamicEntity()) && (!((SDModule)entity).isActive());
	            }
	            if(isEntityNotAllowedToUpdate){
	            	 WF_LOGGER.log("Either entity is trashed or the module is not active. Hence not proceeding further.");
	            	return;
	            }
	            // A stored time of 0 or less turns this check off. For example, if the job was
	            // scheduled with time 1000 and the instance now holds 1500, another update has
	            // already moved the flow on, so the job does nothing.
	            if (schedulerData.getLastUpdatedTime() > 0 && (!Objects.equals(schedulerData.getLastUpdatedTime(), this.flowInstanceData.getLastUpdatedTime()))) {
	                 WF_LOGGER.log("workflow execution for {0} id - {1} continued before executing the scheduled connector. Hence, skipping the scheduled execution",
	                            new Object[] {this.workFlowExecutionIO.currentEntityName, this.workFlowExecutionIO.entityID});
	                 return;
	            }
	            // The saved connectors are only references, so each is replaced by its full graph
	            // details before being queued. When none were saved, the resolver picks the next
	            // connector and sets it as the connector to execute.
	            if (!schedulerData.getConnectorsToBeExecuted().isEmpty()) {
	                schedulerData.getConnectorsToBeExecuted().forEach(connector -> {
	                    this.flowInstanceData.getConnectorsToExecuteQueue().add(this.flowInstanceData.getCompleteConnectorDetails(connector));
	                });
	            } else {
	                this.findConnectorToExecute();
	            }
	            // The skip maps come over from scheduling time. Statements in the skip map take
	            // their stored output port without firing, and connector ids in the history-skip
	            // set write no new history.
	            if (schedulerData.getStatementExecutionToBeSkipped() != null && !schedulerData.getStatementExecutionToBeSkipped().isEmpty()) {
	                this.flowInstanceData.setStatementToBeSkipped(schedulerData.getStatementExecutionToBeSkipped());
	            }
	            if(schedulerData.getConnectorHistoriesToBeSkipped() != null && !schedulerData.getConnectorHistoriesToBeSkipped().isEmpty()){
	            			 this.flowInstanceData.setConnectorHistoriesToBeSkipped(schedulerData.getConnectorHistoriesToBeSkipped());
	            }
	            // For a real connector, its source becomes the last executed statement, so history
	            // and the waiting logic see the correct predecessor. Virtual connectors have no
	            // real source. When nothing is set and the signal says the producing entity was
	            // deleted, the waiting statement is failed and nothing runs.
	            if (this.flowInstanceData.getConnectorToExecute() != null && !( this.flowInstanceData.getConnectorToExecute() instanceof  WFStatement.VirtualConnector)) {
	                this.flowInstanceData.setLastExecutedStatement( this.flowInstanceData.getConnectorToExecute().getSourceStatement());
	            }else if(DefaultSignal.DELETED.name().equals(generatedSignal)){
	            	FlowEvent flowEvent = schedulerData.getFlowEvent();
	            	handleEntityDeletion(flowEvent.getCurrentStatementID(), flowEvent.getSignalCapsule().getSignalSubscription().getProducerEntityName());
	            	return;
	            }
	            // Runs only when there is something to execute. The instance is published to the
	            // request cache, and schedule mode lets can-stop statements fire inline. A signal
	            // resume first closes the history of the waited statement, and then the sequence,
	            // the discards, the instance and its executions are saved in that order before a
	            // further resume check.
	            if ( this.flowInstanceData.getConnectorToExecute() != null || !this.flowInstanceData.getConnectorsToExecuteQueue().isEmpty()) {
	                WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(APIContext.getAPIRequest()).flowInstanceData = Optional.of( this.flowInstanceData);
	                this.isScheduleExecution = true;
	                if(generatedSignal != null){
	                	 updateExecutionHistory(this.flowInstanceData.getLastExecutedStatement().getId());
	                }
	                this.executeFlowSequence();
	                this.discardCurrentWaitingStatements();
	                this.persistFlow();
	                FlowBuilderUtil.persistFlowExecutions( this.flowInstanceData, this.workFlowExecutionIO);
	                evaluateWaitingStatementsAndResume();
	            }
	        }
	    }
	
	 /**
	  * Runs the after rules of the transition newly chosen in pre-DB, using the same inherited
	  * rule list and executeRules as the during rules. The caller sets the transition's additional
	  * info first.
	  */
	 protected void executeAfterRules() {
			if(flowInstanceData.getNewExecutedTransition()!= null) {
				 WFStatement.TransitionConnector newExecutedTransition = flowInstanceData.getNewExecutedTransition();
				if (newExecutedTransition.getAfterRules().isPresent()) {
					workflowRuleListDetail = newExecutedTransition.getAfterRules().get();
					long startTime = System.currentTimeMillis();
					WF_LOGGER.log("Going to execute After Rules");
		    		executeRules();
		    		WF_LOGGER.log("Time taken to execute {0} - {1} ms", new Object[]{"After Rules", (System.currentTimeMillis() - startTime)});
				}
			}

	}
	
	/**
	 * The resolver class comes from config and is built with the IO and the current instance data.
	 * A failure message is turned into an exception by handleException. A negate that the
	 * dispatcher swallows returns normally, so resolution can still continue. A resolved connector
	 * becomes the instance's connector to execute, which executeFlowSequence later queues.
	 */
	protected ConnectorResolver findConnectorToExecute() throws Exception {
        final ConnectorResolver connectorResolver = flowConfig.getConnectorResolverClass().getConstructor(WorkFlowExecutionIO.class, FlowInstanceData.class).newInstance(workFlowExecutionIO,flowInstanceData).findConnectorToExecute();
        if (connectorResolver.failureMsg != null) {             
        	handleException(connectorResolver.failureMsg);
        }
        if (connectorResolver.getNextConnectorInSequence().isPresent()) { 
            flowInstanceData.setConnectorToExecute((WFStatement.Connector) connectorResolver.getNextConnectorInSequence().get());
        }
        return connectorResolver;
    }
	
	/**
	 * Puts the pending connector on the queue, then drains the queue. Each polled connector
	 * becomes the connector to execute, and executeConnector walks its chain of auto connectors.
	 * An exception while running one connector is logged and marks its target statement as failed;
	 * the remaining queued connectors still run. The jumped flag applies only to the first
	 * connector after it is set, because it is cleared after each one.
	 */
	protected void executeFlowSequence() {
        if (flowInstanceData.getConnectorToExecute() != null) {
            flowInstanceData.addConnectorsToQueue(flowInstanceData.getConnectorToExecute());
        }
        // Logs only when more than one connector starts out queued, for example fork branches or a
        // batch of scheduled connectors.
        if (!flowInstanceData.getConnectorsToExecuteQueue().isEmpty() && flowInstanceData.getConnectorsToExecuteQueue().size() > 1) {
        	WF_LOGGER.log("Initial connectors to execute queue size - "+flowInstanceData.getConnectorsToExecuteQueue().size());
        }
        while (!flowInstanceData.getConnectorsToExecuteQueue().isEmpty()) {         
            flowInstanceData.setConnectorToExecute(flowInstanceData.getConnectorsToExecuteQueue().poll());
            WFStatement.Connector connectorToExecute = flowInstanceData.getConnectorToExecute();
            WF_LOGGER.log("Connector to execute from queue : {0}", flowInstanceData.getConnectorToExecute());
            WF_LOGGER.log("Target Statement - " + connectorToExecute.getTargetStatement().getName()
                    + (connectorToExecute.getTargetPort() != null ? " Port - " + connectorToExecute.getTargetPort().toString() : "")
                    + (connectorToExecute.getTargetStatement().getAssociatedForkId() != null ? " Associated Fork id - " + connectorToExecute.getTargetStatement().getAssociatedForkId() : ""));
            if (flowInstanceData.getConnectorToExecute() instanceof WFStatement.VirtualTransition) {
                WF_LOGGER.log("Flow execution jumped/dissociated.");
                flowInstanceData.setFlowExecutionJumped(true);
            }
            if (flowInstanceData.isFlowExecutionJumped()) {
                // The flow left its previous position, so the statements it was waiting on are
                // collected and aborted later by discardCurrentWaitingStatements.
                addStatementsToBeDiscarded();
            }
            try {
                executeConnector();
            } catch (Exception e) {
            	WF_LOGGER.logSevere("Exception while executing the connector - " + flowInstanceData.getConnectorToExecute(), e);
                handleWorkFlowFailure(flowInstanceData.getConnectorToExecute().getTargetStatement());
            }
            flowInstanceData.setFlowExecutionJumped(false);
        }
    }
	
	/**
	 * Follows one chain of connectors. Each step either takes a pre-set output port for a skipped
	 * statement or fires the target statement. It then records the result and lets
	 * handleSuccessfulStatementExecution choose the next auto connector. The loop stops when no
	 * next connector is set, a statement is deferred to scheduling, a statement fails with no
	 * failure path, or the path changed in the database. The counter starts at 100 and is
	 * decremented before the test, so at most 100 steps run in one call, which bounds cyclic
	 * graphs.
	 */
	private void executeConnector() throws Exception {
        int SAFE_LOOP_COUNTER = 100;
        Long nodeExecutionStartTime = -1L;
        boolean firstConnector = true;
        do {
            nodeExecutionStartTime = System.currentTimeMillis();
            WFStatement.Connector connectorToExecute = flowInstanceData.getConnectorToExecute();
            WFStatement originalSourceStatement = null;
            WFStatement targetStatement = connectorToExecute.getTargetStatement();
            WFStatement prevExecutedStatement = flowInstanceData.getLastExecutedStatement();
            WFStatement.Connector prevExecutedConnector = flowInstanceData.getLastExecutedConnector();
            ActionResult statementActionResult = null;
            // executeFlowSequence already logged the first connector's target, so only the later
            // steps of the chain are logged here.
            if(!firstConnector){
                WF_LOGGER.log("Connector to be executed - " + connectorToExecute.getId());
                if (connectorToExecute.getSourceStatement() != null && connectorToExecute.getSourceStatement().getName() != null) {
                    WF_LOGGER.log("Source Statement - " + connectorToExecute.getSourceStatement().getName()
                            + (connectorToExecute.getSourcePort() != null ? " Port - " + connectorToExecute.getSourcePort().toString() : ""));
                }
                WF_LOGGER.log("Target Statement - " + connectorToExecute.getTargetStatement().getName()
                        + (connectorToExecute.getTargetPort() != null ? " Port - " + connectorToExecute.getTargetPort().toString() : "")
                        + (targetStatement.getAssociatedForkId() != null ? " Associated Fork id - " + targetStatement.getAssociatedForkId() : ""));
            }
            firstConnector = false;
            // A virtual transition may carry the statement the flow really jumped from. That
            // statement is passed to the history as the original source.
            if (connectorToExecute instanceof WFStatement.VirtualTransition
                    && ((WFStatement.VirtualTransition) connectorToExecute).getVirtualSourceStatement().isPresent()) {
                originalSourceStatement = ((WFStatement.VirtualTransition) connectorToExecute).getVirtualSourceStatement().get();
            }
            // Skipped statements do not fire. The first output port whose value matches the stored
            // value is used; when none matches, the port is empty, so no auto connector follows
            // from it. No history is written for a skipped step, because the result stays null.
            if (flowInstanceData.getStatementsToBeSkipped() != null
                    && flowInstanceData.getStatementsToBeSkipped().containsKey(targetStatement.getId())) {
                String portValue = flowInstanceData.getStatementsToBeSkipped().get(targetStatement.getId());
                Optional<WFStatement.Port> outputPort = targetStatement.getOutputPorts().stream().filter(port -> port.comparePortValue(portValue)).findFirst();
                flowInstanceData.setOutputPortToExecute(outputPort);
                WF_LOGGER.log("Statement execution skipped and output port is set as "+outputPort);
            } else {
                // A can-stop statement is deferred before it fires, so it runs entirely inside the
                // scheduled job, where isScheduleExecution is true.
                if (!isScheduleExecution && targetStatement.isCanStopAndContinueInSchedule()) {
                    handleSchedulingOfConnector(connectorToExecute);
                    break;
                }
                flowInstanceData.resetOutputPortToExecute();
                // The node-in-execution marker is set only while the statement fires, so a
                // resolver built during the dispatch can see which node is running.
                flowInstanceData.setNodeInExecution(targetStatement.getId());
                statementActionResult = fireStatement();
                flowInstanceData.resetNodeInExecution();
                // A failure path exists only when the dispatcher chose the FAILURE port and the
                // statement has outgoing connectors on it. In that case the failure is routed like
                // a normal port instead of stopping the flow.
                boolean isFailurePathPresent = flowInstanceData.getOutputPortToExecute().
                		map(port -> port.comparePortValue(WFStatement.DEFAULT_PORTS.FAILURE) && targetStatement.getOutgoingConnectors(port).isPresent()).orElse(false);
                WF_LOGGER.log(statementActionResult.isActionFailed ? "Action failed. Failure path present - "+isFailurePathPresent : null);
                if(statementActionResult.isActionFailed && !isFailurePathPresent) {
                	handleWorkFlowFailure(targetStatement);
                	ConnectorExecutionHistory.storeConnectorExecutionHistory(workFlowExecutionIO, flowInstanceData, statementActionResult, connectorToExecute,
                			prevExecutedConnector, originalSourceStatement, nodeExecutionStartTime);
                	break;
                }
            }
            // Moves the last executed connector and statement forward and clears the connector to
            // execute. The loop therefore ends unless handleSuccessfulStatementExecution sets the
            // next auto connector.
            flowInstanceData.setLastExecutedConnector(connectorToExecute).updateLastExecutedStatement(prevExecutedStatement, targetStatement).resetConnectorToExecute();
            handleSuccessfulStatementExecution();
            if (statementActionResult != null
                    && (flowInstanceData.getConnectorHistoriesToBeSkipped() == null || !flowInstanceData.getConnectorHistoriesToBeSkipped().contains(connectorToExecute.getId()))) {
                ConnectorExecutionHistory.storeConnectorExecutionHistory(workFlowExecutionIO, flowInstanceData, statementActionResult, connectorToExecute,
                        prevExecutedConnector, originalSourceStatement, nodeExecutionStartTime);
            }
            // Checked after every step against the stored instance. When another request has
            // already moved the flow, this run stops here and its own queue is cleared.
            if(isFlowPathChanged(targetStatement)) {
            	WF_LOGGER.log("Flow Path Changed. Breaking the loop");
            	break;
            }
        } while (flowInstanceData.getConnectorToExecute() != null && --SAFE_LOOP_COUNTER > 0);
    }
	
	private void addStatementsToBeDiscarded() {
        addStatementsToBeDiscarded(this.flowInstanceData);
    }

    /**
     * Collects the statement the flow waits on plus every waiting fork branch, and clears both on
     * the instance. Branch ids missing from the graph are dropped. The statements are only
     * appended to the transient object's list; their producers are aborted later in
     * discardCurrentWaitingStatements. A null instance is a no-op.
     */
    private void addStatementsToBeDiscarded(final FlowInstanceData flowInstanceData) {
        if (flowInstanceData == null) {
            WF_LOGGER.log("flowInstanceData is null, skipping discard collection");
            return;
        }

        final List<WFStatement> statementsToBeDiscarded = new ArrayList();

        final WFStatement waitingOnStatement = flowInstanceData.getWaitingOnStatement();

        if (waitingOnStatement != null) {
            statementsToBeDiscarded.add(waitingOnStatement);
        }

        final FlowGraphData flowGraphData = flowInstanceData.getFlowGraphData();

        flowInstanceData.getWaitingOnForkedStatementIds().ifPresent(waitingOnForkedStatementIds -> waitingOnForkedStatementIds.forEach(statementId ->
        {
            final WFStatement statement = flowGraphData.getStatement(statementId);
            if (statement != null) {
                statementsToBeDiscarded.add(statement);
            }
        }));

        flowInstanceData.clearWaitingOnForkedStatement();
        flowInstanceData.resetWaitingOnStatement();

        if (!statementsToBeDiscarded.isEmpty()) {
            WF_LOGGER.log("Collecting statements to be discarded: "+ statementsToBeDiscarded);
        }

        if(workFlowTransientObject!=null){
            workFlowTransientObject.addStatementsToBeDiscarded(statementsToBeDiscarded);
        }
    }
	
	/**
	 * Takes the pending discard list from the transient object and resets it, so each statement is
	 * discarded once per request. For each statement, the cached timer scheduler data is cleared
	 * and the signal producers built for that statement are aborted. The execution histories of
	 * those statements are then set to DISCARDED when an instance is loaded.
	 */
	protected void discardCurrentWaitingStatements() {
        List<WFStatement> discardedStatements = new ArrayList<>();
        if(workFlowTransientObject != null && workFlowTransientObject.getStatementsToBeDiscarded() != null){
            discardedStatements=  workFlowTransientObject.getStatementsToBeDiscarded();
            workFlowTransientObject.resetStatementsToBeDiscarded();
        }
        if (!discardedStatements.isEmpty()) {
            WF_LOGGER.log("Going to discard following statements - " + discardedStatements);
            discardedStatements.forEach(statement -> {
                this.workFlowExecutionIO.allEntityTimerSchedulerDO = Optional.empty();
                if (statement!=null) {
                    SignalProcessor.abortProducers(this.workFlowExecutionIO.currentEntityName, this.workFlowExecutionIO.entityID,
                            this.workFlowExecutionIO, this.flowFactory.buildActionDetail(statement));
                }
            });
            if (this.flowInstanceData != null) {
                final List<Long> discardedStatementIds = new ArrayList<>();
                discardedStatements.forEach(statement -> discardedStatementIds.add(statement.getId()));
                ConnectorExecutionHistory.updateConnectorExecutionHistoryForStatements(workFlowExecutionIO,
                		flowInstanceData, discardedStatementIds, FlowExecutionStatus.DISCARDED);
            }
        }
    }
	
	/**
	 * Returns true when this run must stop because its view of the instance is stale. With a
	 * stored instance, a LAST_UPDATED_TIME that differs from the in-memory time means another
	 * request saved it. For example, memory holding 1000 and the database holding 1200 counts as
	 * changed. This run's executions are then marked discarded, its own instance save is skipped,
	 * a flow-jumped entry is recorded when the stored transition differs, and the queue is
	 * cleared. Without a stored instance, a missing matching flow, or in-memory data that already
	 * has an id, also stops the run. Exceptions are logged and return false.
	 */
	private Boolean isFlowPathChanged(WFStatement statementToExecute) {
		WF_LOGGER.logFine("Inside flow path change method");
		Boolean breakFlowExecution = false;
		Long flowInstanceID= flowFactory.getFlowInstanceID(), flowID= flowFactory.getMatchingFlowID();
		WF_LOGGER.logFine("FlowInstanceID - {0}, FlowId - {1}", new Object[] {flowInstanceID, flowID});
		try {
			if(flowInstanceID != null) { 
				SelectQuery flowInstanceQuery = (SelectQuery) new SelectQueryImpl(Table.getTable("FlowInstance"));
				flowInstanceQuery.addSelectColumn(Column.getColumn("FlowInstance", "LAST_UPDATED_TIME"));
				flowInstanceQuery.addSelectColumn(Column.getColumn("FlowInstance", "CURRENT_TRANSITION_ID"));
				flowInstanceQuery.addSelectColumn(Column.getColumn("FlowInstance", "FLOW_INSTANCE_ID"));
				flowInstanceQuery.setCriteria(new Criteria(Column.getColumn("FlowInstance", "FLOW_INSTANCE_ID"), flowInstanceID, QueryConstants.EQUAL));
				DataObject minimalFlowInstanceDO = DataAccessUtil.getInstance().get(flowInstanceQuery);
				Row flowInstanceRow = minimalFlowInstanceDO.getFirstRow("FlowInstance");
				Long lastUpdatedTime = flowInstanceRow.getLong("LAST_UPDATED_TIME");		
				Long currentTransitionID = flowInstanceRow.getLong("CURRENT_TRANSITION_ID");
				WF_LOGGER.logFine("Last updated time in DB - {0}, in flowinstancedata - {1}", new Object[] {lastUpdatedTime, flowInstanceData.getLastUpdatedTime()});
				// A null stored time, or one equal to memory, means no other request saved the
				// instance since it was loaded, so the walk goes on.
				if(lastUpdatedTime == null || lastUpdatedTime.equals(flowInstanceData.getLastUpdatedTime())) {
					return breakFlowExecution;
				}
				flowInstanceData.setSkipFlowInstanceHistory(true);
				ConnectorExecutionHistory connectorExecutionHistory = flowInstanceData.getExecutionHistory(flowInstanceData.getFlowInstanceID(), workFlowExecutionIO.loginUserID, flowConfig, workFlowExecutionIO);
				connectorExecutionHistory.updateExecutionResultForWorkFlowExecutions(ConnectorExecutionResult.getDiscardedResult(new JSONObject()));
				// When the other request took a different transition, a virtual connector to that
				// transition's target is recorded as a jump. It starts from the statement this run
				// just executed, so the history shows where the flow really went.
				if(!Objects.equals(currentTransitionID,flowInstanceData.getCurrentTransitionID())) {
					Optional<WFStatement.TransitionConnector> transitionConnector = flowInstanceData.getFlowGraphData().getTransitionConnector(currentTransitionID);		
					if(transitionConnector.isPresent()) {
						WFStatement targetNode = transitionConnector.get().getTargetStatement();
						WFStatement.VirtualConnector virtualConnector = new WFStatement.VirtualConnector(targetNode);
						JSONObject additionalInfo = connectorExecutionHistory.getAdditionInfoJSON(virtualConnector, true,null);
						connectorExecutionHistory.recordNewExecutionHistory(virtualConnector, null, ConnectorExecutionResult.getFlowJumpedResult(additionalInfo), statementToExecute, targetNode, null, null, true);
					}
				}
				flowInstanceData.getConnectorsToExecuteQueue().clear();
				breakFlowExecution = true;
			} else{
				// The factory has no instance id here. With no matching flow, or with the
				// in-memory data already holding an id, the flow is treated as removed or
				// replaced, and this run's executions are cleared rather than discarded.
				if(flowID == null ||  flowInstanceData.getFlowInstanceID()!= null) {
					flowInstanceData.setSkipFlowInstanceHistory(true);
					flowInstanceData.getConnectorsToExecuteQueue().clear();
					ConnectorExecutionHistory connectorExecutionHistory = flowInstanceData.getExecutionHistory(flowInstanceData.getFlowInstanceID(), workFlowExecutionIO.loginUserID, flowConfig, workFlowExecutionIO);
					connectorExecutionHistory.clearAllWorkFlowExecutions();
					breakFlowExecution = true;
				}
			}
		}catch(Exception e) {
			WF_LOGGER.logSevere("Exception while checking flow path changed - ", e);
		}
		return breakFlowExecution;
	}
	
	/**
	 * Called when a signal reports that the entity produced by a statement was deleted. The
	 * statement is marked as the failed one it waits on, and every execution targeting it becomes
	 * FAILED with a localized "is deleted" message built in the system user's locale. The instance
	 * is then saved. An id not found in the graph changes nothing.
	 */
	private void handleEntityDeletion(final Long statementID, final String producerEntity) throws Exception {
        WFStatement statement = flowInstanceData.getFlowGraphData().getStatement(statementID);
        if(statement != null) {
        	handleWorkFlowFailure(statement);
            ConnectorExecutionHistory connectorExecutionHistory = flowInstanceData.getExecutionHistory(flowInstanceData.getFlowInstanceID(), workFlowExecutionIO.loginUserID, flowConfig, workFlowExecutionIO);
            Entity associatedEntity = Entity.getByName(producerEntity);
            if(connectorExecutionHistory !=null && associatedEntity != null) {
            	WF_LOGGER.logFine("Associated entity - {0} created with statement - {1} is deleted. Handling execution history for the same", new Object[] {associatedEntity.getName(), statement.getName()});
                JSONObject additionalInfo = new JSONObject();
                Long systemUserId = ServiceDeskUtil.getInstance().getSystemUser();
                String errorMsg = FlowBuilderUtil.getI18NedMessage("common.is_deleted", new Object[] {FlowBuilderUtil.getI18NedMessage("associated.as.prefix",new Object[] {associatedEntity.getDisplayValue()}, systemUserId)}, systemUserId);
                additionalInfo.put("error_message", errorMsg);
                connectorExecutionHistory.bulkUpdateExecutionStatusByTargetStatementID(Arrays.asList(statement.getId()), FlowExecutionStatus.FAILED, additionalInfo);
            }
            persistFlow();
        }
    }
	
	/**
	 * Closes the waiting history of the statement a signal resumes. In a fork, the branch's
	 * history is set to COMPLETED, the connector id returned first becomes the last executed
	 * connector, and the branch leaves the waiting list. Otherwise, when the flow waits directly
	 * on that statement, the wait is cleared and an empty successful result is stored for the last
	 * executed connector.
	 */
	private void updateExecutionHistory(Long lastExecutedStatement) {
        boolean isExecutionWaitingOnFork = flowInstanceData.getWaitingOnStatement() != null && Arrays.asList(WFStatement.STATEMENT_TYPES.FORK, WFStatement.STATEMENT_TYPES.JOIN).contains(flowInstanceData.getWaitingOnStatement().getStatementType());
        if (isExecutionWaitingOnFork) {
     	    if(flowInstanceData.getWaitingOnForkedStatementIds().isPresent() && flowInstanceData.getWaitingOnForkedStatementIds().get().contains(lastExecutedStatement)) {
     	    long lastExecutedConnectorId =  ConnectorExecutionHistory.updateConnectorExecutionHistoryForStatements(workFlowExecutionIO, flowInstanceData, Arrays.asList(lastExecutedStatement), FlowExecutionStatus.COMPLETED).get(0);
     	    flowInstanceData.setLastExecutedConnector(flowInstanceData.getFlowGraphData().getFlowConnector(lastExecutedConnectorId));
     	    // The argument is a Long, so List.remove(Object) runs and removes the id itself, not
     	    // the element at that index.
     	    flowInstanceData.getWaitingOnForkedStatementIds().get().remove(lastExecutedStatement);
            }
        } else if (flowInstanceData.getWaitingOnStatement() != null && flowInstanceData.getWaitingOnStatement().getId().equals(lastExecutedStatement)) {
            flowInstanceData.resetWaitingOnStatement();
            ConnectorExecutionHistory.storeConnectorExecutionHistory(workFlowExecutionIO,
            		flowInstanceData, new ActionResult(), flowInstanceData.getLastExecutedConnector(), flowInstanceData.getLastExecutedConnector(), null, null);
        }
    }
	
	/**
	 * The dispatcher class depends on the statement action type and the current invocation type.
	 * It is built with the IO, the target statement as the action detail, and the instance data.
	 * executeConnector reads the chosen output port from the instance data afterwards, not from
	 * the returned result.
	 */
	private ActionResult fireStatement() throws Exception {
		StatementActionDispatcher statementActionDispatcher = (StatementActionDispatcher) flowConfig.getActionDispatcherClass(WorkFlowConfig.ActionType.FLOW_STATEMENT, this.workFlowExecutionIO.invocationType)
				.getConstructor(WorkFlowExecutionIO.class, ActionDetail.class, FlowInstanceData.class)
				.newInstance(workFlowExecutionIO, flowInstanceData.getConnectorToExecute().getTargetStatement(), flowInstanceData);
        statementActionDispatcher.fire(bindings);
        return statementActionDispatcher.getActionResult();
    }
	
	/**
	 * Adds the connector to the instance's schedule list and marks the flow SCHEDULED.
	 * executePostDBFlows sees the non-empty list and hands it to scheduleFlow.
	 */
	private void handleSchedulingOfConnector(WFStatement.Connector connectorToExecute) {
		flowInstanceData.addConnectorToSchedule(connectorToExecute).setExecutionStatus(FlowExecutionStatus.SCHEDULED);
		WF_LOGGER.log("Flow sequence halted; the connector is being scheduled for later execution - " + connectorToExecute);
	}
	
	/**
	 * Decides what follows a statement that ran or was skipped. It either sets the next auto
	 * connector, queues the branches of a fork, or records what the flow now waits on. START and
	 * END then override the status, and leaving a failure status clears the failed event time.
	 * Join handling drops queued connectors of its fork and resets the fork state before the flow
	 * continues past the join.
	 */
	private void handleSuccessfulStatementExecution() {
        WFStatement executedStatement = flowInstanceData.getLastExecutedStatement();
        Optional<WFStatement.Port> outputPortToExecute = flowInstanceData.getOutputPortToExecute();
        FlowExecutionStatus prevExecutionStatus = flowInstanceData.getExecutionStatus();
        boolean isForkedStatement = executedStatement.getAssociatedForkId() != null;
        WF_LOGGER.logFine("Is statement executed inside fork? - {0}, Output port present - {1}", new Object[] { isForkedStatement, outputPortToExecute.isPresent() });
        // This is a separate if, not part of the chain below. A non-forked statement with an
        // output port resets the wait and sets IN_PROGRESS, and the chain below may still set a
        // wait again.
        if (!isForkedStatement && outputPortToExecute.isPresent()) {
            flowInstanceData.resetWaitingOnStatement().setExecutionStatus(FlowExecutionStatus.IN_PROGRESS);
        } if (outputPortToExecute.isPresent() && executedStatement.getDirectAutoConnectorForPort(outputPortToExecute.get()).isPresent()) {
            // A branch that continues on its own is no longer waited on by its fork.
            if (flowInstanceData.getWaitingOnForkedStatementIds().isPresent()) {
                flowInstanceData.getWaitingOnForkedStatementIds().get().remove(executedStatement.getId());
            }
            // Passing a join ends the fork. Join data for it is cleared, connectors still queued
            // for statements in that fork are removed, and, when any were removed, the fork's
            // history gets a completed message. The remaining fork waits are collected for
            // discard.
            if (executedStatement.getStatementType().equals(WFStatement.STATEMENT_TYPES.JOIN)) {
                ((ArrayList) flowInstanceData.getJoinData().get(executedStatement.getId())).clear();
                Long forkId = ((WFStatement.JoinStatement) executedStatement).getForkId();
                if (!flowInstanceData.getConnectorsToExecuteQueue().isEmpty()) {
                    boolean isForkedStatementsPresentInQueue = flowInstanceData.getConnectorsToExecuteQueue()
                            .removeIf(connector -> connector.getTargetStatement() != null
                                            && connector.getTargetStatement().getAssociatedForkId() != null
                                            && connector.getTargetStatement().getAssociatedForkId().equals(forkId));
                    if ((isForkedStatementsPresentInQueue)) {
                        ConnectorExecutionHistory connectorExecutionHistory = flowInstanceData.getExecutionHistory(
                                flowInstanceData.getFlowInstanceID(), workFlowExecutionIO.loginUserID, flowConfig, workFlowExecutionIO);
                        ConnectorExecutionResult connectorExecutionResult =
                                ConnectorExecutionResult.getCompletedResult(
                                        new JSONObject().put("message", FlowBuilderUtil.getI18NedMessage("fork.execution.msg")));
                        connectorExecutionHistory.recordExecutionHistoryUpdate(null, forkId, connectorExecutionResult);
                    }
                }
                addStatementsToBeDiscarded();
                flowInstanceData.resetForkedExecutions();
            }
            WFStatement.Connector autoConnectorToExecuteNext = (WFStatement.Connector) executedStatement.getDirectAutoConnectorForPort(outputPortToExecute.get()).get();
            WF_LOGGER.log("Next direct auto connector - {0}", autoConnectorToExecuteNext);
            // The next statement is also deferred when it can stop and this is not a scheduled
            // run; otherwise it becomes the next step of executeConnector's loop.
            if (!this.isScheduleExecution && autoConnectorToExecuteNext.getTargetStatement().isCanStopAndContinueInSchedule()) {
                this.handleSchedulingOfConnector(autoConnectorToExecuteNext);
            } else {
            	flowInstanceData.setConnectorToExecute(autoConnectorToExecuteNext);
            }
        } else if (executedStatement.getStatementType().equals(WFStatement.STATEMENT_TYPES.FORK)
                && flowInstanceData.getForkedConnectors().isPresent() && !flowInstanceData.getForkedConnectors().get().isEmpty()) {
            Queue<WFStatement.Connector> forkedConnectors = flowInstanceData.getForkedConnectors().get();
            while (!forkedConnectors.isEmpty()) {
                flowInstanceData.addConnectorsToQueue(forkedConnectors.poll());
            }
            flowInstanceData.setWaitingOnStatement(flowInstanceData.getForkStatementUnderExecution().get())
                    .setExecutionStatus(FlowExecutionStatus.WAITING)
                    .setForkStatementExecution((WFStatement.ForkStatement) executedStatement);
        } else if (!flowInstanceData.isForkedExecution() && !isForkedStatement
                || WFStatement.STATEMENT_TYPES.JOIN.equals(executedStatement.getStatementType())
                || (flowInstanceData.getWaitingOnForkedStatementIds().isPresent() && flowInstanceData.getWaitingOnForkedStatementIds().get().contains(executedStatement.getId()))) {
            if (!Arrays.asList(WFStatement.STATEMENT_TYPES.START, WFStatement.STATEMENT_TYPES.END, WFStatement.STATEMENT_TYPES.STATE)
                    .contains(executedStatement.getStatementType()) && !isForkedStatement) {
                flowInstanceData.setWaitingOnStatement(executedStatement);
                flowInstanceData.setExecutionStatus(WFStatement.STATEMENT_TYPES.JOIN.equals(executedStatement.getStatementType())
                        && FlowExecutionStatus.FAILED.equals(prevExecutionStatus) ? FlowExecutionStatus.FAILED : FlowExecutionStatus.WAITING);
            }
        } else {
            // A branch statement with nowhere to go joins the fork's waiting list.
            flowInstanceData.addWaitingOnForkedStatement(flowInstanceData.getLastExecutedStatement());
            if (!FlowExecutionStatus.FAILED.equals(prevExecutionStatus)) { // To retain the failed status if it was marked fail
              flowInstanceData.setExecutionStatus(FlowExecutionStatus.WAITING);
              }
        }
        switch (executedStatement.getStatementType()) {
            case START: {
                flowInstanceData.setExecutionStatus(FlowExecutionStatus.YET_TO_START);
                break;
            }
            case END: {
                flowInstanceData.setExecutionStatus(FlowExecutionStatus.COMPLETED);
                break;
            }
        }
        if (prevExecutionStatus.isFailureStatus() && !flowInstanceData.getExecutionStatus().isFailureStatus()) {
            flowInstanceData.setFailedEventTime(null);
        }
    }
	 
	 /**
	  * Saves the instance unless isFlowPathChanged asked to skip it. When the record had an old
	  * instance but now has none, on a non-delete operation, the old FlowInstance row is deleted.
	  * If the workflow itself is unchanged, the mapping rows are deleted too, the bean keys are
	  * nulled, and the mapping rows queued by MAP_ID are removed. Sub-processes are saved before
	  * the parent, and each is registered on the parent by its initiating statement, flow id and
	  * instance id.
	  */
	 public void persistFlow() throws Exception {
		 	String mappingTableName = flowConfig.getTableForEntityFlowMapping();
		 	if(flowInstanceData != null && flowInstanceData.getskipFlowInstanceHistory()){
		 		WF_LOGGER.logFine("Skipping history persistence as skipFlowInstanceHistory in flowInstanceData is set to true.");
		 		return;
		 	}
			BaseType oldFlowInstanceIDBaseType= workFlowExecutionIO.bindings.getValue(new Variable("old.flow_instance.id"));
 			Long oldFlowInstanceID = oldFlowInstanceIDBaseType.getValue() != null ? Long.valueOf(oldFlowInstanceIDBaseType.getValue().toString()): null;
            BaseType oldFlowIDBaseType = workFlowExecutionIO.bindings.getValue(new Variable("old.workflow.id"));
            Long oldFlowID = oldFlowIDBaseType.getValue() != null ? Long.valueOf(oldFlowIDBaseType.getValue().toString()) : null; 
            // Only counts as changed when both the old flow id and the current instance are known
            // and the ids differ.
            boolean isWorkFlowChanged = oldFlowID != null && flowInstanceData != null && !oldFlowID.equals(flowInstanceData.getFlowGraphData().getId());
			if (oldFlowInstanceID != null &&  ! EntityOperation.DELETE.equals( workFlowExecutionIO.entityOperation) && (flowInstanceData == null || flowInstanceData.getFlowInstanceID() == null)) {
				 WF_LOGGER.log("Deleting old flowInstance id {0}", oldFlowInstanceID);
				 if(isWorkFlowChanged)
	           	{
					DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("FlowInstance","FLOW_INSTANCE_ID"), oldFlowInstanceID, QueryConstants.EQUAL));
	           		 
	           	}
				 else {
				 DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn(mappingTableName, "FLOW_INSTANCE_ID"), oldFlowInstanceID, QueryConstants.EQUAL));
				 DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("FlowInstance", "FLOW_INSTANCE_ID"), oldFlowInstanceID, QueryConstants.EQUAL));
				// Clearing flow instance and workflow from the incoming bean object
	              workFlowExecutionIO.bindings.getNewEntityObject().put("flow_instance", JSONObject.NULL);
	              workFlowExecutionIO.bindings.getNewEntityObject().put("workflow", JSONObject.NULL);
	              if(!workFlowTransientObject.getFlowMappingRowsToBeDeleted().isEmpty()) 
	              {
	            	  DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn(flowConfig.getTableForEntityFlowMapping(), "MAP_ID"), workFlowTransientObject.getFlowMappingRowsToBeDeleted().toArray(), QueryConstants.IN));
	              }
				 }
			}
			 if(flowInstanceData != null) {
				List<FlowInstanceData> subProcesses = flowInstanceData.getAllSubProcesses();
				 if(subProcesses != null) {
					 long subProcessSize = subProcesses.size();
					 for(int i=0; i< subProcessSize; i++) {
						 FlowInstanceData subProcessesFlowInstanceData = subProcesses.get(i);
						 persistFlowInstanceData(subProcessesFlowInstanceData);
						 flowInstanceData.addToAssociatedSubProcesses(subProcessesFlowInstanceData.getParentProcessFlowAssociationData().initiatedStatementID,
								 subProcessesFlowInstanceData.getFlowGraphData().getId(), subProcessesFlowInstanceData.getFlowInstanceID());
					 }
				 }
				 // Applies only to the associate_workflow convenience operation. The failure
				 // message is added to the transient object's response messages, and saving still
				 // continues.
				 if("associate_workflow".equals(workFlowTransientObject.getWorkflowConvOperation())) {
				    if(FlowExecutionStatus.YET_TO_START.equals(flowInstanceData.getExecutionStatus()) && flowInstanceData.getFlowGraphData().hasStateField()) { // Execution could not start as the value present in state field does not fit into the associated workflow.
					    WF_LOGGER.log("Execution not yet started as the state field value present is not compatible to associated workflow");
						EntityMessages em=workFlowTransientObject.getResponseMessage();
				    	em.addMessageObj(new Message(MessageType.FAILED, APICodes.CodeEnum.INVALID_FIELD_VALUE.getCode(), FlowBuilderUtil.getI18NedMessage("wf.start.err.msg")));
				    }
				 }
				 persistFlowInstanceData(flowInstanceData);
			 }
	 }
	 
	/**
	 * Writes one instance to the FlowInstance row and, for a new top-level instance, links it in
	 * the entity's mapping row. When the stored LAST_UPDATED_TIME differs from memory, another
	 * request saved it first; this run's executions are discarded with a parallel-path message,
	 * and nothing is written. New rows are always added, while existing rows are updated only when
	 * the stored data changed.
	 */
	protected void persistFlowInstanceData(FlowInstanceData flowInstanceData) throws Exception {
		String mappingTableName = flowConfig.getTableForEntityFlowMapping(), mappingTableColumnName = flowConfig.getEntityColumnForEntityFlowMapping();
		 Field flowInstance = EntityFields.getFieldByName(Entity.getByName(workFlowExecutionIO.currentEntityName), "flow_instance");
		 Field workFlowField = EntityFields.getFieldByName(Entity.getByName(workFlowExecutionIO.currentEntityName), "workflow");
		 FlowGraphData flowGraphData = flowInstanceData.getFlowGraphData();
		 DataObject flowInstanceDO = null, mappingDO = null;
		 Row instanceRow = null, mappingRow = null;
		 if(flowInstanceData.getFlowInstanceID() != null){
			Long lastUpdatedTime = (Long) DataAccessUtil.getInstance().get("FlowInstance", new Criteria(Column.getColumn("FlowInstance", "FLOW_INSTANCE_ID"), flowInstanceData.getFlowInstanceID(), QueryConstants.EQUAL)).getFirstValue("FlowInstance", "LAST_UPDATED_TIME");
			if(lastUpdatedTime != null && !lastUpdatedTime.equals(flowInstanceData.getLastUpdatedTime())){ 
				ConnectorExecutionHistory connectorExecutionHistory = flowInstanceData.getExecutionHistory(flowInstanceData.getFlowInstanceID(), workFlowExecutionIO.loginUserID, flowConfig, workFlowExecutionIO);
				connectorExecutionHistory.updateExecutionResultForWorkFlowExecutions(ConnectorExecutionResult.getDiscardedResult(new JSONObject().put("message", FlowBuilderUtil.getI18NedMessage("parallel.flow.path"))));
				return;
			}
		 }
		 if(flowInstanceData.getFlowInstanceID() != null) {
			 // A DataObject already loaded with the instance is reused. Otherwise it is fetched,
			 // with no entity id for sub-processes, since those are not tied to the record's
			 // mapping.
			 flowInstanceDO = flowInstanceData.getFlowInstanceDO().isPresent() ? (DataObject)flowInstanceData.getFlowInstanceDO().get() : flowFactory.getFlowInstanceDO(flowInstanceData.getFlowInstanceID(), flowInstanceData.isSubProcessData() ? null : workFlowExecutionIO.entityID);
			 instanceRow = flowInstanceDO.getFirstRow("FlowInstance");
			 mappingRow = flowInstanceDO.getFirstRow(mappingTableName);
			 mappingRow.set(workFlowField.getColumnName(), flowGraphData.getId());
		 }
		 else {
			 flowInstanceDO = ResourcesUtil.getInstance().constructDataObject();
			 instanceRow = new Row("FlowInstance");
			 flowInstanceDO.addRow(instanceRow);
		 }
		instanceRow.set("MODULEID", WorkFlowRuleUtil.getModuleId(workFlowExecutionIO.currentEntityName));

		 JSONObject flowInstanceDataJson = flowInstanceData.getStoredData().toJSONObject();

		 // The row always gets the new time, but memory takes it only when data changed. Unchanged
		 // rows are not updated, so memory and database keep the same time.
		 Long lastUpdateTime = System.currentTimeMillis();
		 if (flowInstanceData.getStoredData().isDataModified()) {
			 flowInstanceData.setLastUpdatedTime(lastUpdateTime);
		 }
		// Each column-backed key is removed from the JSON as it is copied to its column. Whatever
		// remains is saved as INSTANCE_DATA, and the waiting fork ids go to ForkStatements
		// instead.
		flowInstanceDataJson.remove("waiting_on_forked_statement_ids");
		flowInstanceDataJson.remove("last_updated_time");

		// The stored JSON holds the status as the enum object itself, which this cast relies on.
		FlowExecutionStatus executionStatus = (FlowExecutionStatus) flowInstanceDataJson.remove("execution_status");
		instanceRow.set("EXECUTION_STATUS", executionStatus.getId());
		instanceRow.set("CURRENT_STATE_ID", flowInstanceDataJson.remove("current_state_id"));
		instanceRow.set("WAITING_ON_STATEMENT_ID", flowInstanceDataJson.remove("waiting_on_statement_id"));
		instanceRow.set("LAST_EXECUTED_CONNECTOR_ID", flowInstanceDataJson.remove("last_executed_connector_id"));
		instanceRow.set("LAST_EXECUTED_STATEMENT_ID", flowInstanceDataJson.remove("last_executed_statement_id"));
		instanceRow.set("CURRENT_TRANSITION_ID", flowInstanceDataJson.remove("current_transition_id"));
		instanceRow.set("LAST_UPDATED_TIME", lastUpdateTime);
		instanceRow.set("FAILURE_EVENT_TIME", flowInstanceDataJson.remove("failure_event_time"));
		instanceRow.set("INSTANCE_DATA", flowInstanceDataJson);

		// Works on the executor's own flowInstanceData field, not on the instance passed to this
		// method.
		persistForkStatements();
		 WF_LOGGER.logFine("Flow Instance DO before persisting - {0}", new Object[]{flowInstanceDO});
		 if(flowInstanceData.getFlowInstanceID() != null){
			 if(flowInstanceData.getStoredData().isDataModified()) {
				 DataAccessUtil.getInstance().update(flowInstanceDO);
			 }
		 }
		 else{
			 DataAccessUtil.getInstance().add(flowInstanceDO);
		 }
		  	// For a resume request made by a real user, a message is added. No data change gives a
		  	// FAILED NO_DIFF_ABORT message and turns off history persistence; a failure status
		  	// gives a failed message; otherwise the message is success. The first executed
		  	// connector's result is tagged with the resume message.
		  	if("resume_workflow".equals(APIContext.getAPIRequest().convenienceOperationName) && !(ServiceDeskUtil.getInstance().getSystemUser().equals(workFlowExecutionIO.loginUserID))) {
		  		String msg = "trigger.workflow.msg";
				MessageType messageType = MessageType.SUCCESS;
				Integer errorCode = null;
				EntityMessages em = new EntityMessages(workFlowExecutionIO.entityID);
				if (!flowInstanceData.getStoredData().isDataModified()) {
		        	workFlowExecutionIO.persistHistory = false;
		        	msg = "resume.nochanges.msg";
		        	messageType = MessageType.FAILED;
		        	errorCode = APICodes.CodeEnum.NO_DIFF_ABORT.getCode();
		        }
				else if(flowInstanceData.getExecutionStatus().isFailureStatus()) {
					msg = "resume.execution.failed";
					messageType = MessageType.FAILED;
				}
				msg = SDResourceBundle.getI18nMsg(msg);
				Message message = errorCode != null ? new Message(messageType,errorCode,msg) : new Message(messageType,msg);
				em.addMessageObj(message);
				APIContext.getAPIRequest().addMessage(em);
				ConnectorExecutionHistory connectorExecutionHistory = flowInstanceData.getExecutionHistory(flowInstanceData.getFlowInstanceID(), workFlowExecutionIO.loginUserID, flowConfig, workFlowExecutionIO);
				ConnectorExecutionResult result = connectorExecutionHistory.getFirstExecutedConnectorResult();
				if(result!=null){
					JSONObject additionalInfo = result.getAdditionalInfo();
					if(additionalInfo==null) {
						additionalInfo = new JSONObject();
					}
					additionalInfo.put("message",FlowBuilderUtil.getI18NedMessage("resume.msg"));
				}
			}
		 // After add, the DataObject holds the generated id; for an update it holds the existing
		 // one.
		 Long flowInstanceID= (Long) flowInstanceDO.getFirstValue("FlowInstance", "flow_instance_id".toUpperCase());
		 // Only a new top-level instance is linked. The entity's mapping row is looked up by the
		 // entity column and gets the new instance and flow ids. If no mapping row exists, nothing
		 // is linked.
		 if (!(flowInstanceData.isSubProcessData()) && flowInstanceData.getFlowInstanceID() == null) {
			 mappingDO = DataAccessUtil.getInstance().get(mappingTableName, new Criteria(Column.getColumn(mappingTableName, 
					 mappingTableColumnName), workFlowExecutionIO.entityID, QueryConstants.EQUAL));
			 if(mappingDO != null && !mappingDO.isEmpty()) {
			 mappingRow = mappingDO.getFirstRow(mappingTableName);
			 mappingRow.set(flowInstance.getColumnName(), flowInstanceID);
			 mappingRow.set(workFlowField.getColumnName(), flowGraphData.getId());
			 DataAccessUtil.getInstance().update(mappingDO);
			 }		
		 }
		flowInstanceData.setFlowInstanceID(flowInstanceID);
		EntityBeanObject newBean = (EntityBeanObject) bindings.getNewEntityObject();
	     // Tracking of user-given keys is switched off before flow_instance is added, and this
	     // method does not switch it back on.
	     newBean.trackUserGivenJSONKeys(false);
	    newBean.put("flow_instance", EntityBeanObject.getNewBeanObject(Entity.getByName("flow_instance")).put("id", flowInstanceID));
	 }
	 
	 /**
	  * Keeps the ForkStatements rows equal to the branches still waited on. With no waiting
	  * branches, all rows for the instance are deleted. While the flow waits on a fork or join,
	  * rows of branches no longer waited on are deleted and new branch ids are inserted. For
	  * example, stored {11, 12} and waiting [12, 13] delete 11 and insert 13.
	  */
	 private void persistForkStatements() throws Exception {
	     Optional<DataObject> oldFlowInstanceDO = flowInstanceData.getFlowInstanceDO();
	     if (flowInstanceData.getFlowInstanceID() != null && !flowInstanceData.getWaitingOnForkedStatementIds().isPresent() && oldFlowInstanceDO.isPresent() && oldFlowInstanceDO.get().containsTable("ForkStatements")) {
	       Criteria criteria = new Criteria(Column.getColumn("ForkStatements", "FLOW_INSTANCE_ID"), flowInstanceData.getFlowInstanceID(), QueryConstants.EQUAL);
	       DataAccessUtil.getInstance().delete(criteria);
	     } else if (flowInstanceData.getWaitingOnStatement() != null && Arrays.asList(new WFStatement.STATEMENT_TYPES[] { WFStatement.STATEMENT_TYPES.FORK, WFStatement.STATEMENT_TYPES.JOIN }).contains(flowInstanceData.getWaitingOnStatement().getStatementType())) {
	       List<Long> executedStatement = new ArrayList<>();
	       List<Long> oldStatementIds = new ArrayList<>();
	       List<Long> forkedStatementIds = new ArrayList<>();
	       if (flowInstanceData.getWaitingOnForkedStatementIds().isPresent())
	         forkedStatementIds = (List<Long>)flowInstanceData.getWaitingOnForkedStatementIds().get().stream().distinct().collect(Collectors.toList()); 
	       if (oldFlowInstanceDO.isPresent() && ((DataObject)oldFlowInstanceDO.get()).containsTable("ForkStatements"))
	         ((DataObject)oldFlowInstanceDO.get()).getRowsAsStream("ForkStatements").forEach(row -> {
	               long statementId = row.getLong("STATEMENT_ID");
	               oldStatementIds.add(Long.valueOf(statementId));
	               if (!flowInstanceData.getWaitingOnForkedStatementIds().isPresent() || !((List<Long>)flowInstanceData.getWaitingOnForkedStatementIds().get()).contains(Long.valueOf(statementId)))
	                 executedStatement.add(Long.valueOf(statementId)); 
	             }); 
	       WF_LOGGER.logFine("Forked Statement Ids - {0}, Old statements - {1}", new Object[] { forkedStatementIds, oldStatementIds });
	       forkedStatementIds.removeAll(oldStatementIds);
	       if (!executedStatement.isEmpty()) {
	         Criteria forkStmtDeleteCriteria = (new Criteria(Column.getColumn("ForkStatements", "STATEMENT_ID"), executedStatement.toArray(), QueryConstants.IN)).and(new Criteria(Column.getColumn("ForkStatements", "FLOW_INSTANCE_ID"), flowInstanceData.getFlowInstanceID(), QueryConstants.EQUAL));
	         DataAccessUtil.getInstance().delete(forkStmtDeleteCriteria);
	       } 
	       if (!forkedStatementIds.isEmpty()) {
	         DataObject forkStatementsDO = ResourcesUtil.getInstance().constructDataObject();
	         forkedStatementIds.forEach(forkStatementId -> {
	               try {
	                 Row row = new Row("ForkStatements");
	                 row.set("FLOW_INSTANCE_ID", flowInstanceData.getFlowInstanceID());
	                 row.set("STATEMENT_ID", forkStatementId);
	                 forkStatementsDO.addRow(row);
	               } catch (Exception e) {
	                 WF_LOGGER.logSevere("Exception while persisting fork statements.", e);
	               } 
	             });
	         WF_LOGGER.logFine("Fork statements DO to be added - {0}", new Object[] { forkStatementsDO });
	         DataAccessUtil.getInstance().add(forkStatementsDO);
	       } 
	     } 
	   }
	 
	/**
	 * The failure JSON must hold key, error_code and value, or org.json throws JSONException. The
	 * negate code goes through the negate dispatcher, which may return normally. Every other code
	 * is thrown as a WorkFlowException wrapping an SDPAPIException.
	 */
	private void handleException(JSONObject errorMsg) throws Exception{
		 String key = errorMsg.getString("key");
		 int errorCode = errorMsg.getInt("error_code");
		 JSONArray value = errorMsg.getJSONArray("value");
		 if (APICodes.CodeEnum.FLOW_BUILDER_NEGATE.getCode() == errorCode) {
			 throwNegateException(key, value, errorCode);
		 }
		 else{
			 throw new WorkFlowException(new SDPAPIException(key, new Object[]{value}, errorCode, (JSONObject) null), Boolean.FALSE, null);
		 }
	}
	 
	/**
	 * Fires the configured negate action with the message key, its parameters and the error code.
	 * A WorkFlowException that carries an exception is unwrapped and thrown. Otherwise it is
	 * logged and this method returns, so callers go on after a negate that produced no error.
	 */
	public void throwNegateException(String negateReason, JSONArray reasonParams, Integer errorCode) throws SDPAPIException,Exception
	{
		try
		{
			NegateActionDispatcher.NegateActionDetail negateActionDetail = new NegateActionDispatcher.NegateActionDetail(workFlowExecutionIO.currentEntityName, flowConfig.getActionDispatcherClass(WorkFlowConfig.ActionType.NEGATE, this.workFlowExecutionIO.invocationType)).setNegateReasonI18NStr(negateReason).setNegateReasonParams(reasonParams).setErrorCode(errorCode);
			negateActionDetail.fire(this.workFlowExecutionIO);	
		}
		catch(WorkFlowException wfe) {
			if(wfe.hasExceptionToBeThrown()){
				throw (Exception) wfe.getException().get();
			}
			else {
				WF_LOGGER.logSevere("Exception occurred while handling negate exception - ", wfe);
			}
		}
	}
	
	/**
	 * Builds a single severe log line with the entity name, the entity id when present and the
	 * exception message. Any error while logging is itself caught, so this never throws.
	 */
	protected final void logUnknownException(Exception ex) {
		try {
			final StringBuilder messageBuilder = new StringBuilder("Unknown error occurred. ");
			messageBuilder.append("WorkFlow. Module : ").append(workFlowExecutionIO.currentEntityName).append(". ");
			final Long entityID = workFlowExecutionIO.entityID;
			if (entityID != null) {
				messageBuilder.append("Entity ID : ").append(entityID.toString()).append(". ");
			}
			if (ex != null && ex.getMessage() != null) {
				messageBuilder.append("Exception message : ").append(ex.getMessage());
			}
			WF_LOGGER.logSevere(messageBuilder.toString());
		} catch (Exception e) {
			WF_LOGGER.logSevere("Exception occurred while logging the exception.", e);
		}
	}
	
	/**
	 * Returns false when the job scheduler is not running or the IO asks for all jobs in the same
	 * thread; the caller then runs the data inline. Otherwise a FlowSchedule row is stored and a
	 * one-time job refers to it. Inside an open transaction the job is written to the database
	 * with TO_QUEUE status; outside one it goes straight onto the queue.
	 */
	protected boolean scheduleFlow(final FlowSchedulerData flowSchedulerData, WorkFlowExecutionIO workFlowExecutionIO) throws Exception {
	        if (JobScheduler.isJobSchedulerRunning() && !workFlowExecutionIO.executeAllJobsInSameThread) { 
	            final JSONObject jobSchedulerInputJSON = addFlowScheduleAndGetJobInputJSON(flowSchedulerData);
	            WF_LOGGER.logFine("Adding flow to job scheduler. Flow schedule id - #" + jobSchedulerInputJSON.get("flow_schedule_id"));
	            if (DataAccess.getTransactionManager().getTransaction() != null) {
	                WF_LOGGER.log("Going to add the job to DB as this executes under transaction");
	                JobQueue.addOneTimeJobToDB(new JobInput(jobSchedulerInputJSON), JobExecutorEnum.WORKFLOW_JOB, JobSchedulerStatusEnum.TO_QUEUE).containsTable("JobDetails");
	            } else {
	                JobQueue.addOneTimeJobToQueue(new JobInput(jobSchedulerInputJSON), new JobInputObjectStore(), JobExecutorEnum.WORKFLOW_JOB);
	            }
	            return true;
	        }
	        return false;
	 }

	 /**
	  * Stores the scheduler data as INPUTJSON in a new FlowSchedule row with NEW status and the
	  * same created and updated time. MDHSettings.addAllHelpdeskData returns the added object,
	  * which carries the generated SCHEDULE_ID. The job input holds only that id, the flow-builder
	  * job type and the current HELPDESKID.
	  */
	 public static JSONObject addFlowScheduleAndGetJobInputJSON(FlowSchedulerData flowSchedulerData) throws Exception {
	        flowSchedulerData.toJSONObject();
	        DataObject flowScheduleDO = DataAccessUtil.getInstance().constructDataObject();
	        Row scheduleRow = new Row("FlowSchedule");
	        scheduleRow.set("FLOW_INSTANCE_ID", flowSchedulerData.getFlowInstanceID());
	        Long currentTime = Long.valueOf(System.currentTimeMillis());
	        scheduleRow.set("CREATED_ON", currentTime);
	        scheduleRow.set("UPDATEDTIME", currentTime);
	        scheduleRow.set("RUNNING_STATUS", FlowSchedulerData.ScheduleStatus.NEW.getStatusID());
	        scheduleRow.set("INPUTJSON", flowSchedulerData.toJSONObject().toString());
	        flowScheduleDO.addRow(scheduleRow);
	        DataObject scheduleDO = MDHSettings.getInstance().addAllHelpdeskData(flowScheduleDO);
	        JSONObject jobSchedulerInputJSON = new JSONObject();
	        Long scheduledID = (Long)scheduleDO.getFirstValue("FlowSchedule", "SCHEDULE_ID");
	        WF_LOGGER.log("Added flow schedule to DB. Flow schedule id : {0}", scheduledID);
	        jobSchedulerInputJSON.put("flow_schedule_id", scheduledID);
	        jobSchedulerInputJSON.put("job_type", WorkFlowRuleUtil.JOB_TYPES.FLOW_BUILDER.toString());
	        jobSchedulerInputJSON.put("HELPDESKID", MDHThreadLocal.getHelpdesk());
	        return jobSchedulerInputJSON;
	    }
	 
	/**
	 * Marks the flow FAILED with the current time, which handleSuccessfulStatementExecution clears
	 * once the flow leaves failure. Inside a fork or join the failed statement becomes a waiting
	 * branch; otherwise it becomes the statement the flow waits on, so a later resume can retry
	 * it.
	 */
	protected void handleWorkFlowFailure(WFStatement targetStatement) {
		 WF_LOGGER.log("<<<<<<<<!!!!!!!!!!!Execution !!Failed!! for statement - " + targetStatement.getName());
		 flowInstanceData.setExecutionStatus(FlowExecutionStatus.FAILED).setFailedEventTime(System.currentTimeMillis());
		 if (flowInstanceData.getWaitingOnStatement() != null && Arrays.asList(WFStatement.STATEMENT_TYPES.FORK, WFStatement.STATEMENT_TYPES.JOIN).contains(flowInstanceData.getWaitingOnStatement().getStatementType())) {
			 flowInstanceData.addWaitingOnForkedStatement(targetStatement); // to join again
		 } else {
	         flowInstanceData.setWaitingOnStatement(targetStatement); //Set waiting on statement only if the execution is not forked
	     } 
	}
	 
	 /**
	  * Runs a sub-process in place of the parent's instance for the rest of the request. The
	  * parent's cached instance and pending discards are set aside, so only the sub-process's own
	  * statements are discarded here, and the finally block puts both back. The sub-process is
	  * saved first so it gets an id, then run, and then added to the parent's sub-process map
	  * under its flow id.
	  */
	 public FlowInstanceData executeSubProcess(Long flowID, Long flowInstanceID, FlowInstanceData.FlowIdentifier parentProcessFlowIdentifier) throws Exception{
	    	final WorkFlowTransientObject workFlowTransientObject= WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(APIContext.getAPIRequest());
	    	final Optional<FlowInstanceData> parentFlowInstanceDataOpt = workFlowTransientObject.flowInstanceData;
	    	final List<WFStatement> parentStatementsTobeDiscarded = workFlowTransientObject.getStatementsToBeDiscarded();
	    	workFlowTransientObject.resetStatementsToBeDiscarded();
	    	try {
		    	final Optional flowInstanceDataOpt= this.flowFactory.fetchFlowInstanceData(flowID, flowInstanceID, true);
		    	if(flowInstanceDataOpt.isPresent()) {
		    			this.flowInstanceData= (FlowInstanceData) flowInstanceDataOpt.get();
		    			flowInstanceData.setParentProcessFlowAssociationData(parentProcessFlowIdentifier);
		    			workFlowTransientObject.flowInstanceData= flowInstanceDataOpt;
		    			
		    	}
		    	if(this.flowInstanceData != null){
		    		// Outside web requests, can-stop statements in the sub-process fire inline
		    		// instead of being scheduled.
		    		this.isScheduleExecution = ! MDHThreadLocal.isRequestFromWeb();
		    		this.parentProcessFlowData = parentProcessFlowIdentifier;
		    		persistFlowInstanceData(this.flowInstanceData);
		    		executeFlowSequence();
		    		discardCurrentWaitingStatements();
		    		parentFlowInstanceDataOpt.get().addToSubProcessMap(flowID, this.flowInstanceData);
		   		}
	    	}
	    	finally {
	    		workFlowTransientObject.flowInstanceData= parentFlowInstanceDataOpt;
                if(parentStatementsTobeDiscarded != null && !parentStatementsTobeDiscarded.isEmpty()){
                    workFlowTransientObject.addStatementsToBeDiscarded(parentStatementsTobeDiscarded);
                }
            }
	    	return this.flowInstanceData;
	    }
	 
	 /**
	  * Replaces the operation's additional info with the executed transition name. A null
	  * transition still replaces it with an empty object.
	  */
	 public void setAdditionalInfo(WFStatement.TransitionConnector transition){
	        JSONObject additionalInfo = new JSONObject();
	        if(transition != null) {
	        	 additionalInfo.put("EXECUTED_TRANSITION_NAME", transition.getTransitionName());
	        }
	        if(workFlowExecutionIO.getWorkFlowOperationInfo().isPresent()){
	        	((WorkFlowOperationInfo)workFlowExecutionIO.getWorkFlowOperationInfo().get()).setWorkFlowAdditionalInfo(additionalInfo);
	        }
	    }
	 
	 /**
	  * Returns true when the waiting flow could advance now. A state node already running means
	  * no. The candidate connectors are the one resolved for the waiting statement, or, if none,
	  * every queued connector. A WAIT_FOR target counts when its condition holds, and a condition
	  * error is logged and counts as no. A SWITCH target counts when the bean matches a port that
	  * has outgoing connectors. Other statement types are not checked.
	  */
	 public boolean evaluateWaitingStatements(FlowInstanceData flowInstanceData) throws Exception{
		 if(flowInstanceData != null) {
			ConnectorResolver connectorResolver = flowConfig.getConnectorResolverClass().getConstructor(WorkFlowExecutionIO.class,FlowInstanceData.class).newInstance(workFlowExecutionIO, flowInstanceData);
			if(connectorResolver.isStateNodeAlreadyInExecution()) {
	 			 return false;
	 		}
			 Optional<WFStatement.Connector> nextConnector= connectorResolver.findConnectorForWaitingOnStatement();
			 List<WFStatement.Connector> connectorsList = new ArrayList();
			 if(nextConnector.isPresent()) {
				 connectorsList.add(nextConnector.get());
			 }
			 else{
				 Queue<WFStatement.Connector> connectorsToExecuteQueue= flowInstanceData.getConnectorsToExecuteQueue();
				 if(!connectorsToExecuteQueue.isEmpty()) {
					 connectorsList.addAll(connectorsToExecuteQueue);
				 }
			 }
			 for(WFStatement.Connector waitingConnector : connectorsList) {
				 WFStatement waitingOnStatement = waitingConnector.getTargetStatement();
				 switch (waitingOnStatement.getStatementType()) {
	                case WAIT_FOR: {
	                    final WFStatement.WaitForStatement waitForStatement = (WFStatement.WaitForStatement) waitingOnStatement;
	                    final WorkFlowCondition condition = waitForStatement.getCondition();
	                    try {
	                        if (condition != null && condition.evaluate(workFlowExecutionIO,workFlowExecutionIO.bindings)) {
	                            return true;
	                        }
	                    } catch (final Exception ex) {
	                    	WF_LOGGER.logSevere("Exception in evaluating condition", ex);
	                    }
	                    break;
	                }
	                case SWITCH: {
	                	Optional<WFStatement.Port> port = StatementActionDispatcher.getMatchingSwitchPort(
	                	(WFStatement.SwitchStatement) waitingOnStatement, (EntityBeanObject)workFlowExecutionIO.bindings.getNewEntityObject());
	           	        if (port.isPresent() && waitingOnStatement.getOutgoingConnectors(port.get()).isPresent()) {
	           	            return true;
	           	        }
	           	     	break;
	                }
	             }
			 }
		 }
		 return false;
	 }
	 
	 /**
	  * A positive check resumes the flow for the current entity with the new and old beans and the
	  * internal event, if any, so a flow waiting on a condition moves on within the same request.
	  */
	 protected void evaluateWaitingStatementsAndResume() throws Exception{
		 if(evaluateWaitingStatements(flowInstanceData)) {
			 EntityBeanObject newBean = (EntityBeanObject) workFlowExecutionIO.bindings.getNewEntityObject();
			 EntityBeanObject oldBean = (EntityBeanObject)workFlowExecutionIO.bindings.getOldEntityObject();
			 FlowBuilderUtil.getInstance(workFlowExecutionIO.currentEntityName).get().resumeFlowBuilder(newBean, oldBean,workFlowExecutionIO.entityInternalEvent, Optional.empty());
		 }
	} 
 }
