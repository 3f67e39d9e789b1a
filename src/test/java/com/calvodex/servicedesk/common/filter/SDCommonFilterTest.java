/*
 * Checks that a user's temporary inline images under /inline/notes/<user id>/ pass the web filter
 * chain only for that user. The server is started once for the class, and its connector's port
 * gives the base address every request goes to. Each request is sent either with no credentials or
 * as the administrator. The administrator's user id is read from AaaLogin, so the expected answers
 * depend on whose folder the path names: the owner's own folder or the next user id.
 */
package com.calvodex.servicedesk.common.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.server.TestServer;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Base64;

import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/** SDCommonFilter in front of the users' temporary inline images, as SDServer.start wires it with web.xml. */
@Tag("server")
class SDCommonFilterTest {

	/**
	 * Shared by every test in the class and set once, in start.
	 */
	static Tomcat tomcat;
	static String base;

	@BeforeAll
	static void start() throws Exception {
		tomcat = TestServer.start();
		// The connector's local port is the one actually bound, so every request goes to the
		// running server's port.
		base = "http://localhost:" + tomcat.getConnector().getLocalPort();
	}

	/**
	 * Sends a GET to the given path, signed in as the administrator only when signedIn is true.
	 */
	static HttpResponse<String> get(String path, boolean signedIn) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path));
		if (signedIn) {
			// HTTP Basic credentials of the administrator, Base64-encoded from their UTF-8 bytes
			// as the scheme requires.
			request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("administrator:administrator".getBytes(StandardCharsets.UTF_8)));
		}
		// A new client is built per call, and java.net.http clients do not follow redirects by
		// default, so a 302 reaches the assertions as it is.
		return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	@Test
	void aUsersInlineImageIsForThatUserOnly() throws Exception {
		long admin;
		// The administrator's user id names the folder that user owns, and the id after it names a
		// folder the administrator does not own.
		try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = c.prepareStatement("SELECT USER_ID FROM AaaLogin WHERE NAME = ?")) {
			ps.setString(1, "administrator");
			ResultSet rs = ps.executeQuery();
			// The administrator login row must exist; the value is read from the first row.
			rs.next();
			admin = rs.getLong(1);
		}
		assertEquals(401, get("/inline/notes/" + admin + "/a.png", false).statusCode()); // the sign-in host lets no one in unsigned

		// Signed in but asking for the next user id's folder, the request is turned away with a
		// redirect instead of being served.
		assertEquals(302, get("/inline/notes/" + (admin + 1) + "/a.png", true).statusCode());
		// the owner passes on to the container, which holds no such file
		assertEquals(404, get("/inline/notes/" + admin + "/a.png", true).statusCode());
	}
}
