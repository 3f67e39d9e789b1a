/*
 * Stand-in for the AI assistant's plug-in (the chat bot's service, another program, which this server does not reach):
 * it is told nothing and sets no row count of its services.
 */
package com.calvodex.servicedesk.utils;

import java.util.logging.Logger;

public class ZiaPluginUtil {

    private static final ZiaPluginUtil INSTANCE = new ZiaPluginUtil();

    public static ZiaPluginUtil getInstance() {
        return INSTANCE;
    }

    /** The bot's mode changed (ask_zia or the classic bot): the plug-in is not reached, so it is only logged. */
    public void askZiaToggled(String botType) {
        Logger.getLogger(ZiaPluginUtil.class.getName()).info("The chat bot's mode is now " + (botType == null ? "classic_bot" : botType));
    }

    /** How many rows the bot's service lists show: none set (0), the caller's own count stands. */
    public int getServiceRowCount(String botId) {
        return 0;
    }
}
