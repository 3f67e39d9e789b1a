/*
 * Tests the survey entity's add, list, duplicate-name and start operations against a named
 * in-memory H2 database in PostgreSQL mode. start() points the program at that database and loads
 * the entity metadata once for the class. Most cases call the handler directly through run(),
 * which turns a thrown exception into a failure message in the result JSON. One case also starts
 * Tomcat and a one-shot SMTP listener so the survey is added, started and mailed over HTTP. Stored
 * columns are checked with plain JDBC through value().
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.server.SDServer;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.EntityMessages;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Base64;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.apache.catalina.startup.Tomcat;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/** The surveys (entity survey_main, SurveyMainHandler with SurveyUtil), called through APIRequest. */
@Tag("own-database")
class SurveyMainHandlerTest {

    /**
     * A named in-memory database with DB_CLOSE_DELAY=-1 outlives each closed connection, so
     * value() opens its own connections and still sees the rows the handlers wrote;
     * DATABASE_TO_UPPER=FALSE keeps identifiers in the case they are written.
     */
    private static final String URL =
            "jdbc:h2:mem:surveymain;MODE=PostgreSQL;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;DB_CLOSE_DELAY=-1";

    /**
     * Runs once before all cases: the database is chosen first, then the entity definitions under
     * target/test-classes/v3api are loaded and the relational layer is initialised.
     */
    @BeforeAll
    static void start() throws Exception {
        com.adventnet.servicedesk.server.TestDatabase.use(URL);
        Entity.initialize("target/test-classes/v3api", false, false);
        RelationalAPI.init();
    }

    /**
     * Binds key to the single placeholder and returns the first column of the first row as a
     * string, or null when no row matches; further rows are ignored, so numbers are compared as
     * text, e.g. "-1".
     */
    private static String value(String sql, Object key) throws Exception {
        try (Connection c = DriverManager.getConnection(URL, "sa", ""); PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setObject(1, key);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    /**
     * Dispatches the request to its entity's handler the way the entity API does; a thrown
     * exception becomes a failure message, so the cases assert on the JSON instead of catching.
     */
    private static JSONObject run(APIRequest request) throws Exception {
        try {
            request.entity.getHandlerInstance().handleAPICall(request);
        } catch (Exception ex) { // reported as SDPAPIUtil.invokeAPICall reports it
            EntityMessages messages = new EntityMessages();
            messages.addFailure(ex);
            request.er.addMessages(messages);
        }
        // A convenience operation answers through request.result, so its messages are read from
        // there; otherwise the request's own messages are rendered for the operation.
        return (request.result != null ? request.result.er : request.er).getResultJSON(request.operation);
    }

    /** A periodic survey (type 4) to no user group: stored with no select query (-1) and the times given. */
    @Test
    void aPeriodicSurveyIsAddedWithItsTimes() throws Exception {
        Entity survey = Entity.getByName("survey_main");
        // Guards that survey_main is served by the survey handler, so the later assertions test
        // that handler.
        assertEquals("SurveyMainHandler", survey.getHandlerInstance().getClass().getSimpleName());
        JSONObject input = new JSONObject().put("survey_name", "Quarterly satisfaction").put("type_id", 4).put("status_id", 2)
                .put("start_time", 1000L).put("end_time", 2000L);
        // An ADD with no id and no parent navigation; the new id is read back from the survey_main
        // object in the answer.
        JSONObject added = run(APIRequest.getInstance(new InputData(input, survey, null), null, false, EntityOperation.ADD));
        long id = added.getJSONObject("survey_main").getLong("survey_id");
        // The answer is passed as the failure message so a refused add shows its reason.
        assertEquals("-1", value("SELECT QUERYID FROM Survey_Main WHERE SURVEYID = ?", id), added.toString());
        assertEquals("1000", value("SELECT STARTTIME FROM Survey_Main WHERE SURVEYID = ?", id));
        assertEquals("Quarterly satisfaction", value("SELECT SURVEYNAME FROM Survey_Main WHERE SURVEYID = ?", id));
        // Lists up to 10 surveys; ids come back as JSON strings in the list, which is why the
        // match quotes the id.
        JSONObject listed = run(APIRequest.getInstance(new InputData(survey, new JSONObject().put("row_count", 10)), null, false, EntityOperation.GET));
        assertTrue(listed.getJSONArray("survey_mains").toString().contains("\"survey_id\":\"" + id + "\""), listed.toString());
        // a survey's name is its own (its primary field, which its history names): a second survey of that name is refused
        JSONObject again = run(APIRequest.getInstance(new InputData(new JSONObject(input.toString()), survey, null), null, false, EntityOperation.ADD));
        // The refusal is expected as status code 4008 on the survey_name field.
        assertTrue(again.toString().contains("\"status_code\":4008,\"field\":\"survey_name\""), again.toString());
    }

    private static String call(String base, String method, String path, String body) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(base + path)).header("Content-Type", "application/x-www-form-urlencoded")
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("administrator:administrator".getBytes(StandardCharsets.UTF_8)))
                .method(method, HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    /**
     * A periodic survey sent at once (loop_interval -1) goes to each user of its query (no share of them is set: all,
     * PCTUSER 100), queued and mailed by the task SendSurveyMailTemplate; its history shows it started.
     */
    @Test
    void aPeriodicSurveySentAtOnceIsMailedToEachUserOfItsQuery() throws Exception {
        // Port 0 binds a free port. close() decrements the count and only really closes on its
        // second call, so the socket survives the first mail's close and is shut after the second;
        // synchronized keeps the count consistent across threads.
        ServerSocket smtp = new ServerSocket(0) { // takes two mails, one after the other
            private int mails = 2;

            @Override
            public synchronized void close() throws IOException {
                if (--mails == 0) {
                    super.close();
                }
            }
        };
        // The second receive starts only when the first completes, and the two transcripts are
        // joined in order, so the future holds both conversations.
        CompletableFuture<String> mails = MiscEntityHandlersTest.receiveOneMail(smtp).thenCompose(first -> MiscEntityHandlersTest.receiveOneMail(smtp).thenApply(first::concat));
        // Port 0 again; the port actually bound is read from the connector below.
        Tomcat tomcat = SDServer.start(0);
        long id;
        try {
            String base = "http://localhost:" + tomcat.getConnector().getLocalPort() + "/";
            // Saves an outgoing mail server that points at the fake SMTP port; the settings page
            // reports success with "<dt>operation_success</dt>".
            assertTrue(call(base, "POST", "EMailDef.do", "mode=add&addEmailSetting=Save&mailType=outgoing&outgoingMailOption=javamail&incAuthType=basic&outAuthType=basic"
                    + "&outgoingHost=localhost&outgoingEmailType=smtp&outgoingPort=" + smtp.getLocalPort() + "&outgoingTlsEnabled=false&fromEmail=help%40example.com").contains("<dt>operation_success</dt>"));
            for (String name : new String[] {"Ann Reed", "Bob Stone"}) {
                String user = new JSONObject().put("user", new JSONObject().put("name", name).put("email_id", name.substring(0, 3).toLowerCase() + "@survey.example.com")).toString();
                assertTrue(call(base, "POST", "api/v3/users", "input_data=" + URLEncoder.encode(user, StandardCharsets.UTF_8)).contains("\"status\":\"success\""));
            }
            // Type 4 is periodic and loop_interval -1 sends it at once.
            String survey = "{\"survey_main\":{\"survey_name\":\"Right now\",\"type_id\":4,\"status_id\":4,\"loop_interval\":-1}}";
            id = new JSONObject(call(base, "POST", "api/v3/survey_mains", "input_data=" + URLEncoder.encode(survey, StandardCharsets.UTF_8))).getJSONObject("survey_main").getLong("survey_id");
            // initiate_survey is a PUT on the survey with empty input data.
            String started = call(base, "PUT", "api/v3/survey_mains/" + id + "/initiate_survey", "input_data={}");
            assertTrue(started.contains("sdp.admin.survey.started"), started);
            // Waits at most 20 seconds for both mails; a timeout throws and fails the test.
            String sent = mails.get(20, TimeUnit.SECONDS);
            assertTrue(sent.contains("RCPT TO:<ann@survey.example.com>") && sent.contains("RCPT TO:<bob@survey.example.com>"), sent);
            String history = call(base, "GET", "api/v3/survey_mains/" + id + "/history", "");
            // The expected history text comes from the resource bundle for the default locale, so
            // the check does not depend on the language.
            String start = new SDResourceBundle(Locale.getDefault()).getString("sdp.admin.survey.history.start");
            assertTrue(history.contains("\"current_value\":\"" + start + "\""), history);
        } finally {
            // Stopped and destroyed in finally so the server does not outlive a failed assertion.
            tomcat.stop();
            tomcat.destroy();
        }
        // each mailed survey is stamped sent, from which its link is valid
        assertEquals("2", value("SELECT COUNT(SENDTIME) FROM Survey_Response_Main WHERE SURVEYID = ?", id));
    }

    /** A survey on the requests (type 1) added without its interval is started: every ticket counts, and it runs from then on. */
    @Test
    void aRequestSurveyAddedWithoutItsIntervalIsStarted() throws Exception {
        Entity survey = Entity.getByName("survey_main");
        // A request survey (type 1) added with status 4 and no loop_interval.
        JSONObject added = run(APIRequest.getInstance(new InputData(new JSONObject().put("survey_name", "After each ticket").put("type_id", 1).put("status_id", 4),
                survey, null), null, false, EntityOperation.ADD));
        long id = added.getJSONObject("survey_main").getLong("survey_id");
        // The missing interval is stored as 1.
        assertEquals("1", value("SELECT LOOPINTERVAL FROM Survey_Main WHERE SURVEYID = ?", id), added.toString());
        // a survey is started only with an outgoing mail server, saved on the email settings' page (EMailDef.do)
        Tomcat tomcat = SDServer.start(0);
        try {
            HttpResponse<String> saved = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + tomcat.getConnector().getLocalPort() + "/EMailDef.do"))
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("administrator:administrator".getBytes(StandardCharsets.UTF_8)))
                    .POST(HttpRequest.BodyPublishers.ofString("mode=add&addEmailSetting=Save&mailType=outgoing&outgoingMailOption=javamail&incAuthType=basic&outAuthType=basic"
                            + "&outgoingHost=localhost&outgoingEmailType=smtp&outgoingPort=25&outgoingTlsEnabled=false&senderName=Help+Desk&fromEmail=help%40example.com")).build(), HttpResponse.BodyHandlers.ofString());
            // Port 25 here is only saved as a setting; no mail is received in this case.
            assertTrue(saved.body().contains("<dt>operation_success</dt>"), saved.body());
        } finally {
            tomcat.stop();
            tomcat.destroy();
        }
        // Custom-operation input carries the survey id; an UPDATE with convenienceOperationName
        // set is routed to initiate_survey.
        APIRequest start = APIRequest.getInstance(InputData.getInputDataForCustomOperation(new JSONObject(), survey, id), null, false, EntityOperation.UPDATE);
        start.convenienceOperationName = "initiate_survey";
        JSONObject started = run(start);
        // Started means STATUSID 1, replacing the 4 given on add.
        assertEquals("1", value("SELECT STATUSID FROM Survey_Main WHERE SURVEYID = ?", id), started.toString());
    }
}
