/*
 * Runs the asset module's scheduled tasks one at a time through Scheduler.runTask against an
 * in-memory H2 database in PostgreSQL mode, and checks the rows, global config values and files
 * that each run leaves. Every test first seeds its own rows with the insert and asset helpers of
 * AssetActionsTest and AssetDetailsActionsTest, then runs a task by class name, then reads the
 * outcome back through single, or through eventually when the task writes from a thread of its
 * own. The database is opened once for the class, so all tests share it. Test names and ids are
 * therefore kept distinct, and assertions are scoped to each test's own resource ids. Two tests
 * talk to a socket on a local port instead of the database.
 */
package com.adventnet.servicedesk.asset;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.discovery.TelnetHandler;
import com.adventnet.servicedesk.asset.discovery.VMWareDataCollectionUtil;
import com.adventnet.servicedesk.server.TestDatabase;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The asset tasks that waited for the AssetUtil knot, each run as the task engine's stand-in runs it. */
@Tag("own-database")
class AssetInventoryTasksTest {

	/**
	 * Runs once before any test, because every helper here opens connections through
	 * RelationalAPI.
	 */
	@BeforeAll
	static void database() throws Exception {
		// DB_CLOSE_DELAY=-1 keeps the named in-memory database alive between connections, so rows
		// written by one connection are visible to the next. MODE=PostgreSQL and the case settings
		// let the task code's SQL run unchanged on H2.
		TestDatabase.use(
				"jdbc:h2:mem:assetinventorytasks;MODE=PostgreSQL;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;DB_CLOSE_DELAY=-1");
		// Must follow TestDatabase.use, so that RelationalAPI's connections reach the database
		// that was just chosen.
		RelationalAPI.init();
	}

	/**
	 * Returns the first column of the first row, or null when the query returns no rows; later
	 * rows and columns are ignored. Each call opens and closes its own connection, so it sees
	 * whatever the tasks have committed.
	 */
	static Object single(String sql, Object... values) throws Exception {
		try (Connection c = RelationalAPI.getInstance().newConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				// JDBC parameters are 1-based, so values[0] binds the first ?.
				ps.setObject(i + 1, values[i]);
			}
			try (ResultSet rs = ps.executeQuery()) {
				// A null result lets callers such as eventually tell "nothing written yet" apart
				// from a written value.
				return rs.next() ? rs.getObject(1) : null;
			}
		}
	}

	@Test
	void synchDCConfigurationClearsThePasswordResetMessageWithoutADesktopManagementServer() throws Exception {
		// Passing null as the environment runs the task with no parameters. The assertion expects
		// the task to store the string "false", not a boolean.
		Scheduler.runTask("com.calvodex.servicedesk.asset.task.SynchDCConfigurationTask", null);
		assertEquals("false", single("SELECT PARAMVALUE FROM DCParameters WHERE PARAMNAME = ?", "SHOW_PWD_RESET_MSG"));
	}

	@Test
	void migrateAssetOwnerRestoresTheOwnerThatItsHistoryNames() throws Exception {
		// The asset starts without a ResourceOwner row, and its only owner record is the history
		// row inserted next.
		long id = AssetDetailsActionsTest.asset("cam-lost-owner");
		// Department 42 is written to the history with a start time of now. After the run it must
		// appear as the asset's current owner.
		AssetActionsTest.insert("INSERT INTO ResourceOwnerHistory (RESOURCEID, DEPTID, STARTTIME) VALUES (?, ?, ?)", id, 42L, System.currentTimeMillis());
		Scheduler.runTask("com.calvodex.servicedesk.asset.task.MigrateAssetOwnerTask", null);
		assertEquals(42L, ((Number) single("SELECT DEPTID FROM ResourceOwner WHERE RESOURCEID = ?", id)).longValue());
		// The task also sets this ASSET config flag, which the test reads back as the string
		// "true".
		assertEquals("true", GlobalConfigUtil.getInstance().getGlobalConfigValue("isMigrateAssetOwnerData", "ASSET"));
	}

	@Test
	void assetCostUpdateTakesThisMonthsBookValue() throws Exception {
		// Two assets let the test check that the task rounds each asset's own book value, not one
		// shared value.
		long[] ids = new long[2];
		Calendar now = Calendar.getInstance();
		for (int i = 0; i < ids.length; i++) {
			ids[i] = AssetActionsTest.addAsset("depreciated-" + i, false);
			// Only assets marked as having their depreciation calculated are set up here. Each one
			// starts at a cost of 1000.0, so any change shows that the task ran.
			AssetActionsTest.insert("UPDATE Resources SET ISDEPRECIATIONCALCULATED = TRUE WHERE RESOURCEID = ?", ids[i]);
			AssetActionsTest.insert("INSERT INTO ResourceToCost (RESOURCEID, CURRENTCOST) VALUES (?, ?)", ids[i], 1000.0);
			// MONTH and YEAR are quoted because both are SQL keywords. Calendar.MONTH is
			// zero-based, so the row is stored under the current month as Calendar counts it. The
			// book values are 812.345 for asset 0 and 811.345 for asset 1.
			AssetActionsTest.insert("INSERT INTO ResourceDepreciationValue (RESOURCEID, \"MONTH\", \"YEAR\", BOOKVALUE) VALUES (?, ?, ?, ?)", ids[i], now.get(Calendar.MONTH),
					now.get(Calendar.YEAR), 812.345 - i);
		}
		Scheduler.runTask("com.calvodex.servicedesk.asset.task.AssetCostUpdateTask", null);
		// The 0.001 tolerance is smaller than one cent. So 812.345 must become exactly 812.35 and
		// 811.345 must become 811.35: two decimals, with the half rounded up.
		assertEquals(812.35, ((Number) single("SELECT CURRENTCOST FROM ResourceToCost WHERE RESOURCEID = ?", ids[0])).doubleValue(), 0.001);
		assertEquals(811.35, ((Number) single("SELECT CURRENTCOST FROM ResourceToCost WHERE RESOURCEID = ?", ids[1])).doubleValue(), 0.001);
	}

	@Test
	void scheduleWorkstationQueuesAScanOfEachAssetButTheExcludedOnes() throws Exception {
		// This asset's name matches the ExcludeDevice row inserted below. Its id is used only in
		// the failure message of the first assertion.
		long id = AssetDetailsActionsTest.asset("ws-excluded");
		long scanned = AssetDetailsActionsTest.asset("cam-scheduled");
		// Copies the Camera product type into InternalComponentType before the task runs, so that
		// the camera asset is queued as the test expects.
		AssetActionsTest.insert("INSERT INTO InternalComponentType (COMPONENTTYPEID, COMPONENTTYPENAME) SELECT COMPONENTTYPEID, COMPONENTTYPENAME FROM ComponentType WHERE COMPONENTTYPENAME = ?", "Camera");
		AssetActionsTest.insert("INSERT INTO ExcludeDevice (DEVICENAME) VALUES (?)", "ws-excluded");
		Scheduler.runTask("com.adventnet.servicedesk.asset.task.ScheduleWorkstation", null);
		// Exactly one ErrorLog row must name the excluded device under the Inventory module.
		assertEquals(1L, ((Number) single("SELECT COUNT(*) FROM ErrorLog WHERE MESSAGE = ? AND ERRORMODULE = ?", "Device excluded during schedule scan: ws-excluded", "Inventory")).longValue(), "asset " + id);
		// No scanner is reachable, so the queued scan ends as FAILED. MAX collapses several
		// matching audit rows into one value, and eventually waits for the scan thread to write
		// it.
		assertEquals("FAILED", eventually("SELECT MAX(AUDITSTATUS) FROM AuditHistory WHERE WORKSTATIONID = ? AND AUDITTOKEN LIKE ?", scanned, "SCHEDULE_SCAN_%"));
	}

	/** The value of the query once a task run in a thread of its own has written it (within 20 seconds). */
	static Object eventually(String sql, Object... values) throws Exception {
		// At most 200 polls 100 ms apart, about 20 seconds in total. It returns null if nothing
		// appears, so the caller's assertEquals then fails with a null value.
		for (int i = 0; i < 200; i++) {
			Object value = single(sql, values);
			if (value != null) {
				return value;
			}
			Thread.sleep(100);
		}
		return null;
	}

	@Test
	void rediscoverWorkstationStartsTheRediscoveryOfTheKnownWorkstations() throws Exception {
		// The SystemInfo row is what makes the asset a known workstation for the rediscovery.
		long id = workstation("ws-rediscovered-later");
		Scheduler.runTask("com.adventnet.servicedesk.asset.task.RediscoverWorkstation", null);
		// The rediscovery writes an audit whose token starts with REDISCOVER_, and it does so from
		// another thread, hence the polling.
		assertEquals("FAILED", eventually("SELECT MAX(AUDITSTATUS) FROM AuditHistory WHERE WORKSTATIONID = ? AND AUDITTOKEN LIKE ?", id, "REDISCOVER_%"));
	}

	/**
	 * The asset whose last successful scan is older than the 90 days is taken to be disposed of; the move of its state
	 * looks up its loan through the v3 API, whose asset entities stay behind the Assets licence, so the state stays.
	 */
	@Test
	void autoAssignScheduleTakesAnAssetNotScannedForLongAndIsRefusedBehindTheLicence() throws Exception {
		long id = AssetDetailsActionsTest.asset("cam-long-unscanned");
		// 100 * 86400_000L is 100 days in milliseconds, so this last successful scan lies beyond
		// the 90 days. The audit id is fixed, so it must not collide with another test's
		// AuditHistory row in the shared database.
		AssetActionsTest.insert("INSERT INTO AuditHistory (AUDITID, WORKSTATIONID, AUDITTOKEN, AUDITSTATUS, AUDITTIME) VALUES (?, ?, ?, ?, ?)", 900001L, id, "OLD_SCAN", "SUCCESS",
				System.currentTimeMillis() - 100 * 86400_000L);
		// Points both the last audit and the last successful audit of the workstation at the old
		// scan.
		AssetActionsTest.insert("INSERT INTO LastAuditInfo (WORKSTATIONID, LAST_AUDITID, LAST_SUCCESS_AUDITID) SELECT WORKSTATIONID, AUDITID, AUDITID FROM AuditHistory WHERE AUDITTOKEN = ?", "OLD_SCAN");
		// Turns the feature on before the run; without this flag the asset is not expected to be
		// picked.
		GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("AUTO_ASSIGN_TO_STATE", "AUTO_ASSIGN_TO_STATE", "true");
		Scheduler.runTask("com.calvodex.servicedesk.asset.task.AutoAssignScheduleTask", null);
		// The SystemLog message shows that the asset was chosen for disposal, even though the
		// state change is then refused.
		assertEquals(1L, ((Number) single("SELECT COUNT(*) FROM SystemLog WHERE COMPONENT = ? AND MESSAGE = ?", "Auto_Assign",
				"resourcesID : " + id + " and ResourceName : cam-long-unscanned for move to disposed")).longValue());
		// The state stays In Use, as it was when the asset was created, because the licence
		// refuses the move.
		assertEquals("In Use", single("SELECT s.DISPLAYSTATE FROM Resources r JOIN ResourceState s ON r.RESOURCESTATEID = s.RESOURCESTATEID WHERE r.RESOURCEID = ?", id));
	}

	/** The mapping is added and edited over the v3 API; its edit asks the next run for a full scan again (SiteIPMappingListener). */
	@Test
	void siteIpMapRunsAFullScanOnceThenPartialOnesUntilAMappingIsEdited() throws Exception {
		// Loads the v3 entity definitions from the test resources. The SDPAPIUtil calls below need
		// them in place first.
		Entity.initialize("target/test-classes/v3api", false, false);
		// The default site's id is sent as a string, in the JSON shape that the add call takes for
		// the site field.
		JSONObject site = new JSONObject().put("id", String.valueOf(single("SELECT SITEID FROM SiteDefinition WHERE ISDEFAULT")));
		APIRequest added = SDPAPIUtil.invokeAddAPI("site_ip_mapping", "/site_ip_mappings",
				new JSONObject().put("site", site).put("ipaddress", "10.9.0.1-10.9.0.50"), null, true, false, false, false, null, false);
		// The new mapping's id is read from the ADD result. It names the record in the later
		// update.
		long id = added.result.getResultJSON(EntityOperation.ADD).getJSONObject("site_ip_mapping").getLong("id");
		// Taken before the run, so that a scan time at or after it proves the task stamped this
		// run.
		long before = System.currentTimeMillis();
		Scheduler.runTask("com.calvodex.servicedesk.asset.task.SiteIpMapTask", null);
		// After the first run, no full scan is pending.
		assertEquals("false", GlobalConfigUtil.getInstance().getGlobalConfigValue("NEED_FULL_SCAN", "SITE_IP_MAP"));
		assertTrue(Long.parseLong(GlobalConfigUtil.getInstance().getGlobalConfigValue("LAST_SCAN_TIME", "SITE_IP_MAP")) >= before);
		// Widens the range from .50 to .80. This edit is what sets NEED_FULL_SCAN back to true.
		SDPAPIUtil.invokeUpdateAPI("site_ip_mapping", id, "/site_ip_mappings/" + id,
				new JSONObject().put("ipaddress", "10.9.0.1-10.9.0.80"), null, true, false, false, false, null, false);
		assertEquals("10.9.0.1-10.9.0.80", single("SELECT IPADDRESS FROM SiteIPMapping WHERE ID = ?", id));
		assertEquals("true", GlobalConfigUtil.getInstance().getGlobalConfigValue("NEED_FULL_SCAN", "SITE_IP_MAP"));
	}

	/**
	 * The asset plus a SystemInfo row under the same id and name; several tests here and in
	 * AssetListViewsTest build on it.
	 */
	static long workstation(String name) throws Exception {
		long id = AssetDetailsActionsTest.asset(name);
		AssetActionsTest.insert("INSERT INTO SystemInfo (WORKSTATIONID, WORKSTATIONNAME) VALUES (?, ?)", id, name);
		return id;
	}

	@Test
	void scanWorkstationRecordsAFailedAuditWithoutAScanner() throws Exception {
		long id = workstation("ws-scanned");
		// The environment gives the task its helpdesk, workstation and audit token; the audit row
		// is then looked up by this exact token.
		HashMap<String, Object> env = new HashMap<>();
		env.put("HELPDESKID", 1L);
		env.put("WORKSTATIONID", id);
		env.put("AUDIT_TOKEN", "SCHEDULE_SCAN_1");
		Scheduler.runTask("com.adventnet.servicedesk.asset.task.ScanWorkstation", env);
		// Read at once without polling, so this audit must already exist when runTask returns.
		assertEquals("FAILED", single("SELECT AUDITSTATUS FROM AuditHistory WHERE WORKSTATIONID = ? AND AUDITTOKEN = ?", id, "SCHEDULE_SCAN_1"));
	}

	@Test
	void rediscoverDomainAndNetworkScansTheKnownWorkstationsAgain() throws Exception {
		long id = workstation("ws-rediscovered");
		Scheduler.runTask("com.adventnet.servicedesk.asset.task.RediscoverDomainAndNetwork", null);
		// Unlike the RediscoverWorkstation test, this one asserts without waiting, so the task
		// must write the audit before it returns.
		assertEquals("FAILED", single("SELECT AUDITSTATUS FROM AuditHistory WHERE WORKSTATIONID = ? AND AUDITTOKEN LIKE ?", id, "REDISCOVER_%"));
	}

	@Test
	void scannedXMLDataSetsAsideAFileItCannotRead(@TempDir Path home) throws Exception {
		// The previous value of servicedesk.home is saved, so that the finally block can restore
		// it (or clear it) for the tests that run later in the same JVM.
		String before = System.getProperty("servicedesk.home");
		System.setProperty("servicedesk.home", home.toString());
		try {
			Path folder = Files.createDirectories(home.resolve("scannedxmls"));
			// The XML is not well-formed, because the unclosed element is never ended, so the task
			// cannot parse it.
			Files.writeString(folder.resolve("ws-broken.xml"), "<DocRoot><unclosed>");
			Scheduler.runTask("com.adventnet.servicedesk.asset.task.ScannedXMLDataTask", null);
			// A file the task cannot read is kept under its name with a Failed_ prefix.
			assertTrue(Files.exists(folder.resolve("Failed_ws-broken.xml")));
		} finally {
			if (before == null) {
				System.clearProperty("servicedesk.home");
			} else {
				System.setProperty("servicedesk.home", before);
			}
		}
	}

	/**
	 * Builds one scan document for a computer: its name, the Acme model "Acme Desk 9", a Windows
	 * 11 Pro OS and one installed program, "Notepad Q" 8.6. The tests replace strings in it to
	 * vary the model and the program.
	 */
	static String scanXML(String name) {
		return "<DocRoot><Computer_Info><Computer Name=\"" + name + "\"/></Computer_Info><Hardware_Info><Computer Name=\"" + name
				+ "\" Manufacturer=\"Acme\" Model=\"Acme Desk 9\"/><OperatingSystem Name=\"Microsoft Windows 11 Pro\" Version=\"10.0.22631\"/></Hardware_Info>"
				+ "<Software_Info><InstalledProgramsList><Program Name=\"Notepad Q\" Version=\"8.6\" Vendor=\"Notepad Team\"/></InstalledProgramsList></Software_Info></DocRoot>";
	}

	/**
	 * A script scan's XML, as NodeDiscovery hands it to XMLUtil: a known workstation, also when scanned again by its full host name, gets the hardware
	 * and software that it names (a software scanned again keeps its one entry) and the scan's audit; a new device is refused by the licence's device
	 * count, and its new software is not kept.
	 */
	@Test
	void scannedXMLDataKeepsTheHardwareAndSoftwareOfTheScan(@TempDir Path home) throws Exception {
		// Registers the scanned model as a Workstation product, so that the resource below can be
		// bound to it.
		AssetActionsTest.insert("INSERT INTO ComponentDefinition (COMPONENTNAME, COMPONENTTYPEID) SELECT ?, COMPONENTTYPEID FROM ComponentType WHERE COMPONENTTYPENAME = ?",
				"Acme Desk 9", "Workstation");
		// The next CI id is one above the highest existing id, but never below 2000000.
		AssetActionsTest.insert("INSERT INTO CI (CIID, CINAME, CITYPEID) SELECT (SELECT GREATEST(COALESCE(MAX(CIID), 0) + 1, 2000000) FROM CI), ?, TYPEID FROM CIType WHERE TYPENAME = ?",
				"ws-xml-scanned", "Workstation");
		// The resource takes the model's component id, the CI just added (the highest CIID with
		// this name) and the In Use state. Its id follows the same max-plus-one rule as the CI.
		AssetActionsTest.insert("INSERT INTO Resources (RESOURCEID, RESOURCENAME, COMPONENTID, CIID, RESOURCESTATEID) SELECT (SELECT GREATEST(COALESCE(MAX(RESOURCEID), 0) + 1, 2000000)"
				+ " FROM Resources), ?, COMPONENTID, (SELECT MAX(CIID) FROM CI WHERE CINAME = ?), (SELECT RESOURCESTATEID FROM ResourceState WHERE DISPLAYSTATE = ?)"
				+ " FROM ComponentDefinition WHERE COMPONENTNAME = ?", "ws-xml-scanned", "ws-xml-scanned", "In Use", "Acme Desk 9");
		long id = ((Number) single("SELECT RESOURCEID FROM Resources WHERE RESOURCENAME = ?", "ws-xml-scanned")).longValue();
		// Links the SystemInfo row to the resource's CI, so that the scan finds it as a known
		// workstation.
		AssetActionsTest.insert("INSERT INTO SystemInfo (WORKSTATIONID, WORKSTATIONNAME, CIID) SELECT RESOURCEID, RESOURCENAME, CIID FROM Resources WHERE RESOURCEID = ?", id);
		String before = System.getProperty("servicedesk.home");
		System.setProperty("servicedesk.home", home.toString());
		try {
			Path folder = Files.createDirectories(home.resolve("scannedxmls"));
			Files.writeString(folder.resolve("ws-xml-scanned.xml"), scanXML("ws-xml-scanned"));
			// A device that is not in the database, with a different model and program. The
			// licence must refuse it, and its software must not be kept.
			Files.writeString(folder.resolve("ws-xml-new.xml"), scanXML("ws-xml-new").replace("Acme Desk 9", "Zeta Box 3").replace("Notepad Q", "Quill Editor"));
			// The same workstation under a longer host name. It must match the known workstation
			// and must not create a second one.
			Files.writeString(folder.resolve("ws-xml-scanned-again.xml"), scanXML("ws-xml-scanned.example"));
			Scheduler.runTask("com.adventnet.servicedesk.asset.task.ScannedXMLDataTask", null);
		} finally {
			if (before == null) {
				System.clearProperty("servicedesk.home");
			} else {
				System.setProperty("servicedesk.home", before);
			}
		}
		assertEquals("Microsoft Windows 11 Pro", single("SELECT OSNAME FROM OsInfo WHERE WORKSTATIONID = ?", id));
		assertEquals("Acme Desk 9", single("SELECT MODEL FROM SystemInfo WHERE WORKSTATIONID = ?", id));
		assertEquals("8.6", single("SELECT i.FILEVERSION FROM SoftwareInfo i JOIN SoftwareList l ON l.SOFTWAREID = i.SOFTWAREID WHERE i.WORKSTATIONID = ? AND l.SOFTWARENAME = ?",
				id, "Notepad Q"));
		// Both files of the known workstation name Notepad Q, yet SoftwareList keeps one entry for
		// it.
		assertEquals(1L, ((Number) single("SELECT COUNT(*) FROM SoftwareList WHERE SOFTWARENAME = ?", "Notepad Q")).longValue());
		// Two successful Script scan audits, one for each file that matched the known workstation.
		assertEquals(2L, ((Number) single("SELECT COUNT(*) FROM AuditHistory h JOIN DiscoveryTypeConstants t ON t.TYPEID = h.SCANTYPE WHERE h.WORKSTATIONID = ? AND t.TYPENAME = ?"
				+ " AND h.AUDITSTATUS = ?", id, "Script scan", "SUCCESS")).longValue());
		// The refused new device gets no SystemInfo row.
		assertEquals(null, single("SELECT WORKSTATIONID FROM SystemInfo WHERE WORKSTATIONNAME = ?", "ws-xml-new"));
		assertEquals(0L, ((Number) single("SELECT COUNT(*) FROM SoftwareList WHERE SOFTWARENAME = ?", "Quill Editor")).longValue());
	}

	@Test
	void scheduledCSVUserImportAddsEachRowsUserAndLogsARowWithoutALoginName(@TempDir Path home) throws Exception {
		Entity.initialize("target/test-classes/v3api", false, false);
		String before = System.getProperty("servicedesk.home");
		System.setProperty("servicedesk.home", home.toString());
		try {
			// Two data rows after the header: the first has an empty login and must be logged and
			// skipped, while the second must become a user.
			Files.writeString(home.resolve("users.csv"), "Login,Name,Password\n,Nameless Login,\ncsv.imported,Imported Person,Secret-1\n");
			// Maps each user field to a CSV column header and names the file, which is resolved
			// under servicedesk.home.
			Properties mapping = new Properties();
			mapping.setProperty("csvFile", "users.csv");
			mapping.setProperty("userName", "Login");
			mapping.setProperty("displayName", "Name");
			mapping.setProperty("password", "Password");
			// Properties.storeToXML writes the mapping in the file and folder from which the task
			// reads it, under home/conf.
			try (OutputStream out = Files.newOutputStream(Files.createDirectories(home.resolve("conf")).resolve("scheduledCSVUserImportMapping.xml"))) {
				mapping.storeToXML(out, null);
			}
			Scheduler.runTask("com.adventnet.servicedesk.asset.task.ScheduledCSVUserImportTask", null);
			// single takes the first matching row, so this is the log entry of the row without a
			// login name.
			assertEquals("Login name cannot be empty", single("SELECT DETAILS FROM SystemLog WHERE COMPONENT = ?", "Scheduled CSV Users import"));
			// The display name column is stored as the user's first name, and the user is found
			// through the login name.
			assertEquals("Imported Person", single("SELECT u.FIRST_NAME FROM AaaUser u JOIN AaaLogin l ON l.USER_ID = u.USER_ID WHERE l.NAME = ?", "csv.imported"));
		} finally {
			if (before == null) {
				System.clearProperty("servicedesk.home");
			} else {
				System.setProperty("servicedesk.home", before);
			}
		}
	}

	/**
	 * The user fields that the CSV user import reads before it adds each row's user: the v3 entity udf_field listed as
	 * CSVUtil lists it, for module user, holds the fields of user's udf holder (UserAdditionalFields) and not another's.
	 */
	@Test
	void scheduledCSVUserImportListsTheUsersFields() throws Exception {
		Entity.initialize("target/test-classes/v3api", false, false);
		// Two udf fields share the column UDF_CHAR1 but belong to different tables. The list must
		// return only the one whose table is the user's.
		AssetActionsTest.insert("INSERT INTO ColumnAliases (TABLENAME, COLUMNNAME, API_NAME, ALIASNAME, FIELD_TYPE, IS_UDF) VALUES (?, ?, ?, ?, ?, TRUE)",
				"UserAdditionalFields", "UDF_CHAR1", "udf_sline_901", "Cost Centre", "Single Line");
		AssetActionsTest.insert("INSERT INTO ColumnAliases (TABLENAME, COLUMNNAME, API_NAME, ALIASNAME, FIELD_TYPE, IS_UDF) VALUES (?, ?, ?, ?, ?, TRUE)",
				"Contract_Fields", "UDF_CHAR1", "udf_sline_902", "Renewal owner", "Single Line");
		// A row_count of 100 is far above the two rows, so the result holds every match.
		JSONObject input = new JSONObject().put("list_info", new JSONObject().put("row_count", 100))
				.put("module", new JSONObject().put("name", "user"));
		APIRequest list = SDPAPIUtil.invokeListAPICall("udf_field", input, null, "/udf_fields", null, null, true,
				false, null, null, null, true);
		JSONArray fields = list.result.getResultJSON(EntityOperation.GET).getJSONArray("udf_fields");
		// Passing fields as the message shows the returned list when the count differs.
		assertEquals(1, fields.length(), fields.toString());
		assertEquals("udf_sline_901", fields.getJSONObject(0).getString("name"));
		assertEquals("Cost Centre", fields.getJSONObject(0).getString("display_name"));
	}

	/** A scan's check whether the node is a VMware host, which signs in to its web service (the VMware client, yavijava). */
	@Test
	void vmwareHostCheckReportsAFailedConnection() throws Exception {
		int port;
		// Binding to port 0 gets a free port, and closing it at once leaves nothing listening
		// there, so the connection is expected to fail.
		try (ServerSocket closed = new ServerSocket(0)) {
			port = closed.getLocalPort();
		}
		Properties cred = new Properties();
		cred.setProperty("USER_NAME", "root");
		cred.setProperty("PASSWORD", "secret");
		// The timeout is kept short, so a connection that hangs does not stall the test.
		cred.setProperty("VM_TIMEOUT", "2");
		ServiceDeskException e = assertThrows(ServiceDeskException.class,
				() -> VMWareDataCollectionUtil.getInstance().isVMWareHost("localhost:" + port, cred));
		// The thrown error code must be the one registered under ER_VMWARE_CONNECTION_FAILED.
		assertEquals(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_VMWARE_CONNECTION_FAILED"), e.getErrorCode());
	}

	/** A Unix machine's scan signs in over telnet (TelnetHandler), here to a machine of this test on a local port. */
	@Test
	void telnetScanSignsInAndReadsTheOS() throws Exception {
		try (ServerSocket server = new ServerSocket(0)) {
			// Plays the remote machine: it asks for a login and a password, then echoes each
			// command back, followed by its output and the current prompt.
			Thread machine = new Thread(() -> {
				try (Socket s = server.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
					Writer out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
					out.write("login: ");
					out.flush();
					// The pattern keeps only printable ASCII, from space to tilde. This strips any
					// telnet control bytes from the client's reply before it is compared.
					String user = in.readLine().replaceAll("[^ -~]", "").trim();
					out.write("Password: ");
					out.flush();
					String password = in.readLine().replaceAll("[^ -~]", "").trim();
					// The right credentials get the shell prompt; any other pair gets the refusal
					// line.
					out.write("root".equals(user) && "secret".equals(password) ? "$ " : "Login incorrect\r\n");
					out.flush();
					String prompt = "$ ";
					for (String line; (line = in.readLine()) != null;) {
						line = line.replaceAll("[^ -~]", "").trim();
						// Once the client sets PS1, later output ends with the new prompt "===>",
						// so that the scan can find where each command's output ends.
						prompt = line.startsWith("export PS1") ? "===>" : prompt;
						// Only uname -s and locale -a get output. Any other command gets an empty
						// answer, just the echo and the prompt.
						String output = line.equals("uname -s") ? "Linux\r\n" : line.startsWith("locale -a") ? "en_US.utf8\r\n" : "";
						out.write(line + "\r\n" + output + prompt);
						out.flush();
					}
				} catch (IOException e) {
					// the scan closed the session
				}
			});
			// A daemon thread keeps the JVM from waiting on it if the scan never closes the
			// session.
			machine.setDaemon(true);
			machine.start();
			Properties cred = new Properties();
			cred.setProperty("USER_NAME", "root");
			cred.setProperty("PASSWORD", "secret");
			cred.setProperty("IS_TELNET", "true");
			// The ports property carries the server's one port; IS_TELNET picks telnet for the
			// session.
			cred.setProperty("SSH_TELNET_PORTS", String.valueOf(server.getLocalPort()));
			cred.setProperty("SSH_CONNECTION_TIMEOUT", "5000");
			// fetchOS signs in and must return the uname answer, "Linux".
			assertEquals("Linux", TelnetHandler.getInstance().fetchOS("localhost", cred));
		}
	}

	@Test
	void cleanupAuditRecordsDeletesOldAuditsButEachWorkstationsLast() throws Exception {
		long id = workstation("ws-audited");
		// 40 days ago, which is older than the 30-day interval configured next.
		long old = System.currentTimeMillis() - 40 * 86400_000L;
		AssetActionsTest.insert("INSERT INTO AuditConfiguration (CLEANUPINTERVAL) VALUES (?)", 30L);
		for (long auditId : new long[] {900011L, 900012L}) {
			AssetActionsTest.insert("INSERT INTO AuditHistory (AUDITID, WORKSTATIONID, AUDITTOKEN, AUDITSTATUS, AUDITTIME) VALUES (?, ?, ?, ?, ?)", auditId, id, "CLEANUP_" + auditId, "FAILED", old);
		}
		// Only the second audit is the workstation's last. It must survive even though it is as
		// old as the other one.
		AssetActionsTest.insert("INSERT INTO LastAuditInfo (WORKSTATIONID, LAST_AUDITID) SELECT WORKSTATIONID, AUDITID FROM AuditHistory WHERE AUDITTOKEN = ?", "CLEANUP_900012");
		Scheduler.runTask("com.adventnet.servicedesk.asset.task.CleanupAuditRecords", null);
		// LISTAGG joins every remaining token into one string, so a result of exactly
		// CLEANUP_900012 means that only that row is left.
		assertEquals("CLEANUP_900012", single("SELECT LISTAGG(AUDITTOKEN) FROM AuditHistory WHERE WORKSTATIONID = ?", id));
	}

	@Test
	void assetLeaseExpiryNotificationMarksTheAssetsDueForAReminder() throws Exception {
		long id = AssetActionsTest.addAsset("cam-expiring", false);
		// An expiry 10 days from now makes the asset due for a reminder in this run.
		AssetActionsTest.insert("UPDATE Resources SET EXPIRYDATE = ? WHERE RESOURCEID = ?", System.currentTimeMillis() + 10 * 86400_000L, id);
		Scheduler.runTask("com.adventnet.servicedesk.asset.task.AssetLeaseExpiryNotificationTask", null);
		// Exactly one status row shows the asset was marked once.
		assertEquals(1L, ((Number) single("SELECT COUNT(*) FROM AssetNotificationsStatus WHERE RESOURCEID = ?", id)).longValue());
	}

	@Test
	void sdpJobCleanUpClosesTheScansPastTheirTimeOut() throws Exception {
		// Started 2 hours ago, which is past the timeout, while DC_SCAN_NEW starts now, which is
		// not. Both begin as IN_PROGRESS.
		AssetActionsTest.insert("INSERT INTO AuditTokens (AUDITTOKEN, SCANSTARTTIME, DISCOVERY_STATUS) VALUES (?, ?, ?)", "DC_SCAN_OLD",
				new Timestamp(System.currentTimeMillis() - 2 * 3600_000L), "IN_PROGRESS");
		AssetActionsTest.insert("INSERT INTO AuditTokens (AUDITTOKEN, SCANSTARTTIME, DISCOVERY_STATUS) VALUES (?, ?, ?)", "DC_SCAN_NEW",
				new Timestamp(System.currentTimeMillis()), "IN_PROGRESS");
		// a job of the old scan that the desktop server already finished: passed over as final
		AssetActionsTest.insert("INSERT INTO SDPJobsInfo (RESOURCENAME, AUDITTOKENID, DCJOBID, STATUSID) SELECT ?, TOKENID, ?, (SELECT STATUSID FROM ScanJobStatuses WHERE STATUS = ?)"
				+ " FROM AuditTokens WHERE AUDITTOKEN = ?", "DC-WS", 91L, "SUCCESS", "DC_SCAN_OLD");
		// The job of the old scan has already finished, so the task can close the old token while
		// leaving the new one open.
		Scheduler.runTask("com.calvodex.servicedesk.asset.task.SDPJobCleanUpTask", null);
		assertEquals("COMPLETED", single("SELECT DISCOVERY_STATUS FROM AuditTokens WHERE AUDITTOKEN = ?", "DC_SCAN_OLD"));
		assertEquals("IN_PROGRESS", single("SELECT DISCOVERY_STATUS FROM AuditTokens WHERE AUDITTOKEN = ?", "DC_SCAN_NEW"));
	}

	@Test
	void migrateStateHistoryDropsADuplicateOpenState() throws Exception {
		// The name shows the setup that follows: the same open state is recorded twice for one
		// asset.
		long id = AssetDetailsActionsTest.asset("cam-twice-in-use");
		for (int i = 0; i < 2; i++) {
			// Each history row copies the asset's current state as both its state and its previous
			// state and leaves ENDTIME null. That gives two open entries for one state.
			AssetActionsTest.insert("INSERT INTO ResourceStateHistory (RESOURCEID, RESOURCESTATEID, PREVRESOURCESTATEID, STARTTIME) SELECT ?, RESOURCESTATEID, RESOURCESTATEID, ? FROM Resources WHERE RESOURCEID = ?",
					id, System.currentTimeMillis(), id);
		}
		Scheduler.runTask("com.calvodex.servicedesk.asset.task.MigrateStateHistoryTask", null);
		// One open entry remains, and the task sets its ASSET migration flag.
		assertEquals(1L, ((Number) single("SELECT COUNT(*) FROM ResourceStateHistory WHERE RESOURCEID = ? AND ENDTIME IS NULL", id)).longValue());
		assertEquals("true", GlobalConfigUtil.getInstance().getGlobalConfigValue("isMigrateStateHistoryData", "ASSET"));
	}

	/** Two open states of an asset in a state that needs no owner: the state's ownership flags are read, and the older entry goes. */
	@Test
	void migrateStateHistoryKeepsOneOpenStateOfAnAssetWithoutOwner() throws Exception {
		long id = AssetDetailsActionsTest.asset("cam-stored");
		// Moves the asset to In Store before its history is written, so that its current state
		// differs from the older In Use entry.
		AssetActionsTest.insert("UPDATE Resources SET RESOURCESTATEID = (SELECT RESOURCESTATEID FROM ResourceState WHERE DISPLAYSTATE = ?) WHERE RESOURCEID = ?", "In Store", id);
		for (String state : new String[] {"In Use", "In Store"}) {
			// In Use is written first and In Store second, both open. The older entry is the In
			// Use one.
			AssetActionsTest.insert("INSERT INTO ResourceStateHistory (RESOURCEID, RESOURCESTATEID, STARTTIME) SELECT ?, RESOURCESTATEID, ? FROM ResourceState WHERE DISPLAYSTATE = ?",
					id, System.currentTimeMillis(), state);
		}
		Scheduler.runTask("com.calvodex.servicedesk.asset.task.MigrateStateHistoryTask", null);
		// Only one open entry may remain after the run.
		assertEquals(1L, ((Number) single("SELECT COUNT(*) FROM ResourceStateHistory WHERE RESOURCEID = ? AND ENDTIME IS NULL", id)).longValue());
	}
}
