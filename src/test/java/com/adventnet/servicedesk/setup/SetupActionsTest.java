package com.adventnet.servicedesk.setup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.servicedesk.server.SDServer;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The setup and administration Struts actions (struts-config.xml) over HTTP on SDServer.start, as a signed-in user or none. */
class SetupActionsTest {

	static Tomcat tomcat;
	static String base;

	@BeforeAll
	static void start() throws Exception {
		System.setProperty("servicedesk.db.url", "jdbc:h2:mem:setupactions;MODE=PostgreSQL;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;DB_CLOSE_DELAY=-1");
		tomcat = SDServer.start(0);
		base = "http://localhost:" + tomcat.getConnector().getLocalPort();
	}

	@AfterAll
	static void stop() throws Exception {
		tomcat.stop();
		tomcat.destroy();
	}

	/** The page at that path, as the administrator when signedIn. */
	static HttpResponse<String> get(String path, boolean signedIn) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path));
		if (signedIn) {
			request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("administrator:administrator".getBytes(StandardCharsets.UTF_8)));
		}
		return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	@Test
	void agentScanSettingsStayBehindTheAssetsModule() throws Exception {
		// no licence enables the Assets module, so even the administrator is refused
		assertTrue(get("/AgentScanDef.do", true).body().contains("not authorized"));
	}

	@Test
	void securitySettingsAreForAdministratorsOnly() throws Exception {
		assertTrue(get("/SecuritySettings.do?action=show", false).body().contains("not authorized"));
		HttpResponse<String> admin = get("/SecuritySettings.do?action=show", true);
		assertEquals(200, admin.statusCode());
		assertTrue(!admin.body().contains("not authorized"));
	}
}
