/*
 * Rule configuration whose default conf file is business_rules_default_conf.json, prefixed with
 * the platform file separator.
 */
package com.calvodex.sdpod.v3api.workflow.config;

import java.io.File;

public class BusinessRuleConfig extends RuleConfig {

    protected static String defaultBusinessRuleConfFilePath = File.separator+"business_rules_default_conf.json";

    @Override
    protected String getDefaultConfFilePath() {
        return defaultBusinessRuleConfFilePath;
    }
}
