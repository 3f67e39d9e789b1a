/*
 * Runs the service desk's endpoints that the desktop server calls, and the admin pages that call
 * that server, over real HTTP against the server TestServer.start brings up. A JDK HttpServer on a
 * free localhost port serves the desktop server's paths, and start() writes its host, port and
 * protocol into GlobalConfig so the service desk's outbound calls land on it. Handlers append what
 * reaches them to the shared buffers synced and keysAsked, which tests read after the calls they
 * trigger. The buffers and the saved settings persist across the tests in the class, so each test
 * that needs valid server settings saves them itself. Database rows are seeded and read directly
 * through query, beside the HTTP calls.
 */
package com.calvodex.servicedesk.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.servicedesk.asset.thread.DCBundlingThread;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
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
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/**
 * The calls of the desktop-management server (not rebuilt) to 008_com's servlets, over HTTP on SDServer.start. Each
 * call's handshake key is checked at that server's HSKeyAuthenticator, which the test plays on a socket of its own
 * (the setting DesktopCentral SERVER/PORT points at it): it accepts the key "dc-key" only.
 */
@Tag("server")
class DesktopCentralServletsTest {

	/**
	 * Started once for the class; only its connector's bound port is used, to build base.
	 */
	static Tomcat tomcat;
	/**
	 * Serves the desktop server's paths on an ephemeral localhost port until stop() runs.
	 */
	static HttpServer desktopCentral;
	/**
	 * Ends with a slash, so the request paths in this class are appended without a leading one.
	 */
	static String base;
	/**
	 * Raw query string of each plug-in call, one per line; a StringBuffer because handlers run on
	 * the HttpServer's own thread while tests read from theirs.
	 */
	static final StringBuffer synced = new StringBuffer();
	/**
	 * Raw query string of each per-user key request, one per line, read by the agent download
	 * test.
	 */
	static final StringBuffer keysAsked = new StringBuffer();

	@BeforeAll
	static void start() throws Exception {
		tomcat = TestServer.start();
		base = "http://localhost:" + tomcat.getConnector().getLocalPort() + "/";
		// Port 0 lets the system pick a free port, read back later from getAddress() for
		// GlobalConfig and the settings JSON; a backlog of 0 takes the system default.
		desktopCentral = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		// The whole form body is URL-decoded and compared exactly, so only a body of precisely
		// HANDSHAKE_KEY=dc-key answers SUCCESS; an extra parameter answers FAILED. Both come with
		// status 200, so the caller has to read the body to tell them apart.
		desktopCentral.createContext("/servlets/HSKeyAuthenticator", exchange -> {
			String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			byte[] answer = (URLDecoder.decode(form, StandardCharsets.UTF_8).equals("HANDSHAKE_KEY=dc-key") ? "SUCCESS\r\n" : "FAILED\r\n").getBytes(StandardCharsets.UTF_8);
			// The response length is fixed up front, so it is taken from the encoded bytes and
			// must match what is written.
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		desktopCentral.createContext("/servlets/DCPluginServelet", exchange -> { // the technicians synced to it
			// Logged before answering, so the backlog test can look for addPlugInUser and the
			// login name in it.
			synced.append(exchange.getRequestURI().getRawQuery()).append('\n');
			byte[] answer = "<DCResponse><DCStatus status=\"sucess\"/></DCResponse>".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		desktopCentral.createContext("/DCRequestServlet", exchange -> { // the service desk's actions (DCBundlingUtil, DCCommonUtil): the key "dc-api-key" only
			String query = exchange.getRequestURI().getRawQuery();
			// The answer is chosen by the query's prefix. validateAPIkey answers Success only when
			// the query ends with &apiKey=dc-api-key, so the key has to be its last parameter.
			// isServerRunning answers running, and any other action gets the version block.
			String answer = query.startsWith("action=validateAPIkey&") ? "<DCResponse><APIStatus status=\"" + (query.endsWith("&apiKey=dc-api-key") ? "Success" : "Failed") + "\"/></DCResponse>"
					: query.startsWith("action=isServerRunning&") ? "<DCResponse><ServerStatus status=\"running\"/></DCResponse>"
					: "<DCResponse><VersionInfo buildnumber=\"101212102\" isMSP=\"false\" licenseType=\"Free\"/></DCResponse>";
			answer(exchange, answer);
		});
		desktopCentral.createContext("/dcapi/som/agents/", exchange -> { // the agents' settings and downloads
			// String.valueOf turns a missing query into the text null, so the contains checks
			// below simply fail instead of throwing.
			String path = exchange.getRequestURI().getPath(), query = String.valueOf(exchange.getRequestURI().getRawQuery());
			// Paths ending in /linuxSettings or /macSettings get settings JSON. Any other path
			// under the prefix is an agent download whose body is LocalOffice_ plus the platform
			// flag from the query; with neither linuxAgent=true nor macAgent=true it is
			// LocalOffice_windows, the text the save and download tests expect.
			answer(exchange, path.endsWith("/linuxSettings") ? "{\"isLinuxSettingsConfigured\":true}" : path.endsWith("/macSettings") ? "{}"
					: "LocalOffice_" + (query.contains("linuxAgent=true") ? "linux" : query.contains("macAgent=true") ? "mac" : "windows"));
		});
		desktopCentral.createContext("/api/1.3/userManagement/users/getAPIKeyForSDPUser", exchange -> { // a signed-in user's key (DCAPIChannel.getAPIKeyOfDCForUser)
			keysAsked.append(exchange.getRequestURI().getRawQuery()).append('\n');
			// The same key is returned for every request, Base64-encoded under
			// message_response.users.APIKEY; the raw query is logged so the download test can
			// check the user name that was sent.
			answer(exchange, "{\"status\":\"success\",\"message_response\":{\"users\":{\"APIKEY\":\"" + Base64.getEncoder().encodeToString("dc-user-key".getBytes(StandardCharsets.UTF_8)) + "\"}}}");
		});
		desktopCentral.start();
		// Points the service desk's desktop server settings at this HttpServer through three rows
		// under the DesktopCentral category; query returns null here, since an INSERT gives no
		// result set.
		query("INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES (?, ?, ?), (?, ?, ?), (?, ?, ?)",
				"DesktopCentral", "SERVER", "localhost", "DesktopCentral", "PORT", String.valueOf(desktopCentral.getAddress().getPort()), "DesktopCentral", "PROTOCOL", "http");
	}

	@AfterAll
	static void stop() throws Exception {
		// Stops only the HttpServer, with no grace period for exchanges in progress.
		desktopCentral.stop(0);
	}

	/**
	 * Shared reply for the later handlers: status 200, a length taken from the UTF-8 bytes, then
	 * close, which ends the exchange so the client receives the whole body.
	 */
	static void answer(com.sun.net.httpserver.HttpExchange exchange, String answer) throws java.io.IOException {
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	/** DCActions.do as the administrator: a GET, or a POST of the JSON given. */
	static JSONObject dcActions(String action, String json) throws Exception {
		// Every call signs in with HTTP Basic as administrator:administrator, and the action
		// travels in the query.
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + "DCActions.do?action=" + action))
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("administrator:administrator".getBytes(StandardCharsets.UTF_8)));
		// A null json leaves the builder's default GET; otherwise the JSON is posted with its
		// content type.
		if (json != null) {
			request.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(json));
		}
		// A new HttpClient per call, and the body must be a JSON object; any other reply, such as
		// an HTML error page, makes the JSONObject constructor throw.
		return new JSONObject(HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString()).body());
	}

	/**
	 * Sends no Authorization header, so it reaches the servlets that check their own handshake key
	 * rather than a signed-in user.
	 */
	static HttpResponse<String> post(String path, String contentType, String body) throws Exception {
		HttpRequest request = HttpRequest.newBuilder(URI.create(base + path)).header("Content-Type", contentType)
				.POST(HttpRequest.BodyPublishers.ofString(body)).build();
		return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * Runs one statement on a fresh connection, binding the values to positions 1, 2 and so on in
	 * order. It returns the first column of the first row as text, or null when the statement
	 * gives no result set or no rows; a COUNT(*) comes back as "0", not as a number.
	 */
	static String query(String sql, Object... values) throws Exception {
		try (Connection c = RelationalAPI.getInstance().newConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				ps.setObject(i + 1, values[i]);
			}
			// execute() returns false for an update count, which is how INSERTs end here.
			if (!ps.execute()) {
				return null;
			}
			try (ResultSet rs = ps.getResultSet()) {
				return rs.next() ? rs.getString(1) : null;
			}
		}
	}

	@Test
	void theVersionDetailsAreAnswered() throws Exception {
		// POSTs with an empty body as the administrator; the checks read the XML as text rather
		// than parsing it.
		HttpResponse<String> answer = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(base + "servlets/SDPAERequestHandler?action=getVersionDetails"))
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("administrator:administrator".getBytes(StandardCharsets.UTF_8))).POST(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString());
		assertTrue(answer.body().startsWith("<SDPVersionDetails><productName>"), answer.body());
		assertTrue(answer.body().contains("<isMSP>false</isMSP>"), answer.body());
	}

	/** The status page's answer, from the parameters a new install ships (or those a save or the server's start rewrote). */
	@Test
	void theStatusAnswersTheDesktopServersParameters() throws Exception {
		JSONObject status = dcActions("status", null);
		assertEquals("success", status.getString("call_status"), status.toString());
		// The expected customer_type follows the stored DC_MESSAGE: 0 only when it is
		// NOT_REQUIRED, and 1 otherwise, including when no row exists and message is null.
		String message = query("SELECT PARAMVALUE FROM DCParameters WHERE PARAMNAME = ?", "DC_MESSAGE");
		assertEquals("NOT_REQUIRED".equals(message) ? 0 : 1, status.getInt("customer_type"));
		// Each of the four entries must carry the string false, not a boolean; the entry's name
		// serves as the failure message.
		for (String error : new String[] {"not_enough_disk_space", "port_not_available_error", "timeout_error", "integration_error"}) {
			assertEquals("false", status.getJSONObject("error_summary").getJSONObject(error).getString("status"), error);
		}
	}

	/**
	 * The server's settings are checked at its servlet (the key, whether it runs, its build) and kept; the save marks
	 * it installed and downloads its agents into the home's agent folder.
	 */
	@Test
	void theDesktopServersSettingsAreCheckedAtItAndSaved() throws Exception {
		// The JSON is built up to api_key, so each call appends only the key and the closing
		// brace; the port is the HttpServer's.
		String settings = "{\"server_name\":\"localhost\",\"server_port\":\"" + desktopCentral.getAddress().getPort() + "\",\"is_https\":\"false\",\"api_key\":";
		// The forged key reaches the validateAPIkey handler, which answers Failed, so the save is
		// refused and nothing is kept.
		assertEquals("failure-invalidapikey", dcActions("modify_server_settings", settings + "\"forged\"}").getString("status"));
		assertEquals("success", dcActions("modify_server_settings", settings + "\"dc-api-key\"}").getString("status"));
		assertEquals("dc-api-key", dcActions("get_server_settings", null).getString("api_key"));
		JSONObject status = dcActions("status", null);
		assertEquals(4, status.getInt("dc_status"));
		assertEquals(0, status.getInt("customer_type"));
		// The save starts the agent downloads on DCBundlingThread instances; each live one is
		// joined for at most 30 seconds so the file exists before it is read. A finished thread is
		// simply absent from the snapshot, and a timeout leaves the failure to the file check.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread instanceof DCBundlingThread) {
				thread.join(30_000);
			}
		}
		// The zip holds exactly the text the agents handler answered for a Windows download,
		// written under the root directory's agent folder.
		assertEquals("LocalOffice_windows", Files.readString(Path.of(SDDataManager.getInstance().getRootDir(), "agent", "LocalOffice_windows.zip")));
	}

	/** The administrator's agent download asks the server for his key as a local login's (no domain) and answers the agent. */
	@Test
	void theAdministratorDownloadsTheWindowsAgentWithHisOwnKey() throws Exception {
		// Saves valid settings itself rather than relying on another test's save, since the order
		// of the tests is not guaranteed.
		String settings = "{\"server_name\":\"localhost\",\"server_port\":\"" + desktopCentral.getAddress().getPort() + "\",\"is_https\":\"false\",\"api_key\":\"dc-api-key\"}";
		assertEquals("success", dcActions("modify_server_settings", settings).getString("status"));
		// A GET as the administrator; the agent's body is passed back to him as the desktop server
		// answered it.
		HttpResponse<String> agent = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(base + "DCActions.do?action=download_windows_agent"))
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("administrator:administrator".getBytes(StandardCharsets.UTF_8))).build(), HttpResponse.BodyHandlers.ofString());
		assertEquals("LocalOffice_windows", agent.body());
		// The handler adds a newline after each query, so user=administrator followed by a newline
		// shows the name was the last parameter, with nothing appended to it.
		assertTrue(keysAsked.toString().contains("user=administrator\n"), keysAsked.toString());
	}

	@Test
	void aFailedInstallOfTheDesktopServerIsRecorded() throws Exception {
		// The same report is sent twice, first with a forged hs_key, which the servlet checks at
		// the HttpServer's handshake handler; it gets FAILED and answers 4001.
		HttpResponse<String> refused = post("servlets/MEProductStatusServlet", "application/json",
				"{\"product_name\":\"desktopcentral\",\"hs_key\":\"forged\",\"action\":\"post_service_status\",\"value\":{\"status_code\":100,\"message\":\"failed\"}}");
		assertEquals("4001", new JSONObject(refused.body()).getString("status_code"));
		HttpResponse<String> recorded = post("servlets/MEProductStatusServlet", "application/json",
				"{\"product_name\":\"desktopcentral\",\"hs_key\":\"dc-key\",\"action\":\"post_service_status\",\"value\":{\"status_code\":100,\"message\":\"failed\"}}");
		assertEquals("2000", new JSONObject(recorded.body()).getString("status_code"), recorded.body());
		// The deployment status is kept under the upper-case DESKTOPCENTRAL category, not the
		// mixed-case category the server settings use.
		assertEquals("2", query("SELECT PARAMVALUE FROM GlobalConfig WHERE CATEGORY = ? AND PARAMETER = ?", "DESKTOPCENTRAL", "DEPLOYMENTSTATUS"));
	}

	/** The desktop server's start syncs the technicians of its backlog to it, on threads of its own, and empties the backlog. */
	@Test
	void theDesktopServersStartSyncsTheTechniciansOfItsBacklog() throws Exception {
		// The password is passed through TestServer.webClientPassword before going into the user
		// JSON, and the whole JSON is URL-encoded as the input_data form field.
		String added = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(base + "api/v3/users")).header("Content-Type", "application/x-www-form-urlencoded")
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("administrator:administrator".getBytes(StandardCharsets.UTF_8)))
				.POST(HttpRequest.BodyPublishers.ofString("input_data=" + URLEncoder.encode("{\"user\":{\"name\":\"Bea Backlog\",\"email_id\":\"bea@example.com\",\"login_name\":\"bbacklog\",\"password\":\"" + TestServer.webClientPassword("Secret-1") + "\"}}",
						StandardCharsets.UTF_8))).build(), HttpResponse.BodyHandlers.ofString()).body();
		String user = String.valueOf(new JSONObject(added).getJSONObject("user").getLong("id"));
		// his inventory role and his backlog row, as the licensed technicians' add with that role makes them while the desktop server is down (UserAPIUtil.updateSDPUserToDC)
		query("INSERT INTO SDAuthorizedRole (ACCOUNT_ID, ROLE_ID) SELECT a.ACCOUNT_ID, r.ROLE_ID FROM AaaAccount a JOIN AaaLogin l ON l.LOGIN_ID = a.LOGIN_ID, AaaRole r"
				+ " WHERE l.USER_ID = ? AND r.NAME = ?", Long.valueOf(user), "ViewInventoryWS");
		// One backlog row for this user; the start report below is what drains it.
		query("INSERT INTO SDPDCTechnicianSyncBacklog (USERID, OPERATION) VALUES (?, ?)", Long.valueOf(user), "DUMMY");
		// A report with status_code 200 and the accepted key counts as the desktop server
		// starting, which launches the sync threads.
		HttpResponse<String> started = post("servlets/MEProductStatusServlet", "application/json",
				"{\"product_name\":\"desktopcentral\",\"hs_key\":\"dc-key\",\"action\":\"post_service_status\",\"value\":{\"status_code\":200,\"message\":\"started\"}}");
		assertEquals("2000", new JSONObject(started.body()).getString("status_code"), started.body());
		// Same bounded join as in the save test, since the sync also runs on DCBundlingThread
		// instances.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread instanceof DCBundlingThread) {
				thread.join(30_000);
			}
		}
		// The login name has to be followed by &, which rules out both a longer name with this
		// prefix and the name being the last parameter.
		assertTrue(synced.toString().contains("action=addPlugInUser") && synced.toString().contains("userName=bbacklog&"), synced.toString());
		// Counts the whole backlog table, not just this user's rows, so any other row left in it
		// would fail the check.
		assertEquals("0", query("SELECT COUNT(*) FROM SDPDCTechnicianSyncBacklog"));
	}

	@Test
	void aScanOfTheDesktopServerIsRefusedWithoutItsKeyAndKeptForTheInventoryWithIt() throws Exception {
		// With the forged handshake key the first message carries statuscode 4009.
		HttpResponse<String> refused = post("servlets/ScanDataServlet?computerName=dc-ws&HANDSHAKE_KEY=forged", "text/xml", "<?xml version=\"1.0\"?><DocRoot/>");
		assertEquals(4009, new JSONObject(refused.body()).getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("statuscode"));
		// An accepted scan is stored as its computerName plus .xml under the root directory's
		// scannedxmls folder.
		Path scans = Path.of(SDDataManager.getInstance().getRootDir(), "scannedxmls");
		try {
			post("servlets/ScanDataServlet?computerName=dc-ws&HANDSHAKE_KEY=dc-key", "text/xml", "<?xml version=\"1.0\"?><DocRoot/>");
			// the licence's device count refuses a device's add when the inventory reads the scan, not here
			assertTrue(Files.exists(scans.resolve("dc-ws.xml")));
		} finally {
			// Runs even when the check fails; the folder goes only when it is empty, since
			// deleteIfExists throws on a non-empty directory.
			Files.deleteIfExists(scans.resolve("dc-ws.xml"));
			Files.deleteIfExists(scans);
		}
	}

	@Test
	void aFailedScanReportWithAForgedKeyLeavesItsJobAlone() throws Exception {
		// A job row with job id 77 and no status or error message, which the forged report must
		// leave empty.
		query("INSERT INTO SDPJobsInfo (RESOURCENAME, DCJOBID) VALUES (?, ?)", "FAILED-WS", 77);
		// The report's job_id matches the row and its workstation name differs only in case, so
		// the forged handshake_key is the difference under test.
		post("servlets/AssetErrorReportingServlet", "application/json", "{\"handshake_key\":\"forged\",\"failed_asset_info\":[{\"job_id\":\"77\","
				+ "\"error_kb\":\"kb/2002\",\"error_message\":\"Access denied\",\"error_code\":\"2002\",\"workstation_name\":\"failed-ws\"}]}");
		// query gives null both for a null column and for a missing row; the row was inserted
		// above, so null here means the column stayed empty.
		assertEquals(null, query("SELECT STATUSID FROM SDPJobsInfo WHERE DCJOBID = ?", 77));
		assertEquals(null, query("SELECT DCERRORMESSAGE FROM SDPJobsInfo WHERE DCJOBID = ?", 77));
	}

	/** UserAPISupport.do as the user (login:password) given. */
	static String userSupport(String method, String user) throws Exception {
		// The method may carry further query parameters after its name, as the help desk call
		// does; the user is sent as Basic credentials.
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(base + "UserAPISupport.do?method=" + method))
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(user.getBytes(StandardCharsets.UTF_8))).build(), HttpResponse.BodyHandlers.ofString()).body();
	}

	/**
	 * The users' JSON calls answer the administrator (the desktop server's login details as it answers them, the sign-in
	 * settings, the help desks each user is a technician of) and send a requester, who holds neither view role, to the error page.
	 */
	@Test
	void theUsersSupportCallsAnswerTheAdministratorAndRefuseARequester() throws Exception {
		// Valid settings, so the integration reports as configured, running and with a valid key.
		dcActions("modify_server_settings", "{\"server_name\":\"localhost\",\"server_port\":\"" + desktopCentral.getAddress().getPort() + "\",\"is_https\":\"false\",\"api_key\":\"dc-api-key\"}");
		String admin = "administrator:administrator";
		JSONObject dc = new JSONObject(userSupport("getDCInfo", admin)).getJSONArray("user_get").getJSONObject(0).getJSONObject("dc_login_details");
		// isAPIKeyValid is compared as the string true, while the other two are read as booleans.
		assertTrue(dc.getBoolean("isDCIntegrated") && dc.getBoolean("isDCServerRunning") && "true".equals(dc.getString("isAPIKeyValid")), dc.toString());
		JSONObject info = new JSONObject(userSupport("getUserDCInfo", admin)).getJSONArray("user_get").getJSONObject(0);
		// Parameter first, then category, the reverse of the order the other GlobalConfig queries
		// in this class use.
		String globalConfig = "SELECT PARAMVALUE FROM GlobalConfig WHERE PARAMETER = ? AND CATEGORY = ?";
		// optString with a null default makes a missing field equal a missing GlobalConfig row,
		// both null.
		assertEquals(query(globalConfig, "IS_BAD_LOGIN_CONFIGURED", "SECURITY_SETTINGS"), info.optString("display_locked_user_details", null));
		assertEquals(query(globalConfig, "USER_DEFINED", "PII_GDPR_COMPLIANCE"), info.optString("enable_user_deletion_popup", null));

		// An account added with only a name, login and password and no role given here, used as
		// the requester below.
		String added = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(base + "api/v3/users")).header("Content-Type", "application/x-www-form-urlencoded")
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(admin.getBytes(StandardCharsets.UTF_8)))
				.POST(HttpRequest.BodyPublishers.ofString("input_data=" + URLEncoder.encode("{\"user\":{\"name\":\"Uma Support\",\"login_name\":\"uma.support\",\"password\":\"" + TestServer.webClientPassword("Uma2026pass") + "\"}}",
						StandardCharsets.UTF_8))).build(), HttpResponse.BodyHandlers.ofString()).body();
		String requester = String.valueOf(new JSONObject(added).getJSONObject("user").getLong("id"));
		// The administrator's user id, so both users' help desks are asked for in one call as a
		// comma-separated list.
		String administrator = query("SELECT USER_ID FROM AaaLogin WHERE NAME = ?", "administrator");
		// The entries come back in the order the ids were given: administrator first, then the new
		// account.
		JSONArray users = new JSONObject(userSupport("getPortalTechnicianHelpdeskDetails&userIDs=" + administrator + "," + requester, admin)).getJSONArray("user_details");
		assertEquals("IT Help Desk", users.getJSONObject(0).getJSONArray("associated_portals").getJSONObject(0).getString("name"), users.toString());
		assertEquals("Uma Support", users.getJSONObject(1).getString("name"));
		assertEquals(0, users.getJSONObject(1).getJSONArray("associated_portals").length());
		// Signed in as the new account, each of the three calls must answer the error page's Not
		// authorized text instead of data.
		for (String method : new String[] {"getDCInfo", "getUserDCInfo", "getPortalTechnicianHelpdeskDetails&userIDs=" + requester}) {
			assertTrue(userSupport(method, "uma.support:Uma2026pass").contains("Not authorized"), method);
		}
	}
}
