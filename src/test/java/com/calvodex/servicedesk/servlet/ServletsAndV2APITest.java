/*
 * Runs the server in-process on Tomcat over an in-memory H2 database in PostgreSQL mode, then
 * drives its servlets, Struts actions and v2 API over HTTP as the administrator. Each request goes
 * through send with fixed Basic credentials, and its effects are checked directly in the tables
 * with query and update, each on its own connection from RelationalAPI. All tests share one server
 * and one database, so rows they add stay for later tests and inserts guard against duplicates.
 * Some tests run task-engine tasks directly with Scheduler.runTask, one starts a second JVM, and
 * several set the servicedesk.home and server.dir system properties.
 */
package com.calvodex.servicedesk.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceImpl;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.SDServer;
import com.adventnet.servicedesk.server.TestDatabase;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.taskengine.Scheduler;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Base64;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.catalina.startup.Tomcat;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** 008_com's servlets, Struts actions and v2 API executors over HTTP on SDServer.start, signed in as the seeded administrator. */
@Tag("own-database")
class ServletsAndV2APITest {

	/**
	 * Started once in start and stopped in stop; every test talks to this same server.
	 */
	static Tomcat tomcat;
	/**
	 * Ends in "/", so the paths given to send carry no leading slash.
	 */
	static String base;

	@BeforeAll
	static void start() throws Exception {
		// Set before SDServer.start so the server opens this database; DB_CLOSE_DELAY=-1 keeps the
		// in-memory data alive after its last connection closes.
		TestDatabase.use("jdbc:h2:mem:servletsv2;MODE=PostgreSQL;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;DB_CLOSE_DELAY=-1");
		// Port 0 lets the connector pick a free port, which the next line reads back.
		tomcat = SDServer.start(0);
		base = "http://localhost:" + tomcat.getConnector().getLocalPort() + "/";
	}

	@AfterAll
	static void stop() throws Exception {
		// Stopped first, then destroyed, which releases the connector's port and resources.
		tomcat.stop();
		tomcat.destroy();
	}

	/**
	 * A form is sent as the url-encoded body with its content type; with a null form no body is
	 * sent. The response comes back whatever its status, since HttpClient does not throw on 4xx or
	 * 5xx, so callers assert the status themselves.
	 */
	static HttpResponse<String> send(String method, String path, String form) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path))
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("administrator:administrator".getBytes(StandardCharsets.UTF_8)));
		if (form != null) {
			request.header("Content-Type", "application/x-www-form-urlencoded");
		}
		// The method is given as a string so the same helper serves GET, POST, PUT and DELETE.
		request.method(method, form == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(form));
		return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * Binds the values to the placeholders in order, starting at 1, and returns the first column
	 * of the first row as text. With no row it returns null; a COUNT(*) with no match gives "0",
	 * not null.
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
	void approvalNotificationsAreSavedFromTheForm() throws Exception {
		// Only two flags are in the form; BackupApproverAction, which is absent, is expected to be
		// stored as disabled.
		HttpResponse<String> saved = send("POST", "ApprovalNotification.do", "isUpdate=true&onBackupApproverConfig=true&onApproveIfAlreadyApproved=true");
		assertEquals(200, saved.statusCode(), saved.body());
		// toUpperCase makes the check independent of how the boolean column's text is cased.
		assertEquals("TRUE", query("SELECT ISENABLED FROM NotificationContent WHERE MODULE = ? AND NOTIFICATIONTYPE = ?", "Approval", "BackupApproverConfig").toUpperCase());
		assertEquals("FALSE", query("SELECT ISENABLED FROM NotificationContent WHERE MODULE = ? AND NOTIFICATIONTYPE = ?", "Approval", "BackupApproverAction").toUpperCase());
		// Only the first SystemLog row of this component is read, so the message must name both
		// settings.
		String log = query("SELECT MESSAGE FROM SystemLog WHERE COMPONENT = ?", "Approval Notification");
		assertTrue(log.contains("ApproveIfAlreadyApproved=true") && log.contains("ApprovalSendToBackupApprover=false"), log);
	}

	/**
	 * Same binding as query; the row count from executeUpdate is discarded.
	 */
	static void update(String sql, Object... values) throws Exception {
		try (Connection c = RelationalAPI.getInstance().newConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				ps.setObject(i + 1, values[i]);
			}
			ps.executeUpdate();
		}
	}

	@Test
	void v2PathsThatNoModuleServesAreNotFound() throws Exception {
		HttpResponse<String> answer = send("GET", "sdpapi/v2/no_such_modules", null);
		assertEquals(404, answer.statusCode());
		assertEquals("error", new JSONObject(answer.body()).getJSONArray("response_status").getJSONObject(0).getString("status"));
	}

	@Test
	void lockedAccountsAreListedAndUnlockedThroughTheV2API() throws Exception {
		// Before bad-login handling is switched on, listing is refused with 400 and status code
		// 7503.
		HttpResponse<String> notConfigured = send("GET", "sdpapi/v2/locked_accounts", null);
		assertEquals(400, notConfigured.statusCode(), notConfigured.body());
		assertEquals("7503", new JSONObject(notConfigured.body()).getJSONArray("response_status").getJSONObject(0).getString("status_code"));

		// The v2 API takes its input as a form field input_data holding URL-encoded JSON.
		HttpResponse<String> configured = send("PUT", "sdpapi/v2/security_settings", "input_data=" + URLEncoder.encode(new JSONObject()
				.put("security_settings", new JSONObject().put("is_bad_login_configured", true)).toString(), StandardCharsets.UTF_8));
		assertEquals(200, configured.statusCode(), configured.body());
		// the sign-in host's: the bad logins and locks it writes on failed sign-ins
		String account = query("SELECT a.ACCOUNT_ID FROM AaaAccount a, AaaLogin l WHERE a.LOGIN_ID = l.LOGIN_ID AND l.NAME = ?", "administrator");
		update("INSERT INTO AaaAccBadLoginStatus (ACCOUNT_ID, HOST, UPDATEDTIME) VALUES (?, ?, ?)", Long.valueOf(account), "10.0.0.9", System.currentTimeMillis());
		update("INSERT INTO AaaAccBadLoginStatus (ACCOUNT_ID, HOST, UPDATEDTIME) VALUES (?, ?, ?)", Long.valueOf(account), "10.0.0.7", System.currentTimeMillis() - 3600_000L);
		update("INSERT INTO LockedAccountDetails (ACCOUNT_ID, IPADDRESS) VALUES (?, ?), (?, ?)", Long.valueOf(account), "10.0.0.9", Long.valueOf(account), "10.0.0.7");
		HttpResponse<String> listed = send("GET", "sdpapi/v2/locked_accounts", null);
		assertEquals(200, listed.statusCode(), listed.body());
		JSONArray locked = new JSONObject(listed.body()).getJSONArray("locked_accounts");
		assertEquals(1, locked.length(), listed.body());
		assertEquals("10.0.0.9", locked.getJSONObject(0).getString("locked_ipaddress"));

		String input = URLEncoder.encode(new JSONObject().put("unlocked_accounts", new JSONObject().put("id", locked.getJSONObject(0).getLong("id"))).toString(), StandardCharsets.UTF_8);
		// The unlock input travels in the query string, since send gives requests without a form
		// no body.
		HttpResponse<String> unlocked = send("DELETE", "sdpapi/v2/unlocked_accounts?input_data=" + input, null);
		assertEquals(200, unlocked.statusCode(), unlocked.body());
		// null here means the bad-login row of the unlocked host is gone.
		assertEquals(null, query("SELECT HOST FROM AaaAccBadLoginStatus WHERE HOST = ?", "10.0.0.9"));
		assertEquals("0", query("SELECT COUNT(*) FROM LockedAccountDetails WHERE IPADDRESS = ?", "10.0.0.9"));
	}

	@Test
	void theServerStatusIsRunningOnceTheStartsServicesAre() throws Exception {
		HttpResponse<String> status = send("GET", "servlets/SDServerStatusServlet", null);
		assertEquals(200, status.statusCode());
		assertEquals("ServiceDeskServerRunning", status.body());
	}

	@Test
	void aCustomScheduleRunsItsScriptOnTheTaskEngineAndShowsItsResult() throws Exception {
		// System.nanoTime gives each run a fresh home folder, so scripts from earlier runs are not
		// found; servicedesk.home is left set after the test.
		File home = new File("target/customschedule-home-" + System.nanoTime()).getAbsoluteFile();
		System.setProperty("servicedesk.home", home.getPath());
		File scripts = new File(home, "integration/custom_scripts");
		scripts.mkdirs();
		// The script prints "scheduled", which later comes back as the stored result after
		// trimming.
		Files.writeString(new File(scripts, "greet.txt").toPath(), "echo scheduled");
		// start_time is 180 000 ms (three minutes) ahead, and the run checked below is the one the
		// test starts itself.
		JSONObject schedule = new JSONObject().put("name", "Greeting").put("is_enabled", true).put("is_periodic", false)
				.put("start_time", System.currentTimeMillis() + 180_000L).put("executor_type", "script").put("executor", "greet.txt");
		// The schedule is copied through its JSON text, so setting executor to null here leaves
		// schedule itself unchanged for the next request.
		HttpResponse<String> noExecutor = send("POST", "sdpapi/v2/custom_schedules", "input_data=" + URLEncoder.encode(new JSONObject()
				.put("custom_schedules", new JSONObject(schedule.toString()).put("executor", JSONObject.NULL)).toString(), StandardCharsets.UTF_8));
		// Without an executor the request answers status code 4012.
		assertEquals("4012", new JSONObject(noExecutor.body()).getJSONArray("response_status").getJSONObject(0).getString("status_code"), noExecutor.body());
		HttpResponse<String> added = send("POST", "sdpapi/v2/custom_schedules",
				"input_data=" + URLEncoder.encode(new JSONObject().put("custom_schedules", schedule).toString(), StandardCharsets.UTF_8));
		assertEquals(200, added.statusCode(), added.body());
		long id = new JSONObject(added.body()).getJSONObject("custom_schedules").getLong("id");
		// Exactly one Task_Input row ties this schedule id to the CustomScheduleTemplate task.
		assertEquals("1", query("SELECT COUNT(*) FROM Task_Input t, TaskEngine_Task e WHERE t.TASK_ID = e.TASK_ID AND e.TASK_NAME = ? AND t.SCHEDULE_ID = ?", "CustomScheduleTemplate", id));

		String instance = query("SELECT INSTANCE_ID FROM Task_Input WHERE SCHEDULE_ID = ?", id);
		// The result is read straight after this call, so the run is taken to have finished when
		// runTask returns.
		Scheduler.runTask("com.calvodex.servicedesk.service.CustomSchedule", Scheduler.runInput(Long.valueOf(instance)));
		assertEquals("scheduled", query("SELECT RESULT FROM Custom_Schedule WHERE SCHEDULE_ID = ?", id).trim());
		JSONObject shown = new JSONObject(send("GET", "sdpapi/v2/custom_schedules/" + id, null).body()).getJSONObject("custom_schedules");
		assertEquals("Greeting", shown.getString("name"), shown.toString());
		assertEquals("greet.txt", shown.getString("executor"), shown.toString());

		// The same name is posted again, and a second schedule with it is refused with 400.
		schedule.put("name", "Greeting");
		HttpResponse<String> again = send("POST", "sdpapi/v2/custom_schedules",
				"input_data=" + URLEncoder.encode(new JSONObject().put("custom_schedules", schedule).toString(), StandardCharsets.UTF_8));
		assertEquals(400, again.statusCode(), again.body());
		assertEquals(200, send("DELETE", "sdpapi/v2/custom_schedules/" + id, null).statusCode());
		// Deleting the schedule also removes its Task_Input row.
		assertEquals("0", query("SELECT COUNT(*) FROM Task_Input WHERE SCHEDULE_ID = ?", id));
	}

	@Test
	void securitySettingsAreSavedAndTheAntivirusServerIsAskedForItsService() throws Exception {
		// A setting name the API does not know is refused with status code 7505.
		HttpResponse<String> unknown = send("PUT", "sdpapi/v2/security_settings", "input_data=" + URLEncoder.encode(new JSONObject()
				.put("security_settings", new JSONObject().put("no_such_setting", true)).toString(), StandardCharsets.UTF_8));
		assertEquals("7505", new JSONObject(unknown.body()).getJSONArray("response_status").getJSONObject(0).getString("status_code"), unknown.body());
		// A socket on a free port stands in for the antivirus server; try-with-resources closes it
		// after the check.
		try (ServerSocket icap = new ServerSocket(0)) {
			HttpResponse<String> saved = send("PUT", "sdpapi/v2/security_settings", "input_data=" + URLEncoder.encode(new JSONObject().put("security_settings",
					new JSONObject().put("enable_av", true).put("av_host", "127.0.0.1").put("av_port", icap.getLocalPort()).put("av_service", "avscan")).toString(), StandardCharsets.UTF_8));
			assertEquals(200, saved.statusCode(), saved.body());
			assertEquals("avscan", new JSONObject(send("GET", "sdpapi/v2/security_settings", null).body()).getJSONObject("security_settings").getString("av_service"));

			// The accept runs on another thread because send below blocks until the server has
			// finished talking to this socket.
			CompletableFuture<String> asked = CompletableFuture.supplyAsync(() -> {
				try (Socket socket = icap.accept()) {
					// Only the request line is read; the reply is a bare ICAP 200 with no headers,
					// ending the exchange.
					String line = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII)).readLine();
					socket.getOutputStream().write("ICAP/1.0 200 OK\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
					return line;
				} catch (Exception e) {
					// An exception is returned as text so that a failure shows up in the assertion
					// message.
					return e.toString();
				}
			});
			HttpResponse<String> tested = send("GET", "sdpapi/v2/security_settings?checkICAPConnection=true", null);
			assertEquals(200, tested.statusCode(), tested.body());
			// The request line is an ICAP OPTIONS for the configured host, port and service name.
			assertEquals("OPTIONS icap://127.0.0.1:" + icap.getLocalPort() + "/avscan ICAP/1.0", asked.get());
		}
	}

	@Test
	void replicatedFilesAreReportedToTheFailoverAgentWhileTheFailoverServiceRuns() throws Exception {
		File home = new File("target/fosmonitor-home-" + System.nanoTime()).getAbsoluteFile();
		// The watched folder lies under ServiceDesk/bin in the home, and the journal reports its
		// files relative to the ServiceDesk folder.
		File watched = new File(home, "ServiceDesk/bin/custom");
		watched.mkdirs();
		Files.writeString(new File(watched, "logo.png").toPath(), "png");
		new File(home, "conf").mkdirs();
		new File(home, "bin").mkdirs();
		// The folders are named as under the install's bin folder (the task's working folder), here by their full path.
		Files.writeString(new File(home, "conf/fos-agent.conf").toPath(), "filesMonitored=\nfoldersMonitored=/opt/ServiceDesk/bin/" + watched.getPath().replace('\\', '/') + "\n");
		File journal = new File(home, "fos/replication-events.log");
		// The earlier server.dir is kept to be put back in finally; servicedesk.home is not
		// restored.
		String serverDir = System.getProperty("server.dir");
		System.setProperty("servicedesk.home", home.getPath());
		System.setProperty("server.dir", new File(home, "bin").getPath());
		try {
			// Without fos/SDPFosStart.txt the task writes no journal.
			Scheduler.runTask("com.calvodex.servicedesk.fos.MonitorReplFilesSchedule", null);
			assertTrue(!journal.exists(), "not started through the failover service");
			new File(home, "fos").mkdirs();
			// The empty marker file is enough for the second run to go ahead and report the file.
			Files.writeString(new File(home, "fos/SDPFosStart.txt").toPath(), "");
			Scheduler.runTask("com.calvodex.servicedesk.fos.MonitorReplFilesSchedule", null);
			assertEquals("CREATE 4 bin/custom/logo.png", Files.readString(journal.toPath()).trim());
		} finally {
			// The file the task keeps in the process's working folder is deleted, so the next run
			// starts without it.
			new File("FileLastModifiedList.properties").delete();
			if (serverDir == null) {
				System.clearProperty("server.dir");
			} else {
				System.setProperty("server.dir", serverDir);
			}
		}
	}

	@Test
	void theShippedFailoverFileListsMonitorNothingAndTheirRunsEndQuietly() throws Exception {
		// The install holds only bin, taken as server.dir below.
		File install = new File("target/fosmonitor-shipped-" + System.nanoTime()).getAbsoluteFile();
		new File(install, "bin").mkdirs();
		// A list that allows adds from whatever thread the task logs on.
		List<LogRecord> records = new CopyOnWriteArrayList<>();
		Handler handler = new Handler() {
			public void publish(LogRecord record) {
				records.add(record);
			}
			public void flush() {
			}
			public void close() {
			}
		};
		// The handler is added to the logger named after the task class, so it sees that logger's
		// records.
		Logger logger = Logger.getLogger("com.calvodex.servicedesk.fos.MonitorReplFilesSchedule");
		String home = System.getProperty("servicedesk.home");
		String serverDir = System.getProperty("server.dir");
		// A clean clone's start: the home is the working folder, whose conf/ holds the shipped fos-agent.conf.
		System.clearProperty("servicedesk.home");
		System.setProperty("server.dir", new File(install, "bin").getPath());
		logger.addHandler(handler);
		try {
			Scheduler.runTask("com.calvodex.servicedesk.fos.MonitorReplFilesSchedule", null);
			new File(install, "fos").mkdirs();
			Files.writeString(new File(install, "fos/SDPFosStart.txt").toPath(), "");
			Scheduler.runTask("com.calvodex.servicedesk.fos.MonitorReplFilesSchedule", null);
			// The first run, without the marker file, is cancelled; the second, with it,
			// completes; only messages starting with "Schedule" are compared.
			assertEquals(List.of("Schedule MonitorReplFiles cancelled, Not started through fos service.", "Schedule MonitorReplFiles completed."),
					records.stream().map(LogRecord::getMessage).filter(m -> m.startsWith("Schedule")).toList());
			// No record above INFO, so neither run logs a warning or an error.
			assertEquals(List.of(), records.stream().filter(r -> r.getLevel().intValue() > Level.INFO.intValue()).map(LogRecord::getMessage).toList());
		} finally {
			logger.removeHandler(handler);
			new File("FileLastModifiedList.properties").delete();
			// servicedesk.home is put back only when it had a value; otherwise it stays cleared.
			if (home != null) {
				System.setProperty("servicedesk.home", home);
			}
			if (serverDir == null) {
				System.clearProperty("server.dir");
			} else {
				System.setProperty("server.dir", serverDir);
			}
		}
	}

	/** A scheduled task that counts its runs. */
	public static class CountedRun implements Task {
		/**
		 * Static, so it counts the runs of every instance the engine makes; it is never reset, so
		 * one run in the whole JVM is expected.
		 */
		static final AtomicInteger RUNS = new AtomicInteger();

		public void executeTask(TaskContext context) {
			RUNS.incrementAndGet();
		}

		public void stopTask() {
		}
	}

	@Test
	void aScheduleWithAnEndIsCountedAndDisabledByItsCompletionHandler() throws Exception {
		// Registers the template whose class the engine loads to run this task.
		update("INSERT INTO TaskEngine_Task (TASK_NAME, CLASS_NAME) VALUES (?, ?)", "CountedRunTemplate", CountedRun.class.getName());
		update("INSERT INTO Schedule (SCHEDULE_NAME) VALUES (?)", "CountedRunSchedule");
		// The schedule id is generated by the database and read back by name.
		long scheduleId = Long.parseLong(query("SELECT SCHEDULE_ID FROM Schedule WHERE SCHEDULE_NAME = ?", "CountedRunSchedule"));
		// The start date is yesterday at TIME_OF_DAY 0, so the schedule is already due when it is
		// scheduled.
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DATE, -1);
		// Calendar.MONTH counts from 0 and is stored as Calendar gives it.
		update("INSERT INTO Calendar (SCHEDULE_ID, YEAR_OF_DECADE, MONTH_OF_YEAR, DATE_OF_MONTH, TIME_OF_DAY) VALUES (?, ?, ?, ?, ?)", scheduleId,
				yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DATE), 0);
		// Daily, ending after 1 occurrence, with none completed yet.
		update("INSERT INTO ScheduleDetails (SCHEDULE_ID, FREQUENCY, AFTEROCCURRENCES, REPETITIONSCOMPLETED) VALUES (?, ?, ?, ?)", scheduleId, "daily", 1, 0);
		// The task input as SchedulerUtil.addScheduleDetails makes it for a schedule that ends after its occurrences.
		Row taskInput = new Row("Task_Input");
		taskInput.set("SCHEDULE_ID", scheduleId);
		taskInput.set("ADMIN_STATUS", 3);
		Row handler = new Row("Default_Task_Input");
		// The handler row takes the task input row's first column value, tying the two rows
		// together.
		handler.set(1, taskInput.get(1));
		handler.set("VARIABLE_NAME", "task.completion.handler");
		handler.set("VARIABLE_VALUE", "com.calvodex.servicedesk.utils.SchedulerCompletionHandler");
		DataObject input = PersistenceImpl.getInstance().constructDataObject();
		input.addRow(taskInput);
		input.addRow(handler);
		// The engine runs the task on its own threads, so the result is polled for below.
		ResourcesUtil.getInstance().getTaskEngine().scheduleTask("CountedRunSchedule", "CountedRunTemplate", input, 5, 1, 0);

		// Polls up to 100 times, 100 ms apart (about 10 s), until ADMIN_STATUS reads "4"; the
		// assertion after the loop reports if it never does.
		for (int i = 0; i < 100 && !"4".equals(query("SELECT ADMIN_STATUS FROM Task_Input WHERE SCHEDULE_ID = ?", scheduleId)); i++) {
			Thread.sleep(100);
		}
		assertEquals("4", query("SELECT ADMIN_STATUS FROM Task_Input WHERE SCHEDULE_ID = ?", scheduleId));
		// The completed repetitions went from 0 to 1, matching the single occurrence.
		assertEquals("1", query("SELECT REPETITIONSCOMPLETED FROM ScheduleDetails WHERE SCHEDULE_ID = ?", scheduleId));
		assertEquals(1, CountedRun.RUNS.get());
	}

	@Test
	@Timeout(value = 10, unit = TimeUnit.MINUTES)
	void aDocumentIsSpellCheckedAgainstTheInstallsDictionary() throws Exception {
		// The action reads ../dict/en_US.zip from the server's working folder: the server runs in a folder of its own.
		File home = new File("target/spellcheck-home-" + System.nanoTime()).getAbsoluteFile();
		// Files.walk lists a folder before its contents, so each folder is created before its
		// files are copied.
		Path webapp = new File("src/main/webapp").toPath();
		try (Stream<Path> files = Files.walk(webapp)) {
			for (Path file : (Iterable<Path>) files::iterator) {
				// The webapp is copied below home/bin, the child server's working folder, so its
				// relative src/main/webapp path resolves there.
				Path copy = new File(home, "bin/src/main/webapp").toPath().resolve(webapp.relativize(file).toString());
				if (Files.isDirectory(file)) {
					Files.createDirectories(copy);
				} else {
					Files.copy(file, copy);
				}
			}
		}
		new File(home, "dict").mkdirs();
		// A minimal dictionary: the affix file adds a suffix rule S that appends "s", and the word
		// list holds 3 words, of which cat takes S, so "cats" is accepted as cat plus s.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(home, "dict/en_US.zip")))) {
			zip.putNextEntry(new ZipEntry("en_US.aff"));
			zip.write("SET UTF-8\nSFX S Y 1\nSFX S 0 s .\n".getBytes(StandardCharsets.UTF_8));
			zip.putNextEntry(new ZipEntry("en_US.dic"));
			zip.write("3\nthe\ncat/S\nsat\n".getBytes(StandardCharsets.UTF_8));
		}
		int port;
		// The socket is closed right away so the child server can bind the free port it found.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		// The child runs with this JVM's java and class path, a database of its own and this home,
		// logging all output to server.log.
		Process server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", System.getProperty("java.class.path"),
				"-Dservicedesk.db.url=jdbc:h2:mem:spellcheck;MODE=PostgreSQL;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;DB_CLOSE_DELAY=-1",
				"-Dservicedesk.home=" + home, "-Dsdp.port=" + port, "com.adventnet.servicedesk.server.SDServer")
				.directory(new File(home, "bin")).redirectErrorStream(true).redirectOutput(new File(home, "server.log")).start();
		try {
			// the server serves once Tomcat's connector has started, after the database and the definitions are loaded
			while (server.isAlive() && !Files.readString(new File(home, "server.log").toPath()).contains("Starting ProtocolHandler")) {
				Thread.sleep(200);
			}
			assertTrue(server.isAlive(), Files.readString(new File(home, "server.log").toPath()));
			String form = "SPELL_CHECK_DOCUMENT_CONTENT=" + URLEncoder.encode("<p>The cats sat on teh mat</p>", StandardCharsets.UTF_8);
			HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/DocumentSpellCheckService.do"))
					.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("administrator:administrator".getBytes(StandardCharsets.UTF_8)))
					.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form)).build();
			HttpResponse<String> checked = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
			assertEquals(200, checked.statusCode(), checked.body());
			// The language comes first, then each word taken as misspelt with its suggestions: teh
			// gives the, mat gives cat and sat.
			assertTrue(checked.body().contains("[[\"ZOHO_DICTIONARY_LANGUAGE\",[\"en-US\"]],[\"teh\",[\"the\"]],[\"mat\",[\"cat\",\"sat\"]]]"), checked.body());
		} finally {
			server.destroy();
			// Waiting after destroy makes sure the child has exited before the test ends.
			server.waitFor();
		}
	}

	@Test
	void aPurchaseOrderIsShownToThoseWhoMayViewPurchaseOrders() throws Exception {
		// Inserted only when missing, since the database is shared across tests.
		update("INSERT INTO POStatus (STATUSNAME) SELECT ? WHERE NOT EXISTS (SELECT 1 FROM POStatus WHERE STATUSNAME = ?)", "Open", "Open");
		// The order takes its STATUSID from the Open status row.
		update("INSERT INTO PurchaseOrder (PONAME, POCUSTOMID, STATUSID) SELECT ?, ?, STATUSID FROM POStatus WHERE STATUSNAME = ?", "Laptops", "PO-7", "Open");
		String id = query("SELECT PURCHASEORDERID FROM PurchaseOrder WHERE PONAME = ?", "Laptops");
		String path = "sdpapi/v2/purchaseorders/" + id + "?input_data=" + URLEncoder.encode("{\"list_info\":{}}", StandardCharsets.UTF_8);
		// Removing every grant of ViewPurchaseOrder makes the first request below be refused.
		update("DELETE FROM AaaAuthorizedRole WHERE ROLE_ID IN (SELECT ROLE_ID FROM AaaRole WHERE NAME = ?)", "ViewPurchaseOrder");
		JSONObject refused = new JSONObject(send("GET", path, null).body());
		assertEquals("error", refused.getJSONArray("response_status").getJSONObject(0).getString("status"), refused.toString());

		// H2's MERGE with KEY (NAME) creates the role only if no role has that name.
		update("MERGE INTO AaaRole (NAME) KEY (NAME) VALUES (?)", "ViewPurchaseOrder");
		// The grant is added only when the administrator does not hold it already.
		update("INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) SELECT a.ACCOUNT_ID, r.ROLE_ID FROM AaaAccount a, AaaLogin l, AaaRole r WHERE a.LOGIN_ID = l.LOGIN_ID AND l.NAME = ? AND r.NAME = ? AND NOT EXISTS (SELECT 1 FROM AaaAuthorizedRole x WHERE x.ACCOUNT_ID = a.ACCOUNT_ID AND x.ROLE_ID = r.ROLE_ID)", "administrator", "ViewPurchaseOrder");
		HttpResponse<String> shown = send("GET", path, null);
		assertEquals(200, shown.statusCode(), shown.body());
		JSONObject order = new JSONObject(shown.body()).getJSONObject("purchaseorders");
		assertEquals("PO-7", order.getString("po_custom_id"), order.toString());
		assertEquals("Laptops", order.getString("name"), order.toString());
	}
}
