/*
 * Tests the workflow administration handlers (field update and notification actions, flow
 * statement attributes, transition rules, groups, rules, timers and actions) against their own
 * in-memory H2 database. start() loads the entity metadata and seeds shared fixtures once: an
 * action, a transition and a rule inserted by SQL, a flow for the urgency module added through
 * flow_builder, and that module's entity id. Their ids are kept in static fields that several
 * cases read. Requests run through run(), which reports a thrown exception as a failure in the
 * result JSON. inHelpDesk() runs a call with the default help desk set on the thread and clears
 * the thread's help desk and workflow data afterwards. organize() builds the reorder calls.
 * Results are checked both in the answer and directly in the tables through insert() and value().
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Optional;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/** The workflow administration entities' handlers, called through APIRequest as the entity API calls them. */
@Tag("own-database")
class WorkflowHandlersTest {

    /**
     * Named in-memory database kept alive by DB_CLOSE_DELAY=-1, so the JDBC helpers and the
     * handlers share its rows across separate connections.
     */
    private static final String URL =
            "jdbc:h2:mem:wfadmin;MODE=PostgreSQL;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;DB_CLOSE_DELAY=-1";
    /**
     * Generated ids of the rows seeded in start(), read by the cases that need a parent or a
     * referenced row.
     */
    private static long actionId;
    private static long statementId;
    private static long transitionId;
    private static long ruleId;
    /**
     * ENTITY_ID of the entity definition whose API name is urgency, used as the module id that
     * groups and rules are checked against.
     */
    private static long urgencyModule;

    @BeforeAll
    static void start() throws Exception {
        com.adventnet.servicedesk.server.TestDatabase.use(URL);
        Entity.initialize("target/test-classes/v3api", false, false);
        RelationalAPI.init();
        // The action is inserted by SQL with its generated id kept; the field update and
        // notification cases hang their rows under it.
        actionId = insert("INSERT INTO WFAction (NAME, TYPE) VALUES (?, ?)", "Set priority", "field_update");
        // a flow of the urgency as its user adds it (start, the state Open, end); its state is the statement the cases use
        com.calvodex.servicedesk.v3api.utils.SDModuleUtil.initializeSDModule();
        com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig.initialize("target/test-classes/v3api");
        JSONArray statements = new JSONArray();
        // Each entry gives key, name and statement type, the name doubling as the type:
        // start/START, open/STATE, end/END.
        for (String[] statement : new String[][] {{"start", "START"}, {"open", "STATE"}, {"end", "END"}}) {
            statements.put(new JSONObject().put("key", statement[0]).put("name", statement[1]).put("type", new JSONObject().put("statement_type", statement[1])));
        }
        // Two connectors chain the statements: start's output into open's port1, and open's port2
        // into end's input.
        JSONArray connectors = new JSONArray()
                .put(new JSONObject().put("source", new JSONObject().put("source_statement", new JSONObject().put("key", "start")).put("source_port", "output"))
                        .put("target", new JSONObject().put("target_statement", new JSONObject().put("key", "open")).put("target_port", "port1")))
                .put(new JSONObject().put("source", new JSONObject().put("source_statement", new JSONObject().put("key", "open")).put("source_port", "port2"))
                        .put("target", new JSONObject().put("target_statement", new JSONObject().put("key", "end")).put("target_port", "input")));
        JSONObject flow = run(APIRequest.getInstance(new InputData(new JSONObject().put("name", "Incident flow").put("module", new JSONObject().put("name", "urgency"))
                .put("statements", statements).put("connectors", connectors), Entity.getByName("flow_builder"), null), null, false, EntityOperation.ADD));
        // Index 1 is the second statement, the open STATE statement as it was put in; its id
        // becomes statementId.
        statementId = flow.getJSONObject("flow_builder").getJSONArray("statements").getJSONObject(1).getLong("id");
        transitionId = insert("INSERT INTO Transition (NAME) VALUES (?)", "Resolve");
        ruleId = insert("INSERT INTO WFRule (NAME) VALUES (?)", "Notify owner");
        // Long.parseLong throws if no urgency definition exists, failing setup for the whole
        // class.
        urgencyModule = Long.parseLong(value("SELECT ENTITY_ID FROM EntityDefinition WHERE API_NAME = ?", "urgency"));
    }

    /**
     * Binds the values to placeholders 1..n in order, runs the insert, and returns the first
     * generated key; the table must generate one for getLong to succeed.
     */
    private static long insert(String sql, Object... values) throws Exception {
        try (Connection c = DriverManager.getConnection(URL, "sa", "");
                PreparedStatement ps = c.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            ps.executeUpdate();
            try (ResultSet keys = ps.getGeneratedKeys()) {
                keys.next();
                return keys.getLong(1);
            }
        }
    }

    /**
     * Binds any number of values to placeholders 1..n and returns the first column of the first
     * row as text, or null when nothing matches.
     */
    private static String value(String sql, Object... values) throws Exception {
        try (Connection c = DriverManager.getConnection(URL, "sa", ""); PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    /**
     * Mirrors how the entity API invokes a handler: an exception becomes a failure message in the
     * request's messages rather than escaping the test.
     */
    private static JSONObject run(APIRequest request) throws Exception {
        try {
            request.entity.getHandlerInstance().handleAPICall(request);
        } catch (Exception ex) { // reported as SDPAPIUtil.invokeAPICall reports it
            EntityMessages messages = new EntityMessages();
            messages.addFailure(ex);
            request.er.addMessages(messages);
        }
        // the request's result as the servlet writes it (a convenience operation answers through its own)
        return (request.result != null ? request.result.er : request.er).getResultJSON(request.operation);
    }

    /**
     * Reads response_status.status, which is "success" or "failed" in these cases.
     */
    private static String status(JSONObject result) {
        return result.getJSONObject("response_status").getString("status");
    }

    @Test
    void fieldUpdateAddedUnderAnActionRequestSharesTheWorkflowDetailsAndIsStored() throws Exception {
        Entity fieldUpdate = Entity.getByName("wffieldupdateaction");
        // The parent is an ADD with no input; it only carries the transient value its sub-request
        // should share.
        APIRequest parent = APIRequest.getInstance(new InputData((JSONObject) null, fieldUpdate, null), null, false, EntityOperation.ADD);
        Object details = new Object();
        // Stands in place of workflow details; only its identity is checked.
        parent.setTransientValue("WORKFLOW_META_DETAILS", details);
        // The sub-request holds the field update itself, set on the seeded action with order 1.
        APIRequest sub = parent.addSubRequest(new InputData(new JSONObject().put("action", new JSONObject().put("id", actionId)).put("name", "priority")
                .put("value", "High").put("order", 1), fieldUpdate, null));

        JSONObject added = run(sub);
        assertEquals("success", status(added), added.toString());
        // assertSame shows the sub-request sees the very object the parent set.
        assertSame(details, sub.getTransientValue("WORKFLOW_META_DETAILS"));
        assertEquals("High", value("SELECT FIELD_VALUE FROM WFFieldUpdateAction WHERE ACTIONID = ?", actionId));
    }

    @Test
    void flowStatementAttributeIsAddedAndRead() throws Exception {
        Entity attribute = Entity.getByName("flow_statement_attribute");
        // The value is a JSON string that the attribute stores as given; the statement is the open
        // state seeded in start().
        JSONObject added = run(APIRequest.getInstance(new InputData(new JSONObject().put("statement", new JSONObject().put("id", statementId)).put("key", "criteria")
                .put("value", "{\"field\":\"priority\"}"), attribute, null), null, false, EntityOperation.ADD));
        assertEquals("success", status(added), added.toString());
        long id = added.getJSONObject("flow_statement_attribute").getLong("id");
        assertEquals("criteria", value("SELECT ATTRIBUTE_KEY FROM Flow_Statement_Attribute WHERE ATTRIBUTEID = ?", id));

        // A GET by id with no input; the statement comes back as a reference object carrying its
        // id.
        JSONObject got = run(APIRequest.getInstance(new InputData((JSONObject) null, attribute, id), null, false, EntityOperation.GET));
        assertEquals(statementId, got.getJSONObject("flow_statement_attribute").getJSONObject("statement").getLong("id"));
    }

    @Test
    void ruleAddedUnderATransitionIsStoredForThatTransition() throws Exception {
        Entity transition = Entity.getByName("transition");
        Entity preRule = Entity.getByName("transition_pre_rule");
        // Navigates from the seeded transition through its during_rules field, so the pre-rule is
        // added under that transition.
        NavigationInfo underTransition = new NavigationInfo(transition, transitionId, transition.getFieldByName("during_rules"), null);
        JSONArray rules = new JSONArray().put(new JSONObject().put("rule", new JSONObject().put("id", ruleId)).put("order", 1));
        // The rules go in as an array with no ids, the shape a bulk add under a parent takes.
        JSONObject added = run(APIRequest.getInstance(new InputData(rules, preRule, (Long[]) null), underTransition, false, EntityOperation.ADD));
        // TRANSITIONID is filled from the navigation, as the input names only the rule.
        assertEquals(String.valueOf(transitionId), value("SELECT TRANSITIONID FROM Transition_PreRule WHERE RULEID = ?", ruleId), added.toString());
        JSONObject listed = run(APIRequest.getInstance(new InputData(preRule, new JSONObject().put("row_count", 10)), underTransition, false, EntityOperation.GET));
        // Listed under the same navigation, the rules are keyed by the field name during_rules.
        assertEquals(ruleId, listed.getJSONArray("during_rules").getJSONObject(0).getJSONObject("rule").getLong("id"), listed.toString());
    }

    @Test
    void notificationRecipientsAreStoredAsToAndCcAndReadBackSo() throws Exception {
        Entity notification = Entity.getByName("wfnotificationaction");
        // notify_to and notify_cc each name one user-reference field by its xpath.
        JSONObject input = new JSONObject().put("action", new JSONObject().put("id", actionId)).put("mode", "email")
                .put("notify_to", new JSONObject().put("notify_user_ref_udf", new JSONArray().put("udf_owner")))
                .put("notify_cc", new JSONObject().put("notify_user_ref_udf", new JSONArray().put("udf_manager")));
        JSONObject added = run(APIRequest.getInstance(new InputData(input, notification, null), null, false, EntityOperation.ADD));
        assertEquals("success", status(added), added.toString());
        // Each xpath is stored in WF_Notify_Additional_Fields with its type, "to" or "cc".
        assertEquals("to", value("SELECT TYPE FROM WF_Notify_Additional_Fields WHERE UDF_XPATH = ?", "udf_owner"));
        assertEquals("cc", value("SELECT TYPE FROM WF_Notify_Additional_Fields WHERE UDF_XPATH = ?", "udf_manager"));

        long id = added.getJSONObject("wfnotificationaction").getLong("id");
        JSONObject got = run(APIRequest.getInstance(new InputData((JSONObject) null, notification, id), null, false, EntityOperation.GET))
                .getJSONObject("wfnotificationaction");
        // The GET rebuilds notify_cc from those rows, so the cc field comes back under notify_cc.
        assertEquals("udf_manager", got.getJSONObject("notify_cc").getJSONArray("notify_user_ref_udf").getString(0), got.toString());
    }

    @Test
    void groupsOfAModuleAreReorderedAndAnOrderOutsideThemIsRefused() throws Exception {
        Entity group = Entity.getByName("wfgroup");
        // Two groups of module 7 at orders 1 and 2, inserted by SQL.
        long first = insert("INSERT INTO WFGroup (NAME, MODULEID, RULE_TYPE, ORDERID) VALUES (?, ?, ?, ?)", "Assignment", 7, "business_rule", 1);
        long second = insert("INSERT INTO WFGroup (NAME, MODULEID, RULE_TYPE, ORDERID) VALUES (?, ?, ?, ?)", "Closure", 7, "business_rule", 2);
        // Swaps the two orders: first goes to 2, second to 1.
        JSONObject swapped = run(organize(group, new JSONArray().put(new JSONObject().put("id", first).put("order", 2))
                .put(new JSONObject().put("id", second).put("order", 1))));
        assertEquals("success", status(swapped), swapped.toString());
        assertEquals("2", value("SELECT ORDERID FROM WFGroup WHERE ID = ?", first));
        assertEquals("1", value("SELECT ORDERID FROM WFGroup WHERE ID = ?", second));

        // Order 5 lies outside the orders 1 and 2 the groups hold, so the call fails.
        JSONObject outside = run(organize(group, new JSONArray().put(new JSONObject().put("id", first).put("order", 5))));
        assertEquals("failed", status(outside), outside.toString());
        // The failed call leaves the first group at the order 2 the swap gave it.
        assertEquals("2", value("SELECT ORDERID FROM WFGroup WHERE ID = ?", first));
    }

    @Test
    void groupAddedForAModuleByNameComesAfterThatModulesGroupsAndIsReadBack() throws Exception {
        Entity group = Entity.getByName("wfgroup");
        // an id above those the other tests' inserts take, as the group the API adds takes the next one
        insert("INSERT INTO WFGroup (ID, NAME, MODULEID, RULE_TYPE, ORDERID) VALUES (?, ?, ?, ?, ?)", 1000, "Triage", urgencyModule, "BUSINESS_RULES", 3);
        // A group of another module with a high order, 9, which must not count towards the new
        // group's order.
        insert("INSERT INTO WFGroup (NAME, MODULEID, RULE_TYPE, ORDERID) VALUES (?, ?, ?, ?)", "Elsewhere", urgencyModule + 100, "BUSINESS_RULES", 9);
        JSONObject added = run(APIRequest.getInstance(new InputData(new JSONObject().put("name", "Escalation")
                .put("module", new JSONObject().put("name", "urgency")).put("type", "BUSINESS_RULES"), group, null), null, false, EntityOperation.ADD));
        assertEquals("success", status(added), added.toString());
        long id = added.getJSONObject("wfgroup").getLong("id");

        JSONObject got = run(APIRequest.getInstance(new InputData((JSONObject) null, group, id), null, false, EntityOperation.GET)).getJSONObject("wfgroup");
        assertEquals(urgencyModule, got.getJSONObject("module").getLong("id"), got.toString());
        // 4 is one past 3, the highest order among the urgency groups inserted here; the other
        // module's 9 is ignored.
        assertEquals(4, got.getLong("order"));

        // a module's name is unique: a name that no module has is refused, not filed under another module
        JSONObject refused = run(APIRequest.getInstance(new InputData(new JSONObject().put("name", "Nowhere")
                .put("module", new JSONObject().put("name", "no_such_module")).put("type", "BUSINESS_RULES"), group, null), null, false, EntityOperation.ADD));
        // The refusal names the module field and no row is stored under the name.
        assertEquals("module", refused.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getString("field"), refused.toString());
        assertEquals(null, value("SELECT ID FROM WFGroup WHERE NAME = ?", "Nowhere"));
    }

    @Test
    void ruleIsReadWithItsModuleAndTurnsOnCriteriaTransformationForTheRead() throws Exception {
        // a business rule of the urgency as its user adds it (its module's rule entity), read through wfrule
        JSONObject input = new JSONObject().put("name", "Describe").put("events", new JSONArray().put(new JSONObject().put("name", "create")))
                .put("actions", new JSONArray().put(new JSONObject().put("name", "Describe").put("type", "field_update").put("sub_type", "conditional_action")
                        .put("field_update", new JSONArray().put(new JSONObject().put("name", "description").put("value", "Described")))));
        // The rule is added under the default help desk; finally clears it even when the add
        // throws.
        com.calvodex.mdh.MDHThreadLocal.setHelpdeskId(com.calvodex.mdh.MDHSettings.getInstance().getDefaultHelpdeskId());
        long id;
        try {
            id = run(APIRequest.getInstance(new InputData(input, Entity.getByName("urgency_business_rule"), null), null, false, EntityOperation.ADD))
                    .getJSONObject("urgency_business_rule").getLong("id");
        } finally {
            com.calvodex.mdh.MDHThreadLocal.setHelpdeskId(null);
        }
        // Read through the generic wfrule entity rather than the urgency rule entity it was added
        // through.
        APIRequest get = APIRequest.getInstance(new InputData((JSONObject) null, Entity.getByName("wfrule"), id), null, false, EntityOperation.GET);
        JSONObject got = run(get);
        assertEquals(urgencyModule, got.getJSONObject("wfrule").getJSONObject("module").getLong("id"), got.toString());
        // The GET leaves a transient rule object on the request whose criteria-transformation flag
        // is Optional.of(TRUE).
        assertEquals(Optional.of(Boolean.TRUE), WorkFlowRuleUtil.getWFRuleTransientObjFromAPIRequest(get).isAllowCriteriaTransformation());
    }

    @Test
    void rulesOfAGroupAreReorderedAndARuleOfAnotherGroupIsRefused() throws Exception {
        Entity rule = Entity.getByName("wfrule");
        // Two groups of module 8; the rules below are inserted by SQL into them.
        long group = insert("INSERT INTO WFGroup (NAME, MODULEID, RULE_TYPE, ORDERID) VALUES (?, ?, ?, ?)", "Escalation", 8, "business_rule", 1);
        long other = insert("INSERT INTO WFGroup (NAME, MODULEID, RULE_TYPE, ORDERID) VALUES (?, ?, ?, ?)", "Other", 8, "business_rule", 2);
        String sql = "INSERT INTO WFRule (NAME, MODULEID, RULE_TYPE, GROUPID, ORDERID) VALUES (?, ?, ?, ?, ?)";
        long first = insert(sql, "Notify", 8, "business_rule", group, 1);
        long second = insert(sql, "Assign", 8, "business_rule", group, 2);
        // The outsider belongs to the other group, at order 3.
        long outsider = insert(sql, "Close", 8, "business_rule", other, 3);
        // Swapping the two rules of one group succeeds: first to 2, second to 1.
        JSONObject swapped = run(organize(rule, new JSONArray().put(new JSONObject().put("id", first).put("order", 2))
                .put(new JSONObject().put("id", second).put("order", 1))));
        assertEquals("success", status(swapped), swapped.toString());
        assertEquals("2", value("SELECT ORDERID FROM WFRule WHERE RULEID = ?", first));
        assertEquals("1", value("SELECT ORDERID FROM WFRule WHERE RULEID = ?", second));

        // Mixing in a rule of another group fails the whole call.
        JSONObject mixed = run(organize(rule, new JSONArray().put(new JSONObject().put("id", first).put("order", 3))
                .put(new JSONObject().put("id", outsider).put("order", 2))));
        assertEquals("failed", status(mixed), mixed.toString());
        // The outsider keeps its order 3, so nothing from the failed call was stored.
        assertEquals("3", value("SELECT ORDERID FROM WFRule WHERE RULEID = ?", outsider));
    }

    @Test
    void timerIsAddedWithItsStagesAndReadWithThemTurningOnCriteriaTransformationForTheRead() throws Exception {
        Entity timer = Entity.getByName("timer");
        // each stage with its delay, which TimerStageValidator asks for
        JSONObject delay = new JSONObject().put("type", "USER_DEFINED_TIME").put("time_interval", new JSONObject().put("hours", 1));
        // The stages are given out of order, stage 2 before stage 1, both with the same one-hour
        // delay.
        JSONObject added = run(APIRequest.getInstance(new InputData(new JSONObject().put("name", "Pending reminder").put("stages", new JSONArray()
                .put(new JSONObject().put("name", "Escalate").put("stage_number", 2).put("initial_delay_configuration", delay))
                .put(new JSONObject().put("name", "Remind").put("stage_number", 1).put("initial_delay_configuration", delay))), timer, null), null, false, EntityOperation.ADD));
        assertEquals("success", status(added), added.toString());
        long id = added.getJSONObject("timer").getLong("id");
        // Stage 1 is stored under its stage_number as Remind, not by its place in the input.
        assertEquals("Remind", value("SELECT NAME FROM TimerStages WHERE TIMERID = ? AND STAGE_NO = ?", id, 1));
        APIRequest get = APIRequest.getInstance(new InputData((JSONObject) null, timer, id), null, false, EntityOperation.GET);
        JSONObject got = run(get);
        assertEquals("Pending reminder", got.getJSONObject("timer").getString("name"), got.toString());
        assertEquals(2, got.getJSONObject("timer").getJSONArray("stages").length());
        // The GET sets the transform_criteria transient value to TRUE on the request.
        assertEquals(Boolean.TRUE, get.getTransientValue("transform_criteria"));
    }

    @Test
    void simpleTimerWithoutItsInitiationCriteriaIsRefused() throws Exception {
        // A simple timer for the urgency module with no initiation criteria.
        JSONObject refused = run(APIRequest.getInstance(new InputData(new JSONObject().put("name", "Unbounded").put("module", new JSONObject().put("name", "urgency"))
                .put("is_simple_timer", true), Entity.getByName("timer"), null), null, false, EntityOperation.ADD));
        // Refused with status code 4012, and no TimerAction row carries its name.
        assertEquals(4012, refused.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code"), refused.toString());
        assertEquals(null, value("SELECT TIMERID FROM TimerAction WHERE NAME = ?", "Unbounded"));
    }

    @Test
    void businessRuleGroupIsAddedForAModuleWithBusinessRulesAndRefusedForOneWithout() throws Exception {
        Entity group = Entity.getByName("business_rule_group");
        // The group is added under the default help desk, as is the delete below.
        JSONObject added = inHelpDesk(APIRequest.getInstance(new InputData(new JSONObject().put("name", "Routing")
                .put("module", new JSONObject().put("name", "urgency")), group, null), null, false, EntityOperation.ADD));
        assertEquals("success", status(added), added.toString());
        // removed again, as the other cases add their groups by SQL under the ids that the API takes
        long id = added.getJSONObject("business_rule_group").getLong("id");
        assertEquals("success", status(inHelpDesk(APIRequest.getInstance(new InputData((JSONObject) null, group, id), null, false, EntityOperation.DELETE))));
        // the comments have no business rules workflow: WFGroupValidator finds no rule conf for them
        JSONObject refused = inHelpDesk(APIRequest.getInstance(new InputData(new JSONObject().put("name", "Remarks")
                .put("module", new JSONObject().put("name", "comment")), group, null), null, false, EntityOperation.ADD));
        // Refused with status code 4007 and nothing stored under the name Remarks.
        assertEquals(4007, refused.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code"), refused.toString());
        assertEquals(null, value("SELECT ID FROM WFGroup WHERE NAME = ?", "Remarks"));
    }

    @Test
    void actionEditKeepsItsFieldUpdateByNameAndIsReadWithItsDisplayName() throws Exception {
        Entity action = Entity.getByName("wfaction");
        JSONObject input = new JSONObject().put("name", "Summarise").put("module", new JSONObject().put("name", "urgency")).put("type", "field_update")
                .put("sub_type", "conditional_action").put("field_update", new JSONArray().put(new JSONObject().put("name", "description").put("value", "Summary")));
        // An urgency field-update action with one field update, description set to Summary.
        long id = inHelpDesk(APIRequest.getInstance(new InputData(input, action, null), null, false, EntityOperation.ADD)).getJSONObject("wfaction").getLong("id");
        // The stored field update's id, kept as text, to check the edit changes this same row.
        String fieldUpdate = value("SELECT FIELD_UPDATE_ID FROM WFFieldUpdateAction WHERE ACTIONID = ?", id);

        JSONObject edited = inHelpDesk(APIRequest.getInstance(new InputData(new JSONObject().put("field_update",
                new JSONArray().put(new JSONObject().put("name", "description").put("value", "Longer summary"))), action, id), null, false, EntityOperation.UPDATE));
        assertEquals("success", status(edited), edited.toString());
        // WFActionListener gives the field update of the same name its stored id, so it is changed, not made anew
        assertEquals("Longer summary", value("SELECT FIELD_VALUE FROM WFFieldUpdateAction WHERE FIELD_UPDATE_ID = ?", Long.valueOf(fieldUpdate)));
        // A single row for the action shows no second field update was added.
        assertEquals("1", value("SELECT COUNT(*) FROM WFFieldUpdateAction WHERE ACTIONID = ?", id));

        JSONObject got = run(APIRequest.getInstance(new InputData((JSONObject) null, action, id), null, false, EntityOperation.GET)).getJSONObject("wfaction");
        JSONObject update = got.getJSONArray("field_update").getJSONObject(0);
        // The GET gives the field update its display_value, here the edited text.
        assertEquals("Longer summary", update.get("display_value"), got.toString());
        // The read field update carries no order key.
        assertEquals(false, update.has("order"), got.toString());
    }

    @Test
    void timerStageWithoutItsDelayTypeIsRefused() throws Exception {
        // The stage has a name and number but no initial_delay_configuration.
        JSONObject stage = new JSONObject().put("name", "Remind").put("stage_number", 1);
        JSONObject refused = inHelpDesk(APIRequest.getInstance(new InputData(new JSONObject().put("name", "Undelayed").put("module", new JSONObject().put("name", "urgency"))
                .put("stages", new JSONArray().put(stage)), Entity.getByName("timer"), null), null, false, EntityOperation.ADD));
        assertEquals("failed", status(refused), refused.toString());
        // The error names the missing path initial_delay_configuration.type, and no timer row is
        // stored.
        assertEquals(true, refused.toString().contains("initial_delay_configuration.type"), refused.toString());
        assertEquals(null, value("SELECT TIMERID FROM TimerAction WHERE NAME = ?", "Undelayed"));
    }

    /** Runs the call in the default help desk, as the entity API runs its user's calls. */
    private static JSONObject inHelpDesk(APIRequest request) throws Exception {
        // The finally clears the help desk id and the workflow_base_data entry, so the next call
        // on this test thread starts without either.
        com.calvodex.mdh.MDHThreadLocal.setHelpdeskId(com.calvodex.mdh.MDHSettings.getInstance().getDefaultHelpdeskId());
        try {
            return run(request);
        } finally {
            com.calvodex.mdh.MDHThreadLocal.setHelpdeskId(null);
            // a call's workflow data lives as long as its thread's call, as the server's threads keep it
            com.calvodex.mdh.MDHThreadLocal.removeAdditionalInfo("workflow_base_data");
        }
    }

    /**
     * Wraps the ids and new orders under the entity's plural name as custom-operation input with
     * no id; an UPDATE named organize is routed to the reorder operation.
     */
    private static APIRequest organize(Entity entity, JSONArray idsAndOrders) throws Exception {
        APIRequest request = APIRequest.getInstance(InputData.getInputDataForCustomOperation(
                new JSONObject().put(entity.getPluralName(), idsAndOrders), entity, null), null, false, EntityOperation.UPDATE);
        request.convenienceOperationName = "organize";
        return request;
    }
}
