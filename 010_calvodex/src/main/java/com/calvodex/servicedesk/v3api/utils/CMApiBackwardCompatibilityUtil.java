package com.calvodex.servicedesk.v3api.utils;

import org.json.JSONObject;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.servicedesk.actionplugin.executor.ExternalActionExecutorData;

/**
 * The older API form of custom modules, which a module may still be set to answer in (its setting
 * of the CMAPIBackwardCompatibility category). This program keeps no older form of custom modules'
 * fields, so list requests and the data of external actions pass as they are.
 */
public class CMApiBackwardCompatibilityUtil {

    public static boolean isBackwardCompatibilityEnabledInDB(String module) throws Exception {
        return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue(module, "CMAPIBackwardCompatibility"));
    }

    public static ListInfo modifyListInfo(ListInfo listInfo, APIRequest apiRequest, String module) {
        return listInfo;
    }

    public static void handleBackwardCompatibility(ExternalActionExecutorData executorData, String actionType, JSONObject returnJSON, String module) {
    }
}
