/*
 * Starts the whole server against its own in-memory H2 database, on a free port. The test adds a
 * field-update business rule for the urgency's create event through the urgency_business_rule
 * entity, the way a user would. It then adds an urgency through the entity API and reads it back
 * to show that the rule set its description. The server is stopped and destroyed after all tests
 * have run.
 */
package com.calvodex.sdpod.v3api.workflow.action;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.servicedesk.server.SDServer;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;

import org.apache.catalina.startup.Tomcat;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/**
 * A business rule of the urgency module, with its field update action, made through the urgency's rule entity: an urgency added
 * through the entity API (as SDServer.start loads the entities and their workflow configuration) gets the value.
 */
@Tag("own-database")
class FieldUpdateActionDispatcherTest {

	static Tomcat tomcat;

	@BeforeAll
	static void start() throws Exception {
		com.adventnet.servicedesk.server.TestDatabase.use("jdbc:h2:mem:wffieldupdate;MODE=PostgreSQL;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;DB_CLOSE_DELAY=-1");
		// Port 0 lets the server pick any free port.
		tomcat = SDServer.start(0);
	}

	@AfterAll
	static void stop() throws Exception {
		tomcat.stop();
		tomcat.destroy();
	}

	/**
	 * Sends the request with no navigation straight to the urgency handler and returns only the
	 * "urgency" object of the result.
	 */
	static JSONObject call(InputData input, EntityOperation operation) throws Exception {
		APIRequest request = APIRequest.getInstance(input, null, false, operation);
		Entity.getByName("urgency").getHandlerInstance().handleAPICall(request);
		return request.er.getResultJSON(operation).getJSONObject("urgency");
	}

	/** Makes a rule of the urgency's business rules through its rule entity (urgency_business_rule), as its user does. */
	static JSONObject rule(JSONObject rule) throws Exception {
		Entity ruleEntity = Entity.getByName("urgency_business_rule");
		APIRequest request = APIRequest.getInstance(new InputData(rule, ruleEntity, null), null, false, EntityOperation.ADD);
		// The rule is added under the default help desk set on this thread; the finally block
		// clears it, so the urgency calls that follow run without one.
		MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
		try {
			ruleEntity.getHandlerInstance().handleAPICall(request);
		} finally {
			MDHThreadLocal.setHelpdeskId(null);
		}
		// Returns the whole result, so the caller can check response_status.
		return request.er.getResultJSON(EntityOperation.ADD);
	}

	@Test
	void businessRuleOnCreateSetsTheFieldOfTheAddedUrgency() throws Exception {
		JSONObject added = rule(new JSONObject().put("name", "Describe").put("events", new JSONArray().put(new JSONObject().put("name", "create")))
				.put("actions", new JSONArray().put(new JSONObject().put("name", "Describe").put("type", "field_update").put("sub_type", "conditional_action")
						.put("field_update", new JSONArray().put(new JSONObject().put("name", "description").put("value", "set by the rule"))))));
		// On failure the whole response is shown as the message.
		assertEquals("success", added.getJSONObject("response_status").getString("status"), added.toString());
		Entity urgency = Entity.getByName("urgency");
		long id = call(new InputData(new JSONObject().put("name", "Ruled"), urgency, null), EntityOperation.ADD).getLong("id");
		// A GET takes no input body, only the id from the add.
		assertEquals("set by the rule", call(new InputData((JSONObject) null, urgency, id), EntityOperation.GET).getString("description"));
	}
}
