/*
 * Exercises v2 API executors and several servlets over HTTP against the server TestServer.start
 * brings up, with send signing in as the administrator through Basic credentials. Tests seed rows
 * straight into the database through query, then check the HTTP answer, the tables, or both. Some
 * call server classes directly in the same JVM, such as MultiLevelApprovalUtil and the task
 * Scheduler. Tables are shared across the tests and not cleaned, so new rows are found by name or
 * by a MAX id taken just after the insert.
 */
package com.calvodex.servicedesk.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Base64;

import org.apache.catalina.startup.Tomcat;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/** 008_com's servlets and v2 API executors that waited for the AssetUtil/CMDBUtil knot, over HTTP on SDServer.start, signed in as the seeded administrator. */
@Tag("server")
class KnotServletsAndV2APITest {

	static Tomcat tomcat;
	static String base;

	@BeforeAll
	static void start() throws Exception {
		tomcat = TestServer.start();
		base = "http://localhost:" + tomcat.getConnector().getLocalPort() + "/";
	}

	/**
	 * Every request carries the administrator's credentials; a null form sends no body and no
	 * Content-Type, so a GET and a bodiless POST go the same way.
	 */
	static HttpResponse<String> send(String method, String path, String form) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path))
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("administrator:administrator".getBytes(StandardCharsets.UTF_8)));
		if (form != null) {
			request.header("Content-Type", "application/x-www-form-urlencoded");
		}
		// method() passes the verb through as given, so the same helper serves GET and POST.
		request.method(method, form == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(form));
		return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * Runs one statement on a fresh connection, binding the values in order from position 1; it
	 * returns the first column of the first row as text, or null for an update or an empty result.
	 */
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

	/**
	 * The v2 answers carry response_status as an array; this reads the first entry's message key,
	 * and throws on a body without it.
	 */
	static String message(HttpResponse<String> answer) {
		return new JSONObject(answer.body()).getJSONArray("response_status").getJSONObject(0).getString("message");
	}

	/** The purchase requests' types or priorities (kept by the licensed purchase settings) listed, and one of them read by its id. */
	static void listedAndRead(String module, String table, String key, String name) throws Exception {
		// The table name goes into the SQL as text, so it must be one of the two tables the
		// callers pass; the id column follows it, TYPEID for PurchaseType and PRIORITYID for any
		// other.
		query("INSERT INTO " + table + " (NAME) VALUES (?)", name);
		String id = query("SELECT " + (table.equals("PurchaseType") ? "TYPEID" : "PRIORITYID") + " FROM " + table + " WHERE NAME = ?", name);
		HttpResponse<String> listed = send("GET", "sdpapi/v2/" + module, null);
		assertEquals(200, listed.statusCode(), listed.body());
		assertEquals("sdp.admin.api.operation.fetched", message(listed));
		// The name must appear as a quoted JSON string somewhere in the key's array, for example
		// "Hardware".
		assertTrue(new JSONObject(listed.body()).getJSONArray(key).toString().contains("\"" + name + "\""), listed.body());
		HttpResponse<String> read = send("GET", "sdpapi/v2/" + module + "/" + id, null);
		assertEquals(200, read.statusCode(), read.body());
		// The single read answers an object under the same key whose name field is the key plus
		// _name, for example purchase_type_name.
		assertEquals(name, new JSONObject(read.body()).getJSONObject(key).getString(key + "_name"), read.body());
	}

	@Test
	void purchaseRequestTypesAreListedToAnAdministrator() throws Exception {
		listedAndRead("purchaserequesttypes", "PurchaseType", "purchase_type", "Hardware");
	}

	@Test
	void purchaseRequestPrioritiesAreListedToAnAdministrator() throws Exception {
		listedAndRead("purchaserequestpriorities", "PRPriority", "priority", "Urgent");
	}

	@Test
	void purchaseRequestsAreRefusedWhilePurchaseRequestsAreOff() throws Exception {
		HttpResponse<String> refused = send("GET", "sdpapi/v2/purchaserequests", null);
		assertEquals(400, refused.statusCode(), refused.body());
		// Both purchase request and quote listings answer status 400 with the no-privilege message
		// while purchase requests are off.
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
		// Compliance starts off with no PII fields; the test in this class that turns it on turns
		// it off again in a finally block.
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
	void aMarkedUserIsClearedAndHisMailAddressLetGo() throws Exception {
		// a requester deleted under the GDPR compliance (SearchRequester.do, PIIUtil.handleComplianceIfApplicable): marked, his mail address kept for retention
		HttpResponse<String> added = send("POST", "api/v3/users", "input_data="
				+ URLEncoder.encode("{\"user\":{\"name\":\"Forgotten\",\"email_id\":\"forgotten@example.com\"}}", StandardCharsets.UTF_8));
		// The id is read as a string from the v3 answer and bound as a Long in the queries below.
		String user = new JSONObject(added.body()).getJSONObject("user").getString("id");
		// One template for both switches; %s becomes true or false.
		String privacy = "{\"PRIVACYSETTINGS\":{\"GDPR\":{\"GDPR_COMPLIANCE_ENABLED\":%s}}}";
		send("POST", "servlets/AJaxServlet?action=updatePrivacySettings", "PrivacySettings=" + URLEncoder.encode(String.format(privacy, true), StandardCharsets.UTF_8));
		// The delete runs while compliance is on, and the finally turns it off even if the delete
		// fails.
		try {
			send("POST", "SearchRequester.do", "deleteButton=Delete&complianceType=GDPR&delUserList=" + user);
		} finally {
			send("POST", "servlets/AJaxServlet?action=updatePrivacySettings", "PrivacySettings=" + URLEncoder.encode(String.format(privacy, false), StandardCharsets.UTF_8));
		}
		assertEquals("INITIATED", query("SELECT DELETE_STATUS FROM UserDeletionProperties WHERE USERID = ?", Long.valueOf(user)));
		assertEquals("1", query("SELECT COUNT(*) FROM Email_Retention WHERE USERID = ?", Long.valueOf(user)));
		// Runs the PII task directly instead of waiting for its schedule; the deletion is complete
		// and the kept address gone when it returns.
		Scheduler.runTask("com.calvodex.servicedesk.compliance.pii.PIIHandlerTask", null);
		assertEquals("COMPLETED", query("SELECT DELETE_STATUS FROM UserDeletionProperties WHERE USERID = ?", Long.valueOf(user)));
		assertEquals("0", query("SELECT COUNT(*) FROM Email_Retention WHERE USERID = ?", Long.valueOf(user)));
	}

	@Test
	void aPurchaseOrderWaitingForTheAdministratorIsAmongHisPendingApprovals() throws Exception {
		// The Pending Approval status id, reused for both the level and the approver's row.
		String pending = query("SELECT STATUSID FROM ApprovalStatusDefinition WHERE STATUSNAME = ?", "Pending Approval");
		// INSERT ... SELECT takes the order's status id from POStatus by name; the MAX id read
		// right after is taken to be this order, which holds while ids grow and nothing else
		// inserts in between.
		query("INSERT INTO PurchaseOrder (PONAME, STATUSID) SELECT ?, STATUSID FROM POStatus WHERE STATUSNAME = ?", "Laptops", "Pending Approval");
		String order = query("SELECT MAX(PURCHASEORDERID) FROM PurchaseOrder");
		query("INSERT INTO ApprovalLevel (level, status_id) VALUES (?, ?)", 1, Long.valueOf(pending));
		String level = query("SELECT MAX(id) FROM ApprovalLevel");
		query("INSERT INTO Purchase_ApprovalLevel (LevelID, EntityID) VALUES (?, ?)", Long.valueOf(level), Long.valueOf(order));
		// One approval at that level for the administrator, so the MyPendingApprovals filter finds
		// it when he signs in.
		query("INSERT INTO ApprovalDetails (approval_level_id, APPROVERID, STATUSID) SELECT ?, USER_ID, ? FROM AaaLogin WHERE NAME = ?", Long.valueOf(level), Long.valueOf(pending), "administrator");
		HttpResponse<String> listed = send("GET", "sdpapi/v2/approvals?input_data=" + URLEncoder.encode("{\"list_info\":{\"filter\":{\"name\":\"MyPendingApprovals\"}}}", StandardCharsets.UTF_8), null);
		assertEquals(200, listed.statusCode(), listed.body());
		assertEquals("api.fetched.success", message(listed));
		// Only the first approval is read; the order's name confirms it is the one seeded here.
		JSONObject approval = new JSONObject(listed.body()).getJSONArray("approvals").getJSONObject(0);
		assertEquals("Pending Approval", approval.getJSONObject("status").getString("name"));
		assertEquals("Laptops", approval.getJSONObject("approval_level").getJSONObject("purchase_order").getString("name"));
	}

	@Test
	void aPurchaseOrdersLevelsAreFoundThroughItsApprovalHandlerThoughTheChangeOnesAreMissing() throws Exception {
		String pending = query("SELECT STATUSID FROM ApprovalStatusDefinition WHERE STATUSNAME = ?", "Pending Approval");
		query("INSERT INTO PurchaseOrder (PONAME, STATUSID) SELECT ?, STATUSID FROM POStatus WHERE STATUSNAME = ?", "Monitors", "Pending Approval");
		Long order = Long.valueOf(query("SELECT MAX(PURCHASEORDERID) FROM PurchaseOrder"));
		// is_deleted is given explicitly here, where the other approval test leaves it to the
		// column's default.
		query("INSERT INTO ApprovalLevel (level, status_id, is_deleted) VALUES (?, ?, false)", 1, Long.valueOf(pending));
		Long level = Long.valueOf(query("SELECT MAX(id) FROM ApprovalLevel"));
		query("INSERT INTO Purchase_ApprovalLevel (LevelID, EntityID) VALUES (?, ?)", level, order);
		MultiLevelApprovalUtil util = MultiLevelApprovalUtil.getInstance();
		// Builds the level query for this order under the purchase_order entity, with no level ids
		// and a null last argument, and fetches it through DataAccessUtil; the first ApprovalLevel
		// row must be the level just made.
		DataObject levels = DataAccessUtil.getInstance().get(util.getApprovalLevelSelectQuery(util.getLevelIdsDerivedColumn(order, "purchase_order", (Long[]) null, null), "*"));
		assertEquals(level, levels.getRow("ApprovalLevel").get("id"));
	}

	@Test
	void anApprovalThatIsNotThereIsRefused() throws Exception {
		// Ids 5, 3 and 9 refer to no rows seeded here; the approve is refused as not supported
		// rather than not found.
		HttpResponse<String> refused = send("POST", "sdpapi/v2/purchase_orders/5/approval_levels/3/approvals/9/approve", "input_data=" + URLEncoder.encode("{\"approval\":{\"comments\":\"ok\"}}", StandardCharsets.UTF_8));
		assertEquals(400, refused.statusCode(), refused.body());
		assertEquals("sdp.api.errormessage.operation.notsupported", message(refused));
	}

	@Test
	void aChangesApprovalLevelsAreNoneInThisTree() throws Exception {
		HttpResponse<String> listed = send("GET", "sdpapi/v2/changes/5/approval_levels?input_data=" + URLEncoder.encode("{\"list_info\":{}}", StandardCharsets.UTF_8), null);
		assertEquals(200, listed.statusCode(), listed.body());
		assertEquals("api.fetched.success", message(listed));
		// The fetch reports success, but the body has no approval_levels key at all.
		assertTrue(!new JSONObject(listed.body()).has("approval_levels"), listed.body());
	}

	@Test
	void theSignInPageListsTheDomainsOfTheNameTyped() throws Exception {
		// With no directory sign-in, isADEnabled answers the plain text false, and the local
		// search answers showAllDomains until DomainFiltering is on.
		assertEquals("false", send("GET", "servlets/AJaxDomainServlet?action=isADEnabled", null).body());
		assertEquals("showAllDomains", send("GET", "servlets/AJaxDomainServlet?action=searchLocalAuthDomain&search=administrator", null).body());
		// Not removed afterwards, so the filtering stays on for the rest of the run.
		query("INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES (?, ?, ?)", "Authentication", "DomainFiltering", "true");
		assertEquals("Not in Domain", send("GET", "servlets/AJaxDomainServlet?action=searchLocalAuthDomain&search=administrator", null).body());
	}

	@Test
	void aWorkstationScanIsKeptForTheInventory() throws Exception {
		Path scans = Path.of(SDDataManager.getInstance().getRootDir(), "scannedxmls");
		// Posted with no Authorization header; the body is stored unchanged as the computerName
		// plus .xml under the scannedxmls folder.
		HttpRequest request = HttpRequest.newBuilder(URI.create(base + "discoveryServlet/WsDiscoveryServlet?computerName=scanned-ws"))
				.header("Content-Type", "text/xml").POST(HttpRequest.BodyPublishers.ofString("<?xml version=\"1.0\"?><DocRoot/>")).build();
		try {
			HttpResponse<String> kept = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
			assertEquals("Success", new JSONObject(kept.body()).getJSONObject("response_status").getString("status"), kept.body());
			assertEquals("<?xml version=\"1.0\"?><DocRoot/>", Files.readString(scans.resolve("scanned-ws.xml")));
		} finally {
			// Runs even when a check fails; the folder goes only when it is empty, since
			// deleteIfExists throws on a non-empty directory.
			Files.deleteIfExists(scans.resolve("scanned-ws.xml"));
			Files.deleteIfExists(scans);
		}
	}

	/** A workstation's remote control: the technician's key signs the call in, and the licence (the remote desktop module) refuses it. */
	@Test
	void aRemoteControlNeedsATechniciansKeyAndTheLicensedModule() throws Exception {
		// With no TECHNICIAN_KEY header the servlet answers statuscode 3005 inside
		// operation.result.
		JSONObject noKey = new JSONObject(HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(base + "servlets/WebRemoteAPIServlet?wsId=1")).build(),
				HttpResponse.BodyHandlers.ofString()).body()).getJSONObject("operation").getJSONObject("result");
		assertEquals(3005, noKey.getInt("statuscode"), noKey.toString());
		// the key that the API page gives the administrator (API.do)
		String admin = query("SELECT USER_ID FROM AaaLogin WHERE NAME = ?", "administrator");
		for (String action : new String[] {"addapiuser", "updateapiuser"}) { // the update sets the key where he had one
			// apiUserName carries the administrator's user id, and -1 is passed as the expiry;
			// after both calls his key is REMOTE-KEY.
			send("POST", "API.do", "action=" + action + "&apiUserName=" + admin + "&apiKeyValue=REMOTE-KEY&keyExpiryTime=-1&apiAccessStatus=Active");
		}
		HttpResponse<String> wrongKey = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(base + "servlets/WebRemoteAPIServlet?wsId=1"))
				.header("TECHNICIAN_KEY", "OTHER-KEY").build(), HttpResponse.BodyHandlers.ofString());
		// A key that no user holds answers 3007.
		assertEquals(3007, new JSONObject(wrongKey.body()).getJSONObject("operation").getJSONObject("result").getInt("statuscode"), wrongKey.body());
		HttpResponse<String> unlicensed = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(base + "servlets/WebRemoteAPIServlet?wsId=1"))
				.header("TECHNICIAN_KEY", "REMOTE-KEY").build(), HttpResponse.BodyHandlers.ofString());
		// The right key gets past sign-in, and the licence check then answers the error page.
		assertTrue(unlicensed.body().contains("Not authorized"), unlicensed.body());
	}
}
