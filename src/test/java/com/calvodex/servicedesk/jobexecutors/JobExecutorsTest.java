/*
 * Runs job executors end to end through the job scheduler of a started server: a job is queued and
 * its effect is waited for. The mail tests point the outgoing mail server at a local one-shot SMTP
 * listener, then read back the dialogue it recorded. The signal and batched-action tests queue
 * work while MDHThreadLocal holds a help desk and a user. They then poll the database until the
 * job's effect, or a follow-up JobDetails row, appears. The count helper does both the lookups and
 * the data changes. The mail rows and thread-local state these tests set up are shared with the
 * running server.
 */
package com.calvodex.servicedesk.jobexecutors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.server.TestServer;
import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.jobscheduler.JobScheduler;
import com.calvodex.sdpod.v3api.workflow.signal.Signal;
import com.calvodex.sdpod.v3api.workflow.signal.SignalSubscription;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.apache.catalina.startup.Tomcat;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/** The job executors of 004_com as the job scheduler that SDServer.start starts runs them. */
@Tag("server")
class JobExecutorsTest {

	/**
	 * Kept so the server started once stays reachable for the whole class.
	 */
	static Tomcat tomcat;

	@BeforeAll
	static void start() throws Exception {
		tomcat = TestServer.start();
	}

	/**
	 * Binds the values as 1-based parameters, then runs a statement that begins with upper-case
	 * SELECT as a query and returns the first column of its first row. Any other statement is run
	 * as an update and returns its row count. A query with no rows is not handled, and SQL NULL
	 * comes back as 0 from getLong.
	 */
	private static long count(String sql, Object... values) throws Exception {
		try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				ps.setObject(i + 1, values[i]);
			}
			if (!sql.startsWith("SELECT")) {
				return ps.executeUpdate();
			}
			try (ResultSet rs = ps.executeQuery()) {
				rs.next();
				return rs.getLong(1);
			}
		}
	}

	/** Takes one mail over SMTP and gives the commands and text it was sent with. */
	private static CompletableFuture<String> receiveOneMail(ServerSocket server) {
		return CompletableFuture.supplyAsync(() -> {
			StringBuilder received = new StringBuilder();
			// Naming server in the try closes the listening socket too, so each returned future
			// serves exactly one client.
			try (server; Socket socket = server.accept();
					BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
					PrintWriter out = new PrintWriter(socket.getOutputStream(), true)) {
				// The greeting goes first because an SMTP client waits for a 220 before it sends
				// anything.
				out.print("220 localhost\r\n");
				out.flush();
				boolean inData = false;
				// Reads until the client sends QUIT or closes the connection; the QUIT line itself
				// is not recorded.
				for (String line; (line = in.readLine()) != null && !line.startsWith("QUIT"); ) {
					received.append(line).append('\n');
					// The reply uses the state from before this line, so the step after it must
					// come second. For example, "MAIL FROM:..." gets 250 ok and "DATA" gets 354.
					// Body lines then get no reply, and the lone "." ends the data with 250
					// queued.
					String reply = inData ? (line.equals(".") ? "250 queued" : null) : line.startsWith("DATA") ? "354 go on" : "250 ok";
					// Data mode starts after a DATA line and ends after the lone "." line.
					inData = inData ? !line.equals(".") : line.startsWith("DATA");
					if (reply != null) {
						out.print(reply + "\r\n");
						out.flush();
					}
				}
				out.print("221 bye\r\n");
				out.flush();
			} catch (Exception e) {
				// Wrapping makes the future complete exceptionally, so mail.get fails with an
				// ExecutionException instead of hanging.
				throw new IllegalStateException(e);
			}
			return received.toString();
		});
	}

	@Test
	void queuedMailJobIsSentThroughItsExecutorAndThenDeleted() throws Exception {
		assertTrue(JobScheduler.isJobSchedulerRunning());
		// Port 0 lets the system pick a free port. The listener is started before the mail server
		// rows point at it, so it is already waiting when the job connects.
		ServerSocket smtp = new ServerSocket(0);
		CompletableFuture<String> mail = receiveOneMail(smtp);
		// The port number also serves as the PORTID, and MERGE on that key updates an existing row
		// instead of adding a duplicate.
		count("MERGE INTO MailPortDetails (PORTID, EMAILTYPE, PORT) KEY (PORTID) VALUES (?, ?, ?)", smtp.getLocalPort(), "smtp", smtp.getLocalPort());
		count("INSERT INTO OutgoingMailServer (HOSTNAME, PORTID) VALUES (?, ?)", "localhost", smtp.getLocalPort());

		JSONObject reminder = new JSONObject().put("to_address", "ann@example.com").put("subject", "Your survey").put("description", "Please answer");
		// One survey reminder is queued for the mail notification executor, with no object store.
		JobQueue.addOneTimeJobToQueue(new JobInput(new JSONObject().put("ENTITY_NAME", "SURVEY_REMINDER").put("ENTITY_ID", 7)
				.put("SURVEY_REMINDER_OBJ", reminder)), null, JobExecutorEnum.MAIL_NOTIFICATION_JOB);

		// Waits at most 10 seconds for the whole SMTP dialogue; a TimeoutException fails the test.
		String sent = mail.get(10, TimeUnit.SECONDS);
		assertTrue(sent.contains("RCPT TO:<ann@example.com>") && sent.contains("Subject: Your survey"), sent);
		// Polls every 100 ms, 50 times at most (about 5 seconds), until the finished job's
		// JobDetails row is gone.
		for (int i = 0; i < 50 && count("SELECT COUNT(*) FROM JobDetails") > 0; i++) {
			Thread.sleep(100);
		}
		assertEquals(0, count("SELECT COUNT(*) FROM JobDetails"));
	}

	@Test
	void queuedApprovalNotificationIsMailedWithItsLevelThroughItsExecutor() throws Exception {
		ServerSocket smtp = new ServerSocket(0);
		CompletableFuture<String> mail = receiveOneMail(smtp);
		// Removes any mail server row left by another test, so the job can only connect to this
		// test's listener.
		count("DELETE FROM OutgoingMailServer");
		count("MERGE INTO MailPortDetails (PORTID, EMAILTYPE, PORT) KEY (PORTID) VALUES (?, ?, ?)", smtp.getLocalPort(), "smtp", smtp.getLocalPort());
		count("INSERT INTO OutgoingMailServer (HOSTNAME, PORTID) VALUES (?, ?)", "localhost", smtp.getLocalPort());

		JobInputObjectStore store = new JobInputObjectStore();
		// The subject holds the $ApprovalLevelName placeholder, and the assertion below expects it
		// replaced by the approval level's name, Finance.
		store.addObject("data", new JSONObject().put("to", "bob@example.com").put("subject", "Approve at $ApprovalLevelName")
				.put("description", "Please approve").put("approval_level", new JSONObject().put("name", "Finance")));
		store.addObject("module", "change");
		store.addObject("moduleId", 5L);
		store.addObject("helpdeskId", 1L);
		JobQueue.addOneTimeJobToQueue(new JobInput(new JSONObject().put("ENTITY_NAME", "approval").put("ENTITY_ID", 5)), store,
				JobExecutorEnum.APPROVAL_NOTIFICATION_JOB);

		String sent = mail.get(10, TimeUnit.SECONDS);
		assertTrue(sent.contains("RCPT TO:<bob@example.com>") && sent.contains("Subject: Approve at Finance"), sent);
		// Leaves no mail server row behind pointing at this test's closed listener.
		count("DELETE FROM OutgoingMailServer");
	}

	@Test
	void queuedWorkflowSignalUpdatesItsSubscriberThroughItsExecutor() throws Exception {
		// Urgency 901 is both the signal's producer and its subscriber; the subscriber's update
		// should set its description.
		count("INSERT INTO UrgencyDefinition (URGENCYID, NAME) VALUES (?, ?)", 901, "Low");
		SignalSubscription subscription = Signal.newSubscription().setSignalSubscriptionID(1L).setCreatedOn(System.currentTimeMillis())
				.setProducer("urgency", 901L, 1L).setModuleSubscriber("urgency", 901L, 1L, new JSONObject().put("description", "raised by a signal"));
		JSONObject capsule = Signal.newSignal().setSignalSource("urgency", 901L).setSignalSubscription(subscription).toJSONObject();
		// queued from a thread that holds a help desk and a user, as a request's does, with no help desk in its input: the job runs in
		// that help desk, and the update in the subscriber's (SignalProcessor.executeModuleSignal)
		MDHThreadLocal.setThreadLocal(1L, count("SELECT USER_ID FROM AaaLogin WHERE NAME = ?", "administrator"));
		try {
			JobQueue.addOneTimeJobToQueue(new JobInput(new JSONObject().put("job_type", "SIGNAL").put("signal_capsule", capsule)), new JobInputObjectStore(), JobExecutorEnum.WORKFLOW_JOB);
		} finally {
			// Cleared in finally so the test thread keeps no help desk or user, even if queueing
			// throws.
			MDHThreadLocal.remove();
		}

		String sql = "SELECT COUNT(*) FROM UrgencyDefinition WHERE URGENCYID = ? AND DESCRIPTION = ?";
		// Polls every 100 ms, 50 times at most, until urgency 901 carries the description the
		// signal sets.
		for (int i = 0; i < 50 && count(sql, 901, "raised by a signal") == 0; i++) {
			Thread.sleep(100);
		}
		assertEquals(1, count(sql, 901, "raised by a signal"));
	}

	@Test
	void aJobRunsInTheHelpDeskAndAsTheUserThatQueuedIt() throws Exception {
		// The system user's id, which the follow-up job's JobDetails row is expected to carry.
		long system = count("SELECT USER_ID FROM AaaLogin WHERE NAME = ?", "system");
		// a rule's batched actions (here without their details, so each is dropped), with no help desk in the input: each run takes
		// the first action off and queues the rest as a job of its own (WorkFlowRuleUtil.executeSequentialActionsBatch), whose
		// JobDetails row names the help desk and user that run was in
		JSONObject action = new JSONObject().put("ACTION_TYPE", "FIELD_UPDATE");
		JSONObject input = new JSONObject().put("job_type", "BATCHED_ACTION").put("EXECUTOR_MODULE", "urgency").put("workflow_type", "BUSINESS_RULES")
				.put("OPERATION_TYPE", "ADD").put("ENTITY_ID", 901).put("JOB_SCHEDULER_DATA", new JSONObject().put("urgency", new JSONObject().put("name", "Batched")).toString())
				.put("actions", new JSONArray().put(action).put(action).put(action).put(action)).put("appliedWorkFlowOperationList", new JSONArray());
		// Help desk 2 and the system user are what the follow-up job must be recorded with.
		MDHThreadLocal.setThreadLocal(2L, system);
		try {
			JobQueue.addOneTimeJobToQueue(new JobInput(input), new JobInputObjectStore(), JobExecutorEnum.WORKFLOW_JOB);
		} finally {
			MDHThreadLocal.remove();
		}
		// Taken right after queueing, so a follow-up job has a larger JOBID; on an empty table MAX
		// is NULL and comes back as 0.
		long queued = count("SELECT MAX(JOBID) FROM JobDetails");
		String next = "SELECT COUNT(*) FROM JobDetails WHERE JOBID > ? AND HELPDESKID = ? AND USERID = ?";
		long seen = 0;
		// Polls every 20 ms, 500 times at most (about 10 seconds). The assignment keeps the last
		// count, which the assertion checks.
		for (int i = 0; i < 500 && (seen = count(next, queued, 2L, system)) == 0; i++) {
			Thread.sleep(20);
		}
		assertTrue(seen > 0, "no job ran in help desk 2 as the system user");
	}
}
