package com.calvodex.sdpod.v3api.workflow;

import com.calvodex.sdpod.v3api.listener.EntityEvent;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class represents the chain of workflow, which will resolve separately
 * for pre and post DB events. Each chain will have more than one workflow
 * objects, which are executed one by one sequentially as per ordering.
 */
public class WorkFlowChain {

    /**
     * Logger variable for WorkflowChain
     */
    private static final Logger LOGGER = Logger.getLogger(WorkFlowChain.class.getName());//NO I18N

    private List<WorkFlow> flows = null;

    public WorkFlowChain(List<WorkFlow> flows) {
        this.flows = flows;
    }

    /**
     * Evaluate the worfkflow set
     *
     * @param event
     */
    public boolean evaluatePreDBEvent(EntityEvent event) throws Exception {
        // Flows run in list order, and only pre-action flows are evaluated. The method returns
        // true if any of them matched, and false for a null list. An exception from evaluate stops
        // the chain and propagates.
        boolean match = false;
        if (flows != null) {
            for (WorkFlow workFlow : flows) {
                if (workFlow.isPreAction()) {
                    if (workFlow.evaluate(event)) {
                        match = true;
                        // A non-cascading match returns at once, so later flows are not evaluated.
                        // A cascading match lets the loop continue.
                        if(!workFlow.isCascading()){
                           LOGGER.log(Level.FINE, "WorkFlow:{0} matched and cascading on so continue to next one.", new Object[]{workFlow});//No I18N
                           return match;
                        }else{
                          LOGGER.log(Level.FINE,"WorkFlow:{0} matched and cascading off so breaking the chain.", new Object[]{workFlow});//No I18N
                            
                        }
                    } else {
                        LOGGER.log(Level.FINE, "WorkFlow:{0} skipped/notmatched continue to next one.", new Object[]{workFlow});//No I18N
                    }
                }
            }
        }
        return match;
    }

    
    /**
     * Evaluate the worfkflow set
     *
     * @param event
     */
    public boolean evaluatePostDBEvent(EntityEvent event) throws Exception {
         // Follows the same ordering and cascading rules as the pre-DB chain, but every flow is
         // evaluated regardless of isPreAction.
         boolean match = false;
        if (flows != null) {
            for (WorkFlow workFlow : flows) {
                if (workFlow.evaluate(event)) {
                    match = true;
                    if(!workFlow.isCascading()){
                       LOGGER.log(Level.FINE,"WorkFlow:{0} matched and cascading on so continue to next one.", new Object[]{workFlow});//No I18N
                       return match;
                    }else{
                        LOGGER.log(Level.FINE,"WorkFlow:{0} matched and cascading off so breaking the chain.", new Object[]{workFlow});//No I18N
                        
                    }
                } else {
                    LOGGER.log(Level.FINE, "WorkFlow:{0} skipped/notmatched continue to next one.", new Object[]{workFlow});//No I18N
                }
            }
        }
        return match;
    }
}
