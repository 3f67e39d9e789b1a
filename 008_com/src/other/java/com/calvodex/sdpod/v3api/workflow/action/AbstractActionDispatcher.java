/*
 * Runs one workflow action and records what happened. A dispatcher is built either from a
 * WorkFlowExecutionIO, copying its operation info, entity, events and history setting, or from
 * explicit values. The final fire method registers the action in the shared WorkFlowOperationInfo
 * and skips it if the same action was already applied. It then calls the subclass's fireAction and
 * turns exceptions into a failed result, then writes history and unwinds the operation stack.
 * Subclasses report outcomes through the add helpers, which change the actionResult that fire
 * prepared.
 */
package com.calvodex.sdpod.v3api.workflow.action;

import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.rule.ActionDispatcher;
import com.calvodex.sdpod.v3api.rule.VariableHolder;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WorkFlowException;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.WorkFlowOperationInfo;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.event.WorkFlowEvent;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowHistory;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Optional;

import org.json.JSONObject;

public abstract class AbstractActionDispatcher implements ActionDispatcher {

    protected ActionDetail actionDetail = null;
    protected Long entityID;
    protected String module ;
    protected EntityOperation entityOperation;
    protected WorkFlowConfig.WorkFlowType workFlowType;
    /**
     * Null until fire runs, so the add helpers are only usable from within fireAction.
     */
    protected ActionResult actionResult = null;
    protected boolean isPersistHistory = false;
    protected Optional<WorkFlowExecutionIO> workFlowExecutionIO = Optional.empty();
    protected Optional<WorkFlowOperationInfo> workFlowOperationInfo = Optional.empty() ;
    protected Optional<WorkFlowOperationInfo.OperationDetail> operationDetail = Optional.empty() ;
    /**
     * Left null when no execution IO is given; it is read only when operation info exists, which
     * requires that IO.
     */
    protected Optional<List<WorkFlowEvent>> workFlowEvents;

    public AbstractActionDispatcher() {
    }

    /**
     * Without an execution IO no operation info is created, so the loop check is skipped and
     * history comes from the module's default configuration.
     */
    public AbstractActionDispatcher( String module,
                                        Long entityID,
                                        WorkFlowConfig.WorkFlowType workFlowType,
                                        EntityOperation entityOperation,
                                        ActionDetail actionDetail,
                                        boolean isPersistHistory ) {
        this.module = module;
        this.entityID = entityID;
        this.workFlowType = workFlowType;
        this.entityOperation = entityOperation;
        this.actionDetail = actionDetail;
        this.isPersistHistory = isPersistHistory;
    }

    /**
     * A null IO leaves the Optionals empty and module and entity null, so both the loop check and
     * history handling are skipped.
     */
    public AbstractActionDispatcher ( WorkFlowExecutionIO workFlowExecutionIO, ActionDetail actionDetail ) {
        if ( workFlowExecutionIO != null ){
            this.workFlowExecutionIO = Optional.of( workFlowExecutionIO );
            this.workFlowOperationInfo =
                    workFlowExecutionIO.getWorkFlowOperationInfo();
            this.entityID = workFlowExecutionIO.baseEntityID;
            this.module = workFlowExecutionIO.baseEntityName;
            this.entityOperation = workFlowExecutionIO.entityOperation;
            this.workFlowType = workFlowExecutionIO.workFlowType;
            this.workFlowEvents = workFlowExecutionIO.getCurrentWorkFlowEvents();
            this.isPersistHistory = workFlowExecutionIO.persistHistory;
        }
        this.actionDetail = actionDetail;
    }

    @Override
    public final void fire( VariableHolder bindings ) {
        // When an execution IO is present, this makes sure operation info exists, creating it and
        // storing it on the IO if the IO has none.
        constructWorkFlowOperationInfo();
        if ( this.workFlowOperationInfo.isPresent() ) {
            // Pushes this action as an operation and takes that operation's result object as this
            // dispatcher's actionResult.
            if ( this.actionDetail != null && this.actionDetail instanceof AbstractActionDetail ){
                AbstractActionDetail abActionDetail = ( AbstractActionDetail ) this.actionDetail;
                this.operationDetail = Optional.of( this.workFlowOperationInfo.get().addOperationInfo( this.workFlowType, abActionDetail.getActionEntityName(), abActionDetail.getId(), abActionDetail.getName(), String.valueOf( abActionDetail.getActionType() ), this.workFlowEvents ) );
                this.actionResult = this.operationDetail.get().getOperationResult();
            }
        }
        this.actionResult = ( this.actionResult == null ) ? new ActionResult() : this.actionResult;
        // The loop check runs before the try, so a skipped action records its failure but gets no
        // history entry and no finally handling.
        if ( checkForInternalLooping() ){
            return;
        }
        try {
            // Bindings that are not an EntityDOHolder raise ClassCastException here, and the
            // generic catch records it as an action failure.
            fireAction( ( EntityDOHolder )bindings );
        }
        catch ( WorkFlowException wfe ){
            // A WorkFlowException flagged to be thrown reaches the caller only after the finally
            // block has run; any other is logged and swallowed.
            if (wfe.hasExceptionToBeThrown()) {
                throw wfe ;
            }
            WorkFlowRuleUtil.logSevereMessage(this, "Exception occured while executing action " + this.actionDetail);
            // Only a wrapped cause marks the result as failed; a WorkFlowException without a cause
            // leaves the result unchanged.
            wfe.getException().ifPresent(e -> {
                addActionFailure(e.getMessage());
                e.printStackTrace();
            });
            wfe.printStackTrace();
            return;
        }
        catch ( Exception e ){
            addActionFailure( e.getMessage() );
            WorkFlowRuleUtil.logSevereMessage( this, "Exception occured while executing action " + this.actionDetail );
            e.printStackTrace();
            return;
        }
        finally {
            // Runs on success, on failure and on rethrow. It records history, saves the current
            // operations as applied (the list checkForInternalLooping searches), then pops the
            // stack back to this action's operation.
            handleActionHistory( bindings, this.operationDetail );
            if ( this.workFlowOperationInfo.isPresent() ) {
                this.workFlowOperationInfo.get().saveCurrentOperationsToAppliedWorkFlows();
                this.operationDetail.ifPresent( operationDetail -> this.workFlowOperationInfo.get().popCurrentOperationStackTillOperation( operationDetail ) );
            }
        }
    }

    protected abstract void fireAction( EntityDOHolder entityDOHolder ) throws Exception;

    protected boolean checkForInternalLooping() {
        if ( this.actionDetail instanceof AbstractActionDetail && this.workFlowOperationInfo.isPresent() ){
            // A loop means an applied operation already matches this entity id, workflow type,
            // action entity name and action id.
            if( this.workFlowOperationInfo.get().findOperationInAppliedWorkFlows( this.entityID,  this.workFlowType, ( ( AbstractActionDetail ) this.actionDetail ).getActionEntityName(),  ( ( AbstractActionDetail ) this.actionDetail ).getId() ) ){
                addActionFailure( "Action is skipped to stop internal looping." );
                WorkFlowRuleUtil.logWarningMessage( this , "Action is skipped to stop internal looping." + this.actionDetail );
                return true;
            }
        }
        return false;
    }

    protected void addActionResult( JSONObject actionResultJSON ) {
        addActionResult( actionResultJSON, null, null );
    }

    protected void addActionResult( JSONObject actionResultJSON, String actionResultMessage ) {
        addActionResult( actionResultJSON, actionResultMessage, null );
    }

    /**
     * A null JSON or null info keeps the current value, but the message is always replaced, so the
     * one-argument overload sets the message to null.
     */
    protected void addActionResult( JSONObject actionResultJSON, String actionResultMessage, HashMap additionalInfo ){
        if ( actionResultJSON != null ){
            this.actionResult.actionResultJSON = actionResultJSON;
        }
        if ( additionalInfo != null ){
            this.actionResult.additionalInfo = additionalInfo;
        }
        this.actionResult.actionResultMessage = actionResultMessage;
    }

    protected void addActionFailure( String message ) {
        addActionFailure( message, null );
    }

    protected void addActionFailure( String message, HashMap additionalInfo ) {
        addActionFailure( message, null, additionalInfo );
    }

    /**
     * The shorter overloads pass null for the JSON and the info, which keeps the existing values
     * while still setting the flag and message.
     */
    protected void addActionFailure( String message, JSONObject actionResultJSON,  HashMap additionalInfo ){
        this.actionResult.isActionFailed = true;
        this.actionResult.actionResultMessage = message;
        if ( actionResultJSON != null ){
            this.actionResult.actionResultJSON = actionResultJSON;
        }
        if ( additionalInfo != null ){
            this.actionResult.additionalInfo = additionalInfo;
        }
    }

    /**
     * With an execution IO, only the IO's history object is used, and nothing is recorded if it
     * has none. Without an IO, the module's default history class is created through a no-arg
     * constructor. Exceptions are logged and not rethrown.
     */
    protected void handleActionHistory ( VariableHolder bindings, Optional<WorkFlowOperationInfo.OperationDetail>operationDetail ) {
        try {
            if(workFlowExecutionIO.isPresent()) {
                if(workFlowExecutionIO.get().getWorkFlowHistory().isPresent()) {
                    workFlowExecutionIO.get().getWorkFlowHistory().get().handleHistoryForAction(this.entityID, this.actionDetail, isPersistHistory, actionResult, this.workFlowExecutionIO, operationDetail);
                }
            }
            else if( this.module != null && WorkFlowConfig.getEntityDefaultConf( this.module ).isPresent()) {
                Class<WorkFlowHistory> workFlowHistoryClass = WorkFlowConfig.getEntityDefaultConf(this.module).get().getWorkFlowHistoryClass();
                if(workFlowHistoryClass != null) {
                    WorkFlowHistory wfHistoryObj = workFlowHistoryClass.newInstance();
                    wfHistoryObj.handleHistoryForAction(this.entityID, this.actionDetail, isPersistHistory, actionResult, this.workFlowExecutionIO, operationDetail );
                }
            }
        }
        catch ( Exception e ) {
            WorkFlowRuleUtil.logSevereMessage( this, "Exception occured while handling history for action " + this.actionDetail );
            e.printStackTrace();
        }
    }

    /**
     * Returns the existing info if there is one. Otherwise it builds new info from the IO's base
     * entity and operation, stores it here and on the IO, and returns null when there is no IO.
     */
    protected WorkFlowOperationInfo constructWorkFlowOperationInfo () {
        return this.workFlowOperationInfo.orElseGet(
                () -> {
                    WorkFlowOperationInfo info = null;
                    if ( this.workFlowExecutionIO.isPresent() ){
                        WorkFlowExecutionIO workFlowIO = this.workFlowExecutionIO.get();
                        info = new WorkFlowOperationInfo( workFlowIO.baseEntityID,
                                workFlowIO.baseEntityName,
                                workFlowIO.entityOperation );
                        this.workFlowOperationInfo = Optional.of( info );
                        workFlowIO.setWorkFlowOperationInfo( this.workFlowOperationInfo );
                    }
                    return info ;
                } );
    }
}
