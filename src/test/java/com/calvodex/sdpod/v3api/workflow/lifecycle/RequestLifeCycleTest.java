package com.calvodex.sdpod.v3api.workflow.lifecycle;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.server.SDServer;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.apache.catalina.startup.Tomcat;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RequestLifeCycleTest {

	static Tomcat tomcat;

	@BeforeAll
	static void start() throws Exception {
		System.setProperty("servicedesk.db.url", "jdbc:h2:mem:lifecycles;MODE=PostgreSQL;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;DB_CLOSE_DELAY=-1");
		tomcat = SDServer.start(0);
		execute("INSERT INTO EntityDefinition (ENTITY_ID, API_NAME, API_PLURAL_NAME, DISPLAY_NAME, IS_DEFAULT) VALUES (4, 'request', 'requests', 'Request', TRUE)");
		SDModuleUtil.initializeSDModule();
	}

	@AfterAll
	static void stop() throws Exception {
		tomcat.stop();
		tomcat.destroy();
	}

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

	static JSONObject run(APIRequest request) throws Exception {
		try {
			request.entity.getHandlerInstance().handleAPICall(request);
		} catch (Exception ex) {
			ex.printStackTrace();
			EntityMessages messages = new EntityMessages();
			messages.addFailure(ex);
			request.er.addMessages(messages);
		}
		return (request.result != null ? request.result.er : request.er).getResultJSON(request.operation);
	}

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

	static JSONObject node(String key, long status) {
		return new JSONObject().put("key", key).put("entity_id", status);
	}

	static JSONObject transition(String key, String name, String from, String to) {
		return new JSONObject().put("key", key).put("name", name).put("source_node", new JSONObject().put("key", from))
				.put("target_node", new JSONObject().put("key", to));
	}

	/** Adds a life cycle, saves its draft (start, Open, Resolved, end) for the default template and publishes it. */
	static long publishedLifeCycle(String name) throws Exception {
		JSONObject added = call(null, null, new JSONObject().put("name", name).put("module", new JSONObject().put("name", "request")), EntityOperation.ADD);
		long id = added.getJSONObject("lifecycle").getLong("id");
		JSONObject draft = call("drafts", id, null, EntityOperation.GET).getJSONObject("lifecycle");
		JSONArray nodes = new JSONArray().put(node("start", 0)).put(node("open", 1)).put(node("resolved", 3)).put(node("end", -1));
		JSONArray transitions = new JSONArray().put(transition("t1", "Log", "start", "open")).put(transition("t2", "Resolve", "open", "resolved"))
				.put(transition("t3", "Close", "resolved", "end"));
		JSONObject input = new JSONObject().put("id", id).put("name", name).put("description", JSONObject.NULL).put("module", new JSONObject().put("name", "request"))
				.put("last_updated_time", draft.get("last_updated_time")).put("nodes", nodes).put("transitions", transitions)
				.put("request_templates", new JSONArray().put(new JSONObject().put("id", 1)));
		assertEquals("success", call("drafts", id, input, EntityOperation.UPDATE).getJSONObject("response_status").getString("status"));
		JSONObject published = call("publish", id, null, EntityOperation.UPDATE);
		assertEquals("success", published.getJSONObject("response_status").getString("status"), published.toString());
		return id;
	}

	@Test
	void lifeCycleIsCreatedWithItsDraftAndReadOncePublished() throws Exception {
		JSONObject added = call(null, null, new JSONObject().put("name", "Service life cycle").put("module", new JSONObject().put("name", "request")), EntityOperation.ADD);
		long id = added.getJSONObject("lifecycle").getLong("id");
		// a new life cycle is a draft of its start and end nodes, not yet published
		JSONObject draft = call("drafts", id, null, EntityOperation.GET).getJSONObject("lifecycle");
		assertEquals(2, draft.getJSONArray("nodes").length(), draft.toString());
		assertEquals(false, call(null, id, null, EntityOperation.GET).getJSONObject("lifecycle").getBoolean("is_published"));

		long published = publishedLifeCycle("Incident life cycle");
		JSONObject read = call(null, published, null, EntityOperation.GET).getJSONObject("lifecycle");
		assertEquals(true, read.getBoolean("is_published"), read.toString());
		assertEquals(false, read.getBoolean("has_draft"), read.toString());
		assertEquals(4, read.getJSONArray("nodes").length(), read.toString());
		assertEquals(3, read.getJSONArray("transitions").length(), read.toString());
		assertEquals("Default Request", read.getJSONArray("request_templates").getJSONObject(0).getString("name"), read.toString());
		assertEquals(1L, ((Number) query("SELECT COUNT(*) FROM Lifecycle_Template_Map WHERE LIFECYCLEID = ? AND ISDRAFT = FALSE", published)).longValue());
		assertEquals(3L, ((Number) query("SELECT COUNT(*) FROM LifecycleHistory WHERE LIFECYCLEID = ? AND OPERATION = 'TRANSITION ADDED'", published)).longValue());
	}
}
