package com.calvodex.sdpod.v3api.rule;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.json.JSONArray;
import org.junit.jupiter.api.Test;

/** The rule engine: a rule's JSON parsed into an expression and evaluated against old and new values. */
class RuleEngineTest {

    /** Binds each ${...} variable to its value, as the workflow's holder binds an entity's old and new values. */
    private static VariableHolder values(Map<String, Object> values) {
        return variable -> BaseType.getBaseType(values.get(variable.getName()));
    }

    @Test
    void conditionsOfAnArrayFoldLeftToRight() {
        Rule rule = RuleParser.getRule(new JSONArray("[{field:'priority', values:['High'], condition:'is'},"
                + " {field:'urgency', values:['Urgent'], condition:'is', logical_operator:'or'},"
                + " {field:'site', values:['Chennai'], condition:'is', logical_operator:'and'}]"));
        assertTrue(rule.eval(values(Map.of("priority", "Low", "urgency", "Urgent", "site", "Chennai"))));
        assertFalse(rule.eval(values(Map.of("priority", "High", "urgency", "Low", "site", "Delhi"))));
    }
}
