/*
 * Base for fluent descriptions of a workflow action, where the self type U lets each setter return
 * the concrete subclass so calls chain. Setters for identity fields call
 * checkAndThrowReadOnlyError before changing anything, while the factory class, partial-data and
 * reusable flags are set without it. fire turns the description into work: it builds the
 * configured dispatcher through reflection, passes itself along, and lets a WorkFlow dispatcher
 * decide through evaluate whether to run. toString serialises through toJSONObject.
 */
package com.calvodex.sdpod.v3api.workflow.action;

import com.calvodex.sdpod.v3api.rule.ActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.ActionFactory;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WorkFlow;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;

public abstract class AbstractActionDetail<U extends AbstractActionDetail<U>> implements ActionDetail<U>{
	
	protected boolean readOnly = false;
	
	protected boolean isPartialActionData = false; 
	
	protected String module;
	
	protected Class<ActionDispatcher> actionDispatcherClass;
	
	protected Class<ActionFactory> actionFactoryClass;
	
	protected String actionEntityName;
	
	protected Long id;
	
	protected String name;
	
	/**
	 * Actions start as pre-DB; markAsPostDBAction is the only shown way to change this.
	 */
	protected boolean isPreDBAction = true;
	
	protected boolean isReusableAction = false;
	
	/**
	 * Returns the base type, not U, so a chain continuing after this call sees only
	 * AbstractActionDetail methods.
	 */
	public AbstractActionDetail<U> setExecuteSequentiallyInSchedule(boolean executeSequentiallyInSchedule) {
		checkAndThrowReadOnlyError();
		this.executeSequentiallyInSchedule = executeSequentiallyInSchedule;
		return this;
	}

	public boolean getExecuteSequentiallyInSchedule() {
		return executeSequentiallyInSchedule;
	}

	/*
	 * Whether the action should execute sequentially when scheduled
	 */
	protected boolean executeSequentiallyInSchedule = false;
	
	protected WorkFlowConfig.ActionType actionType;

	public AbstractActionDetail() {
		
	}
	
	/**
	 * The base entity name is kept in module and returned by getBaseEntityName; the dispatcher
	 * class is stored for fire to instantiate.
	 */
	public AbstractActionDetail(String baseEntityName, WorkFlowConfig.ActionType actionType, Class actionDispatcherClass) {
		super();
		this.module = baseEntityName;
		this.actionType = actionType;
		this.actionDispatcherClass = actionDispatcherClass;
	}

	
	public String getBaseEntityName() {
		return module;
	}
	

	public String getActionEntityName() {
		return actionEntityName;
	}
	
	public Long getId() {
		return id;
	}
	
	public String getName() {
		return name;
	}
	
	@Override
	public WorkFlowConfig.ActionType getActionType() {
		return actionType;
	}
	
	/**
	 * The (U) cast is unchecked and holds only when the subclass names itself as U, as the class
	 * bound asks.
	 */
	public U setActionEntityName(String actionEntityName) {
		checkAndThrowReadOnlyError();
		this.actionEntityName = actionEntityName;
		return (U) this;
	}

	public U setActionType(WorkFlowConfig.ActionType actionType) {
		checkAndThrowReadOnlyError();
		this.actionType = actionType;
		return (U) this;
	}
	
	public U setId(Long id) {
		checkAndThrowReadOnlyError();
		this.id = id;
		return (U) this;
	}
	
	public U setName(String name) {
		checkAndThrowReadOnlyError();
		this.name = name;
		return (U) this;
	}
	
	@Override
	public boolean isPreDBAction() {
		return isPreDBAction;
	}
	
	@Override
	public U markAsPostDBAction(Boolean isPostAction) {
		isPreDBAction = !isPostAction;
		return (U)this;
	}
	
	
	@Override
	public Class<ActionDispatcher> getActionDispatcherClass() {
		return actionDispatcherClass;
	}
	
	public U setActionFactoryClass(Class<ActionFactory> workFlowFactoryClass) {
		this.actionFactoryClass = workFlowFactoryClass;
		return (U) this;
	}
	
	@Override
	public Class<ActionFactory> getActionFactoryClass() {
		return actionFactoryClass;
	}
	
	@Override
	public boolean isPartialActionData() {
		return isPartialActionData;
	}

	
	@Override
	public U setIsPartialActionData(boolean isPartialActionData) {
		this.isPartialActionData = isPartialActionData;
		return (U)this;
	}
	
	@Override
	public boolean isReadOnly() {
		return readOnly;
	}
	
	public U setIsReusableAction(boolean isReusableAction)
	{
		this.isReusableAction = isReusableAction;
		return (U)this;
	}
	
    public boolean isReusableAction()
    {
    	return isReusableAction;
    }

	
	@Override
	public String toString() {
		return toJSONObject().toString();
	}

    /**
     * Does nothing when no dispatcher class is set. The class must have a public
     * (WorkFlowExecutionIO, ActionDetail) constructor, or reflection throws.
     * Returns the dispatcher that was made, or null when no dispatcher class is set.
     */
    public ActionDispatcher fire(WorkFlowExecutionIO workFlowExecutionIO) throws Exception {
        //Fire EntityAction
        if ( this.actionDispatcherClass != null ){
            EntityDOHolder bindings = workFlowExecutionIO.bindings;
            // Each call builds a fresh dispatcher, so no dispatcher state carries over between
            // fires, and the dispatcher receives this very detail.
            ActionDispatcher actionDispatcher = this.actionDispatcherClass.getConstructor( WorkFlowExecutionIO.class, ActionDetail.class ).newInstance( workFlowExecutionIO, this );
            // A WorkFlow runs only when an event is present and evaluate accepts it; without an
            // event, or for any other dispatcher, fire runs unconditionally. When evaluate
            // refuses, the unfired dispatcher is still returned.
            if(actionDispatcher instanceof WorkFlow && workFlowExecutionIO.getEvent().isPresent()){
                if(((WorkFlow)actionDispatcher).evaluate(( EntityEvent ) workFlowExecutionIO.getEvent().get())){
                    actionDispatcher.fire(bindings);
                }
            }
            else{
                actionDispatcher.fire(bindings);
            }
            return actionDispatcher;
        }
        return null;
    }
}
