package com.adventnet.servicedesk.asset;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.server.SDServer;
import com.adventnet.taskengine.Scheduler;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The distributed asset scan: a remote server's settings of its central server, and the central server's import of
 * the scan data it received (UpdateRemoteData, as the task engine runs it), with the server's home laid out as the
 * import expects (<install>/bin/..).
 */
class DistributedAssetScanTest {

	static Tomcat tomcat;

	@BeforeAll
	static void start() throws Exception {
		System.setProperty("servicedesk.db.url", "jdbc:h2:mem:distributedscan;MODE=PostgreSQL;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;DB_CLOSE_DELAY=-1");
		tomcat = SDServer.start(0);
		AssetActionsTest.base = "http://localhost:" + tomcat.getConnector().getLocalPort() + "/";
	}

	@AfterAll
	static void stop() throws Exception {
		tomcat.stop();
		tomcat.destroy();
	}

	@Test
	void exportImportStaysBehindTheAssetsLicence() throws Exception {
		assertTrue(AssetActionsTest.get("ExportImport.do").body().contains("not authorized"));
	}

	@Test
	void centralServerDetailsAreKeptOnARemoteServerOnly() throws Exception {
		String save = "CentralServerDetails.do?fetch=save&serverName=central.example&serverPort=8443&serverProtocol=https&apiKey=%20key-1%20"
				+ "&isProxyEnabled=true&proxyServerName=proxy.example&proxyServerPort=3128";
		assertTrue(AssetActionsTest.get(save).body().contains("not authorized"));
		AssetUtil.isRemote = true;
		try {
			String page = AssetActionsTest.get(save).body();
			assertTrue(page.contains("<dt>formSaved</dt><dd>true</dd>"), page);
			assertEquals("key-1", AssetInventoryTasksTest.single("SELECT \"VALUE\" FROM ServerConfiguration WHERE SERVERPARAMETER = ?", "apiKey"));
			assertEquals("central.example", AssetInventoryTasksTest.single("SELECT \"VALUE\" FROM ServerConfiguration WHERE SERVERPARAMETER = ?", "ServerName"));
			assertEquals(3128, ((Number) AssetInventoryTasksTest.single("SELECT PROXYPORT FROM ProxyConfiguration WHERE PROXYHOST = ?", "proxy.example")).intValue());
		} finally {
			AssetUtil.isRemote = false;
		}
	}

	@Test
	void updateRemoteDataImportsTheReceivedScanData(@TempDir Path install) throws Exception {
		String before = System.getProperty("servicedesk.home");
		System.setProperty("servicedesk.home", Files.createDirectories(install.resolve("bin")) + "/..");
		try {
			Path received = Files.createDirectories(install.resolve("remotedata"));
			try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(received.resolve("site1.zip")))) {
				entry(zip, "buildInfo.xml", "<BUILDINFO><BUILD number=\"100\"/></BUILDINFO>");
				entry(zip, "scandata_domainInfo.xml", "<scandata_domainInfo><DomainInfo DOMAINID=\"7\" DOMAINNAME=\"REMOTEDOMAIN\"/></scandata_domainInfo>");
			}
			AssetActionsTest.insert("INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES (?, ?, ?)", "DISTRIBUTEDASSETSCANINFO", "BUILDNUMBER", "90-110");
			AssetActionsTest.insert("INSERT INTO CentralDataInfo (DATA, IMPORTSTATUS) VALUES (?, ?)", "site1.zip", "Received");
			Scheduler.runTask("com.adventnet.servicedesk.asset.task.UpdateRemoteData", null);
			assertEquals("Imported", AssetInventoryTasksTest.single("SELECT IMPORTSTATUS FROM CentralDataInfo WHERE DATA = ?", "site1.zip"));
			assertEquals(1L, ((Number) AssetInventoryTasksTest.single("SELECT COUNT(*) FROM DomainInfo WHERE DOMAINNAME = ?", "REMOTEDOMAIN")).longValue());
		} finally {
			if (before == null) {
				System.clearProperty("servicedesk.home");
			} else {
				System.setProperty("servicedesk.home", before);
			}
		}
	}

	static void entry(ZipOutputStream zip, String name, String text) throws Exception {
		zip.putNextEntry(new ZipEntry(name));
		zip.write(text.getBytes("UTF-8"));
		zip.closeEntry();
	}
}
