package com.calvodex.sdpod.v3api.rule;

import com.adventnet.ds.query.Criteria;

public class Or extends LogicalOperator {

    public Or() {
        super("or");
    }

    @Override
    public Or copy() {
        return new Or();
    }

    @Override
    public Criteria getCriteria(CriteriaRuleConvertor crc) {
        // Both operands must be Operation instances, otherwise the casts throw ClassCastException.
        return ((Operation)leftOperand).getCriteria(crc).or(((Operation)rightOperand).getCriteria(crc));
    }

    @Override
    public boolean interpret(VariableHolder bindings) {
        // Short-circuits, so the right operand is not evaluated once the left is true.
        return leftOperand.interpret(bindings) || rightOperand.interpret(bindings);
    }

    public String toString()
    {
        return "( "+ leftOperand + ") OR (" + rightOperand + " )";
    }
}
