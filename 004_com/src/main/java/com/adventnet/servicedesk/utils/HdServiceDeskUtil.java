package com.adventnet.servicedesk.utils;

/**
 * The service desk's util in the help desk build (the build that is not the asset build): the one that
 * the workflow engine takes as its ServiceDeskUtil there (WorkFlowRuleUtil loads it by name).
 */
public class HdServiceDeskUtil extends ServiceDeskUtil {

    private static final HdServiceDeskUtil INSTANCE = new HdServiceDeskUtil();

    public static HdServiceDeskUtil getInstance() {
        return INSTANCE;
    }
}
