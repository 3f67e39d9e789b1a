package com.calvodex.sdpod.v3api.utils.project;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;

/**
 * The tasks' automatic calculations, global settings of category Task (off unless set to "true"): whether a
 * parent task's status carries down to its child tasks (TOP_BOTTOM_PROPAGATION), and whether a parent task is
 * closed by itself once its child tasks are (AUTO_CLOSE).
 */
public class AutoCalculationUtil {

    private AutoCalculationUtil() {
    }

    private static boolean isEnabled(String parameter) {
        try {
            return "true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue(parameter, "Task"));
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isTopBottomPropagation() {
        return isEnabled("TOP_BOTTOM_PROPAGATION");
    }

    public static boolean isAutoClose() {
        return isEnabled("AUTO_CLOSE");
    }
}
