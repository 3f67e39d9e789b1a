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

	static void update(String sql, Object... values) throws Exception {
		try (Connection c = RelationalAPI.getInstance().newConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				ps.setObject(i + 1, values[i]);
			}
			ps.executeUpdate();
		}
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

	@Test
	void messageIdsAreUnescapedOnceAndTheMigrationEnds() throws Exception {
		update("INSERT INTO Notification (NOTIFICATIONID, MESSAGEID) VALUES (?, ?)", 7L, "&lt;m7@desk&gt;");
		update("INSERT INTO Notification (NOTIFICATIONID, MESSAGEID) VALUES (?, ?)", 8L, "<m8@desk>");
		update("INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES (?, ?, ?)", "MESSAGEID_MIGRATION", "IS_MIGRATION_COMPLETED", "false");
		update("INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES (?, ?, ?)", "NotificationID", "maxValue", "-1");
		update("INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES (?, ?, ?)", "NotificationID", "minValue", "-1");
		update("INSERT INTO Schedule (SCHEDULE_NAME) VALUES (?)", "MIDMigrationSchedule");
		update("INSERT INTO Task_Input (SCHEDULE_ID, ADMIN_STATUS) SELECT SCHEDULE_ID, ? FROM Schedule WHERE SCHEDULE_NAME = ?", 3, "MIDMigrationSchedule");

		Scheduler.runTask("com.calvodex.servicedesk.setup.task.UpdateMIDTask", null);

		assertEquals("<m7@desk>", query("SELECT MESSAGEID FROM Notification WHERE NOTIFICATIONID = ?", 7L));
		assertEquals("<m8@desk>", query("SELECT MESSAGEID FROM Notification WHERE NOTIFICATIONID = ?", 8L));
		assertEquals("0", query("SELECT COUNT(*) FROM GlobalConfig WHERE CATEGORY IN (?, ?)", "MESSAGEID_MIGRATION", "NotificationID"));
		assertEquals("4", query("SELECT ADMIN_STATUS FROM Task_Input"));
	}
}
