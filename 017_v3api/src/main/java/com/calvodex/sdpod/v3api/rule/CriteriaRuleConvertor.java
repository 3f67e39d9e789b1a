package com.calvodex.sdpod.v3api.rule;

import com.adventnet.ds.query.Criteria;

/**
 * Convertor between rule expressions and SQL criteria
 */
public interface CriteriaRuleConvertor {

    /**
     * Get a SQL criteria for the given {@link com.calvodex.sdpod.v3api.rule.Variable} & expression
     * @param var SQL field expression
     * @param query_constants {@link Criteria} operator constants
     * @param exp Expression of the comparing value
     * @return {@link Criteria} representing the given condition
     */
    public Criteria getCriteria(Variable var, int query_constants, Expression exp);

    /**
     * Get a expression for given {@link Criteria}
     * @param criteria Input Criteria which needs to be converted
     * @return Corresponding {@link Expression} for the {@link Criteria}
     * @throws Exception
     */
    public Expression getExpression(Criteria criteria) throws Exception;
}
