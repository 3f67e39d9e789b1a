package com.calvodex.zrmeinteg.config;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;

/** The settings of the remote-management integration (its GlobalConfig category ZRMEIntegration). */
public interface ConfigurationInterface {

    /** The setting's value; null when it is not set. */
    static String getConfigDetails(String key) throws Exception {
        return GlobalConfigUtil.getInstance().getGlobalConfigValue(key, "ZRMEIntegration");
    }
}
