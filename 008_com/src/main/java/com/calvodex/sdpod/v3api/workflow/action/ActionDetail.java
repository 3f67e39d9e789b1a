/*
 * Declares what a workflow action provides: its dispatcher and factory classes, its action type, a
 * partial-data flag, and whether it runs before or after the database write. fire turns the action
 * into a running dispatcher.
 */
package com.calvodex.sdpod.v3api.workflow.action;

import com.calvodex.sdpod.v3api.rule.ActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.ActionFactory;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.WorkFlowCacheObject;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;

public interface ActionDetail <T extends ActionDetail<T>> extends WorkFlowCacheObject {

    Class<ActionDispatcher> getActionDispatcherClass();

    Class<ActionFactory> getActionFactoryClass();

    boolean isPartialActionData ();

    T setIsPartialActionData ( boolean isPartialActionData );

    WorkFlowConfig.ActionType getActionType();

    /**
     * Makes the action's dispatcher for the workflow execution and fires it; returns that dispatcher.
     */
    ActionDispatcher fire(WorkFlowExecutionIO workFlowExecutionIO) throws Exception;

    /**
     * By default an action runs before the database write, and the default markAsPostDBAction
     * ignores its argument, so an implementer must override both to support post-DB actions.
     */
    default boolean isPreDBAction() {
        return true;
    }

    default T markAsPostDBAction(Boolean isPostAction) {
        return ( T ) this;
    }

}
