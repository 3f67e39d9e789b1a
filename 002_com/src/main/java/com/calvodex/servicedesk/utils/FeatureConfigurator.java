package com.calvodex.servicedesk.utils;

import java.io.InputStream;
import java.util.Properties;

/**
 * The switches of the features that the code turns on or off, which no file of the tree held:
 * written from its callers, with only the switches that they read. Each is read once from
 * feature-configuration.properties (on the class path); a switch that the file does not name is off.
 */
public class FeatureConfigurator {

    private static final Properties FEATURES = new Properties();

    static {
        try (InputStream in = FeatureConfigurator.class.getResourceAsStream("/feature-configuration.properties")) {
            if (in != null) {
                FEATURES.load(in);
            }
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private static boolean on(String feature) {
        return Boolean.parseBoolean(FEATURES.getProperty(feature));
    }

    public static final boolean IS_SAML_ENABLED = on("IS_SAML_ENABLED");
    public static final boolean IS_OLA_REPORTS_ENABLED = on("IS_OLA_REPORTS_ENABLED");
    public static final boolean IS_TIMEELAPSED_REPORTS_ENABLED = on("IS_TIMEELAPSED_REPORTS_ENABLED");
    public static final boolean IS_SGT_BASED_REPORTS_ENABLED = on("IS_SGT_BASED_REPORTS_ENABLED");
    public static final boolean IS_TASK_WORKLOG_REPORT_ENHANCEMENT_ENABLED = on("IS_TASK_WORKLOG_REPORT_ENHANCEMENT_ENABLED");
    public static final boolean IS_EXTERNAL_CHAT_ENABLED = on("IS_EXTERNAL_CHAT_ENABLED");
    public static final boolean IS_INCLUDE_CRITERIA_ENABLED_IN_CHAT = on("IS_INCLUDE_CRITERIA_ENABLED_IN_CHAT");
    public static final boolean IS_USER_GROUPS_ENABLED_IN_CHAT = on("IS_USER_GROUPS_ENABLED_IN_CHAT");
    public static final boolean IS_REQUESTERS_ADVISORY_ENABLED = on("IS_REQUESTERS_ADVISORY_ENABLED");
    public static final boolean IS_ZOOM_VISIBLE_IN_UI = on("IS_ZOOM_VISIBLE_IN_UI");
    public static final boolean IS_SALESREP_ENABLED = on("IS_SALESREP_ENABLED");
    public static final boolean IS_SLA_BELL_AND_MOBILE_NOTIFICATION_FEATURE_ENABLED = on("IS_SLA_BELL_AND_MOBILE_NOTIFICATION_FEATURE_ENABLED");
}
