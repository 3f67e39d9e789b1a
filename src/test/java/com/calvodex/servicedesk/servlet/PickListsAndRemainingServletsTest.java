/*
 * Drives the Select2Servlet pick lists, plus the department, site and v3 pages they draw on, over
 * HTTP against a server started once by TestServer.start, with every request sent under Basic
 * authorization as the administrator. Fixture records are made through the v3 API (add) or the
 * department page (department), and their ids are read straight from the database with value. Each
 * test then asks the pick list for a search text that only its own records should match, and
 * checks the ids, names and order that come back. The server and database are shared by all tests
 * of the class.
 */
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
	/**
	 * Both are set once in start and read by every helper; base ends with a slash, so paths are
	 * appended without a leading one.
	 */
	static String base;

	@BeforeAll
	static void start() throws Exception {
		tomcat = TestServer.start();
		// The connector's actual local port forms base, so the helpers reach whatever port the
		// server bound.
		base = "http://localhost:" + tomcat.getConnector().getLocalPort() + "/";
	}

	/**
	 * Sends a GET to base plus path with a fresh HttpClient and reads the body as a string; the
	 * status is left to the caller, so a refused request still returns normally.
	 */
	static HttpResponse<String> get(String path) throws Exception {
		HttpRequest request = HttpRequest.newBuilder(URI.create(base + path))
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("administrator:administrator".getBytes(StandardCharsets.UTF_8))).build();
		return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * The form string goes out as the url-encoded body unchanged, so its values must already be
	 * encoded, as add and department do through params.
	 */
	static HttpResponse<String> post(String path, String form) throws Exception {
		HttpRequest request = HttpRequest.newBuilder(URI.create(base + path)).header("Content-Type", "application/x-www-form-urlencoded")
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("administrator:administrator".getBytes(StandardCharsets.UTF_8)))
				.POST(HttpRequest.BodyPublishers.ofString(form)).build();
		return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
	}

	/** Adds one record of a v3 entity (its plural path, its name and fields); its id. */
	static long add(String path, String entity, JSONObject fields) throws Exception {
		// The fields are wrapped under the entity's name and sent as input_data, e.g. entity queue
		// with {"name":"Pickers"} posts {"queue":{"name":"Pickers"}} encoded.
		String added = post("api/v3/" + path, "input_data=" + params(new JSONObject().put(entity, fields).toString())).body();
		// A reply without the entity's key fails here with the whole body as the message, before
		// getJSONObject would throw.
		assertTrue(new JSONObject(added).has(entity), added);
		return new JSONObject(added).getJSONObject(entity).getLong("id");
	}

	/** Adds a department of the default site on the department page, which makes its CI; its id. */
	static long department(String name) throws Exception {
		// The page's reply is not checked; location=1 is the site the query below filters on, and
		// if no department was made value returns null and parseLong throws.
		post("DepartmentDef.do", "mode=add&ciTypeId=" + value("SELECT TYPEID FROM CIType WHERE TYPENAME = ?", "Department") + "&ciName=" + params(name) + "&location=1");
		return Long.parseLong(value("SELECT DEPTID FROM DepartmentDefinition WHERE DEPTNAME = ? AND SITEID = ?", name, 1L));
	}

	/**
	 * Binds the values by position from 1 and returns the first column of the first row as a
	 * string, or null when there is no row; further rows are ignored, and each call opens and
	 * closes its own connection.
	 */
	static String value(String sql, Object... values) throws Exception {
		try (Connection c = RelationalAPI.getInstance().newConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				ps.setObject(i + 1, values[i]);
			}
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getString(1) : null;
			}
		}
	}

	/**
	 * UTF-8 url-encoding for a query parameter or form value; a space becomes a plus sign.
	 */
	static String params(String json) {
		return URLEncoder.encode(json, StandardCharsets.UTF_8);
	}

	@Test
	void theUsersPickListFindsAUserByEmailWithHisDepartment() throws Exception {
		long dept = department("Picking");
		long user = add("users", "user", new JSONObject().put("name", "Quentin Picker").put("employee_id", "E-77").put("email_id", "qp@example.org")
				.put("department", new JSONObject().put("id", dept)));

		// searchOptions=email matches the term against the e-mail, so the partial qp@example must
		// find exactly this user, together with his department's name and employee id.
		HttpResponse<String> found = get("servlet/Select2Servlet?module=user&searchTerm=qp@example&searchOptions=email");
		assertEquals(200, found.statusCode(), found.body());
		JSONArray users = new JSONArray(found.body());
		assertEquals(1, users.length(), found.body());
		assertEquals(user, users.getJSONObject(0).getLong("id"));
		assertEquals("Picking", users.getJSONObject(0).getString("deptName"));
		assertEquals("E-77", users.getJSONObject(0).getString("employeeId"));

		// The same term checked against names finds nothing, since Quentin Picker does not hold
		// it.
		HttpResponse<String> byName = get("servlet/Select2Servlet?module=user&searchTerm=qp@example&searchOptions=name");
		assertEquals(0, new JSONArray(byName.body()).length(), byName.body());
	}

	@Test
	void theDepartmentsPickListHoldsTheSelectedOnesBesideTheMatches() throws Exception {
		long kept = department("Archive");
		department("Payroll");
		long old = department("Payroll old");
		// Payroll old is deleted through the page by its CI id from PortalDepartments, so of the
		// two departments matching pay only Payroll remains.
		post("DepartmentDef.do", "mode=delete&deptID=" + value("SELECT CIID FROM PortalDepartments WHERE DEPTID = ?", old));

		// callback=cb wraps the array as cb([...]), and selectedElementIds brings in Archive
		// although it does not match pay.
		HttpResponse<String> listed = get("servlet/Select2Servlet?module=department&callback=cb&searchText=pay&params=" + params("{\"module\":\"department\",\"selectedElementIds\":\"" + kept + "\"}"));
		assertEquals(200, listed.statusCode(), listed.body());
		assertTrue(listed.body().startsWith("cb(["), listed.body());
		// substring(3, length - 1) strips the cb( prefix and the closing parenthesis, leaving the
		// bare array; the selected department is expected before the match.
		JSONArray choices = new JSONArray(listed.body().trim().substring(3, listed.body().trim().length() - 1));
		assertEquals(2, choices.length(), listed.body());
		assertEquals("Archive", choices.getJSONObject(0).getString("text"));
		assertEquals("Payroll", choices.getJSONObject(1).getString("text"));
	}

	@Test
	void theGroupsPickListKeepsToTheSelectedSite() throws Exception {
		// a site of its own groups (the site form's groups setting; the API's add keeps to the default site's)
		post("SiteDef.do", "mode=add&siteName=Pick+site&groupsSetting=custom&roleDetails=" + params("{\"orgroles\":[{\"role_details\":[]}]}") + "&addButton=Save");
		// site stays 0 when no listed site has the name; the loop keeps the last match among the
		// first 100 sites.
		long site = 0;
		for (Object listed : new JSONObject(get("api/v3/sites?input_data=" + params("{\"list_info\":{\"row_count\":100}}")).body()).getJSONArray("sites")) {
			site = "Pick site".equals(((JSONObject) listed).getString("name")) ? ((JSONObject) listed).getLong("id") : site;
		}
		// One group is added in the new site and one without a site; only the first may be listed
		// for selectedSiteIds.
		long group = add("queues", "queue", new JSONObject().put("name", "Pickers").put("siteid", site));
		add("queues", "queue", new JSONObject().put("name", "Pickers elsewhere"));

		HttpResponse<String> listed = get("servlet/Select2Servlet?module=group&searchText=pick&params=" + params("{\"module\":\"group\",\"selectedSiteIds\":\"" + site + "\"}"));
		assertEquals(200, listed.statusCode(), listed.body());
		JSONArray groups = new JSONArray(listed.body());
		assertEquals(1, groups.length(), listed.body());
		assertEquals(group, groups.getJSONObject(0).getLong("id"));
		assertEquals("Pickers", groups.getJSONObject(0).getString("name"));
	}

	@Test
	void aSiteAddedOverTheApiListsTheDefaultGroups() throws Exception {
		// the API's add: the site's groups refer to the default ones, those without a site
		long site = add("sites", "site", new JSONObject().put("name", "Referring site"));
		long group = add("queues", "queue", new JSONObject().put("name", "Referred desk"));

		// Only Referred desk matches referred, and it should be listed for the new site although
		// the group has no site.
		HttpResponse<String> listed = get("servlet/Select2Servlet?module=group&searchText=referred&params=" + params("{\"module\":\"group\",\"selectedSiteIds\":\"" + site + "\"}"));
		assertEquals(200, listed.statusCode(), listed.body());
		JSONArray groups = new JSONArray(listed.body());
		assertEquals(1, groups.length(), listed.body());
		assertEquals(group, groups.getJSONObject(0).getLong("id"));
	}

	@Test
	void approversWithoutTheirParentRecordAndCustomFiltersOfAnUnlicensedModuleAreRefused() throws Exception {
		// The approvers list without the id of its parent record is refused with 400.
		HttpResponse<String> refused = get("servlet/Select2Servlet?module=approvers");
		assertEquals(400, refused.statusCode(), refused.body());

		// A custom filter on the asset entity is answered with a redirect to the authorization
		// error page, not with a 4xx status.
		HttpResponse<String> unlicensed = get("servlet/Select2Servlet?module=customfilter_supportGroup&entity=asset&params=" + params("{\"module\":\"customfilter_supportGroup\"}"));
		assertEquals(302, unlicensed.statusCode(), unlicensed.body());
		assertTrue(unlicensed.headers().firstValue("Location").orElse("").endsWith("/jsp/AuthError.jsp"));
	}
}
