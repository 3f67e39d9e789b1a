package com.calvodex.servicedesk.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.server.SDServer;
import com.adventnet.servicedesk.server.TestDatabase;
import com.calvodex.adsf.authfactor.impl.MFAConfigurationUtil;
import com.calvodex.common.util.TechnicianKeyUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.validator.NotificationTemplateValidator;
import com.calvodex.servicedesk.imports.CustomModuleImportAgent;
import com.calvodex.servicedesk.imports.ImportUtil;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.function.Function;

import org.apache.catalina.startup.Tomcat;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/**
 * The servlets of 009_calvodex to 013_calvodex as web.xml joins them: ImportServlet (the module's agent, from
 * import-conf.json, lets the user in or not, then the action runs) and ApprovalServlet (behind the module's licence).
 */
@Tag("own-database")
class CalvodexServletsTest {

	static Tomcat tomcat;
	static String base;

	@BeforeAll
	static void start() throws Exception {
		TestDatabase.use("jdbc:h2:mem:webcalvodexservlets;MODE=PostgreSQL;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;DB_CLOSE_DELAY=-1");
		RelationalAPI.init();
		// a custom module whose non-login access is not configured (no nonlogin feature)
		execute("INSERT INTO EntityDefinition (ENTITY_ID, API_NAME, API_PLURAL_NAME, DISPLAY_NAME, HANDLER, ENTITY_TYPE) VALUES (?, ?, ?, ?, ?, ?)",
				901, "cm_book", "cm_books", "Book", "DynamicEntityHandler", "web_tab");
		// a custom module (its category custom_module)
		execute("INSERT INTO EntityDefinition (ENTITY_ID, API_NAME, API_PLURAL_NAME, DISPLAY_NAME, HANDLER, ENTITY_TYPE, CATEGORY_ID) "
				+ "SELECT ?, ?, ?, ?, ?, ?, CATEGORY_ID FROM EntityCategories WHERE NAME = ?", 902, "cm_item", "cm_items", "Item", "DynamicEntityHandler", "web_tab", "custom_module");
		SDModuleUtil.insertOperationDefinition(901L, "get_list", "get_list", "GET", null, null, null, false, false, false, true);
		tomcat = SDServer.start(0);
		base = "http://localhost:" + tomcat.getConnector().getLocalPort();
	}

	@AfterAll
	static void stop() throws Exception {
		tomcat.stop();
		tomcat.destroy();
	}

	static HttpResponse<String> get(String query, boolean signedIn) throws Exception {
		return get("ImportServlet", query, signedIn);
	}

	static HttpResponse<String> get(String servlet, String query, boolean signedIn) throws Exception {
		return open("/servlets/" + servlet + "?" + query, signedIn);
	}

	static HttpResponse<String> open(String path, boolean signedIn) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path));
		if (signedIn) {
			request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("administrator:administrator".getBytes(StandardCharsets.UTF_8)));
		}
		return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	@Test
	void theSitesImportHistoryIsTheAdministratorsOnly() throws Exception {
		// an import of two sites, which writes its history row
		long csv = upload("oldsites.csv", "Site name\nFaro\nBraga\n".getBytes(StandardCharsets.UTF_8));
		JSONObject input = new JSONObject().put("attachment_id", csv).put("file_format", "CSV").put("entity", "site").put("module", "sites")
				.put("addReferEntityIfNotExists", false).put("mappings", new JSONObject().put("site", new JSONObject().put("name", "Site name")));
		assertEquals(200, get("module=sites&submitaction=import&input_data=" + URLEncoder.encode(input.toString(), StandardCharsets.UTF_8), true).statusCode());
		String query = "module=sites&submitaction=import_history&input_data=" + URLEncoder.encode("{\"list_info\":{\"row_count\":5}}", StandardCharsets.UTF_8);

		HttpResponse<String> history = get(query, true);
		assertEquals(200, history.statusCode(), history.body());
		JSONArray rows = new JSONObject(history.body()).getJSONArray("import_history");
		assertEquals(1, rows.length(), history.body());
		assertEquals("Sites", rows.getJSONObject(0).getString("entityDisplayName"));
		assertEquals("oldsites.csv", rows.getJSONObject(0).getString("file_name"));
		assertEquals(2, rows.getJSONObject(0).getJSONObject("result").getInt("success"));

		// SiteImportAgent's wizard is the SDAdmin role's: a visitor who is not signed in is refused (by the sign-in host)
		assertEquals(401, get(query, false).statusCode());
		// the summary of the newest import, on the import pages' plain page
		HttpResponse<String> summary = get("module=sites&submitaction=import_summary&entity=site", true);
		assertEquals(200, summary.statusCode(), summary.body());
		assertTrue(summary.body().contains("oldsites.csv"), summary.body());
		// a module with no import has no agent
		HttpResponse<String> unknown = get("module=nothing&submitaction=import_history", true);
		assertEquals(302, unknown.statusCode());
	}

	@Test
	void aCustomModulesImportGoesToItsAgentWhichRefusesItWithoutTheCustomModulesLicence() throws Exception {
		assertTrue(ImportUtil.getModuleInstance("cm_item") instanceof CustomModuleImportAgent);
		HttpResponse<String> refused = get("module=cm_item&submitaction=import_history", true);
		assertEquals(302, refused.statusCode());
		assertTrue(refused.headers().firstValue("Location").orElse("").endsWith("/jsp/AuthError.jsp"));
	}

	@Test
	void anApproversAnswerIsRefusedWhileRequestsAreNotLicensed() throws Exception {
		HttpResponse<String> answer = get("ApprovalServlet", "module=request&module_id=1&key=k&operation=approval_approve", false);
		assertEquals(200, answer.statusCode());
		JSONObject status = new JSONObject(answer.body());
		assertEquals(4000, status.getJSONObject("response_status").getInt("status_code"), answer.body());
		assertEquals("failed", status.getJSONObject("response_status").getString("status"));
		assertEquals("sdp.change.license.error", status.getJSONObject("response_status").getString("message"));
	}

	/** The v3 API without sign-in: a path that only the catch-all URL rule covers is refused (4007), a custom module without non-login access too (4002). */
	@Test
	void theNonLoginApiServesOnlyPathsWithTheirOwnRuleAndModulesOpenToIt() throws Exception {
		HttpResponse<String> noRule = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(base + "/sd/api/v3/wfevents")).build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(404, noRule.statusCode(), noRule.body());
		assertEquals(4007, new JSONObject(noRule.body()).getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code"));
		HttpResponse<String> closed = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(base + "/sd/api/v3/cm_books/4")).build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(403, closed.statusCode(), closed.body());
		assertEquals(4002, new JSONObject(closed.body()).getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code"));
	}

	/** A custom function's callback taken back from outside loses its token (CustomFunctionListener). */
	@Test
	void aCustomFunctionNoLongerExposedAsACallbackLosesItsToken() throws Exception {
		long id = execute("INSERT INTO CustomFunctionDetails (NAME, APINAME, TYPE, ISCALLBACKEXPOSED, AUTHTOKEN) VALUES (?, ?, ?, ?, ?)", "hook", "hook", "callback", true, "TOKEN");
		APIRequest update = SDPAPIUtil.invokeUpdateAPI("custom_function", id, null, new JSONObject().put("is_callback_exposed", false), null, true, true, false, false, new HashMap<>(), false);
		assertTrue(SDPAPIUtil.isAPICallSuccessfull(update), update.er.getResultJSON(EntityOperation.UPDATE).toString());
		List<Object> row = row("SELECT ISCALLBACKEXPOSED, AUTHTOKEN FROM CustomFunctionDetails WHERE FUNCTIONID = ?", id);
		assertFalse((Boolean) row.get(0));
		assertNull(row.get(1));
	}

	/**
	 * The translations (entity localization) are the administrators' of the web client or of the configuration's own
	 * calls: an API client (a call with an API key) is refused (4002); and behind the Localization licence, which the build never grants, their
	 * status lists no entity.
	 */
	@Test
	void theLocalizationStatusIsRefusedToApiClientsAndEmptyWithoutTheLicence() throws Exception {
		execute("INSERT INTO TranslationDetails (ENTITY) VALUES (?)", "urgency");
		HttpResponse<String> client = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(base + "/api/v3/localizations/_localization_status"))
				.header("TECHNICIAN_KEY", "a-key").header("Authorization", "Basic " + Base64.getEncoder().encodeToString("administrator:administrator".getBytes(StandardCharsets.UTF_8))).build(),
				HttpResponse.BodyHandlers.ofString());
		assertEquals(403, client.statusCode(), client.body());
		HashMap<String, Object> conf = new HashMap<>();
		conf.put("for_conf", true);
		APIRequest status = SDPAPIUtil.invokeConvenienceOperation("localization", null, "/localizations/_localization_status", EntityOperation.GET,
				new JSONObject(), null, "localization_status", null, true, true, false, true, conf);
		JSONObject result = status.er.getResultJSON(EntityOperation.GET);
		assertEquals("success", result.getJSONObject("response_status").getString("status"), result.toString());
		assertTrue(result.getJSONObject("localization").isEmpty(), result.toString());
	}

	/** The web client asks for the languages its translations are kept in: none is enabled on a fresh start. */
	@Test
	void theLocalizedLanguagesAreNoneOnAFreshStart() throws Exception {
		HttpResponse<String> languages = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(base + "/api/v3/localizations/_localized_languages"))
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("administrator:administrator".getBytes(StandardCharsets.UTF_8))).build(),
				HttpResponse.BodyHandlers.ofString());
		assertEquals(200, languages.statusCode(), languages.body());
		assertTrue(languages.body().contains("\"languages\":[]"), languages.body());
	}

	/** A custom function's script runs on the Deluge engine, which the build does not have (its stand-in): the run is reported as failed. */
	@Test
	void aCustomFunctionRunIsReportedFailedWithoutTheDelugeEngine() throws Exception {
		long id = execute("INSERT INTO CustomFunctionDetails (NAME, TYPE, DELUGESCRIPT) VALUES (?, ?, ?)", "greet", "global", "info \"hello\";");
		APIRequest run = SDPAPIUtil.invokeConvenienceOperation("custom_function", id, "/custom_functions/" + id + "/_execute", EntityOperation.ADD,
				new JSONObject().put("custom_function", new JSONObject().put("param_details", new JSONObject())), null, "execute", null, true, true, false, true, new HashMap<>());
		JSONObject result = run.result.getResultJSON(EntityOperation.ADD);
		JSONObject message = result.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0);
		assertEquals(4001, message.getInt("status_code"), result.toString());
		assertEquals("failed", message.getString("type"));
	}

	/**
	 * The web client's static files: a widget page is never served; a caller who is not signed in needs a valid technician
	 * key, else goes to the start page, except for the login page's own files.
	 */
	@Test
	void pagesNeedASignedInUserOrATechniciansKeyAndWidgetPagesAreNeverServed() throws Exception {
		TechnicianKeyUtil keys = TechnicianKeyUtil.getInstance();
		execute("INSERT INTO TechnicianKeyDefinition (LOGIN_ID, TECHNICIANKEY, VALIDITY) VALUES (?, ?, ?), (?, ?, ?)",
				9001, keys.getEncryptedTechKey("KEY-VALID"), -1, 9002, keys.getEncryptedTechKey("KEY-OLD"), 1000);
		HttpResponse<String> widget = get("/widgets/Dashboard1.html", null);
		assertEquals(302, widget.statusCode());
		assertTrue(widget.headers().firstValue("Location").orElse("").endsWith("/jsp/AuthError.jsp?ErrorMsg=sdp.common.header.autherror"));
		for (String key : new String[] {null, "KEY-OLD", "KEY-NONE"}) {
			HttpResponse<String> refused = get("/images/banner.png", key);
			assertEquals(302, refused.statusCode(), key);
			assertEquals("/", URI.create(refused.headers().firstValue("Location").orElse("")).getPath());
		}
		assertEquals(404, get("/images/banner.png", "KEY-VALID").statusCode()); // on to the container, which has no such page
		assertEquals(404, get("/login/logo.png", null).statusCode());
		HttpResponse<String> signedIn = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(base + "/images/banner.png"))
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("administrator:administrator".getBytes(StandardCharsets.UTF_8))).build(),
				HttpResponse.BodyHandlers.ofString());
		assertEquals(404, signedIn.statusCode());
	}

	static HttpResponse<String> get(String path, String technicianKey) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path));
		if (technicianKey != null) {
			request.header("TECHNICIAN_KEY", technicianKey);
		}
		return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	/** A notification template is answered with its delivery mode, SMS by its type's name, else e-mail. */
	@Test
	void aNotificationTemplateIsAnsweredWithItsMode() throws Exception {
		execute("INSERT INTO NotificationContent (NOTIFICATIONCONTENTID, MODULE, NOTIFICATIONTYPE, NAME) VALUES (?, ?, ?, ?), (?, ?, ?, ?)",
				9101, "Urgency", "BusinessRule_SMS_1", "sms", 9102, "Urgency", "BusinessRule_E-Mail_1", "mail");
		for (long id : new long[] {9101, 9102}) {
			HttpResponse<String> template = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(base + "/api/v3/notification_templates/" + id))
					.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("administrator:administrator".getBytes(StandardCharsets.UTF_8))).build(),
					HttpResponse.BodyHandlers.ofString());
			assertEquals(200, template.statusCode(), template.body());
			assertEquals(id == 9101 ? NotificationTemplateValidator.SMS : NotificationTemplateValidator.EMAIL,
					new JSONObject(template.body()).getJSONObject("notification_template").getString("mode"), template.body());
		}
	}

	/** Runs the statement with its values and gives the generated key, if a number is. */
	static long execute(String sql, Object... values) throws Exception {
		try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = c.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
			for (int i = 0; i < values.length; i++) {
				ps.setObject(i + 1, values[i]);
			}
			ps.executeUpdate();
			ResultSet keys = ps.getGeneratedKeys();
			return keys.next() && keys.getObject(1) instanceof Number key ? key.longValue() : 0;
		}
	}

	/** The first row of the query with its values, column by column. */
	static List<Object> row(String sql, Object... values) throws Exception {
		try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				ps.setObject(i + 1, values[i]);
			}
			try (ResultSet rs = ps.executeQuery()) {
				assertTrue(rs.next(), sql);
				List<Object> row = new ArrayList<>();
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					row.add(rs.getObject(i));
				}
				return row;
			}
		}
	}

	/** A file the administrator uploads through the import wizard (sites/upload?for=import, as ImportServlet names it); its attachment's id. */
	static long upload(String name, byte[] content) throws Exception {
		System.setProperty("servicedesk.home", new File("target/imports-home").getAbsolutePath());
		String boundary = "b" + System.nanoTime();
		byte[] head = ("--" + boundary + "\r\nContent-Disposition: form-data; name=\"filename\"; filename=\"" + name + "\"\r\n\r\n").getBytes(StandardCharsets.UTF_8);
		byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
		HttpResponse<String> uploaded = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(base + "/api/v3/sites/upload?for=import"))
				.header("Content-Type", "multipart/form-data; boundary=" + boundary)
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("administrator:administrator".getBytes(StandardCharsets.UTF_8)))
				.POST(HttpRequest.BodyPublishers.ofByteArrays(List.of(head, content, tail))).build(), HttpResponse.BodyHandlers.ofString());
		return new JSONObject(uploaded.body()).getJSONObject("attachment").getLong("id");
	}

	@Test
	void anUploadedCsvFileIsMappedFromItsHeadersAndAWorkbookGivenAsCsvIsRefused() throws Exception {
		String mapping = "module=sites&submitaction=saveFileDetails&input_data=";
		long csv = upload("sites.csv", "name,description\nBerlin,Head office\n".getBytes(StandardCharsets.UTF_8));
		HttpResponse<String> headers = get(mapping + URLEncoder.encode(new JSONObject().put("attachment_id", csv).put("file_format", "CSV")
				.put("entity", "site").toString(), StandardCharsets.UTF_8), true);
		assertEquals(200, headers.statusCode(), headers.body());
		assertTrue(headers.body().contains("[name, description]"), headers.body());

		long workbook = upload("sites2.csv", new byte[] {'P', 'K', 3, 4, 0, 0});
		HttpResponse<String> refused = get(mapping + URLEncoder.encode(new JSONObject().put("attachment_id", workbook).put("file_format", "CSV")
				.put("entity", "site").toString(), StandardCharsets.UTF_8), true);
		assertTrue(refused.body().contains("sdp.import.error.filemismatch"), refused.body());
	}

	@Test
	void anUploadedCsvOfSitesIsImportedRowByRowThroughTheSitesAgent() throws Exception {
		long csv = upload("newsites.csv", "Site name,About\nLisbon,Branch office\nPorto,\n".getBytes(StandardCharsets.UTF_8));
		JSONObject input = new JSONObject().put("attachment_id", csv).put("file_format", "CSV").put("entity", "site").put("module", "sites")
				.put("addReferEntityIfNotExists", false).put("mappings", new JSONObject().put("site", new JSONObject().put("name", "Site name").put("description", "About")));
		// the wizard's mapping step reads the upload first
		HttpResponse<String> mapped = get("module=sites&submitaction=saveFileDetails&input_data=" + URLEncoder.encode(input.toString(), StandardCharsets.UTF_8), true);
		assertTrue(mapped.body().contains("[Site name, About]"), mapped.body());
		HttpResponse<String> imported = get("module=sites&submitaction=import&input_data=" + URLEncoder.encode(input.toString(), StandardCharsets.UTF_8), true);
		assertEquals(200, imported.statusCode(), imported.body());
		JSONObject result = new JSONObject(imported.body()).getJSONObject("import");
		assertEquals(2, result.getInt("success"), imported.body());
		assertEquals(0, result.getInt("failed"), imported.body());

		// the sites, as the site entity lists them
		HttpResponse<String> sites = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(base + "/api/v3/sites"))
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("administrator:administrator".getBytes(StandardCharsets.UTF_8))).build(),
				HttpResponse.BodyHandlers.ofString());
		assertEquals(200, sites.statusCode(), sites.body());
		JSONObject byName = new JSONObject();
		for (Object site : new JSONObject(sites.body()).getJSONArray("sites")) {
			byName.put(((JSONObject) site).getString("name"), site);
		}
		assertEquals("Branch office", byName.getJSONObject("Lisbon").getString("description"), sites.body());
		assertTrue(byName.has("Porto"), sites.body());
		execute("DELETE FROM ImportHistory WHERE FILENAME LIKE ?", "newsites%.csv");
	}

	@Test
	void anUploadedCsvOfUsersIsImportedThroughTheUsersAgentWhichRefusesARowWithAnInvalidMail() throws Exception {
		long csv = upload("users.csv", "Full name,Login,Password,Mail\nAda Importer,ada.importer,Secret-1,ada.importer@example.com\nBad Mail,bad.mail,Secret-2,not-a-mail\n".getBytes(StandardCharsets.UTF_8));
		JSONObject input = new JSONObject().put("attachment_id", csv).put("file_format", "CSV").put("entity", "user").put("module", "users")
				.put("addReferEntityIfNotExists", false).put("mappings", new JSONObject().put("user", new JSONObject().put("name", "Full name").put("login_name", "Login").put("password", "Password").put("email_id", "Mail")));
		HttpResponse<String> imported = get("module=users&submitaction=import&input_data=" + URLEncoder.encode(input.toString(), StandardCharsets.UTF_8), true);
		assertEquals(200, imported.statusCode(), imported.body());
		JSONObject result = new JSONObject(imported.body()).getJSONObject("import");
		assertEquals(1, result.getInt("success"), imported.body());
		assertEquals(1, result.getInt("failed"), imported.body());
		assertEquals(1L, ((Number) row("SELECT COUNT(*) FROM AaaUser WHERE FIRST_NAME = ?", "Ada Importer").get(0)).longValue());
		// the imported user signs in with the password of his row
		HttpResponse<String> signedIn = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(base + "/RoleDef.do"))
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("ada.importer:Secret-1".getBytes(StandardCharsets.UTF_8))).build(),
				HttpResponse.BodyHandlers.ofString());
		assertEquals(200, signedIn.statusCode(), signedIn.body());
	}

	@Test
	void anUploadedCsvOfUsersWithADepartmentColumnIsImportedWithTheDepartmentItAddsOnceAndFindsAfter() throws Exception {
		long csv = upload("deptusers.csv", "Full name,Login,Password,Department\nDora Dept,dora.dept,Secret-1,Imports\nEli Dept,eli.dept,Secret-2,Imports\n".getBytes(StandardCharsets.UTF_8));
		JSONObject input = new JSONObject().put("attachment_id", csv).put("file_format", "CSV").put("entity", "user").put("module", "users")
				.put("addReferEntityIfNotExists", true).put("mappings", new JSONObject().put("user", new JSONObject().put("name", "Full name").put("login_name", "Login").put("password", "Password").put("department", "Department")));
		HttpResponse<String> imported = get("module=users&submitaction=import&input_data=" + URLEncoder.encode(input.toString(), StandardCharsets.UTF_8), true);
		assertEquals(200, imported.statusCode(), imported.body());
		JSONObject result = new JSONObject(imported.body()).getJSONObject("import");
		assertEquals(2, result.getInt("success"), imported.body());
		assertEquals(0, result.getInt("failed"), imported.body());
		assertEquals(1L, ((Number) row("SELECT COUNT(*) FROM DepartmentDefinition WHERE DEPTNAME = ?", "Imports").get(0)).longValue());
		// each user is kept with the department of his row
		assertEquals(List.of("Imports"), row("SELECT d.DEPTNAME FROM AaaLogin l JOIN UserDepartment u ON u.USERID = l.USER_ID JOIN DepartmentDefinition d ON d.DEPTID = u.DEPTID WHERE l.NAME = ?", "eli.dept"));
	}

	/** The web client's routes, read from <working folder>/../conf/ui_routes.json (a help desk's request keeps them in no cache): the shipped conf/ui_routes.json, as seen from target/. */
	static HttpResponse<String> firstWebClientPage(String path, boolean signedIn) throws Exception {
		String workingFolder = System.getProperty("user.dir");
		System.setProperty("user.dir", new File("target").getAbsolutePath());
		try {
			return open("/ui/" + path, signedIn);
		} finally {
			System.setProperty("user.dir", workingFolder);
		}
	}

	@Test
	void theWebClientRunsARoutesActionAndSendsAPageWithNoRouteHome() throws Exception {
		HttpResponse<String> home = firstWebClientPage("changes/12", true);
		assertEquals(200, home.statusCode(), home.body());
		assertTrue(home.body().contains("ORIGINAL_URI"), home.body());
		// the site picker's action: the sites as select2 choices, wrapped in the page's callback
		HttpResponse<String> sites = firstWebClientPage("select2?noallsiteoption=no&callback=pick", true);
		assertEquals(200, sites.statusCode(), sites.body());
		assertTrue(sites.body().startsWith("pick([") && sites.body().contains("\"id\":\"-1\""), sites.body());
		assertEquals(500, firstWebClientPage("select2?callback=alert(1)", true).statusCode());
		// a notification's link: marked read, then on to its type's page for the record
		execute("INSERT INTO NotificationAttributes (NOTIFY_TYPE, MESSAGE_KEY, MESSAGE_URL_KEY) VALUES (?, ?, ?)", "site-test", "sdp.site.test", "/SiteDef.do?siteID={0}");
		long notification = execute("INSERT INTO DynamicNotifications (MODULE, MODULEID, NOTIFY_TYPE, NOTIFY_TIME) VALUES (?, ?, ?, ?)", "Site", 5, "site-test", 1000);
		execute("INSERT INTO UserNotifications (DYNAMICNOTIFICATIONID, USERID) SELECT ?, USER_ID FROM AaaLogin WHERE NAME = ?", notification, "administrator");
		HttpResponse<String> opened = firstWebClientPage("notifications?action=redirectModuleUrl&notifyType=site-test&moduleId=5&dynamicNotifId=" + notification, true);
		assertEquals(302, opened.statusCode(), opened.body());
		String location = opened.headers().firstValue("Location").orElse("");
		assertTrue(location.startsWith("/SiteDef.do") && location.endsWith("?siteID=5"), location);
		// the request already runs in the record's help desk (the administrator's default): no switch, no cookie
		assertFalse(opened.headers().allValues("Set-Cookie").stream().anyMatch(c -> c.startsWith("PORTALID=")), opened.headers().toString());
		assertEquals(true, row("SELECT ISREAD FROM UserNotifications WHERE DYNAMICNOTIFICATIONID = ?", notification).get(0));
	}

	@Test
	void aSiteAddedOverTheAPIIsWrittenToTheUsersAuditUnderItsName() throws Exception {
		HttpResponse<String> added = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(base + "/api/v3/sites"))
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("administrator:administrator".getBytes(StandardCharsets.UTF_8)))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString("input_data=" + URLEncoder.encode("{\"site\":{\"name\":\"Audited site\"}}", StandardCharsets.UTF_8))).build(),
				HttpResponse.BodyHandlers.ofString());
		assertEquals(201, added.statusCode(), added.body());
		assertEquals(List.of("site", "ADD"), row("SELECT MODULE, ACTION FROM UserAuditLog WHERE NAME = ?", "Audited site"));
	}

	/** Posts input_data to a v3 API path as the administrator; the answer's body. */
	static String post(String path, String input) {
		try {
			return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(base + "/api/v3/" + path)).header("Content-Type", "application/x-www-form-urlencoded")
					.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("administrator:administrator".getBytes(StandardCharsets.UTF_8)))
					.POST(HttpRequest.BodyPublishers.ofString("input_data=" + URLEncoder.encode(input, StandardCharsets.UTF_8))).build(), HttpResponse.BodyHandlers.ofString()).body();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static HttpResponse<String> api(String path) throws Exception {
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(base + "/api/v3/" + path))
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("administrator:administrator".getBytes(StandardCharsets.UTF_8))).build(),
				HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * The custom filters of a module's list view (entity list_view_filter): its filters that the user may see (his own,
	 * the public ones) are listed, others' private ones not; a filter that the web client adds is listed at once (the
	 * listener reloads the module's cache) and audited under its module; the filters' page (ListViewFilterAction) is
	 * for who may add filters to the module, and no one may to a module behind a licence the build never grants.
	 */
	@Test
	void aModulesFiltersAreListedToWhoMayViewThem() throws Exception {
		long admin = ((Number) row("SELECT USER_ID FROM AaaLogin WHERE NAME = ?", "administrator").get(0)).longValue();
		Function<String, String> add = input -> post("list_view_filters", input);
		long mine = new JSONObject(add.apply("{\"list_view_filter\":{\"name\":\"my_sites\",\"display_name\":\"My sites\",\"module\":\"site\",\"scope\":1}}"))
				.getJSONObject("list_view_filter").getLong("id");
		long owner = new JSONObject(post("users", "{\"user\":{\"name\":\"filterowner\"}}")).getJSONObject("user").getLong("id");
		add.apply("{\"list_view_filter\":{\"name\":\"public_sites\",\"display_name\":\"Public sites\",\"module\":\"site\",\"scope\":2,\"created_by\":{\"id\":" + owner + "}}}");
		add.apply("{\"list_view_filter\":{\"name\":\"others_private\",\"display_name\":\"Others private\",\"module\":\"site\",\"scope\":1,\"created_by\":{\"id\":" + owner + "}}}");
		String showAll = "list_view_filters/_show_all?input_data=" + URLEncoder.encode("{\"show_all\":{\"module\":\"site\"}}", StandardCharsets.UTF_8);
		HttpResponse<String> listed = api(showAll);
		assertEquals(200, listed.statusCode(), listed.body());
		assertTrue(listed.body().contains("public_sites"), listed.body());
		assertFalse(listed.body().contains("others_private"), listed.body());

		assertTrue(listed.body().contains("my_sites"), listed.body());
		// the web client turns the user's own filter off: no longer listed (the listener reloads the module's filters)
		HashMap<String, Object> webClient = new HashMap<>();
		webClient.put("fromWebClient", true);
		APIRequest disable = SDPAPIUtil.invokeConvenienceOperation("list_view_filter", mine, "/list_view_filters/" + mine + "/_disable", EntityOperation.UPDATE,
				new JSONObject(), admin, "disable", null, false, false, false, true, webClient);
		assertTrue(SDPAPIUtil.isAPICallSuccessfull(disable), disable.er.getResultJSON(disable.operation).toString());
		assertFalse(api(showAll).body().contains("my_sites"));
		assertEquals(List.of("site", "edit"), row("SELECT MODULE, OPERATION FROM AdminAuditHistory WHERE ENTITY = ? AND ENTITYID = ? AND OPERATION <> ?", "list_view_filter", mine, "add"));

		// one added over the API by its internal name is listed with them
		String nameless = add.apply("{\"list_view_filter\":{\"display_name\":\"Leeds sites\",\"module\":\"site\"}}");
		assertTrue(nameless.contains("\"status_code\":4012") && nameless.contains("\"field\":\"name\""), nameless);
		String added = add.apply("{\"list_view_filter\":{\"name\":\"leeds_sites\",\"display_name\":\"Leeds sites\",\"module\":\"site\"}}");
		assertTrue(added.contains("\"status_code\":2000"), added);
		String withAdded = api(showAll).body();
		assertTrue(withAdded.contains("\"name\":\"leeds_sites\""), withAdded);
		// a name that is no entity's (a custom view's), or none, has no filters to add or list
		String customView = add.apply("{\"list_view_filter\":{\"name\":\"v\",\"display_name\":\"V\",\"module\":\"custom_view_site\"}}");
		assertTrue(customView.contains("\"status_code\":4002"), customView);
		HttpResponse<String> noModule = api("list_view_filters?input_data=" + URLEncoder.encode("{\"list_info\":{}}", StandardCharsets.UTF_8));
		assertTrue(noModule.body().contains("\"status_code\":4002"), noModule.body());
		assertEquals(302, get("ListViewFilterAction", "module=task", true).statusCode());

		HttpResponse<String> page = get("ListViewFilterAction", "module=site", true);
		assertEquals(200, page.statusCode(), page.body());
		assertEquals(302, get("ListViewFilterAction", "module=asset", true).statusCode());
	}

	/**
	 * The two-factor filter (TfaOperationFilter, after the Security Filter on the v3 API) hands on a call whose URL rule
	 * names no second factor; the admin configuration's second factor is off while no help desk is set.
	 */
	@Test
	void aCallWhoseRuleNamesNoSecondFactorPassesTheTwoFactorFilter() throws Exception {
		execute("INSERT INTO IDSFwEndpointAccessRule (DISPLAY_NAME, ACCESS_TYPE_FLAG) VALUES (?, ?)", "OPERATION_TFA", 3);
		HttpResponse<String> events = api("wfevents");
		assertEquals(200, events.statusCode(), events.body());
		assertFalse(MFAConfigurationUtil.isTFAForAdminConfigurationEnabled());
	}
	/**
	 * TFAAction (the web client's /RestAPI/TwoFactorAction): the two-factor login rules are answered without the users
	 * no longer active, whom it lists apart; saving rules is refused while no second factor is on (the framework's stand-in).
	 */
	@Test
	void theTwoFactorLoginRulesLeaveOutInactiveUsersAndAreNotSavedWithoutASecondFactor() throws Exception {
		long active = new JSONObject(post("users", "{\"user\":{\"name\":\"Present\"}}")).getJSONObject("user").getLong("id");
		long inactive = new JSONObject(post("users", "{\"user\":{\"name\":\"Gone\",\"status\":\"INACTIVE\"}}")).getJSONObject("user").getLong("id");
		execute("INSERT INTO LoginConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES (?, ?, ?)", "TFA", "TFA_LOGIN_RULE",
				"[{\"field\":\"users\",\"condition\":\"is\",\"values\":[" + active + "," + inactive + "]}]");
		String workingFolder = System.getProperty("user.dir");
		System.setProperty("user.dir", new File("target").getAbsolutePath());
		try {
			HttpResponse<String> rules = open("/RestAPI/TwoFactorAction?method=getTFALoginRules", true);
			assertEquals(200, rules.statusCode(), rules.body());
			JSONObject got = new JSONObject(rules.body());
			assertEquals("[" + active + "]", got.getJSONArray("tfa_login_rules").getJSONObject(0).getJSONArray("values").toString());
			assertEquals("[" + inactive + "]", got.getJSONArray("tfa_login_rules_inactive_users").toString());
			HttpResponse<String> saved = open("/RestAPI/TwoFactorAction?method=saveTFALoginRules&input_data=" + URLEncoder.encode("{\"tfa_login_rules\":[]}", StandardCharsets.UTF_8), true);
			assertEquals(400, saved.statusCode(), saved.body());
			assertEquals("tfa.login.rules.tfa.disabled", new JSONObject(saved.body()).getString("eSTATUS"));
		} finally {
			System.setProperty("user.dir", workingFolder);
		}
	}
}
