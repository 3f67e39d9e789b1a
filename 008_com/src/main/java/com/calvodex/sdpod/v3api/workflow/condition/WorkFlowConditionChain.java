/*
 * Binary node joining two conditions with AND or OR. Nodes are created only through the static
 * and/or factories, because the constructor is private. Evaluation uses Java short-circuiting, so
 * the right condition may never run. Setting the read-only flag on a node passes it down through
 * nested chains to every leaf. toString prints the tree with parentheses around each node.
 */
package com.calvodex.sdpod.v3api.workflow.condition;

import com.calvodex.sdpod.v3api.rule.VariableHolder;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;

import java.util.Optional;

public final class WorkFlowConditionChain implements WorkFlowCondition {

    public static final String AND = "AND";

    public static final String OR = "OR";

    private boolean readOnly = false;
    /**
     * Defaults to AND, although the factories always set the operator explicitly.
     */
    private String logicalOperator = AND;
    private Optional<WorkFlowCondition> leftCondition = Optional.empty();

    private Optional<WorkFlowCondition> rightCondition = Optional.empty();

    private WorkFlowConditionChain(){

    }

    @Override
    public WorkFlowCondition markAsReadOnly(boolean readonly){
        readOnly = readonly;
        // Recurses into nested chains, so one call flags the whole tree.
        leftCondition.ifPresent(condition -> condition.markAsReadOnly(readonly));
        rightCondition.ifPresent(condition -> condition.markAsReadOnly(readonly));
        return this;
    }

    @Override
    public boolean isReadOnly(){
        return readOnly;
    }


    public static WorkFlowCondition or (WorkFlowCondition leftCondition, WorkFlowCondition rightCondition)
    {
        return connectConditions(leftCondition, rightCondition, OR);
    }

    public static WorkFlowCondition and(WorkFlowCondition leftCondition, WorkFlowCondition rightCondition)
    {
        return connectConditions(leftCondition, rightCondition, AND);
    }

    /**
     * Optional.of throws NullPointerException when either operand is null, so a chain never starts
     * with an empty side.
     */
    private static WorkFlowCondition connectConditions(WorkFlowCondition leftCondition, WorkFlowCondition rightCondition, String logicalOperator){

        WorkFlowConditionChain tempObj = new WorkFlowConditionChain();
        tempObj.leftCondition = Optional.of(leftCondition);
        tempObj.rightCondition = Optional.of(rightCondition);
        tempObj.logicalOperator = logicalOperator;

        return tempObj;
    }

    @Override
    public boolean evaluate(WorkFlowExecutionIO workFlowExecutionIO, VariableHolder bindings) throws Exception {
        // Both sides must be present; emptying one through a setter makes the node always false.
        if(leftCondition.isPresent() && rightCondition.isPresent())
        {
            // Comparison is exact and case-sensitive; any other value, including null, is
            // evaluated as OR.
            if(AND.equals(logicalOperator))
            {
                // If the left side is false, the right side is not evaluated and the result is
                // false.
                return leftCondition.get().evaluate(workFlowExecutionIO, bindings) && rightCondition.get().evaluate(workFlowExecutionIO, bindings);
            }
            else
            {
                // If the left side is true, the right side is skipped and the result is true.
                return leftCondition.get().evaluate(workFlowExecutionIO, bindings) || rightCondition.get().evaluate(workFlowExecutionIO, bindings);
            }
        }else{
            return false;
        }
    }


    @Override
    public String toString() {
        StringBuilder retStr = new StringBuilder();
        String leftConditionStr = leftCondition.isPresent()?leftCondition.get().toString():"";
        String rightConditionStr = rightCondition.isPresent()?rightCondition.get().toString():"";

        // Two leaves A and B joined by AND render as "(A <AND> B)"; nested chains nest the
        // parentheses.
        retStr.append("(").append(leftConditionStr).append(" <").append(logicalOperator)
                .append("> ").append(rightConditionStr).append(")");

        return retStr.toString();
    }

    public String getLogicalOperator() {
        return logicalOperator;
    }

    /**
     * Not validated: any value other than "AND" makes evaluate use OR.
     */
    public void setLogicalOperator(String logicalOperator) {
        this.logicalOperator = logicalOperator;
    }


    public Optional<WorkFlowCondition> getLeftCondition() {
        return leftCondition;
    }

    public void setLeftCondition(Optional<WorkFlowCondition> leftCondition) {
        this.leftCondition = leftCondition;
    }

    public Optional<WorkFlowCondition> getRightCondition() {
        return rightCondition;
    }

    public void setRightCondition(Optional<WorkFlowCondition> rightCondition) {
        this.rightCondition = rightCondition;
    }
}
