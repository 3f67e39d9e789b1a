/*
 * Maps short internal codes for maintenance history operations, schedule fields, weekdays,
 * frequencies and months to dotted message keys, and defines the three maintenance state codes.
 * Each map is filled once by a double-brace initializer, which builds an anonymous HashMap
 * subclass. It is then wrapped in Collections.unmodifiableMap, so any later put or remove throws
 * UnsupportedOperationException. MaintenanceUtil compares stored states with these codes, and it
 * writes history operation codes that appear as keys in OPERATION_DISPLAY_NAMES.
 */
package com.calvodex.sdpod.v3api.utils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class MaintenanceConstants {

    /**
     * State codes: 1 is enabled, 0 is disabled (suspended), and 2 is completed; MaintenanceUtil
     * refuses both enable and suspend for a record in state 2.
     */
    public static final Integer MAINTENANCE_STATE_ENABLE = 1;
    public static final Integer MAINTENANCE_STATE_DISABLE = 0;
    public static final Integer MAINTENANCE_STATE_COMPLETED = 2;

    /**
     * The keys "maintenancestate_update" and "schedule_update" are the OPERATION values that
     * MaintenanceUtil writes into MaintenanceHistory rows.
     */
    public static final Map<String, String> OPERATION_DISPLAY_NAMES = Collections.unmodifiableMap(new HashMap<String, String>() {{
        put("add", "maintenance.historyOperation.add");
        put("edit", "maintenance.historyOperation.edit");
        put("attachment_add", "sdp.solutions.attachments.addedby");
        put("attachment_delete", "sdp.solutions.attachments.deletedby");
        put("resources_edit", "common.update_resources");
        put("task_add", "common.taskadded");
        put("task_delete", "common.taskdeleted");
        put("newrequest", "common.request.created");
        put("maintenancestate_update", "maintenance.history.state.updated");
        put("schedule_update", "maintenance.history.schedule.updated");
    }});

    /**
     * The keys are lower-case schedule field names; a name missing from the map gives null from
     * get.
     */
    public static final Map<String, String> FIELD_DISPLAY_NAMES = Collections.unmodifiableMap(new HashMap<String, String>() {{
        put("frequency", "sdp.notifiaction.frequency");
        put("start_time", "sdp.admin.operatinghours.workingtime.starttime");
        put("repeat_end", "schedule.repeatends");
        put("repeat_every", "schedule.runevery");
        put("weekly", "schedule.weekly.config");
        put("monthly", "schedule.monthly.config");
        put("yearly", "schedule.yearly.config");
    }});

    /**
     * The day keys run from "1" for Sunday to "7" for Saturday, the same numbering as
     * java.util.Calendar.DAY_OF_WEEK. They are strings, so callers must pass String.valueOf(day)
     * and not an Integer.
     */
    public static final Map<String, String> DAY_OF_WEEK_DISPLAY_NAMES = Collections.unmodifiableMap(new HashMap<String, String>() {{
        put("1", "sdp.days.sun");
        put("2", "sdp.days.mon");
        put("3", "sdp.days.tue");
        put("4", "sdp.days.wed");
        put("5", "sdp.days.thu");
        put("6", "sdp.days.fri");
        put("7", "sdp.days.sat");
    }});

    public static final Map<String, String> FREQUENCY_DISPLAY_NAMES = Collections.unmodifiableMap(new HashMap<String, String>() {{
        put("once", "common.once");
        put("daily", "common.daily");
        put("weekly", "common.weekly");
        put("monthly", "sdp.inventory.detailAsset.DepreciationMonthly");
        put("yearly", "common.yearly");
    }});

    /**
     * The month keys are zero-based, from "0" for January to "11" for December, like
     * java.util.Calendar.MONTH. So month 12 has no entry, and get returns null for it.
     */
    public static final Map<String, String> MONTH_OF_YEAR_DISPLAY_NAMES = Collections.unmodifiableMap(new HashMap<String, String>() {{
        put("0", "sdp.month.jan");
        put("1", "sdp.month.feb");
        put("2", "sdp.month.mar");
        put("3", "sdp.month.apr");
        put("4", "sdp.month.may");
        put("5", "sdp.month.jun");
        put("6", "sdp.month.jul");
        put("7", "sdp.month.aug");
        put("8", "sdp.month.sep");
        put("9", "sdp.month.oct");
        put("10", "sdp.month.nov");
        put("11", "sdp.month.dec");
    }});
}
