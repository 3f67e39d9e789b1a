package com.calvodex.servicedesk.notification.realtimenotification;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;

/** The real-time notifications' settings (global config, category RealTimeNotification). */
public class NotificationConfig {
    private static final NotificationConfig INSTANCE = new NotificationConfig();

    public static NotificationConfig getInstance() {
        return INSTANCE;
    }

    /** Whether the users on a page are told of each other's work there (PAGE_NOTIFICATIONS, on unless set to false). */
    public boolean isPageNotificationsEnabled() throws Exception {
        return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("PAGE_NOTIFICATIONS", "RealTimeNotification", "true"));
    }
}
