/*
 * Base class for concrete action descriptions, storing the identity (id, name, action entity name,
 * module), the action type, the dispatcher and factory classes, and the flags that ActionDetail
 * exposes. Its setters are fluent and return the self type U. fire creates the configured
 * dispatcher by reflection and passes it the execution's bindings. The dispatcher then reads this
 * object's id, name, entity name and type to record the operation.
 */
package com.calvodex.sdpod.v3api.workflow.action;

import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.rule.ActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.ActionFactory;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WorkFlow;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;

/**
 * U is meant to be the concrete subclass itself, because every setter returns an unchecked (U)
 * this cast.
 */
public abstract class AbstractActionDetail<U extends AbstractActionDetail<U>> implements ActionDetail<U> {
    protected boolean readOnly = false ;
    protected boolean isPartialActionData = false ;
    protected String module ;
    protected Class<ActionDispatcher> actionDispatcherClass ;
    protected Class<ActionFactory> actionFactoryClass ;
    protected String actionEntityName;
    protected Long id;
    protected String name;
    protected boolean isPreDBAction = true;
    protected WorkFlowConfig.ActionType actionType;

    public AbstractActionDetail() {
    }

    /**
     * The raw Class is stored unchecked. For fire to work it needs a public constructor taking
     * (WorkFlowExecutionIO, ActionDetail), such as the one AbstractActionDispatcher offers.
     */
    public AbstractActionDetail( String module, WorkFlowConfig.ActionType actionType, Class actionDispatcherClass ) {
        this.module = module;
        this.actionType = actionType;
        this.actionDispatcherClass = actionDispatcherClass;
    }

    public String getModule() {
        return this.module;
    }

    public String getActionEntityName() {
        return actionEntityName;
    }

    public Long getId() {
        return this.id;
    }

    public String getName() {
        return name;
    }

    public WorkFlowConfig.ActionType getActionType() {
        return actionType;
    }

    /**
     * The identity and type setters call the read-only check before changing state;
     * setActionFactoryClass, setIsPartialActionData and markAsPostDBAction do not.
     */
    public U setActionEntityName(String actionEntityName) {
        checkAndThrowReadOnlyError();
        this.actionEntityName = actionEntityName;
        return ( U ) this;
    }

    public U setActionType(WorkFlowConfig.ActionType actionType) {
        checkAndThrowReadOnlyError();
        this.actionType = actionType;
        return ( U ) this;
    }

    public U setId(Long id) {
        checkAndThrowReadOnlyError();
        this.id = id;
        return ( U ) this;
    }

    public U setName(String name) {
        checkAndThrowReadOnlyError();
        this.name = name;
        return ( U ) this;
    }

    public boolean isPreDBAction() {
        return isPreDBAction ;
    }

    /**
     * Stores the negation, so passing true makes isPreDBAction return false.
     */
    public U markAsPostDBAction(Boolean isPostAction){
        this.isPreDBAction = !isPostAction;
        return ( U ) this;
    }


    public Class<ActionDispatcher> getActionDispatcherClass() {
        return this.actionDispatcherClass;
    }

    public U setActionFactoryClass(Class<ActionFactory> workFlowFactoryClass) {
        this.actionFactoryClass = workFlowFactoryClass;
        return ( U ) this;
    }

    public Class<ActionFactory> getActionFactoryClass() {
        return actionFactoryClass;
    }

    public boolean isPartialActionData() {
        return isPartialActionData;
    }

    public U setIsPartialActionData(boolean isPartialActionData) {
        this.isPartialActionData = isPartialActionData;
        return ( U ) this;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    @Override
    public String toString(){
        return toJSONObject().toString();
    }

    /**
     * Nothing happens when no dispatcher class is set. Otherwise a new dispatcher bound to this
     * detail is built on every call.
     */
    public void fire(WorkFlowExecutionIO workFlowExecutionIO) throws Exception {
        //Fire EntityAction
        if ( this.actionDispatcherClass != null ){
            EntityDOHolder bindings = workFlowExecutionIO.bindings;
            ActionDispatcher actionDispatcher = this.actionDispatcherClass.getConstructor( WorkFlowExecutionIO.class, ActionDetail.class ).newInstance( workFlowExecutionIO, this );
            // A dispatcher that is itself a WorkFlow fires only if the execution carries an event
            // and evaluate accepts that event. Any other dispatcher, or a WorkFlow when there is
            // no event, fires without a check.
            if(actionDispatcher instanceof WorkFlow && workFlowExecutionIO.getEvent().isPresent()){
                if(((WorkFlow)actionDispatcher).evaluate(( EntityEvent ) workFlowExecutionIO.getEvent().get())){
                    actionDispatcher.fire(bindings);
                }
            }
            else{
                actionDispatcher.fire(bindings);
            }
        }

    }
}
