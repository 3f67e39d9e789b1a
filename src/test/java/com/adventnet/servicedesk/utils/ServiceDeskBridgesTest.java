/*
 * Checks three service desk classes that are reached through entity handlers on a running test
 * server: placeholder substitution in search criteria, the performed-by list of the admin audit
 * trail, and deletion of an org role. The start hook brings the server up once, before any test
 * runs. systemUser reads the system login's id from AaaLogin. call builds an APIRequest, hands it
 * to the entity's handler and picks which result holder to render. added wraps call for an ADD and
 * returns the new record's id, which the later tests pass back in to GET and DELETE.
 */
package com.adventnet.servicedesk.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.server.TestServer;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.catalina.startup.Tomcat;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/**
 * The service desk's own classes that the v3 API's parts load by name, reached through the entity API as
 * SDServer.start joins it: the edition's placeholders (PlaceHolderUtilExt, behind PlaceHolderUtil.getInstance),
 * the request side's bridge (AeSdpBridgeImpl: the admin audit trail's performers, an org role's delete).
 */
@Tag("server")
class ServiceDeskBridgesTest {

	static Tomcat tomcat;

	@BeforeAll
	static void start() throws Exception {
		// The server is kept in a static field so that it serves every test in the class; nothing
		// here stops it.
		tomcat = TestServer.start();
	}

	static long systemUser() throws Exception {
		// The id is read from the database rather than assumed, so the tests compare against
		// whatever id the schema gave the system login.
		try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement s = c.prepareStatement("SELECT USER_ID FROM AaaLogin WHERE NAME = ?")) {
			s.setString(1, "system");
			ResultSet r = s.executeQuery();
			// If AaaLogin has no system row, next() returns false and getLong throws instead of
			// answering a default.
			r.next();
			return r.getLong(1);
		}
	}

	static JSONObject call(InputData input, EntityOperation operation, String convenienceOperation) throws Exception {
		// A null navigation means the entity is called at top level, with no parent record.
		APIRequest request = APIRequest.getInstance(input, null, false, operation);
		request.convenienceOperationName = convenienceOperation;
		input.getEntity().getHandlerInstance().handleAPICall(request);
		// A convenience operation's answer lands in request.result, while plain add, get and
		// delete report through request.er. The result holder is used only when a convenience name
		// was given and a result was set.
		return request.result != null && convenienceOperation != null ? request.result.getResultJSON(operation) : request.er.getResultJSON(operation);
	}

	static long added(String entity, JSONObject record) throws Exception {
		// The response nests the record under the entity's name, e.g. {"urgency": {"id": …}}, so
		// the id is read from there.
		return call(new InputData(record, Entity.getByName(entity), null), EntityOperation.ADD, null).getJSONObject(entity).getLong("id");
	}

	@Test
	void searchWithTheSystemUserPlaceholderFindsTheRecordsOfTheSystemUsersId() throws Exception {
		// The description holds the system user's id as text, so only this record can match once
		// the placeholder is replaced by that id. The second record is the control that must not
		// match.
		added("urgency", new JSONObject().put("name", "Raised by the system").put("description", String.valueOf(systemUser())));
		added("urgency", new JSONObject().put("name", "Raised by a user").put("description", "a user"));
		JSONObject listInfo = new JSONObject().put("row_count", 10)
				.put("search_criteria", new JSONObject().put("field", "description").put("condition", "is").put("value", "$(system_user)"));
		JSONArray found = call(new InputData(Entity.getByName("urgency"), listInfo), EntityOperation.GET, null).getJSONArray("urgencies");
		assertEquals(1, found.length());
		assertEquals("Raised by the system", found.getJSONObject(0).getString("name"));
	}

	@Test
	void performedByOfTheAdminAuditTrailListsWhoChangedAMode() throws Exception {
		Entity mode = Entity.getByName("mode");
		long id = added("mode", new JSONObject().put("name", "Chat"));
		// A GET on the new record with the convenience name makes call read request.result; the
		// mode was just added, so one performer is expected, the system user.
		JSONObject result = call(new InputData((JSONObject) null, mode, id), EntityOperation.GET, "get_performed_by_for_history");
		JSONArray performers = result.getJSONArray("performed_by");
		assertEquals(1, performers.length());
		assertEquals(systemUser(), performers.getJSONObject(0).getLong("id"));
	}

	@Test
	void orgRoleIsDeletedAfterItsUnresolvedApprovalsAreCleared() throws Exception {
		Entity orgRole = Entity.getByName("org_role");
		long id = added("org_role", new JSONObject().put("name", "Site Lead").put("associated_entity", "SITE"));
		JSONObject deleted = call(new InputData((JSONObject) null, orgRole, id), EntityOperation.DELETE, null);
		// The whole response is the assertion message, so a failure shows the reported error.
		assertEquals("success", deleted.getJSONObject("response_status").getString("status"), deleted.toString());
		try (Connection c = RelationalAPI.getInstance().getConnection();
				PreparedStatement s = c.prepareStatement("SELECT (SELECT COUNT(*) FROM OrgRoles WHERE ORGROLEID = ?) + (SELECT COUNT(*) FROM RoleDefinition WHERE ROLEID = ?)")) {
			s.setLong(1, id);
			s.setLong(2, id);
			try (ResultSet r = s.executeQuery()) {
				r.next();
				assertEquals(0, r.getInt(1));
			}
		}
	}
}
