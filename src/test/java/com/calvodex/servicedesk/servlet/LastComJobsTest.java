package com.calvodex.servicedesk.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.calvodex.servicedesk.servlet.ServletsAndV2APITest.query;
import static com.calvodex.servicedesk.servlet.ServletsAndV2APITest.send;
import static com.calvodex.servicedesk.servlet.ServletsAndV2APITest.update;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.persistence.cache.CacheRepository;
import com.adventnet.servicedesk.server.SDServer;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.transaction.TransactionManager;

import org.apache.catalina.startup.Tomcat;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The last jobs of 008_com (issue #16) over HTTP on SDServer.start, signed in as the seeded administrator. */
class LastComJobsTest {

	static Tomcat tomcat;

	@BeforeAll
	static void start() throws Exception {
		com.adventnet.servicedesk.server.TestDatabase.use("jdbc:h2:mem:lastcom;MODE=PostgreSQL;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;DB_CLOSE_DELAY=-1");
		// the tables whose commits drop the cache (CommitNotificationService reads them when the start starts it)
		update("INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES (?, ?, ?)", "SECURITY", "COMMIT_NOTIFICATION_FILTER_TABLES", "Notification");
		tomcat = SDServer.start(0);
		// the v2 API test's helpers (send, query, update) call this server
		ServletsAndV2APITest.base = "http://localhost:" + tomcat.getConnector().getLocalPort() + "/";
		for (String role : new String[]{"ViewSolutions", "ViewRequests"}) {
			update("MERGE INTO AaaRole (NAME) KEY (NAME) VALUES (?)", role);
			update("INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) SELECT a.ACCOUNT_ID, r.ROLE_ID FROM AaaAccount a, AaaLogin l, AaaRole r"
					+ " WHERE a.LOGIN_ID = l.LOGIN_ID AND l.NAME = ? AND r.NAME = ? AND NOT EXISTS (SELECT 1 FROM AaaAuthorizedRole x WHERE x.ACCOUNT_ID = a.ACCOUNT_ID AND x.ROLE_ID = r.ROLE_ID)", "administrator", role);
		}
	}

	@AfterAll
	static void stop() throws Exception {
		tomcat.stop();
		tomcat.destroy();
	}

	/** The portal switch (v2 `portals`, MDHPortalExecutor): the user lands in the help desk, the tab's page and his roles come back; a bad id is refused. */
	@Test
	void thePortalSwitchKeepsTheUsersHelpDeskAndAnswersTheTabsPage() throws Exception {
		String desk = query("SELECT HELPDESKID FROM HelpDeskDetails WHERE ISDEFAULT = TRUE");
		HttpResponse<String> switched = send("PUT", "sdpapi/v2/portals?portalid=" + desk + "&current_tab=Solutions", null);
		assertEquals(200, switched.statusCode(), switched.body());
		JSONObject answer = new JSONObject(switched.body());
		// the solutions' tab needs the solutions' licence, which the program is never granted: the home page
		assertEquals("/HomePage.do", answer.getJSONArray("redirect_url").getString(0), switched.body());
		assertTrue(answer.getJSONObject("currentportal").getJSONArray("roles").toList().contains("SDAdmin"), switched.body());
		assertTrue(switched.headers().allValues("Set-Cookie").stream().anyMatch(c -> c.startsWith("PORTALID=" + desk)), switched.headers().toString());
		String admin = query("SELECT USER_ID FROM AaaLogin WHERE NAME = ?", "administrator");
		assertEquals(desk, query("SELECT PERSONALIZEDDATA FROM UserPersonalize WHERE USERID = ? AND PERSONALIZEKEY = ?", Long.valueOf(admin), "DEFAULT_PORTAL"));

		HttpResponse<String> refused = send("PUT", "sdpapi/v2/portals?portalid=none", null);
		assertEquals(400, refused.statusCode(), refused.body());
		HttpResponse<String> unknown = send("PUT", "sdpapi/v2/portals?portalid=99999", null);
		assertEquals(400, unknown.statusCode(), unknown.body());
	}

	/** CommitNotificationService (services.conf): a commit drops what its transaction cached meanwhile from a table of the setting; a rollback publishes nothing. */
	@Test
	void aCommitDropsWhatItsTransactionCachedFromTheSettingsTables() throws Exception {
		CacheRepository cache = CacheManager.getCacheRepository();
		for (boolean commit : new boolean[]{false, true}) {
			TransactionManager transactions = DataAccess.getTransactionManager();
			transactions.begin();
			DataObject written = new com.adventnet.persistence.WritableDataObject();
			Row notification = new Row("Notification");
			notification.set("NOTIFICATIONTITLE", "Disk almost full");
			written.addRow(notification);
			DataAccess.add(written);
			cache.addToCache("latest-notification", "Disk almost full", new ArrayList<Object>(List.of("Notification")));
			if (commit) {
				transactions.commit();
				assertNull(cache.getFromCache("latest-notification"));
			} else {
				transactions.rollback();
				assertEquals("Disk almost full", cache.getFromCache("latest-notification"));
			}
		}
	}

	/** The SDP action's properties (`wfsdpaction`, WFSDPActionHandler): a module's fields as the placeholders an SDP action may fill. */
	@Test
	void theSDPActionsPropertiesAreTheModulesFieldsAsPlaceholders() throws Exception {
		String input = URLEncoder.encode("{\"module\":{\"name\":\"urgency\"}}", StandardCharsets.UTF_8);
		HttpResponse<String> answer = send("GET", "api/v3/wfsdpactions/properties?input_data=" + input, null);
		assertEquals(200, answer.statusCode(), answer.body());
		List<String> names = new ArrayList<>();
		for (Object property : new JSONObject(answer.body()).getJSONArray("properties")) {
			names.add(((JSONObject) property).getString("name"));
		}
		// the standalone history and notifications are no placeholders
		assertTrue(names.contains("${name}") && names.contains("${description}") && !names.contains("${history}"), answer.body());

		HttpResponse<String> noModule = send("GET", "api/v3/wfsdpactions/properties", null);
		assertTrue(noModule.body().contains("4001"), noModule.body());
	}

	/**
	 * The conversations of requests and changes (v2 `notifications`, NotificationAPIExecutor): a record that does not
	 * stand is not served; the Requests and ChangeModule licences refuse the rest.
	 */
	@Test
	void theConversationsOfRequestsAndChangesStayBehindTheirLicences() throws Exception {
		update("INSERT INTO ChangeDetails (TITLE) VALUES (?)", "Move the mail server");
		String change = query("SELECT MAX(CHANGEID) FROM ChangeDetails");
		HttpResponse<String> read = send("GET", "sdpapi/v2/changes/" + change + "/notifications/1", null);
		assertEquals(400, read.statusCode(), read.body());
		assertEquals("sdp.common.operation.autherror", new JSONObject(read.body()).getJSONArray("response_status").getJSONObject(0).getString("message"), read.body());

		update("INSERT INTO WorkOrder (TITLE) VALUES (?)", "VPN drops");
		String request = query("SELECT MAX(WORKORDERID) FROM WorkOrder");
		String input = URLEncoder.encode("{\"notification\":{\"title\":\"Re: VPN\",\"description\":\"Try again\",\"to\":[\"a@b.example\"]}}", StandardCharsets.UTF_8);
		HttpResponse<String> sent = send("POST", "sdpapi/v2/requests/" + request + "/notifications", "input_data=" + input);
		assertEquals(400, sent.statusCode(), sent.body());
		assertEquals("0", query("SELECT COUNT(*) FROM Notification WHERE NOTIFICATIONTITLE = ?", "Re: VPN"));

		HttpResponse<String> none = send("GET", "sdpapi/v2/changes/99999/notifications/1", null);
		assertEquals("4000", new JSONObject(none.body()).getJSONArray("response_status").getJSONObject(0).getString("code"), none.body());
	}

	/** The SAML settings (Saml.do, SamlAction): refused while the SAML feature is off (FeatureConfigurator), as the tree leaves it. */
	@Test
	void theSamlSettingsAreRefusedWhileTheSamlFeatureIsOff() throws Exception {
		update("INSERT INTO AaaRole (NAME) SELECT ? WHERE NOT EXISTS (SELECT 1 FROM AaaRole WHERE NAME = ?)", "SDOrgAdmin", "SDOrgAdmin");
		update("INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) SELECT a.ACCOUNT_ID, r.ROLE_ID FROM AaaAccount a, AaaLogin l, AaaRole r"
				+ " WHERE a.LOGIN_ID = l.LOGIN_ID AND l.NAME = ? AND r.NAME = ?"
				+ " AND NOT EXISTS (SELECT 1 FROM AaaAuthorizedRole x WHERE x.ACCOUNT_ID = a.ACCOUNT_ID AND x.ROLE_ID = r.ROLE_ID)", "administrator", "SDOrgAdmin");
		assertEquals(403, send("POST", "Saml.do", "method=addIDP&name=Okta&entityId=http%3A%2F%2Fidp.example%2Fmeta&loginUrl=https%3A%2F%2Fidp.example%2Fsso").statusCode());
		assertEquals(null, query("SELECT PARAMVALUE FROM GlobalConfig WHERE CATEGORY = ? AND PARAMETER = ?", "SAML", "IS_SAML_ENABLED"));
	}

	/** The search across help desks (`/portals/search`) finds the requests whose subject holds the text. */
	@Test
	void theSearchAcrossHelpDesksFindsTheRequestsOfTheText() throws Exception {
		update("INSERT INTO WorkOrder (TITLE) VALUES (?), (?)", "Printer jams on the third floor", "Mail is slow");
		String input = URLEncoder.encode("{\"search\":{\"search_text\":\"printer\",\"include_modules\":[\"request\"]}}", StandardCharsets.UTF_8);
		HttpResponse<String> found = send("GET", "api/v3/portals/search?input_data=" + input, null);
		assertEquals(200, found.statusCode(), found.body());
		JSONArray requests = new JSONObject(found.body()).getJSONObject("search").getJSONArray("requests");
		assertEquals(1, requests.length(), found.body());
		assertEquals("Printer jams on the third floor", requests.getJSONObject(0).getString("title"));
	}
}
