/*
 * Drives the distributed asset scan through a started Tomcat server. It covers a remote server
 * saving its central-server settings, a remote server pushing its zip to the central server's
 * servlet, and the scheduled import and export tasks. start() sets AssetActionsTest.base so that
 * class's get and post helpers address this server, and every test then works on the one database
 * behind it. Tests that touch files point the servicedesk.home system property at a JUnit
 * temporary directory and, in finally, restore the earlier value or clear it when there was none.
 * Several tests also delete the ServerConfiguration, GlobalConfig or CentralDataInfo rows they
 * wrote.
 */
package com.adventnet.servicedesk.asset;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.asset.util.ExportImportUtil;
import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.taskengine.Scheduler;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The distributed asset scan: a remote server's settings of its central server, and the central server's import of
 * the scan data it received (UpdateRemoteData, as the task engine runs it), with the server's home laid out as the
 * import expects (<install>/bin/..).
 */
@Tag("server")
class DistributedAssetScanTest {

	/**
	 * One server serves every test. Its connector's local port is used both in the base URL and as
	 * the ServerPort setting the push tests store.
	 */
	static Tomcat tomcat;

	@BeforeAll
	static void start() throws Exception {
		tomcat = TestServer.start();
		// The base URL ends with a slash so page names such as API.do can be appended to it.
		AssetActionsTest.base = "http://localhost:" + tomcat.getConnector().getLocalPort() + "/";
	}

	/** Gives the administrator the key on the API page (API.do), as AssetActionsTest does. */
	static void apiKey(String key) throws Exception {
		// The administrator's USER_ID from AaaLogin is what API.do receives as apiUserName.
		Object admin = AssetInventoryTasksTest.single("SELECT USER_ID FROM AaaLogin WHERE NAME = ?", "administrator");
		for (String action : new String[] {"addapiuser", "updateapiuser"}) { // the update sets the key where he had one
			AssetActionsTest.post(AssetActionsTest.base, "API.do", "action=" + action + "&apiUserName=" + admin + "&apiKeyValue=" + key + "&keyExpiryTime=-1&apiAccessStatus=Active");
		}
	}

	@Test
	void exportImportStaysBehindTheAssetsLicence() throws Exception {
		// Without the assets licence, the page answers with "not authorized" text instead of the
		// form.
		assertTrue(AssetActionsTest.get("ExportImport.do").body().contains("not authorized"));
	}

	@Test
	void centralServerDetailsAreKeptOnARemoteServerOnly() throws Exception {
		// The apiKey is sent as %20key-1%20, that is, with a space on each side. It is expected to
		// be stored as key-1, so the save trims it.
		String save = "CentralServerDetails.do?fetch=save&serverName=central.example&serverPort=8443&serverProtocol=https&apiKey=%20key-1%20"
				+ "&isProxyEnabled=true&proxyServerName=proxy.example&proxyServerPort=3128";
		// The same save is refused while AssetUtil.isRemote is false.
		assertTrue(AssetActionsTest.get(save).body().contains("not authorized"));
		// isRemote is a static flag the running server reads too. It is reset in finally so a
		// failed assertion cannot leave later tests acting as a remote server.
		AssetUtil.isRemote = true;
		try {
			String page = AssetActionsTest.get(save).body();
			// The whole page is the failure message, to show what came back.
			assertTrue(page.contains("<dt>formSaved</dt><dd>true</dd>"), page);
			// Settings land as parameter and value rows in ServerConfiguration, with VALUE quoted
			// as an SQL keyword. The proxy goes to its own ProxyConfiguration table, with the port
			// stored as a number.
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
		// servicedesk.home becomes <install>/bin/.., which resolves to install itself. The
		// received zip is therefore placed in install/remotedata.
		System.setProperty("servicedesk.home", Files.createDirectories(install.resolve("bin")) + "/..");
		try {
			Path received = Files.createDirectories(install.resolve("remotedata"));
			// The zip carries build number 100 and one domain, REMOTEDOMAIN, with id 7, in its
			// scandata_domainInfo entry.
			try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(received.resolve("site1.zip")))) {
				entry(zip, "buildInfo.xml", "<BUILDINFO><BUILD number=\"100\"/></BUILDINFO>");
				entry(zip, "scandata_domainInfo.xml", "<scandata_domainInfo><DomainInfo DOMAINID=\"7\" DOMAINNAME=\"REMOTEDOMAIN\"/></scandata_domainInfo>");
			}
			// The BUILDNUMBER setting 90-110 is written before the run, and the zip's build 100
			// lies between its two ends.
			AssetActionsTest.insert("INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES (?, ?, ?)", "DISTRIBUTEDASSETSCANINFO", "BUILDNUMBER", "90-110");
			// The zip is listed as Received. The run must turn that status into Imported and add
			// REMOTEDOMAIN to DomainInfo exactly once.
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

	/** A remote server pushes its zip (sendDataToServer) to the central server's RemoteDataServlet, which keeps it under remotedata and records it Received. */
	@Test
	void remoteDataServletReceivesThePushedZip(@TempDir Path install) throws Exception {
		String before = System.getProperty("servicedesk.home");
		// Here home is the temporary directory itself. The pushed zip is read from exportimport
		// under it, and the received copy is expected under remotedata in the same home.
		System.setProperty("servicedesk.home", install.toString());
		try {
			Path zipFile = Files.createDirectories(install.resolve("exportimport")).resolve("pushed.zip");
			try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(zipFile))) {
				entry(zip, "buildInfo.xml", "<BUILDINFO><BUILD number=\"100\"/></BUILDINFO>");
			}
			// The administrator gets the same key that is stored below as the remote side's
			// apiKey.
			apiKey("PUSH-KEY");
			AssetActionsTest.insert("INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES (?, ?, ?)", "DISTRIBUTEDASSETSCANINFO", "BUILDNUMBER", "90-110");
			String[][] settings = {{"ServerName", "localhost"}, {"ServerPort", String.valueOf(tomcat.getConnector().getLocalPort())}, {"ServerProtocol", "http"},
					{"apiKey", "PUSH-KEY"}};
			// ServerConfiguration is emptied first so that only these four settings, with
			// SERVERCONFIGID 900 to 903, point the push at the running server.
			AssetActionsTest.insert("DELETE FROM ServerConfiguration");
			for (int i = 0; i < settings.length; i++) {
				AssetActionsTest.insert("INSERT INTO ServerConfiguration (SERVERCONFIGID, SERVERPARAMETER, \"VALUE\") VALUES (?, ?, ?)", 900L + i, settings[i][0], settings[i][1]);
			}
			ExportImportUtil.getInstance().sendDataToServer("pushed.zip", true);
			// The push's outcome is read from the newest RemoteDataInfo row, the one with the
			// highest REMOTEDATAID.
			assertEquals("Success", AssetInventoryTasksTest.single("SELECT DATAPUSHSTATUS FROM RemoteDataInfo ORDER BY REMOTEDATAID DESC"));
			assertEquals("Received", AssetInventoryTasksTest.single("SELECT IMPORTSTATUS FROM CentralDataInfo WHERE DATA = ?", "pushed.zip"));
			// A byte-for-byte comparison shows the servlet stored the pushed file unchanged.
			assertArrayEquals(Files.readAllBytes(zipFile), Files.readAllBytes(install.resolve("remotedata").resolve("pushed.zip")));
		} finally {
			AssetActionsTest.insert("DELETE FROM ServerConfiguration");
			AssetActionsTest.insert("DELETE FROM CentralDataInfo WHERE DATA = ?", "pushed.zip");
			if (before == null) {
				System.clearProperty("servicedesk.home");
			} else {
				System.setProperty("servicedesk.home", before);
			}
		}
	}


	/**
	 * A remote server's scheduled run (ExportImportTask, which runs UpdateRemoteData by its task name) exports its devices
	 * into a zip and pushes it to the central server, here the started server itself.
	 */
	@Test
	void exportImportTaskPushesARemoteServersExportToTheCentralServer(@TempDir Path home) throws Exception {
		String before = System.getProperty("servicedesk.home");
		System.setProperty("servicedesk.home", home.toString());
		try {
			// The project's conf/buildInfo.xml is copied into the temporary home's conf directory
			// before the export runs.
			Files.copy(Path.of("conf", "buildInfo.xml"), Files.createDirectories(home.resolve("conf")).resolve("buildInfo.xml"));
			// A workstation named ws-remote-site gives the export a device to write.
			AssetInventoryTasksTest.workstation("ws-remote-site");
			apiKey("SITE-KEY");
			String[][] settings = {{"ServerName", "localhost"}, {"ServerPort", String.valueOf(tomcat.getConnector().getLocalPort())}, {"ServerProtocol", "http"},
					{"apiKey", "SITE-KEY"}};
			AssetActionsTest.insert("DELETE FROM ServerConfiguration");
			for (int i = 0; i < settings.length; i++) {
				// SERVERCONFIGID 910 to 913 are given explicitly, apart from the 900s the push
				// test uses.
				AssetActionsTest.insert("INSERT INTO ServerConfiguration (SERVERCONFIGID, SERVERPARAMETER, \"VALUE\") VALUES (?, ?, ?)", 910L + i, settings[i][0], settings[i][1]);
			}
			// One insert adds two GlobalConfig rows: IsRemoteServer set to true and the
			// RemoteDataSchedule STATUS set to enabled.
			AssetActionsTest.insert("INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES (?, ?, ?), (?, ?, ?)", "IsRemoteServer", "IsRemoteServer", "true",
					"RemoteDataSchedule", "STATUS", "enabled");
			Scheduler.runTask("com.adventnet.servicedesk.asset.task.ExportImportTask", null);
			// The exported file's name is not known in advance, so the row is found through
			// eventually with the LIKE pattern scandata_%.
			Object pushed = AssetInventoryTasksTest.eventually("SELECT DATA FROM CentralDataInfo WHERE DATA LIKE ?", "scandata_%");
			// The null check comes first so that a missing row fails with the message "null"
			// rather than a NullPointerException.
			assertTrue(pushed != null && Files.exists(home.resolve("remotedata").resolve((String) pushed)), String.valueOf(pushed));
		} finally {
			AssetActionsTest.insert("DELETE FROM GlobalConfig WHERE CATEGORY IN (?, ?)", "IsRemoteServer", "RemoteDataSchedule");
			AssetActionsTest.insert("DELETE FROM ServerConfiguration");
			if (before == null) {
				System.clearProperty("servicedesk.home");
			} else {
				System.setProperty("servicedesk.home", before);
			}
		}
	}

	/**
	 * Writes one zip entry holding the text as UTF-8 bytes. Closing the stream, which the caller
	 * does with try-with-resources, writes the zip's central directory.
	 */
	static void entry(ZipOutputStream zip, String name, String text) throws Exception {
		zip.putNextEntry(new ZipEntry(name));
		zip.write(text.getBytes("UTF-8"));
		zip.closeEntry();
	}
}
