/*
 * Exercises SDAjaxServlet and AjaxPortalServlet over HTTP against a server started once by
 * TestServer.start, with each request carrying Basic authorization for the administrator. Tests
 * seed rows with update, call an action through send or portal, and then check both the reply body
 * and the rows through count, which reads the same database the server writes. The detach test
 * changes shared state: it removes the administrator's ViewRequests role and grants it again
 * before the detach that is expected to succeed.
 */
package com.calvodex.servicedesk.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.utils.ResourcesUtil;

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
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/** SDAjaxServlet (004_com) as web.xml joins it at /servlet/SDAjaxServlet, tried as the signed-in administrator. */
@Tag("server")
class SDAjaxServletTest {

	static Tomcat tomcat;
	/**
	 * base has no trailing slash; send and portal append the servlet's path and query.
	 */
	static String base;

	@BeforeAll
	static void start() throws Exception {
		tomcat = TestServer.start();
		base = "http://localhost:" + tomcat.getConnector().getLocalPort();
	}

	/**
	 * Shorthand for send with GET.
	 */
	static HttpResponse<String> get(String query) throws Exception {
		return send("GET", query);
	}

	/**
	 * Every action travels in the query string, POST included, with an empty body; whatever status
	 * comes back is left to the caller.
	 */
	static HttpResponse<String> send(String method, String query) throws Exception {
		HttpRequest request = HttpRequest.newBuilder(URI.create(base + "/servlet/SDAjaxServlet?" + query)).method(method, HttpRequest.BodyPublishers.noBody())
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("administrator:administrator".getBytes(StandardCharsets.UTF_8))).build();
		return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * Returns the first column of the first row as an int; the query must yield a row, as COUNT(*)
	 * does, or getInt fails.
	 */
	static int count(String sql, Object... values) throws Exception {
		try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				ps.setObject(i + 1, values[i]);
			}
			ResultSet rs = ps.executeQuery();
			rs.next();
			return rs.getInt(1);
		}
	}

	/**
	 * Binds the values by position from 1 and runs one statement; the count of rows changed is
	 * discarded.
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
	void theChangeOfARequestIsBehindTheChangeModulesLicence() throws Exception {
		// Without the change module's licence the servlet still answers 200 and signals the
		// refusal in the body, an object text starting with status :'failure'.
		HttpResponse<String> refused = get("module=change&search=5&action=getRequestedID");
		assertEquals(200, refused.statusCode());
		assertTrue(refused.body().startsWith("{status :'failure'"), refused.body());
	}

	@Test
	void requestsAreDetachedFromTheChangeTheyInitiatedByTheirViewers() throws Exception {
		// Requests 5 and 6 are both mapped to change 77, so detaching 5 must leave the row of 6 in
		// place.
		update("INSERT INTO IncidentToChangeMapping (WORKORDERID, CHANGEID) VALUES (?, ?), (?, ?)", 5, 77, 6, 77);
		update("DELETE FROM AaaAuthorizedRole WHERE ROLE_ID IN (SELECT ROLE_ID FROM AaaRole WHERE NAME = ?)", "ViewRequests");
		// With the role gone the detach is refused with 401, and both mappings are still there.
		assertEquals(401, send("POST", "module=change&search=5&action=detach").statusCode());
		assertEquals(2, count("SELECT COUNT(*) FROM IncidentToChangeMapping"));

		// MERGE keeps a single role row of that name, and NOT EXISTS keeps the grant from being
		// doubled.
		update("MERGE INTO AaaRole (NAME) KEY (NAME) VALUES (?)", "ViewRequests");
		update("INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) SELECT a.ACCOUNT_ID, r.ROLE_ID FROM AaaAccount a, AaaLogin l, AaaRole r"
				+ " WHERE a.LOGIN_ID = l.LOGIN_ID AND l.NAME = ? AND r.NAME = ? AND NOT EXISTS (SELECT 1 FROM AaaAuthorizedRole x WHERE x.ACCOUNT_ID = a.ACCOUNT_ID AND x.ROLE_ID = r.ROLE_ID)", "administrator", "ViewRequests");
		HttpResponse<String> detached = send("POST", "module=change&search=5&action=detach");
		assertEquals(200, detached.statusCode());
		// The reply is the id of the change the request was detached from, and an audit row
		// DETACHED is expected for request 5.
		assertEquals("77", detached.body());
		assertEquals(0, count("SELECT COUNT(*) FROM IncidentToChangeMapping WHERE WORKORDERID = ?", 5));
		assertEquals(1, count("SELECT COUNT(*) FROM IncidentToChangeMapping WHERE WORKORDERID = ?", 6));
		assertEquals(1, count("SELECT COUNT(*) FROM UserAuditLog WHERE MODULE = ? AND MODULE_ID = ? AND ACTION = ?", "request", 5, "DETACHED"));
	}

	/** AjaxPortalServlet (006_com), joined beside it at /servlet/AjaxPortalServlet: the customer portal is the SCP edition's. */
	@Test
	void theAdminPagesTextsAreSaved() throws Exception {
		// Each admin text has an action of its own: two answer a plain true, while the approval
		// token answers JSON with status success; the queries below show where each text is
		// stored.
		assertEquals("true", send("POST", "module=admin&action=saveAutoSuggestToken&tokenValue=Try+these").body());
		assertTrue(send("POST", "module=admin&action=saveApprovalTokenValue&notifyType=POPendingApprovalNotification&tokenValue=Reply+yes").body().contains("\"status\":\"success\""));
		assertEquals("true", send("POST", "module=admin&action=saveApprovalReminderDesc&approval_module=clarification&subjectVal=Still+open&tokenValue=Please+answer").body());
		assertEquals(1, count("SELECT COUNT(*) FROM GlobalConfig WHERE CATEGORY = ? AND PARAMETER = ? AND PARAMVALUE = ?", "ShowSuggestionsToRequesters", "AutoSuggestToken", "Try these"));
		assertEquals(1, count("SELECT COUNT(*) FROM GlobalConfig WHERE CATEGORY = ? AND PARAMETER = ? AND PARAMVALUE = ?", "ApprovalEmailReplyAction", "POPendingApprovalNotification", "Reply yes"));
		// The clarification reminder is stored as notification type ApprovalClarificationReminder,
		// with subjectVal as its subject and tokenValue as its content.
		assertEquals(1, count("SELECT COUNT(*) FROM NotificationContent WHERE NOTIFICATIONTYPE = ? AND SUBJECT = ? AND CONTENT = ?", "ApprovalClarificationReminder", "Still open", "Please answer"));
	}

	@Test
	void aHelpDesksCustomerPortalIsBehindTheSCPLicence() throws Exception {
		// Portal 7 is joined to help desk 1; without the SCP licence both calls answer 200 with an
		// empty body.
		update("INSERT INTO PortalToHelpdesk (PORTALID, HELPDESKID) VALUES (?, ?)", 7, 1);
		HttpResponse<String> topics = portal("action=getTopics&helpdeskID=1");
		assertEquals(200, topics.statusCode());
		assertEquals("", topics.body());
		assertEquals("", portal("action=getPortalConfigurations&portalId=7").body());

		// A help desk with no portal gets the permission failure text from the resource bundle
		// instead.
		HttpResponse<String> noPortal = portal("action=getTopics&helpdeskID=99");
		assertEquals(ResourcesUtil.getInstance().getResourceBundle().getString("sdp.api.operation.failure.permission"), noPortal.body());
	}

	@Test
	void announcementsWhoseTitleOrMessageHoldsTheTypedTextAreSuggestedWithTheirDetails() throws Exception {
		// an announcement is made by an edition's module that the tree does not hold
		update("INSERT INTO Announcement (TITLE, MESSAGE) VALUES (?, ?), (?, ?)", "Canteen menu", "Soup", "Network maintenance", "Mail outage from 9");
		// OUTAGE is matched without regard to case against Mail outage from 9, in the message;
		// from=type returns ids and titles but no message.
		HttpResponse<String> typed = send("POST", "module=announcement&action=getIds&searchstr=OUTAGE&from=type");
		org.json.JSONArray brief = new org.json.JSONObject(typed.body()).getJSONArray("announcements");
		assertEquals(1, brief.length(), typed.body());
		assertEquals("Network maintenance", brief.getJSONObject(0).getString("title"));
		assertTrue(!brief.getJSONObject(0).has("message"), typed.body());
		long id = brief.getJSONObject(0).getLong("id");
		// getDetails takes a comma-separated list of ids; the unknown 999999 yields nothing,
		// leaving the one announcement with its message.
		HttpResponse<String> details = get("module=announcement&action=getDetails&from=submit&announceids=" + id + ",999999");
		org.json.JSONArray shown = new org.json.JSONObject(details.body()).getJSONArray("announcements");
		assertEquals(1, shown.length(), details.body());
		assertEquals("Mail outage from 9", shown.getJSONObject(0).getString("message"));
	}

	/**
	 * Sends a GET with the same authorization to AjaxPortalServlet rather than to SDAjaxServlet.
	 */
	static HttpResponse<String> portal(String query) throws Exception {
		HttpRequest request = HttpRequest.newBuilder(URI.create(base + "/servlet/AjaxPortalServlet?" + query))
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("administrator:administrator".getBytes(StandardCharsets.UTF_8))).build();
		return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
	}
}
