/*
 * Drives the inventory web actions of SDServer over HTTP and then checks both the rendered page
 * and the database rows they leave. Before any test runs, start() brings up embedded Tomcat
 * against an in-memory H2 database of its own and stores the server URL in base. Every request is
 * sent as the administrator through get() or post(). Database results are read back through
 * AssetInventoryTasksTest.single. The H2 database lives for the whole class, so every test names
 * its assets, products and sites uniquely. OrderAnnotation runs the Order(1) test before all the
 * unannotated ones, which need the roles that test hands back.
 */
package com.adventnet.servicedesk.asset;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.server.SDServer;
import com.adventnet.servicedesk.server.TestDatabase;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;

import org.apache.catalina.startup.Tomcat;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The asset actions that waited for the AssetUtil knot, over HTTP on SDServer.start, signed in as the seeded administrator. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
@Tag("own-database")
class AssetInventoryActionsTest {

	/**
	 * Shared by every test and released in stop(), which stops and then destroys the server.
	 */
	static Tomcat tomcat;
	/**
	 * Ends with a slash, so callers pass paths such as "AssetListView.do" with no leading slash.
	 * The port is read back from the connector because 0 is what start() is given.
	 */
	static String base;

	@BeforeAll
	static void start() throws Exception {
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections, so rows
		// persist across requests and tests. The name assetinventory keeps this class apart from
		// the other test classes' databases, and it is set before the server starts.
		TestDatabase.use("jdbc:h2:mem:assetinventory;MODE=PostgreSQL;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;DB_CLOSE_DELAY=-1");
		tomcat = SDServer.start(0);
		base = "http://localhost:" + tomcat.getConnector().getLocalPort() + "/";
	}

	@AfterAll
	static void stop() throws Exception {
		tomcat.stop();
		tomcat.destroy();
	}

	/**
	 * A new HttpClient is built for each call, so no cookie or session carries over and every
	 * request authenticates afresh with Basic credentials. The body is returned whatever the
	 * status code, which is why tests assert on page content rather than status.
	 */
	static String get(String path) throws Exception {
		HttpRequest request = HttpRequest.newBuilder(URI.create(base + path))
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("administrator:administrator".getBytes(StandardCharsets.UTF_8))).build();
		HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
		return response.body();
	}

	/**
	 * Text the actions put in a page when the signed-in user's roles do not reach them; each
	 * action in the refusal test must show it.
	 */
	static final String REFUSED = "not authorized";

	@Test
	@Order(1)
	void withoutTheInventoryRolesTheActionsRefuse() throws Exception {
		// Takes away every inventory role, Scan Now included, so that no path below is reachable
		// through some other role.
		for (String role : new String[] {"ViewInventoryWS", "ModifyInventoryWS", "CreateInventoryWS", "DeleteInventoryWS", "Scan Now"}) {
			AssetActionsTest.revoke(role); // the schema gives them to the administrator
		}
		// The path is passed as the assertion message, so a failure names the action that did not
		// refuse.
		for (String path : new String[] {"AssetListView.do", "AssetListViewFilter.do", "AssignToDepartment.do", "AutoAssign.do", "WSCopy.do", "WSInvokeScan.do?wsId=1",
				"AssetLoan.do?mode=newLoan", "ManageGroups.do", "FailedWsListView.do", "WSListViewFilter.do"}) {
			assertTrue(get(path).contains(REFUSED), path);
		}
		// The roles are granted back only when every path above refused. The unannotated tests,
		// which run after this one, depend on having them.
		for (String role : new String[] {"ViewInventoryWS", "ModifyInventoryWS", "CreateInventoryWS", "DeleteInventoryWS", "Scan Now"}) {
			AssetActionsTest.grant(role);
		}
	}

	@Test
	void assetListViewNamesItsSearchModule() throws Exception {
		assertTrue(get("AssetListView.do").contains("<dt>searchModule</dt><dd>Asset</dd>"));
	}

	@Test
	void assetListViewFilterListsTheAssetTypes() throws Exception {
		String page = get("AssetListViewFilter.do");
		assertTrue(page.contains("<dt>AssetType</dt>"));
		// Adds a resource state created by a user with id 2 rather than by the install, to show
		// the filter offers user-made states as well.
		WritableDataObject state = new WritableDataObject();
		Row row = new Row("ResourceState");
		row.set("DISPLAYSTATE", "On the shelf");
		row.set("CREATEDBY", 2L);
		state.addRow(row);
		DataAccess.add(state);
		// Counts "ListForm@" by splitting: n occurrences give n+1 pieces. For example, 3 entries
		// before give 4 pieces, and 4 entries after give 5 pieces, and 5 - 1 = 4 makes the
		// assertion pass.
		assertEquals(page.split("ListForm@").length, get("AssetListViewFilter.do").split("ListForm@").length - 1, "a state made by a user is offered too");
	}

	@Test
	void assignToDepartmentShowsItsForm() throws Exception {
		assertTrue(get("AssignToDepartment.do").contains("AssignToDepartmentForm"));
	}

	@Test
	void autoAssignShowsItsWizard() throws Exception {
		assertTrue(get("AutoAssign.do").contains("AutoAssignForm"));
	}

	@Test
	void wsCopyShowsItsForm() throws Exception {
		assertTrue(get("WSCopy.do").contains("WSCopyForm"));
	}

	/**
	 * Hands this class's base to AssetActionsTest.post, so posts reach the same server as get().
	 */
	static String post(String path, String form) throws Exception {
		return AssetActionsTest.post(base, path, form);
	}

	/** A workstation as its scan keeps it (SystemInfo) of an asset added through AssetDef.do; its id. */
	static long workstation(long[] product, String name) throws Exception {
		long id = AssetActionsTest.addAsset(base, product, name);
		// A non-null LASTAGENTSCANTIME marks the workstation as scanned. Later tests check that
		// certain actions clear it back to null.
		AssetActionsTest.insert("INSERT INTO SystemInfo (WORKSTATIONID, WORKSTATIONNAME, LASTAGENTSCANTIME) VALUES (?, ?, ?)", id, name, "1700000000000");
		return id;
	}

	/**
	 * The list actions take CI ids in resourceIds rather than RESOURCEID values, so tests
	 * translate through the CIID column of Resources.
	 */
	static Object ci(long resourceId) throws Exception {
		return AssetInventoryTasksTest.single("SELECT CIID FROM Resources WHERE RESOURCEID = ?", resourceId);
	}

	@Test
	void wsInvokeScanAsksForCredentialsUntilTheWorkstationsScanSettingsAreSaved() throws Exception {
		long id = workstation(AssetActionsTest.product("Desktop SC", "Desk SC"), "ws-scan-settings");
		String first = get("WSInvokeScan.do?wsId=" + id);
		// With no scan settings saved for the workstation, the action asks for credentials instead
		// of scanning, and it must not report a failure.
		assertTrue(first.contains("<dt>getCredentials</dt><dd>true</dd>") && !first.contains("operation_failed"), first);
		AssetActionsTest.domain(base, "scan-settings.example", "");
		Object domain = AssetInventoryTasksTest.single("SELECT DOMAINID FROM DomainInfo WHERE DOMAINNAME = ?", "scan-settings.example");
		// Only domainId carries a real id here; the network, credential and device-type fields are
		// sent as -1. Saving is expected to write the domain into DiscoveryDetails for the
		// workstation.
		String saved = post("WsScanSettings.do", "save=Save&wsId=" + id + "&domainId=" + domain + "&networkId=-1&credId1=-1&deviceTypeId=-1");
		assertTrue(saved.contains("sdp.inventory.wsscan.changecredential.successmsg"), saved);
		assertEquals(domain, AssetInventoryTasksTest.single("SELECT DOMAINID FROM DiscoveryDetails WHERE RESOURCEID = ?", id));
		String then = get("WSInvokeScan.do?wsId=" + id);
		// Once settings exist, the scan goes ahead, echoing the workstation id and no longer
		// asking for credentials.
		assertTrue(then.contains("<dt>wsIdStr</dt><dd>" + id + "</dd>") && !then.contains("getCredentials"), then);
	}

	@Test
	void modifyDeviceTypeMovesEveryChosenAssetToTheProduct() throws Exception {
		long[] product = AssetActionsTest.product("Desktop MD", "Desk MD");
		long ws = workstation(product, "ws-retyped");
		long other = AssetActionsTest.addAsset(base, product, "desk-retyped");
		// INSERT ... SELECT copies the component type of product[0], so "Desk MD 2" is a second
		// product of the same type.
		AssetActionsTest.insert("INSERT INTO ComponentDefinition (COMPONENTNAME, COMPONENTTYPEID) SELECT ?, COMPONENTTYPEID FROM ComponentDefinition WHERE COMPONENTID = ?", "Desk MD 2", product[0]);
		Object newProduct = AssetInventoryTasksTest.single("SELECT COMPONENTID FROM ComponentDefinition WHERE COMPONENTNAME = ?", "Desk MD 2");
		// Reported so that cached ComponentDefinition data includes the product just inserted with
		// plain SQL before the action looks it up.
		CacheManager.tablesChanged(Arrays.asList("ComponentDefinition"));
		// resourceIds is a semicolon-separated list of CI ids. Here it holds one workstation and
		// one plain asset, and the count on the next lines checks that both moved.
		String page = post("ModifyDeviceType.do", "mode=save&save=Save&resourceIds=" + ci(ws) + ";" + ci(other) + "&componentId=" + newProduct);
		assertTrue(page.contains("<dt>typeModified</dt><dd>true</dd>"), page);
		assertEquals(2L, AssetInventoryTasksTest.single("SELECT COUNT(*) FROM Resources WHERE RESOURCEID IN (?, ?) AND COMPONENTID = ?", ws, other, newProduct));
		// For the workstation, the retype also rewrites SystemInfo: MODEL becomes the new product
		// name, ISMANUALLYUPDATED is set and the scan time is cleared.
		assertEquals(Boolean.TRUE, AssetInventoryTasksTest.single("SELECT ISMANUALLYUPDATED FROM SystemInfo WHERE WORKSTATIONID = ? AND MODEL = ? AND LASTAGENTSCANTIME IS NULL",
				ws, "Desk MD 2"));
	}

	@Test
	void viewSWDetailsDeletesTheSoftwareFoundOnAWorkstation() throws Exception {
		long ws = workstation(AssetActionsTest.product("Desktop SW", "Desk SW"), "ws-software");
		AssetActionsTest.software(base, "Paint Z");
		AssetActionsTest.insert("INSERT INTO SoftwareInfo (WORKSTATIONID, SOFTWAREID) SELECT ?, SOFTWAREID FROM SoftwareList WHERE SOFTWARENAME = ?", ws, "Paint Z");
		Object installed = AssetInventoryTasksTest.single("SELECT SOFTWAREINFOID FROM SoftwareInfo WHERE WORKSTATIONID = ?", ws);
		// checkbox carries the SOFTWAREINFOID of the installed entry, not the SOFTWAREID from
		// SoftwareList.
		String page = post("ViewSWDetails.do", "action=deleteSoftware&delete=Delete&wsId=" + ws + "&checkbox=" + installed);
		assertTrue(page.contains("<dt>operation_success</dt><dd>sdp.inventory.swAction.deleteMsg</dd>"), page);
		assertEquals(0L, AssetInventoryTasksTest.single("SELECT COUNT(*) FROM SoftwareInfo WHERE WORKSTATIONID = ?", ws));
		// Deleting software also clears the workstation's scan time.
		assertEquals(null, AssetInventoryTasksTest.single("SELECT LASTAGENTSCANTIME FROM SystemInfo WHERE WORKSTATIONID = ?", ws));
	}

	@Test
	void assignToDepartmentMovesTheAssetsInStoreToTheSite() throws Exception {
		long id = AssetActionsTest.addAsset(base, AssetActionsTest.product("Camera ST", "Cam ST"), "cam-moved");
		// Creates the site through the v3 REST API, which takes its JSON URL-encoded in input_data
		// and returns the new id as a string under site.id.
		String site = new JSONObject(post("api/v3/sites", "input_data=" + URLEncoder.encode("{\"site\":{\"name\":\"Store site\"}}", StandardCharsets.UTF_8)))
				.getJSONObject("site").getString("id");
		String page = post("AssignToDepartment.do", "mode=save&site=" + site + "&resourceIds=" + ci(id));
		assertTrue(page.contains("<dt>operation_success</dt><dd>sdp.inventory.assign.resources.site</dd>"), page);
		// The id is converted with Long.valueOf because the SITEID column comes back as a Long.
		assertEquals(Long.valueOf(site), AssetInventoryTasksTest.single("SELECT SITEID FROM ResourceLocation WHERE RESOURCEID = ?", id));
	}

	@Test
	void assignToANewDepartmentAddsItAndTheOwnerChangeMeetsTheAssetsLicence() throws Exception {
		long id = AssetActionsTest.addAsset(base, AssetActionsTest.product("Camera DP", "Cam DP"), "cam-department");
		String page = post("AssignToDepartment.do", "mode=save&assignToDepartment=Assign&departmentType=NewDepartment&newDepartmentName=Optics&departmentDescription=Lens+care"
				+ "&resourceIds=" + ci(id));
		// The new department is stored with its description even though the assignment itself goes
		// on to report a failure.
		assertEquals("Lens care", AssetInventoryTasksTest.single("SELECT DEPTDESC FROM DepartmentDefinition WHERE DEPTNAME = ?", "Optics"));
		assertTrue(page.contains("<dt>operation_failed</dt>"), page);
		// No owner row is written for the asset when the assignment fails.
		assertEquals(0L, AssetInventoryTasksTest.single("SELECT COUNT(*) FROM ResourceOwner WHERE RESOURCEID = ?", id));
	}

	@Test
	void assetLoanOpensANewLoan() throws Exception {
		String page = get("AssetLoan.do?mode=newLoan");
		assertTrue(page.contains("<dt>tabName</dt>") && !page.contains(REFUSED), page);
	}

	@Test
	void barcodeScanShowsItsHome() throws Exception {
		assertTrue(get("BarcodeScanAction.do?method=showHome").contains("<dt>leftPanelView</dt><dd>Barcode Generation</dd>"));
	}

	@Test
	void modifyDeviceTypeAnswersWhetherAProductIsAWorkstationType() throws Exception {
		// The body is trimmed because the action answers with bare text; product id 1 is expected
		// not to be a workstation or server type.
		assertEquals("false", get("ModifyDeviceType.do?mode=checkWsOrServer&newProductId=1").trim());
	}

	@Test
	void notifyWSOwnerShowsItsMailForm() throws Exception {
		assertTrue(get("NotifyWSOwner.do").contains("NotifyWSOwnerForm"));
	}

	@Test
	void changeRDSSettingsShowsItsForm() throws Exception {
		assertTrue(get("ChangeRDSSettings.do").contains("ChangeRDSSettingsForm"));
	}

	@Test
	void viewSWDetailsOfNoSoftwareReportsTheFailure() throws Exception {
		assertTrue(get("ViewSWDetails.do").contains("<dt>operation_failed</dt><dd>sdp.inventory.swAction.deleteProblemMsg</dd>"));
	}

	@Test
	void webRemoteSettingsShowsItsForm() throws Exception {
		assertTrue(get("WebRemoteSettings.do").contains("WebRemoteSettingsForm"));
	}

	@Test
	void webRemoteSettingsSavesThePortAndTheDaysRecordingsAreKept() throws Exception {
		// Posts through AssetListViewsTest.post with a client of its own, checking that the port
		// goes to GatewayConf and the cleanup days to GlobalConfig.
		String page = AssetListViewsTest.post(HttpClient.newHttpClient(), base, "WebRemoteSettings.do", "action=Submit&serverPort=8445&cleanUpDays=10");
		assertTrue(page.contains("<dt>operation_success</dt>"), page);
		assertEquals("8445", AssetInventoryTasksTest.single("SELECT PARAMVALUE FROM GatewayConf WHERE PARAMETER = ?", "serverPort"));
		assertEquals("10", AssetInventoryTasksTest.single("SELECT PARAMVALUE FROM GlobalConfig WHERE CATEGORY = ? AND PARAMETER = ?", "WEBREMOTE", "CLEANUP"));
	}

	@Test
	void barcodeGenerationCountsTheAssetsWithoutABarcodeAndOffersTheirFields() throws Exception {
		AssetActionsTest.addAsset("cam-unlabelled", false);
		Object type = AssetInventoryTasksTest.single("SELECT COMPONENTTYPEID FROM ComponentType WHERE COMPONENTTYPENAME = ?", "Camera");
		// The expected count is computed from the database, not fixed, because other tests in this
		// shared database also add cameras without barcodes.
		Object count = AssetInventoryTasksTest.single("SELECT COUNT(*) FROM Resources r JOIN ComponentDefinition d ON d.COMPONENTID = r.COMPONENTID WHERE d.COMPONENTTYPEID = ? AND r.BARCODEID IS NULL", type);
		// The whole JSON answer is compared as a string, so the key order and the seqAvailable
		// flag must match exactly.
		assertEquals("{\"count\":" + count + ",\"seqAvailable\":false}", get("BarcodeScanAction.do?method=ownBarcode&mode=getSequence&productType=" + type + "&site=-1&isAssoBarcode=true").trim());
		String fields = get("BarcodeScanAction.do?method=existingAssets&mode=loadMappingFields&productType=-1&site=-1");
		assertTrue(fields.contains("\"Serial Number\"") && fields.contains("\"Asset Tag\"") && !fields.contains("Service Tag"), fields);
	}

	/**
	 * Barcodes typed in: a generation within the limit that GlobalConfig barcodes/countLimit ships adds an asset of the product for each
	 * barcode and keeps its history; one over the limit adds none.
	 */
	@Test
	void barcodeGenerationAddsTheAssetsUpToTheLimitAndKeepsItsHistory() throws Exception {
		long[] product = AssetActionsTest.product("Camera BC", "Cam BC");
		Object type = AssetInventoryTasksTest.single("SELECT COMPONENTTYPEID FROM ComponentDefinition WHERE COMPONENTID = ?", product[0]);
		// The JSON is left open inside the barcodes string; each request appends its
		// comma-separated barcodes and the closing quote and brace.
		String data = "{\"isSequence\":false,\"productType\":" + type + ",\"product\":" + product[0] + ",\"site\":\"-1\",\"location\":\"\",\"comments\":\"typed labels\","
				+ "\"isVendorBarcode\":false,\"isServiceTag\":false,\"barcodes\":\"";
		JSONObject added = new JSONObject(get("BarcodeScanAction.do?method=ownBarcode&mode=generateBarcodes&data="
				+ URLEncoder.encode(data + "BC-1, ,BC-2\"}", StandardCharsets.UTF_8)));
		assertEquals(100, added.getInt("allowedBarcodesCount"), added.toString());
		assertEquals(false, added.getBoolean("isCountExceeded"));
		assertEquals(2, added.getInt("successCount"), added.toString());
		// Each new resource is linked to its barcode row and named after the barcode.
		assertEquals(2L, ((Number) AssetInventoryTasksTest.single("SELECT COUNT(*) FROM Resources r JOIN Barcodes b ON b.BARCODEID = r.BARCODEID"
				+ " WHERE r.COMPONENTID = ? AND r.RESOURCENAME = b.BARCODE AND b.BARCODE IN (?, ?)", product[0], "BC-1", "BC-2")).longValue());
		// One history row with the comments, success count and type name, joined to two mapping
		// rows (one per barcode), gives a count of 2.
		assertEquals(2L, ((Number) AssetInventoryTasksTest.single("SELECT COUNT(*) FROM BarcodeHistory h JOIN BarcodeHistoryMapping m ON m.HISTORYID = h.HISTORYID"
				+ " WHERE h.HISTORYID = ? AND h.COMMENTS = ? AND h.SUCCESSCOUNT = ? AND h.CITYPENAME = ?", added.getLong("historyId"), "typed labels", 2, "Camera BC")).longValue());
		// 101 barcodes is one over the allowed count of 100 asserted above, so the whole batch is
		// refused.
		String tooMany = String.join(",", Collections.nCopies(101, "BC-X"));
		JSONObject refused = new JSONObject(get("BarcodeScanAction.do?method=ownBarcode&mode=generateBarcodes&data="
				+ URLEncoder.encode(data + tooMany + "\"}", StandardCharsets.UTF_8)));
		assertEquals(true, refused.getBoolean("isCountExceeded"), refused.toString());
		assertEquals(101, refused.getInt("failureCount"));
		// Null here means no resource named BC-X exists, so none of the 101 barcodes was added.
		assertEquals(null, AssetInventoryTasksTest.single("SELECT RESOURCEID FROM Resources WHERE RESOURCENAME = ?", "BC-X"));
	}

	@Test
	void barcodeGenerationListsTheProductsOfEachType() throws Exception {
		long[] product = AssetActionsTest.product("Scanner BC", "Scan BC");
		Object type = AssetInventoryTasksTest.single("SELECT COMPONENTTYPEID FROM ComponentDefinition WHERE COMPONENTID = ?", product[0]);
		JSONObject home = new JSONObject(get("BarcodeScanAction.do?method=loadBarcode"));
		// products and productTypes are keyed by id as a string and map to display names.
		assertEquals("Scan BC", home.getJSONObject("products").getString(String.valueOf(product[0])), home.toString());
		assertEquals("Scanner BC", home.getJSONObject("productTypes").getString(type.toString()));
		JSONObject ofType = new JSONObject(get("BarcodeScanAction.do?method=loadBarcode&mode=productTypeChange&productType=" + type));
		// The type change lists only products of that type. The type was created just above, so it
		// holds exactly this one product.
		assertEquals("{\"" + product[0] + "\":\"Scan BC\"}", ofType.getJSONObject("productsJson").toString());
		assertEquals(false, ofType.getBoolean("isWorkstation"));
	}

	@Test
	void barcodeLabelPropertiesAreAddedOnceByNameAndRead() throws Exception {
		// The same add URL is sent twice, to show that a second property with the name Shelf is
		// refused.
		String add = "BarcodeScanAction.do?method=labelProperty&mode=add&data=" + URLEncoder.encode(
				"{\"propertyName\":\"Shelf\",\"width\":2,\"height\":1,\"columns\":3,\"dpi\":203,\"gap\":\"\",\"description\":\"\",\"labelSite\":-1}", StandardCharsets.UTF_8);
		JSONObject added = new JSONObject(get(add));
		long id = added.getLong("addedId");
		assertEquals("Shelf", added.getJSONObject("allProperties").getString(String.valueOf(id)), added.toString());
		// The duplicate is reported under the Failure key, not as an error page.
		assertEquals("ae.barcode.reason.labelProperty.duplicate", new JSONObject(get(add)).getString("Failure"));
		assertEquals("Shelf", new JSONObject(get("BarcodeScanAction.do?method=loadBarcode&mode=loadLabelProperty")).getString(String.valueOf(id)));
		JSONObject edit = new JSONObject(get("BarcodeScanAction.do?method=labelProperty&mode=edit&propertyId=" + id));
		// The stored columns value comes back as labelsPerRow, and the empty description is shown
		// as "-".
		assertEquals(3, edit.getInt("labelsPerRow"), edit.toString());
		assertEquals("-", edit.getString("description"));
	}

	@Test
	void wsScanSettingsShowsTheDeviceTypes() throws Exception {
		assertTrue(get("WsScanSettings.do").contains("<dt>showDeviceTypes</dt><dd>true</dd>"));
	}

	@Test
	void dcToolsHandsTheRemoteControlActionOn() throws Exception {
		String page = get("DCToolsActions.do?operation=AssetAction&dcaction=remotecontrol&wsName=ws1");
		// Both request parameters are expected to be echoed in the page that hands the action on.
		assertTrue(page.contains("<dt>action</dt><dd>remotecontrol</dd>") && page.contains("<dt>wsName</dt><dd>ws1</dd>"), page);
	}
}
