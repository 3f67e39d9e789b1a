/*
 * Stand-in for the incoming mail core's email command settings (the mail fetcher, a host, is not rebuilt): whether
 * a mail's subject may carry commands, and the markers that start them, kept in GlobalConfig (category
 * EmailCommand); none is on until set.
 */
package com.calvodex.servicedesk.mail.core;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;

public class EmailCommandConfig {

    private static final String CATEGORY = "EmailCommand";

    public static EmailCommandConfig getEmailCommandConfig() {
        return new EmailCommandConfig();
    }

    private static String value(String parameter, String defaultValue) {
        try {
            return GlobalConfigUtil.getInstance().getGlobalConfigValue(parameter, CATEGORY, defaultValue);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public boolean isEmailCommandEnabled() {
        return Boolean.parseBoolean(value("ENABLED", "false"));
    }

    public String getEmailCommandSubjectId() {
        return value("SUBJECT_ID", "@@SDP@@");
    }

    public boolean isZiaParserEnabled() {
        return Boolean.parseBoolean(value("ZIA_PARSER_ENABLED", "false"));
    }

    public String getZiaParserSubjectId() {
        return value("ZIA_PARSER_SUBJECT_ID", "@@ZIA@@");
    }

    /** To which mails the AI parser's how-to is appended ("all", or none). */
    public String getAppendZiaParserInfo() {
        return value("APPEND_ZIA_PARSER_INFO", "none");
    }

    /** The AI parser's how-to that the notices append (html or plain text); "" when none is set. */
    public String getZiaParserInfoContentForDollarVariable(boolean html) {
        String info = value("ZIA_PARSER_INFO", "");
        return html ? info : info.replaceAll("<br\\s*/?>", "\n").replaceAll("<[^>]+>", "");
    }
}
