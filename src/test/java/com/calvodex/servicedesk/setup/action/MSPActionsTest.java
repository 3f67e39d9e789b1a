package com.calvodex.servicedesk.setup.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.server.TestServer;
import com.calvodex.sdpod.v3api.bean.UserBean;
import com.calvodex.servicedesk.setup.util.MSPDCTechnicianUtil;
import com.calvodex.servicedesk.utils.MSPDCFormUtil;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/** The MSP edition's Struts actions of 002_com (struts-config.xml) over HTTP on SDServer.start, as the administrator. */
@Tag("server")
class MSPActionsTest {

	static Tomcat tomcat;
	/**
	 * Has no trailing slash, so the paths passed to get start with "/".
	 */
	static String base;

	@BeforeAll
	static void start() throws Exception {
		tomcat = TestServer.start();
		base = "http://localhost:" + tomcat.getConnector().getLocalPort();
	}

	/**
	 * Returns the response whatever its status, so callers check the status or body themselves.
	 */
	static HttpResponse<String> get(String path) throws Exception {
		HttpRequest request = HttpRequest.newBuilder(URI.create(base + path))
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("administrator:administrator".getBytes(StandardCharsets.UTF_8))).build();
		return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * Deletes before inserting, so each category and parameter has exactly one row;
	 * "DesktopCentral" and "DESKTOPCENTRAL" are written as distinct categories.
	 */
	static void setting(String category, String parameter, String value) throws Exception {
		try (Connection c = RelationalAPI.getInstance().newConnection();
				PreparedStatement delete = c.prepareStatement("DELETE FROM GlobalConfig WHERE CATEGORY = ? AND PARAMETER = ?");
				PreparedStatement insert = c.prepareStatement("INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES (?, ?, ?)")) {
			delete.setString(1, category);
			delete.setString(2, parameter);
			delete.executeUpdate();
			insert.setString(1, category);
			insert.setString(2, parameter);
			insert.setString(3, value);
			insert.executeUpdate();
		}
	}

	@Test
	void dcCustomerIdComesFromTheDesktopManagementServer() throws Exception {
		// no desktop-management server is set: the action answers that it is stopped
		assertTrue(get("/DCMSP.do?operation=getdccusid&accountName=Acme").body().contains("dc_stopped"));

		// a local replacement of the server: it runs, and knows Acme's customer id
		List<String> asked = new ArrayList<>();
		// Port 0 picks a free port, read back through getAddress when the settings are written.
		HttpServer dc = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// isServerRunning gets "running", a lookup naming Acme gets customer id 42, and anything
		// else an empty Response.
		dc.createContext("/", exchange -> {
			String query = exchange.getRequestURI().getRawQuery();
			asked.add(query);
			String xml = query.contains("action=isServerRunning") ? "<Response><ServerStatus status=\"running\"/></Response>"
					: query.contains("customerName=Acme") ? "<Response><CustomerInfo customerId=\"42\"/></Response>" : "<Response/>";
			byte[] body = xml.getBytes(StandardCharsets.UTF_8);
			// The exact body length is sent as the content length.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		dc.start();
		try {
			setting("DesktopCentral", "SERVER", "127.0.0.1");
			setting("DesktopCentral", "PORT", String.valueOf(dc.getAddress().getPort()));
			setting("DesktopCentral", "APIKEY", "dc-key");
			setting("DESKTOPCENTRAL", "DC_PLUGIN_MODE", "true");
			// An empty Response for an unknown account becomes -1 on the next lookup.
			assertEquals("dccustomerid:42", get("/DCMSP.do?operation=getdccusid&accountName=Acme").body());
			// The API key from GlobalConfig is sent on the customer-id request.
			assertTrue(asked.stream().anyMatch(q -> q.contains("action=getCustomerID") && q.contains("apiKey=dc-key")), asked.toString());
			assertEquals("dccustomerid:-1", get("/DCMSP.do?operation=getdccusid&accountName=Other").body());
			// the first account of the user is the MSP edition's, which this program is not licensed for
			assertEquals(500, get("/DCMSP.do?operation=getFirstCustomerID").statusCode());
		} finally {
			dc.stop(0);
		}
	}

	@Test
	void technicianIsSentToTheDesktopManagementServer() throws Exception {
		List<String> asked = new ArrayList<>();
		HttpServer dc = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		dc.createContext("/", exchange -> {
			asked.add(exchange.getRequestURI().getRawQuery());
			// Every request gets the same failure answer, whose message comes back to the caller.
			byte[] body = "<Response><DCStatus status=\"failure\" errorcode=\"2001\" message=\"No technician left\"/></Response>".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		dc.start();
		// A DC administrator with DC login enabled; props carries the user name sent to the
		// server.
		UserBean admin = new UserBean();
		admin.setDCRole("DCAdmin");
		admin.setEnableDCLogin(true);
		Properties props = new Properties();
		props.put("userName", "jo");
		try {
			setting("DesktopCentral", "SERVER", "127.0.0.1");
			setting("DesktopCentral", "PORT", String.valueOf(dc.getAddress().getPort()));
			setting("DesktopCentral", "APIKEY", "dc-key");
			setting("DESKTOPCENTRAL", "DC_PLUGIN_MODE", "false");
			// not in plug-in mode: nothing is sent
			assertEquals("", new MSPDCTechnicianUtil().updateSDPUserToDC(null, admin, null, "Save", props));
			assertTrue(asked.isEmpty(), asked.toString());

			setting("DESKTOPCENTRAL", "DC_PLUGIN_MODE", "true");
			setting("DESKTOPCENTRAL", "DEPLOYMENTSTATUS", "4");
			// the server's failure message comes back; an administrator is sent for all customers
			assertEquals("No technician left", new MSPDCTechnicianUtil().updateSDPUserToDC(null, admin, null, "Save", props));
			// The first recorded request carries the operation, the user, the role and "All
			// Customer" as the customers.
			assertTrue(asked.get(0).contains("action=addPlugInUser") && asked.get(0).contains("operation=Save") && asked.get(0).contains("userName=jo")
					&& asked.get(0).contains("role=DCAdmin") && asked.get(0).contains("customerNames=All+Customer"), asked.toString());
			// a guest's customers are the MSP edition's accounts, which this program is not licensed for: nothing is sent
			UserBean guest = new UserBean();
			guest.setDCRole("DCGuest");
			guest.setEnableDCLogin(true);
			assertEquals("", new MSPDCTechnicianUtil().updateSDPUserToDC(null, guest, null, "Save", new Properties()));
			// The guest call adds no request, so the administrator's remains the only one.
			assertEquals(1, asked.size(), asked.toString());
		} finally {
			dc.stop(0);
		}
	}

	@Test
	void softwarePackagesForTheCustomersAreRefused() throws Exception {
		List<String> asked = new ArrayList<>();
		HttpServer dc = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		dc.createContext("/", exchange -> {
			asked.add(exchange.getRequestURI().getRawQuery());
			byte[] body = "<Response><VersionInfo buildnumber=\"100200\" isMSP=\"true\"/></Response>".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		dc.start();
		Hashtable<Object, Object> packages = new Hashtable<>();
		packages.put(7, "7-Zip");
		try {
			setting("DesktopCentral", "SERVER", "127.0.0.1");
			setting("DesktopCentral", "PORT", String.valueOf(dc.getAddress().getPort()));
			setting("DesktopCentral", "APIKEY", "dc-key");
			// the packages' customers are the MSP edition's accounts, which this program is not licensed for
			IllegalStateException refused = assertThrows(IllegalStateException.class,
					() -> MSPDCFormUtil.getInstance().updateDCSoftwareInfo(packages));
			assertEquals("The MSP edition is not licensed", refused.getMessage());
			// Exactly one request, the version lookup, is made before the call is refused.
			assertTrue(asked.size() == 1 && asked.get(0).contains("action=getVersionDetails"), asked.toString());
		} finally {
			dc.stop(0);
		}
	}
}
