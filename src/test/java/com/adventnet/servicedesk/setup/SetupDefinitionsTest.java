/*
 * Exercises the admin setup pages and the v3 API of an embedded Tomcat started by SDServer, over
 * real HTTP, and checks their effects by reading and writing an in-memory H2 database directly.
 * The class shares static state: start() opens one database and one server for all tests, and
 * fills tomcat and base, which every HTTP helper needs. The tests run against the same data, so
 * each creates records under its own names, and role grants are set explicitly where a test
 * depends on them. get(), post() and api() send Basic authentication, while value() runs SQL on a
 * fresh connection. api() and the tests that add rows call keysPast() so that later direct inserts
 * get keys beyond those the server assigned.
 */
package com.adventnet.servicedesk.setup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.server.SDServer;
import com.adventnet.servicedesk.server.TestDatabase;
import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;

import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;

import org.apache.catalina.startup.Tomcat;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/** The admin home and the setup definition pages (struts-config.xml) over HTTP on SDServer.start, as the signed-in administrator. */
@Tag("own-database")
class SetupDefinitionsTest {

	/**
	 * Set once by start() and used only by stop(); it holds the server that every test talks to.
	 */
	static Tomcat tomcat;
	static String base;

	/**
	 * Runs once before the first test. The database and server it creates live until stop(), so
	 * state written by one test is visible to the next.
	 */
	@BeforeAll
	static void start() throws Exception {
		// PostgreSQL mode with case kept and identifiers matched ignoring case lets the mixed-case
		// table names in the tests' SQL resolve. DB_CLOSE_DELAY=-1 keeps the in-memory database
		// alive after its last connection closes, which matters because value() opens and closes a
		// connection for every statement. This runs before the server starts.
		TestDatabase.use("jdbc:h2:mem:setupdefinitions;MODE=PostgreSQL;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;DB_CLOSE_DELAY=-1");
		// Port 0 asks the operating system for any free port, so parallel builds don't clash. The
		// port actually bound is read back on the next line.
		tomcat = SDServer.start(0);
		// The connector reports the port the socket was really bound to, not the 0 that was asked
		// for.
		base = "http://localhost:" + tomcat.getConnector().getLocalPort();
	}

	/**
	 * Runs once after the last test, whatever the tests' results.
	 */
	@AfterAll
	static void stop() throws Exception {
		// Tomcat's lifecycle needs stop() before destroy(). Together they free the port and the
		// server's threads before the JVM moves on to other test classes.
		tomcat.stop();
		tomcat.destroy();
	}

	/**
	 * Sends a GET as the administrator with a fresh HttpClient each time. Because HttpClient does
	 * not follow redirects by default, a 302 comes back as-is, which the tests that expect
	 * redirects rely on.
	 */
	static HttpResponse<String> get(String path) throws Exception {
		HttpRequest request = HttpRequest.newBuilder(URI.create(base + path))
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("administrator:administrator".getBytes(StandardCharsets.UTF_8))).build();
		// The body is decoded as a string, so callers can search it for the <dt>/<dd> or JSON
		// fragments the pages render.
		return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
	}

	/** Gives the administrator the role, or takes it back. */
	static void grant(String role, boolean holds) throws Exception {
		// Creates the role if no row of that name exists yet, so the later steps always find a
		// ROLE_ID. Calling it again for the same role adds nothing.
		value("INSERT INTO AaaRole (NAME) SELECT ? WHERE NOT EXISTS (SELECT 1 FROM AaaRole WHERE NAME = ?)", role, role);
		// Takes the role from every account, not only from the administrator. grant(role, false)
		// therefore leaves no holder at all, and grant(role, true) leaves the administrator as the
		// only one.
		value("DELETE FROM AaaAuthorizedRole WHERE ROLE_ID IN (SELECT ROLE_ID FROM AaaRole WHERE NAME = ?)", role);
		// Only when the role is asked for is the administrator's row added back. Passing false
		// ends with the deletion above.
		if (holds) {
			// Finds the administrator's account through AaaLogin and pairs it with the role. The
			// NOT EXISTS guard keeps a second identical account–role row out, so calling
			// grant(role, true) twice still leaves one row.
			value("INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) SELECT a.ACCOUNT_ID, r.ROLE_ID FROM AaaAccount a, AaaLogin l, AaaRole r"
					+ " WHERE a.LOGIN_ID = l.LOGIN_ID AND l.NAME = ? AND r.NAME = ? AND NOT EXISTS (SELECT 1 FROM AaaAuthorizedRole x WHERE x.ACCOUNT_ID = a.ACCOUNT_ID AND x.ROLE_ID = r.ROLE_ID)", "administrator", role);
		}
	}

	/**
	 * The admin home itself and its JSON settings list are two separate requests to the same
	 * action.
	 */
	@Test
	void adminHomeOpensTheAdminTabAndListsTheSettingsTheUserMayConfigure() throws Exception {
		// The page renders its request attributes as a definition list, so the presence of a
		// "tabName" term shows the admin tab was chosen.
		assertTrue(get("/AdminHome.do").body().contains("<dt>tabName</dt>"));
		// method=adminSettings answers JSON rather than a page. The admin_settings array is
		// searched as text for the site setup link that the user may open.
		JSONObject settings = new JSONObject(get("/AdminHome.do?method=adminSettings").body());
		assertTrue(settings.getJSONArray("admin_settings").toString().contains("/SetUpWizard.do?forwardTo=site"), settings.toString());
	}

	@Test
	void regionsAreForTheOrganizationAdministratorOnly() throws Exception {
		// The role is removed first because an earlier test may have left it granted. Without
		// this, the "not authorized" check would depend on which tests ran before.
		grant("SDOrgAdmin", false);
		assertTrue(get("/LocationDef.do").body().contains("not authorized"));
		// With the role back, the same URL must render the region list view.
		grant("SDOrgAdmin", true);
		String page = get("/LocationDef.do").body();
		assertTrue(page.contains("<dt>viewName</dt><dd>RegionListView</dd>"), page);
	}

	@Test
	void aRegionIsAddedWithItsDescriptionAndSavedWithTheHoldersOfItsRoles() throws Exception {
		grant("SDOrgAdmin", true);
		// An org-roles structure with one entry and no role holders, URL-encoded because it
		// travels inside a form body. The add and the later update both send it, so the region
		// ends with no holders.
		String roles = URLEncoder.encode("{\"orgroles\":[{\"role_details\":[]}]}", StandardCharsets.UTF_8);
		// The form's '+' signs decode to spaces, so the stored description is "Offices of the
		// north".
		String page = post("/LocationDef.do", "mode=add&name=Nordics&description=Offices+of+the+north&roleDetails=" + roles).body();
		assertTrue(page.contains("<dt>operation_success</dt>") && !page.contains("<dt>operation_failed</dt>"), page);
		// Reading the column directly shows the description was saved, not only echoed back on the
		// page.
		assertEquals("Offices of the north", value("SELECT REGIONDESC FROM RegionDefinition WHERE REGIONNAME = ?", "Nordics"));
		// a region's role given to a user through the v3 region_role_association is listed on the region's edit
		String region = value("SELECT REGIONID FROM RegionDefinition WHERE REGIONNAME = ?", "Nordics");
		// Creates an organization role of type REGION named "Region Lead" through the roles page,
		// so that a region can hand it to a user.
		post("/OrgRoles.do", "action=add_role&input_json=" + URLEncoder.encode(
				"{\"orgroles\":[{\"orgrole_type\":\"REGION\",\"role_details\":[{\"name\":\"Region Lead\"}]}]}", StandardCharsets.UTF_8));
		String role = value("SELECT ROLEID FROM RoleDefinition WHERE ROLENAME = ?", "Region Lead");
		String admin = value("SELECT USER_ID FROM AaaLogin WHERE NAME = ?", "administrator");
		// Assigns the new role within the region to the administrator through the v3 association
		// endpoint. The JSON is assembled from the three ids read above.
		String added = api("POST", "/region_role_associations", "{\"region_role_association\":{\"region\":{\"id\":\"" + region + "\"},\"org_role\":{\"id\":\""
				+ role + "\"},\"user\":{\"id\":\"" + admin + "\"}}}").body();
		assertTrue(added.contains("\"region_role_association\""), added);
		// The user's own v3 record must list the role by name and numeric id. The id is unquoted
		// in the expected text because it is a JSON number there.
		String holder = api("GET", "/users/" + admin, null).body();
		assertTrue(holder.contains("{\"name\":\"Region Lead\",\"id\":" + role + "}"), holder);
		// The region's edit page carries the association with the role's id quoted as a string,
		// which differs from the user record's form.
		String edit = get("/LocationDef.do?mode=edit&id=" + region).body();
		assertTrue(edit.contains("\"org_role\":{\"id\":\"" + role + "\"}"), edit);
		// The update names no holders, the same empty structure as the add, and changes the
		// description to "North".
		String saved = post("/LocationDef.do", "mode=update&itemID=" + region + "&name=Nordics&description=North&roleDetails=" + roles).body();
		assertTrue(saved.contains("<dt>operation_success</dt>") && !saved.contains("<dt>operation_failed</dt>"), saved);
		// The id is bound as a Long because REGIONID is numeric while value() returned it as a
		// string.
		assertEquals("North", value("SELECT REGIONDESC FROM RegionDefinition WHERE REGIONID = ?", Long.valueOf(region)));
		// the save gives the region the holders that its page names (none): the one given over v3 is taken back
		assertEquals("0", value("SELECT COUNT(*) FROM RegionRoleToUserMapping WHERE REGIONID = ?", Long.valueOf(region)));
	}

	@Test
	void theActiveDirectoryPageIsForTheOrganizationAdministrator() throws Exception {
		grant("SDOrgAdmin", false);
		// Without the role the page redirects rather than rendering an error text. The client does
		// not follow the redirect, so the 302 is what is seen.
		assertEquals(302, get("/ActiveDirectory.do").statusCode());
		grant("SDOrgAdmin", true);
		// The page's settings appear as JSON fragments in the body, which is why the checks below
		// look for "key":value text.
		String page = get("/ActiveDirectory.do").body();
		// no domain is set up for signing in, and imported users get random passwords (no default one is set)
		assertTrue(page.contains("\"ADAuthEnabled\":false") && page.contains("\"isRandomPWD\":true"), page);
	}

	@Test
	void theRemoteControlAndProductTypeSettingsAreBehindTheAssetsLicence() throws Exception {
		assertTrue(get("/RCSettings.do").body().contains("not authorized"));
		assertTrue(get("/ProductTypeDef.do").body().contains("not authorized"));
	}

	@Test
	void theActiveDirectoryPageShowsTheSyncScheduleThatTheSettingsSave() throws Exception {
		// The role is kept on for the reads of the Active Directory page inside the loop.
		grant("SDOrgAdmin", true);
		// A start two days ahead (2 × 86,400,000 ms). It is formatted as an abbreviated month,
		// two-digit day, year, 12-hour time and AM/PM marker. Locale.US fixes the month names and
		// marker in English whatever the JVM's default locale.
		String start = new SimpleDateFormat("MMM dd, yyyy hh:mm a", Locale.US).format(new Date(System.currentTimeMillis() + 2 * 86400000L));
		// Saving twice, first with a period of 7 days and then 14, checks that the second save
		// replaces the first. The page must show the later value each time.
		for (String days : new String[]{"7", "14"}) {
			// the full sync's schedule with its period and the delta sync's, which its caller gives none; saved again, both are replaced
			String saved = post("/servlets/AJaxServlet?action=saveAD", "schedule=true&scheduleDays=" + days + "&scheduleDate=" + URLEncoder.encode(start, StandardCharsets.UTF_8)).body();
			assertTrue(saved.contains("\"status\":\"Success\""), saved);
			String page = get("/ActiveDirectory.do").body();
			assertTrue(page.contains("\"schedule\":true") && page.contains("\"scheduleDays\":\"" + days + "\""), page);
		}
		// the delta sync's task input, without a period
		assertEquals("1/0", value("SELECT COUNT(i.INSTANCE_ID) || '/' || COUNT(p.SCHEDULE_ID) FROM Schedule s JOIN Task_Input i ON i.SCHEDULE_ID = s.SCHEDULE_ID"
				+ " LEFT JOIN Periodic p ON p.SCHEDULE_ID = s.SCHEDULE_ID WHERE s.SCHEDULE_NAME = ?", "ADDeltaUserSyncSchedule"));
	}

	@Test
	void ldapSignInIsEnabledOnlyWithAnImportedServerAndDisabledAgain() throws Exception {
		grant("SDOrgAdmin", true);
		// LISTAGG with ORDER BY joins the names of all configured login modules in alphabetical
		// order. This gives one deterministic string to compare, whatever order the rows were
		// inserted in.
		String modules = "SELECT LISTAGG(m.NAME, ',') WITHIN GROUP (ORDER BY m.NAME) FROM SDPamConf c JOIN AaaPamModule m ON m.PAMMODULE_ID = c.PAMMODULE_ID";
		// No imported LDAP adapter exists yet, so enabling must fail and leave the module list as
		// it was.
		assertTrue(post("/ImportLdapUser.do?module=enableLdap", "").body().contains("enableldapfailure"));
		// An adapter row marked as imported is the precondition that lets the enable action
		// succeed.
		value("INSERT INTO LDAPAdapter (DOMAINNAME, ISIMPORTED) VALUES (?, TRUE)", "ldap.example");
		// The same enable request as before, now after the adapter exists. Its answer is not
		// checked; the module list below is.
		post("/ImportLdapUser.do?module=enableLdap", "");
		assertEquals("LDAPLoginModule,SDRelationalLoginModule", value(modules));
		// changes answer only a POST
		assertTrue(get("/ImportLdapUser.do?module=disableLdap").body().contains("<dt>failure</dt>"));
		// The disable action is repeated as a POST, which is the form it accepts. The module list
		// must then swap the LDAP module for the remember-me module.
		post("/ImportLdapUser.do?module=disableLdap", "");
		assertEquals("RememberMeLoginModule,SDRelationalLoginModule", value(modules));
	}

	@Test
	void vendorsAndProductsStayBehindTheAssetsModule() throws Exception {
		// no licence enables the Assets module, so even the administrator is refused
		assertTrue(get("/VendorDef.do").body().contains("not authorized"));
		assertTrue(get("/ProductDef.do").body().contains("not authorized"));
	}

	/**
	 * Sends the form text as given, so callers must URL-encode any value containing '&', '=', '+',
	 * '%' or non-ASCII characters. This is why the tests pass JSON through URLEncoder. Like get(),
	 * it does not follow redirects.
	 */
	static HttpResponse<String> post(String path, String form) throws Exception {
		HttpRequest request = HttpRequest.newBuilder(URI.create(base + path)).header("Content-Type", "application/x-www-form-urlencoded")
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("administrator:administrator".getBytes(StandardCharsets.UTF_8)))
				.POST(HttpRequest.BodyPublishers.ofString(form)).build();
		return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * Runs one SQL statement with positional parameters and returns a single string. For a query
	 * this is the first column of the first row, and null when there are no rows. For any other
	 * statement it is the first generated key, or null when none was produced, as for DELETE or
	 * ALTER. Extra rows and columns are ignored.
	 */
	static String value(String sql, Object... values) throws Exception {
		// Generated keys are requested for every statement, so INSERTs return their new identity.
		// A fresh connection per call means each statement commits on its own under JDBC's default
		// auto-commit.
		try (Connection c = RelationalAPI.getInstance().newConnection(); PreparedStatement ps = c.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
			// JDBC numbers parameters from 1, hence i + 1. setObject takes the SQL type from the
			// Java object, which is why numeric keys are passed as Long and not as the strings
			// value() returns.
			for (int i = 0; i < values.length; i++) {
				ps.setObject(i + 1, values[i]);
			}
			// execute() returns false when the statement produced an update count rather than a
			// result set. That is the case for INSERT, UPDATE, DELETE and ALTER.
			if (!ps.execute()) {
				// For an INSERT this yields the identity column's new value. For other updates the
				// key set is empty and the method returns null.
				try (ResultSet keys = ps.getGeneratedKeys()) {
					return keys.next() ? keys.getString(1) : null;
				}
			}
			// Only queries reach this point. A COUNT(*) always has one row, while a lookup by name
			// that matches nothing returns null.
			try (ResultSet rs = ps.getResultSet()) {
				return rs.next() ? rs.getString(1) : null;
			}
		}
	}

	@Test
	void aMergeOfRequestersIsKeptAndRunByTheUserMergeTask() throws Exception {
		grant("SDOrgAdmin", true);
		// The system property is set for the whole JVM and stays for every later test. The merge's
		// file output then goes to a fresh temporary directory.
		System.setProperty("servicedesk.home", Files.createTempDirectory("merge-home").toString());
		// The pre-check must answer JSON whose "result" is "success" before any merge is
		// submitted.
		assertEquals("success", new JSONObject(post("/UserMerge.do", "action=redirectCheck").body()).getString("result"));
		// Each INSERT returns the new USER_ID through the generated keys, so the kept and the
		// merged user are known by id.
		String kept = value("INSERT INTO AaaUser (FIRST_NAME) VALUES (?)", "Jane");
		String merged = value("INSERT INTO AaaUser (FIRST_NAME) VALUES (?)", "Jane D");
		// Both users get the rows a requester needs for the merge: an SDUser row, a CI of their
		// own, and a PortalUsers row tying them to help desk 1 and that CI.
		for (String user : new String[] {kept, merged}) {
			value("INSERT INTO SDUser (USERID) VALUES (?)", Long.valueOf(user));
			String ci = value("INSERT INTO CI (CINAME) VALUES (?)", "user " + user);
			value("INSERT INTO PortalUsers (USERID, HELPDESKID, CIID) VALUES (?, ?, ?)", Long.valueOf(user), 1L, Long.valueOf(ci));
		}
		// a request's history names the merged user as the one who acted
		String history = value("INSERT INTO WorkOrderHistory (WORKORDERID, OPERATIONOWNERID) VALUES (?, ?)", 1L, Long.valueOf(merged));
		// The parent is the user who stays and childids lists those merged into him. Here that is
		// one pair, so the success list later reads [[kept, merged]].
		String data = URLEncoder.encode("{\"parentid\":" + kept + ",\"childids\":[" + merged + "]}", StandardCharsets.UTF_8);
		// The submit only schedules the work. Its "success" says nothing yet about the merge
		// itself, which the polling loop below waits for.
		assertEquals("success", new JSONObject(post("/UserMerge.do?from=listView", "action=submitUserData&userData=" + data).body()).getString("result"));
		// the submit schedules UserMergeTask, which runs the merge, completes it, then links its CSVs to the log
		for (int i = 0; i < 300 && !("Completed".equals(value("SELECT STATUS FROM UserMergeDetails"))
				&& "2".equals(value("SELECT COUNT(*) FROM ErrorLogAttachments a JOIN UserMergeDetails d ON d.ERRORLOGID = a.ERRORLOGID"))); i++) {
			Thread.sleep(100);
		}
		// The stored merge data is JSON text. Filtering on Completed means the read fails with an
		// exception if the merge has not finished.
		JSONObject merge = new JSONObject(value("SELECT MERGEDATA FROM UserMergeDetails WHERE STATUS = ?", "Completed"));
		// the pair is merged: the merged user's rows now name the kept user, and the merged user is deleted through the v3 API
		// inside the merge's transaction (marked resigned), with the merge's success and failure CSVs on its SystemLog entry
		assertEquals("[[" + kept + "," + merged + "]]", merge.getJSONArray("success_users_list").toString());
		assertEquals("[]", merge.getJSONArray("failure_users_list").toString());
		// The history row added earlier now names the kept user, which shows the merge rewrote
		// references to the merged one.
		assertEquals(kept, value("SELECT OPERATIONOWNERID FROM WorkOrderHistory WHERE HISTORYID = ?", Long.valueOf(history)));
		assertEquals("RESIGNED", value("SELECT STATUS FROM SDUser WHERE USERID = ?", Long.valueOf(merged)));
		assertEquals("ACTIVE", value("SELECT STATUS FROM SDUser WHERE USERID = ?", Long.valueOf(kept)));
		// Checked again after the loop because the loop may have ended on its count without the
		// condition being met.
		assertEquals("2", value("SELECT COUNT(*) FROM ErrorLogAttachments a JOIN UserMergeDetails d ON d.ERRORLOGID = a.ERRORLOGID"));
	}

	/** How many choices (CommonListForm) the plain page shows. */
	static int choices(String page) {
		// A limit of -1 keeps trailing empty strings, so the number of pieces minus one is exactly
		// the number of markers. For "aCommonListForm@bCommonListForm@" the split gives ["a", "b",
		// ""], and 3 − 1 = 2. Without the limit the trailing "" is dropped and the result is 1. A
		// page with no marker gives 1 − 1 = 0.
		return page.split("CommonListForm@", -1).length - 1;
	}

	@Test
	void searchItemListsTheDepartmentsOfTheSiteAsked() throws Exception {
		// Sites are added through the v3 API, whose answer carries the new site's id. api() also
		// moves the key counters past what the server used.
		String stores = new JSONObject(api("POST", "/sites", "{\"site\":{\"name\":\"Stores site\"}}").body()).getJSONObject("site").getString("id");
		String payroll = new JSONObject(api("POST", "/sites", "{\"site\":{\"name\":\"Payroll site\"}}").body()).getJSONObject("site").getString("id");
		String type = value("SELECT TYPEID FROM CIType WHERE TYPENAME = ?", "Department");
		// The "location" field is the site id, so Stores and, below, Closed belong to the Stores
		// site and Payroll to the Payroll site.
		post("/DepartmentDef.do", "mode=add&ciTypeId=" + type + "&ciName=Stores&location=" + stores);
		post("/DepartmentDef.do", "mode=add&ciTypeId=" + type + "&ciName=Payroll&location=" + payroll);
		post("/DepartmentDef.do", "mode=add&ciTypeId=" + type + "&ciName=Closed&location=" + stores);
		// The delete takes the department's CI id in deptID, found by name within the site.
		post("/DepartmentDef.do", "mode=delete&deptID=" + value("SELECT CIID FROM CI WHERE CINAME = ? AND SITEID = ?", "Closed", Long.valueOf(stores)));
		// Only Stores remains in its site once Closed is deleted, and Payroll is in another site,
		// so exactly one choice is listed.
		assertEquals(1, choices(get("/SearchItem.do?criteria=Department+Name&siteID=" + stores).body()));
		// Without a site every site's departments are listed. At least Stores and Payroll are
		// among them, and earlier tests may have added more, hence ">=".
		assertTrue(choices(get("/SearchItem.do?criteria=Department+Name").body()) >= 2);
	}

	@Test
	void dynamicGroupPopUpOffersTheSitesAndNoneToTheAdministrator() throws Exception {
		// Counts the sites that are not deleted and that have an organization row. The pop-up for
		// selVal=6 must list each of them plus one more choice.
		int sites = Integer.parseInt(value("SELECT COUNT(*) FROM SiteDefinition s JOIN SDOrganization o ON o.ORG_ID = s.SITEID WHERE s.ISDELETED = FALSE"));
		String page = get("/DynamicGroupPopUp.do?selVal=6").body();
		assertEquals(sites + 1, choices(page), page);
		// a criterion without choices asks for a text
		assertEquals(0, choices(get("/DynamicGroupPopUp.do?selVal=19").body()));
	}

	@Test
	void associateWorkstationListsTheWorkstationsOfTheHelpDesk() throws Exception {
		// The page is checked only for the list attribute being present, not for any particular
		// workstation.
		String page = get("/AssociateWorkstation.do").body();
		assertTrue(page.contains("wsArrayList"), page);
	}

	@Test
	void additionalFieldAddsAPickListValueOnAPostOnly() throws Exception {
		// Adds an additional field directly in the database and reads its generated id back by
		// name.
		value("INSERT INTO Attributes (ATTRIBUTE) VALUES (?)", "Floor");
		String id = value("SELECT ATTRIBUTEID FROM Attributes WHERE ATTRIBUTE = ?", "Floor");
		// The same change sent as a GET is refused and must add nothing.
		assertTrue(get("/AdditionalField.do?mode=update&attributeId=" + id + "&addPick=Third").body().contains("not authorized"));
		// Builds the POST by hand with the same headers that post() sets, and sends the same form
		// that the GET tried.
		HttpRequest post = HttpRequest.newBuilder(URI.create(base + "/AdditionalField.do")).header("Content-Type", "application/x-www-form-urlencoded")
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("administrator:administrator".getBytes(StandardCharsets.UTF_8)))
				.POST(HttpRequest.BodyPublishers.ofString("mode=update&attributeId=" + id + "&addPick=Third")).build();
		String answer = HttpClient.newHttpClient().send(post, HttpResponse.BodyHandlers.ofString()).body();
		// The JSON answer's "status" must be "success". The answer is passed as the failure
		// message so an error page is visible.
		assertEquals("success", new JSONObject(answer).getString("status"), answer);
		// VALUE is quoted so H2 reads it as the column's name rather than as the SQL keyword.
		assertEquals("Third", value("SELECT \"VALUE\" FROM PicklistValues WHERE ATTRIBUTEID = ?", Long.valueOf(id)));
	}

	/** Gives the domain the account it is read with (a domain is always added with one). */
	static void domainLogin(String domain) throws Exception {
		value("INSERT INTO PasswordInfo (DOMAINPASSWORD) VALUES (?)", "secret-of-" + domain);
		// Inserts nothing when no DomainInfo row has that name, so the caller must add the domain
		// first.
		value("INSERT INTO DomainLoginInfo (DOMAINID, DOMAINLOGINNAME, PASSWORDID) SELECT d.DOMAINID, ?, p.PASSWORDID FROM DomainInfo d, PasswordInfo p WHERE d.DOMAINNAME = ? AND p.DOMAINPASSWORD = ?",
				"reader", domain, "secret-of-" + domain);
	}

	@Test
	void theFullDirectorySyncHandsTheUsersOfTheImportedUnitsToTheImport() throws Exception {
		// A fresh directory for the directory contents, so files from other runs can't be picked
		// up.
		File dir = Files.createTempDirectory("directory").toFile();
		// Set for the whole JVM, so later tests that read the directory look in this folder too.
		System.setProperty("servicedesk.directory.dir", dir.getPath());
		// The file is named after the domain and holds a domain entry followed by one person
		// entry. The blank line separates the two entries in LDIF.
		Files.writeString(new File(dir, "users.example.ldif").toPath(), "dn: DC=users,DC=example\nobjectClass: domain\n\n"
				+ "dn: CN=Jane Roe,DC=users,DC=example\nobjectClass: user\nobjectCategory: person\nsAMAccountName: JRoe\ndisplayName: Jane Roe\n"
				+ "givenName: Jane\nsn: Roe\nobjectGUID: {3f2504e0-4f89-11d3-9a0c-0305e82c3301}\n");
		// The domain, its login and its unit must exist in this order, since each later insert
		// looks the previous row up by the domain name.
		value("INSERT INTO DomainInfo (DOMAINNAME) VALUES (?)", "users.example");
		domainLogin("users.example");
		// Marks the domain root as an organizational unit whose users are imported. Only the users
		// of such units are handed to the import.
		value("INSERT INTO ADOrganizationalUnits (OUNAME, DOMAINID, DISTINGUISHED_NAME, OBJECT_GUID, ISUSERSIMPORTED) SELECT ?, DOMAINID, ?, ?, TRUE FROM DomainInfo WHERE DOMAINNAME = ?",
				"users.example", "DC=users,DC=example", "-", "users.example");
		// the directory stand-in hands each user to the product's import handler (SDPADSyncImpl, ads-sync.properties)
		Scheduler.runTask("com.calvodex.servicedesk.setup.task.ADFullUserSyncTask", null);
		// it adds the user through the v3 API's user entity, with his place in the directory, and counts him in the import's record
		assertEquals("jroe", value("SELECT l.NAME FROM ADUserProps p JOIN AaaLogin l ON l.USER_ID = p.USERID WHERE p.DISTINGUISHEDNAME = ?", "CN=Jane Roe,DC=users,DC=example"));
		// Finds the import's summary entry by component and by a LIKE pattern on its message text.
		String record = value("SELECT MESSAGE FROM SystemLog WHERE COMPONENT = ? AND MESSAGE LIKE ?", "Active Directory", "%import records detail%");
		assertTrue(record.contains("DomainName : users.example") && record.contains("Total: 1"), record);
	}

	@Test
	void importADUserOpensTheDirectoryImportWithTheDomains() throws Exception {
		// A public domain with a login is what the import page lists.
		value("INSERT INTO DomainInfo (DOMAINNAME, ISPUBLIC) VALUES (?, ?)", "pub.example", true);
		domainLogin("pub.example");
		// operation=view is the read-only step of the import page.
		String page = get("/ImportADUser.do?operation=view").body();
		assertTrue(page.contains("<dt>domainList</dt>") && page.contains("pub.example"), page);
		// a step that changes the import answers only a POST
		assertEquals(400, get("/ImportADUser.do?operation=ImportNow").statusCode());
	}

	@Test
	void requesterDefListsTheInactiveRequestersInTheAdminTab() throws Exception {
		// The inactive-users view must still open within the admin tab and carry the domain list.
		String page = get("/RequesterDef.do?userViewType=inactiveUsers").body();
		assertTrue(page.contains("<dt>tabName</dt><dd>Admin</dd>") && page.contains("<dt>domainList</dt>"), page);
	}

	@Test
	void roleDefAddsARoleAndKeepsTheMandatoryRolesUnchanged() throws Exception {
		// Adds a role through the form. Its answer is not checked; the tables are.
		post("/RoleDef.do", "mode=add&name=Auditors&description=Read+only&addButton=Save");
		// The new role's id is read by name, since the form's answer doesn't return it.
		String role = value("SELECT ROLE_ID FROM AaaRole WHERE NAME = ?", "Auditors");
		// Moves the role key counter past the server's new role, so later direct inserts into
		// AaaRole don't collide with it.
		keysPast("AaaRole", "ROLE_ID");
		// The product's own role table must hold a row with the same ROLE_ID.
		assertEquals(role, value("SELECT ROLE_ID FROM SDRoles WHERE ROLE_ID = ?", Long.valueOf(role)));
		// every role it saves carries the common role
		assertEquals("CommonRole", value("SELECT r.NAME FROM AaaImpliedRole i JOIN AaaRole r ON r.ROLE_ID = i.IMPLIEDROLE_ID WHERE i.ROLE_ID = ? AND r.NAME = ?", Long.valueOf(role), "CommonRole"));
		// a role the program grants access by can't be edited
		String admin = value("SELECT ROLE_ID FROM AaaRole WHERE NAME = ?", "SDAdmin");
		HttpResponse<String> update = post("/RoleDef.do", "mode=update&itemID=" + admin + "&name=SDAdmin&updateButton=Save");
		// The refusal is a redirect and not an error text. The Location header is compared with
		// endsWith because it may carry the scheme, host and context before the path.
		assertEquals(302, update.statusCode());
		assertTrue(update.headers().firstValue("Location").orElse("").endsWith("/jsp/AuthError.jsp"));
	}

	@Test
	void queueDefAddsASupportGroupAndShowsItsDetails() throws Exception {
		// The administrator's user id serves as the technician, the notified technician, and the
		// value the details page must echo.
		String tech = value("SELECT USER_ID FROM AaaLogin WHERE NAME = ?", "administrator");
		String added = post("/QueueDef.do", "mode=add&NAME=Network&ciName=Network&DESCRIPTION=Routers+and+links&TECHS=" + tech + "&notifyReqAdd=on&notifyAddReqToTechID=" + tech + "&groupEMail=net%40example.com").body();
		// One add touches five tables, and each key counter is moved past the server's new rows.
		for (String[] key : new String[][] {{"CI", "CIID"}, {"QueueDefinition", "QUEUEID"}, {"EscalateToMediator", "ESCALATETOID"}, {"EscalateToN", "ESCALATETONID"}, {"Queue_Email", "QUEUEEMAILID"}}) {
			keysPast(key[0], key[1]);
		}
		// The add's XML answer carries a STATUS of 200 on success.
		assertTrue(added.contains("<STATUS>200</STATUS>"), added);
		String queue = value("SELECT QUEUEID FROM QueueDefinition WHERE QUEUENAME = ?", "Network");
		String details = get("/QueueDef.do?mode=edit&id=" + queue).body();
		// The edit details echo the saved fields back as XML elements, with the address decoded.
		assertTrue(details.contains("<QDescription>Routers and links</QDescription>") && details.contains("<notifyReqAdd>on</notifyReqAdd>")
				&& details.contains("<notifyAddReqToTechID>" + tech + "</notifyAddReqToTechID>") && details.contains("<groupEMail>net@example.com</groupEMail>"), details);
	}

	@Test
	void queueDefAddsOneGroupWithItsCIThroughTheCIForm() throws Exception {
		// This form sends the CI type explicitly, unlike the add above.
		String type = value("SELECT TYPEID FROM CIType WHERE TYPENAME = ?", "Support Group");
		String tech = value("SELECT USER_ID FROM AaaLogin WHERE NAME = ?", "administrator");
		// addButton=Save with queueName and ciTypeId is the CI form's path. It must create the
		// group and one CI of the Support Group type.
		String page = post("/QueueDef.do", "addButton=Save&queueName=Storage&ciName=Storage&ciTypeId=" + type + "&queueTechnicians=" + tech).body();
		for (String[] key : new String[][] {{"CI", "CIID"}, {"QueueDefinition", "QUEUEID"}}) {
			keysPast(key[0], key[1]);
		}
		assertTrue(page.contains("<dt>operation_success</dt>"), page);
		// Exactly one group named Storage is linked to a CI of that type.
		assertEquals("1", value("SELECT COUNT(*) FROM QueueDefinition q JOIN CI c ON c.CIID = q.CIID WHERE q.QUEUENAME = ? AND c.CITYPEID = ?", "Storage", Long.valueOf(type)));
		// Exactly one CI carries the name, so the add did not create a second CI for the same
		// group.
		assertEquals("1", value("SELECT COUNT(*) FROM CI WHERE CINAME = ?", "Storage"));
	}

	@Test
	void aSupportGroupsSaveGivesTheRolesOfItsTechniciansOnly() throws Exception {
		String type = value("SELECT TYPEID FROM CIType WHERE TYPENAME = ?", "Support Group");
		String tech = value("SELECT USER_ID FROM AaaLogin WHERE NAME = ?", "administrator");
		// The role is needed only to create the group role through OrgRoles.do. It is taken away
		// in finally, even if that call fails, so the rest of the test runs without it.
		grant("SDOrgAdmin", true);
		try {
			post("/OrgRoles.do", "action=add_role&input_json=" + URLEncoder.encode(
					"{\"orgroles\":[{\"orgrole_type\":\"GROUP\",\"role_details\":[{\"name\":\"Packing Lead\"}]}]}", StandardCharsets.UTF_8));
		} finally {
			grant("SDOrgAdmin", false);
		}
		String role = value("SELECT ROLEID FROM RoleDefinition WHERE ROLENAME = ?", "Packing Lead");
		// One holder entry: the group role together with the administrator, who is the group's
		// technician. user is the part of it searched for in the answers below.
		String holder = "\"group_role\":{\"id\":\"" + role + "\"},\"user\":{\"id\":\"" + tech + "\"}";
		String user = "\"user\":{\"id\":\"" + tech + "\"}";
		// The shared part of the add and the save forms, ending in "roleDetails=" so that each
		// call appends its own encoded role list.
		String group = "&ciTypeId=" + type + "&queueName=Packing&ciName=Packing&queueSITEID=1&queueTechnicians=" + tech + "&roleDetails=";
		// The add names the administrator as the role's holder. Since he is the group's
		// technician, the holder is accepted.
		post("/QueueDef.do", "addButton=Save" + group + URLEncoder.encode("{\"grouproles\":[{" + holder + "}]}", StandardCharsets.UTF_8));
		// Moves the CI and group key counters past the rows the server just added.
		for (String[] key : new String[][] {{"CI", "CIID"}, {"QueueDefinition", "QUEUEID"}}) {
			keysPast(key[0], key[1]);
		}
		String queue = value("SELECT QUEUEID FROM QueueDefinition WHERE QUEUENAME = ?", "Packing");
		// The CI edit page lists the holder list as JSON inside the roleDetails term.
		String page = get("/QueueDef.do?mode=editCI&id=" + queue).body();
		assertTrue(page.contains("<dt>roleDetails</dt><dd>[{") && page.contains("\"group_role\":{\"id\":\"" + role + "\"}") && page.contains(user), page);
		// The v3 support group record carries the same holder under role_associations.
		String read = api("GET", "/support_groups/" + queue, null).body();
		assertTrue(read.contains("\"role_associations\":[{") && read.contains(user), read);
		// one who isn't the group's technician is refused its role
		String other = new JSONObject(api("POST", "/users", "{\"user\":{\"name\":\"Pat Packer\"}}").body()).getJSONObject("user").getString("id");
		// Offering him the group role over v3 must fail with status_code 4001 on the USER field.
		String refused = api("POST", "/support_group_role_associations", "{\"support_group_role_association\":{\"support_group\":{\"id\":\"" + queue
				+ "\"},\"group_role\":{\"id\":\"" + role + "\"},\"user\":{\"id\":\"" + other + "\"}}}").body();
		assertTrue(refused.contains("\"status_code\":4001,\"field\":\"USER\""), refused);
		// the save naming no holder takes the group's back
		post("/QueueDef.do", "saveButton=Save&queueID=" + queue + "&ciId=" + value("SELECT CIID FROM QueueDefinition WHERE QUEUEID = ?", Long.valueOf(queue)) + group
				+ URLEncoder.encode("{\"grouproles\":[]}", StandardCharsets.UTF_8));
		assertEquals("0", value("SELECT COUNT(*) FROM QueueRoleToUserMapping WHERE QUEUEID = ?", Long.valueOf(queue)));
	}

	@Test
	void siteDefAddsASiteAndSavesItsContactDetails() throws Exception {
		// An org-roles structure with no holders, so the add and the update leave the site without
		// role holders.
		String roles = URLEncoder.encode("{\"orgroles\":[{\"role_details\":[]}]}", StandardCharsets.UTF_8);
		post("/SiteDef.do", "mode=add&siteName=Chennai&roleDetails=" + roles + "&addButton=Save");
		// A site's id is the id of its organization row, so the site is found by the
		// organization's name.
		String site = value("SELECT s.SITEID FROM SiteDefinition s JOIN SDOrganization o ON o.ORG_ID = s.SITEID WHERE o.NAME = ?", "Chennai");
		// The update renames the site and adds a city and an e-mail address. %40 is the encoded
		// '@'.
		post("/SiteDef.do", "mode=update&itemID=" + site + "&siteName=Chennai+South&city=Chennai&organizationEmail=south%40example.com&roleDetails=" + roles + "&updateButton=Save");
		// Moves the key counters of the organization, postal address and contact tables past the
		// rows the add and update made.
		for (String[] key : new String[][] {{"SDOrganization", "ORG_ID"}, {"AaaPostalAddress", "POSTALADDR_ID"}, {"AaaContactInfo", "CONTACTINFO_ID"}}) {
			keysPast(key[0], key[1]);
		}
		assertEquals("Chennai South", value("SELECT NAME FROM SDOrganization WHERE ORG_ID = ?", Long.valueOf(site)));
		// The e-mail is reached through the organization's contact link, which shows the update
		// created or updated the contact row.
		assertEquals("south@example.com", value("SELECT c.EMAILID FROM SDOrgContactInfo l JOIN AaaContactInfo c ON c.CONTACTINFO_ID = l.CONTACTINFO_ID WHERE l.ORG_ID = ?", Long.valueOf(site)));
		// The edit page shows the new name as a term of its definition list.
		String page = get("/SiteDef.do?mode=edit&id=" + site).body();
		assertTrue(page.contains("<dt>siteName</dt><dd>Chennai South</dd>"), page);
	}

	@Test
	void siteDefDeletesASiteWithoutSLAs() throws Exception {
		String roles = URLEncoder.encode("{\"orgroles\":[{\"role_details\":[]}]}", StandardCharsets.UTF_8);
		// The site is added with no holders and no SLAs, so nothing references it.
		post("/SiteDef.do", "mode=add&siteName=Leeds&roleDetails=" + roles + "&addButton=Save");
		String site = value("SELECT s.SITEID FROM SiteDefinition s JOIN SDOrganization o ON o.ORG_ID = s.SITEID WHERE o.NAME = ?", "Leeds");
		// Moves the three key counters past the rows of the new site.
		for (String[] key : new String[][] {{"SDOrganization", "ORG_ID"}, {"AaaPostalAddress", "POSTALADDR_ID"}, {"AaaContactInfo", "CONTACTINFO_ID"}}) {
			keysPast(key[0], key[1]);
		}
		// The id goes both in the query string and in the "sites" form field, as the delete form
		// sends them.
		String answer = post("/SiteDef.do?mode=delete&id=" + site, "sites=" + site).body();
		assertTrue(answer.contains("sdp.admin.site.deletesite.success"), answer);
		// No active row remains for the site: it is either gone or marked deleted.
		assertEquals("0", value("SELECT COUNT(*) FROM SiteDefinition WHERE SITEID = ? AND ISDELETED = FALSE", Long.valueOf(site)));
	}

	@Test
	void aDepartmentWithAUserGoesOnItsPageAndStaysWithHimWhenItsSiteIsDeleted() throws Exception {
		// A new site for the two departments, each of which gets one user below.
		String site = new JSONObject(api("POST", "/sites", "{\"site\":{\"name\":\"Docklands\"}}").body()).getJSONObject("site").getString("id");
		String type = value("SELECT TYPEID FROM CIType WHERE TYPENAME = ?", "Department");
		String[] users = new String[2];
		String[] names = {"Pilots", "Tugs"};
		// Each pass adds a department in the site, reads its DEPTID back by name and site, and
		// adds a user in that department through v3. The new user's id is kept in users[i].
		for (int i = 0; i < 2; i++) {
			post("/DepartmentDef.do", "mode=add&ciTypeId=" + type + "&ciName=" + names[i] + "&location=" + site);
			String dept = value("SELECT DEPTID FROM DepartmentDefinition WHERE DEPTNAME = ? AND SITEID = ?", names[i], Long.valueOf(site));
			// "Crew 0" joins Pilots and "Crew 1" joins Tugs. The department id is passed as a
			// quoted JSON string.
			users[i] = new JSONObject(api("POST", "/users", "{\"user\":{\"name\":\"Crew " + i + "\",\"department\":{\"id\":\"" + dept + "\"}}}").body()).getJSONObject("user").getString("id");
		}
		// the department page's delete first takes its users out of it (AssetUtil.handleDepartmentDeletion), so it is removed, with its CI
		String ci = value("SELECT CIID FROM CI WHERE CINAME = ? AND SITEID = ?", "Pilots", Long.valueOf(site));
		String answer = post("/DepartmentDef.do", "mode=delete&deptID=" + ci).body();
		assertTrue(answer.contains("sdp.admin.department.deletedepartment.success"), answer);
		assertEquals("0", value("SELECT COUNT(*) FROM DepartmentDefinition WHERE DEPTNAME = ?", "Pilots"));
		assertEquals("0", value("SELECT COUNT(*) FROM CI WHERE CIID = ?", Long.valueOf(ci)));
		// The first user no longer has any department row once Pilots is gone.
		assertEquals("0", value("SELECT COUNT(*) FROM UserDepartment WHERE USERID = ?", Long.valueOf(users[0])));
		// the site's delete keeps its users in their departments, so a department with a user is still referenced: it stays with him, the site is moved inactive
		answer = post("/SiteDef.do?mode=delete&id=" + site, "sites=" + site).body();
		assertTrue(answer.contains("sdp.admin.site.deletesite.failure.referenced"), answer);
		assertEquals("TRUE", value("SELECT ISDELETED FROM SiteDefinition WHERE SITEID = ?", Long.valueOf(site)));
		// Crew 1 is still in Tugs after the site's delete, joined through his department row.
		assertEquals("Tugs", value("SELECT d.DEPTNAME FROM UserDepartment u JOIN DepartmentDefinition d ON d.DEPTID = u.DEPTID WHERE u.USERID = ?", Long.valueOf(users[1])));
	}

	@Test
	void aDepartmentsNameIsAddedOnceInASiteAndAgainInAnotherOrAfterItsDelete() throws Exception {
		String[] sites = new String[2];
		for (int i = 0; i < 2; i++) {
			// Two new sites, "Slipway 0" and "Slipway 1", whose ids go into sites[].
			sites[i] = new JSONObject(api("POST", "/sites", "{\"site\":{\"name\":\"Slipway " + i + "\"}}").body()).getJSONObject("site").getString("id");
		}
		// The add form ends in "&location=", so appending a site id puts the department in that
		// site. Appending nothing gives it no site, as at the add for no site below.
		String add = "addButton=Save&roleDetails=" + URLEncoder.encode("{\"orgroles\":[{\"role_details\":[]}]}", StandardCharsets.UTF_8)
				+ "&ciTypeId=" + value("SELECT TYPEID FROM CIType WHERE TYPENAME = ?", "Department") + "&ciName=Riggers&location=";
		assertTrue(post("/DepartmentDef.do", add + sites[0]).body().contains("adddepartment.success"));
		// The same name in the same site is refused. The CI count below shows no second CI was
		// left behind.
		String again = post("/DepartmentDef.do", add + sites[0]).body();
		assertTrue(again.contains("sdp.admin.department.adddepartment.failure.duplicate"), again);
		assertEquals("1", value("SELECT COUNT(*) FROM CI WHERE CINAME = ? AND SITEID = ?", "Riggers", Long.valueOf(sites[0])));
		// The same name in the other site is accepted.
		assertTrue(post("/DepartmentDef.do", add + sites[1]).body().contains("adddepartment.success"));
		// Deletes the first site's Riggers by its CI id, which frees the name in that site.
		post("/DepartmentDef.do", "mode=delete&deptID=" + value("SELECT CIID FROM CI WHERE CINAME = ? AND SITEID = ?", "Riggers", Long.valueOf(sites[0])));
		assertTrue(post("/DepartmentDef.do", add + sites[0]).body().contains("adddepartment.success"));
		// Two departments now carry the name: the one added again in site 0 and the one in site 1.
		assertEquals("2", value("SELECT COUNT(*) FROM DepartmentDefinition WHERE DEPTNAME = ?", "Riggers"));
		// the name ignoring case, and no site as one site, as the v3 department's key, which the roles' update after the add checks
		String upper = post("/DepartmentDef.do", add.replace("Riggers", "RIGGERS") + sites[1]).body();
		assertTrue(upper.contains("sdp.admin.department.adddepartment.failure.duplicate"), upper);
		// The first department with no site is accepted, and the next one differs from it only in
		// case.
		assertTrue(post("/DepartmentDef.do", add).body().contains("adddepartment.success"));
		String none = post("/DepartmentDef.do", add.replace("Riggers", "riggers")).body();
		assertTrue(none.contains("sdp.admin.department.adddepartment.failure.duplicate"), none);
		// Three CIs match the name in upper case: site 0's, site 1's and the one without a site.
		// None of the refused adds left a CI.
		assertEquals("3", value("SELECT COUNT(*) FROM CI WHERE UPPER(CINAME) = ?", "RIGGERS"));
	}

	/** The v3 API's answer at the path; the keys of the users it adds are the data layer's own, so the database's count moves past them. */
	static HttpResponse<String> api(String method, String path, String input) throws Exception {
		return api("administrator:administrator", method, path, input);
	}

	/** The same, signed in with the login and password given as "login:password". */
	static HttpResponse<String> api(String signIn, String method, String path, String input) throws Exception {
		HttpRequest request = HttpRequest.newBuilder(URI.create(base + "/api/v3" + path)).header("Content-Type", "application/x-www-form-urlencoded")
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(signIn.getBytes(StandardCharsets.UTF_8)))
				.method(method, input == null ? HttpRequest.BodyPublishers.noBody()
						: HttpRequest.BodyPublishers.ofString("input_data=" + URLEncoder.encode(input, StandardCharsets.UTF_8))).build();
		// The answer is read before the key counters move, so the moves see every row this call
		// added.
		HttpResponse<String> answer = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
		// After every call, even a GET, the counters of the user, contact, portal user and CI
		// tables move past their highest key. Later direct inserts into those tables then can't
		// take an id the server already gave out.
		for (String[] key : new String[][] {{"AaaUser", "USER_ID"}, {"AaaContactInfo", "CONTACTINFO_ID"}, {"PortalUsers", "ID"}, {"CI", "CIID"}}) {
			keysPast(key[0], key[1]);
		}
		return answer;
	}

	@Test
	void aUserIsEditedAndATechnicianShownWithTheirDetails() throws Exception {
		// The add returns the new user's id inside the "user" object.
		String added = api("POST", "/users", "{\"user\":{\"name\":\"Vera Byte\",\"first_name\":\"Vera\",\"email_id\":\"vera@example.com\"}}").body();
		String user = new JSONObject(added).getJSONObject("user").getString("id");
		// A PUT with one field must change only that field. The answer and the SDUser row both
		// show the new job title.
		String edited = api("PUT", "/users/" + user, "{\"user\":{\"jobtitle\":\"Clerk\"}}").body();
		assertTrue(edited.contains("\"jobtitle\":\"Clerk\""), edited);
		assertEquals("Clerk", value("SELECT JOBTITLE FROM SDUser WHERE USERID = ?", Long.valueOf(user)));
		// a file uploaded alone is then attached to the user
		String attachment = uploaded("badge.txt", "badge");
		// Attaching goes through a plain user update that lists the attachment's id.
		String attached = api("PUT", "/users/" + user, "{\"user\":{\"attachments\":[{\"id\":\"" + attachment + "\"}]}}").body();
		// The answer gives the attachment a download URL under the user's own path.
		assertTrue(attached.contains("\"content_url\":\"/api/v3/users/" + user + "/attachments/" + attachment + "/download\""), attached);
		assertEquals(attachment, value("SELECT ATTACHMENTID FROM UserAttachments WHERE USERID = ?", Long.valueOf(user)));
		// the user's file is downloaded as listed, and is a record's now: the cleanup of unused uploads keeps it
		assertEquals("badge", api("GET", "/users/" + user + "/attachments/" + attachment + "/download", null).body());
		// Once it is linked to the user, the attachment is flagged as belonging to a record.
		assertEquals("TRUE", value("SELECT IS_ENTITY_ASSOCIATED FROM SDeskAttachment WHERE ATTACHMENTID = ?", Long.valueOf(attachment)));
		// telephony stays off for a user who never had it
		assertTrue(attached.contains("\"enable_telephony\":false"), attached);
		// the user's assets and licences are the Assets module's: refused without its licence
		for (String child : new String[] {"associated_assets", "software_licenses"}) {
			String refused = api("GET", "/users/" + user + "/" + child, null).body();
			assertTrue(refused.contains("\"status_code\":7001"), child + ": " + refused);
		}
		// the user made a technician of the portal
		value("INSERT INTO PortalTechnicians (ID, USERID) SELECT ID, USERID FROM PortalUsers WHERE USERID = ?", Long.valueOf(user));
		// Moves the technician key counter past the copied ID.
		keysPast("PortalTechnicians", "ID");
		// The technician record shows the user's attachment under the technician's own path, and
		// the same name.
		String technician = api("GET", "/technicians/" + user, null).body();
		assertTrue(technician.contains("/api/v3/technicians/" + user + "/attachments/" + attachment + "/download") && technician.contains("\"name\":\"Vera Byte\""), technician);
	}

	@Test
	void theSettingsLetTechniciansOfAHelpDeskAddUsersWithTheRoleThatAddsThem() throws Exception {
		// The default help desk's id, bound as a boolean to match the column.
		String helpdesk = value("SELECT HELPDESKID FROM HelpDeskDetails WHERE ISDEFAULT = ?", true);
		// showandedit with a DNS name and the default help desk in portalList. The answer must
		// carry the save's success key and not its failure key.
		String saved = post("/Settings.do", "mode=updateESM&reqDetail=showandedit&dnsName=localhost&portalList=" + helpdesk).body();
		assertTrue(saved.contains("sdp.admin.SettingsAction.success.save") && !saved.contains("failure.save"), saved);
		// the help desk is listed with the role (a shipped one, of the roles that the roles' cache reads)
		String role = value("SELECT ROLE_ID FROM AaaRole WHERE NAME = ?", "CreateRequester");
		assertTrue(saved.contains("{\"roles\":[{\"name\":\"CreateRequester\",\"id\":" + role + "}]") && saved.contains("\"id\":" + helpdesk + "}"), saved);
	}

	/** The user (first name, then the department's JSON or none) saves his own details twice, as Hill then Stone; his CI's id. */
	static String savesHisOwnDetailsTwice(String first, String department) throws Exception {
		// The settings are saved first so that requesters may edit their own details.
		post("/Settings.do", "mode=updateESM&reqDetail=showandedit");
		// department is appended right after the e-mail field, so it must start with a comma or be
		// empty.
		String user = new JSONObject(api("POST", "/users", "{\"user\":{\"name\":\"" + first + " Field\",\"first_name\":\"" + first + "\",\"email_id\":\"" + first + "@example.com\"" + department + "}}").body()).getJSONObject("user").getString("id");
		// The user's CI is the one his portal user row points to.
		String ci = value("SELECT CIID FROM PortalUsers WHERE USERID = ?", Long.valueOf(user));
		// Two saves in turn, to "<first> Hill" and then to "<first> Stone". After each, the v3
		// record and the CI view must show the new name and address.
		for (String last : new String[] {"Hill", "Stone"}) {
			// updateMyDetails sends the user id, his CI with the User CI type, the new names and
			// e-mail, and managerRole=1.
			String saved = post("/RequesterDef.do", "updateMyDetails=Save&userID=" + user + "&ciId=" + ci + "&ciTypeId=" + value("SELECT TYPEID FROM CIType WHERE TYPENAME = ?", "User")
					+ "&ciName=" + first + "+" + last + "&fullName=" + first + "+" + last + "&firstName=" + first + "&lastName=" + last + "&email=" + first + "." + last + "%40example.com&managerRole=1").body();
			assertTrue(saved.contains("sdp.admin.RequesterDefAction.success.update") && !saved.contains("<dt>operation_failed</dt>"), saved);
			String read = api("GET", "/users/" + user, null).body();
			assertTrue(read.contains("\"name\":\"" + first + " " + last + "\"") && read.contains("\"email_id\":\"" + first + "." + last + "@example.com\""), read);
			// The CI view prints the CI's fields as NAME=value text, so the new name appears after
			// "CINAME=".
			assertTrue(get("/ViewCIDetails.do?ciId=" + ci).body().contains("CINAME=" + first + " " + last));
		}
		// The CI's history then holds two name changes: from "<first> Field" to Hill, and from
		// Hill to Stone.
		return ci;
	}

	@Test
	void aUserSavesHisOwnDetailsWithHisCIAndItsHistoryTwice() throws Exception {
		// "Nora" with no department.
		String ci = savesHisOwnDetailsTwice("Nora", "");
		// The history page renders entries with message keys in place of their texts, so the
		// expected strings contain those keys.
		String history = get("/ViewCIHistoryDetails.do?ciId=" + ci).body();
		assertTrue(history.contains("Display Name sdp.purchase.history.changedfrom Nora Field sdp.project.history.to Nora Hill") && history.contains("Display Name sdp.purchase.history.changedfrom Nora Hill sdp.project.history.to Nora Stone"), history);
		// a user without a department keeps his CI in no site
		assertTrue(get("/ViewCIDetails.do?ciId=" + ci).body().contains("SITEID=null") && !history.contains("Site sdp.purchase.history.changedfrom"), history);
	}

	@Test
	void aUserInADepartmentOfASiteKeepsHisCIInItThroughHisOwnDetailsSaves() throws Exception {
		// A new site with the department Sails in it, to which the user is added.
		String site = new JSONObject(api("POST", "/sites", "{\"site\":{\"name\":\"Moorings\"}}").body()).getJSONObject("site").getString("id");
		post("/DepartmentDef.do", "mode=add&ciTypeId=" + value("SELECT TYPEID FROM CIType WHERE TYPENAME = ?", "Department") + "&ciName=Sails&location=" + site);
		String department = value("SELECT DEPTID FROM DepartmentDefinition WHERE DEPTNAME = ? AND SITEID = ?", "Sails", Long.valueOf(site));
		// The department fragment starts with a comma so that it follows the e-mail field in the
		// user's JSON.
		String ci = savesHisOwnDetailsTwice("Otto", ",\"department\":{\"id\":\"" + department + "\"}");
		// the save sets his CI's site from his department's (ServiceDeskUtil.getUserSite), so it stays and its history has no site entry
		assertTrue(get("/ViewCIDetails.do?ciId=" + ci).body().contains("SITEID=" + site + ","));
		// Only the name changes between the saves, so the history shows Hill to Stone and no site
		// change.
		String history = get("/ViewCIHistoryDetails.do?ciId=" + ci).body();
		assertTrue(history.contains("Display Name sdp.purchase.history.changedfrom Otto Hill sdp.project.history.to Otto Stone") && !history.contains("Site sdp.purchase.history.changedfrom"), history);
	}

	/** Whether requesters edit their own details is saved as RequesterDetail and read as requesterdetail: one setting. */
	@Test
	void aRequesterEditsHisOwnDetailsOnceTheSettingsLetHimButNotHisPasswordLoginOrVipMark() throws Exception {
		// The add takes the password through TestServer.webClientPassword, while the sign-ins
		// below send the plain password.
		String user = new JSONObject(api("POST", "/users", "{\"user\":{\"name\":\"Ivo Own\",\"email_id\":\"ivo@example.com\",\"login_name\":\"ivo.own\",\"password\":\"" + TestServer.webClientPassword("Ivo2026pass") + "\"}}").body()).getJSONObject("user").getString("id");
		String other = new JSONObject(api("POST", "/users", "{\"user\":{\"name\":\"Una Else\"}}").body()).getJSONObject("user").getString("id");
		// "show" lets requesters see their details but not edit them. His own update is then
		// refused with status_code 4002.
		post("/Settings.do", "mode=updateESM&reqDetail=show");
		assertTrue(api("ivo.own:Ivo2026pass", "PUT", "/users/" + user, "{\"user\":{\"phone\":\"555-0101\"}}").body().contains("\"status_code\":4002"));
		// Switching to showandedit lets the same update through.
		post("/Settings.do", "mode=updateESM&reqDetail=showandedit");
		String edited = api("ivo.own:Ivo2026pass", "PUT", "/users/" + user, "{\"user\":{\"phone\":\"555-0101\"}}").body();
		assertTrue(edited.contains("\"phone\":\"555-0101\""), edited);
		// Even with editing on, he can't change another user's details.
		assertTrue(api("ivo.own:Ivo2026pass", "PUT", "/users/" + other, "{\"user\":{\"phone\":\"555-0102\"}}").body().contains("\"status_code\":4002"));
		// his own details only (UserAPIUtil.getPersonalInfoAPIKeyList): not his password, nor his login or VIP mark
		String password = api("ivo.own:Ivo2026pass", "PUT", "/users/" + user, "{\"user\":{\"login_name\":\"ivo.own\",\"password\":\"" + TestServer.webClientPassword("Ivo2027pass") + "\"}}").body();
		assertTrue(password.contains("\"status_code\":4002") && password.contains("sdp.api.user.unauthorized.to.edit.scope.fields"), password);
		// Changing the login name is refused on the login_name field.
		String login = api("ivo.own:Ivo2026pass", "PUT", "/users/" + user, "{\"user\":{\"login_name\":\"administrator\"}}").body();
		assertTrue(login.contains("\"field\":\"login_name\"") && login.contains("sdp.api.user.cannot.update.loginname"), login);
		// Marking himself as VIP is refused on the is_vipuser field.
		String vip = api("ivo.own:Ivo2026pass", "PUT", "/users/" + user, "{\"user\":{\"is_vipuser\":true}}").body();
		assertTrue(vip.contains("\"field\":\"is_vipuser\"") && vip.contains("\"status_code\":4002"), vip);
		// Read back as the administrator: only the phone change was kept.
		String kept = api("GET", "/users/" + user, null).body();
		assertTrue(kept.contains("\"phone\":\"555-0101\"") && kept.contains("\"login_name\":\"ivo.own\"") && kept.contains("\"is_vipuser\":false"), kept);
	}

	/** A login name is one login's: the users' add refuses one that is taken, a requester's or the administrator's, in any case. */
	@Test
	void aUsersAddRefusesALoginNameThatIsTaken() throws Exception {
		// The first user takes the login name, and his answer is not checked.
		api("POST", "/users", "{\"user\":{\"name\":\"Tess Taken\",\"login_name\":\"tess.taken\",\"password\":\"" + TestServer.webClientPassword("Tess2026pass") + "\"}}");
		// Both an exact duplicate and "Administrator", which differs from the stored name only in
		// case, must be refused.
		for (String taken : new String[] {"tess.taken", "Administrator"}) {
			String refused = api("POST", "/users", "{\"user\":{\"name\":\"Tom Twice\",\"login_name\":\"" + taken + "\",\"password\":\"" + TestServer.webClientPassword("Tom2026pass") + "\"}}").body();
			assertTrue(refused.contains("\"status_code\":4008") && refused.contains("duplicatelogin"), refused);
		}
		// Neither refused add left a user row.
		assertEquals("0", value("SELECT COUNT(*) FROM AaaUser WHERE FIRST_NAME = ?", "Tom Twice"));
		// Groups the two names' logins and reads the highest count first. "1" means neither name
		// has more than one login.
		assertEquals("1", value("SELECT COUNT(*) FROM AaaLogin WHERE NAME IN (?, ?) GROUP BY NAME ORDER BY COUNT(*) DESC", "tess.taken", "administrator"));
	}

	/** A requester reads his own details and, as the shipped settings keep the user API from his login, no one else's. */
	@Test
	void aRequesterReadsHisOwnDetailsAndNoOneElses() throws Exception {
		// A requester with a login, and another user he has no right to read.
		String user = new JSONObject(api("POST", "/users", "{\"user\":{\"name\":\"Oda Reads\",\"login_name\":\"oda.reads\",\"password\":\"" + TestServer.webClientPassword("Oda2026pass") + "\"}}").body()).getJSONObject("user").getString("id");
		String other = new JSONObject(api("POST", "/users", "{\"user\":{\"name\":\"Pia Hidden\"}}").body()).getJSONObject("user").getString("id");
		// Reading his own record succeeds with status_code 2000.
		String own = api("oda.reads:Oda2026pass", "GET", "/users/" + user, null).body();
		assertTrue(own.contains("\"status_code\":2000") && own.contains("\"name\":\"Oda Reads\""), own);
		// Reading the other user's record is refused with status_code 4002.
		String refused = api("oda.reads:Oda2026pass", "GET", "/users/" + other, null).body();
		assertTrue(refused.contains("\"status_code\":4002"), refused);
	}

	/** The id of a file uploaded alone (an attachment of no record yet), as the attachments' add keeps it. */
	static String uploaded(String name, String content) throws Exception {
		String boundary = "b" + System.nanoTime();
		// A single part named "filename" carrying the file's name and content, followed by the
		// closing boundary with its trailing "--".
		String file = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"filename\"; filename=\"" + name + "\"\r\n\r\n" + content + "\r\n--" + boundary + "--\r\n";
		String uploaded = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(base + "/api/v3/attachments")).header("Content-Type", "multipart/form-data; boundary=" + boundary)
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("administrator:administrator".getBytes(StandardCharsets.UTF_8)))
				.POST(HttpRequest.BodyPublishers.ofString(file)).build(), HttpResponse.BodyHandlers.ofString()).body();
		// The attachment's id is read from the JSON answer's "attachment" object.
		return new JSONObject(uploaded).getJSONObject("attachment").getString("id");
	}

	@Test
	void aUserAddedWithAnAttachmentHasItAsHisRecordsWhichTheCleanupKeeps() throws Exception {
		// The file is uploaded with no record and then named in the user's add.
		String attachment = uploaded("card.txt", "card");
		String added = api("POST", "/users", "{\"user\":{\"name\":\"Cleo Card\",\"attachments\":[{\"id\":\"" + attachment + "\"}]}}").body();
		String user = new JSONObject(added).getJSONObject("user").getString("id");
		// The add links the attachment to the new user.
		assertEquals(attachment, value("SELECT ATTACHMENTID FROM UserAttachments WHERE USERID = ?", Long.valueOf(user)));
		// Linking at the add sets the same flag as linking by a later update.
		assertEquals("TRUE", value("SELECT IS_ENTITY_ASSOCIATED FROM SDeskAttachment WHERE ATTACHMENTID = ?", Long.valueOf(attachment)));
	}

	@Test
	void aUsersDepartmentEditMovesHisCIToTheDepartmentsSite() throws Exception {
		// A new site with one department, into which the user is moved.
		String site = new JSONObject(api("POST", "/sites", "{\"site\":{\"name\":\"Harbour\"}}").body()).getJSONObject("site").getString("id");
		// the department with its CI, as the department page adds it
		post("/DepartmentDef.do", "mode=add&ciTypeId=" + value("SELECT TYPEID FROM CIType WHERE TYPENAME = ?", "Department") + "&ciName=Docks&location=" + site);
		String department = value("SELECT DEPTID FROM DepartmentDefinition WHERE DEPTNAME = ? AND SITEID = ?", "Docks", Long.valueOf(site));
		// The user is added with no department, so his CI starts outside the site.
		String user = new JSONObject(api("POST", "/users", "{\"user\":{\"name\":\"Dex Docks\"}}").body()).getJSONObject("user").getString("id");
		// Only the department is sent in the update.
		String moved = api("PUT", "/users/" + user, "{\"user\":{\"department\":{\"id\":\"" + department + "\"}}}").body();
		assertTrue(moved.contains("\"status_code\":2000"), moved);
		// His CI is found through his portal user row and must now carry the department's site.
		assertEquals(site, value("SELECT c.SITEID FROM CI c JOIN PortalUsers p ON p.CIID = c.CIID WHERE p.USERID = ?", Long.valueOf(user)));
	}

	@Test
	void aUserAddedWithADepartmentNamedInItsSiteHasThatDepartment() throws Exception {
		// A site with two departments, so that the name chooses between them.
		String site = new JSONObject(api("POST", "/sites", "{\"site\":{\"name\":\"Quay\"}}").body()).getJSONObject("site").getString("id");
		String type = value("SELECT TYPEID FROM CIType WHERE TYPENAME = ?", "Department");
		post("/DepartmentDef.do", "mode=add&ciTypeId=" + type + "&ciName=Cranes&location=" + site);
		post("/DepartmentDef.do", "mode=add&ciTypeId=" + type + "&ciName=Berths&location=" + site);
		// The department is named by its name and site, not by its id.
		String added = api("POST", "/users", "{\"user\":{\"name\":\"Bea Berths\",\"department\":{\"name\":\"Berths\",\"site\":{\"id\":\"" + site + "\"}}}}").body();
		String department = value("SELECT DEPTID FROM DepartmentDefinition WHERE DEPTNAME = ? AND SITEID = ?", "Berths", Long.valueOf(site));
		// The id in the answer must be the one of Berths in that site.
		assertEquals(department, new JSONObject(added).getJSONObject("user").getJSONObject("department").getString("id"), added);
	}

	/** A user's manager is kept and read back with his picture (profile_pic, which the user definitions' image field keeps in SDUserProfile). */
	@Test
	void aUserReportsToAnotherWhosePictureIsKeptAsTheUploadNamesIt() throws Exception {
		// The manager and the employee are added in turn, and each id is read from the answer.
		String boss = new JSONObject(api("POST", "/users", "{\"user\":{\"name\":\"Rhea Boss\"}}").body()).getJSONObject("user").getString("id");
		String user = new JSONObject(api("POST", "/users", "{\"user\":{\"name\":\"Sam Staff\"}}").body()).getJSONObject("user").getString("id");
		// The manager is set by id in a user update.
		String edited = api("PUT", "/users/" + user, "{\"user\":{\"reporting_to\":{\"id\":\"" + boss + "\"}}}").body();
		JSONObject manager = new JSONObject(edited).getJSONObject("user").getJSONObject("reporting_to");
		assertEquals(boss, manager.getString("id"), edited);
		// a referenced user's picture is the field's default (DefaultEntityTransformer: a picture without a media id)
		assertEquals("/images/default-profile-pic2.svg", manager.getJSONObject("profile_pic").getString("content-url"), edited);
		assertEquals(boss, value("SELECT REPORTINGTO FROM SDUser WHERE USERID = ?", Long.valueOf(user)));
		// the picture as UserAPIUtil's update after an upload names it is kept as its JSON text, and its removal clears it
		assertTrue(api("PUT", "/users/" + boss, "{\"user\":{\"profile_pic\":{\"name\":\"boss.png\"}}}").body().contains("\"status_code\":2000"));
		// The picture reference is stored as the JSON text that was sent.
		assertEquals("{\"name\":\"boss.png\"}", value("SELECT PROFILE_PIC_PATH FROM SDUserProfile WHERE USERID = ?", Long.valueOf(boss)));
		// Sending null removes the picture. The answer shows it as null and the column is then
		// empty.
		assertTrue(api("PUT", "/users/" + boss, "{\"user\":{\"profile_pic\":null}}").body().contains("\"profile_pic\":null"));
		assertEquals(null, value("SELECT PROFILE_PIC_PATH FROM SDUserProfile WHERE USERID = ?", Long.valueOf(boss)));
		// an upload to another user's picture is refused (UserHandler: only one's own)
		assertTrue(api("POST", "/users/" + boss + "/_images", null).body().contains("\"status_code\":4002"));
	}

	@Test
	void aUsersAccountIsFoundInAHelpDesksThreadAndAUserWithoutLoginHasNone() throws Exception {
		String user = new JSONObject(api("POST", "/users", "{\"user\":{\"name\":\"Lee Login\",\"login_name\":\"lee.login\",\"password\":\"" + TestServer.webClientPassword("Secret-1") + "\"}}").body()).getJSONObject("user").getString("id");
		String nameless = new JSONObject(api("POST", "/users", "{\"user\":{\"name\":\"Nia Nologin\"}}").body()).getJSONObject("user").getString("id");
		// Sets the thread-local values that MDHUsers reads. It is cleared in finally so that later
		// code on this thread doesn't see them.
		MDHThreadLocal.setThreadLocal(1L, Long.valueOf(user));
		try {
			// The account id MDHUsers gives for the user with a login must match the one found
			// through his login row.
			assertEquals(value("SELECT a.ACCOUNT_ID FROM AaaAccount a JOIN AaaLogin l ON l.LOGIN_ID = a.LOGIN_ID WHERE l.USER_ID = ?", Long.valueOf(user)),
					String.valueOf(MDHUsers.getInstance().getAccountId(Long.valueOf(user))));
			// The user without a login has no account id.
			assertEquals(null, MDHUsers.getInstance().getAccountId(Long.valueOf(nameless)));
		} finally {
			MDHThreadLocal.remove();
		}
	}

	@Test
	void aSitesRoleIsAssignedAndTakenBack() throws Exception {
		// The role is needed only for creating the role through OrgRoles.do, and is taken away in
		// finally even if that fails.
		grant("SDOrgAdmin", true);
		try {
			post("/OrgRoles.do", "action=add_role&input_json=" + URLEncoder.encode(
					"{\"orgroles\":[{\"orgrole_type\":\"SITE\",\"role_details\":[{\"name\":\"Site Keeper\"}]}]}", StandardCharsets.UTF_8));
		} finally {
			grant("SDOrgAdmin", false);
		}
		// The SITE role created above, found by its name.
		String role = value("SELECT ROLEID FROM RoleDefinition WHERE ROLENAME = ?", "Site Keeper");
		String user = new JSONObject(api("POST", "/users", "{\"user\":{\"name\":\"Kim Keeper\",\"first_name\":\"Kim\"}}").body()).getJSONObject("user").getString("id");
		// The lowest site id, which is always present whatever sites other tests added.
		String site = value("SELECT MIN(SITEID) FROM SiteDefinition");
		String added = api("POST", "/site_role_associations", "{\"site_role_association\":{\"site\":{\"id\":\"" + site + "\"},\"org_role\":{\"id\":\""
				+ role + "\"},\"user\":{\"id\":\"" + user + "\"}}}").body();
		assertTrue(added.contains("\"site_role_association\""), added);
		// The association's own id, needed for its delete below.
		String id = new JSONObject(added).getJSONObject("site_role_association").getString("id");
		assertEquals("1", value("SELECT COUNT(*) FROM SiteRoleToUserMapping WHERE ORGROLEID = ? AND USERID = ?", Long.valueOf(role), Long.valueOf(user)));
		// the user's details name the role the site gave him (read by an administrator of every site: a site's administrator reads his sites' users only)
		boolean siteAdmin = !"0".equals(value("SELECT COUNT(*) FROM AaaAuthorizedRole x JOIN AaaRole r ON r.ROLE_ID = x.ROLE_ID WHERE r.NAME = ?", "SDSiteAdmin"));
		grant("SDSiteAdmin", false);
		try {
			String details = api("GET", "/users/" + user, null).body();
			assertTrue(details.contains("\"org_roles\":[{\"name\":\"Site Keeper\""), details);
		} finally {
			grant("SDSiteAdmin", siteAdmin);
		}
		// The delete goes by the association's id. The mapping row must then be gone.
		String deleted = api("DELETE", "/site_role_associations/" + id, null).body();
		assertTrue(deleted.contains("success"), deleted);
		assertEquals("0", value("SELECT COUNT(*) FROM SiteRoleToUserMapping WHERE ORGROLEID = ? AND USERID = ?", Long.valueOf(role), Long.valueOf(user)));
	}

	@Test
	void aSitesSaveKeepsTheHoldersItsPageNamesAndItsDeleteTakesThem() throws Exception {
		// Granted only to create the role, and taken away in finally.
		grant("SDOrgAdmin", true);
		try {
			post("/OrgRoles.do", "action=add_role&input_json=" + URLEncoder.encode(
					"{\"orgroles\":[{\"orgrole_type\":\"SITE\",\"role_details\":[{\"name\":\"Site Steward\"}]}]}", StandardCharsets.UTF_8));
		} finally {
			grant("SDOrgAdmin", false);
		}
		String role = value("SELECT ROLEID FROM RoleDefinition WHERE ROLENAME = ?", "Site Steward");
		String[] holders = new String[2];
		// Two new users, each paired with the role as one holder entry of the form the site pages
		// use.
		for (int i = 0; i < 2; i++) {
			String user = new JSONObject(api("POST", "/users", "{\"user\":{\"name\":\"Steward " + i + "\"}}").body()).getJSONObject("user").getString("id");
			holders[i] = "\"org_role\":{\"id\":\"" + role + "\"},\"user\":{\"id\":\"" + user + "\"}";
		}
		// The site is added with the first holder only.
		post("/SiteDef.do", "mode=add&siteName=Madurai&addButton=Save&roleDetails=" + URLEncoder.encode("{\"orgroles\":[{\"role_details\":[{" + holders[0] + "}]}]}", StandardCharsets.UTF_8));
		// Moves the three key counters past the new site's rows.
		for (String[] key : new String[][] {{"SDOrganization", "ORG_ID"}, {"AaaPostalAddress", "POSTALADDR_ID"}, {"AaaContactInfo", "CONTACTINFO_ID"}}) {
			keysPast(key[0], key[1]);
		}
		String site = value("SELECT ORG_ID FROM SDOrganization WHERE NAME = ?", "Madurai");
		// the edit page reads the holder, and its save with him and a second keeps both
		String kept = get("/SiteDef.do?mode=edit&id=" + site).body().replaceAll("(?s).*<dt>roleDetails</dt><dd>(\\[.*?\\])</dd>.*", "$1");
		assertTrue(kept.startsWith("[{") && kept.contains(holders[0]), kept);
		post("/SiteDef.do", "mode=update&itemID=" + site + "&siteName=Madurai&updateButton=Save&roleDetails="
				+ URLEncoder.encode("{\"orgroles\":[{\"role_details\":" + kept.replace("}]", "},{" + holders[1] + "}]") + "}]}", StandardCharsets.UTF_8));
		String read = api("GET", "/sites/" + site, null).body();
		// The v3 site record lists both holders under role_associations.
		assertTrue(read.contains("\"role_associations\":[{") && read.contains(holders[0]) && read.contains(holders[1]), read);
		assertEquals("2", value("SELECT COUNT(*) FROM SiteRoleToUserMapping WHERE SITEID = ?", Long.valueOf(site)));
		// The delete sends the site in the checkbox field and as the id. All of its holders must
		// then be gone.
		post("/SiteDef.do", "mode=delete&checkbox=" + site + "&id=" + site);
		assertEquals("0", value("SELECT COUNT(*) FROM SiteRoleToUserMapping WHERE SITEID = ?", Long.valueOf(site)));
	}

	@Test
	void theAdministratorSeesTheUsersAndTechniciansOfEverySite() throws Exception {
		// with a site of its own beside the default one, a site administrator sees only his sites' users; the administrator isn't one
		String roles = URLEncoder.encode("{\"orgroles\":[{\"role_details\":[]}]}", StandardCharsets.UTF_8);
		// Adds a site beside the default one, so that site limits would matter if the
		// administrator had any.
		post("/SiteDef.do", "mode=add&siteName=Pune&roleDetails=" + roles + "&addButton=Save");
		// Moves the key counters past the new site's rows.
		for (String[] key : new String[][] {{"SDOrganization", "ORG_ID"}, {"AaaPostalAddress", "POSTALADDR_ID"}, {"AaaContactInfo", "CONTACTINFO_ID"}}) {
			keysPast(key[0], key[1]);
		}
		String user = new JSONObject(api("POST", "/users", "{\"user\":{\"name\":\"Sita Seen\",\"first_name\":\"Sita\"}}").body()).getJSONObject("user").getString("id");
		String admin = value("SELECT USER_ID FROM AaaLogin WHERE NAME = ?", "administrator");
		// Both the user and the technician record must be readable by the administrator, with
		// status_code 2000.
		for (String path : new String[] {"/users/" + user, "/technicians/" + admin}) {
			String answer = api("GET", path, null).body();
			assertTrue(answer.contains("\"status_code\":2000"), path + ": " + answer);
		}
	}

	@Test
	void eMailDefKeepsAValidBaseDelimiterOnly() throws Exception {
		// %23%23 decodes to "##". The answer is the bare word "success" once trimmed of
		// whitespace.
		assertEquals("success", post("/EMailDef.do", "mode=updateDelimiters&basedelimiter=%23%23").body().trim());
		assertEquals("##", value("SELECT DELIMITER FROM ModuleDelimiter WHERE MODULE = ?", "BaseDelimiter"));
		// a delimiter of letters is refused
		assertEquals(302, post("/EMailDef.do", "mode=updateDelimiters&basedelimiter=abc").statusCode());
		assertEquals("##", value("SELECT DELIMITER FROM ModuleDelimiter WHERE MODULE = ?", "BaseDelimiter"));
	}
	@Test
	void eMailDefSavesAnOutgoingMailServerOnTheSharedPortOfItsProtocol() throws Exception {
		// A secure SMTP setting with an alternate host, port 2465 and TLS on.
		String page = post("/EMailDef.do", "mode=add&addEmailSetting=Save&mailType=outgoing&outgoingMailOption=javamail&incAuthType=basic&outAuthType=basic"
				+ "&outgoingHost=smtp.example.com&altOutgoingHost=smtp2.example.com&outgoingEmailType=smtps&outgoingPort=2465&outgoingTlsEnabled=true"
				+ "&senderName=Help+Desk&fromEmail=help%40example.com").body();
		assertTrue(page.contains("<dt>operation_success</dt>"), page);
		// CONCAT_WS joins the columns with spaces, and H2 renders the booleans as TRUE. The five
		// values can then be compared as one string.
		assertEquals("smtp2.example.com smtps 2465 TRUE TRUE", value("SELECT CONCAT_WS(' ', s.ALTERNATEHOSTNAME, p.EMAILTYPE, p.PORT, p.TLSENABLED, s.ISENABLED)"
				+ " FROM OutgoingMailServer s JOIN MailPortDetails p ON p.PORTID = s.PORTID WHERE s.HOSTNAME = ?", "smtp.example.com"));
		// The saved sender address is what MailUtilities now reports.
		assertEquals("help@example.com", MailUtilities.getInstance().getFromAddress());
	}

	@Test
	void eMailDefRefusesAnIncomingMailServerWithoutAPassword() throws Exception {
		// An incoming IMAP setting with an empty userPwd.
		String page = post("/EMailDef.do", "mode=add&addEmailSetting=Save&mailType=incoming&incomingMailOption=javamail&incAuthType=basic&outAuthType=basic"
				+ "&incomingHost=imap.example.com&userName=help&toEmail=help%40example.com&incomingEmailType=imaps&incomingPort=993&userPwd=").body();
		// The failure term carries the empty password error key.
		assertTrue(page.contains("<dt>operation_failed</dt><dd>sdp.admin.emailsettings.emptypassworderror</dd>"), page);
		// No incoming server was saved at all.
		assertEquals("0", value("SELECT COUNT(*) FROM IncomingMailServer"));
	}
	/** The data layer's stand-in counts the keys it adds itself: the database's own count, which the tests' inserts take, moves well past them. */
	static void keysPast(String table, String column) throws Exception {
		// Takes the column's highest key, or 0 for an empty table, and adds 1000. For example, a
		// highest ROLE_ID of 57 restarts the counter at 1057, and an empty table restarts it at
		// 1000. The table and column names are written into the SQL text because JDBC can bind
		// only values, not identifiers.
		long next = Long.parseLong(value("SELECT COALESCE(MAX(" + column + "), 0) FROM " + table)) + 1000;
		// The ALTER produces no generated key, so value() returns null here.
		value("ALTER TABLE " + table + " ALTER COLUMN " + column + " RESTART WITH ?", next);
	}
}
