package com.adventnet.servicedesk.asset;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.server.SDServer;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.catalina.startup.Tomcat;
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

	static Tomcat tomcat;
	static String base;

	@BeforeAll
	static void start() throws Exception {
		com.adventnet.servicedesk.server.TestDatabase.use( "jdbc:h2:mem:assetinventory;MODE=PostgreSQL;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;DB_CLOSE_DELAY=-1");
		tomcat = SDServer.start(0);
		base = "http://localhost:" + tomcat.getConnector().getLocalPort() + "/";
	}

	@AfterAll
	static void stop() throws Exception {
		tomcat.stop();
		tomcat.destroy();
	}

	static String get(String path) throws Exception {
		HttpRequest request = HttpRequest.newBuilder(URI.create(base + path))
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("administrator:administrator".getBytes(StandardCharsets.UTF_8))).build();
		HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
		return response.body();
	}

	static final String REFUSED = "not authorized";

	@Test
	@Order(1)
	void withoutTheInventoryRolesTheActionsRefuse() throws Exception {
		for (String path : new String[] {"AssetListView.do", "AssetListViewFilter.do", "AssignToDepartment.do", "AutoAssign.do", "WSCopy.do", "WSInvokeScan.do?wsId=1",
				"AssetLoan.do?mode=newLoan", "ManageGroups.do", "FailedWsListView.do", "WSListViewFilter.do"}) {
			assertTrue(get(path).contains(REFUSED), path);
		}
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
		WritableDataObject state = new WritableDataObject();
		Row row = new Row("ResourceState");
		row.set("DISPLAYSTATE", "On the shelf");
		row.set("CREATEDBY", 2L);
		state.addRow(row);
		DataAccess.add(state);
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

	@Test
	void wsInvokeScanOfAnUnknownWorkstationFindsNoCredentials() throws Exception {
		assertTrue(get("WSInvokeScan.do?wsId=1").contains("<dt>operation_failed</dt><dd>sdp.inventory.fetch.scan.credentials.failed</dd>"));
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
	void wsScanSettingsShowsTheDeviceTypes() throws Exception {
		assertTrue(get("WsScanSettings.do").contains("<dt>showDeviceTypes</dt><dd>true</dd>"));
	}

	@Test
	void dcToolsHandsTheRemoteControlActionOn() throws Exception {
		String page = get("DCToolsActions.do?operation=AssetAction&dcaction=remotecontrol&wsName=ws1");
		assertTrue(page.contains("<dt>action</dt><dd>remotecontrol</dd>") && page.contains("<dt>wsName</dt><dd>ws1</dd>"), page);
	}
}
