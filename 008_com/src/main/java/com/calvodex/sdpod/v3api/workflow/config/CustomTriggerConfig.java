/*
 * Rule configuration whose default conf file is custom_trigger_default_conf.json, prefixed with
 * the platform file separator.
 */
package com.calvodex.sdpod.v3api.workflow.config;

import java.io.File;

public class CustomTriggerConfig extends RuleConfig {

    protected static String defaultCustomTriggerConfFilePath = File.separator+"custom_trigger_default_conf.json";

    @Override
    protected String getDefaultConfFilePath() {
        return defaultCustomTriggerConfFilePath;
    }
}
