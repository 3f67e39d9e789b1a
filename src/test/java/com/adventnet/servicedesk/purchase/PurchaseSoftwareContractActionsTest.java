/*
 * Exercises the software, purchase, contract and approval pages through real HTTP requests against
 * a server on a free port with its own in-memory H2 database, checking the
 * <dt>name</dt><dd>value</dd> pairs each page prints. Every request goes through get, which signs
 * in with Basic authentication as the administrator; grant adds roles to that account straight in
 * the database before a page is called, so role checks can be tested both refused and allowed. The
 * server and database are shared by every test in the class, so rows and roles one test adds are
 * still there for later tests; several tests therefore delete what they insert, and grant skips
 * what already exists. insert, select and addSoftware build test data and read it back through
 * RelationalAPI.
 */
package com.adventnet.servicedesk.purchase;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.server.SDServer;
import com.adventnet.servicedesk.server.TestDatabase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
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
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/**
 * The software, purchase and contract actions and the approval servlets over HTTP on SDServer.start, signed in as the
 * seeded administrator; the software inventory's roles are granted where a test says so.
 */
@Tag("own-database")
class PurchaseSoftwareContractActionsTest {

	/**
	 * Created once for the class; base is its root URL, built after the connector has bound its
	 * port.
	 */
	static Tomcat tomcat;
	static String base;

	@BeforeAll
	static void start() throws Exception {
		TestDatabase.use("jdbc:h2:mem:purchaseactions;MODE=PostgreSQL;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;DB_CLOSE_DELAY=-1");
		tomcat = SDServer.start(0);
		// getLocalPort gives the port Tomcat actually bound, since start was passed 0.
		base = "http://localhost:" + tomcat.getConnector().getLocalPort() + "/";
	}

	@AfterAll
	static void stop() throws Exception {
		tomcat.stop();
		tomcat.destroy();
	}

	/**
	 * Returns only the body whatever the status code, so refusals are recognised by page text
	 * rather than by status.
	 */
	static String get(String path) throws Exception {
		HttpRequest request = HttpRequest.newBuilder(URI.create(base + path))
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("administrator:administrator".getBytes(StandardCharsets.UTF_8))).build();
		return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
	}

	/** Gives the administrator the role (test data, as an administrator would grant it). */
	static void grant(String role) throws Exception {
		try (Connection c = RelationalAPI.getInstance().newConnection()) {
			// Creates the role only when no role of that name exists, so granting the same role in
			// several tests adds no duplicate role rows.
			try (PreparedStatement ps = c.prepareStatement("INSERT INTO AaaRole (NAME) SELECT ? WHERE NOT EXISTS (SELECT 1 FROM AaaRole WHERE NAME = ?)")) {
				ps.setString(1, role);
				ps.setString(2, role);
				ps.executeUpdate();
			}
			// The NOT EXISTS guard makes a repeated grant of a role the administrator already
			// holds insert nothing.
			try (PreparedStatement ps = c.prepareStatement("INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) SELECT a.ACCOUNT_ID, r.ROLE_ID FROM AaaAccount a, AaaLogin l, AaaRole r"
					+ " WHERE a.LOGIN_ID = l.LOGIN_ID AND l.NAME = ? AND r.NAME = ? AND NOT EXISTS (SELECT 1 FROM AaaAuthorizedRole x WHERE x.ACCOUNT_ID = a.ACCOUNT_ID AND x.ROLE_ID = r.ROLE_ID)")) {
				ps.setString(1, "administrator");
				ps.setString(2, role);
				ps.executeUpdate();
			}
		}
	}

	/** Inserts a row of test data, answering its generated key (0 where none). */
	static long insert(String sql, Object... values) throws Exception {
		// Also used to run DELETE statements; those produce no generated key, so the method
		// returns 0 for them.
		try (Connection c = RelationalAPI.getInstance().newConnection(); PreparedStatement ps = c.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
			for (int i = 0; i < values.length; i++) {
				ps.setObject(i + 1, values[i]);
			}
			ps.executeUpdate();
			try (ResultSet keys = ps.getGeneratedKeys()) {
				return keys.next() ? keys.getLong(1) : 0;
			}
		}
	}

	/** Runs a query on the connection with the values as its parameters. */
	static ResultSet select(Connection c, String sql, Object... values) throws Exception {
		// The statement is not closed here; closing the caller's Connection closes it with its
		// ResultSet, as JDBC specifies.
		PreparedStatement ps = c.prepareStatement(sql);
		for (int i = 0; i < values.length; i++) {
			ps.setObject(i + 1, values[i]);
		}
		return ps.executeQuery();
	}

	/** Adds a managed software of manufacturer 1 and category "Others" on the new-software form (SoftwareAdd.do), answering its id. */
	static long addSoftware(String name) throws Exception {
		try (Connection c = RelationalAPI.getInstance().newConnection(); ResultSet type = select(c, "SELECT SOFTWARETYPEID FROM SoftwareType WHERE SOFTWARETYPE = ?", "Managed");
				ResultSet category = select(c, "SELECT SOFTWARECATEGORYID FROM SoftwareCategory WHERE SOFTWARECATEGORY = ?", "Others")) {
			// Neither next() result is checked, so the Managed type and the Others category must
			// already be in the database.
			type.next();
			category.next();
			// The name is put into the URL unencoded, so callers write '+' for a space: "Draw+9"
			// arrives as "Draw 9".
			String page = get("SoftwareAdd.do?swAdd=Add&softwareName=" + name + "&type=" + type.getLong(1) + "&category=" + category.getLong(1) + "&softwareManufacturer=1&suiteRuleId=0");
			// With (?s) the .* parts span line breaks, so the whole page is replaced by the
			// captured id; if the softwareId pair is missing the page comes back unchanged and
			// parseLong throws.
			return Long.parseLong(page.replaceAll("(?s).*<dt>softwareId</dt><dd>(\\d+)</dd>.*", "$1"));
		}
	}

	static void assertShows(String page, String name, String value) {
		// The page is the failure message, so a failed check prints what the server sent.
		assertTrue(page.contains("<dt>" + name + "</dt><dd>" + value + "</dd>"), page);
	}

	static void assertRefused(String page) {
		// Refused pages are recognised by the text "not authorized" in their body.
		assertTrue(page.contains("not authorized"), page);
	}

	@Test
	void softwareHomeShowsTheSummaryToTheInventoryViewers() throws Exception {
		grant("ViewInventoryWS");
		assertShows(get("SoftwareHome.do"), "leftPanelView", "Software Summary");
	}

	@Test
	void reconcilingMergesTheOlderSoftwareIntoTheNewer() throws Exception {
		grant("ViewInventoryWS");
		long older = addSoftware("Draw+9");
		long newer = addSoftware("Draw+9.0");
		// Both ids are sent as repeated softwareId parameters, older first.
		assertEquals("success", get("SoftwareHome.do?operation=softwareReconcile&softwareId=" + older + "&softwareId=" + newer));
		// Reconciling must leave exactly one of the two rows, and it must be the newer id.
		try (Connection c = RelationalAPI.getInstance().newConnection(); ResultSet rs = select(c, "SELECT SOFTWAREID FROM SoftwareList WHERE SOFTWAREID IN (?, ?)", older, newer)) {
			assertTrue(rs.next());
			assertEquals(newer, rs.getLong(1));
			assertFalse(rs.next());
		}
		// insert runs the DELETE too; this removes the surviving software so later tests do not
		// list it.
		insert("DELETE FROM SoftwareList WHERE SOFTWAREID = ?", newer);
	}

	@Test
	void licenceDetailsCountTheLicencesByType() throws Exception {
		grant("ViewInventoryWS");
		long sw = addSoftware("Paint+3");
		String page = get("SoftwareHome.do?operation=showLicenseDetails&softwareId=" + sw + "&selectedSiteId=-1");
		// Checks only that the licensesByType entry is present and that no operation_failed entry
		// appears, not the counts themselves.
		assertTrue(page.contains("<dt>licensesByType</dt>") && !page.contains("operation_failed"), page);
		insert("DELETE FROM SoftwareList WHERE SOFTWAREID = ?", sw);
	}

	@Test
	void softwareListFilterOffersTheComplianceTypes() throws Exception {
		grant("ViewInventoryWS");
		String page = get("SWListViewFilter.do");
		assertShows(page, "leftPanelView", "Software");
		assertTrue(page.contains("<dt>SWComplianceType</dt>"), page);
	}

	@Test
	void adminConsoleListsTheNewlyDiscoveredSoftware() throws Exception {
		grant("ViewInventoryWS");
		String page = get("AdminConsole.do");
		assertTrue(page.contains("<dt>SoftwareType</dt>") && !page.contains("operation_failed"), page);
	}

	@Test
	void softwareListViewShowsItsForm() throws Exception {
		grant("ViewInventoryWS");
		assertTrue(get("SoftwareListView.do").contains("<dt>SWListViewForm</dt>"));
	}

	@Test
	void softwareLicenseListViewShowsTheLicences() throws Exception {
		grant("ViewInventoryWS");
		assertShows(get("SoftwareLicenseListView.do"), "leftPanelView", "Software Licenses");
	}

	@Test
	void hotfixListAndDetailShowTheServicePacks() throws Exception {
		assertShows(get("HotfixListView.do"), "leftPanelView", "Service Packs");
		// The criteria value 7 must come back as the page's hotfixId.
		assertShows(get("HotfixDetailView.do?criteria=7"), "hotfixId", "7");
	}

	@Test
	void associatingAndAllocatingNeedTheInventoryModifyRole() throws Exception {
		// the schema gives the administrator the role: taken away first
		try (Connection c = RelationalAPI.getInstance().newConnection();
				PreparedStatement ps = c.prepareStatement("DELETE FROM AaaAuthorizedRole WHERE ROLE_ID IN (SELECT ROLE_ID FROM AaaRole WHERE NAME = ?)")) {
			// Removing every authorized-role row for ModifyInventoryWS makes both pages below
			// refuse; grant then gives the role back to the administrator only.
			ps.setString(1, "ModifyInventoryWS");
			ps.executeUpdate();
		}
		assertRefused(get("AllocateSWLicense.do?action=view"));
		assertRefused(get("SWInstallation.do"));
		grant("ModifyInventoryWS");
		// An empty swArrayList shows the association page opened with no software to offer.
		assertShows(get("AssociateSWToWS.do"), "swArrayList", "[]");
		assertTrue(get("AllocateSWLicense.do?action=view").contains("<dt>AllocateSWLicenseForm</dt>"));
		assertTrue(get("SWInstallation.do").contains("<dt>SWInstallationForm</dt>"));
	}

	@Test
	void addingSoftwareOpensItsWorkstationsList() throws Exception {
		grant("ViewInventoryWS");
		grant("CreateInventoryWS");
		// The form needs both the view and create roles granted above.
		assertShows(get("SoftwareAdd.do"), "leftPanelView", "New Software");
		long managed;
		try (Connection c = RelationalAPI.getInstance().newConnection();
				ResultSet rs = select(c, "SELECT SOFTWARETYPEID FROM SoftwareType WHERE SOFTWARETYPE = ?", "Managed")) {
			rs.next();
			managed = rs.getLong(1);
		}
		// a manufacturer as the software pages add one (no logo), and the shipped category "Others"
		HttpRequest addManufacturer = HttpRequest.newBuilder(URI.create(base + "servlets/AJaxServlet"))
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("administrator:administrator".getBytes(StandardCharsets.UTF_8)))
				.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString("action=add_sw_mfg&name=Inkwell&swvendor=0")).build();
		String manufacturer = HttpClient.newHttpClient().send(addManufacturer, HttpResponse.BodyHandlers.ofString()).body();
		// Same whole-body replace as in addSoftware: only the digits inside the quotes remain.
		String id = manufacturer.replaceAll("(?s).*SWMANUFACTURERID=\"(\\d+)\".*", "$1");
		long others;
		try (Connection c = RelationalAPI.getInstance().newConnection();
				ResultSet rs = select(c, "SELECT SOFTWARECATEGORYID FROM SoftwareCategory WHERE SOFTWARECATEGORY = ?", "Others")) {
			rs.next();
			others = rs.getLong(1);
		}
		String page = get("SoftwareAdd.do?swAdd=Add&softwareName=Draw&version=2&type=" + managed + "&category=" + others + "&softwareManufacturer=" + id + "&suiteRuleId=0");
		assertShows(page, "softwareName", "Draw");
		// LOGO=[,}] matches LOGO followed directly by a comma or closing brace, that is, a
		// manufacturer with an empty logo value.
		assertTrue(page.contains("SOFTWARECATEGORY=Others") && page.contains("MANUFACTURERNAME=Inkwell") && page.matches("(?s).*LOGO=[,}].*"), page);
		// managed software is tracked for compliance: its compliance row starts compliant
		try (Connection c = RelationalAPI.getInstance().newConnection(); ResultSet rs = select(c, "SELECT t.COMPLIANCETYPE FROM SWComplianceDetails d"
				+ " JOIN SoftwareList s ON s.SOFTWAREID = d.SOFTWAREID JOIN SWComplianceType t ON t.SWCOMPLIANCETYPEID = d.SWCOMPLIANCETYPEID WHERE s.SOFTWARENAME = ?", "Draw")) {
			assertTrue(rs.next(), "the software's compliance row");
			assertEquals("Compliant", rs.getString(1));
		}
	}

	@Test
	void viewingASoftwareLicenceShowsItsDetails() throws Exception {
		grant("ViewInventoryWS");
		// Builds a licence from the bottom up: base currency, component type, product, a licence
		// type tracked by installations, the licence resource and its SoftwareLicenses row.
		insert("INSERT INTO Currency (CURRENCYNAME, CURRENCYSYMBOL, ISBASECURRENCY) VALUES (?, ?, TRUE)", "Dollar", "$");
		long productType = insert("INSERT INTO ComponentType (COMPONENTTYPENAME) VALUES (?)", "Software License");
		long product = insert("INSERT INTO ComponentDefinition (COMPONENTNAME, COMPONENTTYPEID) VALUES (?, ?)", "Draw pack", productType);
		// The inner insert runs first, and its generated key becomes the licence type's TRACKBYID.
		long type = insert("INSERT INTO SoftwareLicenseTypes (LICENSETYPE, DISPLAYNAME, TRACKBYID) VALUES (?, ?, ?)", "Volume", "Volume",
				insert("INSERT INTO SoftwareComplianceTracking (TRACKBY) VALUES (?)", "Installations"));
		long licence = insert("INSERT INTO Resources (RESOURCENAME, COMPONENTID) VALUES (?, ?)", "Draw licence", product);
		// STATUSID is taken from LicenseStatus by name; if no Active status exists, no licence row
		// is inserted and the KEY-7 check fails.
		insert("INSERT INTO SoftwareLicenses (RESOURCEID, LICENSEKEY, LICENSETYPEID, STATUSID) SELECT ?, ?, ?, STATUSID FROM LicenseStatus WHERE STATUSNAME = ?",
				licence, "KEY-7", type, "Active");
		String page = get("ViewSWLicense.do?resourceId=" + licence);
		assertShows(page, "resourceId", String.valueOf(licence));
		assertTrue(page.contains("KEY-7"), page);
		assertFalse(page.contains("operation_failed"), page);
		// the products stay those of the other tests (ContractResources.do lists them)
		insert("DELETE FROM Resources WHERE RESOURCEID = ?", licence);
		insert("DELETE FROM ComponentDefinition WHERE COMPONENTID = ?", product);
		insert("DELETE FROM ComponentType WHERE COMPONENTTYPEID = ?", productType);
	}

	@Test
	void purchaseOrdersAndRequestsStayBehindThePurchaseLicence() throws Exception {
		grant("ViewPurchaseOrder");
		// Even with ViewPurchaseOrder granted, both pages must refuse.
		assertRefused(get("PurchaseOrderList.do"));
		assertRefused(get("PurchaseRequest.do"));
	}

	@Test
	void purchaseApprovalOpensThePurchaseTab() throws Exception {
		assertShows(get("PurchaseApproval.do"), "tabName", "sdp.header.purchase");
	}

	@Test
	void contractResourcesOffersTheProductsToChooseFrom() throws Exception {
		String page = get("ContractResources.do");
		// "[]" holds only while the other tests delete the products they add.
		assertShows(page, "Products", "[]");
		// the shipped product types (Workstation, Server)
		assertTrue(page.contains("<dt>ProductType</dt><dd>[com.adventnet.servicedesk.helpdesk.CommonListForm@"), page);
	}

	@Test
	void approvalLinksAreRefusedForAHelpDeskWithoutLicence() throws Exception {
		// Both approval servlets must answer with the restricted-helpdesk text.
		assertTrue(get("POApproval?module=get").contains("You are trying to access the restricted helpdesk"));
		assertTrue(get("PRApproval?operation=get").contains("You are trying to access the restricted helpdesk"));
	}

	@Test
	void purchaseOrderAnswersNothingWithoutThePurchaseLicence() throws Exception {
		grant("ViewPurchaseOrder");
		grant("CreatePurchaseOrder");
		// Both calls must return an empty body, not a refusal page, even with view and create
		// roles granted.
		assertEquals("", get("PurchaseOrder.do?module=view&poID=1"));
		assertEquals("", get("PurchaseOrder.do?module=newPO"));
	}

	@Test
	void contractsAndSoftwareLicencesStayBehindTheirModulesLicences() throws Exception {
		grant("CreateContract");
		grant("CreateInventoryWS");
		// Both new-record pages must refuse even with CreateContract and CreateInventoryWS
		// granted.
		assertRefused(get("ContractDef.do?contractMode=newContract"));
		assertRefused(get("SoftwareLicense.do?operation=new"));
	}

	@Test
	void licenceAgreementListShowsTheAgreementsExpiringWithinTheDays() throws Exception {
		// The expirydays parameter must come back as the page's expirein value.
		String page = get("LicenseAgreement.do?operation=showlist&expirydays=30");
		assertShows(page, "leftPanelView", "License Agreements");
		assertShows(page, "expirein", "30");
	}

	@Test
	void addingALicenceAgreementKeepsItsAdditionalFields() throws Exception {
		grant("CreateInventoryWS");
		// The UDF_CHAR1 and UDF_LONG1 parameters must end up in LicenseAgreement_Fields, linked to
		// the agreement by AGREEMENTID.
		String page = get("LicenseAgreement.do?operation=addagreement&agreementNumber=LA-7&UDF_CHAR1=Gold&UDF_LONG1=3");
		assertShows(page, "operation", "addagreement");
		assertTrue(page.contains("<dt>agreementDetails</dt>"), page);
		try (Connection c = RelationalAPI.getInstance().newConnection();
				ResultSet rs = select(c, "SELECT f.UDF_CHAR1, f.UDF_LONG1 FROM LicenseAgreement a, LicenseAgreement_Fields f"
						+ " WHERE a.AGREEMENTID = f.AGREEMENTID AND a.AGREEMENTNUMBER = ?", "LA-7")) {
			assertTrue(rs.next(), page);
			assertEquals("Gold", rs.getString(1));
			assertEquals(3, rs.getLong(2));
		}
		// The update below is made after granting ModifyInventoryWS.
		grant("ModifyInventoryWS");
		long agreement;
		try (Connection c = RelationalAPI.getInstance().newConnection();
				ResultSet rs = select(c, "SELECT AGREEMENTID FROM LicenseAgreement WHERE AGREEMENTNUMBER = ?", "LA-7")) {
			rs.next();
			agreement = rs.getLong(1);
		}
		get("LicenseAgreement.do?operation=updateagreement&agreementId=" + agreement + "&agreementNumber=LA-7&UDF_CHAR1=Silver");
		// The update sent only UDF_CHAR1, so UDF_LONG1 must still read 3: fields left out of an
		// update keep their stored values.
		try (Connection c = RelationalAPI.getInstance().newConnection();
				ResultSet rs = select(c, "SELECT UDF_CHAR1, UDF_LONG1 FROM LicenseAgreement_Fields WHERE AGREEMENTID = ?", agreement)) {
			assertTrue(rs.next());
			assertEquals("Silver", rs.getString(1));
			assertEquals(3, rs.getLong(2));
		}
	}

	@Test
	void deletingALicenceAgreementRemovesIt() throws Exception {
		// the id after the highest: the data layer gives the agreements it adds their ids itself
		insert("INSERT INTO LicenseAgreement (AGREEMENTID, AGREEMENTNUMBER) SELECT COALESCE(MAX(AGREEMENTID), 0) + 1, ? FROM LicenseAgreement", "LA-9");
		long agreement;
		try (Connection c = RelationalAPI.getInstance().newConnection();
				ResultSet rs = select(c, "SELECT AGREEMENTID FROM LicenseAgreement WHERE AGREEMENTNUMBER = ?", "LA-9")) {
			rs.next();
			agreement = rs.getLong(1);
		}
		// The delete action must answer with the bare text "success", and the row must then be
		// gone.
		assertEquals("success", get("LicenseAgreement.do?operation=deleteLA&agreementId=" + agreement));
		try (Connection c = RelationalAPI.getInstance().newConnection();
				ResultSet rs = select(c, "SELECT COUNT(*) FROM LicenseAgreement WHERE AGREEMENTNUMBER = ?", "LA-9")) {
			rs.next();
			assertEquals(0, rs.getInt(1));
		}
	}

	@Test
	void contractImportNeedsItsFileUploadedFirst() throws Exception {
		grant("CreateContract");
		assertShows(get("ImportContract.do?operation=importContractWizard1"), "operation", "importContractWizard1");
		// No upload came first, so the import reports "File not found error" and the page carries
		// no toalRecords entry.
		String page = get("ImportContract.do?operation=importContracts&csvfile=contracts.xls");
		assertShows(page, "operation_failed", "File not found error");
		assertFalse(page.contains("toalRecords"), page);
	}

	@Test
	void anUploadedSheetIsImportedAsContracts() throws Exception {
		grant("CreateContract");
		// Builds a one-sheet XLS in memory with jxl; Label takes column, row and text, so row 0 is
		// the header row and row 1 is the single contract.
		ByteArrayOutputStream xls = new ByteArrayOutputStream();
		WritableWorkbook workbook = Workbook.createWorkbook(xls);
		WritableSheet sheet = workbook.createSheet("Contracts", 0);
		// The header texts are the names the import parameters below map to, for example
		// custContractID=ID and supportDetails=Support.
		String[][] rows = {{"ID", "Name", "Type", "Vendor", "From", "To", "Support"}, {"C-100", "Printer care", "Maintenance", "Acme", "01 Jan 2026", "31 Dec 2030", "24x7 phone"}};
		for (int r = 0; r < rows.length; r++) {
			for (int c = 0; c < rows[r].length; c++) {
				sheet.addCell(new Label(c, r, rows[r][c]));
			}
		}
		// The workbook is written and closed before the bytes are read, so xls holds the complete
		// file.
		workbook.write();
		workbook.close();
		// The administrator's user id names the failed-contract files removed in the finally
		// block.
		long userId;
		try (Connection c = RelationalAPI.getInstance().newConnection(); ResultSet rs = select(c, "SELECT USER_ID FROM AaaLogin WHERE NAME = ?", "administrator")) {
			rs.next();
			userId = rs.getLong(1);
		}
		try {
			// the upload step (multipart) keeps the sheet and reads its headers
			String boundary = "----contracts" + System.nanoTime();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			// Two parts: a text field operation=parseCSVHeader, then the file as field theFile
			// named contracts.xls; the closing boundary ends in "--".
			body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"operation\"\r\n\r\nparseCSVHeader\r\n--" + boundary
					+ "\r\nContent-Disposition: form-data; name=\"theFile\"; filename=\"contracts.xls\"\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			body.write(xls.toByteArray());
			body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
			HttpRequest upload = HttpRequest.newBuilder(URI.create(base + "ImportContract.do"))
					.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("administrator:administrator".getBytes(StandardCharsets.UTF_8)))
					.header("Content-Type", "multipart/form-data; boundary=" + boundary).POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build();
			// The upload page must echo csvfile=contracts.xls, the name the import call below
			// uses.
			assertShows(HttpClient.newHttpClient().send(upload, HttpResponse.BodyHandlers.ofString()).body(), "csvfile", "contracts.xls");
			// Each parameter maps a contract field to a sheet header: custContractID=ID,
			// contractName=Name, categoryID=Type, vendorID=Vendor, fromDate=From, toDate=To,
			// supportDetails=Support.
			String page = get("ImportContract.do?operation=importContracts&csvfile=contracts.xls&custContractID=ID&contractName=Name&categoryID=Type&vendorID=Vendor"
					+ "&fromDate=From&toDate=To&supportDetails=Support");
			assertShows(page, "successRecords", "1");
			assertFalse(page.contains("<dt>operation_failed</dt>"), page);
			try (Connection c = RelationalAPI.getInstance().newConnection();
					ResultSet rs = select(c, "SELECT CONTRACTNAME, SUPPORT, CREATEDDATE FROM MaintenanceContract WHERE CUSTOMCONTRACTID = ?", "C-100")) {
				assertTrue(rs.next(), "the contract is stored");
				assertEquals("Printer care", rs.getString(1));
				assertEquals("24x7 phone", rs.getString(2));
				// CREATEDDATE must hold a positive time, so the import stamps the creation date
				// itself.
				assertTrue(rs.getLong(3) > 0);
			}
			// a contract's notification mail ids: the contract form's (ContractDef.do, behind the Contracts licence); the import of
			// the same row again updates the contract, keeps them and shows them read back
			insert("INSERT INTO ContractNotificationMailIds (CONTRACTID, MAILID) SELECT CONTRACTID, ? FROM MaintenanceContract WHERE CUSTOMCONTRACTID = ?",
					"ops@example.com,desk@example.com", "C-100");
			// Imports the same sheet row again, now with notification mail ids stored for contract
			// C-100.
			page = get("ImportContract.do?operation=importContracts&csvfile=contracts.xls&custContractID=ID&contractName=Name&categoryID=Type&vendorID=Vendor"
					+ "&fromDate=From&toDate=To&supportDetails=Support");
			// The stored mail ids must appear under NOTIFYMAILS, each followed by a comma.
			assertTrue(page.contains("NOTIFYMAILS=ops@example.com,desk@example.com,"), page);
		} finally {
			// Removes the Attachments folder and the userId-named failed-contract files from the
			// working directory, even when an assertion above failed.
			FileUtils.deleteDirectory(new File("Attachments"));
			new File("failedContractsList_" + userId + ".xls").delete();
			new File("failedContractsListWithErrors_" + userId + ".csv").delete();
		}
	}

	@Test
	void poNotifyShowsTheNotifyPageAndTellsWhenNoMailWentOut() throws Exception {
		// Opening the page without submit must show order 7 and tobeAttached=true, and no status
		// entry.
		String page = get("PONotify.do?notifyModule=PurchaseOrder&id=7");
		assertShows(page, "purchaseOrderID", "7");
		assertShows(page, "tobeAttached", "true");
		assertFalse(page.contains("<dt>status</dt>"), page);
		// Sending must report status "failed", and no Notify_PO row may be stored for order 7.
		page = get("PONotify.do?submit=Send&id=7&notifyTo=Vendor&subject=Order&desc=Please&module=PurchaseOrder");
		assertShows(page, "status", "failed");
		try (Connection c = RelationalAPI.getInstance().newConnection();
				ResultSet rs = select(c, "SELECT COUNT(*) FROM Notify_PO WHERE PURCHASEORDERID = ?", 7)) {
			rs.next();
			assertEquals(0, rs.getInt(1));
		}
	}

	@Test
	void purchaseRequestSettingsAndAssociatedRequestsOpenTheirPages() throws Exception {
		// Both the settings page and the associated-requests page must open the purchase tab.
		assertShows(get("PurchaseRequest.do?task=prsettings"), "tabName", "sdp.header.purchase");
		assertShows(get("PurchaseRequest.do?task=showAssociatedSRPRs&requestId=1"), "tabName", "sdp.header.purchase");
		// a new request's page stays behind the purchase licence
		assertRefused(get("PurchaseRequest.do?task=newPR"));
	}
}
