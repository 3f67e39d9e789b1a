/*
 * Checks, over HTTP against the server TestServer.start brings up, that a path nothing serves
 * answers 404 with the error page, and that /ui/solutions is refused anonymously until non-login
 * solutions are enabled. Enabling it changes GlobalConfig for the rest of the run, and user.dir is
 * swapped for one request and put back in a finally block.
 */
package com.calvodex.servicedesk.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;

import java.io.File;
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

/** The error page and the non-login filter, on the program as SDServer.start wires them with web.xml. */
@Tag("server")
class ErrorServletAndNonLoginFilterTest {

	static Tomcat tomcat;
	static String base;

	@BeforeAll
	static void start() throws Exception {
		tomcat = TestServer.start();
		// No trailing slash, so the paths in this class begin with one.
		base = "http://localhost:" + tomcat.getConnector().getLocalPort();
	}

	/**
	 * An anonymous GET with no Authorization header, so the non-login filter decides.
	 */
	static HttpResponse<String> get(String path) throws Exception {
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(base + path)).build(), HttpResponse.BodyHandlers.ofString());
	}

	@Test
	void aPathThatServesNothingGetsTheErrorServletsPage() throws Exception {
		// Signed in, so the request gets past sign-in and reaches the not-found handling.
		HttpResponse<String> missing = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(base + "/no/such/page.html")).header("Authorization", "Basic " + Base64.getEncoder().encodeToString("administrator:administrator".getBytes(StandardCharsets.UTF_8))).build(),
				HttpResponse.BodyHandlers.ofString());
		assertEquals(404, missing.statusCode());
		assertTrue(missing.body().contains("Page not found"), missing.body());
	}

	@Test
	void solutionsPagePassesOnlyWithNonLoginAccessAndACustomModuleNeedsItsModule() throws Exception {
		HttpResponse<String> refused = get("/ui/solutions");
		assertTrue(refused.body().contains("Not authorized"), refused.body());

		// Turns non-login access to solutions on; it is not switched off again afterwards.
		GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("SOLUTION_VIEW_NONLOGIN", "SOLUTIONS_NONLOGIN", "true", null, null);
		// on to the web client, which has no route for it and sends it to its home page (its routes: conf/ui_routes.json, seen from target/)
		String workingFolder = System.getProperty("user.dir");
		// Set to target for this one request and restored in finally, so a failure cannot leave
		// later code resolving files from the wrong folder.
		System.setProperty("user.dir", new File("target").getAbsolutePath());
		HttpResponse<String> passed;
		try {
			passed = get("/ui/solutions");
		} finally {
			System.setProperty("user.dir", workingFolder);
		}
		assertEquals(200, passed.statusCode(), passed.body());
		assertTrue(passed.body().contains("ORIGINAL_URI"), passed.body());

		// The custom module path must give the not-found page, not a message that the module is
		// unavailable.
		HttpResponse<String> noModule = get("/ui/modules/cm_books/42");
		assertTrue(noModule.body().contains("Page not found") && !noModule.body().contains("is not available"), noModule.body());
	}
}
