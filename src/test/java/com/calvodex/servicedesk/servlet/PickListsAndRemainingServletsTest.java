package com.calvodex.servicedesk.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.server.TestServer;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Base64;

import org.apache.catalina.startup.Tomcat;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/** 008_com's pick lists (Select2Servlet) and the servlets and executors brought in after them, over HTTP on SDServer.start, signed in as the seeded administrator. */
@Tag("server")
class PickListsAndRemainingServletsTest {

	static Tomcat tomcat;
	static String base;

	@BeforeAll
	static void start() throws Exception {
		tomcat = TestServer.start();
		base = "http://localhost:" + tomcat.getConnector().getLocalPort() + "/";
	}

	static HttpResponse<String> get(String path) throws Exception {
		HttpRequest request = HttpRequest.newBuilder(URI.create(base + path))
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("administrator:administrator".getBytes(StandardCharsets.UTF_8))).build();
		return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
	}

	/** Runs the statement; the generated key of an insert, else null. */
	static Long insert(String sql, Object... values) throws Exception {
		try (Connection c = RelationalAPI.getInstance().newConnection(); PreparedStatement ps = c.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
			for (int i = 0; i < values.length; i++) {
				ps.setObject(i + 1, values[i]);
			}
			ps.executeUpdate();
			try (ResultSet keys = ps.getGeneratedKeys()) {
				return keys.next() ? keys.getLong(1) : null;
			}
		}
	}

	static String params(String json) {
		return URLEncoder.encode(json, StandardCharsets.UTF_8);
	}

	@Test
	void theUsersPickListFindsAUserByEmailWithHisDepartment() throws Exception {
		Long dept = insert("INSERT INTO DepartmentDefinition (DEPTNAME) VALUES (?)", "Picking");
		Long user = insert("INSERT INTO AaaUser (FIRST_NAME) VALUES (?)", "Quentin Picker");
		insert("INSERT INTO SDUser (USERID, EMPLOYEEID) VALUES (?, ?)", user, "E-77");
		insert("INSERT INTO UserDepartment (USERID, DEPTID) VALUES (?, ?)", user, dept);
		Long contact = insert("INSERT INTO AaaContactInfo (EMAILID) VALUES (?)", "qp@example.org");
		insert("INSERT INTO AaaUserContactInfo (USER_ID, CONTACTINFO_ID) VALUES (?, ?)", user, contact);

		HttpResponse<String> found = get("servlet/Select2Servlet?module=user&searchTerm=qp@example&searchOptions=email");
		assertEquals(200, found.statusCode(), found.body());
		JSONArray users = new JSONArray(found.body());
		assertEquals(1, users.length(), found.body());
		assertEquals(user.longValue(), users.getJSONObject(0).getLong("id"));
		assertEquals("Picking", users.getJSONObject(0).getString("deptName"));
		assertEquals("E-77", users.getJSONObject(0).getString("employeeId"));

		HttpResponse<String> byName = get("servlet/Select2Servlet?module=user&searchTerm=qp@example&searchOptions=name");
		assertEquals(0, new JSONArray(byName.body()).length(), byName.body());
	}

	@Test
	void theDepartmentsPickListHoldsTheSelectedOnesBesideTheMatches() throws Exception {
		Long kept = insert("INSERT INTO DepartmentDefinition (DEPTNAME) VALUES (?)", "Archive");
		insert("INSERT INTO DepartmentDefinition (DEPTNAME) VALUES (?)", "Payroll");
		insert("INSERT INTO DepartmentDefinition (DEPTNAME, ISDELETED) VALUES (?, TRUE)", "Payroll old");

		HttpResponse<String> listed = get("servlet/Select2Servlet?module=department&callback=cb&searchText=pay&params=" + params("{\"module\":\"department\",\"selectedElementIds\":\"" + kept + "\"}"));
		assertEquals(200, listed.statusCode(), listed.body());
		assertTrue(listed.body().startsWith("cb(["), listed.body());
		JSONArray choices = new JSONArray(listed.body().trim().substring(3, listed.body().trim().length() - 1));
		assertEquals(2, choices.length(), listed.body());
		assertEquals("Archive", choices.getJSONObject(0).getString("text"));
		assertEquals("Payroll", choices.getJSONObject(1).getString("text"));
	}

	@Test
	void theGroupsPickListKeepsToTheSelectedSite() throws Exception {
		Long site = insert("INSERT INTO SDOrganization (NAME) VALUES (?)", "Pick site");
		insert("INSERT INTO SiteDefinition (SITEID) VALUES (?)", site);
		Long group = insert("INSERT INTO QueueDefinition (QUEUENAME, SITEID) VALUES (?, ?)", "Pickers", site);
		insert("INSERT INTO QueueDefinition (QUEUENAME) VALUES (?)", "Pickers elsewhere");

		HttpResponse<String> listed = get("servlet/Select2Servlet?module=group&searchText=pick&params=" + params("{\"module\":\"group\",\"selectedSiteIds\":\"" + site + "\"}"));
		assertEquals(200, listed.statusCode(), listed.body());
		JSONArray groups = new JSONArray(listed.body());
		assertEquals(1, groups.length(), listed.body());
		assertEquals(group.longValue(), groups.getJSONObject(0).getLong("id"));
		assertEquals("Pickers", groups.getJSONObject(0).getString("name"));
	}

	@Test
	void approversWithoutTheirParentRecordAndCustomFiltersOfAnUnlicensedModuleAreRefused() throws Exception {
		HttpResponse<String> refused = get("servlet/Select2Servlet?module=approvers");
		assertEquals(400, refused.statusCode(), refused.body());

		HttpResponse<String> unlicensed = get("servlet/Select2Servlet?module=customfilter_supportGroup&entity=asset&params=" + params("{\"module\":\"customfilter_supportGroup\"}"));
		assertEquals(302, unlicensed.statusCode(), unlicensed.body());
		assertTrue(unlicensed.headers().firstValue("Location").orElse("").endsWith("/jsp/AuthError.jsp"));
	}
}
