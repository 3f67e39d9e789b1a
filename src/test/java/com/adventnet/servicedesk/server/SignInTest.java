package com.adventnet.servicedesk.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.catalina.startup.Tomcat;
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

	static HttpResponse<String> get(String path, String user, String password) throws Exception {
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(base + path)).header("Authorization",
				"Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8))).build(), HttpResponse.BodyHandlers.ofString());
	}

	@Test
	void theAdministratorPassesTheRoleCheckAndAWrongPasswordIsRefused() throws Exception {
		// SecuritySettingsAction lets only SDAdmin (or SDOrgAdmin) in
		HttpResponse<String> admin = get("/SecuritySettings.do?action=show", "administrator", "administrator");
		assertEquals(200, admin.statusCode());
		assertFalse(admin.body().contains("not authorized"), admin.body());
		assertTrue(get("/SecuritySettings.do?action=show", "administrator", "guess").body().contains("not authorized"));
	}
}
