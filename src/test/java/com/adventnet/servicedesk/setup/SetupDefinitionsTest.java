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

/** The admin home and the setup definition pages (struts-config.xml) over HTTP on SDServer.start, as the signed-in administrator. */
class SetupDefinitionsTest {

	static Tomcat tomcat;
	static String base;

	@BeforeAll
	static void start() throws Exception {
		System.setProperty("servicedesk.db.url", "jdbc:h2:mem:setupdefinitions;MODE=PostgreSQL;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;DB_CLOSE_DELAY=-1");
		tomcat = SDServer.start(0);
		base = "http://localhost:" + tomcat.getConnector().getLocalPort();
	}

	@AfterAll
	static void stop() throws Exception {
		tomcat.stop();
		tomcat.destroy();
	}

	static HttpResponse<String> get(String path) throws Exception {
		HttpRequest request = HttpRequest.newBuilder(URI.create(base + path))
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("administrator:administrator".getBytes(StandardCharsets.UTF_8))).build();
		return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
	}

	/** Gives the administrator the role. */
	static void grant(String role) throws Exception {
		try (java.sql.Connection c = com.adventnet.db.api.RelationalAPI.getInstance().newConnection()) {
			for (String sql : new String[] {"INSERT INTO AaaRole (NAME) SELECT ? WHERE NOT EXISTS (SELECT 1 FROM AaaRole WHERE NAME = ?)",
					"INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) SELECT a.ACCOUNT_ID, r.ROLE_ID FROM AaaAccount a, AaaLogin l, AaaRole r WHERE a.LOGIN_ID = l.LOGIN_ID AND l.NAME = 'administrator' AND r.NAME = ?"}) {
				try (java.sql.PreparedStatement ps = c.prepareStatement(sql)) {
					ps.setString(1, role);
					if (sql.startsWith("INSERT INTO AaaRole")) {
						ps.setString(2, role);
					}
					ps.executeUpdate();
				}
			}
		}
	}

	@Test
	void adminHomeOpensTheAdminTabAndListsTheSettingsTheUserMayConfigure() throws Exception {
		assertTrue(get("/AdminHome.do").body().contains("<dt>tabName</dt>"));
		org.json.JSONObject settings = new org.json.JSONObject(get("/AdminHome.do?method=adminSettings").body());
		assertTrue(settings.getJSONArray("admin_settings").toString().contains("/SetUpWizard.do?forwardTo=site"), settings.toString());
	}

	@Test
	void regionsAreForTheOrganizationAdministratorOnly() throws Exception {
		assertTrue(get("/LocationDef.do").body().contains("not authorized"));
		grant("SDOrgAdmin");
		String page = get("/LocationDef.do").body();
		assertTrue(page.contains("<dt>viewName</dt><dd>RegionListView</dd>"), page);
	}

	@Test
	void vendorsAndProductsStayBehindTheAssetsModule() throws Exception {
		// no licence enables the Assets module, so even the administrator is refused
		assertTrue(get("/VendorDef.do").body().contains("not authorized"));
		assertTrue(get("/ProductDef.do").body().contains("not authorized"));
	}
}
