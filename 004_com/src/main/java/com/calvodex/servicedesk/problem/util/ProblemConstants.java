package com.calvodex.servicedesk.problem.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The problem's closure actions (ProblemAPIUtil.handleClosureAction) and the resource keys of their names. */
public final class ProblemConstants {

    private ProblemConstants() {
    }

    /** Notify the technicians, notify the requesters, copy the resolution to the incidents, close the incidents. */
    public static final List<String> PROBLEM_CLOSURE_ACTION_LIST = Collections.unmodifiableList(Arrays.asList("pr_not_tech", "pr_not_req", "copyresolution", "closeincidents"));

    public static final Map<String, String> PROBLEM_CLOSURE_ACTION_TO_DISPLAY_KEY_MAP;

    static {
        Map<String, String> keys = new HashMap<>();
        keys.put("pr_not_tech", "sdp.problem.closure.notify.technicians");
        keys.put("pr_not_req", "sdp.problem.closure.notify.requesters");
        keys.put("copyresolution", "sdp.problem.closure.copy.resolution");
        keys.put("closeincidents", "sdp.problem.closure.close.incidents");
        PROBLEM_CLOSURE_ACTION_TO_DISPLAY_KEY_MAP = Collections.unmodifiableMap(keys);
    }
}
