/*
 * Drives the server's setup and administration endpoints end to end. One embedded server runs on a
 * free port over an in-memory H2 database for the whole class. Each case sends real HTTP requests,
 * signed in as the seeded administrator with Basic credentials or not at all, and checks the
 * status, the body or the rows left in the database. The helpers get, send, orgRoles, inputData
 * and uploadRoles build the requests, value runs single SQL statements, and
 * organizationAdministrator and technicianWithRole grant roles straight in the tables. All cases
 * share one database, so rows a case inserts stay visible to cases that run after it.
 */
package com.adventnet.servicedesk.setup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.server.SDServer;
import com.adventnet.servicedesk.server.TestDatabase;
import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.taskengine.Scheduler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.apache.catalina.startup.Tomcat;
import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/** The setup and administration Struts actions (struts-config.xml) over HTTP on SDServer.start, as a signed-in user or none. */
@Tag("own-database")
class SetupActionsTest {

	/**
	 * Set once in start and released in stop; the helpers reach the server only through base.
	 */
	static Tomcat tomcat;
	static String base;

	@BeforeAll
	static void start() throws Exception {
		// DB_CLOSE_DELAY=-1 keeps the in-memory H2 database alive while no connection is open, so
		// its tables outlive the short JDBC connections the helpers open and close. The other
		// settings make H2 accept PostgreSQL-style SQL with case-insensitive names.
		TestDatabase.use("jdbc:h2:mem:setupactions;MODE=PostgreSQL;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;DB_CLOSE_DELAY=-1");
		// Port 0 lets the operating system pick a free port; the real port is read back from the
		// connector to build base.
		tomcat = SDServer.start(0);
		base = "http://localhost:" + tomcat.getConnector().getLocalPort();
	}

	@AfterAll
	static void stop() throws Exception {
		// Standard Tomcat lifecycle order: stop halts the connectors and webapps, then destroy
		// releases what they held.
		tomcat.stop();
		tomcat.destroy();
	}

	/** The page at that path, as the administrator when signedIn. */
	static HttpResponse<String> get(String path, boolean signedIn) throws Exception {
		// Each call builds a new HttpClient, so no cookie or session passes between requests; a
		// request is signed in only by its own header.
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path));
		// With signedIn false no Authorization header is sent, which is how the cases see the
		// container's 401.
		if (signedIn) {
			request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("administrator:administrator".getBytes(StandardCharsets.UTF_8)));
		}
		return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * The refusal comes back as a page containing "not authorized", so the body is checked rather
	 * than the status.
	 */
	@Test
	void agentScanSettingsStayBehindTheAssetsModule() throws Exception {
		// no licence enables the Assets module, so even the administrator is refused
		assertTrue(get("/AgentScanDef.do", true).body().contains("not authorized"));
	}

	@Test
	void securitySettingsAreForAdministratorsOnly() throws Exception {
		// Two kinds of refusal exist: a bare 401 when no one is signed in, and a "not authorized"
		// page for a signed-in user. So the administrator's answer must be 200 and also not that
		// page.
		assertEquals(401, get("/SecuritySettings.do?action=show", false).statusCode());
		HttpResponse<String> admin = get("/SecuritySettings.do?action=show", true);
		assertEquals(200, admin.statusCode());
		assertTrue(!admin.body().contains("not authorized"));
	}

	/**
	 * Reads the Server_StartUp / ISFIRSTLOGIN flag straight from GlobalConfig. It returns null
	 * when no row exists, and the first row's value when several match.
	 */
	static String firstLogin() throws Exception {
		try (Connection c = RelationalAPI.getInstance().newConnection();
				PreparedStatement ps = c.prepareStatement("SELECT PARAMVALUE FROM GlobalConfig WHERE CATEGORY = ? AND PARAMETER = ?")) {
			ps.setString(1, "Server_StartUp");
			ps.setString(2, "ISFIRSTLOGIN");
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getString(1) : null;
			}
		}
	}

	@Test
	void setUpWizardOpensItsStepBehindItsRolesAndModules() throws Exception {
		// Pages are checked through the dt/dd pairs they render, so "<dd>site</dd>" shows the
		// wizard opened the site step.
		String site = get("/SetUpWizard.do?forwardTo=site", true).body();
		assertTrue(site.contains("setUpModule") && site.contains("<dd>site</dd>"), site);
		// requesters are for administrators only; the asset fields for a licence that enables the Assets module
		assertEquals(401, get("/SetUpWizard.do?forwardTo=requester", false).statusCode());
		assertTrue(get("/SetUpWizard.do?forwardTo=assetUDF", true).body().contains("not authorized"));
	}

	@Test
	void setUpWizardsFirstLoginEndsTheFirstLoginAndGoesHome() throws Exception {
		// The flag is set to true first, so the request has something to clear; firstLogin then
		// has to read it back as "false".
		try (Connection c = RelationalAPI.getInstance().newConnection();
				PreparedStatement ps = c.prepareStatement("INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES (?, ?, ?)")) {
			ps.setString(1, "Server_StartUp");
			ps.setString(2, "ISFIRSTLOGIN");
			ps.setString(3, "true");
			ps.executeUpdate();
		}
		// isFirstLogin=true sends the wizard to home even though forwardTo still names the site
		// step.
		String home = get("/SetUpWizard.do?isFirstLogin=true&forwardTo=site", true).body();
		assertTrue(home.contains("<dd>home</dd>"), home);
		assertEquals("false", firstLogin());
	}

	@Test
	void currencyConfigAnswersACurrencysSymbolElseListsTheCurrencies() throws Exception {
		// A fixed id, 31, is inserted so the request can name the currency by id.
		try (Connection c = RelationalAPI.getInstance().newConnection();
				PreparedStatement ps = c.prepareStatement("INSERT INTO Currency (CURRENCYID, CURRENCYNAME, CURRENCYSYMBOL) VALUES (?, ?, ?)")) {
			ps.setLong(1, 31L);
			ps.setString(2, "Euro");
			ps.setString(3, "EUR");
			ps.executeUpdate();
		}
		// With operation=fetchCurrencySymbol the whole body is the bare symbol, hence the exact
		// comparison. Without an operation the action answers its list page, recognised by its
		// tabName field.
		assertEquals("EUR", get("/CurrencyConfig.do?operation=fetchCurrencySymbol&currencyId=31", true).body());
		assertTrue(get("/CurrencyConfig.do", true).body().contains("tabName"));
	}

	@Test
	void theCredentialsLibraryStaysBehindTheAssetsModule() throws Exception {
		// no licence enables the Assets module, so even the administrator neither sees nor edits a credential
		assertTrue(get("/CredentialsLibrary.do?action=editCredential&credentialId=1", true).body().contains("not authorized"));
	}

	@Test
	void softwareTypesStayBehindTheAssetsModule() throws Exception {
		// no licence enables the Assets module: nothing is added, even by the administrator
		assertTrue(get("/AddSoftwareInfo.do?module=softwareTypeView", true).body().contains("not authorized"));
	}

	/**
	 * Runs one parameterised statement on a fresh connection, binding values in order to the ?s
	 * with setObject. For queries it returns the first column of the first row as text, for
	 * example "1" for a COUNT(*), and null when no row matches. Later rows are ignored.
	 */
	static String value(String sql, Object... values) throws Exception {
		try (Connection c = RelationalAPI.getInstance().newConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				ps.setObject(i + 1, values[i]);
			}
			// Only text that starts with the exact uppercase word SELECT is run as a query. Every
			// other statement, INSERT and DELETE included, goes through executeUpdate and yields
			// null.
			if (!sql.startsWith("SELECT")) {
				ps.executeUpdate();
				return null;
			}
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getString(1) : null;
			}
		}
	}

	@Test
	void organizationDetailsAreSavedByTheOrganizationAdministratorOnly() throws Exception {
		// %40 is the encoded "@" of the mail address. imageSelect=true is the field read back
		// below as DISPLAYLOGOINPO TRUE.
		String form = "mode=update&organizationName=Acme+Corp&organizationDesc=Head+office&city=Pune&country=India&organizationEmail=desk%40acme.example&imageSelect=true";
		// The builder itself is kept, so the same POST can be built and sent twice: once without
		// the role and once with it.
		HttpRequest.Builder post = HttpRequest.newBuilder(URI.create(base + "/OrgDef.do")).header("Content-Type", "application/x-www-form-urlencoded")
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("administrator:administrator".getBytes(StandardCharsets.UTF_8)))
				.POST(HttpRequest.BodyPublishers.ofString(form));
		// the administrator without the organization administrator's role is sent to the refusal
		organizationAdministrator(false);
		// The finally block restores the role even when an assertion fails, so later cases still
		// find the administrator holding it.
		try {
			// HttpClient does not follow redirects by default, so the 302 to the refusal page is
			// seen as it is.
			assertEquals(302, HttpClient.newHttpClient().send(post.build(), HttpResponse.BodyHandlers.ofString()).statusCode());
			// The refused save must leave the seeded organization row unchanged: it is found by
			// its description and its name must still be "Organization".
			assertEquals("Organization", value("SELECT NAME FROM SDOrganization WHERE DESCRIPTION = ?", "The organization that runs the service desk"));
		} finally {
			organizationAdministrator(true);
		}
		String page = HttpClient.newHttpClient().send(post.build(), HttpResponse.BodyHandlers.ofString()).body();
		assertTrue(page.contains("operation_success"), page);
		// The columns are joined with '|' into one string for a single comparison. SDOrgDetail is
		// joined by a bare comma, that is with no condition, and value reads only the first row.
		assertEquals("Acme Corp|Pune|desk@acme.example|TRUE", value("SELECT o.NAME || '|' || p.CITY || '|' || c.EMAILID || '|' || d.DISPLAYLOGOINPO FROM SDOrganization o"
				+ " JOIN SDOrgPostalAddr op ON op.ORG_ID = o.ORG_ID JOIN AaaPostalAddress p ON p.POSTALADDR_ID = op.POSTALADDR_ID"
				+ " JOIN SDOrgContactInfo oc ON oc.ORG_ID = o.ORG_ID JOIN AaaContactInfo c ON c.CONTACTINFO_ID = oc.CONTACTINFO_ID, SDOrgDetail d"));
	}

	/** Gives the administrator the organization administrator's role (SDOrgAdmin, seeded), or takes it away. */
	static void organizationAdministrator(boolean holds) throws Exception {
		// Both inserts use INSERT … SELECT … WHERE NOT EXISTS, so holding the role again adds no
		// duplicate role or grant. The account is found through AaaLogin by login name.
		if (holds) {
			value("INSERT INTO AaaRole (NAME) SELECT ? WHERE NOT EXISTS (SELECT 1 FROM AaaRole WHERE NAME = ?)", "SDOrgAdmin", "SDOrgAdmin");
			value("INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) SELECT a.ACCOUNT_ID, r.ROLE_ID FROM AaaAccount a, AaaLogin l, AaaRole r WHERE a.LOGIN_ID = l.LOGIN_ID AND l.NAME = ? AND r.NAME = ? AND NOT EXISTS (SELECT 1 FROM AaaAuthorizedRole x WHERE x.ACCOUNT_ID = a.ACCOUNT_ID AND x.ROLE_ID = r.ROLE_ID)", "administrator", "SDOrgAdmin");
		} else {
			// The revoke deletes every account's SDOrgAdmin grant, not only the administrator's.
			value("DELETE FROM AaaAuthorizedRole WHERE ROLE_ID IN (SELECT ROLE_ID FROM AaaRole WHERE NAME = ?)", "SDOrgAdmin");
		}
	}

	@Test
	void backupScheduleSavesItsSettingsAndSchedulesTheBackup() throws Exception {
		// A fresh temporary folder, so the backup file counted below can only come from this run.
		String folder = Files.createTempDirectory("scheduled-backups").toString();
		// The start date is tomorrow, so the first scheduled run lies in the future. days=2 with
		// hours=3 and minutes=30 asks for a run every two days at 03:30.
		String form = "module=save_schedule&backupstatus=enabled&database=database&days=2&hours=3&minutes=30&clientTimeZoneOffset=0&backupPassword="
				+ "&backupStartDate=" + LocalDate.now().plusDays(1) + "&backupLocation=" + URLEncoder.encode(folder, StandardCharsets.UTF_8);
		HttpRequest post = HttpRequest.newBuilder(URI.create(base + "/BackupSchedule.do")).header("Content-Type", "application/x-www-form-urlencoded")
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("administrator:administrator".getBytes(StandardCharsets.UTF_8)))
				.POST(HttpRequest.BodyPublishers.ofString(form)).build();
		String answer = HttpClient.newHttpClient().send(post, HttpResponse.BodyHandlers.ofString()).body();
		assertTrue(answer.startsWith("success#"), answer);
		// The folder must be stored exactly as sent, after URL decoding.
		assertEquals(folder, value("SELECT PARAMVALUE FROM GlobalConfig WHERE CATEGORY = ? AND PARAMETER = ?", "BACKUPSCHEDULE", "BACKUPDIR"));
		// every two days from tomorrow 03:30, on the scheduled backup's task
		assertEquals("48|3|com.adventnet.servicedesk.setup.task.ScheduledBackupTask", value("SELECT p.TIME_PERIOD || '|' || i.ADMIN_STATUS || '|' || t.CLASS_NAME FROM Schedule s"
				+ " JOIN Periodic p ON p.SCHEDULE_ID = s.SCHEDULE_ID JOIN Task_Input i ON i.SCHEDULE_ID = s.SCHEDULE_ID JOIN TaskEngine_Task t ON t.TASK_ID = i.TASK_ID WHERE s.SCHEDULE_NAME = ?", "BackupSchedule"));
		// the scheduled run backs up the database that the settings name, into their folder
		Scheduler.runTask("com.adventnet.servicedesk.setup.task.ScheduledBackupTask", null);
		// The task is run at once through the Scheduler instead of waiting for its time. Then
		// exactly one file ending in "_database.data" must appear in the folder.
		String[] backups = new File(folder).list((dir, name) -> name.endsWith("_database.data"));
		// On failure the message shows the greatest DETAILS text logged under the Backup module.
		assertEquals(1, backups.length, value("SELECT MAX(DETAILS) FROM SystemLog WHERE MODULE = ?", "Backup"));
	}

	@Test
	void apiSettingsAreUpdatedAndAnApiUsersKeyIsFetched() throws Exception {
		HttpRequest post = HttpRequest.newBuilder(URI.create(base + "/API.do?action=updateapisettings")).header("Content-Type", "application/x-www-form-urlencoded")
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("administrator:administrator".getBytes(StandardCharsets.UTF_8)))
				.POST(HttpRequest.BodyPublishers.ofString("allowAPI=false&allowAPIRegistration=true&fetchRecordSize=50&fetchFieldSize=5&replaceNullAs=-")).build();
		// The update answers the bare word "success" as its whole body.
		assertEquals("success", HttpClient.newHttpClient().send(post, HttpResponse.BodyHandlers.ofString()).body());
		// TIME_PERIOD-style arithmetic does not apply here: each form field is read back
		// concatenated, with the booleans as FALSE and TRUE. fetchRecordSize lands in FETCH_SIZE
		// and fetchFieldSize in DEFAULT_RETURN_COLUMNS.
		assertEquals("FALSE|TRUE|50|5|-", value("SELECT ISAPIENABLED || '|' || ISNEWAPIREGENABLED || '|' || FETCH_SIZE || '|' || DEFAULT_RETURN_COLUMNS || '|' || REPLACENULLAS FROM APISettings"));

		// LOGIN_ID comes back as text from value and is turned into a Long for binding and into
		// the userId parameter.
		String loginId = value("SELECT LOGIN_ID FROM AaaLogin WHERE NAME = ?", "administrator");
		// A key row is written directly, so fetchapidetails has an active key to report for this
		// login.
		value("INSERT INTO TechnicianKeyDefinition (LOGIN_ID, TECHNICIANKEY, VALIDITY, STATUS) VALUES (?, ?, ?, ?)", Long.valueOf(loginId), "digest", -1L, "Active");
		String xml = get("/API.do?action=fetchapidetails&userId=" + loginId, true).body();
		// The answer is XML whose TechnicianKeyDefinition element carries the row's columns as
		// attributes, the login name among them.
		assertTrue(xml.contains("<TechnicianKeyDefinition") && xml.contains("STATUS=\"Active\"") && xml.contains("NAME=\"administrator\""), xml);
	}

	@Test
	void aNotificationTemplateOffersItsFieldsAndVariable() throws Exception {
		// The content and template ids are generated by the database, so each is read back by the
		// value it was inserted with.
		value("INSERT INTO NotificationContent (MODULE, NOTIFICATIONTYPE) VALUES (?, ?)", "Request", "SetupDNotice");
		String content = value("SELECT NOTIFICATIONCONTENTID FROM NotificationContent WHERE NOTIFICATIONTYPE = ?", "SetupDNotice");
		value("INSERT INTO NotificationTemplate (NOTIFICATIONCONTENTID, VARIABLENAME) VALUES (?, ?)", Long.valueOf(content), "$Fields");
		String template = value("SELECT TEMPLATEID FROM NotificationTemplate WHERE NOTIFICATIONCONTENTID = ?", Long.valueOf(content));
		value("INSERT INTO NotificationTemplateFields (TEMPLATEID, FIELDNAME, DISPLAYNAME, ISSELECTED, ORDER_BY) VALUES (?, ?, ?, ?, ?)", Long.valueOf(template), "udf_sline_9", "Cost centre", true, 1);
		// AdminApiServlet answers JSON: the template's variable name, and a response_data array of
		// its fields.
		JSONObject answer = new JSONObject(get("/servlets/AdminApiServlet?action=notification_fields&notifType=SetupDNotice", true).body());
		assertEquals("$Fields", answer.getString("variable"));
		JSONObject field = answer.getJSONArray("response_data").getJSONObject(0);
		assertEquals("udf_sline_9", field.getString("field"));
		assertEquals("Cost centre", field.getString("display_name"));
		// is_selected is compared as text, so the answer must carry the string "true" rather than
		// a JSON boolean.
		assertEquals("true", field.getString("is_selected"));
	}

	@Test
	void organisationRolesAreListedOnlyThroughAPost() throws Exception {
		// The GET is refused inside the JSON body, whose response_status carries status_code 400.
		// %7B%7D is an encoded "{}".
		JSONObject refused = new JSONObject(get("/OrgRoles.do?action=get_roles_all&input_json=%7B%7D", true).body());
		assertEquals(400, refused.getJSONObject("response_status").getInt("status_code"));
		// The same query string sent as a POST with no body is accepted and lists the seeded
		// roles.
		HttpRequest post = HttpRequest.newBuilder(URI.create(base + "/OrgRoles.do?action=get_roles_all&input_json=%7B%7D"))
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("administrator:administrator".getBytes(StandardCharsets.UTF_8)))
				.POST(HttpRequest.BodyPublishers.noBody()).build();
		String roles = HttpClient.newHttpClient().send(post, HttpResponse.BodyHandlers.ofString()).body();
		assertTrue(roles.contains("Department Head"), roles);
	}

	/**
	 * Posts action and the URL-encoded input_json as a form body. action itself is not encoded, so
	 * a value such as "get_all_roles_userid&userId=5" also sends userId as a separate field.
	 */
	static String orgRoles(String action, String inputJson) throws Exception {
		return send("POST", "/OrgRoles.do", "action=" + action + "&input_json=" + URLEncoder.encode(inputJson, StandardCharsets.UTF_8)).body();
	}

	/**
	 * Relies on the administrator holding SDOrgAdmin: the organization-details case restores it in
	 * its finally block.
	 */
	@Test
	void organisationRolesAreAddedWithTheirDefinitionAndANameOnlyOnce() throws Exception {
		// the seeded administrator holds the organization administrator's role
		addOrganisationRoles();
	}

	/**
	 * The symbol is derived from the name. For example, "Site Fire Warden" becomes
	 * "$SITE_FIRE_WARDEN$": upper case, spaces turned into underscores, wrapped in dollar signs.
	 */
	static void addOrganisationRoles() throws Exception {
		JSONObject added = new JSONObject(orgRoles("add_role", "{\"orgroles\":[{\"orgrole_type\":\"SITE\",\"role_details\":[{\"name\":\"Site Keyholder\"},{\"name\":\"Site Fire Warden\"}]}]}"));
		String roles = added.getJSONArray("orgroles").getJSONObject(0).getJSONArray("role_details").toString();
		assertTrue(roles.contains("\"name\":\"Site Keyholder\"") && roles.contains("\"symbol\":\"$SITE_FIRE_WARDEN$\""), added.toString());
		assertTrue(orgRoles("get_roles_all", "{}").contains("Site Fire Warden"));
		// the same name, spaces aside, is refused
		JSONObject again = new JSONObject(orgRoles("add_role", "{\"orgroles\":[{\"orgrole_type\":\"SITE\",\"role_details\":[{\"name\":\" Site  Keyholder\"}]}]}"));
		assertEquals(400, again.getJSONObject("response_status").getInt("status_code"), again.toString());
		// The count of one shows the refused add wrote no second row.
		assertEquals("1", value("SELECT COUNT(*) FROM RoleDefinition WHERE ROLENAME = ?", "Site Keyholder"));
	}

	/** add_association keeps a department's role and an organisation's role through the v3 department_ and organization_role_association. */
	@Test
	void departmentAndOrganisationRolesAreGivenToAUserAndReadBack() throws Exception {
		// CreateDept is needed for the department add that follows.
		technicianWithRole("CreateDept");
		// location=1 places the department in site 1, which is why it is looked up below with
		// SITEID 1.
		send("POST", "/DepartmentDef.do", "mode=add&ciTypeId=" + value("SELECT TYPEID FROM CIType WHERE TYPENAME = ?", "Department") + "&ciName=Quarry&location=1");
		String dept = value("SELECT DEPTID FROM DepartmentDefinition WHERE DEPTNAME = ? AND SITEID = ?", "Quarry", 1L);
		String user = new JSONObject(send("POST", "/api/v3/users", inputData("{\"user\":{\"name\":\"Quinn Stone\",\"email_id\":\"quinn@example.com\"}}")).body()).getJSONObject("user").getString("id");
		// given[0] holds the department association and given[1] the organisation one. The
		// department association is kept so it can be sent again in the conflict check.
		String[] given = new String[2];
		// Each triple is the role type, the role name and the value placed in the user's
		// config_details; for the department role that value is the new department's id.
		for (String[] role : new String[][] {{"DEPARTMENT", "Quarry Foreman", dept}, {"ORG", "Chief Quarrier", "0"}}) {
			String id = new JSONObject(orgRoles("add_role", "{\"orgroles\":[{\"orgrole_type\":\"" + role[0] + "\",\"role_details\":[{\"name\":\"" + role[1] + "\"}]}]}"))
					.getJSONArray("orgroles").getJSONObject(0).getJSONArray("role_details").getJSONObject(0).get("id").toString();
			given[role[0].equals("ORG") ? 1 : 0] = "{\"orgroles\":[{\"role_id\":" + id + ",\"user_details\":[{\"id\":" + user + ",\"config_details\":[" + role[2] + "]}]}]}";
			JSONObject added = new JSONObject(orgRoles("add_association", given[role[0].equals("ORG") ? 1 : 0]));
			// 2000 is the success code carried in the JSON body's response_status.
			assertEquals(2000, added.getJSONObject("response_status").getInt("status_code"), added.toString());
		}
		// userId travels as an extra form field appended after the action (see orgRoles).
		String held = orgRoles("get_all_roles_userid&userId=" + user, "{}");
		assertTrue(held.contains("\"role_name\":\"Chief Quarrier\"") && held.contains("\"orgrole_type\":\"ORG\""), held);
		assertTrue(held.contains("\"role_name\":\"Quarry Foreman\"") && held.contains("\"name\":\"Quarry\",\"associated_site\""), held);
		// The department's holders, read from the department's side rather than the user's.
		String holders = orgRoles("get_roles_entity&eType=DEPARTMENT&eId=" + dept, "{}");
		assertTrue(holders.contains("\"role_name\":\"Quarry Foreman\"") && holders.contains("\"id\":\"" + user + "\""), holders);
		// the same holder again is refused, and the administrator given before him in that call is taken back
		String admin = value("SELECT USER_ID FROM AaaLogin WHERE NAME = ?", "administrator");
		// The replace puts an administrator entry before the existing one.
		// "…\"user_details\":[{\"id\":U…" becomes
		// "…[{\"id\":A,\"config_details\":[D]},{\"id\":U…". The "[{\"id\"" text appears only once
		// in given[0], since the outer entry starts with role_id.
		JSONObject again = new JSONObject(orgRoles("add_association", given[0].replace("[{\"id\"", "[{\"id\":" + admin + ",\"config_details\":[" + dept + "]},{\"id\"")));
		assertEquals("sdp.admin.orgrole.messages.failure.conflictingassociation", again.getJSONObject("response_status").getString("message"), again.toString());
		// The holders must equal the earlier answer exactly, so the administrator accepted earlier
		// in the refused call must not remain.
		assertEquals(holders, orgRoles("get_roles_entity&eType=DEPARTMENT&eId=" + dept, "{}"));
	}

	/** DepartmentDef.do's add gives the department's holders (its role_associations); its edit page and v3 (org_roles) read them, and its delete takes them. */
	@Test
	void aDepartmentsPageGivesTheHoldersOfItsRolesAndItsDeleteTakesThem() throws Exception {
		// One role each for the add, the edit page and the delete done below.
		for (String role : new String[] {"CreateDept", "ModifyDept", "DeleteDept"}) {
			technicianWithRole(role);
		}
		String role = new JSONObject(orgRoles("add_role", "{\"orgroles\":[{\"orgrole_type\":\"DEPARTMENT\",\"role_details\":[{\"name\":\"Kiln Keeper\"}]}]}"))
				.getJSONArray("orgroles").getJSONObject(0).getJSONArray("role_details").getJSONObject(0).get("id").toString();
		String user = new JSONObject(send("POST", "/api/v3/users", inputData("{\"user\":{\"name\":\"Kit Kiln\"}}")).body()).getJSONObject("user").getString("id");
		// The fragment is used both to build the request and to search the answers, so it must
		// match how the answers serialise a holder, character for character.
		String holder = "\"org_role\":{\"id\":\"" + role + "\"},\"user\":{\"id\":\"" + user + "\"}";
		send("POST", "/DepartmentDef.do", "mode=add&ciTypeId=" + value("SELECT TYPEID FROM CIType WHERE TYPENAME = ?", "Department") + "&ciName=Kilns&location=1&roleDetails="
				+ URLEncoder.encode("{\"orgroles\":[{\"role_details\":[{" + holder + "}]}]}", StandardCharsets.UTF_8));
		String dept = value("SELECT DEPTID FROM DepartmentDefinition WHERE DEPTNAME = ? AND SITEID = ?", "Kilns", 1L);
		String details = send("GET", "/api/v3/departments/" + dept, "").body();
		assertTrue(details.contains("\"org_roles\":[{\"id\"") && details.contains(holder), details);
		String page = send("GET", "/DepartmentDef.do?mode=edit&deptID=" + dept, "").body();
		assertTrue(page.contains("<dt>roleDetails</dt><dd>[{") && page.contains(holder), page);
		// The delete takes the department's CIID from PortalDepartments as its deptID, not the
		// DEPTID.
		send("POST", "/DepartmentDef.do", "mode=delete&deptID=" + value("SELECT CIID FROM PortalDepartments WHERE DEPTID = ?", Long.valueOf(dept)));
		assertEquals("0", value("SELECT COUNT(*) FROM DepartmentDefinition WHERE DEPTID = ?", Long.valueOf(dept)));
		// Deleting the department must also remove its role holders' mapping rows.
		assertEquals("0", value("SELECT COUNT(*) FROM DeptRoleToUserMapping WHERE DEPTID = ?", Long.valueOf(dept)));
	}

	/** The answer to a request with that method and form body, as the administrator. */
	static HttpResponse<String> send(String method, String path, String form) throws Exception {
		HttpRequest request = HttpRequest.newBuilder(URI.create(base + path))
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("administrator:administrator".getBytes(StandardCharsets.UTF_8)))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.method(method, HttpRequest.BodyPublishers.ofString(form)).build();
		return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * v3 endpoints take their JSON in a single URL-encoded input_data field.
	 */
	static String inputData(String json) {
		return "input_data=" + URLEncoder.encode(json, StandardCharsets.UTF_8);
	}

	/** The login mail, once its shipped template is turned on over the API, reaches a user added with a login, and no user added without one. */
	@Test
	void aNewUserIsMailedHisLoginOnlyWhenHeHasOne() throws Exception {
		// A listening socket on a free port serves as the outgoing mail server; the text it
		// receives is awaited below.
		ServerSocket smtp = new ServerSocket(0);
		CompletableFuture<String> mail = SetupTasksTest.receiveOneMail(smtp);
		// The outgoing mail settings point plain SMTP, without TLS, at that socket's port.
		assertTrue(send("POST", "/EMailDef.do", "mode=add&addEmailSetting=Save&mailType=outgoing&outgoingMailOption=javamail&incAuthType=basic&outAuthType=basic"
				+ "&outgoingHost=localhost&outgoingEmailType=smtp&outgoingPort=" + smtp.getLocalPort() + "&outgoingTlsEnabled=false&fromEmail=help%40example.com")
				.body().contains("<dt>operation_success</dt>"));
		// The shipped login-information template is found by its type, and the first match's id
		// forms its v3 path.
		String listed = get("/api/v3/notification_templates?" + inputData("{\"list_info\":{\"search_criteria\":{\"field\":\"type\",\"condition\":\"is\","
				+ "\"value\":\"EMail_Requester_On_Login_Info\"}}}"), true).body();
		String template = "/api/v3/notification_templates/" + new JSONObject(listed).getJSONArray("notification_templates").getJSONObject(0).getString("id");
		assertTrue(send("PUT", template, inputData("{\"notification_template\":{\"is_enabled\":true}}")).body().contains("\"is_enabled\":true"));
		// The finally block turns the template off again, so cases that run later add users with
		// it disabled.
		try {
			// The user without a login is added first and the one with a login second.
			for (String user : new String[] {"{\"name\":\"Nola Nologin\",\"email_id\":\"nola@example.com\"}",
					"{\"name\":\"Liam Login\",\"email_id\":\"liam@example.com\",\"login_name\":\"liam\",\"password\":\"" + TestServer.webClientPassword("Liam2026pass") + "\"}"}) {
				String added = send("POST", "/api/v3/users", inputData("{\"user\":" + user + "}")).body();
				assertTrue(added.contains("\"status\":\"success\""), added);
			}
			// the sink takes one mail: had the user without a login been mailed, his would be the one
			String received = mail.get(10, TimeUnit.SECONDS);
			assertTrue(received.contains("RCPT TO:<liam@example.com>") && received.contains("your login name is liam and your password Liam2026pass"), received);
		} finally {
			send("PUT", template, inputData("{\"notification_template\":{\"is_enabled\":false}}"));
		}
	}

	@Test
	void snmpManufacturersAreAddedAndListedThroughTheOlderApi() throws Exception {
		// The older sdpapi v2 endpoint takes the same input_data form as v3.
		HttpResponse<String> added = send("POST", "/sdpapi/v2/networkdevicemanufacturer", inputData("{\"networkdevicemanufacturer\":{\"name\":\"Acme Networks\"}}"));
		assertEquals(200, added.statusCode(), added.body());
		long id = new JSONObject(added.body()).getJSONObject("networkdevicemanufacturer").getLong("id");
		String listed = send("GET", "/sdpapi/v2/networkdevicemanufacturer", "").body();
		assertTrue(listed.contains("Acme Networks"), listed);
		// the same name again is refused
		assertEquals(400, send("POST", "/sdpapi/v2/networkdevicemanufacturer", inputData("{\"networkdevicemanufacturer\":{\"name\":\"Acme Networks\"}}")).statusCode());
		// The id returned by the add is the VENDORID of the stored row.
		assertEquals("Acme Networks", value("SELECT VENDOR FROM NetworkDevicesVendor WHERE VENDORID = ?", id));
	}

	@Test
	void theInventoryOIDsFallBackToTheRootInventoryType() throws Exception {
		HttpResponse<String> listed = send("GET", "/sdpapi/v2/snmpinventorytype", "");
		assertEquals(200, listed.statusCode(), listed.body());
		JSONObject answer = new JSONObject(listed.body());
		// In this endpoint response_status is an array, so its first element is read.
		assertEquals("success", answer.getJSONArray("response_status").getJSONObject(0).getString("status"), listed.body());
		assertTrue(answer.has("snmpinventoryoids"), listed.body());
	}

	@Test
	void theMibBrowserReadsAnUploadedMibsTree() throws Exception {
		// MIBs are read from snmp/mibs under the servicedesk.home system property, or under the
		// working directory when it is unset.
		Path mibs = Paths.get(System.getProperty("servicedesk.home", "."), "snmp", "mibs");
		Files.createDirectories(mibs);
		Path mib = mibs.resolve("SETUPF-TEST-MIB");
		// enterprises is 1.3.6.1.4.1, so "{ enterprises 99990 }" is .1.3.6.1.4.1.99990 and its
		// child 1 is .1.3.6.1.4.1.99990.1, the OID checked below. The "--" inside the quoted
		// description must stay part of the text.
		Files.writeString(mib, "SETUPF-TEST-MIB DEFINITIONS ::= BEGIN\nIMPORTS OBJECT-TYPE, enterprises FROM SNMPv2-SMI;\n"
				+ "setupf OBJECT IDENTIFIER ::= { enterprises 99990 }\n"
				+ "setupfName OBJECT-TYPE SYNTAX DisplayString (SIZE (0..64)) MAX-ACCESS read-write STATUS current\n"
				+ "  DESCRIPTION \"The name -- of the box.\" ::= { setupf 1 }\nEND\n");
		try {
			// The uploaded file must first appear in the MIB list before its tree is read through
			// the API.
			assertTrue(get("/SNMPConfiguration.do?method=getMibList", true).body().contains("SETUPF-TEST-MIB"));
			HttpResponse<String> read = send("GET", "/sdpapi/v2/mibbrowser?" + inputData("{\"mibbrowser\":{\"mib_name\":\"SETUPF-TEST-MIB\"}}"), "");
			JSONObject root = new JSONObject(read.body()).getJSONObject("mibbrowser").getJSONArray("mib").getJSONObject(0);
			assertEquals("setupf", root.getString("text"));
			JSONObject name = root.getJSONArray("children").getJSONObject(0);
			assertEquals("setupfName", name.getString("text"));
			assertEquals(".1.3.6.1.4.1.99990.1", name.getString("Number OID"));
			assertEquals("DisplayString", name.getString("synatx"));
			assertEquals("The name -- of the box.", name.getString("Description"));
			assertEquals("LEAF", name.getString("nodeType"));
		} finally {
			// The file is removed even on failure, so no later run finds it in the shared folder.
			Files.delete(mib);
		}
	}

	/** Gives the administrator the role and makes him a technician (as the schema seeds him, where a case took the role away). */
	static void technicianWithRole(String role) throws Exception {
		value("INSERT INTO AaaRole (NAME) SELECT ? WHERE NOT EXISTS (SELECT 1 FROM AaaRole WHERE NAME = ?)", role, role);
		value("INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) SELECT a.ACCOUNT_ID, r.ROLE_ID FROM AaaAccount a, AaaLogin l, AaaRole r WHERE a.LOGIN_ID = l.LOGIN_ID AND l.NAME = ? AND r.NAME = ?"
				+ " AND NOT EXISTS (SELECT 1 FROM AaaAuthorizedRole x WHERE x.ACCOUNT_ID = a.ACCOUNT_ID AND x.ROLE_ID = r.ROLE_ID)", "administrator", role);
		value("INSERT INTO SDUser (USERID) SELECT USER_ID FROM AaaLogin WHERE NAME = ? AND USER_ID NOT IN (SELECT USERID FROM SDUser)", "administrator");
		value("INSERT INTO PortalTechnicians (USERID) SELECT USER_ID FROM AaaLogin WHERE NAME = ? AND USER_ID NOT IN (SELECT USERID FROM PortalTechnicians)", "administrator");
	}

	@Test
	void theServicePageOffersTheItServiceTypesFields() throws Exception {
		String page = get("/ServiceDef.do", true).body();
		// The type id is read from InternalCIType, not CIType.
		assertTrue(page.contains("<dt>ciTypeId</dt><dd>" + value("SELECT TYPEID FROM InternalCIType WHERE TYPENAME = ?", "IT Service") + "</dd>"), page);
		assertTrue(page.contains("ciName, ciSite, ciDescription"), page);
	}

	@Test
	void theTechniciansPageListsThemForThoseWhoMayViewAndAddThem() throws Exception {
		// without ViewTechnician the page is refused
		value("DELETE FROM AaaAuthorizedRole WHERE ROLE_ID IN (SELECT ROLE_ID FROM AaaRole WHERE NAME = ?)", "ViewTechnician");
		// Here the refusal surfaces as HTTP 500, not as a 401 or a page.
		assertEquals(500, get("/TechnicianDef.do", true).statusCode());
		technicianWithRole("ViewTechnician");
		technicianWithRole("CreateTechnician");
		String page = get("/TechnicianDef.do", true).body();
		assertTrue(page.contains("<dt>viewName</dt><dd>TechnicianListView</dd>"), page);
		// The sites are rendered as a map of id to name, with site 1 as Base Site.
		assertTrue(page.contains("{1=Base Site}"), page);
		// the seeded administrator's details open with his user CI's type
		String admin = value("SELECT USER_ID FROM AaaLogin WHERE NAME = ?", "administrator");
		String user = value("SELECT TYPEID FROM CIType WHERE TYPENAME = ?", "User");
		assertTrue(get("/TechnicianDef.do?id=" + admin, true).body().contains("<dt>ciTypeId</dt><dd>" + user + "</dd>"));
		// the add makes the technician, his CI in the help desk and the purchase approver that the form asks for; it answers
		// its failure message as it reads the login he was given none of (a login meets the licence's technician count)
		String added = send("POST", "/TechnicianDef.do", "addButton=Save&ciTypeId=" + user + "&ciName=Vera+Tech&fullName=Vera+Tech&canApprovePO=true&approveLimit=UNLIMITED").body();
		assertTrue(added.contains("<dt>operation_failed</dt><dd>The technician could not be added.</dd>"), added);
		assertTrue(get("/TechnicianListView.cc", true).body().contains("<td>Vera Tech</td>"));
		// His USERID is found through his PortalTechnicians row, its PortalUsers row and his CI,
		// by name, type and help desk 1.
		String vera = value("SELECT p.USERID FROM PortalTechnicians t JOIN PortalUsers p ON p.ID = t.ID JOIN CI c ON c.CIID = p.CIID"
				+ " WHERE c.CINAME = ? AND c.CITYPEID = ? AND p.HELPDESKID = ?", "Vera Tech", Long.valueOf(user), 1L);
		// a backup approver takes over from him
		long day = 86400000L, now = System.currentTimeMillis();
		String backup = send("POST", "/api/v3/backup_approvers", "input_data=" + URLEncoder.encode("{\"backup_approver\":{\"user\":{\"id\":\"" + vera
				+ "\"},\"backup_approver\":{\"id\":\"" + admin + "\"},\"from\":{\"value\":\"" + (now + day) + "\"},\"to\":{\"value\":\"" + (now + 3 * day) + "\"}}}", StandardCharsets.UTF_8)).body();
		assertTrue(backup.contains("\"status_code\":2000"), backup);
	}

	@Test
	void aTechniciansEditPageOpensWithHisCIsAttributes() throws Exception {
		technicianWithRole("ViewTechnician");
		technicianWithRole("CreateTechnician");
		String user = value("SELECT TYPEID FROM CIType WHERE TYPENAME = ?", "User");
		// employeeID and ciDescription are sent so the edit page can show them among his CI's
		// attributes.
		send("POST", "/TechnicianDef.do", "addButton=Save&ciTypeId=" + user + "&ciName=Ida+Tech&fullName=Ida+Tech&employeeID=E-77&ciDescription=Night+shift");
		String ida = value("SELECT p.USERID FROM PortalUsers p JOIN CI c ON c.CIID = p.CIID WHERE c.CINAME = ?", "Ida Tech");
		// his CI is read through his PortalUsers row, found by the USERID it is joined to SDUser on
		String page = get("/TechnicianDef.do?mode=edit&id=" + ida, true).body();
		// The attributes are rendered as a list in form order: name, employee id, description.
		assertTrue(page.contains("[Ida Tech, E-77, Night shift]"), page);
		assertFalse(page.contains("operation_failed"), page);
	}

	@Test
	void aTechniciansLoginIsRefusedByTheLicencesTechnicianCount() throws Exception {
		// with no licence data the licence allows no technician: a login asked for is refused with the licence's message
		String login = send("POST", "/TechnicianDef.do", "provideLogin=true&userName=lena&password=Lena2026pass").body();
		assertTrue(login.contains("<dt>operation_failed</dt><dd>The licence allows 0 technicians.</dd>"), login);
		// an add with a login goes on without it, and answers its failure message as it reads his login
		String added = send("POST", "/TechnicianDef.do", "addButton=Save&fullName=Lena+Tech&provideLogin=true&userName=lena&password=Lena2026pass").body();
		// The add still reports a failure, and no AaaLogin row named lena is created.
		assertTrue(added.contains("<dt>operation_failed</dt><dd>The technician could not be added.</dd>"), added);
		assertEquals(null, value("SELECT LOGIN_ID FROM AaaLogin WHERE NAME = ?", "lena"));
	}

	@Test
	void anOrganisationRolesImportWithoutItsWorkbookReturnsToTheUpload() throws Exception {
		// An empty POST to step 2 carries no workbook, so the import forwards back to step1 with a
		// failure.
		HttpResponse<String> answer = send("POST", "/ImportRole.do?operation=step2", "");
		assertTrue(answer.body().contains("<dt>forward</dt><dd>step1</dd>"), answer.body());
		assertTrue(answer.body().contains("<dt>operation_failed_simple</dt>"), answer.body());
	}

	/** Uploads a workbook of the rows (the first its headers) to the roles import's step 2; its answer. */
	static String uploadRoles(String[]... rows) throws Exception {
		ByteArrayOutputStream xls = new ByteArrayOutputStream();
		WritableWorkbook workbook = Workbook.createWorkbook(xls);
		WritableSheet sheet = workbook.createSheet("Roles", 0);
		for (int row = 0; row < rows.length; row++) {
			for (int column = 0; column < rows[row].length; column++) {
				sheet.addCell(new Label(column, row, rows[row][column]));
			}
		}
		workbook.write();
		workbook.close();
		// nanoTime gives a boundary that the workbook bytes are unlikely to contain.
		String boundary = "----roles" + System.nanoTime();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// A single part named theFile, closed by "--boundary--" after the file's bytes.
		body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"theFile\"; filename=\"roles.xls\"\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		body.write(xls.toByteArray());
		body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		HttpRequest request = HttpRequest.newBuilder(URI.create(base + "/ImportRole.do?operation=step2"))
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("administrator:administrator".getBytes(StandardCharsets.UTF_8)))
				.header("Content-Type", "multipart/form-data; boundary=" + boundary).POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build();
		return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
	}

	@Test
	void anOrganisationRolesImportReadsTheHeadersOfItsUploadedWorkbook() throws Exception {
		try {
			String page = uploadRoles(new String[] {"Role", "User"}, new String[] {"Head of IT", "administrator"});
			assertTrue(page.contains("<dt>forward</dt><dd>step2</dd>"), page);
			assertTrue(page.contains("<dt>headers</dt><dd>[Role, User]</dd>"), page);
		} finally {
			// Clears the Attachments folder in the working directory after the upload, so uploads
			// do not pile up between runs.
			FileUtils.deleteDirectory(new File("Attachments"));
		}
	}

	@Test
	void anOrganisationRolesImportAssociatesEachRowsUserInStep3() throws Exception {
		// The region is added with no role holders.
		String roles = URLEncoder.encode("{\"orgroles\":[{\"role_details\":[]}]}", StandardCharsets.UTF_8);
		send("POST", "/LocationDef.do", "mode=add&name=APAC&roleDetails=" + roles);
		send("POST", "/OrgRoles.do", "action=add_role&input_json=" + URLEncoder.encode(
				"{\"orgroles\":[{\"orgrole_type\":\"REGION\",\"role_details\":[{\"name\":\"Regional Buyer\"}]}]}", StandardCharsets.UTF_8));
		send("POST", "/api/v3/users", "input_data=" + URLEncoder.encode("{\"user\":{\"name\":\"Ravi Buyer\",\"first_name\":\"Ravi\",\"email_id\":\"ravi@example.com\"}}", StandardCharsets.UTF_8));
		String page;
		try {
			// Step 2 stores the upload. Step 3 is a separate request with no session cookie, so it
			// works from what step 2 left on the server, and it names the header columns for role,
			// mail and region.
			uploadRoles(new String[] {"Role", "Mail", "Region"}, new String[] {"Regional Buyer", "ravi@example.com", "APAC"});
			page = send("POST", "/ImportRole.do", "operation=step3&sheetcount=-1&name=Role&mail=Mail&value=Region").body();
		} finally {
			FileUtils.deleteDirectory(new File("Attachments"));
		}
		// the row's user holds the region's role, through the v3 region_role_association
		assertEquals("1", value("SELECT COUNT(*) FROM RegionRoleToUserMapping m JOIN RegionDefinition r ON r.REGIONID = m.REGIONID"
				+ " JOIN RoleDefinition d ON d.ROLEID = m.ORGROLEID JOIN AaaUserContactInfo u ON u.USER_ID = m.USERID JOIN AaaContactInfo c ON c.CONTACTINFO_ID = u.CONTACTINFO_ID"
				+ " WHERE r.REGIONNAME = ? AND d.ROLENAME = ? AND c.EMAILID = ?", "APAC", "Regional Buyer", "ravi@example.com"), page);
	}

	@Test
	void theDepartmentPageOffersTheDepartmentTypesFields() throws Exception {
		String page = get("/DepartmentDef.do", true).body();
		// The type id comes from InternalCIType, and the form's fields are listed as name,
		// location and description.
		assertTrue(page.contains("<dt>ciTypeId</dt><dd>" + value("SELECT TYPEID FROM InternalCIType WHERE TYPENAME = ?", "Department") + "</dd>"), page);
		assertTrue(page.contains("ciName, location, ciDescription"), page);
	}

	@Test
	void aDepartmentIsAddedWithItsCIInItsSite() throws Exception {
		// CreateDept is required for the add.
		technicianWithRole("CreateDept");
		String type = value("SELECT TYPEID FROM CIType WHERE TYPENAME = ?", "Department");
		String page = send("POST", "/DepartmentDef.do", "mode=add&ciTypeId=" + type + "&ciName=Logistics+Hub&location=1").body();
		assertTrue(page.contains("<dt>operation_success</dt>"), page);
		String dept = value("SELECT DEPTID FROM DepartmentDefinition WHERE DEPTNAME = ? AND SITEID = ?", "Logistics Hub", 1L);
		// The department's CI is matched by name, the Department type and site 1.
		String ci = value("SELECT CIID FROM CI WHERE CINAME = ? AND CITYPEID = ? AND SITEID = ?", "Logistics Hub", Long.valueOf(type), 1L);
		assertEquals(ci, value("SELECT CIID FROM DepartmentCI WHERE CIID = ?", Long.valueOf(ci)));
		// PortalDepartments links the new DEPTID to that same CI.
		assertEquals(ci, value("SELECT CIID FROM PortalDepartments WHERE DEPTID = ?", Long.valueOf(dept)));
	}
}
