package com.calvodex.sdpod.v3api.workflow.action;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.server.SDServer;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.sql.Connection;
import java.sql.Statement;

import org.apache.catalina.startup.Tomcat;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/**
 * A business rule of the urgency module, with its field update action, in the workflow tables: an urgency added
 * through the entity API (as SDServer.start loads the entities and their workflow configuration) gets the value.
 */
@Tag("own-database")
class FieldUpdateActionDispatcherTest {

	static Tomcat tomcat;

	@BeforeAll
	static void start() throws Exception {
		com.adventnet.servicedesk.server.TestDatabase.use("jdbc:h2:mem:wffieldupdate;MODE=PostgreSQL;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;DB_CLOSE_DELAY=-1");
		tomcat = SDServer.start(0);
	}

	@AfterAll
	static void stop() throws Exception {
		tomcat.stop();
		tomcat.destroy();
	}

	static JSONObject call(InputData input, EntityOperation operation) throws Exception {
		APIRequest request = APIRequest.getInstance(input, null, false, operation);
		Entity.getByName("urgency").getHandlerInstance().handleAPICall(request);
		return request.er.getResultJSON(operation).getJSONObject("urgency");
	}

	@Test
	void businessRuleOnCreateSetsTheFieldOfTheAddedUrgency() throws Exception {
		try (Connection c = RelationalAPI.getInstance().getConnection(); Statement s = c.createStatement()) {
			s.execute("INSERT INTO EntityDefinition (ENTITY_ID, API_NAME) VALUES (1, 'urgency')");
			s.execute("INSERT INTO WFEvent (ID, NAME) VALUES (1, 'create')");
			s.execute("INSERT INTO WFRule (RULEID, NAME, MODULEID, RULE_TYPE, ORDERID) VALUES (1, 'Describe', 1, 'BUSINESS_RULES', 1)");
			s.execute("INSERT INTO WFRule_Event_Map (RULEID, EVENTID) VALUES (1, 1)");
			s.execute("INSERT INTO WFAction (ACTIONID, NAME, TYPE, MODULEID) VALUES (1, 'Describe', 'field_update', 1)");
			s.execute("INSERT INTO WFRule_Action_Map (RULEID, ACTIONID, ORDERID) VALUES (1, 1, 1)");
			s.execute("INSERT INTO WFFieldUpdateAction (ACTIONID, FIELD_NAME, FIELD_VALUE, ORDERID) VALUES (1, 'description', 'set by the rule', 1)");
		}
		Entity urgency = Entity.getByName("urgency");
		long id = call(new InputData(new JSONObject().put("name", "Ruled"), urgency, null), EntityOperation.ADD).getLong("id");
		assertEquals("set by the rule", call(new InputData((JSONObject) null, urgency, id), EntityOperation.GET).getString("description"));
	}
}
