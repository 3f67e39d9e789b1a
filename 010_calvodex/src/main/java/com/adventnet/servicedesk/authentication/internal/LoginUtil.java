package com.adventnet.servicedesk.authentication.internal;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;

/** Sign-in settings: the minutes after which a locked account opens again (Login setting UNLOCK_INTERVAL, default 30). */
public class LoginUtil {

    public int getUnlockIntervalTime() throws Exception {
        return Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue("UNLOCK_INTERVAL", "Login", "30"));
    }
}
