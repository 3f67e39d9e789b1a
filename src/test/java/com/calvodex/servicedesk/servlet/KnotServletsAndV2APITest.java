package com.calvodex.servicedesk.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.server.SDServer;
import com.adventnet.taskengine.Scheduler;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Base64;

import org.apache.catalina.startup.Tomcat;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** 008_com's servlets and v2 API executors that waited for the AssetUtil/CMDBUtil knot, over HTTP on SDServer.start, signed in as the seeded administrator. */
class KnotServletsAndV2APITest {

	static Tomcat tomcat;
	static String base;

	@BeforeAll
	static void start() throws Exception {
		System.setProperty("servicedesk.db.url", "jdbc:h2:mem:knotservletsv2;MODE=PostgreSQL;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;DB_CLOSE_DELAY=-1");
		tomcat = SDServer.start(0);
		base = "http://localhost:" + tomcat.getConnector().getLocalPort() + "/";
	}

	@AfterAll
	static void stop() throws Exception {
		tomcat.stop();
		tomcat.destroy();
	}

	static HttpResponse<String> send(String method, String path, String form) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path))
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("administrator:administrator".getBytes(StandardCharsets.UTF_8)));
		if (form != null) {
			request.header("Content-Type", "application/x-www-form-urlencoded");
		}
		request.method(method, form == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(form));
		return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	static String query(String sql, Object... values) throws Exception {
		try (Connection c = RelationalAPI.getInstance().newConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				ps.setObject(i + 1, values[i]);
			}
			if (!ps.execute()) {
				return null;
			}
			try (ResultSet rs = ps.getResultSet()) {
				return rs.next() ? rs.getString(1) : null;
			}
		}
	}

	static String message(HttpResponse<String> answer) {
		return new JSONObject(answer.body()).getJSONArray("response_status").getJSONObject(0).getString("message");
	}

	@Test
	void purchaseRequestTypesAreListedToAnAdministrator() throws Exception {
		HttpResponse<String> listed = send("GET", "sdpapi/v2/purchaserequesttypes", null);
		assertEquals(200, listed.statusCode(), listed.body());
		assertEquals("sdp.admin.api.operation.fetched", message(listed));
		assertTrue(new JSONObject(listed.body()).has("purchase_type"), listed.body());
	}

	@Test
	void purchaseRequestPrioritiesAreListedToAnAdministrator() throws Exception {
		HttpResponse<String> listed = send("GET", "sdpapi/v2/purchaserequestpriorities", null);
		assertEquals(200, listed.statusCode(), listed.body());
		assertEquals("sdp.admin.api.operation.fetched", message(listed));
		assertTrue(new JSONObject(listed.body()).has("priority"), listed.body());
	}

	@Test
	void purchaseRequestsAreRefusedWhilePurchaseRequestsAreOff() throws Exception {
		HttpResponse<String> refused = send("GET", "sdpapi/v2/purchaserequests", null);
		assertEquals(400, refused.statusCode(), refused.body());
		assertEquals("sdp.common.noprivilege", message(refused));
	}

	@Test
	void quotesAreRefusedWhilePurchaseRequestsAreOff() throws Exception {
		HttpResponse<String> refused = send("GET", "sdpapi/v2/quotes", null);
		assertEquals(400, refused.statusCode(), refused.body());
		assertEquals("sdp.common.noprivilege", message(refused));
	}

	@Test
	void theGDPRSettingsAreAnsweredToAnAdministrator() throws Exception {
		HttpResponse<String> settings = send("GET", "servlets/PIIServlet?action=getGDPRSettings", null);
		assertEquals(200, settings.statusCode(), settings.body());
		JSONObject gdpr = new JSONObject(settings.body());
		assertEquals(false, gdpr.getBoolean("GDPR_COMPLIANCE_ENABLED"));
		assertEquals(0, gdpr.getJSONArray("PII_FIELDS").length());
	}

	@Test
	void anSCCMConnectorWithAnUnknownKeyGetsNoDetails() throws Exception {
		HttpResponse<String> answer = send("GET", "AgentTaskDetails?probe=SCCMConnector&action=get_details&key=unknown", null);
		assertEquals(200, answer.statusCode());
		assertEquals("failure", new JSONObject(answer.body()).getString("status"));
	}

	@Test
	void aMarkedUserStaysMarkedWhileTheEmailHandlersConfigIsMissing() throws Exception {
		query("INSERT INTO AaaUser (FIRST_NAME) VALUES ('Forgotten')");
		String user = query("SELECT MAX(USER_ID) FROM AaaUser");
		query("INSERT INTO UserDeletionProperties (USERID, DELETE_STATUS) VALUES (?, 'INITIATED')", Long.valueOf(user));
		Scheduler.runTask("com.calvodex.servicedesk.compliance.pii.PIIHandlerTask", null);
		assertEquals("INITIATED", query("SELECT DELETE_STATUS FROM UserDeletionProperties WHERE USERID = ?", Long.valueOf(user)));
		assertEquals("Forgotten", query("SELECT FIRST_NAME FROM AaaUser WHERE USER_ID = ?", Long.valueOf(user)));
	}
}
