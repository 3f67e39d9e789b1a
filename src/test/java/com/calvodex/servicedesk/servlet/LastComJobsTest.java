package com.calvodex.servicedesk.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.server.SDServer;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Base64;

import org.apache.catalina.startup.Tomcat;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The last jobs of 008_com (issue #16) over HTTP on SDServer.start, signed in as the seeded administrator. */
class LastComJobsTest {

	static Tomcat tomcat;
	static String base;

	@BeforeAll
	static void start() throws Exception {
		System.setProperty("servicedesk.db.url", "jdbc:h2:mem:lastcom;MODE=PostgreSQL;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;DB_CLOSE_DELAY=-1");
		tomcat = SDServer.start(0);
		base = "http://localhost:" + tomcat.getConnector().getLocalPort() + "/";
		for (String role : new String[]{"ViewSolutions", "ViewRequests"}) {
			query("INSERT INTO AaaRole (NAME) VALUES (?)", role);
			query("INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) SELECT a.ACCOUNT_ID, r.ROLE_ID FROM AaaAccount a, AaaLogin l, AaaRole r"
					+ " WHERE a.LOGIN_ID = l.LOGIN_ID AND l.NAME = 'administrator' AND r.NAME = ?", role);
		}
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
			if (!sql.startsWith("SELECT")) {
				ps.executeUpdate();
				return null;
			}
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getString(1) : null;
			}
		}
	}

	/** The portal switch (v2 `portals`, MDHPortalExecutor): the user lands in the help desk, the tab's page and his roles come back; a bad id is refused. */
	@Test
	void thePortalSwitchKeepsTheUsersHelpDeskAndAnswersTheTabsPage() throws Exception {
		String desk = query("SELECT HELPDESKID FROM HelpDeskDetails WHERE ISDEFAULT = TRUE");
		HttpResponse<String> switched = send("PUT", "sdpapi/v2/portals?portalid=" + desk + "&current_tab=Solutions", null);
		assertEquals(200, switched.statusCode(), switched.body());
		JSONObject answer = new JSONObject(switched.body());
		assertEquals("/ui/solutions", answer.getJSONArray("redirect_url").getString(0), switched.body());
		assertTrue(answer.getJSONObject("currentportal").getJSONArray("roles").toList().contains("SDAdmin"), switched.body());
		assertTrue(switched.headers().allValues("Set-Cookie").stream().anyMatch(c -> c.startsWith("PORTALID=" + desk)), switched.headers().toString());
		String admin = query("SELECT USER_ID FROM AaaLogin WHERE NAME = 'administrator'");
		assertEquals(desk, query("SELECT PERSONALIZEDDATA FROM UserPersonalize WHERE USERID = ? AND PERSONALIZEKEY = 'DEFAULT_PORTAL'", Long.valueOf(admin)));

		HttpResponse<String> refused = send("PUT", "sdpapi/v2/portals?portalid=none", null);
		assertEquals(400, refused.statusCode(), refused.body());
		HttpResponse<String> unknown = send("PUT", "sdpapi/v2/portals?portalid=99999", null);
		assertEquals(400, unknown.statusCode(), unknown.body());
	}

	/** The search across help desks (`/portals/search`) finds the requests whose subject holds the text. */
	@Test
	void theSearchAcrossHelpDesksFindsTheRequestsOfTheText() throws Exception {
		query("INSERT INTO WorkOrder (TITLE) VALUES ('Printer jams on the third floor'), ('Mail is slow')");
		String input = URLEncoder.encode("{\"search\":{\"search_text\":\"printer\",\"include_modules\":[\"request\"]}}", StandardCharsets.UTF_8);
		HttpResponse<String> found = send("GET", "api/v3/portals/search?input_data=" + input, null);
		assertEquals(200, found.statusCode(), found.body());
		JSONArray requests = new JSONObject(found.body()).getJSONObject("search").getJSONArray("requests");
		assertEquals(1, requests.length(), found.body());
		assertEquals("Printer jams on the third floor", requests.getJSONObject(0).getString("title"));
	}
}
