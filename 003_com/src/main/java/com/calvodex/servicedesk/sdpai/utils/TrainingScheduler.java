package com.calvodex.servicedesk.sdpai.utils;

import com.adventnet.servicedesk.setup.util.CalendarScheduler;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Properties;
import org.json.JSONObject;

/**
 * The AI training's schedules (AIConfigUtil): a training job (its id) run by the task engine's "AITrainingTask" on a
 * schedule of the job's name. A periodic one runs every "interval" hours (default 24) from now; a calendar one once,
 * at its "date" (dd-MM-yyyy), "hour" and "minutes". The training itself is the AI service's (PlatformAIUtil).
 */
public class TrainingScheduler {

    public static final String TASK_NAME = "AITrainingTask";

    private TrainingScheduler() {
    }

    public static void handlePeriodicScheduling(Long jobId, JSONObject schedule) throws Exception {
        add(schedule.optString("schedule_name", "AITrainingSchedule") + "_" + jobId, System.currentTimeMillis(), schedule.optLong("interval", 24L));
    }

    public static void handleCalendarScheduling(Long jobId, JSONObject schedule, String scheduleName) throws Exception {
        Calendar at = Calendar.getInstance();
        if (schedule.has("date")) {
            at.setTime(new SimpleDateFormat("dd-MM-yyyy").parse(schedule.getString("date")));
        }
        at.set(Calendar.HOUR_OF_DAY, schedule.optInt("hour", at.get(Calendar.HOUR_OF_DAY)));
        at.set(Calendar.MINUTE, schedule.optInt("minutes", at.get(Calendar.MINUTE)));
        add(scheduleName + "_" + jobId, at.getTimeInMillis(), 0L);
    }

    private static void add(String scheduleName, long start, long hours) throws Exception {
        new CalendarScheduler().deleteExistingCalendarSchedules(scheduleName);
        Properties prop = new Properties();
        prop.setProperty("scheduleName", scheduleName);
        prop.setProperty("workflowName", TASK_NAME);
        prop.setProperty("scheduleType", "Hours");
        prop.setProperty("startDate", String.valueOf(start));
        prop.setProperty("timePeriod", String.valueOf(hours));
        new CalendarScheduler().addSchedule(prop);
    }
}
