/*
 * Defines a workflow condition as a predicate over one execution and its variable bindings, with
 * ways to combine them. or and and wrap this condition and another in a WorkFlowConditionChain.
 * inverseCondition wraps this condition in a negating view. Two shared constants give fixed true
 * and false results. Read-only handling comes from WorkFlowCacheObject and is overridden by each
 * implementation.
 */
package com.calvodex.sdpod.v3api.workflow.condition;

import com.calvodex.sdpod.v3api.rule.VariableHolder;
import com.calvodex.sdpod.v3api.workflow.WorkFlowCacheObject;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;

public interface WorkFlowCondition extends WorkFlowCacheObject {


    public boolean evaluate(WorkFlowExecutionIO workFlowExecutionIO, VariableHolder bindings) throws Exception;


    /**
     * This condition becomes the left operand, so it is evaluated first and can short-circuit the
     * new one.
     */
    public default WorkFlowCondition or(WorkFlowCondition newCondition)
    {
        return WorkFlowConditionChain.or(this, newCondition);
    }

    public default WorkFlowCondition and(WorkFlowCondition newCondition)
    {
        return WorkFlowConditionChain.and(this, newCondition);
    }

    /**
     * Returns one of the two shared instances, not a new object.
     */
    public static WorkFlowCondition getEmptyCondition(boolean trueCondition){
        return trueCondition ? TRUE_CONDITION : FALSE_CONDITION;
    }

    /**
     * Shared constant: markAsReadOnly does nothing and it always reports read-only, so no caller
     * can change its state.
     */
    public static WorkFlowCondition TRUE_CONDITION = new WorkFlowCondition() {

        @Override
        public WorkFlowCondition markAsReadOnly(boolean readonly) {
            return this;
        }

        @Override
        public boolean isReadOnly() {
            return true;
        }

        @Override
        public boolean evaluate(WorkFlowExecutionIO workFlowExecutionIO, VariableHolder bindings) throws Exception {
            return true;
        }

    };

    /**
     * Shared constant with the same fixed read-only behaviour as TRUE_CONDITION.
     */
    public static WorkFlowCondition FALSE_CONDITION = new WorkFlowCondition() {

        @Override
        public WorkFlowCondition markAsReadOnly(boolean readonly) {
            return this;
        }

        @Override
        public boolean isReadOnly() {
            return true;
        }

        @Override
        public boolean evaluate(WorkFlowExecutionIO workFlowExecutionIO, VariableHolder bindings) throws Exception {
            return false;
        }

    };


    /**
     * The wrapper keeps a reference to this condition and passes read-only calls through to it, so
     * flagging either one affects both.
     */
    public default WorkFlowCondition inverseCondition(){
        WorkFlowCondition currentObject = this;
        return new WorkFlowCondition() {

            @Override
            public WorkFlowCondition markAsReadOnly(boolean readonly) {
                return (WorkFlowCondition)currentObject.markAsReadOnly(readonly);
            }

            @Override
            public boolean isReadOnly() {
                return currentObject.isReadOnly();
            }

            @Override
            public boolean evaluate(WorkFlowExecutionIO workFlowExecutionIO, VariableHolder bindings) throws Exception {
                // Exceptions from the wrapped condition propagate rather than being negated.
                return !currentObject.evaluate(workFlowExecutionIO, bindings);

            }
        };
    }


}
