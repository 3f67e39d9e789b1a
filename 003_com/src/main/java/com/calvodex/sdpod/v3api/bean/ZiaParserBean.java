package com.calvodex.sdpod.v3api.bean;

/**
 * The AI mail parser's settings of a module (entity zia_parser: the mail subject that calls it, the record fields it
 * fills, the actions it may not take, whether it is on; "moduleid" is its AI module), as ZiaParserValidator reads and
 * sets them; which no file of the tree held. Lists are kept comma separated.
 */
public class ZiaParserBean extends EntityBeanObject {

    public String getSubject() {
        return optString("subject");
    }

    public String getIncludedFields() {
        return optString("included_fields");
    }

    public void setIncludedFields(String fields) {
        put("included_fields", fields);
    }

    public String getExcludedActions() {
        return optString("excluded_actions");
    }

    public void setExcludedActions(String actions) {
        put("excluded_actions", actions);
    }

    public boolean isEnabled() {
        return optBoolean("enabled");
    }

    public void setEnabled(boolean enabled) {
        put("enabled", enabled);
    }
}
