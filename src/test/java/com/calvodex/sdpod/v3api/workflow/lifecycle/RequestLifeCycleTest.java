/*
 * Tests of the request module's life cycles, run against one in-memory H2 database in PostgreSQL
 * mode that the whole class shares with a running server. Most checks drive the lifecycle entity
 * directly: call builds an APIRequest, and run hands it to the entity's handler and turns the
 * outcome into response JSON. One check reaches the same server over HTTP instead. draftAndPublish
 * chains four calls: add, read the draft for its last_updated_time, save the full draft, then
 * publish. move runs the request life cycle workflow's pre-DB flows on an in-memory pair of old
 * and new request beans. Results are checked with plain SQL through execute and query, and each
 * test uses its own template and names because rows from earlier tests stay in the database.
 */
package com.calvodex.sdpod.v3api.workflow.lifecycle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.server.SDServer;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutor;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.util.lifecycle.LifeCycleUtil;
import com.calvodex.servicedesk.v3api.utils.APICodes;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Base64;

import org.apache.catalina.startup.Tomcat;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/**
 * The request module's life cycles (entity lifecycle and its neighbours, RequestLifeCycleUtil), through APIRequest on
 * SDServer.start as the entity API runs them: created with their draft, published, read; a request moved along them.
 */
@Tag("own-database")
class RequestLifeCycleTest {

	/**
	 * Created once in start and shared by every test. stop both stops and destroys it after the
	 * last test.
	 */
	static Tomcat tomcat;

	@BeforeAll
	static void start() throws Exception {
		// The database is chosen before the server starts. DB_CLOSE_DELAY=-1 keeps the named
		// in-memory database open while no connection holds it, so rows written by execute are
		// visible to the server and to later queries.
		com.adventnet.servicedesk.server.TestDatabase.use("jdbc:h2:mem:lifecycles;MODE=PostgreSQL;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;DB_CLOSE_DELAY=-1");
		// Port 0 lets the operating system pick a free port. connectedNodes reads the port
		// actually bound from the connector.
		tomcat = SDServer.start(0);
	}

	@AfterAll
	static void stop() throws Exception {
		tomcat.stop();
		tomcat.destroy();
	}

	/**
	 * Binds each value in order to the 1-based JDBC parameter i + 1. It returns the first
	 * generated key, so an INSERT into RequestTemplate_List yields the new template id. Statements
	 * that generate no key, such as the DELETE on AaaAuthorizedRole, return 0.
	 */
	static long execute(String sql, Object... values) throws Exception {
		try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = c.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
			for (int i = 0; i < values.length; i++) {
				ps.setObject(i + 1, values[i]);
			}
			ps.executeUpdate();
			try (ResultSet keys = ps.getGeneratedKeys()) {
				return keys.next() ? keys.getLong(1) : 0;
			}
		}
	}

	/**
	 * Returns the first column of the first row, or null when there is no row. A null result
	 * therefore cannot tell a missing row from an SQL NULL, which the inactivation test accepts.
	 * Counts come back as some Number type, so callers convert them with longValue.
	 */
	static Object query(String sql, Object... values) throws Exception {
		try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				ps.setObject(i + 1, values[i]);
			}
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getObject(1) : null;
			}
		}
	}

	/**
	 * Any exception from the handler becomes a failure message on request.er instead of
	 * propagating. Tests can then assert on status codes and fields in the returned JSON. The JSON
	 * is read from request.result.er when the handler left a result, and otherwise from
	 * request.er.
	 */
	static JSONObject run(APIRequest request) throws Exception {
		try {
			request.entity.getHandlerInstance().handleAPICall(request);
		} catch (Exception ex) {
			EntityMessages messages = new EntityMessages();
			messages.addFailure(ex);
			request.er.addMessages(messages);
		}
		return (request.result != null ? request.result.er : request.er).getResultJSON(request.operation);
	}

	/**
	 * A null operation makes a plain CRUD call on the lifecycle entity. Any other value is a named
	 * operation such as drafts, publish or mark_as_active, set through convenienceOperationName. A
	 * named operation without input gets an empty JSON object through
	 * getInputDataForCustomOperation, as in call("publish", id, null, UPDATE).
	 */
	static JSONObject call(String operation, Long id, JSONObject input, EntityOperation op) throws Exception {
		Entity lifecycle = Entity.getByName("lifecycle");
		APIRequest request;
		if (operation == null) {
			request = APIRequest.getInstance(new InputData(input, lifecycle, id), null, false, op);
		} else {
			request = APIRequest.getInstance(input == null ? InputData.getInputDataForCustomOperation(new JSONObject(), lifecycle, id)
					: new InputData(input, lifecycle, id), null, false, op);
			request.convenienceOperationName = operation;
		}
		return run(request);
	}

	/**
	 * key is the name that transitions use to point at this node, and entity_id is the status the
	 * node stands for.
	 */
	static JSONObject node(String key, long status) {
		return new JSONObject().put("key", key).put("entity_id", status);
	}

	/**
	 * Source and target nodes are given only by the keys passed to node, with no ids.
	 */
	static JSONObject transition(String key, String name, String from, String to) {
		return new JSONObject().put("key", key).put("name", name).put("source_node", new JSONObject().put("key", from))
				.put("target_node", new JSONObject().put("key", to));
	}

	/** Adds a life cycle, saves its draft (start, Open, Resolved, end) for the template and publishes it: the answer. */
	static JSONObject draftAndPublish(String name, long template) throws Exception {
		JSONObject added = call(null, null, new JSONObject().put("name", name).put("module", new JSONObject().put("name", "request")), EntityOperation.ADD);
		long id = added.getJSONObject("lifecycle").getLong("id");
		// The draft read supplies the last_updated_time that the draft update below sends back
		// unchanged.
		JSONObject draft = call("drafts", id, null, EntityOperation.GET).getJSONObject("lifecycle");
		// Status 1 is Open and status 3 is Resolved, while start and end carry 0 and -1 as entity
		// ids.
		JSONArray nodes = new JSONArray().put(node("start", 0)).put(node("open", 1)).put(node("resolved", 3)).put(node("end", -1));
		// The three transitions chain start, open, resolved and end. Only t3 (Close) carries a
		// before rule, whose single criterion requires the subject not to be "Spam".
		JSONArray transitions = new JSONArray().put(transition("t1", "Log", "start", "open")).put(transition("t2", "Resolve", "open", "resolved"))
				.put(transition("t3", "Close", "resolved", "end").put("before", new JSONObject().put("before_rule", new JSONObject().put("name", "Not spam")
						.put("criteria", new JSONArray().put(new JSONObject().put("field", "subject").put("condition", "is not").put("value", "Spam"))))));
		// The update states the whole draft. description is sent as an explicit JSON null, and
		// request_templates binds the life cycle to the given template.
		JSONObject input = new JSONObject().put("id", id).put("name", name).put("description", JSONObject.NULL).put("module", new JSONObject().put("name", "request"))
				.put("last_updated_time", draft.get("last_updated_time")).put("nodes", nodes).put("transitions", transitions)
				.put("request_templates", new JSONArray().put(new JSONObject().put("id", template)));
		// A failed draft save stops here, before any publish is tried.
		assertEquals("success", call("drafts", id, input, EntityOperation.UPDATE).getJSONObject("response_status").getString("status"));
		// The publish answer is returned without checking its status, so a refused publish can be
		// inspected, as the second access life cycle is. The id is added to it in place for
		// publishedLifeCycle.
		return call("publish", id, null, EntityOperation.UPDATE).put("id", id);
	}

	static long publishedLifeCycle(String name, long template) throws Exception {
		JSONObject published = draftAndPublish(name, template);
		// The full answer serves as the failure message, so a refusal shows its messages.
		assertEquals("success", published.getJSONObject("response_status").getString("status"), published.toString());
		return published.getLong("id");
	}

	@Test
	void lifeCycleIsCreatedWithItsDraftAndReadOncePublished() throws Exception {
		JSONObject added = call(null, null, new JSONObject().put("name", "Service life cycle").put("module", new JSONObject().put("name", "request")), EntityOperation.ADD);
		long id = added.getJSONObject("lifecycle").getLong("id");
		// a new life cycle is a draft of its start and end nodes, not yet published
		JSONObject draft = call("drafts", id, null, EntityOperation.GET).getJSONObject("lifecycle");
		// Two nodes, start and end, with no transitions.
		assertEquals(2, draft.getJSONArray("nodes").length(), draft.toString());
		// A plain GET reads the life cycle itself rather than its draft.
		assertEquals(false, call(null, id, null, EntityOperation.GET).getJSONObject("lifecycle").getBoolean("is_published"));

		long published = publishedLifeCycle("Incident life cycle", 1);
		JSONObject read = call(null, published, null, EntityOperation.GET).getJSONObject("lifecycle");
		assertEquals(true, read.getBoolean("is_published"), read.toString());
		// After publishing, no separate draft remains.
		assertEquals(false, read.getBoolean("has_draft"), read.toString());
		assertEquals(4, read.getJSONArray("nodes").length(), read.toString());
		assertEquals(3, read.getJSONArray("transitions").length(), read.toString());
		assertEquals("Default Request", read.getJSONArray("request_templates").getJSONObject(0).getString("name"), read.toString());
		// One template mapping that is not a draft: the one published.
		assertEquals(1L, ((Number) query("SELECT COUNT(*) FROM Lifecycle_Template_Map WHERE LIFECYCLEID = ? AND ISDRAFT = FALSE", published)).longValue());
		// One history row per published transition, three in all.
		assertEquals(3L, ((Number) query("SELECT COUNT(*) FROM LifecycleHistory WHERE LIFECYCLEID = ? AND OPERATION = ?", published, "TRANSITION ADDED")).longValue());
		// the Close transition's before rule, a life cycle rule of the request module
		assertEquals("Not spam", query("SELECT r.NAME FROM WFRule r JOIN Transition_BeforeRule b ON b.RULEID = r.RULEID JOIN Lifecycle_Transition_Map m"
				+ " ON m.TRANSITIONID = b.TRANSITIONID WHERE m.LIFECYCLEID = ? AND r.RULE_TYPE = ? AND r.MODULEID = (SELECT ENTITY_ID FROM EntityDefinition WHERE API_NAME = ?)", published, "LIFE_CYCLE", "request"));
	}

	/** A module that no life cycle util serves (the comments) is refused as a life cycle's module, and nothing is kept. */
	@Test
	void lifeCycleOfAModuleWithoutLifeCyclesIsRefused() throws Exception {
		JSONObject refused = call(null, null, new JSONObject().put("name", "Comment life cycle").put("module", new JSONObject().put("name", "comment")), EntityOperation.ADD);
		JSONObject message = refused.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0);
		// The refusal comes as status code 4001 on the field "module".
		assertEquals(4001, message.getInt("status_code"), refused.toString());
		assertEquals("module", message.getString("field"), refused.toString());
		// The refused add leaves no Lifecycle row with that name.
		assertEquals(0L, ((Number) query("SELECT COUNT(*) FROM Lifecycle WHERE NAME = ?", "Comment life cycle")).longValue());
	}

	/** The statuses a request of the life cycle may move to from that one, over HTTP as the signed-in administrator. */
	static JSONObject connectedNodes(long lifeCycle, long status) throws Exception {
		// The query parameter input_data carries URL-encoded JSON naming the module and the status
		// to start from.
		String input = URLEncoder.encode(new JSONObject().put("module", "request").put("node_entity_id", status).toString(), StandardCharsets.UTF_8);
		HttpRequest connected = HttpRequest.newBuilder(URI.create("http://localhost:" + tomcat.getConnector().getLocalPort()
				+ "/api/v3/lifecycles/" + lifeCycle + "/_get_connected_nodes?input_data=" + input)).header("Authorization",
				"Basic " + Base64.getEncoder().encodeToString("administrator:administrator".getBytes(StandardCharsets.UTF_8))).build();
		// The body is parsed as JSON whatever the HTTP status, so both the refusal and the list of
		// statuses are read from it.
		return new JSONObject(HttpClient.newHttpClient().send(connected, HttpResponse.BodyHandlers.ofString()).body());
	}

	/**
	 * Builds a request bean in memory only and never saves it. merge sets the id and points
	 * template, lifecycle and status at their ids.
	 */
	static EntityBeanObject request(long id, long template, long lifeCycle, long status) throws Exception {
		EntityBeanObject bean = EntityBeanObject.getNewBeanObject(Entity.getByName("request"));
		bean.merge(new JSONObject().put("id", id).put("template", new JSONObject().put("id", template))
				.put("lifecycle", new JSONObject().put("id", lifeCycle)).put("status", new JSONObject().put("id", status)));
		return bean;
	}

	/**
	 * The request's change of status as its life cycle workflow (request_lifecycle_conf.json) runs it before the save,
	 * within the request's edit (whose API the program refuses without the Requests licence).
	 */
	static EntityBeanObject move(EntityBeanObject from, EntityBeanObject to) throws Exception {
		WorkFlowConfig conf = WorkFlowConfig.getWorkflowConf("request", WorkFlowConfig.WorkFlowType.LIFE_CYCLE).get();
		// The target bean's JSON becomes an UPDATE request on the request entity, placed in
		// APIContext for as long as the flows run.
		APIContext.setAPIrequest(APIRequest.getInstance(new InputData(new JSONObject(to.toString()), Entity.getByName("request"), to.getId()),
				null, false, EntityOperation.UPDATE));
		try {
			// PRE_DB flows get a holder with the old state (from) and the new state (to).
			WorkFlowExecutionIO io = new WorkFlowExecutionIO("request", WorkFlowConfig.WorkFlowInvocationType.PRE_DB,
					new EntityDOHolder(Entity.getByName("request"), from, to), conf);
			// The executor class comes from the configuration and is built through its constructor
			// that takes WorkFlowExecutionIO.
			WorkFlowExecutor executor = (WorkFlowExecutor) conf.getWorkFlowExecutorClass().getConstructor(WorkFlowExecutionIO.class).newInstance(io);
			executor.executePreDBFlows();
		} finally {
			// Runs even when the flows throw, as the refused moves in
			// requestMovesAlongItsLifeCyclesTransitionsOnly make them do.
			APIContext.removeAPIRequest();
		}
		// Returns the bean passed in as to, which the flows change in place, for example by
		// setting current_transition or subject.
		return to;
	}

	@Test
	void requestMovesAlongItsLifeCyclesTransitionsOnly() throws Exception {
		// A fresh template, so this life cycle's mapping cannot clash with other tests'.
		long template = execute("INSERT INTO RequestTemplate_List (TEMPLATENAME) VALUES (?)", "Hardware");
		long lifeCycle = publishedLifeCycle("Hardware life cycle", template);
		long requestId = execute("INSERT INTO WorkOrder (TITLE, TEMPLATEID, LIFECYCLEID) VALUES (?, ?, ?)", "Printer offline", template, lifeCycle);
		// The stored request starts at status 1, Open.
		execute("INSERT INTO WorkOrderStates (WORKORDERID, STATUSID) VALUES (?, ?)", requestId, 1);
		// the template's requests enter at Open
		assertEquals(lifeCycle, LifeCycleUtil.getInstance("request").getLifeCycleForTemplate(template));
		// The start node's only transition, Log, leads to Open, so the start statuses are exactly
		// [1].
		assertEquals("[1]", LifeCycleUtil.getInstance("request").getStartNodes(template).toString());
		// from Open, the statuses its transitions lead to, for those who may modify requests
		execute("DELETE FROM AaaAuthorizedRole WHERE ROLE_ID IN (SELECT ROLE_ID FROM AaaRole WHERE NAME IN (?, ?))", "CreateRequests", "ModifyRequests");
		assertEquals(4002, connectedNodes(lifeCycle, 1).getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code"));
		// H2's MERGE ... KEY inserts the role only when no role of that name exists.
		execute("MERGE INTO AaaRole (NAME) KEY (NAME) VALUES (?)", "ModifyRequests");
		// The NOT EXISTS guard grants ModifyRequests to the administrator without adding a
		// duplicate grant.
		execute("INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) SELECT a.ACCOUNT_ID, r.ROLE_ID FROM AaaAccount a JOIN AaaLogin l"
				+ " ON l.LOGIN_ID = a.LOGIN_ID, AaaRole r WHERE l.NAME = ? AND r.NAME = ? AND NOT EXISTS (SELECT 1 FROM AaaAuthorizedRole x WHERE x.ACCOUNT_ID = a.ACCOUNT_ID AND x.ROLE_ID = r.ROLE_ID)", "administrator", "ModifyRequests");
		JSONObject statuses = connectedNodes(lifeCycle, 1);
		assertEquals("Resolved", statuses.getJSONArray("statuses").getJSONObject(0).getString("name"), statuses.toString());
		// Open has only the Resolve transition out of it, so Resolved is the single status
		// offered.
		assertEquals(1, statuses.getJSONArray("statuses").length(), statuses.toString());

		// Open to Resolved: the request keeps the transition that moved it
		EntityBeanObject resolved = move(request(requestId, template, lifeCycle, 1), request(requestId, template, lifeCycle, 3));
		// Both sides are compared as strings because the query's id type and the bean's value type
		// may differ.
		assertEquals(query("SELECT t.TRANSITIONID FROM Transition t JOIN Lifecycle_Transition_Map m ON m.TRANSITIONID = t.TRANSITIONID"
				+ " WHERE m.LIFECYCLEID = ? AND t.NAME = ?", lifeCycle, "Resolve").toString(), String.valueOf(resolved.get("current_transition")));
		// Resolved back to Open: no transition leads there
		SDPAPIException back = assertThrows(SDPAPIException.class,
				() -> move(request(requestId, template, lifeCycle, 3), request(requestId, template, lifeCycle, 1)));
		// Moving from Resolved back to Open has no matching transition, so the move throws with
		// the LIFE_CYCLE_NEGATE code and a transition.notfound message.
		assertEquals(APICodes.CodeEnum.LIFE_CYCLE_NEGATE.getCode(), back.getErrorCode(), back.toString());
		assertTrue(String.valueOf(back.getMessage()).contains("transition.notfound"), back.getMessage());
		// On hold is no node of the life cycle
		SDPAPIException outside = assertThrows(SDPAPIException.class,
				() -> move(request(requestId, template, lifeCycle, 1), request(requestId, template, lifeCycle, 2)));
		// Status 2 belongs to no node of this life cycle, so the move fails with status.notfound
		// instead.
		assertTrue(String.valueOf(outside.getMessage()).contains("status.notfound"), outside.getMessage());
	}

	@Test
	void templateServesOneLifeCycleAndAnInactiveLifeCycleLeavesItsRequests() throws Exception {
		long template = execute("INSERT INTO RequestTemplate_List (TEMPLATENAME) VALUES (?)", "Access");
		long lifeCycle = publishedLifeCycle("Access life cycle", template);
		// draftAndPublish is used here because publishedLifeCycle would fail the test on this
		// expected refusal.
		JSONObject refused = draftAndPublish("Second access life cycle", template);
		JSONObject message = refused.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0);
		assertEquals(APICodes.CodeEnum.ALREADY_HAS_LIFECYCLE.getCode(), message.getInt("status_code"), refused.toString());
		// The refusal has code ALREADY_HAS_LIFECYCLE and points at request_templates, since the
		// template is already served by the first life cycle.
		assertEquals("request_templates", message.getString("field"), refused.toString());

		JSONObject again = call("mark_as_active", lifeCycle, null, EntityOperation.UPDATE);
		// The published life cycle is already active, so marking it active again is refused with
		// 4001.
		assertEquals(4001, again.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code"), again.toString());
		// CURRENT_TRANSITIONID is set to 1 only so that the test can see it cleared below.
		long requestId = execute("INSERT INTO WorkOrder (TITLE, TEMPLATEID, LIFECYCLEID, CURRENT_TRANSITIONID) VALUES (?, ?, ?, ?)", "New laptop", template, lifeCycle, 1);
		JSONObject inactive = call("mark_as_inactive", lifeCycle, null, EntityOperation.UPDATE);
		assertEquals("success", inactive.getJSONObject("response_status").getString("status"), inactive.toString());
		// its requests leave it, and its template is served by none
		assertEquals(null, query("SELECT LIFECYCLEID FROM WorkOrder WHERE WORKORDERID = ?", requestId));
		assertEquals(null, query("SELECT CURRENT_TRANSITIONID FROM WorkOrder WHERE WORKORDERID = ?", requestId));
		// No life cycle serves the template afterwards, so a new request of this template would
		// join none.
		assertEquals(null, LifeCycleUtil.getInstance("request").getLifeCycleForTemplate(template));
	}

	/** A transition's during rule with a field update action (lifecycle_rule_action, RuleActionHandler): stored at the publish, run as a request moves along it. */
	@Test
	void duringRulesFieldUpdateRunsAsTheRequestMoves() throws Exception {
		long template = execute("INSERT INTO RequestTemplate_List (TEMPLATENAME) VALUES (?)", "Stamped");
		JSONObject added = call(null, null, new JSONObject().put("name", "Stamped life cycle").put("module", new JSONObject().put("name", "request")), EntityOperation.ADD);
		long id = added.getJSONObject("lifecycle").getLong("id");
		JSONObject draft = call("drafts", id, null, EntityOperation.GET).getJSONObject("lifecycle");
		// The same four nodes as draftAndPublish. Here only t2 (Resolve) carries a rule: a during
		// rule whose one field_update action sets subject.
		JSONArray nodes = new JSONArray().put(node("start", 0)).put(node("open", 1)).put(node("resolved", 3)).put(node("end", -1));
		JSONObject stamp = new JSONObject().put("name", "Stamp").put("module", new JSONObject().put("name", "request")).put("actions", new JSONArray()
				.put(new JSONObject().put("type", "field_update").put("name", "Stamp subject")
						.put("field_update", new JSONArray().put(new JSONObject().put("name", "subject").put("value", "Resolved by life cycle")))));
		JSONArray transitions = new JSONArray().put(transition("t1", "Log", "start", "open"))
				.put(transition("t2", "Resolve", "open", "resolved").put("during", new JSONObject().put("during_rules", new JSONArray().put(stamp))))
				.put(transition("t3", "Close", "resolved", "end"));
		JSONObject input = new JSONObject().put("id", id).put("name", "Stamped life cycle").put("description", JSONObject.NULL).put("module", new JSONObject().put("name", "request"))
				.put("last_updated_time", draft.get("last_updated_time")).put("nodes", nodes).put("transitions", transitions)
				.put("request_templates", new JSONArray().put(new JSONObject().put("id", template)));
		assertEquals("success", call("drafts", id, input, EntityOperation.UPDATE).getJSONObject("response_status").getString("status"));
		JSONObject published = call("publish", id, null, EntityOperation.UPDATE);
		assertEquals("success", published.getJSONObject("response_status").getString("status"), published.toString());
		// The action saved at publish keeps its type, field_update.
		assertEquals("field_update", query("SELECT a.TYPE FROM WFAction a JOIN WFRule_Action_Map m ON m.ACTIONID = a.ACTIONID JOIN WFRule r ON r.RULEID = m.RULEID WHERE r.NAME = ?", "Stamp"));
		// WFRuleListener names a rule's actions after the rule and their type
		assertEquals("Stamp_field_update", query("SELECT a.NAME FROM WFAction a JOIN WFRule_Action_Map m ON m.ACTIONID = a.ACTIONID JOIN WFRule r ON r.RULEID = m.RULEID WHERE r.NAME = ?", "Stamp"));

		// No WorkOrderStates row is written, because move works only on the in-memory beans.
		long requestId = execute("INSERT INTO WorkOrder (TITLE, TEMPLATEID, LIFECYCLEID) VALUES (?, ?, ?)", "Screen flickers", template, id);
		// Going from 1 to 3 crosses Resolve, so its during rule sets subject on the new bean.
		EntityBeanObject resolved = move(request(requestId, template, id, 1), request(requestId, template, id, 3));
		// opt yields null for a missing subject, so String.valueOf gives "null" and the assertion
		// fails with the bean shown.
		assertEquals("Resolved by life cycle", String.valueOf(resolved.opt("subject")), resolved.toString());
	}
}
