/*
 * Runs each software, purchase and contract task once by class name through Scheduler.runTask,
 * against rows seeded with times relative to now, and then checks by query which rows the task
 * changed. The expiry, overdue and clean-up tests each seed one item past its date and one before
 * it, so a task that changed everything would fail as well. Only RelationalAPI is initialised; no
 * server is started, and all tests share one in-memory database, so rows from one test stay
 * visible to the others.
 */
package com.adventnet.servicedesk.purchase;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.taskengine.Scheduler;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/** The software, purchase and contract tasks, each run as the task engine's stand-in runs it when its schedule fires. */
@Tag("own-database")
class PurchaseSoftwareContractTasksTest {

	/**
	 * One day in milliseconds, 86,400,000; the 24L makes the product long, so 60 * DAY cannot
	 * overflow an int.
	 */
	static final long DAY = 24L * 60 * 60 * 1000;

	@BeforeAll
	static void database() throws Exception {
		com.adventnet.servicedesk.server.TestDatabase.use(
				"jdbc:h2:mem:purchasetasks;MODE=PostgreSQL;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;DB_CLOSE_DELAY=-1");
		// No server is started; the tasks run in this test's own process against this database.
		RelationalAPI.init();
	}

	static long insert(String sql, Object... values) throws Exception {
		try (Connection c = RelationalAPI.getInstance().newConnection();
				PreparedStatement ps = c.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
			for (int i = 0; i < values.length; i++) {
				ps.setObject(i + 1, values[i]);
			}
			ps.executeUpdate();
			try (ResultSet rs = ps.getGeneratedKeys()) {
				// Returns -1 when no key is generated, for example after a statement that inserts
				// nothing.
				return rs.next() ? rs.getLong(1) : -1;
			}
		}
	}

	static Object value(String sql, Object... values) throws Exception {
		try (Connection c = RelationalAPI.getInstance().newConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				ps.setObject(i + 1, values[i]);
			}
			try (ResultSet rs = ps.executeQuery()) {
				// Returns null when no row matches; callers that cast to Long and unbox then throw
				// a NullPointerException.
				return rs.next() ? rs.getObject(1) : null;
			}
		}
	}

	@Test
	void contractNotificationExpiresTheContractsPastTheirEnd() throws Exception {
		long now = System.currentTimeMillis();
		long active = (Long) value("SELECT STATUSID FROM ContractStatus WHERE STATUSNAME = ?", "Active");
		// This contract ended one day ago; the next one ends 60 days from now.
		long ended = insert("INSERT INTO MaintenanceContract (CONTRACTNAME, STATUSID, FROMDATE, TODATE) VALUES (?, ?, ?, ?)", "Printers", active, now - 60 * DAY, now - DAY);
		long running = insert("INSERT INTO MaintenanceContract (CONTRACTNAME, STATUSID, FROMDATE, TODATE) VALUES (?, ?, ?, ?)", "Copiers", active, now - 60 * DAY, now + 60 * DAY);
		// The assertions follow right after, so the task's changes are expected once runTask
		// returns.
		Scheduler.runTask("com.adventnet.servicedesk.contract.task.ContractNotificationTask", null);
		assertEquals("Expired", value("SELECT s.STATUSNAME FROM MaintenanceContract c JOIN ContractStatus s ON c.STATUSID = s.STATUSID WHERE c.CONTRACTID = ?", ended));
		assertEquals("Active", value("SELECT s.STATUSNAME FROM MaintenanceContract c JOIN ContractStatus s ON c.STATUSID = s.STATUSID WHERE c.CONTRACTID = ?", running));
	}

	@Test
	void licenseExpiryNotificationExpiresTheLicencesPastTheirDate() throws Exception {
		long now = System.currentTimeMillis();
		long active = (Long) value("SELECT STATUSID FROM LicenseStatus WHERE STATUSNAME = ?", "Active");
		// This licence expired a day ago; the next one expires 30 days from now.
		long expired = insert("INSERT INTO Resources (RESOURCENAME, EXPIRYDATE) VALUES (?, ?)", "Office licence", now - DAY);
		insert("INSERT INTO SoftwareLicenses (RESOURCEID, STATUSID) VALUES (?, ?)", expired, active);
		long valid = insert("INSERT INTO Resources (RESOURCENAME, EXPIRYDATE) VALUES (?, ?)", "Editor licence", now + 30 * DAY);
		insert("INSERT INTO SoftwareLicenses (RESOURCEID, STATUSID) VALUES (?, ?)", valid, active);
		Scheduler.runTask("com.adventnet.servicedesk.software.task.LicenseExpiryNotificationTask", null);
		assertEquals("Expired", value("SELECT s.STATUSNAME FROM SoftwareLicenses l JOIN LicenseStatus s ON l.STATUSID = s.STATUSID WHERE l.RESOURCEID = ?", expired));
		assertEquals("Active", value("SELECT s.STATUSNAME FROM SoftwareLicenses l JOIN LicenseStatus s ON l.STATUSID = s.STATUSID WHERE l.RESOURCEID = ?", valid));
	}

	@Test
	void purchaseNotificationMarksTheOverdueOrders() throws Exception {
		long now = System.currentTimeMillis();
		long open = (Long) value("SELECT STATUSID FROM POStatus WHERE STATUSNAME = ?", "Ordered");
		// This order was required two days ago; the next one is required in ten days.
		long overdue = insert("INSERT INTO PurchaseOrder (PONAME, STATUSID, DATEREQUIRED) VALUES (?, ?, ?)", "Laptops", open, now - 2 * DAY);
		long due = insert("INSERT INTO PurchaseOrder (PONAME, STATUSID, DATEREQUIRED) VALUES (?, ?, ?)", "Mice", open, now + 10 * DAY);
		Scheduler.runTask("com.adventnet.servicedesk.purchase.task.PurchaseNotificationTask", null);
		assertEquals(Boolean.TRUE, value("SELECT ISOVERDUENOTIFIED FROM PurchaseOrder WHERE PURCHASEORDERID = ?", overdue));
		// COMMENTS holds the required date in milliseconds, ":::", then a message key; a required
		// date of 1000 would give "1000:::ae.purchase.order.listview.tooltip.overdue".
		assertEquals((now - 2 * DAY) + ":::ae.purchase.order.listview.tooltip.overdue", value("SELECT COMMENTS FROM PurchaseOrder WHERE PURCHASEORDERID = ?", overdue));
		// The order not yet due keeps ISOVERDUENOTIFIED false.
		assertEquals(Boolean.FALSE, value("SELECT ISOVERDUENOTIFIED FROM PurchaseOrder WHERE PURCHASEORDERID = ?", due));
	}

	@Test
	void swComplianceScheduleStaysBehindTheAssetsLicence() throws Exception {
		// a calculation run clears its reschedule request; without the Assets licence none runs
		GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("RESCHEDULE_COMPLIANCE_CALCULATION", "SOFTWARE", "true");
		Scheduler.runTask("com.adventnet.servicedesk.software.task.SWComplianceSchedule", null);
		assertEquals(1L, ((Number) value("SELECT COUNT(*) FROM GlobalConfig WHERE PARAMETER = ?", "RESCHEDULE_COMPLIANCE_CALCULATION")).longValue());
	}

	@Test
	void webRemoteCleanUpDeletesTheRecordingsOlderThanTheSetting() throws Exception {
		File home = Files.createTempDirectory("webremote").toFile();
		// Points servicedesk.home at a fresh temp folder, so the recordings live under its
		// webremoterecordedfiles folder.
		System.setProperty("servicedesk.home", home.getPath());
		// With 10 days kept, the folder dated 20 days ago is older than the setting and the one
		// dated 2 days ago is not.
		GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("CLEANUP", "WEBREMOTE", "10");
		// Recording folders are named by their day, such as yyyyMMdd.
		SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");
		File old = new File(home, "webremoterecordedfiles/" + day.format(System.currentTimeMillis() - 20 * DAY));
		File recent = new File(home, "webremoterecordedfiles/" + day.format(System.currentTimeMillis() - 2 * DAY));
		// mkdirs creates each day folder together with the missing webremoterecordedfiles parent.
		assertTrue(old.mkdirs() && recent.mkdirs());
		Files.writeString(new File(old, "session.mp4").toPath(), "recording");
		// FILENAME is stored relative to the recordings folder, as day folder/session.mp4.
		insert("INSERT INTO RDPSessionRecordInfo (FILENAME) VALUES (?)", old.getName() + "/session.mp4");
		Scheduler.runTask("com.adventnet.servicedesk.software.task.WebRemoteCleanUpSchedule", null);
		assertFalse(old.exists());
		assertTrue(recent.exists());
		// The record row of the deleted recording must be removed as well.
		assertEquals(0L, ((Number) value("SELECT COUNT(*) FROM RDPSessionRecordInfo")).longValue());
	}
}
