/*
 * Checks that each software, licence and contract list view of a running server shows the rows it
 * should and leaves out those it should not. start launches Tomcat once and writes a shared
 * fixture straight into the database: two workstations with one software installed on both, a
 * service pack on one of them, a suite holding that software, licence types of two manufacturers,
 * an agreement, three contracts of which one is a sub-contract of another, a keyed licence, and
 * two laptops, one of them under the contract. The ids the tests need are kept in static fields.
 * Some tests change the fixture by moving the suite to another manufacturer, adding a licence type
 * or changing an installation type, and those changes stay for the tests that run after them.
 */
package com.adventnet.servicedesk.software;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.server.TestServer;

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

import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/**
 * The software, licence and contract list views, served by the view framework's stand-in (webclient-views.properties)
 * on SDServer.start to the signed-in administrator, over a few workstations, a software with its hotfix and suite, licence
 * types of two manufacturers, an agreement and a contract with a sub-contract.
 */
@Tag("server")
class SoftwareContractListViewsTest {

	static Tomcat tomcat;
	static String base;
	/**
	 * Ids of fixture rows, set once by start and read by the tests.
	 */
	static long software;
	static long suite;
	static long hotfix;
	static long manufacturer;
	static long contract;
	static long patched;

	@BeforeAll
	static void start() throws Exception {
		tomcat = TestServer.start();
		// Ends in a slash because every path below is relative.
		base = "http://localhost:" + tomcat.getConnector().getLocalPort() + "/";
		// Only the first workstation gets the service pack below; the second is the one that lacks
		// it.
		patched = workstation("ws-patched");
		long unpatched = workstation("ws-unpatched");
		software = software("Editor");
		insert("INSERT INTO SoftwareInfo (WORKSTATIONID, SOFTWAREID, ISSUITEINSTALLATION) VALUES (?, ?, FALSE)", patched, software);
		insert("INSERT INTO SoftwareInfo (WORKSTATIONID, SOFTWAREID, ISSUITEINSTALLATION) VALUES (?, ?, FALSE)", unpatched, software);
		// SP1 belongs to the software and is recorded as installed on the patched workstation
		// only.
		hotfix = insert("INSERT INTO HotFixList (HOTFIXNAME) VALUES (?)", "SP1");
		execute("INSERT INTO HotFixSoftwareInfo (HOTFIXID, SOFTWAREID) VALUES (?, ?)", hotfix, software);
		insert("INSERT INTO SystemHotFixInfo (WORKSTATIONID, HOTFIXID, INSTALLEDBY) VALUES (?, ?, ?)", patched, hotfix, "admin");
		// The name goes into the query string unencoded, so + is read as a space and the suite is
		// named Office Suite, the text the graph view test looks for.
		suite = software("Office+Suite");
		// The suite holds the editor software, which is installed on both workstations.
		execute("INSERT INTO SuiteSoftwares (SUITESOFTWAREID, SOFTWAREID) VALUES (?, ?)", suite, software);
		manufacturer = insert("INSERT INTO SoftwareManufacturer (NAME) VALUES (?)", "Acme");
		long other = insert("INSERT INTO SoftwareManufacturer (NAME) VALUES (?)", "Globex");
		long tracking = insert("INSERT INTO SoftwareComplianceTracking (TRACKBY) VALUES (?)", "Installations");
		// Volume belongs to the first manufacturer and OEM to the other, so the type view filtered
		// by manufacturer shows only Volume.
		long volume = insert("INSERT INTO SoftwareLicenseTypes (LICENSETYPE, SWMANUFACTURERID, TRACKBYID) VALUES (?, ?, ?)", "Volume", manufacturer, tracking);
		insert("INSERT INTO SoftwareLicenseTypes (LICENSETYPE, SWMANUFACTURERID) VALUES (?, ?)", "OEM", other);
		insert("INSERT INTO LicenseAgreement (AGREEMENTNUMBER, SWMANUFACTURERID) VALUES (?, ?)", "LA-100", manufacturer);
		contract = insert("INSERT INTO MaintenanceContract (CONTRACTNAME) VALUES (?)", "Main support");
		long child = insert("INSERT INTO MaintenanceContract (CONTRACTNAME) VALUES (?)", "Extra support");
		// A contract with no link to the main one, so the sub-contract view can show it is
		// filtered out.
		insert("INSERT INTO MaintenanceContract (CONTRACTNAME) VALUES (?)", "Unrelated support");
		execute("INSERT INTO SubContract (PARENTCONTRACTID, CHILDCONTRACTID) VALUES (?, ?)", contract, child);
		long type = insert("INSERT INTO ComponentType (COMPONENTTYPENAME) VALUES (?)", "Laptop");
		// The licence is a resource of a product tied to the software; its status id is looked up
		// by the name Active inside the insert, so no licence row is added if no status has that
		// name.
		long licenceProduct = insert("INSERT INTO ComponentDefinition (COMPONENTNAME, COMPONENTTYPEID) VALUES (?, ?)", "Editor licence pack", type);
		execute("INSERT INTO ComponentDefinitionSoftware (COMPONENTID, SOFTWAREID) VALUES (?, ?)", licenceProduct, software);
		long licence = insert("INSERT INTO Resources (RESOURCENAME, COMPONENTID) VALUES (?, ?)", "Editor licence", licenceProduct);
		execute("INSERT INTO SoftwareLicenses (RESOURCEID, LICENSEKEY, SOFTWAREID, LICENSETYPEID, STATUSID) SELECT ?, ?, ?, ?, STATUSID FROM LicenseStatus WHERE STATUSNAME = ?", licence, "KEY-1", software, volume, "Active");
		long product = insert("INSERT INTO ComponentDefinition (COMPONENTNAME, COMPONENTTYPEID) VALUES (?, ?)", "Thinkbook", type);
		insert("INSERT INTO Resources (RESOURCENAME, COMPONENTID) VALUES (?, ?)", "Laptop-7", product);
		// Only the second laptop is put under the contract, so the contract assets view should
		// offer the first and not the second.
		long covered = insert("INSERT INTO Resources (RESOURCENAME, COMPONENTID) VALUES (?, ?)", "Laptop-8", product);
		insert("INSERT INTO ContractDetails (CONTRACTID, RESOURCEID) VALUES (?, ?)", contract, covered);
	}

	/**
	 * A workstation is a Resources row plus a SystemInfo row that shares its generated id.
	 */
	static long workstation(String name) throws Exception {
		long id = insert("INSERT INTO Resources (RESOURCENAME) VALUES (?)", name);
		execute("INSERT INTO SystemInfo (WORKSTATIONID, WORKSTATIONNAME) VALUES (?, ?)", id, name);
		return id;
	}

	/** Adds a managed software of category "Others" on the new-software form (SoftwareAdd.do), which gives it its compliance row, answering its id. */
	static long software(String name) throws Exception {
		// Looks up the ids of the Managed type and the Others category in one query over both
		// tables.
		try (Connection c = RelationalAPI.getInstance().newConnection();
				PreparedStatement ps = c.prepareStatement("SELECT t.SOFTWARETYPEID, g.SOFTWARECATEGORYID FROM SoftwareType t, SoftwareCategory g WHERE t.SOFTWARETYPE = ? AND g.SOFTWARECATEGORY = ?")) {
			ps.setString(1, "Managed");
			ps.setString(2, "Others");
			try (ResultSet rs = ps.executeQuery()) {
				rs.next();
				// The name is appended as it stands, without URL encoding.
				String page = view("SoftwareAdd.do?swAdd=Add&softwareName=" + name + "&type=" + rs.getLong(1) + "&category=" + rs.getLong(2) + "&suiteRuleId=0");
				// (?s) lets .* span line breaks, so the whole page is replaced by the digits of
				// the softwareId entry; if that entry is missing, replaceAll leaves the page
				// unchanged and parseLong throws.
				return Long.parseLong(page.replaceAll("(?s).*<dt>softwareId</dt><dd>(\\d+)</dd>.*", "$1"));
			}
		}
	}

	/**
	 * Runs one insert and answers its first generated key, so it suits only tables that generate
	 * one; link tables without a generated key go through execute.
	 */
	static long insert(String sql, Object... values) throws Exception {
		try (Connection c = RelationalAPI.getInstance().newConnection(); PreparedStatement ps = c.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
			for (int i = 0; i < values.length; i++) {
				ps.setObject(i + 1, values[i]);
			}
			ps.executeUpdate();
			try (ResultSet keys = ps.getGeneratedKeys()) {
				keys.next();
				return keys.getLong(1);
			}
		}
	}

	static void execute(String sql, Object... values) throws Exception {
		try (Connection c = RelationalAPI.getInstance().newConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				ps.setObject(i + 1, values[i]);
			}
			ps.executeUpdate();
		}
	}

	/**
	 * A GET as the administrator; any status other than 200 fails the test, with the path as the
	 * message.
	 */
	static String view(String path) throws Exception {
		HttpRequest request = HttpRequest.newBuilder(URI.create(base + path))
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("administrator:administrator".getBytes(StandardCharsets.UTF_8))).build();
		HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
		assertEquals(200, response.statusCode(), path);
		return response.body();
	}

	@Test
	void softwareViewListsTheSoftwareWithItsCompliance() throws Exception {
		String page = view("SoftwareView.cc");
		assertTrue(page.contains("Editor") && page.contains("<th>Purchased</th>"), page);
	}

	@Test
	void softwareGraphViewListsTheSoftware() throws Exception {
		// the view lists the managed software of the manufacturer "Others", which it makes when there is none
		assertFalse(view("SoftwareListViewForGraph.cc").contains("Office Suite"));
		// Moving the suite to the Others manufacturer is what makes it appear on the next call.
		execute("UPDATE SoftwareList SET SWMANUFACTURERID = (SELECT SWMANUFACTURERID FROM SoftwareManufacturer WHERE NAME = ?) WHERE SOFTWAREID = ?", "Others", suite);
		assertTrue(view("SoftwareListViewForGraph.cc").contains("Office Suite"));
	}

	@Test
	void licenceTypeViewListsTheManufacturersTypes() throws Exception {
		String page = view("SoftwareLicenseTypeListView.cc?SWMANUFACTURERID=" + manufacturer);
		assertTrue(page.contains("Volume"), page);
		assertFalse(page.contains("OEM"), page);
		// a type the administrator adds (AJaxServlet), tracked by workstation with one installation each, as the product ships them
		HttpRequest add = HttpRequest.newBuilder(URI.create(base + "servlets/AJaxServlet"))
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("administrator:administrator".getBytes(StandardCharsets.UTF_8)))
				.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString("action=add_software_license_type&mode=add&licenseType=Site"
						+ "&swManufacturer=" + manufacturer + "&swInstallationType=1&swComplianceType=1")).build();
		String added = HttpClient.newHttpClient().send(add, HttpResponse.BodyHandlers.ofString()).body();
		// The servlet answers with the new row's attributes, among them LICENSETYPE.
		assertTrue(added.contains("LICENSETYPE=\"Site\""), added);
		assertTrue(view("SoftwareLicenseTypeListView.cc?SWMANUFACTURERID=" + manufacturer).contains("Site"));
	}

	@Test
	void licenceAgreementViewListsTheAgreements() throws Exception {
		assertTrue(view("LicenseAgreementListView.cc").contains("LA-100"));
	}

	@Test
	void servicePackViewListsTheInstallationsThatLackIt() throws Exception {
		String page = view("HfWsToInstallListView.cc?hotfixId=" + hotfix);
		// Only the workstation without the service pack is listed.
		assertTrue(page.contains("ws-unpatched"), page);
		assertFalse(page.contains("ws-patched"), page);
	}

	@Test
	void workstationHotfixViewListsTheInstalledServicePacks() throws Exception {
		assertTrue(view("WorkstationHotfixListView.cc?wsId=" + patched).contains("SP1"));
	}

	@Test
	void workstationSoftwareViewListsTheInstallations() throws Exception {
		assertTrue(view("WorkstationSWListView.cc?wsId=" + patched).contains("Editor"));
	}

	@Test
	void suiteInstallationViewListsTheWorkstationsWithTheSuitesSoftware() throws Exception {
		String page = view("SuiteInstallationListView.cc?softwareId=" + suite + "&siteId=-1");
		// Both workstations appear because each has the suite's software installed, although
		// neither installation is marked as a suite installation.
		assertTrue(page.contains("ws-patched") && page.contains("ws-unpatched"), page);
	}

	@Test
	void clientAccessLicenceViewShowsTheSoftwaresLicences() throws Exception {
		assertTrue(view("CALListView.cc?swId=" + software + "&siteId=-1&calrequest=summary").contains("<th>Purchased CAL</th>"));
	}

	@Test
	void contractViewListsTheContracts() throws Exception {
		assertTrue(view("ContractListView.cc").contains("Main support"));
	}

	@Test
	void subContractViewListsTheContractsChildren() throws Exception {
		String page = view("ChildList.cc?contractID=" + contract);
		assertTrue(page.contains("Extra support"), page);
		// Only children of the given contract are listed.
		assertFalse(page.contains("Unrelated support"), page);
	}

	@Test
	void allLicencesViewListsTheLicences() throws Exception {
		assertTrue(view("AllSoftwareLicenceView.cc").contains("KEY-1"));
	}

	@Test
	void softwareLicenceViewListsTheSoftwaresLicences() throws Exception {
		assertTrue(view("SoftwareLicenceListView.cc?swId=" + software).contains("KEY-1"));
		// in a site, a licence of the Unlimited installation type is listed though it is in no site
		execute("UPDATE SoftwareLicenseTypes SET INSTALLATIONTYPEID = (SELECT INSTALLATIONTYPEID FROM SoftwareInstallationTypes WHERE NAME = ?) WHERE LICENSETYPE = ?", "Unlimited", "Volume");
		// With a site chosen, the licence is still listed once its Volume type has become
		// Unlimited.
		assertTrue(view("SoftwareLicenceListView.cc?swId=" + software + "&selectedSiteId=1").contains("KEY-1"));
	}

	@Test
	void contractAssetsViewOffersTheAssetsNotInTheContract() throws Exception {
		String page = view("ContractAssetsView.cc?fromPage=" + contract);
		assertTrue(page.contains("Laptop-7"), page);
		// Laptop-8 is left out because the contract already covers it.
		assertFalse(page.contains("Laptop-8"), page);
	}
}
