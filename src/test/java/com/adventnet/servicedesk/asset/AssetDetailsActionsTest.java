/*
 * Starts its own server and, before any test, grants the administrator six inventory and remote
 * roles through AssetActionsTest.grant; each test then requests a detail page or action and checks
 * the text. get puts the status code in front of the body, so one string holds both. Assets come
 * from AssetActionsTest: asset takes the direct-insert Cam X path and moves it to In Use,
 * workstation adds a SystemInfo row on top of that, and other tests use product with the
 * AssetDef.do post. Many checks also require that operation_failed does not appear on the page.
 */
package com.adventnet.servicedesk.asset;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.servicedesk.server.TestServer;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/** The asset details pages and the asset actions that waited for shared members, over HTTP on SDServer.start, signed in as the administrator. */
@Tag("server")
class AssetDetailsActionsTest {

	/**
	 * Kept so the connector's port can be read in start.
	 */
	static Tomcat tomcat;
	static String base;

	@BeforeAll
	static void start() throws Exception {
		tomcat = TestServer.start();
		base = "http://localhost:" + tomcat.getConnector().getLocalPort() + "/";
		// grant's NOT EXISTS guards make these calls harmless when an earlier class already
		// granted the same roles.
		for (String role : new String[] {"ViewInventoryWS", "ModifyInventoryWS", "CreateInventoryWS", "DeleteInventoryWS", "Scan Now", "AERemoteControl"}) {
			AssetActionsTest.grant(role);
		}
	}

	/**
	 * The result is the status code, a space, then the body, such as "200 <html>…", so a contains
	 * check sees both.
	 */
	static String get(String path) throws Exception {
		HttpRequest request = HttpRequest.newBuilder(URI.create(base + path))
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("administrator:administrator".getBytes(StandardCharsets.UTF_8))).build();
		HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
		return response.statusCode() + " " + response.body();
	}

	/**
	 * A non-loanable Cam X asset, moved to In Use by a subquery on the state's DISPLAYSTATE.
	 */
	static long asset(String name) throws Exception {
		long id = AssetActionsTest.addAsset(name, false);
		AssetActionsTest.insert("UPDATE Resources SET RESOURCESTATEID = (SELECT RESOURCESTATEID FROM ResourceState WHERE DISPLAYSTATE = ?) WHERE RESOURCEID = ?", "In Use", id);
		return id;
	}

	@Test
	void notifySWUserFindsNoUserOfTheSoftware() throws Exception {
		AssetActionsTest.software(base, "Notepad Z");
		// The software is added through the form, then its id is read from SoftwareList by name.
		String page = get("NotifySWUser.do?action=view&swId=" + AssetInventoryTasksTest.single("SELECT SOFTWAREID FROM SoftwareList WHERE SOFTWARENAME = ?", "Notepad Z"));
		// The no-user text is the message key followed directly by the software name.
		assertTrue(page.contains("<dt>swName</dt><dd>Notepad Z</dd>") && page.contains("sdp.inventory.notifySWUserAction.noUserMsgNotepad Z"), page);
	}

	@Test
	void viewHWDetailsSummarisesTheAsset() throws Exception {
		String page = get("ViewHWDetails.do?wsId=" + asset("cam-hw"));
		// name= and state= are the summary's tokens; the state must be the In Use that asset set.
		assertTrue(page.contains("name=cam-hw") && page.contains("state=In Use") && page.contains("<dt>pageName</dt><dd>Hardware</dd>") && !page.contains("operation_failed"), page);
	}

	@Test
	void viewResourceContractsListsTheAssetsContracts() throws Exception {
		long id = asset("cam-contract");
		// The contract and its link to the asset are inserted directly, and the link finds
		// CONTRACTID by name.
		AssetActionsTest.insert("INSERT INTO MaintenanceContract (CONTRACTNAME) VALUES (?)", "Camera care");
		AssetActionsTest.insert("INSERT INTO ContractDetails (CONTRACTID, RESOURCEID) SELECT CONTRACTID, ? FROM MaintenanceContract WHERE CONTRACTNAME = ?", id, "Camera care");
		String page = get("ViewResourceContracts.do?wsId=" + id);
		assertTrue(page.contains("Camera care") && !page.contains("operation_failed"), page);
	}

	@Test
	void viewResourceCostsAddsAndListsTheAssetsCosts() throws Exception {
		// This asset comes through AssetDef.do of a new product rather than from asset; the cost
		// factor id is looked up by its description.
		long id = AssetActionsTest.addAsset(base, AssetActionsTest.product("Camera RC", "Cam RC"), "cam-cost");
		Object disposal = AssetInventoryTasksTest.single("SELECT RESOURCECOSTFACTORID FROM ResourceCostFactor WHERE COSTFACTORDESC = ?", "Disposal Cost");
		// The stored row is checked by resource and cost before the list page is read.
		AssetActionsTest.post(base, "ViewResourceCosts.do", "mode=add&wsId=" + id + "&cost=42.5&costFactor=" + disposal + "&description=Recycling&date=2026-12-01");
		assertEquals("Recycling", AssetInventoryTasksTest.single("SELECT DESCRIPTION FROM ResourceCost WHERE RESOURCEID = ? AND COST = ?", id, 42.5));
		String page = get("ViewResourceCosts.do?wsId=" + id);
		assertTrue(page.contains("Disposal Cost") && page.contains("42.5") && !page.contains("operation_failed"), page);
	}

	@Test
	void assetDefAddsAnAssetOfTheProduct() throws Exception {
		long[] product = AssetActionsTest.product("Camera AD", "Cam AD");
		// In Repair is chosen here in place of the In Store that addAsset sends. The check joins
		// through CI to confirm the asset got the product's CI type.
		String page = AssetActionsTest.post(base, "AssetDef.do", "addAsset=Save&assetName=cam-added&componentID=" + product[0] + "&ciTypeId=" + product[1] + "&resourceState="
				+ AssetInventoryTasksTest.single("SELECT RESOURCESTATEID FROM ResourceState WHERE DISPLAYSTATE = ?", "In Repair"));
		assertTrue(page.contains("<dt>operation_success</dt><dd>sdp.inventory.assetDefAction.addSuccess</dd>"), page);
		assertEquals("In Repair", AssetInventoryTasksTest.single("SELECT s.DISPLAYSTATE FROM Resources r JOIN ResourceState s ON s.RESOURCESTATEID = r.RESOURCESTATEID"
				+ " JOIN CI c ON c.CIID = r.CIID WHERE r.RESOURCENAME = ? AND r.COMPONENTID = ? AND c.CITYPEID = ?", "cam-added", product[0], product[1]));
	}

	@Test
	void aWorkstationsPagesShowWhatItsScanFound() throws Exception {
		// The SystemInfo row sets only the id, name and logged user, so each of the five pages is
		// expected to show bob and isAgentInstalled=false.
		long id = AssetActionsTest.addAsset(base, AssetActionsTest.product("Desktop WS", "Desk WS"), "ws-scanned-pages");
		AssetActionsTest.insert("INSERT INTO SystemInfo (WORKSTATIONID, WORKSTATIONNAME, LOGGEDUSER) VALUES (?, ?, ?)", id, "ws-scanned-pages", "bob");
		for (String page : new String[] {"ViewHWDetails", "ViewSystemDetails", "ViewVMDetails", "ViewWSDetails", "AssetListViewForWS"}) {
			String answer = get(page + ".do?wsId=" + id);
			assertTrue(answer.contains("loggedUser=bob") && answer.contains("isAgentInstalled=false") && !answer.contains("operation_failed"), page + ": " + answer);
		}
	}

	@Test
	void copyAssetMakesTheCopiesInStore() throws Exception {
		long id = AssetActionsTest.addAsset(base, AssetActionsTest.product("Camera CP", "Cam CP"), "cam-original");
		// Two copies are asked for. COUNT(*) comes back as a Long, hence 2L, and the LIKE pattern
		// matches the copies' generated names.
		String page = AssetActionsTest.post(base, "CopyAsset.do", "mode=save&submitCopy=Copy&assetID=" + id + "&noOfCopies=2");
		assertTrue(page.contains("copyasset.success"), page);
		assertEquals(2L, AssetInventoryTasksTest.single("SELECT COUNT(*) FROM Resources r JOIN ResourceState s ON s.RESOURCESTATEID = r.RESOURCESTATEID"
				+ " WHERE r.RESOURCENAME LIKE ? AND s.DISPLAYSTATE = ?", "Copy of cam-original-%", "In Store"));
	}

	@Test
	void viewSystemDetailsSummarisesTheAsset() throws Exception {
		String page = get("ViewSystemDetails.do?wsId=" + asset("cam-system"));
		assertTrue(page.contains("name=cam-system"), page);
	}

	@Test
	void viewVMDetailsListsTheVirtualMachinesOfAHost() throws Exception {
		String page = get("ViewVMDetails.do?wsId=" + asset("host-vm"));
		// A host with no virtual machines shows an empty list.
		assertTrue(page.contains("<dt>VMs</dt><dd>[]</dd>"), page);
	}

	@Test
	void viewWSAuditDetailsShowsTheAssetsHistory() throws Exception {
		String page = get("ViewWSAuditDetails.do?wsId=" + asset("cam-audit"));
		assertTrue(page.contains("<dt>isAsset</dt><dd>true</dd>") && page.contains("<dt>Remote_History</dt><dd>{}</dd>") && page.contains("<dt>webremote_cleanup_days</dt><dd>30</dd>")
				&& page.contains("<dt>pageName</dt><dd>History</dd>") && !page.contains("operation_failed"), page);
	}

	/**
	 * The SystemInfo row is keyed by the asset's RESOURCEID, which makes the asset a workstation
	 * for the pages below.
	 */
	static long workstation(String name) throws Exception {
		long id = asset(name);
		AssetActionsTest.insert("INSERT INTO SystemInfo (WORKSTATIONID, WORKSTATIONNAME) VALUES (?, ?)", id, name);
		return id;
	}

	@Test
	void assetListViewForWSShowsTheAttachedAssetsPage() throws Exception {
		String page = get("AssetListViewForWS.do?wsId=" + workstation("ws-attached"));
		// optionsList holds the page sizes offered for the list.
		assertTrue(page.contains("<dt>listAssetForWS</dt>") && page.contains("<dt>optionsList</dt><dd>[25, 50, 100, 200]</dd>"), page);
	}

	@Test
	void connectRemoteHostIsBehindTheAssetsLicence() throws Exception {
		assertTrue(get("ConnectRemoteHost.do?wsId=" + workstation("ws-remote")).contains("<dt>license_failed</dt><dd>true</dd>"));
	}

	@Test
	void editDomainListsTheDomains() throws Exception {
		// The domain is added with an empty description.
		AssetActionsTest.domain(base, "corp.example", "");
		String page = get("EditDomain.do");
		assertTrue(page.contains("<dt>domainModel</dt>") && !page.contains("operation_failed"), page);
	}

	@Test
	void groupListViewFilterNamesTheGroup() throws Exception {
		Object group = AssetActionsTest.group(base, "Cameras");
		// The asset joins the group through the same action, with Group and groupIds; the page is
		// then filtered by the group param.
		AssetActionsTest.post(base, "GroupListViewFilter.do", "Group=" + group + "&groupIds=" + asset("cam-grouped"));
		String page = get("GroupListViewFilter.do?group=" + group);
		assertTrue(page.contains("<dt>groupName</dt><dd>Cameras</dd>") && !page.contains("operation_failed"), page);
	}

	@Test
	void networkIsBehindTheAssetsLicence() throws Exception {
		assertTrue(get("Network.do").contains("not authorized"));
	}

	@Test
	void nodeDiscoveryShowsItsScanForm() throws Exception {
		String page = get("NodeDiscovery.do");
		assertTrue(page.contains("NodeDiscoveryForm") && !page.contains("operation_failed"), page);
		// The form must hold one CommonListForm per DeviceTypes row. The number of pieces from
		// split, minus one, counts occurrences: "aXbXc" split on X gives 3 pieces, so 2
		// occurrences.
		Object deviceTypes = AssetInventoryTasksTest.single("SELECT COUNT(*) FROM DeviceTypes");
		assertTrue(((Number) deviceTypes).longValue() > 0 && page.split("CommonListForm@").length - 1 == ((Number) deviceTypes).longValue(), page);
	}

	@Test
	void viewWSDetailsSummarisesTheWorkstation() throws Exception {
		String page = get("ViewWSDetails.do?wsId=" + asset("cam-ws-details"));
		assertTrue(page.contains("name=cam-ws-details"), page);
	}

	@Test
	void wsActionRefusesAnUnknownAction() throws Exception {
		// No action parameter is sent, so the action answers with its refusal text.
		assertTrue(get("WSAction.do?wsId=" + workstation("ws-action")).contains("<dt>operation_failed</dt><dd>Invalid action triggered</dd>"));
	}

	/**
	 * Scan now of a workstation that an agent scanned: the scan reads the device with its agent's id and port and so its name; without a
	 * scanner it keeps a failed audit, and the unresolved name gives the workstation no address (a nameless one got this machine's own).
	 */
	@Test
	void wsActionScanReadsTheWorkstationAndKeepsItsFailedAudit() throws Exception {
		// Its id is also its SystemInfo WORKSTATIONID, which the agent fields below are written
		// into.
		long id = workstation("ws-agent-scanned");
		// as an agent's scan sets them (its XML's AgentTaskInfo, read by ScannedXMLDataTask); that scan updates only a workstation whose product
		// has a CI type, which the product type page behind the Assets licence makes, and refuses a new device by the licence's device count
		AssetActionsTest.insert("UPDATE SystemInfo SET AGENTID = ?, AGENTPORT = ? WHERE WORKSTATIONID = ?", "agent-7", 8027L, id);
		get("WSAction.do?action=scan&wsId=" + id);
		// The scan request's answer is ignored; only the audit row it wrote is checked.
		assertEquals("FAILED", AssetInventoryTasksTest.single("SELECT AUDITSTATUS FROM AuditHistory WHERE WORKSTATIONID = ?", id));
		// COUNT(*) is read through Number before longValue, so the check holds whichever integer
		// type comes back.
		assertEquals(0L, ((Number) AssetInventoryTasksTest.single("SELECT COUNT(*) FROM NetworkInfo WHERE WORKSTATIONID = ?", id)).longValue());
	}

	@Test
	void wsHomeCountsTheFailedScans() throws Exception {
		String page = get("WSHome.do");
		// The home page must report 0 failed workstations.
		assertTrue(page.contains("<dt>FailedWSCount</dt><dd>0</dd>"), page);
	}

	@Test
	void workstationListViewShowsTheWorkstations() throws Exception {
		assertTrue(get("WorkstationListView.do?mode=get").contains("<dt>isServer</dt><dd>false</dd>"));
	}

	@Test
	void webRemoteIsBehindTheRemoteDesktopLicence() throws Exception {
		assertTrue(get("WebRemote.do?wsId=" + workstation("ws-web-remote")).contains("not authorized"));
	}

	@Test
	void dcActionsSayWhetherTheDesktopManagementServerIsIntegrated() throws Exception {
		// The JSON is matched as exact text, quoting included.
		assertTrue(get("DCActions.do?action=get_server_settings").contains("{\"integration_exists\":\"true\"}"));
	}

	@Test
	void addWorkstationOpensAWorkstationToEdit() throws Exception {
		long id = workstation("ws-edit");
		String page = get("AddWorkstation.do?wsId=" + id);
		// An existing workstation opens in edit mode, and assetID echoes the id that was sent.
		assertTrue(page.contains("<dt>isNewWorkstation</dt><dd>false</dd>") && page.contains("<dt>assetID</dt><dd>" + id + "</dd>") && !page.contains("operation_failed"), page);
	}

	@Test
	void addWorkstationIsRefusedByTheLicencesDeviceCount() throws Exception {
		// without licence data the licence allows no device (NoOfDevices "0"): the add ends in the licence count's refusal
		String page = AssetActionsTest.post(base, "AddWorkstation.do", "addButton=Save&wsName=ws-unlicensed&wsModel=Unlicensed+Z&resourceState=2");
		assertTrue(page.contains("<dt>license_failed</dt><dd>true</dd>"), page);
		// No Resources row may exist under the refused name, so the expected lookup result is
		// null.
		assertEquals(null, AssetInventoryTasksTest.single("SELECT RESOURCEID FROM Resources WHERE RESOURCENAME = ?", "ws-unlicensed"));
	}

	@Test
	void assetDefOpensAnAssetToEdit() throws Exception {
		String page = get("AssetDef.do?mode=get&assetID=" + asset("cam-edit"));
		// oldComponentName is Cam X, the product that asset gives every asset it makes.
		assertTrue(page.contains("<dt>isNewAsset</dt><dd>false</dd>") && page.contains("<dt>oldComponentName</dt><dd>Cam X</dd>") && !page.contains("operation_failed"), page);
	}

	@Test
	void copyAssetShowsItsForm() throws Exception {
		// This action takes the asset as resourceId rather than wsId.
		String page = get("CopyAsset.do?resourceId=" + asset("cam-copy"));
		assertTrue(page.contains("<dt>CopyAssetForm</dt>") && !page.contains("operation_failed"), page);
	}

	@Test
	void assignOwnerNamesTheAsset() throws Exception {
		String page = get("AssignOwner.do?resourceId=" + asset("cam-owner"));
		// A fresh asset has no other asset attached to it.
		assertTrue(page.contains("<dt>ResourceName</dt><dd>cam-owner</dd>") && page.contains("<dt>isAssetAttached</dt><dd>false</dd>"), page);
	}

	@Test
	void modifyStateOffersTheStatesAndSites() throws Exception {
		String page = get("ModifyState.do?resourceIDs=" + asset("cam-state"));
		// The state list must offer In Repair alongside the site selection data.
		assertTrue(page.contains("<dt>selectedDataForSelect2</dt>") && page.contains("In Repair") && !page.contains("operation_failed"), page);
	}

	@Test
	void viewMobileApplicationsShowsTheAssetsApplicationsPage() throws Exception {
		String page = get("ViewMobileApplications.do?wsId=" + asset("phone-apps"));
		assertTrue(page.contains("<dt>pageName</dt><dd>Applications</dd>") && page.contains("name=phone-apps") && !page.contains("operation_failed"), page);
	}

	@Test
	void domainScanIsBehindTheAssetsLicence() throws Exception {
		AssetActionsTest.domain(base, "scan.example", "");
		// The domain's id is looked up by name after it is added, then sent as the domain
		// parameter.
		assertTrue(get("DomainScan.do?scanType=domain&domain=" + AssetInventoryTasksTest.single("SELECT DOMAINID FROM DomainInfo WHERE DOMAINNAME = ?", "scan.example"))
				.contains("not authorized"));
	}

	@Test
	void remoteControlIsBehindTheRemoteDesktopLicence() throws Exception {
		// wsName and rdsId are fixed values; only wsId points at a real workstation.
		assertTrue(get("RC.do?wsName=ws-rc&rdsId=1&wsId=" + workstation("ws-rc")).contains("not authorized"));
	}
}
