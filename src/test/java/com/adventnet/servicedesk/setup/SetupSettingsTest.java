/*
 * Drives the setup's settings screens on a running server over HTTP and checks both the rendered
 * pages and the database rows they leave behind. Tomcat is started once for the class, and its
 * listening port builds the base URL. Every request goes through send, which signs in as the
 * administrator with Basic authentication and turns a non-null form into a URL-encoded POST. Rows
 * are seeded and read back through value from SetupActionsTest, always with bound parameters. One
 * test takes the administrator's organization-admin role away and restores it in a finally block,
 * so the account keeps that role for the tests that follow.
 */
package com.adventnet.servicedesk.setup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.adventnet.servicedesk.setup.SetupActionsTest.value;

import com.adventnet.servicedesk.server.TestServer;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.catalina.startup.Tomcat;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/** The settings actions of the setup (struts-config.xml's part-setup-i block) over HTTP on SDServer.start, as the signed-in administrator. */
@Tag("server")
class SetupSettingsTest {

	/**
	 * Started once by start and shared by every test of the class.
	 */
	static Tomcat tomcat;
	static String base;

	@BeforeAll
	static void start() throws Exception {
		// The base URL uses the port the connector actually listens on, so it is read only after
		// TestServer.start has returned.
		tomcat = TestServer.start();
		base = "http://localhost:" + tomcat.getConnector().getLocalPort();
	}

	/**
	 * Sends one request as the administrator. With a null form the builder's default GET is sent;
	 * otherwise the string becomes the body of a form POST, so it must already be URL-encoded. A
	 * new HttpClient is made for each call, and the body is read as a string.
	 */
	static HttpResponse<String> send(String path, String form) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path))
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("administrator:administrator".getBytes(StandardCharsets.UTF_8)));
		if (form != null) {
			request.header("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8").POST(HttpRequest.BodyPublishers.ofString(form));
		}
		return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * Keeps only the body, so tests check for text such as the not-authorized message rather than
	 * for status codes.
	 */
	static String get(String path) throws Exception {
		return send(path, null).body();
	}

	@Test
	void theWorkstationScansScheduleStaysBehindTheAssetsModule() throws Exception {
		// no licence enables the Assets module, so even the administrator neither sees nor saves the schedule
		assertTrue(get("/ScheduleScan.do?action=getDetails").contains("not authorized"));
	}

	@Test
	void aRequesterSearchesUsersOnlyWithHisKeyATechnicianFindsTheUser() throws Exception {
		// the search is opened from a module only
		assertTrue(get("/SearchRequester.do").contains("not authorized"));
		// The administrator's user id comes back as text and is turned into a Long wherever it is
		// bound.
		String admin = value("SELECT USER_ID FROM AaaLogin WHERE NAME = ?", "administrator");
		// the administrator as a requester (the support groups' test makes him a technician too)
		value("DELETE FROM PortalTechnicians WHERE USERID = ?", Long.valueOf(admin));
		// Adds the SDUser row only when it is missing, so it never duplicates one made by another
		// test; the id is bound twice, once for the insert and once for the NOT EXISTS check.
		value("INSERT INTO SDUser (USERID) SELECT ? WHERE NOT EXISTS (SELECT 1 FROM SDUser WHERE USERID = ?)", Long.valueOf(admin), Long.valueOf(admin));
		// a requester (no organization administrator) brings the key he was handed for the search; none was handed to him
		value("DELETE FROM AaaAuthorizedRole WHERE ROLE_ID IN (SELECT ROLE_ID FROM AaaRole WHERE NAME = ?)", "SDOrgAdmin");
		// The finally block gives the administrator the SDOrgAdmin role back even when the
		// assertion fails, so later tests still act as an organization administrator.
		try {
			assertTrue(get("/SearchRequester.do?fromModule=WorkOrder&searchReqAuthKey=0.25").contains("not authorized"));
		} finally {
			value("INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) SELECT a.ACCOUNT_ID, r.ROLE_ID FROM AaaAccount a, AaaLogin l, AaaRole r"
					+ " WHERE a.LOGIN_ID = l.LOGIN_ID AND l.NAME = ? AND r.NAME = ?", "administrator", "SDOrgAdmin");
		}
		// Makes the administrator a technician again from his PortalUsers row; the delete above
		// guarantees he has no row yet, so this insert needs no guard.
		value("INSERT INTO PortalTechnicians (ID, USERID, ALLOWEDTOVIEWCOST) SELECT ID, USERID, TRUE FROM PortalUsers WHERE USERID = ?", Long.valueOf(admin));
		// As a technician no key is sent, and the page echoes the selected id and the user's first
		// name, which the assertion reads from AaaUser rather than hard-coding.
		String page = get("/SearchRequester.do?fromModule=WorkOrder&userList=" + admin);
		assertTrue(page.contains("<dt>userSelected</dt><dd>" + admin + "</dd>") && page.contains("<dt>userName</dt><dd>"
				+ value("SELECT FIRST_NAME FROM AaaUser WHERE USER_ID = ?", Long.valueOf(admin)) + "</dd>"), page);
	}

	@Test
	void aRequesterIsDeletedFromTheSearch() throws Exception {
		// Creates a throwaway user through the REST API; the JSON is URL-encoded because it
		// travels as the input_data form field, and the new id is taken from user.id in the
		// answer.
		String added = send("/api/v3/users", "input_data=" + URLEncoder.encode("{\"user\":{\"name\":\"Rita Gone\"}}", StandardCharsets.UTF_8)).body();
		String user = new JSONObject(added).getJSONObject("user").getString("id");
		// Deleting from the search marks the user RESIGNED instead of removing the PortalUsers
		// row, and the name then no longer appears in the API's user listing.
		assertTrue(send("/SearchRequester.do", "deleteButton=Delete&req_Id=" + user).body().contains("requesterdeletemsg"));
		assertEquals("RESIGNED", value("SELECT STATUS FROM PortalUsers WHERE USERID = ?", Long.valueOf(user)));
		assertTrue(!get("/api/v3/users").contains("Rita Gone"));
	}

	@Test
	void aNotificationTemplateIsShownWithItsModulesMarksAndSaved() throws Exception {
		// A template row with old subject and content, so the later update has something to
		// overwrite.
		value("INSERT INTO NotificationContent (MODULE, NOTIFICATIONTYPE, DISPLAYNAME, SUBJECT, CONTENT) VALUES (?, ?, ?, ?, ?)", "Request",
				"RequestClosedMail", "sdp.header.admin", "old", "old");
		// The RE delimiter of the Request module is what turns the plain mark ## into ##RE- on the
		// page.
		value("INSERT INTO ModuleDelimiter (MODULE, DELIMITER) VALUES (?, ?)", "Request", "RE");
		String page = get("/NotificationConfiguration.do?notifType=RequestClosedMail");
		assertTrue(page.contains("<dt>Notification_Module</dt><dd>Request</dd>") && page.contains("<dt>EntityId</dt><dd>##</dd>")
				&& page.contains("<dt>ModifiedEntityId</dt><dd>##RE-</dd>"), page);
		// the subject's choices: the "choose" one, then the request's placeholders
		String subjectChoices = page.substring(page.indexOf("<dt>columnNames1</dt>"));
		// Cuts the page from the columnNames1 entry to its first closing dd and splits on the
		// form's marker: more than ten pieces means at least ten CommonListForm entries in the
		// list.
		assertTrue(subjectChoices.substring(0, subjectChoices.indexOf("</dd>")).split("CommonListForm@").length > 10, page);
		// saving answers only a POST; the subject is kept on one line, the content without what is no text
		assertTrue(get("/NotificationConfiguration.do?mode=update&notifType=RequestClosedMail").contains("not authorized"));
		// The posted subject's encoded line break comes back as a single space, giving Closed
		// $RequestId, and the encoded sequence after Done in the content is dropped.
		send("/NotificationConfiguration.do?mode=update&notifType=RequestClosedMail", "notifType=RequestClosedMail&subject=Closed%0A%24RequestId&content=Done%E2%80%8B");
		assertEquals("Closed $RequestId", value("SELECT SUBJECT FROM NotificationContent WHERE NOTIFICATIONTYPE = ?", "RequestClosedMail"));
		assertEquals("Done", value("SELECT CONTENT FROM NotificationContent WHERE NOTIFICATIONTYPE = ?", "RequestClosedMail"));
	}

	@Test
	void theScanSettingsStayBehindTheAssetsModule() throws Exception {
		assertTrue(get("/AESettings.do").contains("not authorized"));
	}

	@Test
	void theSettingsAreSavedAndShown() throws Exception {
		// One save posts several switches at once; only three of the stored values are checked,
		// each under its own GlobalConfig category and parameter.
		send("/Settings.do?mode=update", "save=Save&quickCreate=true&reqReOpenOption=true&stopTimer=true&reqSearch=false&mandateApprovalComments=true&dnsName=desk.example");
		assertEquals("true", value("SELECT PARAMVALUE FROM GlobalConfig WHERE CATEGORY = ? AND PARAMETER = ?", "RequesterFeatures", "ReOpenRequest"));
		assertEquals("true", value("SELECT PARAMVALUE FROM GlobalConfig WHERE CATEGORY = ? AND PARAMETER = ?", "ApprovalAction", "MandateComments"));
		// the server's alias URL, which the single sign-on's service provider follows
		assertEquals("desk.example", value("SELECT PARAMVALUE FROM GlobalConfig WHERE CATEGORY = ? AND PARAMETER = ?", "SDDnsName", "WEB_URL"));
		// with the base currency the product ships
		String page = get("/Settings.do?mode=view");
		assertTrue(page.contains("<dt>sdDnsName</dt><dd>desk.example</dd>") && page.contains("<dt>baseCurrency</dt><dd>US Dollar-USD</dd>"), page);
	}

	/** The approval reminder's settings, which no row holds on a new database, are kept by their save and shown: its time, saved under Approval_Reminder, read under APPROVAL_REMINDER. */
	@Test
	void theApprovalRemindersSettingsAreSavedAndShown() throws Exception {
		// The reminder time is posted as hours and minutes; the view at the end shows it in
		// minutes, 2 × 60 + 30 = 150.
		send("/Settings.do?mode=update", "save=Save&approvalReminder=true&daysToTakeAction=3&isScheduleChanged=true&apprRemHRS=2&apprRemMINS=30&dnsName=desk.example");
		assertEquals("3", value("SELECT PARAMVALUE FROM GlobalConfig WHERE CATEGORY = ? AND PARAMETER = ?", "APPROVAL_REMINDER", "DaysToTakeAction"));
		String page = get("/Settings.do?mode=view");
		assertTrue(page.contains("<dt>ApprScheduleTimeInMins</dt><dd>150</dd>"), page);
	}

	@Test
	void theAssetModulesDefaultsPageOpensOnItsModule() throws Exception {
		String page = get("/AssetDefaultConfigDef.do?defModule=purchase");
		assertTrue(page.contains("<dt>defModule</dt><dd>purchase</dd>"), page);
	}

	@Test
	void theSupportGroupsAreListed() throws Exception {
		// Both inserts below are guarded with NOT EXISTS, so the administrator becomes a user and
		// a technician only once, whichever test touching him ran first.
		String admin = value("SELECT USER_ID FROM AaaLogin WHERE NAME = ?", "administrator");
		value("INSERT INTO SDUser (USERID) SELECT ? WHERE NOT EXISTS (SELECT 1 FROM SDUser WHERE USERID = ?)", Long.valueOf(admin), Long.valueOf(admin));
		value("INSERT INTO PortalTechnicians (ID, USERID, ALLOWEDTOVIEWCOST) SELECT ID, USERID, TRUE FROM PortalUsers WHERE USERID = ? AND NOT EXISTS (SELECT 1 FROM PortalTechnicians WHERE USERID = ?)", Long.valueOf(admin), Long.valueOf(admin));
		// The Support Group type's id is looked up by name and posted as ciTypeId for each group.
		String type = value("SELECT TYPEID FROM CIType WHERE TYPENAME = ?", "Support Group");
		for (String group : new String[] {"NetworkOps", "DesktopCare"}) {
			// Each group is saved in site 1 with the administrator as its only technician.
			send("/QueueDef.do", "addButton=Save&ciTypeId=" + type + "&queueName=" + group + "&ciName=" + group + "&queueSITEID=1&queueTechnicians=" + admin);
		}
		// the groups' CIs are of the Support Group type, which the view lists by default
		String page = get("/GroupListView.cc?SITEID=1");
		assertTrue(page.contains("<td>NetworkOps</td>") && page.contains("<td>DesktopCare</td>") && page.contains("<td>Support Group</td>"), page);
	}

	@Test
	void theContractsExpiryNoticeIsTurnedOnAndOff() throws Exception {
		// Saves twice, switching the notice on and then off, so the second pass shows the flag
		// really is cleared.
		for (boolean on : new boolean[] {true, false}) {
			// The ajax submit answers the bare word success; trim removes the whitespace around
			// it.
			assertEquals("success", send("/AssetDefaultConfigDef.do", "isAjaxSubmit=ajaxSubmit&formName=contractForm&data="
					+ URLEncoder.encode("{\"notifyContractExpiryToTechnician\":" + on + "}", StandardCharsets.UTF_8)).body().trim());
			// The boolean column is read back as upper-case text, so true is compared with TRUE
			// and false with FALSE.
			assertEquals(String.valueOf(on).toUpperCase(), value("SELECT ISENABLED FROM NotificationContent WHERE NOTIFICATIONTYPE = ?", "Contract_Notification"));
		}
	}
}
