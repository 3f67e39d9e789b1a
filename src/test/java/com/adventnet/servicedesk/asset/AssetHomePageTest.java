package com.adventnet.servicedesk.asset;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.server.SDServer;

import java.util.Arrays;

import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The asset home page (AssetHomePage.do) over HTTP on SDServer.start, signed in as the administrator with the role
 * ViewInventoryWS only, on a database of its own with the product types an install seeds (Workstation, Server).
 */
class AssetHomePageTest {

	static Tomcat tomcat;

	@BeforeAll
	static void start() throws Exception {
		System.setProperty("servicedesk.db.url", "jdbc:h2:mem:assethome;MODE=PostgreSQL;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;DB_CLOSE_DELAY=-1");
		tomcat = SDServer.start(0);
		AssetDetailsActionsTest.base = "http://localhost:" + tomcat.getConnector().getLocalPort() + "/";
		AssetActionsTest.grant("ViewInventoryWS");
	}

	@AfterAll
	static void stop() throws Exception {
		tomcat.stop();
		tomcat.destroy();
	}

	@Test
	void assetHomePageCountsTheAssetsAndListsTheWidgetsOfTheUsersRoles() throws Exception {
		AssetDetailsActionsTest.asset("cam-home");
		AssetActionsTest.revoke("ViewPurchaseOrder"); // the schema gives it to the administrator
		AssetActionsTest.insert("UPDATE ComponentType SET RESOURCECATEGORYID = (SELECT RESOURCECATEGORYID FROM ResourceCategory WHERE CATEGORY = ?) WHERE COMPONENTTYPENAME = ?", "Non-IT", "Camera");
		CacheManager.tablesChanged(Arrays.asList("ComponentType"));
		String page = AssetDetailsActionsTest.get("AssetHomePage.do");
		assertTrue(page.contains("<dt>AssetSummary</dt><dd>true</dd>") && page.contains("<dt>AssetsCount</dt><dd>1</dd>") && page.contains("<dt>Non-ITAssets</dt><dd>{Camera={")
				&& page.contains("\"name\":\"WSByOS\"") && !page.contains("\"name\":\"POSummary\"") && page.contains("<dt>widgetconfig</dt><dd>{}</dd>"), page);
		// a graph the user's roles do not reach: POSummary needs ViewPurchaseOrder
		assertTrue(AssetDetailsActionsTest.get("AssetHomePage.do?requiredGraph=POSummary").contains("not authorized"));
		AssetActionsTest.grant("ViewPurchaseOrder");
	}
}
