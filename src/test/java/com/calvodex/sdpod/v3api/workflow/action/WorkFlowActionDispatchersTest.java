package com.calvodex.sdpod.v3api.workflow.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.server.SDServer;
import com.adventnet.servicedesk.server.TestDatabase;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.bean.FlowBuilderBean;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.utils.customfunction.CustomFunctionUtil;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.actionplugin.executor.ActionInterface;
import com.calvodex.servicedesk.actionplugin.executor.ExternalActionExecutorData;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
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
import java.sql.Statement;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import com.sun.net.httpserver.HttpServer;
import com.zoho.framework.utils.crypto.CryptoUtil;
import org.apache.catalina.startup.Tomcat;
import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each action type of the business rules' conf (business_rules_default_conf.json): a rule of the urgency module on
 * create with that action, run by adding an urgency through the entity API (SDServer.start loads the workflows).
 */
class WorkFlowActionDispatchersTest {

	static Tomcat tomcat;

	@BeforeAll
	static void start() throws Exception {
		TestDatabase.use("jdbc:h2:mem:wfactions;MODE=PostgreSQL;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;DB_CLOSE_DELAY=-1");
		tomcat = SDServer.start(0);
		// the urgency is a module of the program (SDModule) as the tests' schema ships it (its events create 1 and edit 2); the impact made one
		// the same way: its row, a default module's, read as the start reads them
		execute("INSERT INTO EntityDefinition (ENTITY_ID, API_NAME, API_PLURAL_NAME, DISPLAY_NAME, IS_DEFAULT) VALUES (?, ?, ?, ?, ?)", 3, "impact", "impacts", "Impact", true);
		SDModuleUtil.initializeSDModule();
		execute("INSERT INTO EntityDefinition (ENTITY_ID, API_NAME) VALUES (?, ?)", 4, "urgency_notification");
	}

	@AfterAll
	static void stop() throws Exception {
		tomcat.stop();
		tomcat.destroy();
	}

	/** Each test's rule goes, with the rules the workflows cached. */
	@AfterEach
	void dropRule() throws Exception {
		execute("DELETE FROM WFRule");
		execute("DELETE FROM WFAction");
		CacheManager.getCacheRepository().removeCachedData(Arrays.asList("WFRule", "WFAction", "WFGroup"));
	}

	static long execute(String sql, Object... values) throws Exception {
		try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = c.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
			for (int i = 0; i < values.length; i++) {
				ps.setObject(i + 1, values[i]);
			}
			ps.executeUpdate();
			try (ResultSet keys = ps.getGeneratedKeys()) {
				return keys.next() ? keys.getLong(1) : 0;
			}
		}
	}

	static Object query(String sql, Object... values) throws Exception {
		try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				ps.setObject(i + 1, values[i]);
			}
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getObject(1) : null;
			}
		}
	}

	/** A business rule on the urgency's create with one action of the type; gives the action's id. */
	static long rule(String type) throws Exception {
		return rule(type, ((Number) query("SELECT ENTITY_ID FROM EntityDefinition WHERE API_NAME = ?", "urgency")).longValue());
	}

	/** The same on the create of the module of that EntityDefinition row. */
	static long rule(String type, long moduleId) throws Exception {
		return rule(type, moduleId, 1);
	}

	/** The same on that WFEvent (1 create, 2 edit). */
	static long rule(String type, long moduleId, long eventId) throws Exception {
		long ruleId = execute("INSERT INTO WFRule (NAME, MODULEID, RULE_TYPE, ORDERID) VALUES (?, ?, ?, ?)", "Rule with " + type, moduleId, "BUSINESS_RULES", 1);
		execute("INSERT INTO WFRule_Event_Map (RULEID, EVENTID) VALUES (?, ?)", ruleId, eventId);
		long actionId = execute("INSERT INTO WFAction (NAME, TYPE, MODULEID) VALUES (?, ?, ?)", "Action " + type, type, moduleId);
		execute("INSERT INTO WFRule_Action_Map (RULEID, ACTIONID, ORDERID) VALUES (?, ?, ?)", ruleId, actionId, 1);
		return actionId;
	}

	/** A business rule on the urgency's create with that one action, made through the urgency's rule entity as its user makes it. */
	static JSONObject ruleThroughTheAPI(JSONObject action) throws Exception {
		return ruleThroughTheAPI(action, "create");
	}

	/** The same on that event (create or edit). */
	static JSONObject ruleThroughTheAPI(JSONObject action, String event) throws Exception {
		JSONObject rule = new JSONObject().put("name", "Rule with " + action.getString("type")).put("events", new JSONArray().put(new JSONObject().put("name", event)))
				.put("actions", new JSONArray().put(action.put("name", "Action " + action.getString("type")).put("sub_type", "conditional_action")));
		MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
		try {
			return call(new InputData(rule, Entity.getByName("urgency_business_rule"), null), null, EntityOperation.ADD);
		} finally {
			MDHThreadLocal.setHelpdeskId(null);
		}
	}

	/** Adds an urgency through the entity API; the response as the API writes it, a failure's messages among it. */
	static JSONObject addUrgency(String name) throws Exception {
		Entity urgency = Entity.getByName("urgency");
		APIRequest request = APIRequest.getInstance(new InputData(new JSONObject().put("name", name), urgency, null), null, false, EntityOperation.ADD);
		try {
			urgency.getHandlerInstance().handleAPICall(request);
		} catch (Exception ex) {
			EntityMessages messages = new EntityMessages();
			messages.addFailure(ex);
			request.er.addMessages(messages);
		}
		return request.er.getResultJSON(EntityOperation.ADD);
	}

	/** An action added alone (entity wfaction) is kept with its field updates and named in its audit trail by its name. */
	@Test
	void actionAddedAloneIsKeptWithItsFieldUpdatesAndNamedInItsAuditTrail() throws Exception {
		JSONObject input = new JSONObject().put("name", "Describe alone").put("module", new JSONObject().put("name", "urgency")).put("type", "field_update")
				.put("sub_type", "conditional_action").put("field_update", new JSONArray().put(new JSONObject().put("name", "description").put("value", "Set alone")));
		MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
		JSONObject added;
		try {
			added = call(new InputData(input, Entity.getByName("wfaction"), null), null, EntityOperation.ADD);
		} finally {
			MDHThreadLocal.setHelpdeskId(null);
		}
		assertEquals("success", added.getJSONObject("response_status").getString("status"), added.toString());
		long id = added.getJSONObject("wfaction").getLong("id");
		assertEquals("Set alone", query("SELECT CAST(FIELD_VALUE AS VARCHAR) FROM WFFieldUpdateAction WHERE ACTIONID = ? AND FIELD_NAME = ?", id, "description"));
		assertEquals("Describe alone", query("SELECT DESCRIPTION FROM AdminAuditHistory WHERE ENTITY = ? AND ENTITYID = ? AND OPERATION = ?", "wfaction", id, "add"));
	}

	/**
	 * The request's field update goes through its own dispatcher (entity_workflows/request.json); the request is a
	 * licensed module ("Requests") the program has no licence for, so a request's add is refused (7001) before its rule runs.
	 */
	@Test
	void requestFieldUpdateRuleHasTheRequestsDispatcherAndTheAddIsRefusedWithoutTheLicence() throws Exception {
		WorkFlowConfig conf = WorkFlowConfig.getWorkflowConf("request", WorkFlowConfig.WorkFlowType.BUSINESS_RULES).get();
		assertEquals(RequestFieldUpdateActionDispatcher.class, conf.getActionDispatcherClass(WorkFlowConfig.ActionType.FIELD_UPDATE, WorkFlowConfig.WorkFlowInvocationType.PRE_DB));
		// a licensed module's rule (the shipped request module's), put in as its licensed path would make it
		rule("field_update", ((Number) query("SELECT ENTITY_ID FROM EntityDefinition WHERE API_NAME = ?", "request")).longValue());
		Entity request = Entity.getByName("request");
		APIRequest add = APIRequest.getInstance(new InputData(new JSONObject().put("subject", "Printer offline"), request, null), null, false, EntityOperation.ADD);
		try {
			request.getHandlerInstance().handleAPICall(add);
		} catch (Exception ex) {
			EntityMessages messages = new EntityMessages();
			messages.addFailure(ex);
			add.er.addMessages(messages);
		}
		JSONObject response = add.er.getResultJSON(EntityOperation.ADD);
		assertEquals(7001, response.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code"), response.toString());
		assertEquals(0L, ((Number) query("SELECT COUNT(*) FROM WorkOrder WHERE TITLE = ?", "Printer offline")).longValue());
	}

	/** The rule, made once the urgency's rules were read on an add (and kept in their cache), refuses the next add. */
	@Test
	void negateActionRefusesTheAddWithItsReason() throws Exception {
		MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
		try {
			assertEquals("success", addUrgency("Allowed").getJSONObject("response_status").getString("status"));
		} finally {
			MDHThreadLocal.setHelpdeskId(null);
		}
		JSONObject rule = ruleThroughTheAPI(new JSONObject().put("type", "negate").put("negate_action", new JSONObject().put("reason", "Urgencies are fixed")));
		assertEquals("success", rule.getJSONObject("response_status").getString("status"), rule.toString());
		JSONObject response = addUrgency("Refused");
		assertTrue(response.toString().contains("Urgencies are fixed"), response.toString());
		assertEquals(0L, ((Number) query("SELECT COUNT(*) FROM UrgencyDefinition WHERE NAME = ?", "Refused")).longValue());
	}

	/** Takes one mail over SMTP and gives the commands and text it was sent with. */
	static CompletableFuture<String> receiveOneMail(ServerSocket server) {
		return CompletableFuture.supplyAsync(() -> {
			StringBuilder received = new StringBuilder();
			try (server; Socket socket = server.accept();
					BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
					PrintWriter out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.US_ASCII), true)) {
				out.print("220 localhost\r\n");
				out.flush();
				boolean inData = false;
				for (String line; (line = in.readLine()) != null; ) {
					received.append(line).append('\n');
					String reply = inData ? (line.equals(".") ? "250 queued" : null)
							: line.startsWith("DATA") ? "354 go on" : line.startsWith("QUIT") ? "221 bye" : "250 ok";
					inData = inData ? !line.equals(".") : line.startsWith("DATA");
					if (reply != null) {
						out.print(reply + "\r\n");
						out.flush();
					}
					if (line.startsWith("QUIT")) {
						break;
					}
				}
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			return received.toString();
		});
	}

	@Test
	void notificationActionMailsItsTemplateToTheUserThroughTheOutgoingMailServer() throws Exception {
		ServerSocket smtp = new ServerSocket(0);
		CompletableFuture<String> mail = receiveOneMail(smtp);
		execute("DELETE FROM OutgoingMailServer");
		execute("MERGE INTO MailPortDetails (PORTID, EMAILTYPE, PORT) KEY (PORTID) VALUES (?, ?, ?)", smtp.getLocalPort(), "smtp", smtp.getLocalPort());
		execute("INSERT INTO OutgoingMailServer (HOSTNAME, PORTID) VALUES (?, ?)", "localhost", smtp.getLocalPort());
		long contactId = execute("INSERT INTO AaaContactInfo (EMAILID) VALUES (?)", "admin@example.com");
		execute("INSERT INTO AaaUserContactInfo (USER_ID, CONTACTINFO_ID) VALUES ((SELECT USER_ID FROM AaaUser WHERE FIRST_NAME = ?), ?)", "administrator", contactId);
		JSONObject template = call(new InputData(new JSONObject().put("module", "urgency").put("type", "BusinessRule_EMail_1").put("name", "New urgency")
				.put("subject", "An urgency was added").put("content", "See the urgencies."), Entity.getByName("notification_template"), null), null, EntityOperation.ADD);
		long templateId = template.getJSONObject("notification_template").getLong("id");
		Object admin = query("SELECT USER_ID FROM AaaUser WHERE FIRST_NAME = ?", "administrator");
		JSONObject rule = ruleThroughTheAPI(new JSONObject().put("type", "notification").put("notification_action", new JSONObject().put("mode", "E-Mail")
				.put("notification_template", new JSONObject().put("id", templateId)).put("notify_to", new JSONObject().put("notify_users", new JSONArray().put(new JSONObject().put("id", admin))))));
		assertEquals("success", rule.getJSONObject("response_status").getString("status"), rule.toString());
		assertEquals("to", query("SELECT TYPE FROM WF_Notify_Users WHERE USERID = ?", admin));

		JSONObject response = addUrgency("Announced");
		assertEquals("success", response.getJSONObject("response_status").getString("status"), response.toString());
		String sent = mail.get(10, TimeUnit.SECONDS);
		assertTrue(sent.contains("RCPT TO:<admin@example.com>"), sent);
		assertTrue(sent.contains("Subject: An urgency was added"), sent);
		// the notification is kept under the urgency it was sent on (by the mail job, once the mail is sent)
		long urgencyId = response.getJSONObject("urgency").getLong("id");
		Object kept = null;
		for (long deadline = System.currentTimeMillis() + 10000; kept == null && System.currentTimeMillis() < deadline; Thread.sleep(100)) {
			kept = query("SELECT NOTIFICATIONTITLE FROM Notification WHERE URGENCYID = ?", urgencyId);
		}
		assertEquals("An urgency was added", kept);
	}

	/** The class an execute-class action names: it answers with a field update of the urgency it was run on. */
	public static class DescribeUrgency implements ActionInterface {
		@Override
		public JSONObject execute(ExternalActionExecutorData executorData) {
			String name = executorData.getDataJSON().getString("name");
			return new JSONObject().put("result", "success").put("message", "described").put("operation", new JSONArray().put(new JSONObject()
					.put("OPERATIONNAME", "UPDATE").put("INPUT_DATA", new JSONArray().put(new JSONObject().put("urgency", new JSONObject().put("description", "Named " + name))))));
		}
	}

	@Test
	void executeClassActionRunsTheClassAndAppliesTheFieldUpdateItAnswers() throws Exception {
		JSONObject rule = ruleThroughTheAPI(new JSONObject().put("type", "execute_class").put("script_action", new JSONObject().put("command", DescribeUrgency.class.getName())));
		assertEquals("success", rule.getJSONObject("response_status").getString("status"), rule.toString());
		JSONObject response = addUrgency("Classy");
		assertEquals("success", response.getJSONObject("response_status").getString("status"), response.toString());
		assertEquals("Named Classy", query("SELECT DESCRIPTION FROM UrgencyDefinition WHERE NAME = ?", "Classy"));
	}

	@Test
	void scriptActionRunsTheCommandOfItsFileAndAppliesTheFieldUpdateItPrints(@TempDir Path home) throws Exception {
		Path scripts = Files.createDirectories(home.resolve("integration").resolve("custom_scripts"));
		Files.writeString(scripts.resolve("describe.cmd"), "echo {\"operation\":[{\"OPERATIONNAME\":\"UPDATE\",\"INPUT_DATA\":[{\"urgency\":{\"description\":\"Scripted\"}}]}]}");
		String oldHome = System.getProperty("servicedesk.home");
		System.setProperty("servicedesk.home", home.toString());
		try {
			JSONObject rule = ruleThroughTheAPI(new JSONObject().put("type", "script").put("script_action", new JSONObject().put("command", "describe.cmd")));
			assertEquals("success", rule.getJSONObject("response_status").getString("status"), rule.toString());
			addUrgency("Scripted one");
		} finally {
			if (oldHome == null) {
				System.clearProperty("servicedesk.home");
			} else {
				System.setProperty("servicedesk.home", oldHome);
			}
		}
		assertEquals("Scripted", query("SELECT DESCRIPTION FROM UrgencyDefinition WHERE NAME = ?", "Scripted one"));
	}

	@Test
	void notificationFieldUpdateActionSetsTheSubjectOfANotificationAddedOnAnUrgency() throws Exception {
		ServerSocket smtp = new ServerSocket(0);
		CompletableFuture<String> mail = receiveOneMail(smtp);
		execute("DELETE FROM OutgoingMailServer");
		execute("MERGE INTO MailPortDetails (PORTID, EMAILTYPE, PORT) KEY (PORTID) VALUES (?, ?, ?)", smtp.getLocalPort(), "smtp", smtp.getLocalPort());
		execute("INSERT INTO OutgoingMailServer (HOSTNAME, PORTID) VALUES (?, ?)", "localhost", smtp.getLocalPort());
		// the notifications' rule conf names no rule entity of their module (wfrule names none)
		long actionId = rule("field_update", 4);
		execute("UPDATE WFAction SET IS_OVERRIDE = TRUE WHERE ACTIONID = ?", actionId);
		execute("INSERT INTO WFFieldUpdateAction (ACTIONID, FIELD_NAME, FIELD_VALUE, ORDERID) VALUES (?, ?, ?, ?)", actionId, "subject", "Set by the rule", 1);
		long urgencyId = addUrgency("Noticed").getJSONObject("urgency").getLong("id");

		JSONObject notification = new JSONObject().put("subject", "Typed").put("description", "About the urgency").put("mode", "E-Mail").put("is_public", true)
				.put("to", new JSONArray().put(new JSONObject().put("email_id", "someone@example.com")));
		APIRequest request = SDPAPIUtil.invokeAddAPI("urgency_notification", Entity.getByName("urgency").getPath() + "/" + urgencyId + "/notifications", notification,
				ServiceDeskUtil.getInstance().getSystemUser(), true, false, false, false, null, false);
		assertTrue(SDPAPIUtil.isAPICallSuccessfull(request), request.er.getResultJSON(EntityOperation.ADD).toString());
		String sent = mail.get(10, TimeUnit.SECONDS);
		assertTrue(sent.contains("Subject: Set by the rule"), sent);
		// and listed under its urgency (a public one, as the system user reads it)
		APIRequest listed = SDPAPIUtil.invokeListAPICall("urgency_notification", new JSONObject(), Entity.getByName("urgency").getPath() + "/" + urgencyId + "/notifications",
				ServiceDeskUtil.getInstance().getSystemUser(), true, false);
		JSONObject notifications = listed.result.er.getResultJSON(EntityOperation.GET);
		assertEquals("Set by the rule", notifications.getJSONArray("notifications").getJSONObject(0).getString("subject"), notifications.toString());
	}

	/** Updates an urgency through the entity API (its edit rules run); the response as the API writes it. */
	static JSONObject updateUrgency(long urgencyId, JSONObject fields) throws Exception {
		APIRequest request = SDPAPIUtil.invokeUpdateAPI("urgency", urgencyId, null, fields, ServiceDeskUtil.getInstance().getSystemUser(), true, false, false, false, null, false);
		return request.er.getResultJSON(EntityOperation.UPDATE);
	}

	/** The descriptions of the urgency's history entries of that operation, as the workflows' history wrote them. */
	static String history(long urgencyId, String operation) throws Exception {
		StringBuilder descriptions = new StringBuilder();
		try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = c.prepareStatement("SELECT DESCRIPTION FROM UrgencyHistory WHERE URGENCYID = ? AND OPERATION = ?")) {
			ps.setLong(1, urgencyId);
			ps.setString(2, operation);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					descriptions.append(rs.getString(1)).append('\n');
				}
			}
		}
		return descriptions.toString();
	}

	/**
	 * A custom function's answer, whatever its engine: the edit goes on, and the urgency's history keeps the answer's message
	 * under the rule's external action, its result done unless it answers "failure": the engine's stand-in answers "failed",
	 * which ExternalActionDispatcher records as done, with the answer's message.
	 */
	@Test
	void customFunctionActionsAnswerIsKeptInTheUrgencysHistoryAndTheEditGoesOn() throws Exception {
		long urgencyId = addUrgency("Functional").getJSONObject("urgency").getLong("id");
		// made over HTTP as the web client makes it (a call without an API key; CustomFunctionHandler lets no other caller add one)
		HttpRequest add = HttpRequest.newBuilder(URI.create("http://localhost:" + tomcat.getConnector().getLocalPort() + "/api/v3/custom_functions"))
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("administrator:administrator".getBytes(StandardCharsets.UTF_8)))
				.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString("input_data=" + URLEncoder.encode(new JSONObject()
						.put("custom_function", new JSONObject().put("name", "describe").put("function_type", "br_action").put("module", new JSONObject().put("name", "urgency"))
								.put("function_content", "info urgencyObj;").put("return_type", "Map")).toString(), StandardCharsets.UTF_8))).build();
		JSONObject function = new JSONObject(HttpClient.newHttpClient().send(add, HttpResponse.BodyHandlers.ofString()).body());
		long functionId = function.getJSONObject("custom_function").getLong("id");
		JSONObject rule = ruleThroughTheAPI(new JSONObject().put("type", "custom_function").put("custom_function", new JSONObject().put("id", functionId)), "edit");
		assertEquals("success", rule.getJSONObject("response_status").getString("status"), rule.toString());
		JSONObject response = updateUrgency(urgencyId, new JSONObject().put("description", "Edited"));
		assertEquals("success", response.getJSONObject("response_status").getString("status"), response.toString());
		assertEquals("Edited", query("SELECT DESCRIPTION FROM UrgencyDefinition WHERE URGENCYID = ?", urgencyId));
		String history = history(urgencyId, "WORKFLOW_EXTERNAL_ACTION");
		JSONObject answer = CustomFunctionUtil.validateDREScript("info urgencyObj;");
		assertTrue(history.contains("Rule with custom_function"), history);
		assertTrue(history.contains("{\"value_key\":\"sdp.common.success\",\"field\":\"common.result\"},{\"value_key\":\"" + answer.getString("message") + "\",\"field\":\"common.message\"}"), history);
	}

	/** A local HTTP server that keeps the method and body of the first request to /hook, answering it with a JSON object. */
	static HttpServer hookServer(CompletableFuture<String> received) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/hook", exchange -> {
			received.complete(exchange.getRequestMethod() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			byte[] answer = "{\"ok\":true}".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		server.start();
		return server;
	}

	/** A webhook of the urgency module posting a JSON payload with the urgency's name to the server; gives its id. */
	static long webhook(HttpServer server) throws Exception {
		// the webhook and its payload by SQL: no path of the tree adds them (app_service_action serves get, list and execute;
		// IntegrationUtil.saveServiceDetails writes the actions given it, and its one caller gives none)
		long webhookId = execute("INSERT INTO ServiceAction (SERVICEID, ACTIONNAME, MODULE) SELECT SERVICEID, ?, ? FROM Services WHERE SERVICENAME = ?", "Tell the desk", "urgency", "webhooks");
		execute("INSERT INTO ServiceRequestData (SERVICEACTIONID, DATA) VALUES (?, ?)", webhookId, "{\"text\":\"${{urgency.name}} was added\"}");
		// written past the data layer: what the integrations cached from these tables goes
		CacheManager.getCacheRepository().removeCachedData(Arrays.asList("Services", "ServiceAction", "ServiceActionConfig", "ServiceRequestData"));
		// its settings through its entity app_action, as its user adds them
		Entity webhook = Entity.getByName("app_service_action");
		NavigationInfo underWebhook = new NavigationInfo(webhook, webhookId, webhook.getFieldByName("actions"), null);
		String[][] config = {{"request_params", "url", "http://127.0.0.1:" + server.getAddress().getPort() + "/hook"}, {"request_params", "http_method", "POST"},
				{"auth_details", "auth_mechanism", "No Auth"}, {"payload_params", "payload_data_type", "raw_json"}};
		for (String[] param : config) {
			JSONObject added = call(new InputData(new JSONObject().put("service_action", webhookId).put("type", param[0]).put("key", param[1]).put("value", param[2]),
					Entity.getByName("app_action"), null), underWebhook, EntityOperation.ADD);
			assertEquals("success", added.getJSONObject("response_status").getString("status"), added.toString());
		}
		return webhookId;
	}

	@Test
	void webhookActionPostsItsPayloadWithTheUrgencysFieldsToItsUrl() throws Exception {
		CompletableFuture<String> received = new CompletableFuture<>();
		HttpServer server = hookServer(received);
		try {
			JSONObject rule = ruleThroughTheAPI(new JSONObject().put("type", "webhook").put("webhook", new JSONObject().put("id", webhook(server))));
			assertEquals("success", rule.getJSONObject("response_status").getString("status"), rule.toString());
			JSONObject response = addUrgency("Hooked");
			assertEquals("success", response.getJSONObject("response_status").getString("status"), response.toString());
			assertEquals("POST {\"text\":\"Hooked was added\"}", received.get(10, TimeUnit.SECONDS));
		} finally {
			server.stop(0);
		}
	}

	/** The webhook entity's execute operation (IntegrationHandler) posts the payload with the fields it is given and answers the response. */
	@Test
	void webhookIsExecutedThroughItsEntityWithTheFieldsGiven() throws Exception {
		CompletableFuture<String> received = new CompletableFuture<>();
		HttpServer server = hookServer(received);
		try {
			long id = webhook(server);
			JSONObject input = new JSONObject().put("custom_function", new JSONObject().put("param_details", new JSONObject().put("payload", new JSONObject().put("name", "Tried").toString())));
			APIRequest run = SDPAPIUtil.invokeConvenienceOperation("app_service_action", id, "/app_service_actions/" + id + "/_execute", EntityOperation.ADD,
					input, null, "execute", null, true, true, false, true, new HashMap<>());
			assertEquals("POST {\"text\":\"Tried was added\"}", received.get(10, TimeUnit.SECONDS));
			JSONObject result = run.result.getResultJSON(EntityOperation.ADD);
			assertEquals(true, result.getJSONObject("execute").getJSONObject("response").getJSONObject("data").getBoolean("ok"), result.toString());
		} finally {
			server.stop(0);
		}
	}

	/** A webhook's request settings (entity app_action): a method it can't send is refused; a value kept encrypted reads back in plain. */
	@Test
	void webhookSettingsTakeOnlyTheMethodsItSendsAndReadEncryptedValuesInPlain() throws Exception {
		long webhookId = execute("INSERT INTO ServiceAction (SERVICEID, ACTIONNAME) SELECT SERVICEID, ? FROM Services WHERE SERVICENAME = ?", "Settings", "webhooks");
		Entity webhook = Entity.getByName("app_service_action");
		Entity setting = Entity.getByName("app_action");
		NavigationInfo underWebhook = new NavigationInfo(webhook, webhookId, webhook.getFieldByName("actions"), null);
		// a key past those the data layer gave the other webhook's settings (its own counter, not the column's identity)
		long secret = ((Number) query("SELECT COALESCE(MAX(SERVICEACTIONCONFIGID), 0) + 1000 FROM ServiceActionConfig")).longValue();
		execute("INSERT INTO ServiceActionConfig (SERVICEACTIONCONFIGID, SERVICEACTIONID, PARAM_TYPE, PARAM_KEY, PARAM_VALUE, IS_ENCRYPTED) VALUES (?, ?, ?, ?, ?, ?)",
				secret, webhookId, "auth_details", "password", CryptoUtil.encrypt("s3cret"), true);
		JSONObject refused = call(new InputData(new JSONObject().put("service_action", webhookId).put("type", "request_params").put("key", "http_method").put("value", "post"),
				setting, null), underWebhook, EntityOperation.ADD);
		assertEquals("sdp.api.security.exception.method.invalid", refused.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getString("message"), refused.toString());
		JSONObject added = call(new InputData(new JSONObject().put("service_action", webhookId).put("type", "request_params").put("key", "http_method").put("value", "POST"),
				setting, null), underWebhook, EntityOperation.ADD);
		assertEquals("success", added.getJSONObject("response_status").getString("status"), added.toString());
		JSONObject got = call(new InputData((JSONObject) null, setting, secret), underWebhook, EntityOperation.GET);
		assertEquals("s3cret", got.getJSONObject("app_action").getString("value"), got.toString());
	}

	static JSONObject call(InputData input, NavigationInfo navigation, EntityOperation operation) throws Exception {
		APIRequest request = APIRequest.getInstance(input, navigation, false, operation);
		try {
			request.entity.getHandlerInstance().handleAPICall(request);
		} catch (Exception ex) {
			EntityMessages messages = new EntityMessages();
			messages.addFailure(ex);
			request.er.addMessages(messages);
		}
		return (request.result != null ? request.result.er : request.er).getResultJSON(operation);
	}

	/** A simple timer of the urgency module (TimerAction, SIMPLE_TIMERS) starts on an urgency added: its first stage is scheduled under it. */
	@Test
	void simpleTimerStartsOnAnAddedUrgencyAndSchedulesItsFirstStage() throws Exception {
		JSONObject timer = call(new InputData(new JSONObject().put("name", "Follow up").put("module", new JSONObject().put("name", "urgency")).put("is_simple_timer", true)
				.put("initiation_criteria", new JSONArray()).put("stages", new JSONArray().put(new JSONObject().put("name", "First").put("stage_number", 1)
						.put("initial_delay_configuration", new JSONObject().put("type", "USER_DEFINED_TIME").put("time_interval", new JSONObject().put("minutes", 5))))),
				Entity.getByName("timer"), null), null, EntityOperation.ADD);
		long timerId = timer.getJSONObject("timer").getLong("id");
		long before = System.currentTimeMillis();
		JSONObject response = addUrgency("Followed");
		assertEquals("success", response.getJSONObject("response_status").getString("status"), response.toString());
		Object due = query("SELECT SCHEDULE_TIME FROM TimerSchedule s JOIN UrgencyTimerSchedule u ON u.SCHEDULE_ID = s.SCHEDULE_ID WHERE s.TIMER_ID = ? AND u.URGENCYID = ?",
				timerId, response.getJSONObject("urgency").getLong("id"));
		assertTrue(due != null && ((Number) due).longValue() >= before + 5 * 60000, String.valueOf(due));
	}

	/**
	 * An SDP action (sdp_action, made with the rule: entity wfsdpaction) adds an impact named after the edited urgency: its operation read through the
	 * entity sdpaction_operation, run by the workflow job, the two records linked in SDPActionInstanceDetails. The request's help
	 * desk, which no filter of this build sets on its thread, is the default one.
	 */
	@Test
	void sdpActionAddsARecordOfAnotherModuleAndLinksItToTheUrgency() throws Exception {
		long urgencyId = addUrgency("Spreading").getJSONObject("urgency").getLong("id");
		Long helpdesk = MDHSettings.getInstance().getDefaultHelpdeskId();
		JSONObject rule = ruleThroughTheAPI(new JSONObject().put("type", "sdp_action").put("sdp_action", new JSONObject().put("operation", "add_impact")
				.put("applies_to_portal", helpdesk).put("input_data", new JSONArray().put(new JSONObject().put("name", "name").put("value", "Impact of ${name}")))), "edit");
		assertEquals("success", rule.getJSONObject("response_status").getString("status"), rule.toString());
		MDHThreadLocal.setHelpdeskId(helpdesk);
		JSONObject response;
		try {
			response = updateUrgency(urgencyId, new JSONObject().put("description", "Wider"));
		} finally {
			MDHThreadLocal.setHelpdeskId(null);
		}
		assertEquals("success", response.getJSONObject("response_status").getString("status"), response.toString());
		Object impactId = null;
		for (long deadline = System.currentTimeMillis() + 10000; impactId == null && System.currentTimeMillis() < deadline; Thread.sleep(100)) {
			impactId = query("SELECT CHILD_ENTITY_ID FROM SDPActionInstanceDetails WHERE PARENT_ENTITY = (SELECT ENTITY_ID FROM EntityDefinition WHERE API_NAME = ?)"
					+ " AND PARENT_ENTITY_ID = ? AND CHILD_ENTITY = (SELECT ENTITY_ID FROM EntityDefinition WHERE API_NAME = ?)", "urgency", urgencyId, "impact");
		}
		assertEquals("Impact of Spreading", query("SELECT NAME FROM ImpactDefinition WHERE IMPACTID = ?", impactId));
	}

	/** An AI agent action on an edit runs its agent (zia_agents/<id>/_run): the agent's task is forced with the urgency handed to it. */
	@Test
	void aiAgentActionRunsTheAgentsTaskOnTheUrgency() throws Exception {
		JSONObject agent = call(new InputData(new JSONObject().put("name", "Triage"), Entity.getByName("zia_agent"), null), null, EntityOperation.ADD);
		long agentId = agent.getJSONObject("zia_agent").getLong("id");
		long urgencyId = addUrgency("Agented").getJSONObject("urgency").getLong("id");
		JSONObject rule = ruleThroughTheAPI(new JSONObject().put("type", "aiagent").put("aiagent", new JSONObject().put("id", agentId)), "edit");
		assertEquals("success", rule.getJSONObject("response_status").getString("status"), rule.toString());
		CompletableFuture<String> run = new CompletableFuture<>();
		Logger log = Logger.getLogger("com.calvodex.servicedesk.sdpai.task.ZiaAgentExecutionTask");
		Handler handler = new Handler() {
			@Override public void publish(LogRecord record) { run.complete(record.getMessage()); }
			@Override public void flush() { }
			@Override public void close() { }
		};
		log.addHandler(handler);
		try {
			JSONObject response = updateUrgency(urgencyId, new JSONObject().put("description", "To triage"));
			assertEquals("success", response.getJSONObject("response_status").getString("status"), response.toString());
			String message = run.get(10, TimeUnit.SECONDS);
			assertTrue(message.startsWith("The AI agent Triage (" + agentId + ") was run on "), message);
			JSONObject handed = new JSONObject(message.substring(message.indexOf('{')));
			assertEquals(urgencyId, handed.getLong("entityId"), message);
			assertEquals("urgency", handed.getString("entityName"), message);
		} finally {
			log.removeHandler(handler);
		}
	}

	/** A field update action of the urgency, added alone (wfaction) as its user adds it: it sets the description. */
	private static long describingAction() throws Exception {
		MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
		try {
			return call(new InputData(new JSONObject().put("name", "Describe").put("module", new JSONObject().put("name", "urgency")).put("type", "field_update")
					.put("sub_type", "conditional_action").put("field_update", new JSONArray().put(new JSONObject().put("name", "description").put("value", "Set by the flow"))),
					Entity.getByName("wfaction"), null), null, EntityOperation.ADD).getJSONObject("wfaction").getLong("id");
		} finally {
			MDHThreadLocal.setHelpdeskId(null);
		}
	}

	/**
	 * A flow of the urgency added through the flow builder's entity as its user adds it: its statements of those types in a
	 * line, each keyed by its type and joined to the next (a state by its numbered ports), the action statement with
	 * that action.
	 */
	static JSONObject flowThroughTheAPI(String name, Long actionId, String... types) throws Exception {
		JSONArray statements = new JSONArray();
		JSONArray connectors = new JSONArray();
		for (int i = 0; i < types.length; i++) {
			JSONObject statement = new JSONObject().put("key", types[i].toLowerCase()).put("name", types[i])
					.put("type", new JSONObject().put("statement_type", types[i])).put("attributes", new JSONArray().put(new JSONObject().put("key", "help_text").put("value", types[i])));
			if (types[i].matches("FIELD_UPDATE|SDP_ACTION") && actionId != null) {
				statement.put("action", new JSONObject().put("id", actionId));
			}
			if ("SDP_ACTION".equals(types[i])) {
				statement.getJSONArray("attributes").put(new JSONObject().put("key", "await_action_completion").put("value", "{\"is_enabled\":false}"));
			}
			statements.put(statement);
			if (i > 0) {
				connectors.put(new JSONObject()
						.put("source", new JSONObject().put("source_statement", new JSONObject().put("key", types[i - 1].toLowerCase())).put("source_port", "STATE".equals(types[i - 1]) ? "port2" : "output"))
						.put("target", new JSONObject().put("target_statement", new JSONObject().put("key", types[i].toLowerCase())).put("target_port", "STATE".equals(types[i]) ? "port1" : "input")));
			}
		}
		JSONObject flow = new JSONObject().put("name", name).put("module", new JSONObject().put("name", "urgency")).put("is_default", true)
				.put("statements", statements).put("connectors", connectors);
		return call(new InputData(flow, Entity.getByName("flow_builder"), null), null, EntityOperation.ADD);
	}

	/**
	 * The urgency's default flow, made over the API, runs on an add: from its start through a state to a field update
	 * statement (StatementActionDispatcher, the flow builder's dispatcher) and on to its end; the flow's run is kept under
	 * the urgency.
	 */
	@Test
	void flowOfTheUrgencyRunsItsFieldUpdateStatementOnAnAdd() throws Exception {
		long actionId = describingAction();
		JSONObject added = flowThroughTheAPI("Describe urgencies", actionId, "START", "STATE", "FIELD_UPDATE", "END");
		assertEquals("success", added.getJSONObject("response_status").getString("status"), added.toString());
		long flowId = added.getJSONObject("flow_builder").getLong("id");
		try {
			JSONObject response = addUrgency("Flowing");
			assertEquals("success", response.getJSONObject("response_status").getString("status"), response.toString());
			// the field update statement runs in the flow's scheduled part, from the workflow job
			Object description = null;
			for (long deadline = System.currentTimeMillis() + 10000; description == null && System.currentTimeMillis() < deadline; Thread.sleep(100)) {
				description = query("SELECT DESCRIPTION FROM UrgencyDefinition WHERE NAME = ?", "Flowing");
			}
			assertEquals("Set by the flow", description);
			assertEquals(flowId, ((Number) query("SELECT FLOW_ID FROM UrgencyDefinition WHERE NAME = ?", "Flowing")).longValue());
			// the urgency's run of the flow reached its end
			Object status = null;
			for (long deadline = System.currentTimeMillis() + 10000; !"COMPLETED".equals(status) && System.currentTimeMillis() < deadline; Thread.sleep(100)) {
				status = query("SELECT s.NAME FROM FlowInstance i JOIN UrgencyDefinition u ON u.FLOW_INSTANCE_ID = i.FLOW_INSTANCE_ID JOIN Flow_Execution_Status s ON s.STATUSID = i.EXECUTION_STATUS WHERE u.NAME = ?", "Flowing");
			}
			assertEquals("COMPLETED", status);
		} finally {
			execute("UPDATE UrgencyDefinition SET FLOW_ID = NULL, FLOW_INSTANCE_ID = NULL");
			execute("DELETE FROM FlowSchedule");
			execute("DELETE FROM FlowInstance");
			execute("DELETE FROM Flow_Statement_Connector");
			execute("DELETE FROM Flow_Builder");
		}
	}

	/**
	 * An SDP action made alone (wfaction with its sdp_action) runs as a flow's SDP action statement on an add: it adds a copy
	 * of the urgency, and the flow's run reaches its end.
	 */
	@Test
	void flowsSdpActionStatementAddsACopyOfTheAddedUrgency() throws Exception {
		Long helpdesk = MDHSettings.getInstance().getDefaultHelpdeskId();
		MDHThreadLocal.setHelpdeskId(helpdesk);
		JSONObject action;
		try {
			action = call(new InputData(new JSONObject().put("name", "Copy").put("module", new JSONObject().put("name", "urgency")).put("type", "sdp_action")
					.put("sub_type", "conditional_action").put("sdp_action", new JSONObject().put("operation", "add_urgency").put("applies_to_portal", helpdesk)
							.put("input_data", new JSONArray().put(new JSONObject().put("name", "name").put("value", "Copy of ${name}")))),
					Entity.getByName("wfaction"), null), null, EntityOperation.ADD);
		} finally {
			MDHThreadLocal.setHelpdeskId(null);
		}
		assertEquals("success", action.getJSONObject("response_status").getString("status"), action.toString());
		JSONObject added = flowThroughTheAPI("Copy urgencies", action.getJSONObject("wfaction").getLong("id"), "START", "STATE", "SDP_ACTION", "END");
		assertEquals("success", added.getJSONObject("response_status").getString("status"), added.toString());
		try {
			// the request's help desk, as the sign-in filter sets it (the job's run takes it from the add)
			MDHThreadLocal.setHelpdeskId(helpdesk);
			JSONObject response;
			try {
				response = addUrgency("Copied");
			} finally {
				MDHThreadLocal.setHelpdeskId(null);
			}
			assertEquals("success", response.getJSONObject("response_status").getString("status"), response.toString());
			Object copy = null;
			for (long deadline = System.currentTimeMillis() + 10000; copy == null && System.currentTimeMillis() < deadline; Thread.sleep(100)) {
				copy = query("SELECT URGENCYID FROM UrgencyDefinition WHERE NAME = ?", "Copy of Copied");
			}
			assertTrue(copy != null, "no copy of the urgency");
			Object status = null;
			for (long deadline = System.currentTimeMillis() + 10000; !"COMPLETED".equals(status) && System.currentTimeMillis() < deadline; Thread.sleep(100)) {
				status = query("SELECT s.NAME FROM FlowInstance i JOIN UrgencyDefinition u ON u.FLOW_INSTANCE_ID = i.FLOW_INSTANCE_ID JOIN Flow_Execution_Status s ON s.STATUSID = i.EXECUTION_STATUS WHERE u.NAME = ?", "Copied");
			}
			assertEquals("COMPLETED", status);
		} finally {
			execute("UPDATE UrgencyDefinition SET FLOW_ID = NULL, FLOW_INSTANCE_ID = NULL");
			execute("DELETE FROM FlowSchedule");
			execute("DELETE FROM FlowInstance");
			execute("DELETE FROM Flow_Statement_Connector");
			execute("DELETE FROM Flow_Builder");
		}
	}

	/**
	 * A flow added over the API passes its meta info (FlowBuilderHandler reworks its statements and connectors, the sub
	 * entities) and is held to the flow's own rules: its start leads to a state, not to an action.
	 */
	@Test
	void flowWhoseStartLeadsToAnActionIsRefused() throws Exception {
		JSONObject response = flowThroughTheAPI("Describe at once", null, "START", "FIELD_UPDATE", "END");
		JSONObject message = response.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0);
		assertEquals(20107, message.getInt("status_code"), response.toString());
		assertEquals("allowed.nodes.error", message.getJSONObject("message").getString("message"), response.toString());
		assertEquals("field_update", message.getJSONObject("message").getJSONArray("statements").getJSONObject(0).getString("key"), response.toString());
		assertEquals(0L, ((Number) query("SELECT COUNT(*) FROM Flow_Builder WHERE NAME = ?", "Describe at once")).longValue());
	}

	/**
	 * A flow made over the API is read back with its statements, its action statement with its action and the action's type
	 * (FlowStatementTransformer), its statements listed under it; as the default flow it is not switched off (4001), once no
	 * longer the default it is, and it is deleted.
	 */
	@Test
	void flowIsReadWithItsStatementsSwitchedOffAndDeleted() throws Exception {
		JSONObject added = flowThroughTheAPI("Read urgencies", describingAction(), "START", "STATE", "FIELD_UPDATE", "END");
		long flowId = added.getJSONObject("flow_builder").getLong("id");
		try {
			String flow = "http://localhost:" + tomcat.getConnector().getLocalPort() + "/api/v3/flow_builders/" + flowId;
			JSONObject got = new JSONObject(flowCall(HttpRequest.newBuilder(URI.create(flow))).body());
			JSONArray statements = got.getJSONObject("flow_builder").getJSONArray("statements");
			assertEquals(4, statements.length(), got.toString());
			JSONObject update = statements.getJSONObject(2);
			assertEquals("FIELD_UPDATE", update.getJSONObject("type").getString("statement_type"), got.toString());
			assertEquals("Set by the flow", update.getJSONObject("action").getJSONArray("field_update").getJSONObject(0).getString("value"), got.toString());
			JSONObject listed = new JSONObject(flowCall(HttpRequest.newBuilder(URI.create(flow + "/statements"))).body());
			assertEquals(4, listed.getJSONArray("statements").length(), listed.toString());
			HttpResponse<String> refused = flowCall(HttpRequest.newBuilder(URI.create(flow)).PUT(flowInput("{\"flow_builder\":{\"inactive\":true}}")));
			assertEquals(4001, new JSONObject(refused.body()).getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code"), refused.body());
			HttpResponse<String> off = flowCall(HttpRequest.newBuilder(URI.create(flow)).PUT(flowInput("{\"flow_builder\":{\"is_default\":false,\"inactive\":true}}")));
			assertEquals(200, off.statusCode(), off.body());
			assertEquals(Boolean.TRUE, query("SELECT INACTIVE FROM Flow_Builder WHERE ID = ?", flowId));
			HttpResponse<String> deleted = flowCall(HttpRequest.newBuilder(URI.create(flow)).DELETE());
			assertEquals(200, deleted.statusCode(), deleted.body());
			assertEquals(0L, ((Number) query("SELECT COUNT(*) FROM Flow_Builder WHERE ID = ?", flowId)).longValue());
		} finally {
			execute("DELETE FROM Flow_Statement_Connector");
			execute("DELETE FROM Flow_Builder");
		}
	}

	/** A request's rule, added through the request's rule entity as its user adds it, is refused without the Requests licence. */
	@Test
	void requestRuleAddIsRefusedWithoutTheLicence() throws Exception {
		HttpResponse<String> added = flowCall(HttpRequest.newBuilder(URI.create("http://localhost:" + tomcat.getConnector().getLocalPort() + "/api/v3/request_business_rules"))
				.POST(flowInput("{\"request_business_rule\":{\"name\":\"Triage requests\",\"events\":[{\"name\":\"create\"}]}}")));
		assertEquals(7001, new JSONObject(added.body()).getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code"), added.body());
		assertEquals(0L, ((Number) query("SELECT COUNT(*) FROM WFRule WHERE NAME = ?", "Triage requests")).longValue());
	}

	/** A request's flow (its flow builder conf over the shipped default one) is kept: no licence check is on a flow's add. */
	@Test
	void requestFlowIsKeptOnItsAdd() throws Exception {
		try {
			HttpResponse<String> added = addRequestFlow(requestFlow("Request flow"));
			assertEquals(201, added.statusCode(), added.body());
			assertEquals(query("SELECT ENTITY_ID FROM EntityDefinition WHERE API_NAME = ?", "request"), query("SELECT MODULEID FROM Flow_Builder WHERE NAME = ?", "Request flow"));
		} finally {
			execute("DELETE FROM Flow_Statement_Connector");
			execute("DELETE FROM Flow_Builder");
		}
	}

	/**
	 * A request flow's state orders its transitions (transitions_order, a connector named by its statements' keys) on its add.
	 * Read back, the flow's connectors from its start and its state are mapped to their ids by their statements' keys, as its
	 * listener maps them: a connector's source statement is a partial one (its type holds its id alone), so its type is the
	 * flow's statement's.
	 */
	@Test
	void requestFlowStateOrdersItsTransitions() throws Exception {
		try {
			JSONObject flow = requestFlow("Ordered flow");
			flow.getJSONArray("statements").getJSONObject(1).getJSONArray("attributes").put(new JSONObject().put("key", "transitions_order").put("value",
					new JSONArray("[{\"id\":\"1\",\"name\":\"Close\",\"source_statement\":{\"key\":\"state\"},\"target_statement\":{\"key\":\"end\"}}]")));
			HttpResponse<String> added = addRequestFlow(flow);
			assertEquals(201, added.statusCode(), added.body());
			JSONObject answer = new JSONObject(added.body()).getJSONObject("flow_builder");
			Map<Pair<String, String>, Long> expected = new HashMap<>();
			for (Object connector : answer.getJSONArray("connectors")) {
				JSONObject c = (JSONObject) connector;
				expected.put(Pair.of(c.getJSONObject("source").getJSONObject("source_statement").getString("key"),
						c.getJSONObject("target").getJSONObject("target_statement").getString("key")), c.getLong("id"));
			}
			JSONObject got = call(new InputData((JSONObject) null, Entity.getByName("flow_builder"), answer.getLong("id")), null, EntityOperation.GET);
			assertEquals(expected, ((FlowBuilderBean) got.get("flow_builder")).getConnectorsMapForStartAndStateStmt(), got.toString());
			assertEquals(2, expected.size(), answer.toString());
		} finally {
			execute("DELETE FROM Flow_Statement_Connector");
			execute("DELETE FROM Flow_Builder");
		}
	}

	/**
	 * A state's value (state_value, a request status) is checked against the statuses that the request lists, and the Requests
	 * licence refuses that list: a flow whose state has a value is refused (20107, naming the state). The connected nodes asked
	 * with the module only come from the module's default flow, whose state carries no value, so none is listed.
	 */
	@Test
	void connectedNodesAskedWithTheModuleOnlyComeFromItsDefaultFlow() throws Exception {
		try {
			String api = "http://localhost:" + tomcat.getConnector().getLocalPort() + "/api/v3/";
			Object open = new JSONObject(flowCall(HttpRequest.newBuilder(URI.create(api + "statuses"))).body()).getJSONArray("statuses").getJSONObject(0).get("id");
			JSONObject valued = requestFlow("Flow with a status");
			valued.getJSONArray("statements").getJSONObject(1).getJSONArray("attributes").put(new JSONObject().put("key", "state_value").put("value", new JSONObject().put("id", open)));
			HttpResponse<String> refused = addRequestFlow(valued);
			JSONObject message = new JSONObject(refused.body()).getJSONObject("response_status").getJSONArray("messages").getJSONObject(0);
			assertEquals(20107, message.getInt("status_code"), refused.body());
			assertEquals("state", message.getJSONObject("message").getJSONArray("statements").getJSONObject(0).getString("key"), refused.body());
			HttpResponse<String> added = addRequestFlow(requestFlow("Request flow"));
			assertEquals(201, added.statusCode(), added.body());
			HttpResponse<String> nodes = flowCall(HttpRequest.newBuilder(URI.create(api + "flow_builders/_get_connected_nodes?input_data=" + URLEncoder.encode("{\"module\":{\"name\":\"request\"}}", StandardCharsets.UTF_8))));
			assertEquals(200, nodes.statusCode(), nodes.body());
			JSONObject connected = new JSONObject(nodes.body()).getJSONObject("connected_states");
			assertEquals(new JSONObject(added.body()).getJSONObject("flow_builder").getLong("id"), connected.getJSONObject("workflow").getLong("id"), nodes.body());
			assertEquals(0, connected.getJSONArray("states").length(), nodes.body());
		} finally {
			execute("DELETE FROM Flow_Statement_Connector");
			execute("DELETE FROM Flow_Builder");
		}
	}

	/**
	 * A request flow's templates (its conf's template_mapping_table) are mapped on its add and listed as its associated
	 * templates; a template already mapped to another flow is refused (20104) and that flow is not added.
	 */
	@Test
	void requestFlowListsItsAssociatedTemplates() throws Exception {
		try {
			String api = "http://localhost:" + tomcat.getConnector().getLocalPort() + "/api/v3/";
			JSONObject template = new JSONObject(flowCall(HttpRequest.newBuilder(URI.create(api + "request_templates"))).body()).getJSONArray("request_templates").getJSONObject(0);
			JSONArray mapped = new JSONArray().put(new JSONObject().put("id", template.get("id")));
			HttpResponse<String> added = addRequestFlow(requestFlow("Templated flow").put("templates", mapped));
			assertEquals(201, added.statusCode(), added.body());
			long flowId = new JSONObject(added.body()).getJSONObject("flow_builder").getLong("id");
			HttpResponse<String> listed = flowCall(HttpRequest.newBuilder(URI.create(api + "flow_builders/" + flowId + "/_associated_templates")));
			assertEquals(200, listed.statusCode(), listed.body());
			JSONArray templates = new JSONObject(listed.body()).getJSONArray("templates");
			assertEquals(1, templates.length(), listed.body());
			assertEquals(template.getString("name"), templates.getJSONObject(0).getString("name"), listed.body());
			assertEquals(template.get("id").toString(), templates.getJSONObject(0).get("id").toString(), listed.body());
			HttpResponse<String> again = addRequestFlow(requestFlow("Flow of a mapped template").put("templates", mapped));
			assertEquals(20104, new JSONObject(again.body()).getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code"), again.body());
			assertEquals(0L, ((Number) query("SELECT COUNT(*) FROM Flow_Builder WHERE NAME = ?", "Flow of a mapped template")).longValue());
		} finally {
			execute("DELETE FROM Flow_Statement_Connector");
			execute("DELETE FROM Flow_Builder");
		}
	}

	/**
	 * A request flow that maps templates, its start leading only by transitions, takes only templates whose default status
	 * (the shipped template's: Open, from the template's fields with the request's additional fields) is a state that the
	 * start leads to, by name: one whose state is another is refused on its add and on an edit that maps the template
	 * (20107, pinned to the start) and keeps no mapping; one whose state is Open is added with the template.
	 */
	@Test
	void requestFlowTakesOnlyTemplatesWhoseDefaultStatusTheStartLeadsTo() throws Exception {
		String scopes = "{\"placeholders\":[],\"user_role_scope\":[],\"group_role_scope\":[],\"user_refer_field_scope\":[]}";
		try {
			String api = "http://localhost:" + tomcat.getConnector().getLocalPort() + "/api/v3/";
			Object template = new JSONObject(flowCall(HttpRequest.newBuilder(URI.create(api + "request_templates"))).body()).getJSONArray("request_templates").getJSONObject(0).get("id");
			JSONArray mapped = new JSONArray().put(new JSONObject().put("id", template));
			JSONObject working = requestFlowWithTransition("Flow to work", scopes);
			working.getJSONArray("statements").getJSONObject(1).put("name", "Working");
			HttpResponse<String> refused = addRequestFlow(new JSONObject(working.toString()).put("templates", mapped));
			assertEquals(400, refused.statusCode(), refused.body());
			JSONObject message = new JSONObject(refused.body()).getJSONObject("response_status").getJSONArray("messages").getJSONObject(0);
			assertEquals(20107, message.getInt("status_code"), refused.body());
			assertEquals("admin.lifecycle.template.defaultvalue.not.used", message.getJSONObject("message").getString("message"), refused.body());
			assertEquals("start", message.getJSONObject("message").getJSONArray("statements").getJSONObject(0).getString("key"), refused.body());
			assertEquals(0L, ((Number) query("SELECT COUNT(*) FROM Flow_Builder WHERE NAME = ?", "Flow to work")).longValue());
			HttpResponse<String> unmapped = addRequestFlow(working);
			assertEquals(201, unmapped.statusCode(), unmapped.body());
			HttpResponse<String> edited = flowCall(HttpRequest.newBuilder(URI.create(api + "flow_builders/" + new JSONObject(unmapped.body()).getJSONObject("flow_builder").getLong("id")))
					.PUT(flowInput(new JSONObject().put("flow_builder", new JSONObject().put("templates", mapped)).toString())));
			assertEquals(20107, new JSONObject(edited.body()).getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code"), edited.body());
			assertEquals(0L, ((Number) query("SELECT COUNT(*) FROM RequestTemplateToWorkFlow")).longValue());
			HttpResponse<String> added = addRequestFlow(requestFlowWithTransition("Flow to open", scopes).put("templates", mapped));
			assertEquals(201, added.statusCode(), added.body());
			assertEquals(1L, ((Number) query("SELECT COUNT(*) FROM RequestTemplateToWorkFlow")).longValue());
		} finally {
			execute("DELETE FROM Flow_Statement_Connector");
			execute("DELETE FROM Transition");
			execute("DELETE FROM Flow_Builder");
		}
	}

	/**
	 * A request flow whose connector from the start carries a transition (its before, during and after sections as the
	 * flow's validator reads them) is added with the transition, read back with it, and edited. Its before scopes are
	 * checked against the lists that the flow's meta links name (placeholders, group roles, technicians' roles): the
	 * listed ones are kept, one that is not listed is refused (20107). It takes no before rule, mandatory or optional fields (4001).
	 */
	@Test
	void requestFlowKeepsTheTransitionOfItsConnector() throws Exception {
		try {
			String flows = "http://localhost:" + tomcat.getConnector().getLocalPort() + "/api/v3/";
			JSONArray placeholders = new JSONObject(flowCall(HttpRequest.newBuilder(URI.create(flows + "placeholders"))).body()).getJSONArray("placeholders");
			Object groupRole = new JSONObject(flowCall(HttpRequest.newBuilder(URI.create(flows + "group_roles"))).body()).getJSONArray("group_roles").getJSONObject(0).get("id");
			Object role = new JSONObject(flowCall(HttpRequest.newBuilder(URI.create(flows + "roles"))).body()).getJSONArray("roles").getJSONObject(0).get("id");
			String before = "{\"placeholders\":[{\"id\":\"" + placeholders.getJSONObject(0).get("id") + "\"},{\"id\":\"" + placeholders.getJSONObject(1).get("id") + "\"}],"
					+ "\"user_role_scope\":[{\"id\":\"" + role + "\"}],\"group_role_scope\":[{\"id\":\"" + groupRole + "\"}],\"user_refer_field_scope\":[]}";
			HttpResponse<String> added = addRequestFlow(requestFlowWithTransition("Flow with a transition", before));
			assertEquals(201, added.statusCode(), added.body());
			String flow = flows + "flow_builders/" + new JSONObject(added.body()).getJSONObject("flow_builder").getLong("id");
			JSONObject got = new JSONObject(flowCall(HttpRequest.newBuilder(URI.create(flow))).body());
			JSONObject fromStart = got.getJSONObject("flow_builder").getJSONArray("connectors").getJSONObject(0);
			assertEquals("start", fromStart.getJSONObject("source").getJSONObject("source_statement").getString("key"), got.toString());
			JSONObject transition = new JSONObject(flowCall(HttpRequest.newBuilder(URI.create(flows + "transitions/" + fromStart.getJSONObject("transition").getLong("id")))).body());
			assertEquals("Open it", transition.getJSONObject("transition").getString("name"), transition.toString());
			JSONObject scopes = transition.getJSONObject("transition").getJSONObject("before");
			JSONArray kept = scopes.getJSONArray("placeholders");
			assertEquals(2, kept.length(), transition.toString());
			assertEquals(new HashSet<>(Arrays.asList(placeholders.getJSONObject(0).get("id").toString(), placeholders.getJSONObject(1).get("id").toString())),
					new HashSet<>(Arrays.asList(kept.getJSONObject(0).get("id").toString(), kept.getJSONObject(1).get("id").toString())), transition.toString());
			assertEquals(groupRole.toString(), scopes.getJSONArray("group_role_scope").getJSONObject(0).get("id").toString(), transition.toString());
			assertEquals(role.toString(), scopes.getJSONArray("user_role_scope").getJSONObject(0).get("id").toString(), transition.toString());
			HttpResponse<String> refused = addRequestFlow(requestFlowWithTransition("Flow with an unlisted placeholder",
					"{\"placeholders\":[{\"id\":\"-1\"}],\"user_role_scope\":[],\"group_role_scope\":[],\"user_refer_field_scope\":[]}"));
			assertEquals(20107, new JSONObject(refused.body()).getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code"), refused.body());
			for (String[] field : new String[][]{{"before", "before_rule"}, {"during", "mandatory_fields"}, {"during", "optional_fields"}}) {
				JSONObject withField = requestFlowWithTransition("Flow with " + field[1], "{\"placeholders\":[],\"user_role_scope\":[],\"group_role_scope\":[],\"user_refer_field_scope\":[]}");
				withField.getJSONArray("connectors").getJSONObject(0).getJSONObject("transition").getJSONObject(field[0]).put(field[1], new JSONArray().put("subject"));
				HttpResponse<String> unknown = addRequestFlow(withField);
				assertEquals(4001, new JSONObject(unknown.body()).getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code"), field[1] + ": " + unknown.body());
			}
			HttpResponse<String> off = flowCall(HttpRequest.newBuilder(URI.create(flow)).PUT(flowInput("{\"flow_builder\":{\"is_default\":false,\"inactive\":true}}")));
			assertEquals(200, off.statusCode(), off.body());
		} finally {
			execute("DELETE FROM Flow_Statement_Connector");
			execute("DELETE FROM Transition");
			execute("DELETE FROM Flow_Builder");
		}
	}

	/** A request's default flow of a start, a state and an end (its connector from the start first), as its add takes it. */
	static JSONObject requestFlow(String name) {
		String statements = "[{\"key\":\"start\",\"name\":\"Start\",\"type\":{\"statement_type\":\"START\"},\"attributes\":[{\"key\":\"help_text\",\"value\":\"Start\"}]},{\"key\":\"state\",\"name\":\"Open\",\"type\":{\"statement_type\":\"STATE\"},\"attributes\":[{\"key\":\"help_text\",\"value\":\"Open\"}]},"
				+ "{\"key\":\"end\",\"name\":\"End\",\"type\":{\"statement_type\":\"END\"},\"attributes\":[{\"key\":\"help_text\",\"value\":\"End\"}]}]";
		String connectors = "[{\"source\":{\"source_statement\":{\"key\":\"start\"},\"source_port\":\"output\"},\"target\":{\"target_statement\":{\"key\":\"state\"},\"target_port\":\"port1\"}},"
				+ "{\"source\":{\"source_statement\":{\"key\":\"state\"},\"source_port\":\"port2\"},\"target\":{\"target_statement\":{\"key\":\"end\"},\"target_port\":\"input\"}}]";
		return new JSONObject("{\"name\":\"" + name + "\",\"module\":{\"name\":\"request\"},\"is_default\":true,\"statements\":" + statements + ",\"connectors\":" + connectors + "}");
	}

	/** The same, its connector from the start with a transition of those before scopes and no rules. */
	static JSONObject requestFlowWithTransition(String name, String before) {
		JSONObject flow = requestFlow(name);
		flow.getJSONArray("connectors").getJSONObject(0).put("transition", new JSONObject("{\"name\":\"Open it\",\"before\":" + before + ",\"during\":{\"during_rules\":[]},\"after\":{\"after_rules\":[]}}"));
		return flow;
	}

	/** The flow added over the API. */
	static HttpResponse<String> addRequestFlow(JSONObject flow) throws Exception {
		return flowCall(HttpRequest.newBuilder(URI.create("http://localhost:" + tomcat.getConnector().getLocalPort() + "/api/v3/flow_builders"))
				.POST(flowInput(new JSONObject().put("flow_builder", flow).toString())));
	}

	static HttpResponse<String> flowCall(HttpRequest.Builder request) throws Exception {
		return HttpClient.newHttpClient().send(request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("administrator:administrator".getBytes(StandardCharsets.UTF_8)))
				.header("Content-Type", "application/x-www-form-urlencoded").build(), HttpResponse.BodyHandlers.ofString());
	}

	static HttpRequest.BodyPublisher flowInput(String input) {
		return HttpRequest.BodyPublishers.ofString("input_data=" + URLEncoder.encode(input, StandardCharsets.UTF_8));
	}
}
