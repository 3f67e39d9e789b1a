/*
 * Starts the whole server on a free port over its own in-memory H2 database, grants the four
 * inventory roles, and then requests asset pages and actions over HTTP with Basic authentication
 * as the administrator. Each test seeds rows through the insert, asset and product helpers of
 * AssetActionsTest and AssetInventoryTasksTest, or through posted forms, and then checks the
 * returned page body. Most checks look for an entity's name in a table cell or a dt/dd pair in the
 * page. The server and database are shared by all tests in the class, so each test uses names of
 * its own. The server is stopped and destroyed once at the end.
 */
package com.adventnet.servicedesk.asset;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.servicedesk.server.SDServer;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.catalina.startup.Tomcat;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The asset part's list views and the asset actions that had no test, over HTTP on SDServer.start, signed in as the seeded administrator. */
class AssetListViewsTest {

	/**
	 * Started once in start and used by stop; every test runs against this one server.
	 */
	static Tomcat tomcat;
	/**
	 * The server's root URL, ending in a slash, so paths are appended without one.
	 */
	static String base;

	@BeforeAll
	static void start() throws Exception {
		// Chooses the database before SDServer.start, so that the server opens this database.
		com.adventnet.servicedesk.server.TestDatabase.use("jdbc:h2:mem:assetlistviews;MODE=PostgreSQL;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;DB_CLOSE_DELAY=-1");
		// Port 0 lets the connector take any free port, which is then read back to build base.
		tomcat = SDServer.start(0);
		base = "http://localhost:" + tomcat.getConnector().getLocalPort() + "/";
		// Grants each inventory role in turn, so the list views and actions are allowed for the
		// administrator.
		for (String role : new String[] {"ViewInventoryWS", "ModifyInventoryWS", "CreateInventoryWS", "DeleteInventoryWS"}) {
			AssetActionsTest.grant(role);
		}
	}

	@AfterAll
	static void stop() throws Exception {
		// stop halts the connector; destroy then releases the server's components.
		tomcat.stop();
		tomcat.destroy();
	}

	/**
	 * Each call builds a new client without a cookie handler, so no session carries over between
	 * calls. The body is returned whatever the HTTP status, and callers check its content.
	 */
	static String get(String path) throws Exception {
		HttpRequest request = HttpRequest.newBuilder(URI.create(base + path))
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("administrator:administrator".getBytes(StandardCharsets.UTF_8))).build();
		HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
		return response.body();
	}

	/** A workstation as a scan adds it: of the shipped Workstation CI type (its table SystemInfo), in use; its id. */
	static long workstation(String name) throws Exception {
		long id = AssetInventoryTasksTest.workstation(name);
		// Adds a CI of the Workstation type, named like the workstation, with the next id (never
		// below 2000000).
		AssetActionsTest.insert("INSERT INTO CI (CIID, CINAME, CITYPEID) SELECT (SELECT GREATEST(COALESCE(MAX(CIID), 0) + 1, 2000000) FROM CI), ?, TYPEID FROM CIType WHERE TYPENAME = ?", name, "Workstation");
		// Both the resource and its SystemInfo row are linked to the highest CIID with that name,
		// which is the CI just added.
		AssetActionsTest.insert("UPDATE Resources SET CIID = (SELECT MAX(CIID) FROM CI WHERE CINAME = ?) WHERE RESOURCEID = ?", name, id);
		AssetActionsTest.insert("UPDATE SystemInfo SET CIID = (SELECT MAX(CIID) FROM CI WHERE CINAME = ?) WHERE WORKSTATIONID = ?", name, id);
		return id;
	}

	/** A form posted as the signed-in administrator through the client (which keeps the session's cookie, when it has a cookie handler). */
	static String post(HttpClient client, String base, String path, String form) throws Exception {
		// The client is passed in, so that a caller with a cookie manager keeps its session across
		// calls.
		HttpRequest request = HttpRequest.newBuilder(URI.create(base + path))
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("administrator:administrator".getBytes(StandardCharsets.UTF_8)))
				.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form)).build();
		return client.send(request, HttpResponse.BodyHandlers.ofString()).body();
	}

	/** The delete of a checked workstation reaches its loans' lookup (the v3 API's loan entity), which the Assets licence refuses: the workstation stays. */
	@Test
	void workstationListViewDeleteIsRefusedAtTheLoansOfTheAssetsLicence() throws Exception {
		long id = workstation("ws-retired");
		Object ciId = AssetInventoryTasksTest.single("SELECT CIID FROM Resources WHERE RESOURCEID = ?", id);
		// The checkbox carries the CI id, not the resource id, so the id is looked up first.
		String page = post(HttpClient.newHttpClient(), base, "WorkstationListView.do", "delete=Delete&checkbox=" + ciId);
		assertTrue(page.contains("<dt>operation_failed</dt><dd>sdp.inventory.wsListviewAction.deleteProblemMsg</dd>"), page);
		// The resource row still exists after the refused delete.
		assertEquals(id, ((Number) AssetInventoryTasksTest.single("SELECT RESOURCEID FROM Resources WHERE RESOURCEID = ?", id)).longValue());
	}

	/** A dashboard's drill-down keeps its search in the workstation view's state: the view then lists only the workstations it finds. */
	@Test
	void wsDrillDownListsTheWorkstationsOfTheSearchedColumn() throws Exception {
		long bobs = workstation("ws-of-bob");
		long alices = workstation("ws-of-alice");
		// Bob's workstation gets "bob" as its logged-in user, and every other id in the list gets
		// "alice".
		AssetActionsTest.insert("UPDATE SystemInfo SET LOGGEDUSER = CASE WORKSTATIONID WHEN ? THEN ? ELSE ? END WHERE WORKSTATIONID IN (?, ?)", bobs, "bob", "alice", bobs, alices);
		// A cookie manager makes the GET below reuse the session of the drill-down POST, where the
		// search is kept.
		HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
		post(client, base, "WSDrillDownListView.do?columnNames=SystemInfo.LOGGEDUSER&columnValues=bob", "");
		HttpRequest request = HttpRequest.newBuilder(URI.create(base + "WorkstationView.cc"))
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("administrator:administrator".getBytes(StandardCharsets.UTF_8))).build();
		String page = client.send(request, HttpResponse.BodyHandlers.ofString()).body();
		// Only bob's workstation may be listed, which shows the view applied the kept search.
		assertTrue(page.contains("<td>ws-of-bob</td>") && !page.contains("<td>ws-of-alice</td>"), page);
	}

	@Test
	void workstationViewListsTheWorkstations() throws Exception {
		workstation("ws-listed");
		assertTrue(get("WorkstationView.cc").contains("<td>ws-listed</td>"));
	}

	@Test
	void assetViewListsTheAssetsOfAProductType() throws Exception {
		long id = AssetActionsTest.addAsset("cam-listed", false);
		// A CI without a type is enough for the asset view to list the asset.
		AssetActionsTest.insert("INSERT INTO CI (CIID, CINAME) SELECT GREATEST(COALESCE(MAX(CIID), 0) + 1, 2000000), ? FROM CI", "cam-listed");
		AssetActionsTest.insert("UPDATE Resources SET CIID = (SELECT MAX(CIID) FROM CI WHERE CINAME = ?) WHERE RESOURCEID = ?", "cam-listed", id);
		assertTrue(get("AssetView.cc").contains("cam-listed"));
	}

	@Test
	void vmHostsListViewListsTheHosts() throws Exception {
		long id = workstation("esx-host");
		// Registers a server type, and the host row refers to it by TYPEID.
		AssetActionsTest.insert("INSERT INTO VMServerTypes (SERVERTYPE) VALUES (?)", "VMware ESX");
		AssetActionsTest.insert("INSERT INTO VMHosts (WORKSTATIONID, SERVERTYPEID) SELECT ?, TYPEID FROM VMServerTypes WHERE SERVERTYPE = ?", id, "VMware ESX");
		assertTrue(get("VMHostsListView.cc").contains("<td>esx-host</td>"));
	}

	@Test
	void virtualMachinesListViewNamesEachMachinesHost() throws Exception {
		long host = workstation("hyperv-host");
		// A host row with no server type, to which the virtual machine below points through
		// HOSTID.
		AssetActionsTest.insert("INSERT INTO VMHosts (WORKSTATIONID) VALUES (?)", host);
		long vm = workstation("vm-guest");
		AssetActionsTest.insert("INSERT INTO VMInfo (WORKSTATIONID, HOSTID, VMNAME) VALUES (?, ?, ?)", vm, host, "vm-guest");
		String page = get("VirtualMachinesListView.cc");
		assertTrue(page.contains("<td>vm-guest</td>") && page.contains("<td>hyperv-host</td>"), page);
	}

	@Test
	void domainViewListsTheDomains() throws Exception {
		AssetActionsTest.domain(base, "CORP", "head office");
		String page = get("DomainView.cc");
		assertTrue(page.contains("CORP") && page.contains("head office"), page);
	}

	@Test
	void autoAssignWsViewSuggestsTheLastLoggedInUser() throws Exception {
		long id = workstation("ws-unowned");
		// A logged-in user on a workstation is what the view offers as the owner to assign.
		AssetActionsTest.insert("UPDATE SystemInfo SET LOGGEDUSER = ? WHERE WORKSTATIONID = ?", "administrator", id);
		String page = get("AutoAssignWsView.cc");
		assertTrue(page.contains("ws-unowned") && page.contains("administrator"), page);
	}

	@Test
	void groupDisplayViewListsAStaticGroupsAssets() throws Exception {
		long id = AssetActionsTest.addAsset("cam-grouped", false);
		Object group = AssetActionsTest.group(base, "Lab cameras");
		// Adds the asset to the static group through its filter action before the group's view is
		// opened.
		AssetActionsTest.post(base, "GroupListViewFilter.do", "Group=" + group + "&groupIds=" + id);
		assertTrue(get("GroupDisplayView.cc?GROUPID=" + group).contains("cam-grouped"));
	}

	@Test
	void contractsViewListsAContractsAssets() throws Exception {
		long id = AssetActionsTest.addAsset("cam-covered", false);
		AssetActionsTest.insert("INSERT INTO MaintenanceContract (CONTRACTNAME) VALUES (?)", "Camera care");
		// Links the asset to the contract whose name matches, and the contract's id is read back
		// for the CID parameter.
		AssetActionsTest.insert("INSERT INTO ContractDetails (CONTRACTID, RESOURCEID) SELECT CONTRACTID, ? FROM MaintenanceContract WHERE CONTRACTNAME = ?", id, "Camera care");
		Object contract = AssetInventoryTasksTest.single("SELECT CONTRACTID FROM MaintenanceContract WHERE CONTRACTNAME = ?", "Camera care");
		String page = get("ContractsView.cc?CID=" + contract);
		assertTrue(page.contains("<td>cam-covered</td>"), page);
	}

	/** The graph's drill-down to the workstations of no known OS: a workstation without its OS row is listed, one with it is not. */
	@Test
	void workstationGraphViewListsTheWorkstationsOfUnknownOS() throws Exception {
		workstation("ws-no-os");
		long known = workstation("ws-linux");
		// Only ws-linux gets an OS row, so it must be left out of the unknown-OS list.
		AssetActionsTest.insert("INSERT INTO OsInfo (WORKSTATIONID, OSNAME) VALUES (?, ?)", known, "Linux");
		String page = get("WorkstationViewForGraph.cc?criteria=OSNotKnown");
		assertTrue(page.contains("<td>ws-no-os</td>") && !page.contains("<td>ws-linux</td>"), page);
	}

	@Test
	void wsGraphFilterHandsOnItsTypeAndCriteria() throws Exception {
		String page = get("WSListViewFilterForGraph.do?wsType=Laptops&criteria=OSNotKnown");
		// The Laptops type is handed on with isServer set to false.
		assertTrue(page.contains("<dt>wsType</dt><dd>Laptops</dd>") && page.contains("<dt>isServer</dt><dd>false</dd>"), page);
	}

	/** The graph's drill-down to the Non-IT assets of no known site: of two Non-IT assets, it lists the one added without a site, and not an IT component without one. */
	@Test
	void assetGraphViewListsTheAssetsOfNoSite() throws Exception {
		long[] product = AssetActionsTest.product("Camera GR", "Cam GR");
		long[] other = AssetActionsTest.product("Laptop GR", "Lap GR");
		// the product types' category and kind, as ProductTypeDef.do (behind the Assets licence) sets them
		AssetActionsTest.insert("UPDATE ComponentType SET RESOURCECATEGORYID = (SELECT RESOURCECATEGORYID FROM ResourceCategory WHERE CATEGORY = ?) WHERE COMPONENTTYPENAME = ?", "Non-IT", "Camera GR");
		AssetActionsTest.insert("UPDATE ComponentType SET RESOURCECATEGORYID = (SELECT RESOURCECATEGORYID FROM ResourceCategory WHERE CATEGORY = ?), RESOURCETYPEID = (SELECT RESOURCETYPEID FROM ResourceType WHERE TYPE = ?) WHERE COMPONENTTYPENAME = ?", "IT", "Component", "Laptop GR");
		// Both assets are added without a site; only the Non-IT one is expected in the list.
		AssetActionsTest.addAsset(base, product, "cam-no-site");
		AssetActionsTest.addAsset(base, other, "lap-no-site");
		// Posted with the default site and the In Store state. Having a site keeps it out of the
		// SiteNotKnown list.
		AssetActionsTest.post(base, "AssetDef.do", "addAsset=Save&assetName=cam-in-site&componentID=" + product[0] + "&ciTypeId=" + product[1] + "&site="
				+ AssetInventoryTasksTest.single("SELECT SITEID FROM SiteDefinition WHERE ISDEFAULT") + "&resourceState="
				+ AssetInventoryTasksTest.single("SELECT RESOURCESTATEID FROM ResourceState WHERE DISPLAYSTATE = ?", "In Store"));
		// The type parameter is "Non-IT Asset", with its space URL-encoded.
		String page = get("AssetViewForGraph.cc?type=Non-IT%20Asset&criteria=SiteNotKnown");
		assertTrue(page.contains("<td>cam-no-site</td>") && !page.contains("<td>cam-in-site</td>") && !page.contains("<td>lap-no-site</td>"), page);
	}

	@Test
	void assetGraphFilterHandsOnItsTypeAndCriteria() throws Exception {
		String page = get("AssetListViewFilterForGraph.do?type=Camera&criteria=SiteNotKnown");
		assertTrue(page.contains("<dt>type</dt><dd>Camera</dd>") && page.contains("<dt>criteria</dt><dd>SiteNotKnown</dd>"), page);
	}

	@Test
	void addDepreciationShowsTheMethodsAndSavesOnlyByPost() throws Exception {
		assertTrue(get("AddDepreciation.do?mode=get").contains("<dt>depreciationTypeArrayList</dt>"));
		// The save request sent as a GET is answered with "not authorized", so only a POST saves.
		assertTrue(get("AddDepreciation.do?mode=save&save=true").contains("not authorized"));
	}

	@Test
	void addDepreciationKeepsAnAssetsDepreciationFromItsPurchaseCost() throws Exception {
		long id = AssetActionsTest.addAsset(base, AssetActionsTest.product("Camera DE", "Cam DE"), "cam-depreciated");
		// Records a purchase cost of 1200 first, so that the depreciation form has a cost to start
		// from.
		AssetActionsTest.post(base, "ViewResourceCosts.do", "mode=add&wsId=" + id + "&cost=1200&costFactor="
				+ AssetInventoryTasksTest.single("SELECT RESOURCECOSTFACTORID FROM ResourceCostFactor WHERE COSTFACTORDESC = ?", "Purchase Cost") + "&description=Bought&date=2026-01-01");
		String form = get("AddDepreciation.do?mode=get&isFrom=WSRightPanel&wsId=" + id);
		assertTrue(form.contains("AddDepreciationForm") && !form.contains("operation_failed"), form);
		// Saves at the asset level with cost 1500, usefulLife 60, salvage value 100 and the
		// Straight Line type.
		String saved = AssetActionsTest.post(base, "AddDepreciation.do", "mode=save&save=true&isFrom=WSRightPanel&depCiId=" + id + "&cost=1500&acquisitionDate=2026-01-01"
				+ "&configureDepreciation=assetLevel&usefulLife=60&salvageValue=100&depreciationTypeId="
				+ AssetInventoryTasksTest.single("SELECT DEPRECIATIONTYPEID FROM DepreciationType WHERE DEPRECIATIONTYPE = ?", "Straight Line"));
		assertTrue(saved.contains("<status>200</status>"), saved);
		assertEquals(60L, AssetInventoryTasksTest.single("SELECT d.USEFULLIFE FROM ResourceDepreciation r JOIN DepreciationDetails d ON d.DEPRECIATIONID = r.DEPRECIATIONID"
				+ " WHERE r.RESOURCEID = ?", id));
		// The saved cost of 1500 is the value found in ResourceCost afterwards. H2 returns it as a
		// Double, which assertEquals compares with the literal.
		assertEquals(1500.0, AssetInventoryTasksTest.single("SELECT COST FROM ResourceCost WHERE RESOURCEID = ?", id));
		// COUNT comes back as a Long here, hence the cast; at least one computed value row must
		// exist.
		assertTrue((Long) AssetInventoryTasksTest.single("SELECT COUNT(*) FROM ResourceDepreciationValue WHERE RESOURCEID = ?", id) > 0);
		// Reopening the form after the save must not fail either.
		form = get("AddDepreciation.do?mode=get&isFrom=WSRightPanel&wsId=" + id);
		assertTrue(!form.contains("operation_failed"), form);
	}

	@Test
	void assignAssetToWSNamesTheAsset() throws Exception {
		long id = AssetActionsTest.addAsset("cam-to-assign", false);
		assertTrue(get("AssignAssetToWS.do?assetId=" + id).contains("<dt>AssetName</dt><dd>cam-to-assign</dd>"));
	}

	@Test
	void failedWsListViewShowsTheAuditFilters() throws Exception {
		String page = get("FailedWsListView.do");
		assertTrue(page.contains("<dt>FilterType</dt>") && page.contains("<dt>leftPanelView</dt><dd>Workstation</dd>"), page);
		// The Laptop group's id is what the page must show as the selected type when
		// wsType=Laptop.
		Object laptops = AssetInventoryTasksTest.single("SELECT ID FROM ComputerGroups WHERE NAME = ?", "Laptop");
		assertTrue(get("FailedWsListView.do?wsType=Laptop").contains("<dt>SelectedWsType</dt><dd>" + laptops + "</dd>"));
	}

	@Test
	void manageGroupsListsTheGroups() throws Exception {
		AssetActionsTest.group(base, "Printers floor 2");
		assertTrue(get("ManageGroups.do").contains("Printers floor 2"));
	}

	@Test
	void wsListViewFilterOpensTheVMHostsPanel() throws Exception {
		String page = get("WSListViewFilter.do?viewName=VMHostsListView");
		assertTrue(page.contains("<dt>leftPanelView</dt><dd>VMHosts</dd>") && page.contains("<dt>vmServerType</dt>"), page);
	}

	@Test
	void swDrillDownWithoutColumnsFiltersTheWorkstationList() throws Exception {
		// Without column parameters, the drill-down falls back to the workstation list form.
		assertTrue(get("SWDrillDownListView.do?filterColumn=OS&filterValue=Linux").contains("WSListViewForm"));
	}

	@Test
	void assetApiServletAnswersAnAssetsBasicInfo() throws Exception {
		long id = AssetActionsTest.addAsset("cam-api", false);
		// The servlet answers JSON, and the asset's name and product type are read from its
		// basic_info object.
		JSONObject info = new JSONObject(get("servlet/AssetApiServlet?module=basic_info&entity=asset&id=" + id)).getJSONObject("basic_info");
		assertEquals("cam-api", info.getJSONObject("asset").getString("name"));
		assertEquals("Camera", info.getJSONObject("product_type").getString("name"));
	}

	/** A scan's XML uploaded to ImportWindowsWS.do reaches the action (the security layer lists the file); the licence count, which allows no device, refuses it. */
	@Test
	void importWindowsWSUploadIsRefusedByTheLicenceCount() throws Exception {
		// nanoTime makes a boundary that will not occur in the body.
		String boundary = "----assets" + System.nanoTime();
		// Two parts: a checkSubmit field set to true, and the file part that holds a minimal scan
		// XML.
		String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"checkSubmit\"\r\n\r\ntrue\r\n--" + boundary
				+ "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"ws-upload.xml\"\r\nContent-Type: text/xml\r\n\r\n"
				+ "<DocRoot><Computer_Info><Computer Name=\"ws-upload\"/></Computer_Info></DocRoot>\r\n--" + boundary + "--\r\n";
		HttpRequest request = HttpRequest.newBuilder(URI.create(base + "ImportWindowsWS.do"))
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("administrator:administrator".getBytes(StandardCharsets.UTF_8)))
				.header("Content-Type", "multipart/form-data; boundary=" + boundary).POST(HttpRequest.BodyPublishers.ofString(body)).build();
		String page = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
		// The page reports license_failed, which shows the upload reached the action and was
		// refused by the device count.
		assertTrue(page.contains("<dt>license_failed</dt><dd>true</dd>"), page);
	}
}
