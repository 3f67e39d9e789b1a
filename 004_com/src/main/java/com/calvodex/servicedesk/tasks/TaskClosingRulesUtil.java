package com.calvodex.servicedesk.tasks;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The tasks' closing rules: what completes a task (the Task setting CLOSING_RULES_STATUS: "closed", only the Closed
 * status, else "completed", any status that is not pending) and the fields a task must have filled to complete.
 */
public class TaskClosingRulesUtil {

    private static final TaskClosingRulesUtil INSTANCE = new TaskClosingRulesUtil();

    public static TaskClosingRulesUtil getInstance() {
        return INSTANCE;
    }

    public String getTaskClosingRulesStatus() throws Exception {
        String status = GlobalConfigUtil.getInstance().getGlobalConfigValue("CLOSING_RULES_STATUS", "Task");
        return status == null ? "completed" : status;
    }

    /** The mandatory field counts as filled (and leaves the list of the unfilled) when its value is given: not null, not empty, not false. */
    public void validateFormMethodValue(Object value, String field, List<String> notFulfilled) {
        boolean filled = value != null && !JSONObject.NULL.equals(value) && !Boolean.FALSE.equals(value)
                && !(value instanceof String && ((String) value).trim().isEmpty())
                && !(value instanceof JSONArray && ((JSONArray) value).length() == 0)
                && !(value instanceof Collection && ((Collection) value).isEmpty());
        if (filled) {
            notFulfilled.remove(field);
        }
    }

    /** The fields' names as the user reads them (sdp.tasks.closingrules.FIELD, else the field's own), in a list. */
    public List<String> getMandatoryFieldsI18NedValues(List<String> fields, boolean encode) {
        List<String> names = new ArrayList<>();
        for (String field : fields) {
            String key = "sdp.tasks.closingrules." + field;
            String name = SDPAPIUtil.getI18NString(key);
            names.add(key.equals(name) ? field : name);
        }
        return names;
    }
}
