/*
 * Checks sign-in on the shared test server with the seeded administrator. It shows that an
 * unsigned call is refused with a Basic challenge and that a wrong password is refused. It also
 * shows that a signed-in request runs as that user and that form values are read as UTF-8. get
 * signs in with any login and password, while post always signs in as the administrator; results
 * are read from the responses or through the data layer with hasRole and ServiceDeskUtil.
 */
package com.adventnet.servicedesk.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import org.apache.catalina.startup.Tomcat;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/** Signing in through the sign-in host's stand-in (web.xml's SignInFilter) with the seeded administrator, on SDServer.start: a page that checks a role. */
@Tag("server")
class SignInTest {

	static Tomcat tomcat;
	static String base;

	@BeforeAll
	static void start() throws Exception {
		tomcat = TestServer.start();
		base = "http://localhost:" + tomcat.getConnector().getLocalPort();
	}

	/**
	 * Takes the login and password apart so a wrong password can be sent.
	 */
	static HttpResponse<String> get(String path, String user, String password) throws Exception {
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(base + path)).header("Authorization",
				"Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8))).build(), HttpResponse.BodyHandlers.ofString());
	}

	static HttpResponse<String> post(String path, String form) throws Exception {
		return send(path, form, true);
	}

	/**
	 * Posts a form-encoded body; with signed false no Authorization header is sent, which is how
	 * the unsigned case is made.
	 */
	static HttpResponse<String> send(String path, String form, boolean signed) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path)).header("Content-Type", "application/x-www-form-urlencoded");
		if (signed) {
			request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("administrator:administrator".getBytes(StandardCharsets.UTF_8)));
		}
		return HttpClient.newHttpClient().send(request.POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * True when DBUtilities finds a first AaaRole row whose NAME matches, so a created role is
	 * seen in the database and not in the page.
	 */
	static boolean hasRole(String name) throws Exception {
		return DBUtilities.getInstance().getTheFirstRow("AaaRole", new Criteria(Column.getColumn("AaaRole", "NAME"), name, 0)) != null;
	}

	@Test
	void anUnsignedCallIsRefusedWithABasicChallengeAndAFormIsReadAsUtf8() throws Exception {
		// RoleDefAction has no role check of its own: the sign-in host lets no one in unsigned
		HttpResponse<String> unsigned = send("/RoleDef.do", "mode=add&name=SignIn+Unsigned&addButton=Save", false);
		// A refused call is 401 and its WWW-Authenticate header starts with Basic; a missing
		// header reads as "" and fails the check.
		assertEquals(401, unsigned.statusCode());
		assertTrue(unsigned.headers().firstValue("WWW-Authenticate").orElse("").startsWith("Basic"));
		// The refused call must leave no role behind, so the refusal came before the action ran.
		assertFalse(hasRole("SignIn Unsigned"));
		// signed in, the role is made, its name read from the form as UTF-8
		post("/RoleDef.do", "mode=add&name=" + URLEncoder.encode("Zürich SignIn", StandardCharsets.UTF_8) + "&addButton=Save");
		// URLEncoder sends ü as its UTF-8 bytes, percent-encoded; the exact-name lookup fails if
		// the server read the form in another charset.
		assertTrue(hasRole("Zürich SignIn"));
	}

	@Test
	void aSignedInRequestRunsInTheUsersHelpDesk() throws Exception {
		// a requester added over the API; his page reads his CI in the request's help desk
		HttpResponse<String> added = post("/api/v3/users", "input_data=" + URLEncoder.encode("{\"user\":{\"name\":\"SignIn Requester\"}}", StandardCharsets.UTF_8));
		// The new user's id is read as a string from user.id in the JSON answer and passed back as
		// the page's id parameter.
		String id = new JSONObject(added.body()).getJSONObject("user").getString("id");
		String page = get("/RequesterDef.do?id=" + id, "administrator", "administrator").body();
		// The page must list ciTypeId and must not list operation_failed; the body is the failure
		// message.
		assertTrue(page.contains("<dt>ciTypeId</dt>"), page);
		assertFalse(page.contains("<dt>operation_failed</dt>"), page);
	}

	@Test
	void theAdministratorIsATechnicianOfTheDefaultHelpDeskWithTheAdministrationRoles() throws Exception {
		// USER_ID is cast to Long, the type the ServiceDeskUtil calls take.
		Long admin = (Long) DBUtilities.getInstance().getResultObject("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "NAME"), "administrator", 0), "USER_ID");
		assertEquals("Technician", ServiceDeskUtil.getInstance().getUserType(admin));
		// containsAll passes if the user has at least these roles; other roles may be present too.
		assertTrue(ServiceDeskUtil.getInstance().getRolesOfUser(admin).containsAll(List.of("SDAdmin", "SDOrgAdmin", "ViewTechnician", "CreateDept",
				"ModifyInventoryWS", "EnableCMDB", "ModifyContract", "Resources not in any site")));
		// The administrator must not carry Restrict site access.
		assertFalse(ServiceDeskUtil.getInstance().getRolesOfUser(admin).contains("Restrict site access"));
		// SearchUserAction reads the signed-in user's type before it searches (a user of no type failed there)
		HttpResponse<String> search = post("/SearchRequester.do", "fromModule=signin");
		assertEquals(200, search.statusCode(), search.body());
		assertTrue(search.body().contains("SearchUserForm"), search.body());
	}

	@Test
	void theAdministratorPassesTheRoleCheckAndAWrongPasswordIsRefused() throws Exception {
		// SecuritySettingsAction lets only SDAdmin (or SDOrgAdmin) in
		HttpResponse<String> admin = get("/SecuritySettings.do?action=show", "administrator", "administrator");
		assertEquals(200, admin.statusCode());
		assertFalse(admin.body().contains("not authorized"), admin.body());
		// The same page with a wrong password is refused with 401, before any role check.
		assertEquals(401, get("/SecuritySettings.do?action=show", "administrator", "guess").statusCode());
	}
}
