/*
 * Starts the test server once, then checks two server-side jobs through the program's own classes
 * and database rather than over HTTP. The first test builds a request ADD and calls the entity's
 * handler directly. An exception it throws is folded into the request's own response, so the
 * status code is read from the result JSON either way, and the test then checks that no WorkOrder
 * row was written. The second test inserts a prediction and its module mapping and schedules that
 * module's training job. While it polls the task tables until the run has finished, it captures
 * what ZiaOperationHandler's logger records. The sql helper does every insert and count.
 */
package com.calvodex.sdpod.v3api.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.server.TestServer;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.servicedesk.sdpai.utils.AIConfigUtil;
import com.calvodex.servicedesk.sdpai.utils.AIUtil;

import com.calvodex.servicedesk.sdpai.utils.ZiaOperationHandler;

import java.text.MessageFormat;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.apache.catalina.startup.Tomcat;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/** The request side's jobs of parts 001 to 007 and 013 (#19): the request's listener, the AI training task. */
@Tag("server")
class RequestSideJobsTest {

    /**
     * Neither test calls the server through this field; starting it is what the tests need before
     * they touch RelationalAPI, Entity and the schedules.
     */
    static Tomcat tomcat;

    @BeforeAll
    static void start() throws Exception {
        tomcat = TestServer.start();
    }

    /**
     * Runs one parameterised statement and returns one long, binding values to the ? marks in
     * order from index 1. For text beginning exactly with SELECT (case-sensitive, no leading
     * space) it returns the first column of the first row, or 0 when there is no row. For anything
     * else it returns the first generated key when that key is a Number, else 0. For example, a
     * COUNT(*) query with one match returns 1, and an INSERT returns the new row's id.
     */
    private static long sql(String sql, Object... values) throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection();
                PreparedStatement ps = c.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            if (sql.startsWith("SELECT")) {
                try (ResultSet rs = ps.executeQuery()) {
                    return rs.next() ? rs.getLong(1) : 0;
                }
            }
            ps.executeUpdate();
            try (ResultSet keys = ps.getGeneratedKeys()) {
                // An update that yields no key, or a key that is not numeric, gives 0 rather than
                // an exception.
                return keys.next() && keys.getObject(1) instanceof Number ? keys.getLong(1) : 0;
            }
        }
    }

    /** The request entity runs WorkOrderListener; a request's add stays behind the Requests licence, which the program has not. */
    @Test
    void requestsRunTheirListenerBehindTheRequestsLicence() throws Exception {
        Entity request = Entity.getByName("request");
        assertTrue(request.getListeners().stream().anyMatch(l -> l instanceof WorkOrderListener), request.getListeners().toString());
        // The input is shaped like the API's input_data: the entity's name wrapping its fields,
        // here only the subject.
        APIRequest add = APIRequest.getInstance(new InputData(new JSONObject().put("request", new JSONObject().put("subject", "Printer jams")), request, null), null, false, EntityOperation.ADD);
        // A thrown exception is recorded as a failure message on the request's own response, so
        // the assertion below reads the same JSON whether the handler reported the refusal or
        // threw it.
        try {
            add.entity.getHandlerInstance().handleAPICall(add);
        } catch (Exception ex) {
            EntityMessages messages = new EntityMessages();
            messages.addFailure(ex);
            add.er.addMessages(messages);
        }
        // Uses the result's response when the handler set a result; otherwise it uses the
        // request's own, which is where the caught failure went.
        JSONObject result = (add.result != null ? add.result.er : add.er).getResultJSON(add.operation);
        assertEquals(7001, result.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code"), result.toString());
        // The refusal must leave nothing behind: no WorkOrder carries the subject.
        assertEquals(0, sql("SELECT COUNT(*) FROM WorkOrder WHERE TITLE = ?", "Printer jams"));
    }

    /**
     * A training job scheduled as AIConfigUtil schedules it (once, now) is run by the task engine's AITrainingTask, which
     * hands the job's module to the AI service (its stand-in logs the training it is asked for).
     */
    @Test
    void theScheduledTrainingJobHandsItsModuleToTheAIService() throws Exception {
        // The prediction's generated key links the mapping, and the mapping's generated key is the
        // module whose training job id is looked up.
        long prediction = sql("INSERT INTO ZIA_PREDICTIONS (INTERNALNAME) VALUES (?)", "templateprediction");
        long module = sql("INSERT INTO Zia_Module_Prediction_Mapping (PREDICTIONID, ENABLED) VALUES (?, TRUE)", prediction);
        Long jobId = AIUtil.getTrainingJobID(module);
        // Records can arrive on whichever thread runs the task, while this thread reads the list
        // after the wait, so the list has to be safe across threads.
        List<String> trainings = new CopyOnWriteArrayList<>();
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                // Fills the record's {0}-style placeholders with its parameters, so the assertion
                // compares finished text.
                trainings.add(MessageFormat.format(record.getMessage(), record.getParameters()));
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        Logger service = Logger.getLogger(ZiaOperationHandler.class.getName());
        // The handler is removed in finally, so a wait that times out does not leave it on the
        // shared logger for later tests.
        service.addHandler(handler);
        try {
            runTrainingSchedule(jobId);
        } finally {
            service.removeHandler(handler);
        }
        // Exactly one message is expected; none, or a second training message, fails the test.
        assertEquals(List.of("The AI service is not reached: no create training of templateprediction"), trainings);
    }

    /** Adds the job's schedule (AIConfigUtil: once, now) and waits for the task engine to have run it. */
    private static void runTrainingSchedule(Long jobId) throws Exception {
        AIConfigUtil.addTrainingSchedule(jobId, "AITrainingSchedule");
        long until = System.currentTimeMillis() + 30000;
        // The schedule row is named after the passed name plus "_" and the job id (job 5 gives
        // AITrainingSchedule_5). The loop ends once a Task_Input row of that schedule has a finish
        // time.
        while (sql("SELECT COUNT(*) FROM Task_Input t JOIN Schedule s ON s.SCHEDULE_ID = t.SCHEDULE_ID WHERE s.SCHEDULE_NAME = ? AND t.EXECUTION_FINISH_TIME IS NOT NULL", "AITrainingSchedule_" + jobId) == 0) {
            // Checked every 200 ms; after 30 seconds the test fails instead of hanging.
            assertTrue(System.currentTimeMillis() < until, "the training schedule did not run");
            Thread.sleep(200);
        }
    }
}
