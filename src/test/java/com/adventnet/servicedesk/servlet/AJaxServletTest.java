/*
 * Calls AJaxServlet's actions and the app resources path as a signed-in user on the shared test
 * server. Cases that need data first write rows with fixed keys through update, then read the
 * servlet's answer as JSON or text. The header case also adds a requester with a login over the
 * users API and signs in as that requester. Unknown operations are checked for the error code of
 * the app resources path and for a redirect to the error page.
 */
package com.adventnet.servicedesk.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.server.TestServer;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Base64;

import org.apache.catalina.startup.Tomcat;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/** AJaxServlet (008_com) as web.xml joins it at /servlets/AJaxServlet and /api/v3/app_resources/*, tried as the signed-in administrator. */
@Tag("server")
class AJaxServletTest {

	static Tomcat tomcat;
	static String base;

	@BeforeAll
	static void start() throws Exception {
		tomcat = TestServer.start();
		base = "http://localhost:" + tomcat.getConnector().getLocalPort();
	}

	/**
	 * Signs in as the administrator.
	 */
	static HttpResponse<String> get(String path) throws Exception {
		return get(path, "administrator:administrator");
	}

	/** The same, signed in with the login and password given as "login:password". */
	static HttpResponse<String> get(String path, String signIn) throws Exception {
		// The path is joined to base with "/", so callers pass it without a leading slash.
		HttpRequest request = HttpRequest.newBuilder(URI.create(base + "/" + path))
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(signIn.getBytes(StandardCharsets.UTF_8))).build();
		return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * Binds the values in order to 1-based parameters and runs one statement; one statement may
	 * insert several rows, and nothing is returned.
	 */
	static void update(String sql, Object... values) throws Exception {
		try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				ps.setObject(i + 1, values[i]);
			}
			ps.executeUpdate();
		}
	}

	@Test
	void aGroupsMailAddressesAreCheckedAgainstTheOtherGroups() throws Exception {
		// Two groups with fixed keys 901 and 902, each with one mail address.
		update("INSERT INTO QueueDefinition (QUEUEID, QUEUENAME) VALUES (?, ?), (?, ?)", 901, "Network", 902, "Hardware");
		update("INSERT INTO Queue_Email (QUEUEID, EMAIL) VALUES (?, ?), (?, ?)", 901, "net@desk.example", 902, "hw@desk.example");
		// Asks about group 902 with three addresses: its own, the other group's in capitals after
		// an encoded space, and a new one.
		JSONObject answer = new JSONObject(get("servlets/AJaxServlet?action=isQGroupMailExists&queueID=902&qGroupEmailID=hw@desk.example,%20NET@desk.example,new@desk.example").body());
		assertTrue(answer.getBoolean("EMail_Exists"));
		assertEquals("[\"NET@desk.example\"]", answer.getJSONArray("Invalid_EMail").toString());
		// Both lists keep the order of the request and hold the addresses without the leading
		// space.
		assertEquals("[\"hw@desk.example\",\"new@desk.example\"]", answer.getJSONArray("Valid_EMail").toString());
	}

	@Test
	void theDrillDownCountsTheRequestsThatItsCriteriaKeepByEachField() throws Exception {
		update("INSERT INTO ModeDefinition (MODEID, MODENAME) VALUES (?, ?)", 951, "Phone");
		// Three requests: two with mode Phone and one with no mode.
		update("INSERT INTO WorkOrder (WORKORDERID, TITLE, MODEID) VALUES (?, ?, ?), (?, ?, ?), (?, ?, ?)", 9901, "Printer", 951, 9902, "Mouse", 951, 9903, "Screen", null);
		// The search names the Phone mode and a status of None.
		String report = get("servlets/AJaxServlet?action=getReportData&search=Mode@Phone-Stat@None").body();
		// The two Phone requests are kept and the one without a mode is not, so every field counts
		// 2, all under None except Mode; startsWith lets more fields follow.
		assertTrue(report.startsWith("Mode~{Phone=2}&Stat~{None=2}&Technician~{None=2}&SLA~{None=2}&"), report);
	}

	@Test
	void aProductsDepreciationIsFetchedWithItsCost() throws Exception {
		update("INSERT INTO ComponentType (COMPONENTTYPEID, COMPONENTTYPENAME) VALUES (?, ?)", 961, "Plotter");
		// A product of type Plotter with a cost of 1250.5, at fixed keys.
		update("INSERT INTO ComponentDefinition (COMPONENTID, COMPONENTNAME, COMPONENTTYPEID, COST) VALUES (?, ?, ?, ?)", 962, "Wide plotter", 961, 1250.5);
		String data = get("servlets/AJaxServlet?action=fetchDepreciation&componentId=962").body();
		// The depreciation data must carry both the product's name and its cost.
		assertTrue(data.contains("Wide plotter") && data.contains("1250.5"), data);
	}

	/** The web client's header, to its last part (the organization's name), for the administrator and for a requester with a login. */
	@Test
	void theHeaderAnswersWholeToTheAdministratorAndARequester() throws Exception {
		// Adds a requester with a login; the password is encrypted with
		// TestServer.webClientPassword as the web client would send it.
		HttpRequest add = HttpRequest.newBuilder(URI.create(base + "/api/v3/users")).header("Content-Type", "application/x-www-form-urlencoded")
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("administrator:administrator".getBytes(StandardCharsets.UTF_8)))
				.POST(HttpRequest.BodyPublishers.ofString("input_data=" + URLEncoder.encode("{\"user\":{\"name\":\"Hal Header\",\"login_name\":\"hal.header\",\"password\":\"" + TestServer.webClientPassword("Hal2026pass") + "\"}}", StandardCharsets.UTF_8))).build();
		// A status_code of 2000 in the answer shows the user was added.
		assertTrue(HttpClient.newHttpClient().send(add, HttpResponse.BodyHandlers.ofString()).body().contains("\"status_code\":2000"));
		// Each pair is the login:password sent and the USERTYPE the header must report for it.
		for (String[] user : new String[][] {{"administrator:administrator", "Technician"}, {"hal.header:Hal2026pass", "Requester"}}) {
			JSONObject header = new JSONObject(get("servlets/AJaxServlet?action=GetHeaderDetails", user[0]).body());
			// org_name must be present, and is_early_access_build must be false.
			assertTrue(header.has("org_name") && !header.getBoolean("is_early_access_build"), header.toString());
			assertEquals(user[1], header.getJSONObject("user_details").getString("USERTYPE"));
			// a new database has no SLA escalations to migrate: no notice of it
			assertFalse(header.has("sla_migration"), header.toString());
		}
	}

	@Test
	void theAppsResourcesAnswerTheBuildAndRefuseAnUnknownOperation() throws Exception {
		// build_info must answer 200 with a JSON body holding build_number.
		HttpResponse<String> buildInfo = get("api/v3/app_resources/build_info");
		assertEquals(200, buildInfo.statusCode(), buildInfo.body());
		assertTrue(new JSONObject(buildInfo.body()).has("build_number"), buildInfo.body());
		HttpResponse<String> unknown = get("api/v3/app_resources/nothing_here");
		// An unknown operation's answer must carry the code 4001.
		assertTrue(unknown.body().contains("4001"), unknown.body());
	}

	@Test
	void anUnknownActionIsSentToTheErrorPage() throws Exception {
		HttpResponse<String> refused = get("servlets/AJaxServlet?action=noSuchAction");
		// An unknown action is answered with a 302 whose Location ends at AuthError.jsp with
		// ErrorMsg=sdp.admin.invalidparam.
		assertEquals(302, refused.statusCode());
		assertTrue(refused.headers().firstValue("Location").orElse("").endsWith("/jsp/AuthError.jsp?ErrorMsg=sdp.admin.invalidparam"), refused.headers().toString());
	}
}
