/*
 * Runs a workflow rule list for one entity operation at one stage (authorization, pre-DB or
 * post-DB). It then walks up the navigation chain to run the rules that parent entities register
 * for the same operation. Its inputs come from a WorkFlowExecutionIO; a factory named by the
 * entity's WorkFlowConfig supplies each stage's action detail unless a fixed rule-list detail was
 * passed in. Each tracked run records an entry in the shared WorkFlowOperationInfo, fires the list
 * through its dispatcher class, then saves applied operations and pops the stack. Rule failures
 * are logged and swallowed unless the WorkFlowException is flagged to be thrown.
 */
package com.calvodex.sdpod.v3api.workflow.workflow_rule;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WorkFlowException;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutor;
import com.calvodex.sdpod.v3api.workflow.WorkFlowFactory;
import com.calvodex.sdpod.v3api.workflow.WorkFlowList;
import com.calvodex.sdpod.v3api.workflow.WorkFlowOperationInfo;
import com.calvodex.sdpod.v3api.workflow.action.ActionDetail;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.event.WorkFlowEvent;
import com.calvodex.sdpod.v3api.workflow.event.WorkFlowEventFactory;
import com.calvodex.sdpod.v3api.workflow.rule.WorkFlowRuleList;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;

import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

public class WorkFlowRulesExecutor implements WorkFlowExecutor {
	protected final EntityDOHolder bindings;
	protected EntityEvent event;
	protected final WorkFlowExecutionIO workFlowExecutionIO;
	protected final WorkFlowConfig entityWorkFlowConfig;
	protected final WorkFlowConfig.WorkFlowType workFlowType;
	/**
	 * Empty until constructWorkFlowOperationInfo builds one; executeRules calls get() on it, so it
	 * must be filled first.
	 */
	protected Optional<WorkFlowOperationInfo> workFlowOperationInfo;
	protected WorkFlowFactory workFlowFactory;
	/**
	 * While non-null, each stage supplier returns this instead of asking the factory. execute
	 * reassigns it to every fetched detail and sets it to null before handling a parent's events.
	 */
	protected WorkFlowRuleList.WorkFlowRuleListDetail workflowRuleListDetail = null;
	
	/**
	 * The event must be an EntityEvent or the cast throws. The factory class needs a public
	 * constructor taking WorkFlowExecutionIO; if the config names no class, workFlowFactory stays
	 * null and execute does nothing.
	 */
	public WorkFlowRulesExecutor(WorkFlowExecutionIO workFlowExecutionIO, WorkFlowRuleList.WorkFlowRuleListDetail workflowRulesExecutorDetail) throws Exception {
		this.workFlowExecutionIO = workFlowExecutionIO;
		
		if(workFlowExecutionIO.getEvent().isPresent()) {
			this.event = (EntityEvent)workFlowExecutionIO.getEvent().get();
		}
		
		this.entityWorkFlowConfig = workFlowExecutionIO.entityWorkFlowConfig;
		this.workFlowType = workFlowExecutionIO.workFlowType;
		this.bindings =  workFlowExecutionIO.bindings;
		this.workFlowOperationInfo = workFlowExecutionIO.getWorkFlowOperationInfo();
		this.workflowRuleListDetail = workflowRulesExecutorDetail;
		Class<WorkFlowFactory> workFlowFactoryClass = entityWorkFlowConfig.getWorkFlowFactory(workFlowType);
		if(workFlowFactoryClass != null) {
			this.workFlowFactory = workFlowFactoryClass.getConstructor(WorkFlowExecutionIO.class).newInstance(workFlowExecutionIO);
		}
	}
	
	/**
	 * Same as the other constructor but with no fixed detail, so every stage asks the factory.
	 */
	public WorkFlowRulesExecutor(WorkFlowExecutionIO workFlowExecutionIO) throws Exception {
		this.workFlowExecutionIO = workFlowExecutionIO;
		if(workFlowExecutionIO.getEvent().isPresent()) {
			this.event = (EntityEvent)workFlowExecutionIO.getEvent().get();
		}
		
		this.entityWorkFlowConfig = workFlowExecutionIO.entityWorkFlowConfig;
		this.workFlowType = workFlowExecutionIO.workFlowType;
		this.bindings =  workFlowExecutionIO.bindings;
		this.workFlowOperationInfo = workFlowExecutionIO.getWorkFlowOperationInfo();
		
		Class<WorkFlowFactory> workFlowFactoryClass = entityWorkFlowConfig.getWorkFlowFactory(workFlowType);
		if(workFlowFactoryClass != null) {
			this.workFlowFactory = workFlowFactoryClass.getConstructor(WorkFlowExecutionIO.class).newInstance(workFlowExecutionIO);
		}
	}

	@Override
	public void executeAuthorizationFlows() throws Exception {
		// The supplier runs lazily, once per pass of execute's loop that has events, so a parent
		// pass can fetch a fresh detail.
		execute(()->
		{ 
			return (workflowRuleListDetail != null) ? Optional.of(workflowRuleListDetail) : workFlowFactory.fetchAuthorizationActionDetail();
		});
	}

	@Override
	public void executePreDBFlows() throws Exception {
		execute(()->
		{ 
			return (workflowRuleListDetail != null) ? Optional.of(workflowRuleListDetail) : workFlowFactory.fetchPreDBActionDetail();
		});
	}

	@Override
	public void executePostDBFlows() throws Exception {
		execute(()->
		{ 
			return (workflowRuleListDetail != null) ? Optional.of(workflowRuleListDetail) : workFlowFactory.fetchPostDBActionDetail();
		});
	}

	public void execute(final Supplier<Optional<ActionDetail>> workFlowRuleListSupplier) throws Exception {
		// Without a factory there is nothing to fetch or fire, so execution is skipped entirely.
		if (this.workFlowFactory == null || this.workFlowExecutionIO == null) {
			return;
		}

		// Called for its side effect: it makes sure workFlowOperationInfo is present before
		// executeRules calls get() on it.
		constructWorkFlowOperationInfo();
		// With no event there is no navigation info, so the outer loop runs exactly once.
		NavigationInfo navInfo = (event != null) ? event.request.navigationInfo : null;

		Optional<List<WorkFlowEvent>> workFlowEvents = workFlowExecutionIO.getCurrentWorkFlowEvents();
		boolean continueLoop = true;
		Entity currentEntity = (event != null) ? event.getEntity() : Entity.getByName(workFlowExecutionIO.baseEntityName);
		
		while (continueLoop) {
			continueLoop = false;
			// Without events, rules are skipped at this level but parents are still checked.
			if (workFlowEvents.isPresent()) {
				workFlowExecutionIO.setCurrentWorkFlowEvents(workFlowEvents);
				Optional<ActionDetail> workflowRuleListDetailVal = workFlowRuleListSupplier.get();
				if (workflowRuleListDetailVal.isPresent()) {
					workflowRuleListDetail = (WorkFlowRuleList.WorkFlowRuleListDetail) workflowRuleListDetailVal.get();
					executeRules();
				}
			}
			if (navInfo != null) {
				// Walks at most 10 ancestor levels per pass; the counter restarts on each outer
				// pass.
				int loopCounter = 0;
	            do {
	            	Entity parentEntity = (Entity) navInfo.getParentEntity();
	            	try {
	            		// Events for the parent module come from the rule util of the current
	            		// (child) entity.
	            		if(parentEntity != null && WorkFlowRuleUtil.getInstance(currentEntity.getName()).isPresent()) {
	            			final WorkFlowEventFactory workFlowEventFactory = WorkFlowRuleUtil.getInstance(currentEntity.getName()).get().getWorkFlowEventFactory();
	            			if(workFlowEventFactory == null) {
	            				// In a do-while, continue jumps to the condition, but the finally
	            				// block runs first, so navigation still moves up one level.
	            				continue;
	            			}
	            			Optional<List<WorkFlowEvent>> parentWorkFlowEvents = workFlowEventFactory.getWorkFlowEventsForParentModule(workFlowExecutionIO, workFlowExecutionIO.entityOperation, event.request.convenienceOperationName, workFlowType, navInfo);
	            			if(parentWorkFlowEvents.isPresent() && !parentWorkFlowEvents.get().isEmpty()) {
	            				workFlowEvents = parentWorkFlowEvents;
	            				// Cleared so the next pass fetches the detail for the parent's
	            				// events from the factory and does not reuse the previous list.
	            				workflowRuleListDetail = null;
	            				continueLoop = true;
	            				// Leaves the inner loop; the finally block still advances navInfo
	            				// and currentEntity, so the next pass starts from the parent.
	            				break;
	            			}
	            		}
	            	} finally {
	            		// Runs on every exit from the body: normal end, continue or break.
	            		navInfo = navInfo.getGrandParentInfo();
	            		currentEntity = parentEntity;
	            		loopCounter++;
	            	}
				} while (navInfo != null && loopCounter < 10);
			}
		}
	}
	
	protected WorkFlowOperationInfo constructWorkFlowOperationInfo() {
		// Builds the info only once and stores it in the field, the IO and the request's transient
		// object, so all later code shares one instance.
		return workFlowOperationInfo.orElseGet(()->{
			WorkFlowOperationInfo o = new WorkFlowOperationInfo(workFlowExecutionIO.baseEntityID, workFlowExecutionIO.baseEntityName, workFlowExecutionIO.entityOperation);
			workFlowOperationInfo = Optional.of(o);
			workFlowExecutionIO.setWorkFlowOperationInfo(workFlowOperationInfo);
			if(APIContext.getAPIRequest().convenienceOperationName != null) {
				o.setAPIConvenienceOperation(APIContext.getAPIRequest().convenienceOperationName, APIContext.getAPIRequest().convenienceOperationParam);
			}
			WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(APIContext.getAPIRequest()).currentWorkFlowOperationInfo = o;
			return o;
		});
	}
	
	protected void executeRules() {
		WorkFlowOperationInfo.OperationDetail workFlowRulesExecutorOperationDetail = null;
		// An empty action list records nothing and fires nothing.
		if(workflowRuleListDetail.getActions().isEmpty()) {
			return;
		}
		// Only rule lists with an id get an operation entry; ones without an id fire untracked.
		if(workflowRuleListDetail.getId() != null) {
			workFlowRulesExecutorOperationDetail = this.workFlowOperationInfo.get().addOperationInfo(workFlowType, workflowRuleListDetail.getActionEntityName(), workflowRuleListDetail.getId(), workflowRuleListDetail.getName(), WorkFlowConfig.ActionType.RULE_LIST.toString(), workFlowExecutionIO.getCurrentWorkFlowEvents());
		}
		
		try {
			// The dispatcher class must have a public constructor taking (WorkFlowExecutionIO,
			// ActionDetail).
			WorkFlowList workFlowList = workflowRuleListDetail.getActionDispatcherClass().getConstructor(WorkFlowExecutionIO.class, ActionDetail.class).newInstance(workFlowExecutionIO, workflowRuleListDetail);
			workFlowList.fire(bindings);
		}
		catch(WorkFlowException wfe) {
			// executeRules declares no checked exceptions, so WorkFlowException is unchecked and
			// can be rethrown here as is.
			if(wfe.hasExceptionToBeThrown()) {
				throw wfe;
			}
			else {
				WorkFlowRuleUtil.logSevereMessage(this, "Exception occured while executing workflow rules : "+workflowRuleListDetail.toString());
				wfe.getException().ifPresent(e->e.printStackTrace());
				wfe.printStackTrace();
				
				if(workflowRuleListDetail.getId() != null) {
					// Pops back to the entry added above, passing true; on this path the pop after
					// the catch blocks then runs as well.
					this.workFlowOperationInfo.get().popCurrentOperationStackTillOperation(workFlowRulesExecutorOperationDetail, true);
				}
			}
		}
		catch(Exception e) {
			WorkFlowRuleUtil.logSevereMessage(this, "Exception occured while executing workflow rules : "+workflowRuleListDetail.toString());
			e.printStackTrace();
			
			if(workflowRuleListDetail.getId() != null) {
				this.workFlowOperationInfo.get().popCurrentOperationStackTillOperation(workFlowRulesExecutorOperationDetail, true);
			}
		}
		// Runs after success and after any handled failure: it saves the current operations as
		// applied, then pops back to this rule list's entry.
		if(workflowRuleListDetail.getId() != null) {
			this.workFlowOperationInfo.get().saveCurrentOperationsToAppliedWorkFlows();
			this.workFlowOperationInfo.get().popCurrentOperationStackTillOperation(workFlowRulesExecutorOperationDetail);
		}
	}
}
