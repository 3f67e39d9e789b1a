/*
 * Runs setup and administration tasks by class name through Scheduler.runTask against a private H2
 * in-memory database, then checks the rows, files and socket traffic they leave. open chooses that
 * database before initialising RelationalAPI. update and query are small JDBC helpers that bind
 * parameters by position, and query keeps only the first column of the first row. Tasks are
 * steered through system properties such as servicedesk.home, which stay set for the rest of the
 * JVM, and through rows seeded just before each run. receiveOneMail acts as a minimal SMTP server
 * for the password reset mail.
 */
package com.adventnet.servicedesk.setup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.server.TestDatabase;
import com.adventnet.servicedesk.setup.util.ADUtil;
import com.adventnet.taskengine.Scheduler;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/** The setup and administration scheduled tasks (task-schedules.conf), run through the task engine's stand-in. */
@Tag("own-database")
class SetupTasksTest {

	@BeforeAll
	static void open() throws Exception {
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive while no connection is open, which
		// matters because every helper opens and closes its own connection; the mode and
		// identifier options set how H2 parses statements and names.
		TestDatabase.use("jdbc:h2:mem:setuptasks;MODE=PostgreSQL;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;DB_CLOSE_DELAY=-1");
		RelationalAPI.init();
	}

	/**
	 * Opens a fresh connection for each call, binds the values to placeholders 1 to n in order,
	 * and closes both connection and statement afterwards.
	 */
	static void update(String sql, Object... values) throws Exception {
		try (Connection c = RelationalAPI.getInstance().newConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				ps.setObject(i + 1, values[i]);
			}
			ps.executeUpdate();
		}
	}

	/**
	 * Answers the first column of the first row as text, or null when no row matches, so a count
	 * comes back as a string such as "0".
	 */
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
		// Points the home at a folder with no failover configuration; the property stays set until
		// a later test replaces it.
		System.setProperty("servicedesk.home", "target/no-fos-home");
		Scheduler.runTask("com.calvodex.servicedesk.setup.task.FosReplicationTask", null);
		// The run must leave a SystemLog row under the failover module and component whose details
		// name fos.conf.
		String details = query("SELECT DETAILS FROM SystemLog WHERE MODULE = ? AND COMPONENT = ?", "Fail Over Service", "FOS Replication");
		assertTrue(details.contains("fos.conf"), details);
	}

	@Test
	void messageIdsAreUnescapedOnceAndTheMigrationEnds() throws Exception {
		// One message id is escaped with HTML entities and the other is already plain, to show
		// that only the escaped one changes and nothing is unescaped twice.
		update("INSERT INTO Notification (NOTIFICATIONID, MESSAGEID) VALUES (?, ?)", 7L, "&lt;m7@desk&gt;");
		update("INSERT INTO Notification (NOTIFICATIONID, MESSAGEID) VALUES (?, ?)", 8L, "<m8@desk>");
		// The migration flag and the NotificationID bounds are removed by the task when it
		// finishes, as the count of zero below checks.
		update("INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES (?, ?, ?)", "MESSAGEID_MIGRATION", "IS_MIGRATION_COMPLETED", "false");
		update("INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES (?, ?, ?)", "NotificationID", "maxValue", "-1");
		update("INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES (?, ?, ?)", "NotificationID", "minValue", "-1");
		// A schedule whose task input starts with admin status 3; after the run it reads 4.
		update("INSERT INTO Schedule (SCHEDULE_NAME) VALUES (?)", "MIDMigrationSchedule");
		update("INSERT INTO Task_Input (SCHEDULE_ID, ADMIN_STATUS) SELECT SCHEDULE_ID, ? FROM Schedule WHERE SCHEDULE_NAME = ?", 3, "MIDMigrationSchedule");

		Scheduler.runTask("com.calvodex.servicedesk.setup.task.UpdateMIDTask", null);

		assertEquals("<m7@desk>", query("SELECT MESSAGEID FROM Notification WHERE NOTIFICATIONID = ?", 7L));
		assertEquals("<m8@desk>", query("SELECT MESSAGEID FROM Notification WHERE NOTIFICATIONID = ?", 8L));
		assertEquals("0", query("SELECT COUNT(*) FROM GlobalConfig WHERE CATEGORY IN (?, ?)", "MESSAGEID_MIGRATION", "NotificationID"));
		assertEquals("4", query("SELECT ADMIN_STATUS FROM Task_Input"));
	}

	/**
	 * Creates dir if needed, writes a file holding its own name, and moves its last-modified time
	 * back by age milliseconds so age-based cleanup can be exercised.
	 */
	static File file(File dir, String name, long age) throws Exception {
		dir.mkdirs();
		File file = new File(dir, name);
		Files.writeString(file.toPath(), name);
		file.setLastModified(System.currentTimeMillis() - age);
		return file;
	}

	@Test
	void oldTemporaryFilesAndUnusedAttachmentsAreCleanedUp() throws Exception {
		File home = Files.createTempDirectory("attachment-home").toFile();
		System.setProperty("servicedesk.home", home.getPath());
		File temporary = new File(home, "bin/Attachments/upload1");
		// 2 × 24 × 3600 × 1000 = 172,800,000 ms, so this file looks two days old, while the next
		// one is brand new.
		File oldTemporary = file(temporary, "old.txt", 2 * 24 * 3600 * 1000L);
		File newTemporary = file(temporary, "new.txt", 0);
		// 9 × 3600 × 1000 = 32,400,000 ms; both attachment rows are dated nine hours back.
		long nineHoursAgo = System.currentTimeMillis() - 9 * 3600 * 1000L;
		// Each attachment sits in a folder named after its id, and ATTACHMENTPATH is relative to
		// fileAttachments, for example 11/draft.png.
		File unused = file(new File(home, "fileAttachments/11"), "draft.png", 0);
		File used = file(new File(home, "fileAttachments/12"), "report.pdf", 0);
		// The two rows differ only in IS_ENTITY_ASSOCIATED, so that flag alone decides which
		// attachment is removed.
		update("INSERT INTO SDeskAttachment (ATTACHMENTID, ATTACHMENTNAME, ATTACHMENTPATH, ATTACHEDON, IS_ENTITY_ASSOCIATED) VALUES (?, ?, ?, ?, ?)", 11L, "draft.png", "11/draft.png", nineHoursAgo, false);
		update("INSERT INTO SDeskAttachment (ATTACHMENTID, ATTACHMENTNAME, ATTACHMENTPATH, ATTACHEDON, IS_ENTITY_ASSOCIATED) VALUES (?, ?, ?, ?, ?)", 12L, "report.pdf", "12/report.pdf", nineHoursAgo, true);

		Scheduler.runTask("com.calvodex.servicedesk.setup.task.AttachmentCleanupScheduleTask", null);

		assertFalse(oldTemporary.exists());
		assertTrue(newTemporary.exists());
		// The unused attachment loses both its file and its id folder.
		assertFalse(unused.exists() || unused.getParentFile().exists());
		assertTrue(used.exists());
		// LISTAGG joins the surviving ids, so "12" means row 11 was deleted and row 12 kept.
		assertEquals("12", query("SELECT LISTAGG(ATTACHMENTID, ',') FROM SDeskAttachment WHERE ATTACHMENTID IN (?, ?)", 11L, 12L));
	}

	/** The SMTP commands of one mail that the server takes. */
	static CompletableFuture<String> receiveOneMail(ServerSocket server) {
		// Runs on the common pool so the test thread can start the task meanwhile; the future
		// completes with every line the client sent before QUIT.
		return CompletableFuture.supplyAsync(() -> {
			StringBuilder received = new StringBuilder();
			// The server socket is listed as a resource too, so it closes after this one
			// connection and no second mail is accepted.
			try (server; Socket socket = server.accept();
					BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
					PrintWriter out = new PrintWriter(socket.getOutputStream(), true)) {
				// SMTP has the server speak first with a 220 greeting before the client sends
				// anything.
				out.print("220 localhost\r\n");
				out.flush();
				boolean inData = false;
				// Reading stops at QUIT or when the client closes the connection; the QUIT line
				// itself is not recorded.
				for (String line; (line = in.readLine()) != null && !line.startsWith("QUIT"); ) {
					received.append(line).append('\n');
					// Outside the message every command gets 250 except DATA, which gets 354;
					// inside it only the lone dot that ends the message is answered. For example,
					// MAIL FROM gets 250 ok, DATA gets 354 go on, body lines get nothing, and .
					// gets 250 queued.
					String reply = inData ? (line.equals(".") ? "250 queued" : null) : line.startsWith("DATA") ? "354 go on" : "250 ok";
					// Enters message mode on DATA and leaves it on the terminating dot.
					inData = inData ? !line.equals(".") : line.startsWith("DATA");
					if (reply != null) {
						out.print(reply + "\r\n");
						out.flush();
					}
				}
				out.print("221 bye\r\n");
				out.flush();
			} catch (Exception e) {
				// A failure is appended to the transcript instead of thrown, so the test's
				// contains check fails with the error in view rather than get throwing.
				received.append(e);
			}
			return received.toString();
		});
	}

	@Test
	void requesterLoginMailCarriesTheResetLinkAndIsRecorded() throws Exception {
		// Port 0 lets the system pick a free port, which then serves both as the PORTID key and as
		// the port number.
		ServerSocket smtp = new ServerSocket(0);
		CompletableFuture<String> mail = receiveOneMail(smtp);
		// MERGE with KEY (PORTID) updates an existing row with that id instead of failing on a
		// duplicate.
		update("MERGE INTO MailPortDetails (PORTID, EMAILTYPE, PORT) KEY (PORTID) VALUES (?, ?, ?)", smtp.getLocalPort(), "smtp", smtp.getLocalPort());
		update("INSERT INTO OutgoingMailServer (HOSTNAME, PORTID) VALUES (?, ?)", "localhost", smtp.getLocalPort());
		// These values reappear in the mail: the address as the RCPT TO, the nested first name in
		// the greeting, the domain and login as domain\login, and the uuid in the reset link.
		JSONObject data = new JSONObject().put("userId", 41L).put("username", "jdoe").put("email", "jdoe@example.com").put("domain", "CORP")
				.put("uuid", "u41").put("userJson", new JSONObject().put("first_name", "Jane"));

		Scheduler.runTask("com.calvodex.servicedesk.setup.task.PasswordResetNotificationTask", data);

		// Waits at most ten seconds for the SMTP listener's transcript.
		assertTrue(mail.get(10, TimeUnit.SECONDS).contains("RCPT TO:<jdoe@example.com>"));
		// The sent mail is also stored as a Notification row keyed by the recipient's user id, 41.
		String sent = query("SELECT DESCRIPTION FROM Notification WHERE RECIPIENTID = ?", 41L);
		// In Java source the doubled backslash is a single character, so the text checked is the
		// domain, one backslash and the login name.
		assertTrue(sent.contains("Dear Jane") && sent.contains("CORP\\jdoe") && sent.contains("/ResetPassword.do?uuid=u41' rel=") && sent.contains("24 hours"), sent);
	}

	@Test
	void theScheduledBackupWritesTheDatabaseWithItsPasswordAndRecordsIt() throws Exception {
		File folder = Files.createTempDirectory("backups").toFile();
		// The backup folder and the database switch come from BACKUPSCHEDULE rows; the password
		// sits in PasswordInfo and is referenced by its id, 41, through SCHEDULE_BACKUP_PASSWORD.
		update("INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES (?, ?, ?)", "BACKUPSCHEDULE", "BACKUPDIR", folder.getPath());
		update("INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES (?, ?, ?)", "BACKUPSCHEDULE", "DATABASE", "true");
		update("INSERT INTO PasswordInfo (PASSWORDID, DOMAINPASSWORD) VALUES (?, ?)", 41L, "Backup_1");
		update("INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES (?, ?, ?)", "SCHEDULE_BACKUP_PASSWORD", "-", "41");
		// A marker row that must reappear in the restored copy.
		update("INSERT INTO SDOrganization (NAME) VALUES (?)", "Backed up site");
		Scheduler.runTask("com.adventnet.servicedesk.setup.task.ScheduledBackupTask", null);

		// The BackupSchedule row records the OK status together with the password that was used.
		assertEquals("OK|Backup_1", query("SELECT STATUS || '|' || PASSWORD FROM BackupSchedule"));
		File script = new File(query("SELECT BACKUPFILEPATH FROM BackupSchedule"));
		// Canonical forms are compared, so two spellings of the same temporary path still match.
		assertEquals(folder.getCanonicalFile(), script.getParentFile());
		// the backup restores with its password only
		try (Connection restored = DriverManager.getConnection("jdbc:h2:mem:restored;MODE=PostgreSQL;DATABASE_TO_UPPER=FALSE");
				PreparedStatement run = restored.prepareStatement("RUNSCRIPT FROM ? COMPRESSION DEFLATE CIPHER AES PASSWORD ?")) {
			// The script is replayed into a second, separate in-memory database with H2's
			// RUNSCRIPT, inflated with DEFLATE and decrypted with AES under the stored password.
			run.setString(1, script.getPath());
			run.setString(2, "Backup_1");
			run.execute();
			try (PreparedStatement count = restored.prepareStatement("SELECT COUNT(*) FROM SDOrganization WHERE NAME = ?")) {
				count.setString(1, "Backed up site");
				ResultSet rs = count.executeQuery();
				rs.next();
				// Exactly one marker row shows the organization data made it into the backup.
				assertEquals(1, rs.getInt(1));
			}
		}
	}

	@Test
	void expiredRememberedLoginsAndEndedLocksAreForgotten() throws Exception {
		// One remembered login expired a second ago and the other expires in an hour; only the
		// second may remain.
		update("INSERT INTO RememberMeDetails (USERID, EXPIRY_TIME) VALUES (?, ?)", 1L, System.currentTimeMillis() - 1000);
		update("INSERT INTO RememberMeDetails (USERID, EXPIRY_TIME) VALUES (?, ?)", 2L, System.currentTimeMillis() + 3600000);
		// Any existing account will do; MIN picks the lowest id.
		String account = query("SELECT MIN(ACCOUNT_ID) FROM AaaAccount");
		// An UPDATEDTIME of 0 dates the first host's bad-login record at the epoch, while the
		// second host's record is current.
		update("INSERT INTO AaaAccBadLoginStatus (ACCOUNT_ID, HOST, NUMOFATTEMPTS, UPDATEDTIME) VALUES (?, ?, ?, ?)", account, "10.0.0.1", 5, 0L);
		update("INSERT INTO AaaAccBadLoginStatus (ACCOUNT_ID, HOST, NUMOFATTEMPTS, UPDATEDTIME) VALUES (?, ?, ?, ?)", account, "10.0.0.2", 5, System.currentTimeMillis());
		// Each host also has a lock; the assertion expects only the lock of the host with the
		// current bad-login record to remain.
		update("INSERT INTO LockedAccountDetails (ACCOUNT_ID, IPADDRESS) VALUES (?, ?)", account, "10.0.0.1");
		update("INSERT INTO LockedAccountDetails (ACCOUNT_ID, IPADDRESS) VALUES (?, ?)", account, "10.0.0.2");

		Scheduler.runTask("com.adventnet.servicedesk.login.task.RememberMeExpiryNotificationTask", null);

		assertEquals("2", query("SELECT LISTAGG(USERID, ',') FROM RememberMeDetails"));
		assertEquals("10.0.0.2", query("SELECT LISTAGG(IPADDRESS, ',') FROM LockedAccountDetails"));
	}

	@Test
	void theFullDirectorySyncReadsTheUnitsOfTheImportedDomains() throws Exception {
		File dir = Files.createTempDirectory("directory").toFile();
		// The export file is placed in the folder named by this property and is named after the
		// domain.
		System.setProperty("servicedesk.directory.dir", dir.getPath());
		// Two entries, the domain root and one organizational unit below it, separated by the
		// blank line LDIF uses between entries.
		Files.writeString(new File(dir, "corp.example.ldif").toPath(), "dn: DC=corp,DC=example\nobjectClass: domain\n\n"
				+ "dn: OU=Sales,DC=corp,DC=example\nobjectClass: organizationalUnit\nou: Sales\n");
		update("INSERT INTO DomainInfo (DOMAINNAME) VALUES (?)", "corp.example");
		// The domain root is stored as an already imported unit of that domain.
		update("INSERT INTO ADOrganizationalUnits (OUNAME, DOMAINID, DISTINGUISHED_NAME, OBJECT_GUID, ISUSERSIMPORTED) SELECT ?, DOMAINID, ?, ?, TRUE FROM DomainInfo WHERE DOMAINNAME = ?",
				"corp.example", "DC=corp,DC=example", "-", "corp.example");

		Scheduler.runTask("com.calvodex.servicedesk.setup.task.ADFullUserSyncTask", null);

		// The unit found in the export is stored with its distinguished name as ADSPATH.
		assertEquals("OU=Sales,DC=corp,DC=example", query("SELECT ADSPATH FROM ADOrganizationalUnits WHERE OUNAME = ?", "Sales"));
	}

	@Test
	void theDirectorySyncScheduleThatTheSettingsSaveRunsItsTemplatesTask() throws Exception {
		// A dynamic proxy answers getLocale with Locale.US and returns null for every other call.
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{HttpServletRequest.class},
				(proxy, method, args) -> "getLocale".equals(method.getName()) ? Locale.US : null);
		// The start is two days ahead (2 × 86,400,000 ms), written in the MMM dd, yyyy hh:mm a
		// pattern with US month names.
		String start = new SimpleDateFormat("MMM dd, yyyy hh:mm a", Locale.US).format(new Date(System.currentTimeMillis() + 2 * 86400000L));

		// Switching on creates the schedule named last for the template named before it.
		JSONObject answer = ADUtil.getInstance().updateSchedule(true, 7L, start, request, "ADFullUserSyncTemplate", "ADFullUserSyncSchedule");

		assertEquals("Success", answer.getString("status"), answer.toString());
		assertNotNull(Scheduler.getSchedule("ADFullUserSyncSchedule"));
		// The enabled schedule's task input carries a schedule time and points at the full sync
		// task class.
		assertEquals("com.calvodex.servicedesk.setup.task.ADFullUserSyncTask", query("SELECT t.CLASS_NAME FROM Task_Input i JOIN Schedule s ON s.SCHEDULE_ID = i.SCHEDULE_ID"
				+ " JOIN TaskEngine_Task t ON t.TASK_ID = i.TASK_ID WHERE s.SCHEDULE_NAME = ? AND i.SCHEDULE_TIME IS NOT NULL", "ADFullUserSyncSchedule"));
		// switched off, its task input is disabled
		assertEquals("Success", ADUtil.getInstance().updateSchedule(false, null, null, request, "ADFullUserSyncTemplate", "ADFullUserSyncSchedule").getString("status"));
		// Disabling is checked through the template name, not the schedule name.
		assertFalse(AdminUtil.getInstance().isScheduleEnabled("ADFullUserSyncTemplate"));
	}
}
