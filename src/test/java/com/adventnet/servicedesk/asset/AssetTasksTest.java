/*
 * Runs the asset part's scheduled tasks against a private in-memory H2 database and checks the
 * rows each task leaves behind. The database is chosen once, before all tests, and RelationalAPI
 * is then initialised on it. Each test seeds rows with plain JDBC on a fresh connection or through
 * DataAccess. It then hands a task class name to Scheduler.runTask, along with an environment map
 * or a task-input data object where the task needs one, and reads the outcome back on a new
 * connection. Because all tests share one database, each test checks only the ids it seeded
 * itself, never whole-table counts.
 */
package com.adventnet.servicedesk.asset;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.taskengine.Scheduler;
import com.zoho.framework.utils.crypto.CryptoUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/** The asset part's scheduled tasks, each run as the task engine's stand-in runs it when its schedule fires. */
@Tag("own-database")
class AssetTasksTest {

	/**
	 * The database URL is set through TestDatabase.use before RelationalAPI.init runs.
	 * MODE=PostgreSQL is H2's PostgreSQL compatibility mode. DB_CLOSE_DELAY=-1 keeps the in-memory
	 * database alive after a connection closes, so rows seeded on one closed connection are still
	 * there for the task and for the checks.
	 */
	@BeforeAll
	static void database() throws Exception {
		com.adventnet.servicedesk.server.TestDatabase.use(
				"jdbc:h2:mem:assettasks;MODE=PostgreSQL;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;DB_CLOSE_DELAY=-1");
		RelationalAPI.init();
	}

	/**
	 * Inserts a CI row and returns the key the database generated for it. rs.next() goes unchecked
	 * because the insert has just produced one row; an empty key set would make getLong throw.
	 */
	static long addCI(Connection c, String name) throws Exception {
		try (PreparedStatement ps = c.prepareStatement("INSERT INTO CI (CINAME) VALUES (?)", Statement.RETURN_GENERATED_KEYS)) {
			ps.setString(1, name);
			ps.executeUpdate();
			try (ResultSet rs = ps.getGeneratedKeys()) {
				rs.next();
				return rs.getLong(1);
			}
		}
	}

	/**
	 * True when a CI row with that id exists. The query selects a constant, so only the presence
	 * of a row matters.
	 */
	static boolean ciExists(Connection c, long id) throws Exception {
		try (PreparedStatement ps = c.prepareStatement("SELECT 1 FROM CI WHERE CIID = ?")) {
			ps.setLong(1, id);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next();
			}
		}
	}

	@Test
	void cleanSoftwareCIsDeletesOrphanInstallationsAndMarksItselfDone() throws Exception {
		// Seven CIs each get a SoftwareInstallation row pointing at them, while kept gets none.
		// The run is then expected to delete all seven and leave kept in place.
		long[] orphans = new long[7];
		long kept;
		try (Connection c = RelationalAPI.getInstance().newConnection()) {
			for (int i = 0; i < orphans.length; i++) {
				orphans[i] = addCI(c, "Editor " + i);
				try (PreparedStatement ps = c.prepareStatement("INSERT INTO SoftwareInstallation (CIID) VALUES (?)")) {
					ps.setLong(1, orphans[i]);
					ps.executeUpdate();
				}
			}
			kept = addCI(c, "Not a software installation");
		}
		// The task runs with no environment map, and its results are read back on a new
		// connection.
		Scheduler.runTask("com.calvodex.servicedesk.asset.task.CleanSoftwareCIsTask", null);
		try (Connection c = RelationalAPI.getInstance().newConnection()) {
			for (long id : orphans) {
				assertFalse(ciExists(c, id), "orphan " + id);
			}
			assertEquals(true, ciExists(c, kept));
		}
		// The task records that it has run as the string "true" under IsCleanSoftwareCIsDone in
		// category SOFTWARE. The value is read back through GlobalConfigUtil, not with SQL.
		assertEquals("true", GlobalConfigUtil.getInstance().getGlobalConfigValue("IsCleanSoftwareCIsDone", "SOFTWARE"));
	}

	@Test
	void discoverNwEntitiesAnswersInTheEnvironmentItIsHanded() throws Exception {
		// The task answers by writing into the same map it was handed. Given IPDISCOVERY, a
		// workstation name and a network id, it is expected to set SUCCESS to Boolean.TRUE and
		// NwEntityDiscovered to the string "true".
		HashMap<String, Object> env = new HashMap<>();
		env.put("IPDISCOVERY", "true");
		env.put("WORKSTATIONNAME", "ws-01");
		env.put("NETWORKID", "12");
		Scheduler.runTask("com.adventnet.servicedesk.asset.task.DiscoverNwEntities", env);
		assertEquals(Boolean.TRUE, env.get("SUCCESS"));
		assertEquals("true", env.get("NwEntityDiscovered"));

		// Here the map holds a SITE value and no workstation. SUCCESS is expected to stay unset,
		// hence assertNull rather than assertFalse, and a general failure message goes into
		// ERRORMESSAGE.
		HashMap<String, Object> bad = new HashMap<>();
		bad.put("IPDISCOVERY", "true");
		bad.put("SITE", "not a site");
		Scheduler.runTask("com.adventnet.servicedesk.asset.task.DiscoverNwEntities", bad);
		assertNull(bad.get("SUCCESS"));
		assertEquals("General failure while scanning node.", bad.get("ERRORMESSAGE"));
	}

	/** A scan of the SCCM still running, started that long ago, added through the data layer as SCCMUtil adds them. */
	static long addRunningScan(long sccmId, long startedMillisAgo) throws Exception {
		WritableDataObject scan = new WritableDataObject();
		Row audit = new Row("SCCMScanAudit");
		audit.set("SCCMID", sccmId);
		// The token joins the SCCM id and the age. For example, SCCMID 3 and 3600000 give
		// SCCM_3_3600000, so two scans of one SCCM started at different ages get distinct tokens.
		audit.set("AUDITTOKEN", "SCCM_" + sccmId + "_" + startedMillisAgo);
		audit.set("ISRUNNING", true);
		audit.set("STARTTIME", new Timestamp(System.currentTimeMillis() - startedMillisAgo));
		scan.addRow(audit);
		DataAccess.add(scan);
		// AUDITID is read from the same Row after DataAccess.add, so the add is relied on to fill
		// in the generated key.
		return (Long) audit.get("AUDITID");
	}

	@Test
	void sccmCleanUpTimesOutScansRunningOverFourHours() throws Exception {
		long stuck;
		long recent;
		long sccmId;
		try (Connection c = RelationalAPI.getInstance().newConnection()) {
			try (PreparedStatement ps = c.prepareStatement("INSERT INTO SCCMConfigInfo (NAME) VALUES (?)", Statement.RETURN_GENERATED_KEYS)) {
				ps.setString(1, "SCCM one");
				ps.executeUpdate();
				try (ResultSet rs = ps.getGeneratedKeys()) {
					rs.next();
					sccmId = rs.getLong(1);
				}
			}
		}
		// 5 * 3600_000L ms is five hours and 3600_000L ms is one hour, one on each side of the
		// four hours in the test name. Only the first scan is expected to be timed out.
		stuck = addRunningScan(sccmId, 5 * 3600_000L);
		recent = addRunningScan(sccmId, 3600_000L);
		Scheduler.runTask("com.calvodex.servicedesk.asset.task.SCCMCleanUpTask", null);
		// One prepared statement is reused for both ids by resetting its parameter. The stuck scan
		// must have ISRUNNING and SCANSTATUS both false and a COMMENT containing "timed out". The
		// recent scan must still be running.
		try (Connection c = RelationalAPI.getInstance().newConnection();
				PreparedStatement ps = c.prepareStatement("SELECT ISRUNNING, SCANSTATUS, COMMENT FROM SCCMScanAudit WHERE AUDITID = ?")) {
			ps.setLong(1, stuck);
			try (ResultSet rs = ps.executeQuery()) {
				rs.next();
				assertFalse(rs.getBoolean(1));
				assertFalse(rs.getBoolean(2));
				assertEquals(true, rs.getString(3).contains("timed out"));
			}
			ps.setLong(1, recent);
			try (ResultSet rs = ps.executeQuery()) {
				rs.next();
				assertEquals(true, rs.getBoolean(1));
			}
		}
	}

	/**
	 * Binds the values by position with setObject and returns the first generated key, or 0 when
	 * the statement produced none.
	 */
	static long insert(Connection c, String sql, Object... values) throws Exception {
		try (PreparedStatement ps = c.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
			for (int i = 0; i < values.length; i++) {
				ps.setObject(i + 1, values[i]);
			}
			ps.executeUpdate();
			try (ResultSet rs = ps.getGeneratedKeys()) {
				return rs.next() ? rs.getLong(1) : 0;
			}
		}
	}

	@Test
	void sccmTaskAuditsAScanWhoseServerCannotBeReached() throws Exception {
		long sccmId;
		long scheduleId;
		try (Connection c = RelationalAPI.getInstance().newConnection()) {
			// Builds the credential chain: the password is stored encrypted with CryptoUtil,
			// Credentials refers to it by PASSWORDID, and SCCMCredentials adds an empty domain and
			// the sql auth mode for that credential.
			long passwordId = insert(c, "INSERT INTO PasswordInfo (DOMAINPASSWORD) VALUES (?)", CryptoUtil.encrypt("secret"));
			long credentialId = insert(c, "INSERT INTO Credentials (NAME, USERNAME, PASSWORDID) VALUES (?, ?, ?)", "SCCM reader", "reader", passwordId);
			insert(c, "INSERT INTO SCCMCredentials (CREDENTIALID, DOMAIN, AUTHMODE) VALUES (?, ?, ?)", credentialId, "", "sql");
			// The same schedule id goes on the SCCM configuration and on the Task_Input row below,
			// tying this run to this configuration.
			scheduleId = insert(c, "INSERT INTO Schedule (SCHEDULE_NAME) VALUES (?)", "SCCMLabSchedule");
			// port 1 of this machine: no SCCM database answers there
			sccmId = insert(c, "INSERT INTO SCCMConfigInfo (NAME, HOSTNAME, PORT, DBNAME, CREDENTIALID, SCHEDULE_ID) VALUES (?, ?, ?, ?, ?, ?)", "Lab SCCM",
					"localhost", 1L, "CM_LAB", credentialId, scheduleId);
			// The SCCMLastScanMap row for this SCCM is what the check below joins to the audit
			// through AUDITID.
			insert(c, "INSERT INTO SCCMLastScanMap (SCCMID) VALUES (?)", sccmId);
		}
		// The task input is a data object with one Task_Input row carrying SCHEDULE_ID, passed
		// through the three-argument runTask.
		WritableDataObject taskInput = new WritableDataObject();
		Row input = new Row("Task_Input");
		input.set("SCHEDULE_ID", scheduleId);
		taskInput.addRow(input);
		Scheduler.runTask("com.calvodex.servicedesk.asset.task.SccmTask", null, taskInput);
		// rs.next() must be true, so an unreachable server still leaves a finished audit: not
		// running, not successful, and carrying the connection-failure comment.
		try (Connection c = RelationalAPI.getInstance().newConnection();
				PreparedStatement ps = c.prepareStatement("SELECT a.ISRUNNING, a.SCANSTATUS, a.COMMENT FROM SCCMScanAudit a, SCCMLastScanMap m WHERE m.AUDITID = a.AUDITID AND m.SCCMID = ?")) {
			ps.setLong(1, sccmId);
			try (ResultSet rs = ps.executeQuery()) {
				assertEquals(true, rs.next());
				assertFalse(rs.getBoolean(1));
				assertFalse(rs.getBoolean(2));
				assertEquals("Failed to connect to the specified SCCM Server.", rs.getString(3));
			}
		}
	}
}
