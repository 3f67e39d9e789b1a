package com.calvodex.servicedesk.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.server.SDServer;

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
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** 008_com's servlets, Struts actions and v2 API executors over HTTP on SDServer.start, signed in as the seeded administrator. */
class ServletsAndV2APITest {

	static Tomcat tomcat;
	static String base;

	@BeforeAll
	static void start() throws Exception {
		System.setProperty("servicedesk.db.url", "jdbc:h2:mem:servletsv2;MODE=PostgreSQL;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;DB_CLOSE_DELAY=-1");
		tomcat = SDServer.start(0);
		base = "http://localhost:" + tomcat.getConnector().getLocalPort() + "/";
	}

	@AfterAll
	static void stop() throws Exception {
		tomcat.stop();
		tomcat.destroy();
	}

	static HttpResponse<String> send(String method, String path, String form) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path))
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("administrator:administrator".getBytes(StandardCharsets.UTF_8)));
		if (form != null) {
			request.header("Content-Type", "application/x-www-form-urlencoded");
		}
		request.method(method, form == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(form));
		return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	static String query(String sql, Object... values) throws Exception {
		try (Connection c = RelationalAPI.getInstance().newConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				ps.setObject(i + 1, values[i]);
			}
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getString(1) : null;
			}
		}
	}

	@Test
	void approvalNotificationsAreSavedFromTheForm() throws Exception {
		HttpResponse<String> saved = send("POST", "ApprovalNotification.do", "isUpdate=true&onBackupApproverConfig=true&onApproveIfAlreadyApproved=true");
		assertEquals(200, saved.statusCode(), saved.body());
		assertEquals("TRUE", query("SELECT ISENABLED FROM NotificationContent WHERE MODULE = 'Approval' AND NOTIFICATIONTYPE = ?", "BackupApproverConfig").toUpperCase());
		assertEquals("FALSE", query("SELECT ISENABLED FROM NotificationContent WHERE MODULE = 'Approval' AND NOTIFICATIONTYPE = ?", "BackupApproverAction").toUpperCase());
		String log = query("SELECT MESSAGE FROM SystemLog WHERE COMPONENT = ?", "Approval Notification");
		assertTrue(log.contains("ApproveIfAlreadyApproved=true") && log.contains("ApprovalSendToBackupApprover=false"), log);
	}
}
