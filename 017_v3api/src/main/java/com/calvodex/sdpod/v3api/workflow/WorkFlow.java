package com.calvodex.sdpod.v3api.workflow;

import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.rule.ActionDispatcher;

/**
 * The following are the workflow implementation pivots <br>
 * <ul>
 * <li>Loading/Parsing of the workflow conditions &#38; descriptions
 * <li>Workflow persistence 
 * <li>Workflow evaluation
 * </ul>
 * <br>
 *
 * @see EntityEvent
 * @see ActionDispatcher
 */
public interface WorkFlow extends ActionDispatcher{

    /**
     * When false, WorkFlowChain.evaluatePreDBEvent skips this workflow.
     */
    public boolean isPreAction();

    public boolean evaluate(EntityEvent event) throws Exception;
    
    /**
     * When false, a match by this workflow stops the rest of the chain.
     */
    public boolean isCascading();
    
    public void executePostActions(EntityEvent event);
}
