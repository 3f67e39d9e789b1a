/*
 * Exercises RuleParser and the expressions it builds, evaluated against small value holders with
 * no server running. The tests cover a flat array of conditions, a parent with children, a rule
 * built by RuleParser.combine, and the text RuleParser.main prints. The values helper turns a map
 * into a VariableHolder that looks up each variable by its name. One test instead evaluates
 * against an EntityDOHolder over an entity's old and new JSON objects, which needs
 * Entity.initialize first.
 */
package com.calvodex.sdpod.v3api.rule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/** The rule engine: a rule's JSON parsed into an expression and evaluated against old and new values. */
@Tag("own-database")
class RuleEngineTest {

    /** Binds each ${...} variable to its value, as the workflow's holder binds an entity's old and new values. */
    private static VariableHolder values(Map<String, Object> values) {
        // A name missing from the map hands null to BaseType.getBaseType.
        return variable -> BaseType.getBaseType(values.get(variable.getName()));
    }

    @Test
    void conditionsOfAnArrayFoldLeftToRight() {
        // Folded left to right: (Low is High = false) or (Urgent is Urgent = true) gives true,
        // then true and (Chennai is Chennai) gives true.
        Rule rule = RuleParser.getRule(new JSONArray("[{field:'priority', values:['High'], condition:'is'},"
                + " {field:'urgency', values:['Urgent'], condition:'is', logical_operator:'or'},"
                + " {field:'site', values:['Chennai'], condition:'is', logical_operator:'and'}]"));
        assertTrue(rule.eval(values(Map.of("priority", "Low", "urgency", "Urgent", "site", "Chennai"))));
        // (High is High = true) or (Low is Urgent = false) gives true, then true and (Delhi is
        // Chennai = false) gives false. Grouping priority OR (urgency AND site) would give true
        // here, so this case tells the two readings apart.
        assertFalse(rule.eval(values(Map.of("priority", "High", "urgency", "Low", "site", "Delhi"))));
    }

    /** A parent condition and its children, evaluated against an entity's old and new objects. */
    @Test
    void childrenJoinTheParentByTheFirstChildsOperator() throws Exception {
        // Loads the entity definitions from target/test-classes/v3api so that getByName("urgency")
        // finds the entity.
        Entity.initialize("target/test-classes/v3api", false, false);
        Expression exp = RuleParser.fromJSONObject(new JSONObject("{field:'${old.name}', condition:'NEQ', value:'${new.name}',"
                + " children:[{field:'${new.name}', condition:'EQ', value:'High', logical_operator:'and'}]}"));
        Entity urgency = Entity.getByName("urgency");
        JSONObject low = new JSONObject().put("name", "Low");
        JSONObject high = new JSONObject().put("name", "High");
        // The holder's second and third arguments are the old and new objects. Low to High: the
        // name changed and the new name is High, so true.
        assertTrue(exp.interpret(new EntityDOHolder(urgency, low, high)));
        // High to High: the name is unchanged, so the parent fails and the result is false.
        assertFalse(exp.interpret(new EntityDOHolder(urgency, high, high)));
        // High to Low: the name changed, but the child needs the new name to be High, so false.
        assertFalse(exp.interpret(new EntityDOHolder(urgency, high, low)));
    }

    /** A rule combined from rules keeps the children of its first child. */
    @Test
    void combinedRuleKeepsTheChildrenOfItsFirstChild() {
        // The inner combine joins urgency and site, and the outer one joins priority with that
        // result, giving three conditions joined by "and".
        JSONObject rule = RuleParser.combine(new JSONObject("{field:'priority', condition:'is', value:'High'}"),
                RuleParser.combine(new JSONObject("{field:'urgency', condition:'is', value:'Urgent'}"),
                        new JSONObject("{field:'site', condition:'is', value:'Chennai'}"), "and"), "and");
        Expression exp = RuleParser.fromJSONObject(rule);
        assertTrue(exp.interpret(values(Map.of("priority", "High", "urgency", "Urgent", "site", "Chennai"))));
        // Only site differs from the passing case, so the nested condition is still evaluated.
        assertFalse(exp.interpret(values(Map.of("priority", "High", "urgency", "Urgent", "site", "Delhi"))));
    }

    @Test
    void mainPrintsTheExpressionOfItsRule() {
        // System.out is swapped for a buffer and restored in finally, so a failing main does not
        // leave later output captured.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            RuleParser.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // main builds its own sample rule. The expected text includes its exact spacing and the
        // trailing comma inside the list, and it is compared after trimming the newline.
        assertEquals("((old.solution.status!=new.solution.status) AND ( (old.solution.status.name = [Approved,Rejected,]))"
                + " OR ((old.solution.status.id = 123) ))", printed.toString().trim());
    }
}
