package com.adventnet.servicedesk.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.adventnet.db.api.RelationalAPI;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Base64;

import org.apache.catalina.startup.Tomcat;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Signing in through the sign-in host's stand-in (web.xml's SignInFilter) with the seeded administrator, on SDServer.start. */
class SignInTest {

	static Tomcat tomcat;
	static String base;

	@BeforeAll
	static void start() throws Exception {
		System.setProperty("servicedesk.db.url", "jdbc:h2:mem:signin;MODE=PostgreSQL;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;DB_CLOSE_DELAY=-1");
		tomcat = SDServer.start(0);
		base = "http://localhost:" + tomcat.getConnector().getLocalPort() + "/api/v3/";
	}

	@AfterAll
	static void stop() throws Exception {
		tomcat.stop();
		tomcat.destroy();
	}

	static HttpResponse<String> addMode(String name, String user, String password) throws Exception {
		String input = "input_data=" + URLEncoder.encode("{\"mode\":{\"name\":\"" + name + "\"}}", StandardCharsets.UTF_8);
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + "modes")).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(input));
		request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
		return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	static Object ownerOfAdd(String modeResponse) throws Exception {
		long id = new JSONObject(modeResponse).getJSONObject("mode").getLong("id");
		try (Connection c = RelationalAPI.getInstance().newConnection();
				PreparedStatement ps = c.prepareStatement("SELECT OPERATIONOWNERID FROM AdminAuditHistory WHERE ENTITYID = ? AND OPERATION = ?")) {
			ps.setLong(1, id);
			ps.setString(2, "add");
			try (ResultSet rs = ps.executeQuery()) {
				rs.next();
				return rs.getObject(1);
			}
		}
	}

	static Object userIdOf(String login) throws Exception {
		try (Connection c = RelationalAPI.getInstance().newConnection(); PreparedStatement ps = c.prepareStatement("SELECT USER_ID FROM AaaLogin WHERE NAME = ?")) {
			ps.setString(1, login);
			try (ResultSet rs = ps.executeQuery()) {
				rs.next();
				return rs.getObject(1);
			}
		}
	}

	@Test
	void theAdministratorIsSignedInAndAWrongPasswordIsNot() throws Exception {
		HttpResponse<String> signed = addMode("Signed in", "administrator", "administrator");
		assertEquals(201, signed.statusCode(), signed.body());
		assertEquals(userIdOf("administrator"), ownerOfAdd(signed.body()));

		HttpResponse<String> wrong = addMode("Wrong password", "administrator", "guess");
		assertNotEquals(userIdOf("administrator"), wrong.statusCode() == 201 ? ownerOfAdd(wrong.body()) : null);
	}
}
