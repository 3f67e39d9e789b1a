/*
 * Starts one server on an in-memory H2 database for the whole class. Each test then builds an
 * urgency and a timer through the entity API and writes the due schedule rows for them straight
 * into the tables with JDBC. It runs the timer task by the class name that the urgency's timer
 * config gives, then reads the urgency back to see the stage's action applied. All helpers share
 * that one database: execute and query open their own connection for each statement, while call
 * and add go through the urgency or named entity handler.
 */
package com.calvodex.sdpod.v3api.workflow.timer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.server.SDServer;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.workflow.config.TimerActionConfig;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import org.apache.catalina.startup.Tomcat;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The urgency's timer conf (urgency_timers_conf.json) names the task that runs due timer stages; the task,
 * run as the task engine runs it, fires an urgency's stage whose schedule time has passed.
 */
class TimerScheduleTaskTest {

	static Tomcat tomcat;

	@BeforeAll
	static void start() throws Exception {
		// The database URL is set before SDServer.start. DB_CLOSE_DELAY=-1 keeps the in-memory
		// database alive between the short-lived connections the helpers open and close; without
		// it, the database would be dropped when the last connection closed.
		com.adventnet.servicedesk.server.TestDatabase.use("jdbc:h2:mem:timers;MODE=PostgreSQL;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;DB_CLOSE_DELAY=-1");
		// Port 0 lets the connector take any free port; no test in this class talks HTTP, so the
		// port is never read.
		tomcat = SDServer.start(0);
	}

	@AfterAll
	static void stop() throws Exception {
		// Stopped and then destroyed, so the connector and its threads are released after the last
		// test.
		tomcat.stop();
		tomcat.destroy();
	}

	/**
	 * Runs one insert, update or delete with the values bound in order as parameters 1, 2 and so
	 * on. It returns the first generated key, or 0 when the statement generates none. Callers that
	 * insert into a table with no generated key ignore the result.
	 */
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

	/**
	 * Returns the first column of the first row, or null when no row matches. Callers cast the
	 * result to Number, so an empty result fails there with a NullPointerException.
	 */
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

	/**
	 * Runs one operation through the urgency handler and reads the answer from request.er only,
	 * with no help desk set in MDHThreadLocal, unlike add. It gives the urgency object of the
	 * result JSON, such as its id after ADD or its description after GET.
	 */
	static JSONObject call(InputData input, EntityOperation operation) throws Exception {
		APIRequest request = APIRequest.getInstance(input, null, false, operation);
		Entity.getByName("urgency").getHandlerInstance().handleAPICall(request);
		return request.er.getResultJSON(operation).getJSONObject("urgency");
	}

	/** Adds a record of that entity through the entity API as its user adds it (in the default help desk); the record answered. */
	static JSONObject add(String entityName, JSONObject input) throws Exception {
		APIRequest request = APIRequest.getInstance(new InputData(input, Entity.getByName(entityName), null), null, false, EntityOperation.ADD);
		// The help desk id is set only around the handler call and cleared in finally, so a
		// failing call leaves no help desk on this thread for the next call.
		MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
		try {
			request.entity.getHandlerInstance().handleAPICall(request);
		} finally {
			MDHThreadLocal.setHelpdeskId(null);
		}
		// The answer is taken from request.result's er when the handler set a result, otherwise
		// from request.er.
		JSONObject response = (request.result != null ? request.result.er : request.er).getResultJSON(EntityOperation.ADD);
		// The whole response is the assertion message, so a failed add shows what the API
		// answered.
		assertEquals("success", response.getJSONObject("response_status").getString("status"), response.toString());
		return response.getJSONObject(entityName);
	}

	/** A field update action of the urgency setting its description, added alone (wfaction); gives its id. */
	static long action(String name, String description) throws Exception {
		return add("wfaction", new JSONObject().put("name", name).put("module", new JSONObject().put("name", "urgency")).put("type", "field_update").put("sub_type", "conditional_action")
				.put("field_update", new JSONArray().put(new JSONObject().put("name", "description").put("value", description)))).getLong("id");
	}

	/** A timer of the urgency with one stage due a minute after it starts, with those actions. */
	static JSONObject timer(String name, Long... actionIds) {
		// Each action is referred to by id only, in the order given; with no ids the stage gets an
		// empty actions array, as in the during-rule test.
		JSONArray actions = new JSONArray();
		for (Long id : actionIds) {
			actions.put(new JSONObject().put("id", id));
		}
		return new JSONObject().put("name", name).put("module", new JSONObject().put("name", "urgency")).put("stages", new JSONArray().put(new JSONObject().put("name", "First")
				.put("stage_number", 1).put("actions", actions).put("initial_delay_configuration", new JSONObject().put("type", "USER_DEFINED_TIME").put("time_interval", new JSONObject().put("minutes", 1)))));
	}

	@Test
	void dueStageOfAnUrgencysTimerRunsItsFieldUpdate() throws Exception {
		// The task class this config names is checked here and is the one run below.
		TimerActionConfig config = (TimerActionConfig) WorkFlowConfig.ActionConfig.getActionConf("urgency", WorkFlowConfig.ActionType.TIMER).get();
		assertEquals(TimerScheduleTask.class, config.getTimerScheduleTaskClass());

		Entity urgency = Entity.getByName("urgency");
		long urgencyId = call(new InputData(new JSONObject().put("name", "Timed"), urgency, null), EntityOperation.ADD).getLong("id");

		long actionId = action("Describe", "set by the timer");
		long timerId = add("timer", timer("Escalate", actionId)).getLong("id");
		// The timer was added with one stage, so the only TimerStages row of that timer is its
		// stage.
		long stageId = ((Number) query("SELECT ID FROM TimerStages WHERE TIMERID = ?", timerId)).longValue();
		// the schedule by SQL: a flow-type timer's schedule is made by a flow's timer statement, which the urgency's flows don't have
		long past = System.currentTimeMillis() - 60000;
		long scheduleId = execute("INSERT INTO TimerSchedule (TIMER_ID, STAGE_ID, MODULE_ID, WORKFLOW_TYPE, RUNNING_STATUS, SCHEDULE_TIME, CREATED_ON, STAGE_EXECUTED_COUNT, TOTAL_HOLD_DURATION, INPUTJSON) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
				timerId, stageId, 1, WorkFlowConfig.WorkFlowType.FLOW_BUILDER.getWorkFlowTypeId(), 1, past, past - 60000, 0, 0, "{}");
		// Ties the schedule to the urgency so the fired stage acts on this record; the table
		// generates no key, so the return value is unused.
		execute("INSERT INTO UrgencyTimerSchedule (URGENCYID, SCHEDULE_ID) VALUES (?, ?)", urgencyId, scheduleId);

		// Runs the task by class name for the urgency module, as the task engine would.
		Scheduler.runTask(config.getTimerScheduleTaskClass().getName(), "urgency");

		// The schedule's running status is expected to have moved from the 1 it was written with
		// to 4 once the stage fired.
		assertEquals(4, ((Number) query("SELECT RUNNING_STATUS FROM TimerSchedule WHERE SCHEDULE_ID = ?", scheduleId)).intValue());
		// GET with no input and the urgency's id reads the record back; the description shows that
		// the stage's field update was applied.
		assertEquals("set by the timer", call(new InputData((JSONObject) null, urgency, urgencyId), EntityOperation.GET).getString("description"));
	}

	@Test
	void dueStageOfAnUrgencysTimerRunsItsDuringRuleBeforeTheUpdateIsWritten() throws Exception {
		TimerActionConfig config = (TimerActionConfig) WorkFlowConfig.ActionConfig.getActionConf("urgency", WorkFlowConfig.ActionType.TIMER).get();
		Entity urgency = Entity.getByName("urgency");
		long urgencyId = call(new InputData(new JSONObject().put("name", "Watched"), urgency, null), EntityOperation.ADD).getLong("id");

		// This timer's stage has no actions of its own, so only the during rule mapped below can
		// change the description.
		long timerId = add("timer", timer("Watch")).getLong("id");
		long stageId = ((Number) query("SELECT ID FROM TimerStages WHERE TIMERID = ?", timerId)).longValue();
		// The action is added after the timer and is reached only through the rule.
		long actionId = action("Mark", "set while watched");
		// the stage's during rule and its maps by SQL: the urgency's stage rules conf names no rule entity (wfrule names no
		// module) and no entity definition serves TimerStageDuringRuleMap
		long ruleId = execute("INSERT INTO WFRule (NAME, MODULEID, RULE_TYPE, ORDERID, TIME_TO_EXECUTE) VALUES (?, ?, ?, ?, ?)", "While watched", 1, "PRE_RULES", 1, "any_time");
		// Links the action to the rule at order 1, using the rule id generated by the previous
		// insert.
		execute("INSERT INTO WFRule_Action_Map (RULEID, ACTIONID, ORDERID) VALUES (?, ?, ?)", ruleId, actionId, 1);
		// Ties the rule to the timer's single stage.
		execute("INSERT INTO TimerStageDuringRuleMap (STAGEID, RULEID, ORDERID) VALUES (?, ?, ?)", stageId, ruleId, 1);
		long past = System.currentTimeMillis() - 60000;
		long scheduleId = execute("INSERT INTO TimerSchedule (TIMER_ID, STAGE_ID, MODULE_ID, WORKFLOW_TYPE, RUNNING_STATUS, SCHEDULE_TIME, CREATED_ON, STAGE_EXECUTED_COUNT, TOTAL_HOLD_DURATION, INPUTJSON) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
				timerId, stageId, 1, WorkFlowConfig.WorkFlowType.FLOW_BUILDER.getWorkFlowTypeId(), 1, past, past - 60000, 0, 0, "{}");
		execute("INSERT INTO UrgencyTimerSchedule (URGENCYID, SCHEDULE_ID) VALUES (?, ?)", urgencyId, scheduleId);

		Scheduler.runTask(config.getTimerScheduleTaskClass().getName(), "urgency");

		// The description can come only from the rule's action, since the stage itself runs none.
		assertEquals("set while watched", call(new InputData((JSONObject) null, urgency, urgencyId), EntityOperation.GET).getString("description"));
	}
}
