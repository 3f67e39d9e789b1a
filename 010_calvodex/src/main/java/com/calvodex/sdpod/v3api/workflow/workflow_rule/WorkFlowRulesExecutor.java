/*
 * Runs workflow rules for one entity operation in the authorization, pre-DB or post-DB phase. The
 * constructors copy the event, config, workflow type, bindings and operation info from the shared
 * WorkFlowExecutionIO, then build the configured factory by reflection. Each phase hands execute a
 * supplier that returns a preset rule list if one exists, else the factory's lookup for that
 * phase. execute makes sure operation info exists, then dispatches a returned rule list as a whole
 * or fires a single action. executeRules records the list on the operation stack, dispatches it,
 * then saves applied operations and unwinds the stack unless a WorkFlowException demands rethrow.
 */
package com.calvodex.sdpod.v3api.workflow.workflow_rule;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WFLogger;
import com.calvodex.sdpod.v3api.workflow.WorkFlowException;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutor;
import com.calvodex.sdpod.v3api.workflow.WorkFlowFactory;
import com.calvodex.sdpod.v3api.workflow.WorkFlowList;
import com.calvodex.sdpod.v3api.workflow.WorkFlowOperationInfo;
import com.calvodex.sdpod.v3api.workflow.action.ActionDetail;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.rule.WorkFlowRuleList;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;

import java.util.Optional;
import java.util.function.Supplier;

/**
 * This class is mainly used for executing the Rules Operations contains set of actions and rules
 *
 */
public class WorkFlowRulesExecutor implements WorkFlowExecutor {
            
	private static final WFLogger WF_LOGGER = WFLogger.getLogger(WorkFlowRulesExecutor.class.getSimpleName());

	/**
	 * Passed to the dispatcher's fire in executeRules.
	 */
	protected final EntityDOHolder bindings; 
	protected EntityEvent event; 
	protected final WorkFlowConfig entityWorkFlowConfig; 
	protected final WorkFlowConfig.WorkFlowType workFlowType;
	
	/**
	 * Empty until constructWorkFlowOperationInfo creates it; executeRules calls get() on it, so
	 * that method must run first, as execute does.
	 */
	protected Optional<WorkFlowOperationInfo> workFlowOperationInfo ; 
	protected WorkFlowFactory workFlowFactory;
	protected final WorkFlowExecutionIO workFlowExecutionIO;
	/**
	 * When non-null, every phase uses this list instead of the factory; execute also stores here
	 * any rule list a supplier returns, and later phases on this instance then use it.
	 */
	protected WorkFlowRuleList.WorkFlowRuleListDetail workflowRuleListDetail = null;


	/**
	 * Same setup as the single-argument constructor, plus a preset rule list that replaces factory
	 * lookups.
	 */
	public WorkFlowRulesExecutor(WorkFlowExecutionIO workFlowExecutionIO, WorkFlowRuleList.WorkFlowRuleListDetail workflowRulesExecutorDetail) throws Exception {
		

		this.workFlowExecutionIO = workFlowExecutionIO;
		
		if(workFlowExecutionIO.getEvent().isPresent()) {
			// The event is cast to EntityEvent and stays null when the IO has none.
			this.event = (EntityEvent) workFlowExecutionIO.getEvent().get();
		}
		this.entityWorkFlowConfig = workFlowExecutionIO.entityWorkFlowConfig;
		this.workFlowType = workFlowExecutionIO.workFlowType;
		this.bindings = workFlowExecutionIO.bindings;
		this.workFlowOperationInfo = workFlowExecutionIO.getWorkFlowOperationInfo(); 
		this.workflowRuleListDetail = workflowRulesExecutorDetail;
		
		// The factory class is picked per workflow type from the entity config and needs a public
		// constructor taking WorkFlowExecutionIO; with no class configured, workFlowFactory stays
		// null.
		Class<WorkFlowFactory> workFlowFactoryClass = (Class<WorkFlowFactory>) entityWorkFlowConfig.getWorkFlowFactory(this.workFlowType);
		
		if(workFlowFactoryClass != null) 
		{
			this.workFlowFactory = workFlowFactoryClass.getConstructor(WorkFlowExecutionIO.class).newInstance(workFlowExecutionIO);
		}
	}

	public WorkFlowRulesExecutor(WorkFlowExecutionIO workFlowExecutionIO) throws Exception{
		this.workFlowExecutionIO = workFlowExecutionIO;
		if(workFlowExecutionIO.getEvent().isPresent()) {
			this.event = (EntityEvent) workFlowExecutionIO.getEvent().get();
		}
		this.entityWorkFlowConfig = workFlowExecutionIO.entityWorkFlowConfig;
		this.workFlowType = workFlowExecutionIO.workFlowType;
		this.bindings = workFlowExecutionIO.bindings;
		this.workFlowOperationInfo = workFlowExecutionIO.getWorkFlowOperationInfo(); 
	
		Class<WorkFlowFactory> workFlowFactoryClass = (Class<WorkFlowFactory>) entityWorkFlowConfig.getWorkFlowFactory(this.workFlowType);
		if(workFlowFactoryClass != null) 
		{
			this.workFlowFactory = workFlowFactoryClass.getConstructor(WorkFlowExecutionIO.class).newInstance(workFlowExecutionIO);
		}
	}
	
	@Override
	public void executeAuthorizationFlows() throws Exception
	{
		execute(()->{
			// The supplier defers the lookup until execute has built operation info, and it is
			// never called when the IO is null.
			return workflowRuleListDetail != null ? Optional.of(workflowRuleListDetail) : workFlowFactory.fetchAuthorizationActionDetail();
		});
	}
	
	@Override
	public void executePreDBFlows() throws Exception 
	{
		execute(()->{
			return workflowRuleListDetail != null ? Optional.of(workflowRuleListDetail) : workFlowFactory.fetchPreDBActionDetail();
		});
	}
	
	@Override
	public void executePostDBFlows() throws Exception {
		execute(()->{
			return workflowRuleListDetail != null ? Optional.of(workflowRuleListDetail) : workFlowFactory.fetchPostDBActionDetail();
		});
	}
	
	
	public void execute(Supplier<Optional<ActionDetail>> workFlowRuleListSupplier ) throws Exception 
	{
		
		// With a null IO nothing runs and the supplier is never called.
		if(workFlowExecutionIO != null) 
		{
			//Construct Operation Info if it is not yet present
			this.constructWorkFlowOperationInfo();
			final Optional<ActionDetail> workflowRuleListDetailVal = workFlowRuleListSupplier.get();
	
			if(workflowRuleListDetailVal.isPresent() ) {
				final ActionDetail action = workflowRuleListDetailVal.get();
				// A rule list is stored and dispatched through executeRules; any other action
				// detail fires directly against the IO.
				if(action instanceof WorkFlowRuleList.WorkFlowRuleListDetail) {
					this.workflowRuleListDetail = ((WorkFlowRuleList.WorkFlowRuleListDetail) action);
					executeRules();
				}
				else {
					
					action.fire(this.workFlowExecutionIO);
				}
			}
		}
	}
	
	protected WorkFlowOperationInfo constructWorkFlowOperationInfo()
	{
		// Returns existing info if present; otherwise builds one from the IO's entity ID, entity
		// name and operation, then publishes it to this executor, the IO and the request's
		// transient workflow object, so it is built at most once per executor.
		return this.workFlowOperationInfo.orElseGet(()->{
			WorkFlowOperationInfo info = new WorkFlowOperationInfo(this.workFlowExecutionIO.entityID, this.workFlowExecutionIO.currentEntityName, this.workFlowExecutionIO.entityOperation);
			this.workFlowOperationInfo = Optional.of(info);
			this.workFlowExecutionIO.setWorkFlowOperationInfo(workFlowOperationInfo);
			
			// The convenience operation name and parameter are recorded only when a name is set on
			// the request.
			if(APIContext.getAPIRequest().convenienceOperationName != null) {
				info.setAPIConvenienceOperation(APIContext.getAPIRequest().convenienceOperationName, APIContext.getAPIRequest().convenienceOperationParam);
			}
			
			WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(APIContext.getAPIRequest()).currentWorkFlowOperationInfo=info;
			
			return info;
		});
		
	}
	
	
	/**
	 * Executes the set of workflow rules.
	 */
	protected void executeRules() 
	{
		WorkFlowOperationInfo.OperationDetail workFlowRulesExecutorOperationDetail = null;
		// An empty list adds nothing to the operation stack and skips the save and pop below.
		if( this.workflowRuleListDetail.getActions().isEmpty() ) 
        {
			return;
		}
		
		// Only lists with an ID are tracked; the returned detail marks the stack entry later
		// popped back to.
		if(this.workflowRuleListDetail.getId() != null) {
			workFlowRulesExecutorOperationDetail = this.workFlowOperationInfo.get().addOperationInfo(this.workFlowType, this.workflowRuleListDetail.getActionEntityName(), this.workflowRuleListDetail.getId(), this.workflowRuleListDetail.getName(), WorkFlowConfig.ActionType.RULE_LIST.toString(), this.workFlowExecutionIO.getCurrentWorkFlowEvents()) ;
		}

		try {
			// The dispatcher class is created by reflection and needs a public constructor taking
			// (WorkFlowExecutionIO, ActionDetail).
			final WorkFlowList workFlowList = (WorkFlowList) this.workflowRuleListDetail.getActionDispatcherClass().getConstructor(WorkFlowExecutionIO.class,ActionDetail.class).newInstance(this.workFlowExecutionIO,this.workflowRuleListDetail);		
			workFlowList.fire(this.bindings); 
		}
		catch(WorkFlowException wfe) {
			// A rethrow skips the save and pop below; otherwise the error is logged and the stack
			// is unwound to this list's entry.
			if( wfe.hasExceptionToBeThrown() ) {
				WF_LOGGER.log("Workflow Exception occured while executing workflow rules" );
				throw wfe;
			}
			
			WF_LOGGER.logSevere("Workflow Exception occured while executing workflow rules : "+this.workflowRuleListDetail+"\n",wfe);
			if(this.workflowRuleListDetail.getId() != null) {
				this.workFlowOperationInfo.get().popCurrentOperationStackTillOperation(workFlowRulesExecutorOperationDetail,true);
			}
		
		}
		catch(Exception e) {
			// Any other failure, including reflection errors, is logged and swallowed in the same
			// way.
			WF_LOGGER.logSevere("Exception occured while executing workflow rules : "+this.workflowRuleListDetail+"\n", e);
			if(this.workflowRuleListDetail.getId() != null) {				
				this.workFlowOperationInfo.get().popCurrentOperationStackTillOperation(workFlowRulesExecutorOperationDetail,true);
			}
		
		}
		// Runs after success and after swallowed failures: operations recorded so far are saved to
		// the applied workflows, then the stack is popped down to this list's entry.
		if(this.workflowRuleListDetail.getId() != null) {			  	
				//Save Current Modifications
				this.workFlowOperationInfo.get().saveCurrentOperationsToAppliedWorkFlows();
				this.workFlowOperationInfo.get().popCurrentOperationStackTillOperation(workFlowRulesExecutorOperationDetail);
		}
		
	}

}
