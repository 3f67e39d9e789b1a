/*
 * Starts one embedded Tomcat for the class and drives the asset module's actions, list views and
 * servlets with java.net.http requests that carry the administrator's Basic credentials. Test data
 * goes straight into the database through RelationalAPI connections. grant and revoke change which
 * roles the administrator holds, so one test can see an action refuse and then serve. insert,
 * product and the two addAsset helpers seed products and assets, and the static helpers that take
 * base are also called from AssetDetailsActionsTest. The site IP mapping tests build a real .xls
 * with jxl and upload it, so the upload must come before importFile. No test deletes the rows it
 * writes, so later tests see them, and the helpers guard with NOT EXISTS or use unique names.
 */
package com.adventnet.servicedesk.asset;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.server.TestServer;

import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Base64;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.apache.catalina.startup.Tomcat;
import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/** The asset part's Struts actions over HTTP on SDServer.start, signed in as the seeded administrator. */
@Tag("server")
class AssetActionsTest {

	/**
	 * Kept so the connector's local port can be read; it is set once in start, before any test
	 * runs.
	 */
	static Tomcat tomcat;
	static String base;

	@BeforeAll
	static void start() throws Exception {
		tomcat = TestServer.start();
		base = "http://localhost:" + tomcat.getConnector().getLocalPort() + "/";
	}

	/**
	 * Returns the whole response rather than the body, so a test can check the status code as well
	 * as the page text.
	 */
	static HttpResponse<String> get(String path) throws Exception {
		HttpRequest request = HttpRequest.newBuilder(URI.create(base + path))
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("administrator:administrator".getBytes(StandardCharsets.UTF_8))).build();
		return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
	}

	/** Gives the administrator the role (test data, as an administrator would grant it). */
	static void grant(String role) throws Exception {
		// Both statements share one connection, and their order matters: the second reads the
		// ROLE_ID that the first may have just created.
		try (Connection c = RelationalAPI.getInstance().newConnection()) {
			// The role name is bound twice, once as the inserted value and once in the NOT EXISTS
			// check, so calling grant twice leaves a single AaaRole row.
			try (PreparedStatement ps = c.prepareStatement("INSERT INTO AaaRole (NAME) SELECT ? WHERE NOT EXISTS (SELECT 1 FROM AaaRole WHERE NAME = ?)")) {
				ps.setString(1, role);
				ps.setString(2, role);
				ps.executeUpdate();
			}
			// Joins AaaAccount to AaaLogin on LOGIN_ID to find the administrator's account and
			// takes the role's id from AaaRole. NOT EXISTS stops a repeat grant from adding a
			// second link. If the login or the role row is missing, the SELECT yields nothing and
			// nothing is inserted, without an error.
			try (PreparedStatement ps = c.prepareStatement("INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) SELECT a.ACCOUNT_ID, r.ROLE_ID FROM AaaAccount a, AaaLogin l, AaaRole r"
					+ " WHERE a.LOGIN_ID = l.LOGIN_ID AND l.NAME = ? AND r.NAME = ? AND NOT EXISTS (SELECT 1 FROM AaaAuthorizedRole g WHERE g.ACCOUNT_ID = a.ACCOUNT_ID AND g.ROLE_ID = r.ROLE_ID)")) {
				ps.setString(1, "administrator");
				ps.setString(2, role);
				ps.executeUpdate();
			}
		}
	}

	/** Takes the role away from its holders (the schema gives the administrator every role the code checks). */
	static void revoke(String role) throws Exception {
		// Removes only the role links, for every account that holds the role, and keeps the
		// AaaRole row, so a later grant reuses it.
		try (Connection c = RelationalAPI.getInstance().newConnection();
				PreparedStatement ps = c.prepareStatement("DELETE FROM AaaAuthorizedRole WHERE ROLE_ID IN (SELECT ROLE_ID FROM AaaRole WHERE NAME = ?)")) {
			ps.setString(1, role);
			ps.executeUpdate();
		}
	}

	@Test
	void loanSelectResourcesNeedsTheInventoryRole() throws Exception {
		// The revoke comes first so the refusal is seen whatever earlier tests granted. The
		// refusal is detected by the "not authorized" text, not by a status code, and the role
		// stays granted when the test ends.
		revoke("ModifyInventoryWS");
		HttpResponse<String> refused = get("LoanSelectResources.do");
		assertTrue(refused.body().contains("not authorized"), refused.body());
		grant("ModifyInventoryWS");
		HttpResponse<String> shown = get("LoanSelectResources.do");
		assertEquals(200, shown.statusCode());
		assertTrue(shown.body().contains("tabName"), shown.body());
	}

	@Test
	void assetLoanListViewNamesTheViewOfTheAssetType() throws Exception {
		// The same revoke, refuse, grant, serve order as the loan test, here for the view role.
		revoke("ViewInventoryWS");
		assertTrue(get("AssetLoanListView.do?assetType=LoanRegistry").body().contains("not authorized"));
		grant("ViewInventoryWS");
		HttpResponse<String> shown = get("AssetLoanListView.do?assetType=LoanRegistry");
		// The expected view name is the assetType value with "ListView" appended: LoanRegistry
		// gives LoanRegistryListView.
		assertTrue(shown.body().contains("LoanRegistryListView"), shown.body());
	}

	@Test
	void viewAuditDetailsShowsTheLastWeekUnlessAskedOtherwise() throws Exception {
		// No auditTime parameter is sent, so the 7 the page shows is the action's default.
		// Rendered attributes appear as <dt>name</dt><dd>value</dd> pairs.
		String page = get("ViewAuditDetails.do?auditType=Failed").body();
		assertTrue(page.contains("<dt>auditType</dt><dd>Failed</dd>"), page);
		assertTrue(page.contains("<dt>auditTime</dt><dd>7</dd>"), page);
	}

	@Test
	void sccmScanStaysBehindTheAssetsLicence() throws Exception {
		// Nothing is granted or revoked here; the request runs with the administrator's roles as
		// earlier tests left them and is still expected to be refused.
		HttpResponse<String> refused = get("SCCMScan.do?action=getAll");
		assertTrue(refused.body().contains("not authorized"), refused.body());
	}

	/**
	 * The same header value that get builds inline; uploadSiteSheet and the two-argument post use
	 * it.
	 */
	static final String ADMIN = "Basic " + Base64.getEncoder().encodeToString("administrator:administrator".getBytes(StandardCharsets.UTF_8));

	/** A sheet of the rows (the first its header), uploaded to the site IP mapping import (method getHeaders); its answer. */
	static JSONObject uploadSiteSheet(String[][] rows) throws Exception {
		// The workbook is written to a temporary file, read back into bytes and deleted before the
		// request is sent.
		File xls = File.createTempFile("sites", ".xls");
		WritableWorkbook workbook = Workbook.createWorkbook(xls);
		WritableSheet sheet = workbook.createSheet("Sites", 0);
		// Cell r, c becomes Label(c, r) because jxl takes the column first. Rows may be shorter
		// than the header: the header test sends a two-cell row under a three-cell header.
		for (int r = 0; r < rows.length; r++) {
			for (int c = 0; c < rows[r].length; c++) {
				sheet.addCell(new Label(c, r, rows[r][c]));
			}
		}
		// write must come before close, and both must run before the file is read, or the bytes on
		// disk would not hold the sheet.
		workbook.write();
		workbook.close();
		// nanoTime makes the boundary differ between calls and makes it unlikely to appear inside
		// the file's bytes.
		String boundary = "----assets" + System.nanoTime();
		// The multipart body is built by hand: a "method" field with the value getHeaders, then
		// the file part's headers. The file name sites.xls is the name importSites later gives in
		// its JSON value.
		byte[] head = ("--" + boundary + "\r\nContent-Disposition: form-data; name=\"method\"\r\n\r\ngetHeaders\r\n--" + boundary
				+ "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"sites.xls\"\r\nContent-Type: application/vnd.ms-excel\r\n\r\n").getBytes(StandardCharsets.UTF_8);
		// The closing delimiter is the boundary with "--" on both sides, after the CRLF that ends
		// the file's bytes.
		byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
		byte[] file = Files.readAllBytes(xls.toPath());
		xls.delete();
		// Concatenates head, file and tail. Lengths of 200, 5632 and 40 would give a body of 5872
		// bytes, with the copies starting at offsets 0, 200 and 5832.
		byte[] body = new byte[head.length + file.length + tail.length];
		System.arraycopy(head, 0, body, 0, head.length);
		System.arraycopy(file, 0, body, head.length, file.length);
		System.arraycopy(tail, 0, body, head.length + file.length, tail.length);
		HttpRequest request = HttpRequest.newBuilder(URI.create(base + "servlet/AssetSiteIPMappingImportServlet")).header("Authorization", ADMIN)
				.header("Content-Type", "multipart/form-data; boundary=" + boundary).POST(HttpRequest.BodyPublishers.ofByteArray(body)).build();
		// The answer is parsed as JSON, so an error page in place of JSON makes the test throw
		// here rather than fail an assertion.
		return new JSONObject(HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body());
	}

	/**
	 * Posts with the ADMIN header to the class's own base; the caller must pass the form already
	 * URL-encoded.
	 */
	static String post(String path, String form) throws Exception {
		HttpRequest request = HttpRequest.newBuilder(URI.create(base + path)).header("Authorization", ADMIN)
				.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form)).build();
		return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
	}

	@Test
	void siteIPMappingImportReadsTheHeadersOfAnUploadedSheet() throws Exception {
		try {
			// The header has three columns and the data row two, so the three columns expected
			// below can come only from the header row.
			JSONObject answer = uploadSiteSheet(new String[][] {{"Site", "IPAddress", "Notes"}, {"North", "10.0.0.1-10.0.0.9"}});
			assertEquals("Success", answer.getString("status"), answer.toString());
			assertEquals("sites.xls", answer.getString("file"));
			JSONArray columns = answer.getJSONArray("rows");
			assertEquals(3, columns.length());
			// Column names carry a 1-based position, "(col:1)", while importSites refers to
			// columns by 0-based index.
			assertEquals("Site (col:1)", columns.getJSONObject(0).getString("name"));
			// The two columns the import knows get auto_select_for as their header lower-cased
			// ("Site" gives "site", "IPAddress" gives "ipaddress"); "Notes" gets no such key.
			assertEquals("site", columns.getJSONObject(0).getString("auto_select_for"));
			assertEquals("ipaddress", columns.getJSONObject(1).getString("auto_select_for"));
			assertTrue(!columns.getJSONObject(2).has("auto_select_for"));
		} finally {
			// Attachments in the working directory is removed in finally, so what the upload left
			// there is cleared even when an assertion fails.
			FileUtils.deleteDirectory(new File("Attachments"));
		}
	}

	/** The rows uploaded and imported, the site's name from the first column and its addresses from the second; the rows that passed. */
	static int importSites(String[][] rows) throws Exception {
		// The upload's answer is ignored; importFile then names the uploaded sites.xls, with the
		// site in column 0 and the addresses in column 1.
		uploadSiteSheet(rows);
		JSONObject imported = new JSONObject(post("servlet/AssetSiteIPMappingImportServlet", "method=importFile&value="
				+ URLEncoder.encode("{\"file\":\"sites.xls\",\"site\":0,\"ipaddress\":1}", StandardCharsets.UTF_8)));
		// total counts data rows only, so a sheet of four rows including the header must report 3.
		assertEquals(rows.length - 1, imported.getInt("total"), imported.toString());
		return imported.getInt("success");
	}

	@Test
	void siteIPMappingImportMapsEachSitesAddressesByItsName() throws Exception {
		// Both sites are created through the v3 sites API first, so the import can find them by
		// name; those answers are not checked.
		for (String site : new String[] {"Harbour", "Quarry"}) {
			post("api/v3/sites", "input_data=" + URLEncoder.encode("{\"site\":{\"name\":\"" + site + "\"}}", StandardCharsets.UTF_8));
		}
		try {
			// Three data rows, but Nowhere is not a site, so 2 of the 3 succeed.
			assertEquals(2, importSites(new String[][] {{"Site", "IPAddress"}, {"Harbour", "10.20.0.1-10.20.0.9"}, {"Quarry", "10.30.0.1"}, {"Nowhere", "10.40.0.1"}}));
			// a site mapped before is updated
			assertEquals(1, importSites(new String[][] {{"Site", "IPAddress"}, {"Quarry", "10.31.0.1"}}));
			try (Connection c = RelationalAPI.getInstance().newConnection(); PreparedStatement ps = c.prepareStatement(
					"SELECT o.NAME, m.IPADDRESS FROM SiteIPMapping m JOIN SDOrganization o ON o.ORG_ID = m.SITEID WHERE o.NAME IN (?, ?) ORDER BY o.NAME")) {
				ps.setString(1, "Harbour");
				ps.setString(2, "Quarry");
				ResultSet rs = ps.executeQuery();
				StringBuilder mapped = new StringBuilder();
				while (rs.next()) {
					mapped.append(rs.getString(1)).append('=').append(rs.getString(2)).append(';');
				}
				assertEquals("Harbour=10.20.0.1-10.20.0.9;Quarry=10.31.0.1;", mapped.toString());
			}
		} finally {
			FileUtils.deleteDirectory(new File("Attachments"));
		}
	}

	/**
	 * Runs any update statement, not only INSERT, since product also passes an UPDATE through it.
	 * Values are bound by position from 1 with setObject, so Long, String and Boolean arguments
	 * keep their Java types.
	 */
	static void insert(String sql, Object... values) throws Exception {
		try (Connection c = RelationalAPI.getInstance().newConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				ps.setObject(i + 1, values[i]);
			}
			ps.executeUpdate();
		}
	}

	@Test
	void remoteDataListViewShowsWhatWasPushedToTheCentralServer() throws Exception {
		// A row with a fixed pushed date; the page is then searched for its status and comment
		// text.
		insert("INSERT INTO RemoteDataInfo (DATAPUSHEDDATE, DATAPUSHSTATUS, DATAPUSHCOMMENTS) VALUES (?, ?, ?)", 1700000000000L, "Failed", "Central server unreachable");
		String page = get("RemoteDataListView.cc").body();
		assertTrue(page.contains("Central server unreachable") && page.contains("Failed"), page);
	}

	@Test
	void exportImportCentralViewShowsEachSitesReceivedData() throws Exception {
		// The site row is added directly, and its name is the siteName sent in the push URL.
		insert("INSERT INTO SDOrganization (NAME) VALUES (?)", "Chennai");
		// the site's remote server pushes its scan data (RemoteDataServlet) with the API key that the API page gives the administrator
		Object admin = AssetInventoryTasksTest.single("SELECT USER_ID FROM AaaLogin WHERE NAME = ?", "administrator");
		for (String action : new String[] {"addapiuser", "updateapiuser"}) { // the update sets the key where he had one
			// The administrator's user id goes in as apiUserName and CHENNAI-KEY as the key, the
			// same value the push URL sends as apiKey.
			post(base, "API.do", "action=" + action + "&apiUserName=" + admin + "&apiKeyValue=CHENNAI-KEY&keyExpiryTime=-1&apiAccessStatus=Active");
		}
		// servicedesk.home points at a fresh temporary directory only while the push runs. The
		// finally restores the earlier value, or clears it when there was none, because
		// System.setProperty throws NullPointerException on a null value.
		String before = System.getProperty("servicedesk.home");
		System.setProperty("servicedesk.home", Files.createTempDirectory("central-home").toString());
		try {
			String boundary = "b" + System.nanoTime();
			// The push has no Authorization header and identifies itself only by the apiKey and
			// siteName query parameters. Its single part, named file, holds the text "scan data"
			// under the name chennai-scan.zip.
			HttpResponse<String> pushed = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(base + "discoveryServlet/RemoteDataServlet?operation=PushData&apiKey=CHENNAI-KEY&siteName=Chennai"))
					.header("Content-Type", "multipart/form-data; boundary=" + boundary).POST(HttpRequest.BodyPublishers.ofString("--" + boundary
							+ "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"chennai-scan.zip\"\r\n\r\nscan data\r\n--" + boundary + "--\r\n")).build(),
					HttpResponse.BodyHandlers.ofString());
			// The response headers become the failure message, so a redirect or refusal shows
			// where it pointed.
			assertEquals(200, pushed.statusCode(), pushed.headers().toString());
		} finally {
			if (before == null) {
				System.clearProperty("servicedesk.home");
			} else {
				System.setProperty("servicedesk.home", before);
			}
		}
		// The central view is read after the property is restored, and must name the pushed file,
		// the site and the Received status.
		String page = get("ExportImportCentralView.cc").body();
		assertTrue(page.contains("chennai-scan.zip") && page.contains("Chennai") && page.contains("Received"), page);
	}

	/** Posts the form to the server at base as the administrator; the answer's body. */
	static String post(String base, String path, String form) throws Exception {
		HttpRequest request = HttpRequest.newBuilder(URI.create(base + path)).header("Content-Type", "application/x-www-form-urlencoded")
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("administrator:administrator".getBytes(StandardCharsets.UTF_8)))
				.POST(HttpRequest.BodyPublishers.ofString(form)).build();
		return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
	}

	/** A domain as the domains' page adds it (EditDomain.do). */
	static void domain(String base, String name, String description) throws Exception {
		// Both values are URL-encoded; an empty description sends "description=".
		post(base, "EditDomain.do", "mode=save&name=" + URLEncoder.encode(name, StandardCharsets.UTF_8) + "&description=" + URLEncoder.encode(description, StandardCharsets.UTF_8));
	}

	/** A software of the shipped type Managed and category Others, as the new-software form adds it (SoftwareAdd.do). */
	static void software(String base, String name) throws Exception {
		// The type and category ids are looked up by name at each call, so the helper needs the
		// shipped Managed and Others rows to exist.
		post(base, "SoftwareAdd.do", "swAdd=Add&suiteRuleId=0&softwareName=" + URLEncoder.encode(name, StandardCharsets.UTF_8)
				+ "&type=" + AssetInventoryTasksTest.single("SELECT SOFTWARETYPEID FROM SoftwareType WHERE SOFTWARETYPE = ?", "Managed")
				+ "&category=" + AssetInventoryTasksTest.single("SELECT SOFTWARECATEGORYID FROM SoftwareCategory WHERE SOFTWARECATEGORY = ?", "Others"));
	}

	/** A static group, as the asset list's "add to group" makes a new one (GroupListViewFilter.do); its id. */
	static Object group(String base, String name) throws Exception {
		// The post's answer is not parsed; the new group's id is read back by GROUPNAME instead.
		post(base, "GroupListViewFilter.do", "addResourcesToGroup=Add&groupType=NewGroup&newGroup=" + URLEncoder.encode(name, StandardCharsets.UTF_8));
		return AssetInventoryTasksTest.single("SELECT GROUPID FROM ResourceGroup WHERE GROUPNAME = ?", name);
	}

	/**
	 * A product of a product type of its own, with the type's CI type under Base Element and its table, as the product type page
	 * (behind the Assets licence) makes them (CMDBUtil.createCITypeFormProductType); the product's id and the CI type's.
	 */
	static long[] product(String type, String product) throws Exception {
		// The component type is tied to the Asset resource type. The steps run in order because
		// each reads the id the one before it made.
		insert("INSERT INTO ComponentType (COMPONENTTYPENAME, RESOURCETYPEID) SELECT ?, RESOURCETYPEID FROM ResourceType WHERE TYPE = ?", type, "Asset");
		Long typeId = (Long) AssetInventoryTasksTest.single("SELECT COMPONENTTYPEID FROM ComponentType WHERE COMPONENTTYPENAME = ?", type);
		// MAPTO ties the CI type to the new component type's id.
		insert("INSERT INTO CIType (TYPENAME, MAPTO) VALUES (?, ?)", type, typeId);
		long ciType = (Long) AssetInventoryTasksTest.single("SELECT TYPEID FROM CIType WHERE TYPENAME = ?", type);
		// TABLENAME is built from the generated TYPEID, so it needs a second statement: a TYPEID
		// of 42 gives CIType_42.
		insert("UPDATE CIType SET TABLENAME = ? WHERE TYPEID = ?", "CIType_" + ciType, ciType);
		// The parent is Base Element's TYPEID, selected by name, at child level 1.
		insert("INSERT INTO CITypeHierarchy (TYPEID, PARENTTYPEID, CHILDLEVEL) SELECT ?, TYPEID, ? FROM CIType WHERE TYPENAME = ?", ciType, 1, "Base Element");
		CMDBUtil.getInstance();
		// Creates the table that the CIType row now names, once its hierarchy row is in place.
		CMDBUtil.createTableForCI("CIType_" + ciType, "BaseElement", false);
		insert("INSERT INTO ComponentDefinition (COMPONENTNAME, COMPONENTTYPEID) VALUES (?, ?)", product, typeId);
		// The four tables written directly are reported to CacheManager before the server is asked
		// to use them.
		CacheManager.tablesChanged(Arrays.asList("ComponentType", "CIType", "CITypeHierarchy", "ComponentDefinition"));
		// Index 0 holds the product id and index 1 the CI type id, the order in which addAsset and
		// AssetDef.do posts read them.
		return new long[] {(Long) AssetInventoryTasksTest.single("SELECT COMPONENTID FROM ComponentDefinition WHERE COMPONENTNAME = ?", product), ciType};
	}

	/** An asset of the product, In Store, added as its user adds it (AssetDef.do, on the server at base); its id. */
	static long addAsset(String base, long[] product, String name) throws Exception {
		// assetName is not URL-encoded, so callers pass form-safe names such as "cam-cost". The
		// state id is looked up for In Store.
		post(base, "AssetDef.do", "addAsset=Save&assetName=" + name + "&componentID=" + product[0] + "&ciTypeId=" + product[1] + "&resourceState="
				+ AssetInventoryTasksTest.single("SELECT RESOURCESTATEID FROM ResourceState WHERE DISPLAYSTATE = ?", "In Store"));
		// The id is read back by RESOURCENAME, so asset names must be unique.
		return (Long) AssetInventoryTasksTest.single("SELECT RESOURCEID FROM Resources WHERE RESOURCENAME = ?", name);
	}

	/** A camera asset of the product "Cam X", loanable or not; its id. */
	static long addAsset(String name, boolean loanable) throws Exception {
		// Each NOT EXISTS guard makes the Asset type, the Camera component type and the Cam X
		// product once across any number of calls; only the Resources row is new on each call.
		insert("INSERT INTO ResourceType (TYPE) SELECT ? WHERE NOT EXISTS (SELECT 1 FROM ResourceType WHERE TYPE = ?)", "Asset", "Asset");
		insert("INSERT INTO ComponentType (COMPONENTTYPENAME, RESOURCETYPEID) SELECT ?, RESOURCETYPEID FROM ResourceType WHERE TYPE = ?"
				+ " AND NOT EXISTS (SELECT 1 FROM ComponentType WHERE COMPONENTTYPENAME = ?)", "Camera", "Asset", "Camera");
		insert("INSERT INTO ComponentDefinition (COMPONENTNAME, COMPONENTTYPEID) SELECT ?, COMPONENTTYPEID FROM ComponentType WHERE COMPONENTTYPENAME = ?"
				+ " AND NOT EXISTS (SELECT 1 FROM ComponentDefinition WHERE COMPONENTNAME = ?)", "Cam X", "Camera", "Cam X");
		// The new RESOURCEID is one more than the largest existing one, but never below 2000000.
		// An empty table gives COALESCE 0, then 1, then 2000000; a largest id of 2000004 gives
		// 2000005.
		insert("INSERT INTO Resources (RESOURCEID, RESOURCENAME, COMPONENTID, ISLOANABLE) SELECT (SELECT GREATEST(COALESCE(MAX(RESOURCEID), 0) + 1, 2000000) FROM Resources), ?, COMPONENTID, ?"
				+ " FROM ComponentDefinition WHERE COMPONENTNAME = ?", name, loanable, "Cam X");
		// The id is read back by name, so the row returned is the new one only while names are
		// unique.
		try (Connection c = RelationalAPI.getInstance().newConnection(); PreparedStatement ps = c.prepareStatement("SELECT RESOURCEID FROM Resources WHERE RESOURCENAME = ?")) {
			ps.setString(1, name);
			try (ResultSet rs = ps.executeQuery()) {
				rs.next();
				return rs.getLong(1);
			}
		}
	}

	@Test
	void loanViewsListLoansAndTheAssetsOnLoanPastTheirEndOrLoanable() throws Exception {
		// cam-01 is loanable and cam-02 is not; only cam-01 is put on loan below.
		long loaned = addAsset("cam-01", true);
		addAsset("cam-02", false);
		// The loan started 5 days ago (86400_000 ms is one day), and cam-01's unreturned line
		// ended 2 days ago, so cam-01 is both on loan and past its end.
		insert("INSERT INTO Loan (LOANCUSTOMID, STATUS, STARTTIME) VALUES (?, ?, ?)", "LN-7", "On Loan", System.currentTimeMillis() - 5 * 86400_000L);
		insert("INSERT INTO LoanResources (LOANID, RESOURCEID, ISRETURNED, ENDTIME) SELECT LOANID, ?, FALSE, ? FROM Loan WHERE LOANCUSTOMID = ?", loaned,
				System.currentTimeMillis() - 2 * 86400_000L, "LN-7");
		String registry = get("LoanRegistryListView.cc").body();
		assertTrue(registry.contains("LN-7"), registry);
		assertTrue(get("LoanedAssetsListView.cc?assetType=LoanedAssets").body().contains("cam-01"));
		assertTrue(get("LoanExpiredAssetsListView.cc?assetType=LoanExpiredAssets").body().contains("cam-01"));
		// The loanable list must show cam-01 and not cam-02. The select view must show cam-02 and
		// leave out cam-01.
		String loanable = get("LoanableAssetsListView.cc?assetType=LoanableAssets").body();
		assertTrue(loanable.contains("cam-01") && !loanable.contains("cam-02"), loanable);
		String selectable = get("LoanSelectResourcesView.cc").body();
		assertTrue(selectable.contains("cam-02") && !selectable.contains("cam-01"), selectable);
	}
}
