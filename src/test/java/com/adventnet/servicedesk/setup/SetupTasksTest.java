package com.adventnet.servicedesk.setup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.taskengine.Scheduler;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The setup and administration scheduled tasks (task-schedules.conf), run through the task engine's stand-in. */
class SetupTasksTest {

	@BeforeAll
	static void open() throws Exception {
		System.setProperty("servicedesk.db.url", "jdbc:h2:mem:setuptasks;MODE=PostgreSQL;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;DB_CLOSE_DELAY=-1");
		RelationalAPI.init();
	}

	static String query(String sql, Object... values) throws Exception {
		try (Connection c = RelationalAPI.getInstance().newConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				ps.setObject(i + 1, values[i]);
			}
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getString(1) : null;
			}
		}
	}

	@Test
	void failoverReplicationWithoutItsConfigurationIsLogged() throws Exception {
		System.setProperty("servicedesk.home", "target/no-fos-home");
		Scheduler.runTask("com.calvodex.servicedesk.setup.task.FosReplicationTask", null);
		String details = query("SELECT DETAILS FROM SystemLog WHERE MODULE = ? AND COMPONENT = ?", "Fail Over Service", "FOS Replication");
		assertTrue(details.contains("fos.conf"), details);
	}
}
