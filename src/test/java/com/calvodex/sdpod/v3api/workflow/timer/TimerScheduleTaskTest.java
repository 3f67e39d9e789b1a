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
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import org.apache.catalina.startup.Tomcat;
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
		com.adventnet.servicedesk.server.TestDatabase.use("jdbc:h2:mem:timers;MODE=PostgreSQL;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;DB_CLOSE_DELAY=-1");
		tomcat = SDServer.start(0);
	}

	@AfterAll
	static void stop() throws Exception {
		tomcat.stop();
		tomcat.destroy();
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

	static JSONObject call(InputData input, EntityOperation operation) throws Exception {
		APIRequest request = APIRequest.getInstance(input, null, false, operation);
		Entity.getByName("urgency").getHandlerInstance().handleAPICall(request);
		return request.er.getResultJSON(operation).getJSONObject("urgency");
	}

	@Test
	void dueStageOfAnUrgencysTimerRunsItsFieldUpdate() throws Exception {
		TimerActionConfig config = (TimerActionConfig) WorkFlowConfig.ActionConfig.getActionConf("urgency", WorkFlowConfig.ActionType.TIMER).get();
		assertEquals(TimerScheduleTask.class, config.getTimerScheduleTaskClass());

		Entity urgency = Entity.getByName("urgency");
		long urgencyId = call(new InputData(new JSONObject().put("name", "Timed"), urgency, null), EntityOperation.ADD).getLong("id");

		long timerId = execute("INSERT INTO TimerAction (NAME, MODULEID, ISACTIVE, IS_SIMPLE_TIMER) VALUES ('Escalate', 1, TRUE, FALSE)");
		long stageId = execute("INSERT INTO TimerStages (TIMERID, NAME, STAGE_NO, INITIAL_DELAY_CONFIG) VALUES (?, 'First', 1, ?)", timerId,
				"{\"type\": \"USER_DEFINED_TIME\", \"time_interval\": {\"minutes\": 1}}");
		long actionId = execute("INSERT INTO WFAction (NAME, TYPE, MODULEID) VALUES ('Describe', 'field_update', 1)");
		execute("INSERT INTO WFFieldUpdateAction (ACTIONID, FIELD_NAME, FIELD_VALUE, ORDERID) VALUES (?, 'description', 'set by the timer', 1)", actionId);
		execute("INSERT INTO TimerStageActionMap (STAGEID, ACTIONID, ORDERID) VALUES (?, ?, 1)", stageId, actionId);
		long past = System.currentTimeMillis() - 60000;
		long scheduleId = execute("INSERT INTO TimerSchedule (TIMER_ID, STAGE_ID, MODULE_ID, WORKFLOW_TYPE, RUNNING_STATUS, SCHEDULE_TIME, CREATED_ON, STAGE_EXECUTED_COUNT, TOTAL_HOLD_DURATION, INPUTJSON) VALUES (?, ?, 1, ?, 1, ?, ?, 0, 0, '{}')",
				timerId, stageId, WorkFlowConfig.WorkFlowType.FLOW_BUILDER.getWorkFlowTypeId(), past, past - 60000);
		execute("INSERT INTO UrgencyTimerSchedule (URGENCYID, SCHEDULE_ID) VALUES (?, ?)", urgencyId, scheduleId);

		Scheduler.runTask(config.getTimerScheduleTaskClass().getName(), "urgency");

		assertEquals(4, ((Number) query("SELECT RUNNING_STATUS FROM TimerSchedule WHERE SCHEDULE_ID = ?", scheduleId)).intValue());
		assertEquals("set by the timer", call(new InputData((JSONObject) null, urgency, urgencyId), EntityOperation.GET).getString("description"));
	}

	@Test
	void dueStageOfAnUrgencysTimerRunsItsDuringRuleBeforeTheUpdateIsWritten() throws Exception {
		TimerActionConfig config = (TimerActionConfig) WorkFlowConfig.ActionConfig.getActionConf("urgency", WorkFlowConfig.ActionType.TIMER).get();
		Entity urgency = Entity.getByName("urgency");
		long urgencyId = call(new InputData(new JSONObject().put("name", "Watched"), urgency, null), EntityOperation.ADD).getLong("id");

		long timerId = execute("INSERT INTO TimerAction (NAME, MODULEID, ISACTIVE, IS_SIMPLE_TIMER) VALUES ('Watch', 1, TRUE, FALSE)");
		long stageId = execute("INSERT INTO TimerStages (TIMERID, NAME, STAGE_NO, INITIAL_DELAY_CONFIG) VALUES (?, 'First', 1, ?)", timerId,
				"{\"type\": \"USER_DEFINED_TIME\", \"time_interval\": {\"minutes\": 1}}");
		long ruleId = execute("INSERT INTO WFRule (NAME, MODULEID, RULE_TYPE, ORDERID, TIME_TO_EXECUTE) VALUES ('While watched', 1, 'PRE_RULES', 1, 'any_time')");
		long actionId = execute("INSERT INTO WFAction (NAME, TYPE, MODULEID) VALUES ('Mark', 'field_update', 1)");
		execute("INSERT INTO WFFieldUpdateAction (ACTIONID, FIELD_NAME, FIELD_VALUE, ORDERID) VALUES (?, 'description', 'set while watched', 1)", actionId);
		execute("INSERT INTO WFRule_Action_Map (RULEID, ACTIONID, ORDERID) VALUES (?, ?, 1)", ruleId, actionId);
		execute("INSERT INTO TimerStageDuringRuleMap (STAGEID, RULEID, ORDERID) VALUES (?, ?, 1)", stageId, ruleId);
		long past = System.currentTimeMillis() - 60000;
		long scheduleId = execute("INSERT INTO TimerSchedule (TIMER_ID, STAGE_ID, MODULE_ID, WORKFLOW_TYPE, RUNNING_STATUS, SCHEDULE_TIME, CREATED_ON, STAGE_EXECUTED_COUNT, TOTAL_HOLD_DURATION, INPUTJSON) VALUES (?, ?, 1, ?, 1, ?, ?, 0, 0, '{}')",
				timerId, stageId, WorkFlowConfig.WorkFlowType.FLOW_BUILDER.getWorkFlowTypeId(), past, past - 60000);
		execute("INSERT INTO UrgencyTimerSchedule (URGENCYID, SCHEDULE_ID) VALUES (?, ?)", urgencyId, scheduleId);

		Scheduler.runTask(config.getTimerScheduleTaskClass().getName(), "urgency");

		assertEquals("set while watched", call(new InputData((JSONObject) null, urgency, urgencyId), EntityOperation.GET).getString("description"));
	}
}
