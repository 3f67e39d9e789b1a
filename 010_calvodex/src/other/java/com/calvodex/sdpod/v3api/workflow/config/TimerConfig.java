/*
 * Holds the timer settings of a rule config and lists which of them, on top of the parent's keys,
 * may be sent to the client.
 */
package com.calvodex.sdpod.v3api.workflow.config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class TimerConfig extends RuleConfig {

    protected String 	timer_url;

    protected String timer_entity_name;
    protected String timer_entity_key_singular;

    protected String during_rule_url;
    protected String during_rule_entity_key_singular;

    protected String after_rule_url;
    protected String after_rule_entity_key_singular;

    protected Boolean has_templates;
    protected String templates_response_key;

    protected Boolean group_roles_dollar_var_supported;
    protected Boolean criteria_have_csi_dependency;

    protected String initial_delay_default_date;
    protected String initial_delay_default_relative_date;
    protected JSONObject default_data;
    protected String default_apply_during;
    protected Boolean is_business_hours_config_needed;
    protected int max_timer_count = 10;
    protected String help_card;

    @Override
    public List<String> getAllowedKeysForClient() {
        // Copies the parent's list before adding to it, so the parent's list is left unchanged.
        // timer_entity_name and max_timer_count are not among the keys exposed to the client.
        List<String> allowedKeys = new ArrayList<>(super.getAllowedKeysForClient());
        allowedKeys.addAll(Arrays.asList("timer_url", "timer_entity_key_singular", "during_rule_url", "during_rule_entity_key_singular",
                "after_rule_url", "after_rule_entity_key_singular", "has_templates", "templates_response_key",
                "group_roles_dollar_var_supported", "criteria_have_csi_dependency", "initial_delay_default_date",
                "initial_delay_default_relative_date", "default_apply_during", "default_data", "is_business_hours_config_needed", "help_card"));
        return allowedKeys;
    }

    public int getMaxTimerCount() {
        // The value comes from api_validations. JSONObject.getInt throws JSONException when the
        // key is missing or not a number.
        return this.api_validations.getInt("max_timer_count");
    }
}
