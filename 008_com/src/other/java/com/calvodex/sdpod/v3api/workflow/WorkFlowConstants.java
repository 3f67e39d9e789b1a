/*
 * Holds the string keys shared across the workflow code: lower-case JSON property names for
 * workflows, rules, criteria and actions, upper-case binding and result keys, and dollar
 * placeholders used in notification text. Because this is an interface, every field is implicitly
 * public static final, so classes can reference the keys directly or inherit them by implementing
 * it.
 */
package com.calvodex.sdpod.v3api.workflow;

/**
 * Some keys share a value: TYPE and NOTIFY_TYPE are both "type". Code that matches on the value
 * alone cannot tell which constant produced it.
 */
public interface WorkFlowConstants {
	
	// generic
	String ID="id", FIELD_KEY="field_key", MODULE="module", KEY="key", NAME="name", DESCRIPTION="description", GROUP="group", TYPE="type", RULE_TYPE = "rule_type",
			ENTITY = "entity", DISPLAY_NAME = "display_name", DISPLAY_VALUE = "display_value", IS_CASCADE = "is_cascade", IS_ENABLED= "is_enabled",
			IS_OVERRIDE = "is_override", IS_ACTIVE = "is_active", IS_SYSTEM_OPERATION = "is_system_operation", ORDER = "order", WORKFLOW_TYPE = "workflow_type",
					PARENT_MODULE = "parent_module", MODULE_TYPE = "module_type",  CREATED_BY = "created_by", CREATED_TIME = "created_time", LAST_UPDATED_TIME="last_updated_time";
	
	// workflow
	String EXECUTE_ON_FIRST_MATCH = "execute_on_first_match", ANY_TIME = "anytime",
			WITHIN_OPERATIONAL_HOURS = "within_operational_hours", OUTSIDE_OPERATIONAL_HOURS = "outside_operational_hours";
	/**
	 * Singular rule key, distinct from RULE_TYPE, RULE_ACTION and the upper-case RULE_CRITERIA and
	 * RULE_ACTIONS binding keys declared below.
	 */
	String RULE = "rule";
	
	
	// bindings
	String DEFAULT_SITE = "DEFAULT_SITE",
			WORKFLOW_TRANSIENT_OBJECT = "WORKFLOW_TRANSIENT_OBJECT", WORKFLOW_TRANSIENT_OBJECT_HOLDER = "WORKFLOW_TRANSIENT_OBJECT_HOLDER",
					WFRULE_TRANSIENT_OBJECT = "WFRULE_TRANSIENT_OBJECT", WFRULE_TRANSIENT_OBJECT_HOLDER = "WFRULE_TRANSIENT_OBJECT_HOLDER",
							WFACTION_TRANSIENT_OBJECT = "WFACTION_TRANSIENT_OBJECT", WFACTION_TRANSIENT_OBJECT_HOLDER = "WFACTION_TRANSIENT_OBJECT_HOLDER",
									WORKFLOW_OPERATION_INFO = "WORKFLOW_OPERATION_INFO",
											WORKFLOW_META_DETAILS = "WORKFLOW_META_DETAILS", WORKFLOW_META_DETAILS_HOLDER = "WORKFLOW_META_DETAILS_HOLDER",
													DEPENDS_ON = "depends_on";

	
	// entity selector details
	String EVENTS = "events";

	// rule details
	String RULE_CRITERIA = "RULE_CRITERIA",
			CRITERIA = "criteria", FIELD = "field", VALUE = "value", VALUES = "values", CONDITION = "condition", LOGICAL_OPERATOR = "logical_operator", CHILDREN = "children";

	// action details
	String RULE_ACTIONS = "RULE_ACTIONS", RULE_ACTION_FIELD_UPDATE = "RULE_ACTION_FIELD_UPDATE",
			ACTION = "action", ACTIONS = "actions", NEGATE_ACTION = "negate_action",
			REASON = "reason",
			// script action
			SCRIPT_ACTION = "script_action", COMMAND = "command",
			
			// notify action
			NOTIFICATION_ACTION = "notification_action", NOTIFY_TYPE = "type", NOTIFY_TO = "notify_to", NOTIFY_USERS = "notify_users", NOTIFY_PLACEHORDERS = "notify_placeholders", NOTIFY_ORG_ROLES = "notify_org_roles", NOTIFY_CC = "notify_cc", NOTIFICATION_TEMPLATE = "notification_template",
			NOTIFIFACTION_MODE = "mode", FILE_ATTACHMENTS = "file_attachments",

			// custom action
			DRE_ACTION = "dre_action", FIELD_UPDATE_ACTION = "field_update", RULE_ACTION = "rule_action",
			WEBHOOK = "webhook", RULE_LIST_ACTION = "rule_list_action",  INTERNAL_API_CALL_ACTION = "internal_api_call_action",
			HREF = "href", SUPPORTED_ACTIONS="supported_actions", TO="to", CC="cc", SUBJECT="subject", CONTENT="content", ATTACHMENTS="attachments", PATH="path", SIZE="size",
					IMAGES="images",
			URL="url", HTTP_METHOD="http_method", INPUT_DATA="input_data",
			
			// json object constants
			CUSTOM_FUNCTION="custom_function";
	

	// job scheduler info
	String JOB_SCHEDULER_INFO = "JOB_SCHEDULER_FILE_PATH", JOB_SCHEDULER_DATA="JOB_SCHEDULER_DATA";
	
	// variables for notification
	String ORGANIZE = "organize";
	
	// constants 
	String MAX_NOTIFICATION_TO_RECIPIENTS_COUNT="max_notification_to_recipients_count";
	/**
	 * The to and cc recipient limits use separate keys, so each list has its own setting under its
	 * own name.
	 */
	String MAX_NOTIFICATION_CC_RECIPIENTS_COUNT="max_notification_cc_recipients_count";
	
	// app details 
	String CONSTRAINTS = "constraints" , EXACT_LENGTH = "exact_length", MANDATORY = "mandatory", MAX_LENGTH = "max_length" , NUMBER_ONLY = "number_only"; 
	
	//Notification constants
	String RULE_NAME_DOLLAR_VAR = "${RuleName}", ACTION_NAME_DOLLAR_VAR = "${ActionName}", 
			UPDATED_PROPERTIES_DOLLAR_VAR = "${UpdatedProperties}"  , STRING_EMPTY = "",
			PRODUCT_NAME_DOLLAR_VAR = "${ProductName}", PRODUCT_NAME = "ProductName",
					PLAIN_TEXT_NAME = "plain_text_name", SUBJECT_DOLLAR_VARIABLES = "subject_dollar_variables",
							CONTENT_DOLLAR_VARIABLES = "content_dollar_variables", AND = "and", OR = "or";
	
	// notification external action
	String NOTIFICATION_EXTERNAL_ACTION_PRE_HOOK = "notification_external_action_pre_hook";
	
	/**
	 * Upper-case keys for a notification's outcome: the result message, an error code, and the to
	 * and cc recipients it was sent to.
	 */
	String NOTIFICATION_RESULT_MESSAGE = "NOTIFICATION_RESULT_MESSAGE", NOTIFICATION_ERROR_CODE = "NOTIFICATION_ERROR_CODE", NOTIFICATION_SENT_TO = "NOTIFICATION_SENT_TO", NOTIFICATION_SENT_CC = "NOTIFICATION_SENT_CC";
	
	
	// mandatory field verification
	String OVERRIDE_FIELD_UPDATE_VALUES = "override_field_update_values";
	/**
	 * Lower-case key declared beside ALLOWED_FOR under the mandatory field verification group.
	 */
	String FOR ="for";
	/**
	 * Distinct from FOR; the two values differ, so neither key matches the other in a lookup.
	 */
	String ALLOWED_FOR = "allowed_for";
	/**
	 * Upper-case keys in the same style as the binding keys, covering an API detail and whether
	 * operation results or the operation exception are returned.
	 */
	String API_DETAIL = "API_DETAIL", RETURN_OPERATION_RESULTS = "RETURN_OPERATION_RESULTS",RETURN_OPERATION_EXCEPTION = "RETURN_OPERATION_EXCEPTION";
	
		/**
		 * Upper-case key whose value equals its name, like the binding keys above.
		 */
		String FIELD_UPDATE_FAILURES = "FIELD_UPDATE_FAILURES";
}
