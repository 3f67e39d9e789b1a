/*
 * Starts the full server on its own in-memory database, then adds three sites through the v3 API
 * and report rows straight into the tables. The data covers a filtered tabular report with a pie
 * chart, a matrix report, and three widgets, the last owned by another user. Each test opens the
 * web client's reports route as the administrator. The chart widget's JSON is parsed, and the
 * matrix is cut out of the plain page's HTML. The refused widget's redirect is checked. The server
 * is stopped after all tests.
 */
package com.calvodex.servicedesk.reports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.server.SDServer;

import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Base64;

import org.apache.catalina.startup.Tomcat;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/**
 * A dashboard's report widgets (GenerateReportWidgetAction, the web client's route "reports"): a tabular report's chart
 * as label and value pairs, a matrix report's counts, and a widget the user may not open.
 */
@Tag("own-database")
class ReportWidgetActionTest {

	static Tomcat tomcat;
	static String base;
	/**
	 * HTTP Basic credentials of the administrator, Base64-encoded from their UTF-8 bytes and sent
	 * with every request.
	 */
	static final String AUTH = "Basic " + Base64.getEncoder().encodeToString("administrator:administrator".getBytes(StandardCharsets.UTF_8));

	@BeforeAll
	static void start() throws Exception {
		com.adventnet.servicedesk.server.TestDatabase.use("jdbc:h2:mem:reportwidgets;MODE=PostgreSQL;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;DB_CLOSE_DELAY=-1");
		RelationalAPI.init();
		// Port 0 binds any free port; the connector's local port then gives the real one.
		tomcat = SDServer.start(0);
		base = "http://localhost:" + tomcat.getConnector().getLocalPort();
		// Each pair is a site's name and description: two east sites and one west site.
		for (String[] site : new String[][]{{"North", "east"}, {"South", "east"}, {"West", "west"}}) {
			HttpResponse<String> added = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(base + "/api/v3/sites")).header("Authorization", AUTH)
					.header("Content-Type", "application/x-www-form-urlencoded")
					.POST(HttpRequest.BodyPublishers.ofString("input_data=" + URLEncoder.encode(new JSONObject().put("site", new JSONObject().put("name", site[0]).put("description", site[1])).toString(), StandardCharsets.UTF_8))).build(),
					HttpResponse.BodyHandlers.ofString());
			assertEquals(201, added.statusCode(), added.body());
		}
		// Report module 50 is the site entity, read through the API.
		update("INSERT INTO Report_Modules (MODULE_ID, MODULE_NAME, ENTITY_NAME, IS_API) VALUES (?, ?, ?, ?)", 50, "Sites", "site", true);
		// a tabular report with a pie chart of the sites by description, and a matrix of description x name
		update("INSERT INTO CustomReport_Details (REPORTID, REPORT_NAME, REPORT_TITLE, MODULE_ID, REPORTTYPE_ID, IS_PUBLIC, OWNERID, CHART_ID) "
				+ "SELECT ?, ?, ?, ?, ?, ?, USER_ID, ? FROM AaaLogin WHERE NAME = ?", 7, "Sites", "Sites by description", 50, 1, true, 1, "administrator");
		update("INSERT INTO CustomReport_DisplayCols (REPORTID, COLUMN_NAME, COLUMN_ORDER) VALUES (?, ?, ?)", 7, "name", 1);
		// the report's filter leaves South out
		update("INSERT INTO CustomReportFilterColumns (REPORTID, ORDERID, COLUMN_NAME, CRITERIA_NAME, \"VALUE\", MATCH_TYPE) VALUES (?, ?, ?, ?, ?, ?)", 7, 1, "name", "is", "[\"North\",\"West\"]", "AND");
		// Both the first and the second group are the description.
		update("INSERT INTO PieChartProperties (REPORTID, FIRST_GROUP_COLUMNNAME, SECOND_GROUP_COLUMNNAME) VALUES (?, ?, ?)", 7, "description", "description");
		// Report 8 is of report type 3, with no chart.
		update("INSERT INTO CustomReport_Details (REPORTID, REPORT_NAME, REPORT_TITLE, MODULE_ID, REPORTTYPE_ID, IS_PUBLIC, OWNERID) "
				+ "SELECT ?, ?, ?, ?, ?, ?, USER_ID FROM AaaLogin WHERE NAME = ?", 8, "Site grid", "Site grid", 50, 3, true, "administrator");
		update("INSERT INTO MatrixReportDetails (REPORTID, GROUP_LEFT_COLUMNNAME, GROUP_TOP_COLUMNNAME) VALUES (?, ?, ?)", 8, "description", "name");
		// Three widgets in one statement; widget 3 belongs to report 7 too, but is created by
		// another user.
		update("INSERT INTO Widgets (WIDGETID, NAME, TYPE) VALUES (?, ?, ?), (?, ?, ?), (?, ?, ?)", 1, "Sites pie", "Chart", 2, "Site grid", "Matrix", 3, "Someone else's", "Chart");
		update("INSERT INTO ReportWidget (WIDGETID, REPORTID, CREATEDBY, ISPUBLIC) SELECT ?, ?, USER_ID, ? FROM AaaLogin WHERE NAME = ?", 1, 7, false, "administrator");
		update("INSERT INTO ReportWidget (WIDGETID, REPORTID, CREATEDBY, ISPUBLIC) SELECT ?, ?, USER_ID, ? FROM AaaLogin WHERE NAME = ?", 2, 8, false, "administrator");
		// Created by user -5 and not public, so the administrator is not the owner of widget 3.
		update("INSERT INTO ReportWidget (WIDGETID, REPORTID, CREATEDBY, ISPUBLIC) VALUES (?, ?, ?, ?)", 3, 7, -5, false);
	}

	/**
	 * Binds the values as 1-based parameters and runs one change, ignoring its row count.
	 */
	static void update(String sql, Object... values) throws Exception {
		try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				ps.setObject(i + 1, values[i]);
			}
			ps.executeUpdate();
		}
	}

	@AfterAll
	static void stop() throws Exception {
		tomcat.stop();
		tomcat.destroy();
	}

	/** A web client page; the routes are read once, from the working folder's ../conf (the clone's conf/, seen from target/). */
	static HttpResponse<String> open(String query) throws Exception {
		String workingFolder = System.getProperty("user.dir");
		System.setProperty("user.dir", new File("target").getAbsolutePath());
		try {
			// The default client does not follow redirects, so a refusal arrives as a 302.
			return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(base + "/ui/reports?" + query)).header("Authorization", AUTH).build(), HttpResponse.BodyHandlers.ofString());
		} finally {
			System.setProperty("user.dir", workingFolder);
		}
	}

	@Test
	void aChartWidgetAnswersItsReportsChartAndAMatrixWidgetItsCounts() throws Exception {
		// The filter leaves North and West, one east and one west site. Grouped by description,
		// that gives 2 points with a value of 1 each.
		HttpResponse<String> chart = open("report_id=7&widget_id=1&isWidget=true");
		assertEquals(200, chart.statusCode(), chart.body());
		JSONObject data = new JSONObject(chart.body());
		assertEquals("pie", data.getString("graphType"), chart.body());
		JSONArray points = data.getJSONArray("data");
		assertEquals(2, points.length(), chart.body());
		for (int i = 0; i < points.length(); i++) {
			assertEquals(1, points.getJSONObject(i).getInt("value"), chart.body());
			assertTrue(points.getJSONObject(i).getString("label").matches("east|west"), chart.body());
		}

		HttpResponse<String> matrix = open("report_id=8&widget_id=2");
		assertEquals(200, matrix.statusCode(), matrix.body());
		// the plain page shows the matrix: the sites counted by description (rows) and name (columns), the default site too
		String page = matrix.body();
		// The matrix JSON sits inside the dd after the matrixData dt, and &amp; is put back to &
		// before parsing.
		int at = page.indexOf("<dt>matrixData</dt><dd>") + "<dt>matrixData</dt><dd>".length();
		JSONObject grid = new JSONObject(page.substring(at, page.indexOf("</dd>", at)).replace("&amp;", "&"));
		// Unfiltered, the matrix counts all four sites: the three added ones and the default site.
		assertEquals(4, grid.getInt("total"), page);
		// The east row's position indexes both row_totals and values.
		int east = grid.getJSONArray("rows").toList().indexOf("east");
		// East holds North and South, so its row total is 2.
		assertEquals(2, grid.getJSONArray("row_totals").getInt(east), page);
		JSONArray eastRow = grid.getJSONArray("values").getJSONArray(east);
		assertEquals(1, eastRow.getInt(grid.getJSONArray("columns").toList().indexOf("North")), page);
		// In the east row, North counts 1 and the west site West counts 0.
		assertEquals(0, eastRow.getInt(grid.getJSONArray("columns").toList().indexOf("West")), page);
	}

	@Test
	void aWidgetOfAnotherUsersPrivateReportIsRefused() throws Exception {
		HttpResponse<String> refused = open("report_id=7&widget_id=3&isWidget=true");
		// The widget belongs to another user's private widget row, so the request is redirected to
		// the authorisation error page.
		assertEquals(302, refused.statusCode(), refused.body());
		assertTrue(refused.headers().firstValue("Location").orElse("").endsWith("/jsp/AuthError.jsp"));
	}
}
