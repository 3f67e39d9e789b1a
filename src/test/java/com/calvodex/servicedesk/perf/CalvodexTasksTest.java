/*
 * Runs two scheduled tasks through Scheduler.runTask against an in-memory database, after setting
 * their global configuration first. The disk space task runs twice with different thresholds, and
 * the SystemLog rows it writes are counted. The daily database task runs with the corruption flag
 * set, and then the flag and the backup schedule row are read back. Each task's effect is checked
 * as soon as runTask returns.
 */
package com.calvodex.servicedesk.perf;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.taskengine.Scheduler;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The scheduled tasks of 009_calvodex to 013_calvodex, each run as the task engine's stand-in runs it when its schedule fires. */
class CalvodexTasksTest {

    @BeforeAll
    static void database() throws Exception {
        // DB_CLOSE_DELAY=-1 keeps this in-memory database between connections.
        com.adventnet.servicedesk.server.TestDatabase.use(
                "jdbc:h2:mem:calvodextasks;MODE=PostgreSQL;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;DB_CLOSE_DELAY=-1");
        RelationalAPI.init();
    }

    /**
     * Binds the values as 1-based parameters and returns the first column of the first row; it is
     * only for queries.
     */
    static long count(String sql, Object... values) throws Exception {
        try (Connection c = RelationalAPI.getInstance().newConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                return rs.getLong(1);
            }
        }
    }

    @Test
    void diskSpaceNotificationLogsTheMailOnlyOnceTheDiskUsageIsPastItsThreshold() throws Exception {
        String logged = "SELECT COUNT(*) FROM SystemLog WHERE MODULE = ? AND COMPONENT = ?";
        // A threshold of 100 percent is not crossed, so this run must log nothing.
        GlobalConfigUtil.getInstance().updateGlobalConfigValue("DiskSizeThreshold", "DiskSpaceNotification", "100");
        Scheduler.runTask("com.calvodex.servicedesk.perf.task.DiskSpaceLogFileSizeNotificationTask", null);
        // No DiskUsage row in the Performance module is expected yet.
        assertEquals(0, count(logged, "Performance", "DiskUsage"));
        // a threshold past 1..100 is taken as the default (80); 1 is crossed by any disk in use
        GlobalConfigUtil.getInstance().updateGlobalConfigValue("DiskSizeThreshold", "DiskSpaceNotification", "1");
        Scheduler.runTask("com.calvodex.servicedesk.perf.task.DiskSpaceLogFileSizeNotificationTask", null);
        // Exactly one row with this exact message shows the mail was logged once.
        assertEquals(1, count(logged + " AND MESSAGE = ?", "Performance", "DiskUsage", "Disk Usage crossed threshold.E-mail sent."));
    }

    @Test
    void dailyDatabaseCheckOfTheBundledDatabaseSchedulesTheBackupAgainOnceItIsNoLongerCorrupted() throws Exception {
        // The corruption flag is set first so the run can be seen to clear it.
        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("IS_DB_CORRUPTED", "BACKUPSCHEDULE", "true");
        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("DAILYPGBACKUP", "BACKUPSCHEDULE", "2");
        // the embedded database is the bundled one, and only PostgreSQL is dumped: nothing is found corrupted
        Scheduler.runTask("com.calvodex.servicedesk.perf.task.DailyDBBackupTask", null);
        // The task resets the flag to the string false.
        assertEquals("false", GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_DB_CORRUPTED", "BACKUPSCHEDULE"));
        // Exactly one BackupSchedule row is expected once the flag is cleared.
        assertEquals(1, count("SELECT COUNT(*) FROM Schedule WHERE SCHEDULE_NAME = ?", "BackupSchedule"));
    }
}
