/*
 * Describes the client-facing configuration for workflow timers by adding timer-specific fields to
 * the rule configuration it extends. Callers can get the keys a client may see, which are the
 * parent's list plus the timer keys. They can also check whether a date field is on-hold aware,
 * read the timer cap from the API validation data, and resolve the path of the timer default
 * configuration file.
 */
package com.calvodex.sdpod.v3api.workflow.config;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TimerConfig extends RuleConfig {
	
	protected String timer_url;
	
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
	
	protected JSONArray onhold_aware_date_fields;
	
	protected int max_timer_count = 10;
	
	protected Boolean is_business_hours_config_needed;

	protected String help_card;

	@Override
	public List<String> getAllowedKeysForClient() {
		// Copies the parent's list into a new ArrayList before adding, so the list the parent
		// returned is left unchanged.
		List<String> allowedKeys = new ArrayList<>(super.getAllowedKeysForClient());
		// Only these names are added; timer_entity_name and max_timer_count are not among them.
		allowedKeys.addAll(
			Arrays.asList(
				"timer_url","timer_entity_key_singular",
				"during_rule_url","during_rule_entity_key_singular","after_rule_url","after_rule_entity_key_singular","has_templates",
				"templates_response_key","group_roles_dollar_var_supported","criteria_have_csi_dependency",
				"initial_delay_default_date","initial_delay_default_relative_date","default_apply_during",
				"default_data","is_business_hours_config_needed","help_card","onhold_aware_date_fields"
			)
		);
		return allowedKeys;
	}

	
	public boolean isOnHoldAwareDateField (String dateFieldName) {
		// A null name or an unset array yields false; otherwise each entry is compared exactly and
		// case-sensitively, so "due_by" matches only an entry spelled "due_by".
		if(dateFieldName != null && onhold_aware_date_fields != null) {
			for (int i = 0; i < this.onhold_aware_date_fields.length(); i++) {
				if(dateFieldName.equals(this.onhold_aware_date_fields.optString(i))) {
					return true;
				}
			}
			return false;
		}
		else {
			return false;
		}
	}
	public int getMaxTimerCount() {
		// Reads the cap from the api_validations object; JSONObject.getInt throws JSONException
		// when the key is absent or not numeric.
		return this.api_validations.getInt("max_timer_count");
	}

	/**
	 * The timers' default conf, beside the business rules' and custom triggers' ones.
	 */
	@Override
	protected String getDefaultConfFilePath() {
		// The leading separator gives a root-relative path, for example
		// "/timers_default_conf.json" on Unix.
		return File.separator+"timers_default_conf.json";
	}

	@Override
	public boolean isGroupRolesDollarVarSupported() {
		// A null flag counts as unsupported, so an unset value returns false instead of failing on
		// unboxing.
		return Boolean.TRUE.equals(group_roles_dollar_var_supported);
	}
}
