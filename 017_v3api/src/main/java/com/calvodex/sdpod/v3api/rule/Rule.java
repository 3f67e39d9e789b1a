package com.calvodex.sdpod.v3api.rule;

import com.adventnet.ds.query.Criteria;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A rule: the expressions parsed by {@link RuleParser}, all of which must hold, and the dispatchers
 * fired when they do. A rule is evaluated in memory against a {@link VariableHolder} or turned into
 * a SQL {@link Criteria}.
 */
public class Rule {

    private final List<Expression> expressions;
    private final List<ActionDispatcher> dispatchers;

    private Rule(List<Expression> expressions, List<ActionDispatcher> dispatchers) {
        this.expressions = Collections.unmodifiableList(expressions);
        this.dispatchers = dispatchers;
    }

    public List<Expression> getExpressions() {
        return expressions;
    }

    /**
     * True when the bindings satisfy every expression of the rule; the dispatchers are then fired
     * with the same bindings.
     */
    public boolean eval(VariableHolder bindings) {
        for (Expression expression : expressions) {
            if (!expression.interpret(bindings)) {
                return false;
            }
        }
        for (ActionDispatcher dispatcher : dispatchers) {
            dispatcher.fire(bindings);
        }
        return true;
    }

    /**
     * The criteria of every expression joined with AND, or null for a rule with no expression.
     */
    public Criteria getAsCriteria(CriteriaRuleConvertor crc) {
        Criteria criteria = null;
        for (Expression expression : expressions) {
            Criteria c = ((Operation) expression).getCriteria(crc);
            criteria = criteria == null ? c : criteria.and(c);
        }
        return criteria;
    }

    @Override
    public String toString() {
        return expressions.toString();
    }

    public static class Builder {

        private final List<Expression> expressions = new ArrayList<>();
        private final List<ActionDispatcher> dispatchers = new ArrayList<>();

        /** Adds an expression; a null one (nothing parsed) is left out. */
        public Builder withExpression(Expression expression) {
            if (expression != null) {
                expressions.add(expression);
            }
            return this;
        }

        public Builder withDispatcher(ActionDispatcher dispatcher) {
            dispatchers.add(dispatcher);
            return this;
        }

        public Rule build() {
            return new Rule(expressions, dispatchers);
        }
    }
}
