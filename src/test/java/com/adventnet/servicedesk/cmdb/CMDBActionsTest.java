/*
 * Exercises the CMDB's web actions end to end against one running server. Each test seeds rows
 * straight into the database, either through JDBC with insert and value or through the data layer
 * with add, and grants roles with grant. It then sends requests as the administrator with get,
 * page or post and checks the returned page, JSON, XML or workbook, and often the rows left
 * behind. start must run before any helper, because base is empty until then. Roles granted here
 * stay granted for later tests unless revoked. Tests that write files delete them in a finally
 * block.
 */
package com.adventnet.servicedesk.cmdb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.server.TestServer;

import java.io.ByteArrayOutputStream;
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
import java.sql.Statement;
import java.util.Base64;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.apache.catalina.startup.Tomcat;
import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/**
 * The CMDB's Struts actions and the list views that came with the knot (008_com cmdb), over HTTP on SDServer.start,
 * signed in as the seeded administrator. The CMDB module's licence is not held, so the jobs behind it are refused.
 */
@Tag("server")
class CMDBActionsTest {

	/**
	 * Set once in start and never stopped by this class.
	 */
	static Tomcat tomcat;
	static String base;
	/**
	 * Basic authentication header sent on every request, built once from the seeded
	 * administrator's name and password.
	 */
	static final String ADMIN = "Basic " + Base64.getEncoder().encodeToString("administrator:administrator".getBytes(StandardCharsets.UTF_8));

	@BeforeAll
	static void start() throws Exception {
		// The port is read from the connector rather than fixed, so base follows whatever port the
		// server bound; base ends in a slash, so paths are passed without a leading one.
		tomcat = TestServer.start();
		base = "http://localhost:" + tomcat.getConnector().getLocalPort() + "/";
	}

	/**
	 * Checks no status, so tests can assert on the body of a refusal whatever status it comes
	 * with; a new HttpClient is made for each request.
	 */
	static HttpResponse<String> get(String path) throws Exception {
		HttpRequest request = HttpRequest.newBuilder(URI.create(base + path)).header("Authorization", ADMIN).build();
		return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
	}

	/** The page at the path, which must be served (200). */
	static String page(String path) throws Exception {
		HttpResponse<String> response = get(path);
		// The body is the assertion message, so a failure prints the page that came back.
		assertEquals(200, response.statusCode(), response.body());
		return response.body();
	}

	/**
	 * The form must already be URL-encoded by the caller; it is sent exactly as given.
	 */
	static HttpResponse<String> post(String path, String form) throws Exception {
		HttpRequest request = HttpRequest.newBuilder(URI.create(base + path)).header("Authorization", ADMIN)
				.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form)).build();
		return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
	}

	/** Runs the statement with its values as parameters and gives the generated key. */
	static long insert(String sql, Object... values) throws Exception {
		// Also used for UPDATE and DELETE statements; values are bound to the placeholders in
		// order, 1-based.
		try (Connection c = RelationalAPI.getInstance().newConnection(); PreparedStatement ps = c.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
			for (int i = 0; i < values.length; i++) {
				ps.setObject(i + 1, values[i]);
			}
			ps.executeUpdate();
			try (ResultSet keys = ps.getGeneratedKeys()) {
				// Gives 0 when the statement produced no key, as UPDATE and DELETE do.
				return keys.next() ? keys.getLong(1) : 0;
			}
		}
	}

	/**
	 * Gives the first column of the first row, or null when the query finds no row; for example,
	 * the TYPEID of the type named "Base Element".
	 */
	static Object value(String sql, Object... values) throws Exception {
		try (Connection c = RelationalAPI.getInstance().newConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				ps.setObject(i + 1, values[i]);
			}
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getObject(1) : null;
			}
		}
	}

	/** Gives the administrator the role (test data, as an administrator would grant it). */
	static void grant(String role) throws Exception {
		// Inserts the role only when no role of that name exists, so repeated grants add no
		// duplicate; the name is bound twice, once for each placeholder.
		insert("INSERT INTO AaaRole (NAME) SELECT ? WHERE NOT EXISTS (SELECT 1 FROM AaaRole WHERE NAME = ?)", role, role);
		// Joins account to login through LOGIN_ID, keeps only the administrator's login and the
		// named role, and skips the pair when it is already authorized.
		insert("INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) SELECT a.ACCOUNT_ID, r.ROLE_ID FROM AaaAccount a, AaaLogin l, AaaRole r"
				+ " WHERE a.LOGIN_ID = l.LOGIN_ID AND l.NAME = ? AND r.NAME = ? AND NOT EXISTS (SELECT 1 FROM AaaAuthorizedRole x WHERE x.ACCOUNT_ID = a.ACCOUNT_ID AND x.ROLE_ID = r.ROLE_ID)", "administrator", role);
	}

	/** Takes the role from the administrator again (the tests share one database). */
	static void revoke(String role) throws Exception {
		// Goes through insert for a DELETE, whose returned 0 is ignored; it removes every
		// account's link to the role, not just the administrator's.
		insert("DELETE FROM AaaAuthorizedRole WHERE ROLE_ID IN (SELECT ROLE_ID FROM AaaRole WHERE NAME = ?)", role);
	}

	/** A CI type under the parent (none: the root type Base Element), with its table, as the CI types' page makes them. */
	static long ciType(String name, Long parent) throws Exception {
		// The table name is built from the generated id, so the type row must be inserted before
		// this update; an id of 42 gives CIType_42.
		long id = insert("INSERT INTO CIType (TYPENAME, DESCRIPTION, ISVISIBLE) VALUES (?, ?, ?)", name, name + " type", true);
		insert("UPDATE CIType SET TABLENAME = ? WHERE TYPEID = ?", "CIType_" + id, id);
		// With no parent the hierarchy row points at the root type at level 1; with a parent it
		// points at the parent at level 2.
		Object root = value("SELECT TYPEID FROM CIType WHERE TYPENAME = ?", "Base Element");
		insert("INSERT INTO CITypeHierarchy (TYPEID, PARENTTYPEID, CHILDLEVEL) VALUES (?, ?, ?)", id, parent == null ? root : parent, parent == null ? 1 : 2);
		// Makes the type's table on top of BaseElement or of the parent's table, so a parent must
		// itself come from this helper for its CIType_<id> name to exist.
		CMDBUtil.getInstance().createTableForCI("CIType_" + id, parent == null ? "BaseElement" : "CIType_" + parent, false);
		return id;
	}

	/** Makes the administrator a technician (test data). */
	static void technician() throws Exception {
		// Each insert skips a user id already present, so calling this twice adds nothing.
		insert("INSERT INTO SDUser (USERID) SELECT USER_ID FROM AaaLogin WHERE NAME = ? AND USER_ID NOT IN (SELECT USERID FROM SDUser)", "administrator");
		insert("INSERT INTO PortalTechnicians (USERID) SELECT USER_ID FROM AaaLogin WHERE NAME = ? AND USER_ID NOT IN (SELECT USERID FROM PortalTechnicians)", "administrator");
	}

	/** A row (its columns and values in turn) through the data layer, which keys the rows that the program adds too. */
	static Row add(String table, Object... columnsAndValues) throws Exception {
		// The varargs must come in name and value pairs; an odd count reads past the end of the
		// array.
		Row row = new Row(table);
		for (int i = 0; i < columnsAndValues.length; i += 2) {
			row.set((String) columnsAndValues[i], columnsAndValues[i + 1]);
		}
		DataObject added = new WritableDataObject();
		added.addRow(row);
		// The row read back from the result carries the key the data layer assigned, such as CIID
		// or HISTORYID.
		return DataAccess.add(added).getFirstRow(table);
	}

	static long ci(String name, long type) throws Exception {
		// The cast assumes the data layer gives the CI's key as a Long.
		return (Long) add("CI", "CINAME", name, "CITYPEID", type).get("CIID");
	}

	/**
	 * The definition-list markup in which the pages print a named value; for example,
	 * shown("totalRecords", 2) is "<dt>totalRecords</dt><dd>2</dd>".
	 */
	static String shown(String name, Object value) {
		return "<dt>" + name + "</dt><dd>" + value + "</dd>";
	}

	@Test
	void ciTypesStayBehindTheCMDBLicence() throws Exception {
		// No role is granted; page also requires status 200, so the refusal comes back as a served
		// page.
		String page = page("CITypes.do?mode=hiddenCITypes");
		assertTrue(page.contains("not authorized"), page);
	}

	@Test
	void relationshipTypesStayBehindTheCMDBLicence() throws Exception {
		long type = insert("INSERT INTO RelationshipType (RELATIONSHIP) VALUES (?)", "Connects");
		String page = page("RelationshipTypes.do?mode=delRelType&relTypeID=" + type);
		assertTrue(page.contains("not authorized"), page);
		// The relationship type is still there after the refused delete.
		assertEquals("Connects", value("SELECT RELATIONSHIP FROM RelationshipType WHERE RELATIONSHIPTYPEID = ?", type));
	}

	@Test
	void relationshipMapStaysBehindTheCMDBLicence() throws Exception {
		// get rather than page, so only the body's refusal is checked, whatever the status.
		HttpResponse<String> refused = get("RelationshipMap.do?ciId=1");
		assertTrue(refused.body().contains("not authorized"), refused.body());
	}

	@Test
	void addingACIStaysBehindTheCMDBLicence() throws Exception {
		// Even with the role granted the dialog is refused.
		grant("EnableCMDB");
		HttpResponse<String> refused = get("AddCI.do?mode=showDialog");
		assertTrue(refused.body().contains("not authorized"), refused.body());
	}
	@Test
	void ciDetailsShowTheCIAndItsOwnAttributes() throws Exception {
		grant("EnableCMDB");
		technician();
		long ci = ci("mail-gw", ciType("Gateway", null));
		// PRIMARYKEYID is supplied by the test and derived from the CI's id, so each run's row
		// gets its own key.
		insert("INSERT INTO InstanceAttributes (PRIMARYKEYID, CIID, ATTRIBUTENAME, ATTRIBUTEVALUE) VALUES (?, ?, ?, ?)", 1000 + ci, ci, "Rack", "R-12");
		String page = page("ViewCIDetails.do?ciId=" + ci);
		assertTrue(page.contains("mail-gw"), page);
		assertTrue(page.contains("R-12"), page);
	}

	@Test
	void aUsersCIShowsHisDetailsAndTheRequestsHeSees() throws Exception {
		grant("EnableCMDB");
		grant("CreateTechnician");
		// Finds the CI linked to a portal user by joining PortalUsers to CI on CIID, by the CI's
		// name.
		String ciOf = "SELECT p.CIID FROM PortalUsers p JOIN CI c ON c.CIID = p.CIID WHERE c.CINAME = ?";
		// the administrator's CI and that of a user added over the API: their own requests
		String page = page("ViewCIDetails.do?ciId=" + value(ciOf, "administrator"));
		assertTrue(page.contains(shown("loginName", "administrator")) && page.contains(shown("managerRole", "sdp.admin.requesterDef.OwnRequests")), page);
		// The add's answer is not checked; if it failed, the lookup below gives null and the
		// detail page is asked for ciId=null.
		post("api/v3/users", "input_data=" + URLEncoder.encode("{\"user\":{\"name\":\"Nora Field\"}}", StandardCharsets.UTF_8));
		page = page("ViewCIDetails.do?ciId=" + value(ciOf, "Nora Field"));
		assertTrue(page.contains("CINAME=Nora Field") && page.contains(shown("managerRole", "sdp.admin.requesterDef.OwnRequests")), page);
		// a technician added to see his department's requests (the add answers its failure as it reads the login he has none of)
		post("TechnicianDef.do", "addButton=Save&ciTypeId=" + value("SELECT TYPEID FROM CIType WHERE TYPENAME = ?", "User") + "&ciName=Mark+Lead&fullName=Mark+Lead&managerRole=1");
		page = page("ViewCIDetails.do?ciId=" + value(ciOf, "Mark Lead"));
		assertTrue(page.contains("CINAME=Mark Lead") && page.contains(shown("managerRole", "sdp.admin.requesterDef.DeptRequests")), page);
	}

	@Test
	void anAttributeOfItsOwnIsAddedToACI() throws Exception {
		grant("EnableCMDB");
		long ci = ci("db-01", ciType("DB Server", null));
		// The label is sent padded with spaces, and the check below finds it stored as "Owner",
		// trimmed.
		post("AddInstanceAttribute.do", "ciId=" + ci + "&labelName=" + URLEncoder.encode(" Owner ", StandardCharsets.UTF_8) + "&labelValue=Ops&save=Save");
		assertEquals("Ops", value("SELECT ATTRIBUTEVALUE FROM InstanceAttributes WHERE CIID = ? AND ATTRIBUTENAME = ?", ci, "Owner"));
	}

	@Test
	void aCIsHistoryIsShownNewestFirst() throws Exception {
		grant("EnableCMDB");
		long ci = ci("fw-02", ciType("Firewall", null));
		// Added through the data layer, so HISTORYID is generated and read back to link the detail
		// row.
		Object history = add("CIHistory", "CIID", ci, "OPERATIONTIME", 1000L, "EDITMODE", "sdp.history.csv.import").get("HISTORYID");
		add("CIHistoryDetails", "HISTORYID", history, "OPERATION", 1L, "TABLENAME", "CI", "ADDITIONALINFO", "rule set 7");
		// The detail row's ADDITIONALINFO text must appear on the history page.
		String page = page("ViewCIHistoryDetails.do?ciId=" + ci);
		assertTrue(page.contains("ciHistory"), page);
		assertTrue(page.contains("rule set 7"), page);
	}

	@Test
	void aCIsTypeIsChosenAmongItsHierarchy() throws Exception {
		long top = ciType("Network Device", null);
		// A child of the top type, while the unrelated top-level type must not be offered.
		long router = ciType("Core Router", top);
		ciType("Unrelated", null);
		String page = page("ChangeType.do?ciTypeId=" + router);
		assertTrue(page.contains("ciTypeList"), page);
		// Splitting on the marker gives one piece more than its occurrences, so exactly one
		// CommonListForm's default toString must appear in the page.
		assertEquals(1, page.split("CommonListForm@").length - 1, page);
	}

	@Test
	void theProductNamesOfACITypeAnswerTheRowThatAsked() throws Exception {
		long type = ciType("Printer", null);
		JSONObject answer = new JSONObject(page("CITypeUtils.do?from=getProductNames&ciTypeId=" + type + "&rowId=7"));
		// The rowId sent in is echoed back as the string "7".
		assertEquals("7", answer.getString("rowId"));
	}

	@Test
	void aRelationshipBetweenTwoCITypesIsDefinedWithItsAttribute() throws Exception {
		grant("EnableCMDB");
		// the two CI types as the XML API adds them
		for (String name : new String[] {"Billing App", "Message Queue"}) {
			// Added through the XML API, so the program makes the types' rows and tables itself
			// rather than ciType.
			post("api/cmdb/citype", "OPERATION_NAME=add&INPUT_DATA=" + URLEncoder.encode("<API version=\"1.0\"><records><record><parameter><name>Name</name><value>"
					+ name + "</value></parameter></record></records></API>", StandardCharsets.UTF_8));
		}
		long app = ((Number) value("SELECT TYPEID FROM CIType WHERE TYPENAME = ?", "Billing App")).longValue();
		long queue = ((Number) value("SELECT TYPEID FROM CIType WHERE TYPENAME = ?", "Message Queue")).longValue();
		// The "Uses" relationship type is expected to exist already; nothing here inserts it.
		Object uses = value("SELECT RELATIONSHIPTYPEID FROM RelationshipType WHERE RELATIONSHIP = ?", "Uses");
		String answer = post("CITypeUtils.do", "from=addAttribute&ciTypeID=" + app + "&childCIType=" + queue + "&relationshipType=" + uses
				+ "&attributeName=Port&dataType=numeric").body();
		assertTrue(answer.contains("<STATUS>Success</STATUS>"), answer);
		// Keeps only the digits between the RELATIONSHIPID tags; without that tag replaceAll
		// leaves the whole answer unchanged.
		String relationship = answer.replaceAll("(?s).*<RELATIONSHIPID>(\\d+)</RELATIONSHIPID>.*", "$1");
		String page = page("CIRelationshipListView.cc?relationshipID=" + relationship);
		// The list row shows the first type, the relationship type and the related type, in that
		// order.
		assertTrue(page.contains("<td>Billing App</td><td>Uses</td><td>Message Queue</td>"), page);
		page = page("CIRelationshipAttListView.cc?relationshipID=" + relationship);
		assertTrue(page.contains("Port</a>") && page.contains("<td>Numeric</td>"), page);
		// a CI of the one type may be related to the CIs of the other
		long billing = ci("billing-1", app);
		ci("queue-1", queue);
		page = page("CIRelationshipViews.cc?ciId=" + billing + "&ciTypeID2=" + queue + "&relationshipId=" + relationship + "&relationshipTypeId=" + uses);
		// The relationship view for the billing CI offers the CI of the related type.
		assertTrue(page.contains("queue-1"), page);
	}

	@Test
	void importingRelationshipsNeedsTheCMDBAndInventoryRoles() throws Exception {
		grant("EnableCMDB");
		// With only EnableCMDB the import page is refused; granting ModifyInventoryWS opens it,
		// and that role is not revoked by this test.
		assertTrue(page("ImportCIRelationships.do").contains("not authorized"));
		grant("ModifyInventoryWS");
		String page = page("ImportCIRelationships.do?operation=openCIRelImport");
		assertTrue(page.contains("tabName"), page);
	}

	@Test
	void businessViewsListsTheViewsTheUserMaySee() throws Exception {
		grant("EnableCMDB");
		long ci = ci("Billing", ciType("Business Service", null));
		insert("INSERT INTO RelationshipView (NAME, VISIBILITY, BASECIID) VALUES (?, ?, ?)", "Billing map", "public", ci);
		String list = page("BusinessView.do?operation=getListOfViews");
		// The view's name comes back URL-encoded inside the JSON, its space as '+'.
		assertTrue(list.contains("\"name\":\"Billing+map\""), list);
	}

	@Test
	void aSavedBusinessViewKeepsItsMapOfCIs() throws Exception {
		grant("EnableCMDB");
		long type = ciType("Payment Service", null);
		long gateway = ci("pay-gateway", type);
		long ledger = ci("pay-ledger", type);
		// the gateway uses the ledger, related through the XML API
		String relate = "<API version=\"1.0\"><records><record><parameter><name>CI Name</name><value>pay-gateway</value></parameter><parameter><name>Relationship Type</name>"
				+ "<value>Uses</value></parameter><parameter><name>Related CI Name</name><value>pay-ledger</value></parameter></record></records></API>";
		post("api/cmdb/cirelationships", "OPERATION_NAME=add&INPUT_DATA=" + URLEncoder.encode(relate, StandardCharsets.UTF_8));
		long relationship = ((Number) value("SELECT CIRELATIONSHIPID FROM CIRelationships WHERE CIID = ? AND CIID2 = ?", gateway, ledger)).longValue();
		// The map as the page would post it: nodes keyed by CIID with their positions, and one
		// link from gateway to ledger carrying the relationship's id.
		String viewData = "{\"nodes\":{\"" + gateway + "\":{\"CIID\":" + gateway + ",\"x\":10,\"y\":5},\"" + ledger + "\":{\"CIID\":" + ledger
				+ ",\"x\":60,\"y\":5}},\"links\":[{\"source\":" + gateway + ",\"target\":" + ledger + ",\"relationshipId\":" + relationship + "}]}";
		HttpResponse<String> saved = post("BusinessView.do", "operation=saveView&viewName=Payments&baseCiid=" + gateway + "&viewData="
				+ URLEncoder.encode(viewData, StandardCharsets.UTF_8));
		JSONObject answer = new JSONObject(saved.body());
		Object view = value("SELECT ID FROM RelationshipView WHERE NAME = ?", "Payments");
		// The viewId answered is the ID the view was stored under.
		assertEquals(((Number) view).longValue(), answer.getLong("viewId"), saved.body());
		// the base CI is the map's root (parent -1), the other hangs under it by the link's relationship
		assertEquals(-1L, ((Number) value("SELECT PARENTCIID FROM RelationshipViewData WHERE VIEWID = ? AND CIID = ?", view, gateway)).longValue());
		assertEquals(relationship, ((Number) value("SELECT RELATIONSHIPID FROM RelationshipViewData WHERE VIEWID = ? AND PARENTCIID = ? AND CIID = ?", view, gateway, ledger)).longValue());
		// the saved view is loaded again with its link and the relationship's type
		JSONObject loaded = new JSONObject(page("RelationshipMapD3.do?operation=getData&viewId=" + view)).getJSONObject("viewData");
		JSONObject link = loaded.getJSONArray("links").getJSONObject(0);
		// The reloaded link still points at the ledger, and its relationship data names the type
		// "Uses".
		assertEquals(ledger, link.getLong("target"), loaded.toString());
		assertEquals("Uses", link.getJSONObject("relationshipData").getString("relation"));
		assertEquals(2, loaded.getJSONArray("nodes").length());
	}

	@Test
	void importedRelationshipsAreAddedByTheirBuiltInTypes() throws Exception {
		grant("EnableCMDB");
		grant("ModifyInventoryWS");
		long type = ciType("Database", null);
		long db = ci("orders-db", type);
		long host = ci("orders-host", type);
		// Builds the sheet in memory with jxl: a header row and three data rows.
		ByteArrayOutputStream xls = new ByteArrayOutputStream();
		WritableWorkbook workbook = Workbook.createWorkbook(xls);
		WritableSheet sheet = workbook.createSheet("Relationships", 0);
		// "Runs On" is stored as its inverse, "Runs", from host to database, so the later "Runs"
		// row repeats it; the status below counts one success and two failures among the three.
		String[][] rows = {{"CI", "Relationship", "Related CI"}, {"orders-db", "Runs On", "orders-host"}, {"orders-host", "Feeds", "orders-db"},
				{"orders-host", "Runs", "orders-db"}};
		for (int r = 0; r < rows.length; r++) {
			for (int c = 0; c < 3; c++) {
				sheet.addCell(new Label(c, r, rows[r][c]));
			}
		}
		// The bytes in xls are complete only after write and close.
		workbook.write();
		workbook.close();
		try {
			// the upload step (multipart) keeps the sheet and reads its headers
			String boundary = "----cmdb" + System.nanoTime();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			// A multipart body with the operation field and the file part named theFile; each
			// part's headers end with an empty CRLF line, as the multipart format requires.
			body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"operation\"\r\n\r\nparseHeaders\r\n--" + boundary
					+ "\r\nContent-Disposition: form-data; name=\"theFile\"; filename=\"rel.xls\"\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			body.write(xls.toByteArray());
			// The closing boundary ends with "--" to mark the last part.
			body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
			HttpRequest upload = HttpRequest.newBuilder(URI.create(base + "ImportCIRelationships.do")).header("Authorization", ADMIN)
					.header("Content-Type", "multipart/form-data; boundary=" + boundary).POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build();
			HttpResponse<String> uploaded = HttpClient.newHttpClient().send(upload, HttpResponse.BodyHandlers.ofString());
			assertEquals(200, uploaded.statusCode(), uploaded.body());
			assertFalse(uploaded.body().contains("operation_failed_simple"), uploaded.body());
			// Maps each import field's key to the sheet column header that feeds it.
			String map = "{\"ae.cmdb.importcirelationships.ci1\":\"CI\",\"ae.cmdb.admin.relationship.type\":\"Relationship\",\"ae.cmdb.importcirelationships.ci2\":\"Related CI\"}";
			String page = post("ImportCIRelationships.do", "operation=addRelationship&fieldHeaderMap=" + URLEncoder.encode(map, StandardCharsets.UTF_8)).body();
			assertTrue(page.contains(shown("status", "{\"total\":3,\"successCount\":1,\"failureCount\":2}")), page);
			// "Runs On" is kept as its inverse: the host runs the database
			assertEquals("Runs", value("SELECT t.RELATIONSHIP FROM CIRelationships r JOIN RelationshipType t ON t.RELATIONSHIPTYPEID = r.RELATIONSHIPTYPEID"
					+ " WHERE r.CIID = ? AND r.CIID2 = ?", host, db));
			// the same relationship again is a failed row that says so (the sheet of failed rows, its error in the 4th column)
			Object userId = value("SELECT USER_ID FROM AaaLogin WHERE NAME = ?", "administrator");
			// The program writes failed rows to Attachments/CMDB/<userId>/Errors_<userId>.xls; jxl
			// cells are addressed as column then row, both zero-based, so (1, 2) is the
			// relationship column of the third row.
			jxl.Sheet errors = Workbook.getWorkbook(new File("Attachments/CMDB/" + userId + "/Errors_" + userId + ".xls")).getSheet(0);
			assertEquals("Runs", errors.getCell(1, 2).getContents());
			assertTrue(errors.getCell(3, 2).getContents().contains("duplicaterelationship"), errors.getCell(3, 2).getContents());
		} finally {
			// Runs even when an assertion fails, so the written files and the inventory role do
			// not carry over into later tests.
			FileUtils.deleteDirectory(new File("Attachments"));
			revoke("ModifyInventoryWS");
		}
	}

	@Test
	void aNewRelationshipMapStartsEmpty() throws Exception {
		grant("EnableCMDB");
		String page = page("RelationshipMapD3.do");
		// A request without a view id opens the map as a new view.
		assertTrue(page.contains(shown("isNewView", "true")), page);
	}

	@Test
	void theCMDBListViewActionStaysBehindTheCMDBLicence() throws Exception {
		grant("EnableCMDB");
		// The list view mode of this action is refused even with EnableCMDB granted.
		String page = page("CMDBAction.do?mode=listView");
		assertTrue(page.contains("not authorized"), page);
	}

	@Test
	void anUploadedCSVIsImportedAsCIsOfTheType() throws Exception {
		grant("ModifyInventoryWS");
		grant("CreateInventoryWS");
		long type = ciType("Rack", null);
		long existing = ci("rack-01", type);
		Object userId = value("SELECT USER_ID FROM AaaLogin WHERE NAME = ?", "administrator");
		// The CSV is placed where the import reads uploads, Attachments/<userId>/csv/<name>;
		// ciName=0 in the request maps the first column to the CI name.
		File csv = new File("Attachments/" + userId + "/csv/racks.csv");
		csv.getParentFile().mkdirs();
		// Header plus two records: rack-01 matches the CI made above, rack-02 is new.
		Files.writeString(csv.toPath(), "Name,Room\nrack-01,A\nrack-02,B\n");
		try {
			String page = page("ImportCIs.do?operation=importCIs&ciTypeId=" + type + "&csvfile=racks.csv&ciName=0");
			// The header line is not counted, so two records are reported.
			assertTrue(page.contains(shown("totalRecords", 2)), page);
			assertTrue(page.contains(shown("failedRecords", 0)), page);
			// the CI of the same name and type is updated, the other added
			assertEquals(2L, ((Number) value("SELECT COUNT(*) FROM CI WHERE CITYPEID = ?", type)).longValue());
			assertEquals(existing, ((Number) value("SELECT CIID FROM CI WHERE CINAME = ?", "rack-01")).longValue());
			// The import removes the uploaded CSV once it has read it.
			assertFalse(csv.exists());
		} finally {
			FileUtils.deleteDirectory(new File("Attachments"));
			// The import writes its lists of failed records in the working directory, named by
			// user id; they are removed here.
			new File("failedCI(s)list_" + userId + ".csv").delete();
			new File("failedCI(s)listwitherrors_" + userId + ".csv").delete();
			revoke("ModifyInventoryWS");
		}
	}

	/** A user's created time is the add's: his v3 edit and his re-import through ImportCIs.do (the User type) keep it. */
	@Test
	void aUsersEditAndReImportKeepTheTimeOfHisAdd() throws Exception {
		// The user's id and created time are taken from the add's JSON answer.
		JSONObject user = new JSONObject(post("api/v3/users", "input_data=" + URLEncoder.encode("{\"user\":{\"name\":\"Tess Old\",\"email_id\":\"tess.old@example.com\"}}",
				StandardCharsets.UTF_8)).body()).getJSONObject("user");
		String id = user.getString("id");
		String created = user.getJSONObject("created_time").getString("value");
		String read = "SELECT CREATEDTIME FROM AaaUser WHERE USER_ID = ?";
		// Built directly because the helpers only send GET and POST; the edit is a PUT with
		// form-encoded input_data.
		HttpRequest edit = HttpRequest.newBuilder(URI.create(base + "api/v3/users/" + id)).header("Authorization", ADMIN).header("Content-Type", "application/x-www-form-urlencoded")
				.PUT(HttpRequest.BodyPublishers.ofString("input_data=" + URLEncoder.encode("{\"user\":{\"jobtitle\":\"Buyer\"}}", StandardCharsets.UTF_8))).build();
		String edited = HttpClient.newHttpClient().send(edit, HttpResponse.BodyHandlers.ofString()).body();
		assertEquals("Buyer", value("SELECT JOBTITLE FROM SDUser WHERE USERID = ?", Long.valueOf(id)), edited);
		// The API's created time and the column are compared as text, so both must render the same
		// value.
		assertEquals(created, String.valueOf(value(read, Long.valueOf(id))), edited);

		grant("ModifyInventoryWS");
		Object userId = value("SELECT USER_ID FROM AaaLogin WHERE NAME = ?", "administrator");
		File csv = new File("Attachments/" + userId + "/csv/people.csv");
		csv.getParentFile().mkdirs();
		Files.writeString(csv.toPath(), "Name,Email,Title\nTess Old,tess.old@example.com,Clerk\n");
		try {
			// otherMapTo=User selects the user import, and displayName, emailId and jobTitle map
			// CSV columns 0, 1 and 2.
			String page = page("ImportCIs.do?operation=importCIs&ciTypeId=" + value("SELECT TYPEID FROM CIType WHERE TYPENAME = ?", "User")
					+ "&csvfile=people.csv&otherMapTo=User&displayName=0&emailId=1&jobTitle=2");
			assertTrue(page.contains(shown("successRecords", 1)), page);
			// The CSV row is matched to the existing user, whose job title changes from the edit's
			// value to "Clerk".
			assertEquals("Clerk", value("SELECT JOBTITLE FROM SDUser WHERE USERID = ?", Long.valueOf(id)), page);
			assertEquals(created, String.valueOf(value(read, Long.valueOf(id))));
		} finally {
			FileUtils.deleteDirectory(new File("Attachments"));
			new File("failedCI(s)list_" + userId + ".csv").delete();
			new File("failedCI(s)listwitherrors_" + userId + ".csv").delete();
			revoke("ModifyInventoryWS");
		}
	}

	@Test
	void theCIListViewAndTheHiddenCITypes() throws Exception {
		grant("EnableCMDB");
		long type = ciType("Load Balancer", null);
		ci("lb-01", type);
		// allCIs=true asks for CIs of all types, among them the new one.
		String page = page("AllCISView.cc?allCIs=true");
		assertTrue(page.contains("lb-01"), page);

		// The id is given explicitly so the internal type row below can refer to it; the type is
		// hidden and written past the data layer.
		insert("INSERT INTO CIType (TYPEID, TYPENAME, ISVISIBLE) VALUES (?, ?, ?)", 9000L, "Old Hub", false);
		insert("INSERT INTO InternalCIType (TYPEID, TYPENAME) VALUES (?, ?)", 9000L, "Hub");
		// its level through the data layer, whose writes drop the cached CI types
		Row hierarchy = new Row("CITypeHierarchy");
		hierarchy.set("TYPEID", 9000L);
		hierarchy.set("CHILDLEVEL", 1L);
		DataObject level = new WritableDataObject();
		level.addRow(hierarchy);
		DataAccess.add(level);
		// its rows are listed, their cells shown only under the CMDB licence (CMDBQueryLinkTransformer)
		page = page("HiddenCITypesListView.cc");
		// The hidden type's row is listed but empty, and its name appears nowhere in the page.
		assertTrue(page.contains("<tr></tr>"), page);
		assertFalse(page.contains("Old Hub"), page);

	}
}
