package com.adventnet.servicedesk.asset;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.taskengine.Scheduler;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The asset part's scheduled tasks, each run as the task engine's stand-in runs it when its schedule fires. */
class AssetTasksTest {

	@BeforeAll
	static void database() throws Exception {
		System.setProperty("servicedesk.db.url",
				"jdbc:h2:mem:assettasks;MODE=PostgreSQL;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;DB_CLOSE_DELAY=-1");
		RelationalAPI.init();
	}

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
		Scheduler.runTask("com.calvodex.servicedesk.asset.task.CleanSoftwareCIsTask", null);
		try (Connection c = RelationalAPI.getInstance().newConnection()) {
			for (long id : orphans) {
				assertFalse(ciExists(c, id), "orphan " + id);
			}
			assertEquals(true, ciExists(c, kept));
		}
		assertEquals("true", GlobalConfigUtil.getInstance().getGlobalConfigValue("IsCleanSoftwareCIsDone", "SOFTWARE"));
	}

	@Test
	void discoverNwEntitiesAnswersInTheEnvironmentItIsHanded() throws Exception {
		HashMap<String, Object> env = new HashMap<>();
		env.put("IPDISCOVERY", "true");
		env.put("WORKSTATIONNAME", "ws-01");
		env.put("NETWORKID", "12");
		Scheduler.runTask("com.adventnet.servicedesk.asset.task.DiscoverNwEntities", env);
		assertEquals(Boolean.TRUE, env.get("SUCCESS"));
		assertEquals("true", env.get("NwEntityDiscovered"));

		HashMap<String, Object> bad = new HashMap<>();
		bad.put("IPDISCOVERY", "true");
		bad.put("SITE", "not a site");
		Scheduler.runTask("com.adventnet.servicedesk.asset.task.DiscoverNwEntities", bad);
		assertNull(bad.get("SUCCESS"));
		assertEquals("General failure while scanning node.", bad.get("ERRORMESSAGE"));
	}

	static long addRunningScan(Connection c, long sccmId, long startedMillisAgo) throws Exception {
		try (PreparedStatement ps = c.prepareStatement("INSERT INTO SCCMScanAudit (SCCMID, AUDITTOKEN, ISRUNNING, STARTTIME) VALUES (?, ?, TRUE, ?)",
				Statement.RETURN_GENERATED_KEYS)) {
			ps.setLong(1, sccmId);
			ps.setString(2, "SCCM_" + sccmId + "_" + startedMillisAgo);
			ps.setTimestamp(3, new Timestamp(System.currentTimeMillis() - startedMillisAgo));
			ps.executeUpdate();
			try (ResultSet rs = ps.getGeneratedKeys()) {
				rs.next();
				return rs.getLong(1);
			}
		}
	}

	@Test
	void sccmCleanUpTimesOutScansRunningOverFourHours() throws Exception {
		long stuck;
		long recent;
		try (Connection c = RelationalAPI.getInstance().newConnection()) {
			long sccmId;
			try (PreparedStatement ps = c.prepareStatement("INSERT INTO SCCMConfigInfo (NAME) VALUES (?)", Statement.RETURN_GENERATED_KEYS)) {
				ps.setString(1, "SCCM one");
				ps.executeUpdate();
				try (ResultSet rs = ps.getGeneratedKeys()) {
					rs.next();
					sccmId = rs.getLong(1);
				}
			}
			stuck = addRunningScan(c, sccmId, 5 * 3600_000L);
			recent = addRunningScan(c, sccmId, 3600_000L);
		}
		Scheduler.runTask("com.calvodex.servicedesk.asset.task.SCCMCleanUpTask", null);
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
}
