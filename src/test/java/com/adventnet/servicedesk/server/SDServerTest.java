/*
 * Starts the shared test server and calls what its web.xml serves: the handshake-key servlet, the
 * state filter, a Struts action and the notification servlet. send is the one way requests go out,
 * and post adds a form body without credentials.
 */
package com.adventnet.servicedesk.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.servicedesk.actionplugin.util.HSKeyGenerator;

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

/** Starts the program through SDServer.start on a free port and calls what its web.xml serves. */
@Tag("server")
class SDServerTest {

	static Tomcat tomcat;
	static String base;

	@BeforeAll
	static void start() throws Exception {
		tomcat = TestServer.start();
		base = "http://localhost:" + tomcat.getConnector().getLocalPort();
	}

	/**
	 * A new HttpClient per request; the body is read as a string.
	 */
	static HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
		return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * Sends no Authorization header, so the handshake servlet is reached unsigned.
	 */
	static HttpResponse<String> post(String path, String form) throws Exception {
		return send(HttpRequest.newBuilder(URI.create(base + path)).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(form)));
	}

	@Test
	void handshakeKeyIsAcceptedOnce() throws Exception {
		// The first post with a new key answers SUCCESS and a second post with the same key
		// answers FAILED, so a key is accepted only once; trim drops whitespace around the answer.
		String key = HSKeyGenerator.getKey();
		assertEquals("SUCCESS", post("/servlets/HSKeyAuthenticator", "HANDSHAKE_KEY=" + key).body().trim());
		assertEquals("FAILED", post("/servlets/HSKeyAuthenticator", "HANDSHAKE_KEY=" + key).body().trim());
	}

	@Test
	void stateFilterPassesOnlyListedViews() throws Exception {
		// a listed view reaches the container, which has no such file; any other is refused by the filter itself
		HttpResponse<String> listed = send(HttpRequest.newBuilder(URI.create(base + "/STATE_ID/5/ChangesList_HD_3.cc")).header("Authorization", "Basic " + Base64.getEncoder().encodeToString("administrator:administrator".getBytes(StandardCharsets.UTF_8))));
		HttpResponse<String> refused = send(HttpRequest.newBuilder(URI.create(base + "/STATE_ID/5/Other.cc")).header("Authorization", "Basic " + Base64.getEncoder().encodeToString("administrator:administrator".getBytes(StandardCharsets.UTF_8))));
		// The refused call gets 404 without the container's "is not available" text, which shows
		// the filter answered it, not the container.
		assertEquals(404, refused.statusCode());
		// Only the listed call's body is checked: its text shows it got past the filter to the
		// container.
		assertTrue(listed.body().contains("is not available"));
		assertFalse(refused.body().contains("is not available"));
	}

	@Test
	void strutsActionForwardsToItsPage() throws Exception {
		// A signed-in call to the Struts action must end in a 200 HTML page.
		HttpResponse<String> page = send(HttpRequest.newBuilder(URI.create(base + "/SCPProductDef.do")).header("Authorization", "Basic " + Base64.getEncoder().encodeToString("administrator:administrator".getBytes(StandardCharsets.UTF_8))));
		assertEquals(200, page.statusCode());
		assertTrue(page.body().contains("<html"));
	}

	@Test
	void pushedMessagesAreOnlyForASignedInUser() throws Exception {
		// Without an Authorization header the notification servlet answers 401.
		assertEquals(401, send(HttpRequest.newBuilder(URI.create(base + "/servlets/NotificationServlet"))).statusCode());
	}
}
