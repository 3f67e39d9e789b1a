/*
 * Supplies the fixed strings that the workflow code shares. These include parameter and key names,
 * ${...} placeholder tokens, upper-case keys, operation names that start with "WORKFLOW_",
 * capitalised statement labels, and dotted keys built from two or three simpler keys. The type
 * holds constants and nothing else, so it has no state, no behaviour and no required call order.
 * Code reaches a value as WorkFlowConstants.NAME or by implementing the interface. Several
 * constants hold the same text, or differ from another only in letter case. That matters wherever
 * strings are compared with equals or used as switch labels.
 */
package com.calvodex.sdpod.v3api.workflow;

/**
 * Fields of an interface are public, static and final by the language rules, so the modifiers
 * written on each line below add nothing. Every value is a compile-time constant String, which
 * javac copies into each class that reads it. After changing a value, recompile those classes too,
 * or they keep the old text.
 */
public interface WorkFlowConstants {

    /* Request params starts */
    public static final String ID = "id";
    public static final String FIELD_KEY = "field_key";
    public static final String MODULE = "module";
    public static final String KEY = "key";
    public static final String NAME = "name";
    public static final String DESCRIPTION = "description";
    public static final String GROUP = "group";
    public static final String TYPE = "type";
    public static final String RULE_TYPE = "rule_type";
    public static final String RULE_SUB_TYPE = "rule_sub_type";
    public static final String FLOW_BUILDER_TYPE = "flow_builder_type";
    public static final String ENTITY = "entity";
    public static final String DISPLAY_NAME = "display_name";
    public static final String DISPLAY_VALUE = "display_value";
    public static final String DISPLAY_KEY = "display_key";
    public static final String IS_CASCADE = "is_cascade";
    public static final String IS_ENABLED = "is_enabled";
    public static final String IS_OVERRIDE = "is_override";
    public static final String IS_ACTIVE = "is_active";
    public static final String IS_REUSABLE = "is_reusable";
    public static final String IS_SYSTEM_OPERATION = "is_system_operation";
    public static final String ORDER = "order";
    public static final String WORKFLOW_TYPE = "workflow_type";
    public static final String EXTENDED_MODULE = "extended_module";
    public static final String MODULE_TYPE = "module_type";
    public static final String CREATED_BY = "created_by";
    public static final String CREATED_TIME = "created_time";
    public static final String LAST_UPDATED_TIME = "last_updated_time";
    public static final String LAST_UPDATED_BY = "last_updated_by";
    public static final String EXECUTE_ON_FIRST_MATCH = "execute_on_first_match";
    public static final String IS_SUBRULE = "is_subrule";
    public static final String SUB_TYPE = "sub_type";
    public static final String CONDITIONAL_ACTION = "conditional_action";
    public static final String IF_IF = "if_if";
    public static final String IF_ELSE = "if_else";
    public static final String DURING = "during";
    /**
     * ANY_TIME and ANYTIME (in the SLA group further down) both hold "anytime". So equals cannot
     * tell which constant a value came from, and a string switch naming both as case labels fails
     * to compile with a duplicate label.
     */
    public static final String ANY_TIME = "anytime";
    public static final String WITHIN_OPERATIONAL_HOURS = "within_operational_hours";
    public static final String OUTSIDE_OPERATIONAL_HOURS = "outside_operational_hours";

    /**
     * PRE_RULES, POST_RULES, RULE ("rule") and RULES ("rules", further down) are four distinct
     * strings. An endsWith("rules") test would match PRE_RULES, POST_RULES and RULES, and also
     * DURING_RULES and AFTER_RULES further down.
     */
    public static final String POST_RULES = "post_rules";
    public static final String PRE_RULES = "pre_rules";
    public static final String RULE = "rule";
    /**
     * DEFAULT_SITE is upper case among the lower-case request keys here, so equals("default_site")
     * on it is false. DEFAULT ("default", further down) is a different string again.
     */
    public static final String DEFAULT_SITE = "DEFAULT_SITE";
    /* Request params ends */

    /* Transient Objects starts */
    public static final String WORKFLOW_TRANSIENT_OBJECT = "WORKFLOW_TRANSIENT_OBJECT";
    public static final String WORKFLOW_TRANSIENT_OBJECT_HOLDER = "WORKFLOW_TRANSIENT_OBJECT_HOLDER";
    public static final String WFRULE_TRANSIENT_OBJECT = "WFRULE_TRANSIENT_OBJECT";
    public static final String WFRULE_TRANSIENT_OBJECT_HOLDER = "WFRULE_TRANSIENT_OBJECT_HOLDER";
    public static final String WFACTION_TRANSIENT_OBJECT = "WFACTION_TRANSIENT_OBJECT";
    public static final String WFACTION_TRANSIENT_OBJECT_HOLDER = "WFACTION_TRANSIENT_OBJECT_HOLDER";
    public static final String WORKFLOW_OPERATION_INFO = "WORKFLOW_OPERATION_INFO";
    public static final String WORKFLOW_META_DETAILS = "WORKFLOW_META_DETAILS";
    public static final String WORKFLOW_META_DETAILS_HOLDER = "WORKFLOW_META_DETAILS_HOLDER";
    /**
     * DEPENDS_ON is lower case, unlike the other values in this block, which equal their own
     * upper-case constant names.
     */
    public static final String DEPENDS_ON = "depends_on";
    /* Transient Objects ends */

    /* Rule Conditions starts */
    public static final String EVENTS = "events";
    public static final String EXECUTE_DURING = "execute_during";
    /**
     * RULE_CRITERIA holds the upper-case "RULE_CRITERIA", while CRITERIA below holds "criteria";
     * they do not match under equals or under equalsIgnoreCase. The text of CRITERIA also ends
     * several dotted keys further down, such as "note_business_rule.criteria".
     */
    public static final String RULE_CRITERIA = "RULE_CRITERIA";
    public static final String CRITERIA = "criteria";
    /**
     * The value is CRITERIA and CUSTOM_FUNCTION joined by an underscore: "criteria" + "_" +
     * "custom_function" gives "criteria_custom_function". It is written as one literal, so
     * changing either part's value leaves this one as it is.
     */
    public static final String CRITERIA_CUSTOM_FUNCTION = "criteria_custom_function";
    public static final String FIELD = "field";
    public static final String VALUE = "value";
    public static final String VALUES = "values";
    public static final String CONDITION = "condition";
    public static final String LOGICAL_OPERATOR = "logical_operator";
    public static final String CHILDREN = "children";
    /* Rule Conditions ends */

    public static final String RULE_ACTIONS = "RULE_ACTIONS";
    public static final String RULE_ACTION_FIELD_UPDATE = "RULE_ACTION_FIELD_UPDATE";
    public static final String ACTION = "action";
    public static final String ACTIONS = "actions";
    public static final String NEGATE_ACTION = "negate_action";
    /* Rule Actions starts */
    public static final String REASON = "reason";
    public static final String SCRIPT_ACTION = "script_action";
    public static final String COMMAND = "command";
    public static final String NOTIFICATION_ACTION = "notification_action";
    /**
     * NOTIFY_TYPE holds "type", the same text as TYPE in the request block. A value cannot show
     * which of the two constants wrote it, and a string switch cannot list both as case labels.
     */
    public static final String NOTIFY_TYPE = "type";
    public static final String NOTIFY_TO = "notify_to";
    public static final String NOTIFY_USERS = "notify_users";
    public static final String NOTIFY_PLACEHORDERS = "notify_placeholders";
    public static final String NOTIFY_ORG_ROLES = "notify_org_roles";
    public static final String NOTIFY_USER_REF_UDF = "notify_user_ref_udf";
    public static final String NOTIFY_CC = "notify_cc";
    public static final String NOTIFICATION_TEMPLATE = "notification_template";
    public static final String NOTIFIFACTION_MODE = "mode";
    public static final String FILE_ATTACHMENTS = "file_attachments";

    public static final String DRE_ACTION = "dre_action";
    /**
     * In this block, FIELD_UPDATE_ACTION is the one constant named with _ACTION whose value lacks
     * "_action"; it holds "field_update", and WEBHOOK holds "webhook". A test such as
     * endsWith("_action") accepts DRE_ACTION or TIMER_ACTION but rejects those two.
     */
    public static final String FIELD_UPDATE_ACTION = "field_update";
    public static final String RULE_ACTION = "rule_action";
    public static final String WEBHOOK = "webhook";
    public static final String RULE_LIST_ACTION = "rule_list_action";
    public static final String INTERNAL_API_CALL_ACTION = "internal_api_call_action";
    public static final String TIMER_ACTION = "timer_action";
    public static final String HREF = "href";
    public static final String SUPPORTED_ACTIONS = "supported_actions";
    /* Rule Actions ends */
    public static final String SET_SLA = "set_sla";
    public static final String SUB_RULES = "sub_rules";
    public static final String TO = "to";
    public static final String CC = "cc";
    public static final String BCC = "bcc";
    public static final String SUBJECT = "subject";
    public static final String CONTENT = "content";
    public static final String ATTACHMENTS = "attachments";
    public static final String PATH = "path";
    public static final String SIZE = "size";
    public static final String IMAGES = "images";
    public static final String URL = "url";

    public static final String HTTP_METHOD = "http_method";
    public static final String INPUT_DATA = "input_data";
    public static final String CUSTOM_FUNCTION = "custom_function";
    /**
     * The value is "JOB_SCHEDULER_FILE_PATH", which is not the constant's own name, whereas
     * JOB_SCHEDULER_DATA next to it holds exactly its name. A text search for that value finds
     * JOB_SCHEDULER_INFO.
     */
    public static final String JOB_SCHEDULER_INFO = "JOB_SCHEDULER_FILE_PATH";
    public static final String JOB_SCHEDULER_DATA = "JOB_SCHEDULER_DATA";
    public static final String ORGANIZE = "organize";
    /* Rule Conditions & Actions ends */

    /* Config Data starts */
    public static final String GET_ASSOCIATED_WORKFLOWS = "get_associated_workflows";
    public static final String MAX_NOTIFICATION_TO_RECIPIENTS_COUNT = "max_notification_to_recipients_count";
    public static final String MAX_NOTIFICATION_CC_RECIPIENTS_COUNT = "max_notification_cc_recipients_count";
    public static final String CONSTRAINTS = "constraints";
    public static final String EXACT_LENGTH = "exact_length";
    public static final String MANDATORY = "mandatory";
    public static final String MAX_LENGTH = "max_length";
    public static final String NUMBER_ONLY = "number_only";
    public static final String MAX_VALUES = "max_values";
    /* Config Data ends */

    /* Custom Variables starts */
    public static final String RULE_NAME_DOLLAR_VAR = "${RuleName}";
    public static final String ACTION_NAME_DOLLAR_VAR = "${ActionName}";
    public static final String UPDATED_PROPERTIES_DOLLAR_VAR = "${UpdatedProperties}";
    /**
     * This token holds a dotted path: "${" + CURRENT_SCHEDULED_TIMER + "." + REPEAT_COUNT + "}"
     * gives "${current_scheduled_timer.repeat_count}". Both parts are declared further down but
     * copied here as plain text, so changing either constant's value leaves this token unchanged.
     */
    public static final String TIMER_REMINDER_COUNT_DOLLAR_VAR = "${current_scheduled_timer.repeat_count}";
    public static final String STRING_EMPTY = "";

    public static final String PRODUCT_NAME_DOLLAR_VAR = "${ProductName}";
    /**
     * PRODUCT_NAME is the bare name inside PRODUCT_NAME_DOLLAR_VAR: "${" + "ProductName" + "}"
     * gives "${ProductName}". The two literals are separate, so changing one does not change the
     * other.
     */
    public static final String PRODUCT_NAME = "ProductName";
    /* Custom Variables ends */

    /* Notification starts */
    public static final String PLAIN_TEXT_NAME = "plain_text_name";
    public static final String SUBJECT_DOLLAR_VARIABLES = "subject_dollar_variables";
    public static final String CONTENT_DOLLAR_VARIABLES = "content_dollar_variables";
    /* Notification ends */

    public static final String AND = "and";
    public static final String OR = "or";
    public static final String NOTIFICATION_EXTERNAL_ACTION_PRE_HOOK = "notification_external_action_pre_hook";

    /**
     * The four NOTIFICATION_ result names here hold upper-case text equal to their own constant
     * names. This differs from the lower-case notification keys such as NOTIFICATION_ACTION
     * ("notification_action").
     */
    public static final String NOTIFICATION_RESULT_MESSAGE = "NOTIFICATION_RESULT_MESSAGE";
    public static final String NOTIFICATION_ERROR_CODE = "NOTIFICATION_ERROR_CODE";
    public static final String NOTIFICATION_SENT_TO = "NOTIFICATION_SENT_TO";
    public static final String NOTIFICATION_SENT_CC = "NOTIFICATION_SENT_CC";

    public static final String OVERRIDE_FIELD_UPDATE_VALUES = "override_field_update_values";
    public static final String FOR = "for";
    public static final String ALLOWED_FOR = "allowed_for";
    public static final String APPEND_VALUE = "append_value";
    public static final String REMOVE_VALUE = "remove_value";
    public static final String REMOVE_ALL = "remove_all";
    public static final String SET_VALUE = "set_value";
    public static final String UPDATE_CONFIG = "update_config";
    public static final String GROUP_ROLE = "group_role";

    /**
     * STAGE ("stage"), STAGES and EXECUTED_STAGES are lower case, while STATEMENT_STAGE further
     * down holds "Stage". equals treats "stage" and "Stage" as different; equalsIgnoreCase does
     * not.
     */
    public static final String EXECUTED_STAGES = "executed_stages";
    public static final String STAGES = "stages";
    public static final String STAGE = "stage";
    public static final String TIMER = "timer";

    public static final String STAGE_NUMBER = "stage_number";
    public static final String TRANSFORM_CRITERIA = "transform_criteria";
    public static final String INITIAL_DELAY_CONFIGURATION = "initial_delay_configuration";
    public static final String REPEAT_CONFIGURATION = "repeat_configuration";
    public static final String TIME_INTERVAL = "time_interval";
    public static final String INITIATION_CRITERIA = "initiation_criteria";
    public static final String DURING_RULES = "during_rules";
    public static final String AFTER_RULES = "after_rules";
    public static final String STAGE_RULE_ORDER = "stage_rule_order";
    public static final String IS_CASCADE_RULE_FOR_STAGE = "is_cascade_rule_for_stage";

    public static final String ASSOCIATED_TEMPLATES = "associated_templates";
    public static final String FOR_ALL_TEMPLATES = "for_all_templates";
    public static final String TEMPLATES = "templates";
    /**
     * API_DETAIL holds upper-case text equal to its constant name, as do RETURN_OPERATION_RESULTS,
     * RETURN_OPERATION_EXCEPTION and FIELD_UPDATE_FAILURES below, while the keys just above are
     * lower case.
     */
    public static final String API_DETAIL = "API_DETAIL";

    public static final String RETURN_OPERATION_RESULTS = "RETURN_OPERATION_RESULTS";
    public static final String RETURN_OPERATION_EXCEPTION = "RETURN_OPERATION_EXCEPTION";
    public static final String FIELD_UPDATE_FAILURES = "FIELD_UPDATE_FAILURES";

    /**
     * The three SLA override values are mixed case and spelled unlike their constant names; for
     * example SLA_OVERRIDE_OP_HOURS holds "IS24HourSLA". Lookups must use that exact text, and
     * even equalsIgnoreCase would not match a snake-case spelling of the constant name.
     */
    public static final String SLA_OVERRIDE_OP_HOURS = "IS24HourSLA";
    public static final String SLA_OVERRIDE_HOLIDAYS = "ISHolidayEnableSLA";
    public static final String SLA_OVERRIDE_WEEKENDS = "ISWeekendEnableSLA";
    /**
     * DAYS, HOURS and MINUTES are whole words, while BUSINESS_HOURS, SLA_HOURS and PENDING_HOURS
     * end in "_hrs". So "business_hrs".contains(HOURS) is false, and the same holds for the other
     * two.
     */
    public static final String DAYS = "days";
    public static final String HOURS = "hours";
    public static final String MINUTES = "minutes";
    public static final String BUSINESS_HOURS = "business_hrs";
    public static final String SLA_HOURS = "sla_hrs";
    public static final String PENDING_HOURS = "pending_hrs";
    public static final String ANYTIME = "anytime";
    public static final String PERCENTAGE = "percentage";
    public static final String RELATIVE_FIELD = "relative_field";
    public static final String END_AFTER_EXECUTION = "end_after_execution";

    public static final String TIMER_NAME = "timer_name";
    public static final String TIMER_STAGE_NAME = "timer_stage_name";
    public static final String REPEAT_COUNT = "repeat_count";

    public static final String CURRENT_SCHEDULED_TIMER = "current_scheduled_timer";
    public static final String IS_TIMER_COMPLETED = "is_timer_completed";
    public static final String IS_TIMER_CLEARED = "is_timer_cleared";
    public static final String NO_RULE_IN_STAGE = "no_rule_in_stage";
    public static final String DURING_RULES_API_RESULT = "during_rules_api_result";
    public static final String ASSOCIATED_WORKFLOWS = "associated_workflows";

    public static final String IS_SIMPLE_TIMER = "is_simple_timer";
    public static final String TIMER_CLEARED_ON_STAGE_EXECUTION = "TIMER_CLEARED_ON_STAGE_EXECUTION";

    public static final String MAX_TEMPLATES_COUNT = "max_templates_count";

    public static final String SCHEDULED_TIMERS = "scheduled_timers";

    /**
     * The value joins TIMER_STAGE ("timer_stage", further down) and FIELD_UPDATE_ACTION
     * ("field_update") with a dot, written out as one literal. To split it, String.split needs the
     * escaped pattern "\\.", because a bare "." is a regex that matches any character.
     */
    public static final String TIMER_STAGE_FIELD_UPDATE = "timer_stage.field_update";

    public static final String CLASS_NAME = "class_name";
    public static final String WFNOTIFICATION = "wfnotification";
    public static final String TEMPLATE = "template";
    /**
     * Each value from here to APPROVAL_LEVEL_CUSTOM_TRIGGER_CRITERIA is a prefix, a dot, then
     * either "criteria" (the text of CRITERIA) or "field_update" (the text of
     * FIELD_UPDATE_ACTION). For example, NOTE_BUSINESS_RULE_FIELD_UPDATE splits into
     * "note_business_rule" and "field_update". endsWith(".criteria") picks out six of these eight.
     */
    public static final String NOTE_BUSINESS_RULE_FIELD_UPDATE = "note_business_rule.field_update";
    public static final String NOTE_BUSINESS_RULE_CRITERIA = "note_business_rule.criteria";
    public static final String NOTE_CUSTOM_TRIGGER_CRITERIA= "note_custom_trigger.criteria";
    public static final String NOTIFICATION_BUSINESS_RULE_CRITERIA = "notification_business_rule.criteria";
    public static final String NOTIFICATION_CUSTOM_TRIGGER_CRITERIA = "notification_custom_trigger.criteria";
    public static final String NOTIFICATION_BUSINESS_RULE_FIELD_UPDATE = "notification_business_rule.field_update";
    public static final String APPROVAL_CUSTOM_TRIGGER_CRITERIA = "approval_custom_trigger.criteria";
    public static final String APPROVAL_LEVEL_CUSTOM_TRIGGER_CRITERIA = "approval_level_custom_trigger.criteria";

    /**
     * These four values share the dotted form, but only the last two begin with "workflow.".
     * WORKFLOW_STATE_FIELD equals WORKFLOW + "." + STATE_FIELD, while the first two begin with
     * "if." and "wait_for.".
     */
    public static final String WORKFLOW_IF_CRITERIA = "if.criteria";
    public static final String WORKFLOW_WAIT_FOR_CRITERIA = "wait_for.criteria";
    public static final String WORKFLOW_SWITCH = "workflow.switch";
    public static final String WORKFLOW_STATE_FIELD = "workflow.state_field";

    public static final String CITY = "city";
    public static final String POSTALCODE = "postal_code";
    public static final String STATE = "state";
    public static final String COUNTRY = "country";
    public static final String REGION = "region";

    /**
     * Every operation name in this block starts with this nine-character prefix. That includes
     * OPERATION_TIMER_ACTION and OPERATION_SDP_ACTION, whose constant names lack WORKFLOW, and
     * also OPERATION_APPROVAL_ACTION and OPERATION_AIAGENT_ACTION further down. For example,
     * "WORKFLOW_SMS_NOTIFICATION".substring(9) gives "SMS_NOTIFICATION".
     */
    public static final String WORKFLOW_OPERATION_NAME_PREFIX = "WORKFLOW_";
    public static final String OPERATION_WORKFLOW_NEGATE = "WORKFLOW_NEGATE";
    public static final String OPERATION_WORKFLOW_API_INVOCATION = "WORKFLOW_API_INVOCATION";
    /**
     * The value spells E_MAIL with an underscore while the constant name has EMAIL, so the exact
     * text is "WORKFLOW_E_MAIL_NOTIFICATION". A literal typed from the constant name would not
     * equal it.
     */
    public static final String OPERATION_WORKFLOW_EMAIL_NOTIFICATION = "WORKFLOW_E_MAIL_NOTIFICATION";
    public static final String OPERATION_WORKFLOW_SMS_NOTIFICATION = "WORKFLOW_SMS_NOTIFICATION";
    public static final String OPERATION_WORKFLOW_EXTERNAL_ACTION = "WORKFLOW_EXTERNAL_ACTION";
    public static final String OPERATION_WORKFLOW_CUSTOM_MENU = "WORKFLOW_CUSTOM_MENU";
    public static final String OPERATION_WORKFLOW_WEBHOOK = "WORKFLOW_WEBHOOK";
    public static final String OPERATION_TIMER_ACTION = "WORKFLOW_TIMER_ACTION";
    public static final String OPERATION_SDP_ACTION = "WORKFLOW_SDP_ACTION";
    public static final String OPERATION_WORKFLOW_APPLIED_BUSINESS_RULE = "WORKFLOW_APPLIED_BUSINESS_RULE";
    public static final String OPERATION_WORKFLOW_APPLIED_CUSTOM_TRIGGER = "WORKFLOW_APPLIED_CUSTOM_TRIGGER";
    public static final String OPERATION_WORKFLOW_APPLIED_FLOW_BUILDER = "WORKFLOW_APPLIED_FLOW_BUILDER";
    public static final String OPERATION_WORKFLOW_DISSOCIATED_FLOW_BUILDER = "WORKFLOW_DISSOCIATED_FLOW_BUILDER";
    public static final String OPERATION_WORKFLOW_RESUMED_FLOW_BUILDER = "WORKFLOW_RESUMED_FLOW_BUILDER";
    public static final String OPERATION_WORKFLOW_MODIFIED_FLOW_BUILDER = "WORKFLOW_MODIFIED_FLOW_BUILDER";

    /**
     * HISTORY_WORKFLOW_NAME and HISTORY_ACTION_NAME hold "workflow" and "action", the same text as
     * WORKFLOW and ACTION elsewhere in this interface. Each pair is two equal strings that cannot
     * both be labels in one string switch.
     */
    public static final String HISTORY_WORKFLOW_NAME = "workflow";
    public static final String HISTORY_ACTION_NAME = "action";
    public static final String HISTORY_DETAILS = "details";
    public static final String HISTORY_VALUE_I18N_KEY = "value_key";
    public static final String HISTORY_VALUE_PARAMS = "value_params";

    public static final String HISTORY_FILTER_ENTITY = "filter_entity";
    public static final String HISTORY_CURRENT_VALUE = "current_value";

    public static final String EMAIL_IDS_TO_NOTIFY = "email_ids_to_notify";

    public static final String WORKFLOW_BASE_DATA = "workflow_base_data";
    public static final String WF_MODULE = "wf_module";
    public static final String GLOBAL_TEMPLATE_ID = "global_template_id";
    /**
     * The value is WORKFLOW + "." + APPROVAL_ACTION, that is "workflow.approval_action". It
     * differs from APPROVAL_ACTION ("approval_action") and from OPERATION_APPROVAL_ACTION
     * ("WORKFLOW_APPROVAL_ACTION"), both further down.
     */
    public static final String WORKFLOW_APPROVAL_ACTION = "workflow.approval_action";
    public static final String WORKFLOW = "workflow";

    /**
     * SDP_ACTION holds "sdp_action", OPERATION_SDP_ACTION holds "WORKFLOW_SDP_ACTION" and
     * STATEMENT_SDPACTION holds "SDPAction". No two of these are equal, even ignoring case,
     * because of the underscore and the prefix.
     */
    public static final String SDP_ACTION = "sdp_action";

    public static final String FLOW_BUILDER = "flow_builder";
    public static final String FLOW_BUILDER_NAME = "flow_builder_name";
    public static final String CONFIG_KEY = "config_key";
    public static final String BASE_TEMPLATE = "base_template";
    public static final String PARAMETERS = "parameters";
    public static final String ADDITIONAL_DATA = "additional_data";
    public static final String RESULT_VARIABLE = "result_variable";

    public static final String APPLIES_TO_PORTAL = "applies_to_portal";
    public static final String METAINFO_URL = "metainfo_url";

    public static final String OPERATION = "operation";
    public static final String ACTION_PROPERTIES = "action_properties";
    public static final String DEPENDENT_OPERATION = "dependent_operation";
    public static final String TARGET_PORTAL = "target_portal";

    /**
     * Several get_ keys are another key here with "get_" in front. GET_MANDATORY_FIELDS is "get_"
     * + MANDATORY_FIELDS and GET_TRANSITIONS is "get_" + TRANSITIONS, and GET_ASSOCIATED_WORKFLOWS
     * and GET_FLOW_BUILDER_FEATURE_CONFIG follow the same form. Each is its own literal, so a pair
     * does not change together.
     */
    public static final String GET_MANDATORY_FIELDS = "get_mandatory_fields";
    public static final String GET_TRANSITIONS = "get_transitions";
    public static final String STRICT = "strict";

    public static final String ENTITY_ID = "entity_id";
    public static final String WORKFLOW_ID = "workflow_id";
    public static final String TRIGGERING_ENTITY_FLOW_DETAILS = "triggering_entity_flow_details";
    public static final String ENTITY_INITIATOR_FLOW_ASSOCIATION_DATA = "entity_initiator_flow_association_data";
    public static final String LAST_EXECUTED_STATEMENT_ID = "last_executed_statement_id";
    public static final String LAST_EXECUTED_CONNECTOR_ID = "last_executed_connector_id";
    public static final String WAITING_ON_STATEMENT_ID = "waiting_on_statement_id";
    public static final String WAITING_ON_STATEMENT = "waiting_on_statement";
    public static final String WAITING_ON_FORKED_STATEMENT_IDS = "waiting_on_forked_statement_ids";
    public static final String CONNECTOR_TO_EXECUTE_JSON = "connector_to_execute_json";
    public static final String SOURCE_STATEMENT_ID = "source_statement_id";
    public static final String TARGET_STATEMENT_ID = "target_statement_id";
    public static final String TARGET_PORT = "target_port";
    public static final String TRANSITION_TO_EXECUTE = "transition_to_execute";
    public static final String STATE_ID = "state_id";
    public static final String SUB_STATE_ID = "sub_state_id";
    public static final String CURRENT_STATE_ID = "current_state_id";

    public static final String FLOW_INSTANCE = "flow_instance";
    public static final String FLOW_ID = "flow_id";
    public static final String FLOW_INSTANCE_ID = "flow_instance_id";

    public static final String DEFAULT = "default";
    public static final String INITIATED_STATEMENT_ID = "initiated_statement_id";
    public static final String STATEMENT_ID = "statement_id";
    public static final String FLOW_STATEMENT = "flow_statement";
    public static final String PORTAL_ID = "portal_id";
    /**
     * USER_ID holds upper-case "USER_ID", unlike the lower-case ids around it such as PORTAL_ID
     * ("portal_id"). HELPDESKID further down is also upper case and has no underscore.
     */
    public static final String USER_ID = "USER_ID";
    public static final String NEW_BEAN = "new_bean";
    public static final String OLD_BEAN = "old_bean";

    public static final String INSTANCE_JOIN_DATA = "instance_join_data";
    public static final String ASSOCIATED_ENTITIES_DATA = "associated_entities_data";
    public static final String EXECUTION_STATUS = "execution_status";
    public static final String HAS_EXTENDED_FLOW = "has_extended_flow";
    public static final String IS_RESTRICTED_FLOW = "is_restricted_flow";
    public static final String IS_STATUS_DRIVEN = "is_status_driven";
    /**
     * CURRENT_STATEMENT and CURRENT_STATE differ only by "ment", as do CURRENT_STATEMENT_ID and
     * CURRENT_STATE_ID, and CURRENT_STATE_STATEMENT is yet another key. A one-word slip selects a
     * different string without any compile error.
     */
    public static final String CURRENT_STATEMENT = "current_statement";
    public static final String CURRENT_STATE = "current_state";
    public static final String CURRENT_STATEMENT_ID = "current_statement_id";
    public static final String RESULT = "result";
    public static final String FIELDS = "fields";
    public static final String MANDATORY_FIELDS = "mandatory_fields";
    public static final String OPTIONAL_FIELDS = "optional_fields";
    public static final String TRANSITIONS = "transitions";
    public static final String TO_BE_FILLED = "to_be_filled";
    public static final String CURRENT_TRANSITION_ID = "current_transition_id";

    public static final String TRANSITION_ID = "transition_id";
    public static final String APPROVAL_LEVEL = "approval_level";
    public static final String STATE_FIELD = "state_field";
    public static final String STATE_VALUE = "state_value";
    public static final String STATUS = "status";
    public static final String GET_CONNECTED_NODES = "get_connected_nodes";
    public static final String GET_CONNECTED_STATES = "get_connected_states";
    public static final String WORKFLOW_ACTION = "workflow_action";
    public static final String NODES_LIST_INFO = "nodes_list_info";
    public static final String NODE_ENTITY_ID = "node_entity_id";
    public static final String PROPAGATE_TO_PARENT = "propagate_to_parent";
    public static final String GET_INTERRUPTS = "get_interrupts";
    public static final String FLOW_SCHEDULE_ID = "flow_schedule_id";
    public static final String ASSOCIATION_CRITERIA = "association_criteria";

    public static final String EXECUTE_INTERRUPT = "execute_interrupt";

    public static final String RULES = "rules";
    public static final String IS_POST_DB_ACTION = "is_post_db_action";

    public static final String SIGNAL = "signal";
    public static final String SIGNAL_CAPSULE = "signal_capsule";
    public static final String ENTITY_OPERATION = "entity_operation";
    public static final String SCHEDULE_TYPE = "schedule_type";
    public static final String LINK_TRANSITION_TYPE = "link_transition_type";
    public static final String LINK_NAME = "link_name";
    public static final String MANUAL = "manual";
    public static final String IS_DEFAULT = "is_default";
    public static final String INACTIVE = "inactive";

    /**
     * Each value is "has_" followed by the text of BEFORE, DURING or AFTER; for example, "has_" +
     * "during" gives "has_during". The literals are separate from those three constants.
     */
    public static final String HAS_BEFORE = "has_before";
    public static final String HAS_DURING = "has_during";
    public static final String HAS_AFTER = "has_after";

    /**
     * NO holds "No" with a capital N, so equals("no") and equals("NO") are false. equalsIgnoreCase
     * matches all three spellings.
     */
    public static final String NO = "No";
    public static final String UI_ATTRIBUTE = "ui_attribute";
    public static final String FLOW_EVENT = "flow_event";

    public static final String SIGNALING_ENTITY_DETAILS = "signaling_entity_details";
    public static final String SIGNALING_ENTITY_ID = "signaling_entity_id";
    public static final String SIGNALING_ENTITY_NAME = "signaling_entity_name";
    public static final String AWAITING_SIGNALS = "awaiting_signals";
    public static final String PARENT_PROCESS_FLOW_ASSOCIATION_DATA = "parent_process_flow_association_data";
    public static final String ASSOCIATED_SUB_PROCESS = "associated_sub_process";
    public static final String WAIT_FOR_ALL_PATHS = "wait_for_all_paths";
    public static final String IS_SUB_PROCESS = "is_sub_process";
    public static final String HAS_FAILURE_OPTION = "has_failure_option";
    public static final String AWAIT_ACTION_COMPLETION = "await_action_completion";

    public static final String DEFAULT_OPTION = "default_option";
    public static final String HELP_TEXT = "help_text";

    public static final String TARGET_NODE = "target_node";
    public static final String PRE_RULE_SATISFIED = "pre_rule_satisfied";
    public static final String MANDATORY_FIELDS_NOT_FILLED = "mandatory_fields_not_filled";

    public static final String STAGE_ID = "stage_id";
    public static final String STATUS_ID = "status_id";

    /**
     * The sixteen STATEMENT_ labels from here to STATEMENT_WEBHOOK are UpperCamelCase. Several
     * match a lower-case key only when case is ignored: "State" versus STATE, "Status" versus
     * STATUS, "Webhook" versus WEBHOOK. "FieldUpdate" does not match "field_update" even ignoring
     * case, because of the underscore.
     */
    public static final String STATEMENT_STAGE = "Stage";
    public static final String STATEMENT_SWITCH = "Switch";
    public static final String STATEMENT_NOTIFICATION = "Notification";
    public static final String STATEMENT_IF = "If";
    public static final String STATEMENT_WAITFOR = "WaitFor";
    public static final String STATEMENT_APPROVAL = "Approval";
    public static final String STATEMENT_START = "Start";
    public static final String STATEMENT_END = "End";
    public static final String STATEMENT_JOIN = "Join";
    public static final String STATEMENT_FORK ="Fork";
    public static final String STATEMENT_FIELDUPDATE ="FieldUpdate";
    public static final String STATEMENT_STATUS = "Status";
    public static final String STATEMENT_STATE = "State";
    public static final String STATEMENT_SDPACTION = "SDPAction";
    public static final String STATEMENT_CUSTOM_FUNCTION = "CustomFunction";
    public static final String STATEMENT_WEBHOOK = "Webhook";
    public static final String APPROVAL_ACTION = "approval_action";
    public static final String OPERATION_APPROVAL_ACTION = "WORKFLOW_APPROVAL_ACTION";
    /**
     * INPUT_PORT_PREFIX and OUTPUT_PORT_PREFIX are INPUT and OUTPUT plus an underscore. "input_" +
     * "2" gives "input_2", which starts with both INPUT and INPUT_PORT_PREFIX, so
     * startsWith(INPUT) alone cannot tell the plain "input" from a prefixed key. Meanwhile
     * "input".startsWith(INPUT_PORT_PREFIX) is false.
     */
    public static final String INPUT_PORT_PREFIX = "input_";
    public static final String OUTPUT_PORT_PREFIX = "output_";
    public static final String INPUT = "input";
    public static final String OUTPUT = "output";
    /**
     * SOURCE_NODE_PORT ("source_node_port") and SOURCE_PORT ("source_port") are different keys.
     * The same goes for TARGET_NODE_PORT and TARGET_PORT, and for SOURCE_NODE or TARGET_NODE
     * versus SOURCE_STATEMENT or TARGET_STATEMENT.
     */
    public static final String SOURCE_NODE = "source_node";
    public static final String SOURCE_NODE_PORT = "source_node_port";
    public static final String TARGET_NODE_PORT = "target_node_port";
    public static final String LABEL_POSITION = "label_position";
    public static final String LABEL_DISTANCE = "label_distance";
    public static final String COMMON_LINK_SOURCES = "common_link_sources";
    public static final String VERTICES = "vertices";
    public static final String POSITION = "position";
    public static final String OPTIONS = "options";
    public static final String IS_UDF = "is_udf";
    public static final String INTERNAL_NAME = "internal_name";
    public static final String TRANSITION_TYPE = "transition_type";
    public static final String ATTRIBUTES = "attributes";
    public static final String INCOMING_CONNECTORS = "incoming_connectors";
    public static final String OUTGOING_CONNECTORS = "outgoing_connectors";
    public static final String START_NODE = "start_node";
    public static final String END_NODE = "end_node";
    public static final String STATEMENTS = "statements";
    public static final String CONNECTORS = "connectors";
    public static final String SOURCE_STATEMENT = "source_statement";
    public static final String TARGET_STATEMENT = "target_statement";
    public static final String SOURCE_PORT = "source_port";
    public static final String COPY_WORKFLOW = "copy_workflow";
    public static final String USER_ROLE_SCOPE = "user_role_scope";
    public static final String GROUP_ROLE_SCOPE = "group_role_scope";
    public static final String USER_REFER_FIELD_SCOPE = "user_refer_field_scope";

    public static final String CALLBACK_CUSTOM_FUNCTION = "callback_custom_function";
    public static final String SDP_WORKFLOW_SIGNALS = "sdp_workflow_signals";
    public static final String ENTITY_NAME = "entity_name";
    public static final String WAIT_FOR_NODE_NAME = "wait_for_node_name";
    public static final String ABORT_CRITERIA = "abort_criteria";
    public static final String JOB_TYPE = "job_type";
    public static final String STATUS_FIELD = "status_field";
    public static final String WORKFLOW_EXECUTION_INFO = "workflow_execution_info";
    public static final String EXECUTION_HISTORY_ID ="execution_history_id";
    public static final String CONNECTOR_ID = "connector_id";
    public static final String PERFORMED_BY = "performed_by";
    public static final String COMMENTS = "comments";
    public static final String START_TIME = "start_time";
    public static final String END_TIME = "end_time";
    public static final String TIME_SPENT = "time_spent";
    public static final String EXECUTION_IN_PROGRESS = "execution_in_progress";
    public static final String APPLY_ONLY_FLOW_APPROVAL = "apply_only_flow_approval";
    public static final String ASSIGN_TECH_AFTER_APPROVAL = "assign_tech_after_approval";
    public static final String GRAPH_ZOOM = "graph_zoom";
    public static final String SETTINGS = "settings";
    public static final String TRANSITIONS_ORDER = "transitions_order";
    public static final String EXECUTIONS = "executions";
    public static final String FOR_INSTANCE_BUILDER_VIEWER = "for_instance_builder_viewer";
    public static final String ERROR_MESSAGE = "error_message";
    public static final String CURRENT_STATE_STATEMENT = "current_state_statement";
    public static final String NODE_IN_EXECUTION = "node_in_execution";
    public static final String CONNECTOR_IN_EXECUTION = "connector_in_execution";
    public static final String COMPLETE_REQ_AFTER_TASK_COMPLETION = "complete_request_after_task_completion";
    public static final String SDP_ACTION_INSTANCE_DETAILS = "sdp_action_instance_details";
    public static final String FROM_SDP_ACTION = "from_sdp_action";
    public static final String SOURCE_PORTAL = "source_portal";
    public static final String TRANSITION_BEFORE_SCOPE = "before_scope";
    /**
     * The value has three dot-separated parts: "transition", the text of BEFORE and the text of
     * CRITERIA. split("\\.") on TRANSITION_DURING_MANDATORY likewise yields "transition", "during"
     * and "mandatory". TRANSITION_BEFORE_SCOPE above holds "before_scope", with no dot and no
     * transition part.
     */
    public static final String TRANSITION_BEFORE_CRITERIA = "transition.before.criteria";
    public static final String TRANSITION_DURING_MANDATORY = "transition.during.mandatory";
    public static final String TRANSITION_DURING_OPTIONAL = "transition.during.optional";
    public static final String TECHNICIAN_ROLES = "technician_roles";
    public static final String USER_REF_FIELDS = "user_ref_fields";
    public static final String ERROR_CODE = "error_code";
    public static final String IS_PENDING = "is_pending";
    public static final String IS_COMPLETED = "is_completed";
    public static final String IS_FAILURE = "is_failure";
    public static final String SAVE_OPTIONS = "save_options";
    public static final String STATEMENT_TYPE = "statement_type";
    public static final String STATUS_CODE = "status_code";
    public static final String OPERATION_MESSAGE = "message";
    public static final String TIMER_STAGE = "timer_stage";
    public static final String LIFE_CYCLE = "life_cycle";
    public static final String DRAFT_ID = "draft_id";
    public static final String PUBLISHED_TIME = "published_time";
    public static final String NODES = "nodes";
    public static final String IS_PUBLISHED = "is_published";
    public static final String HAS_DRAFT = "has_draft";
    public static final String ACTION_ID = "action_id";
    public static final String BEFORE = "before";
    public static final String BEFORE_RULE = "before_rule";
    public static final String AFTER = "after";
    public static final String PLACEHOLDERS = "placeholders";
    public static final String TICKET_OWNER_PLACEHOLDER = "ticket_owner";
    public static final String GROUP_MEMBERS_PLACEHOLDER = "group_members";
    public static final String UI_ATTRIBUTES = "ui_attributes";
    public static final String NONE = "none";
    public static final String TRANSITION_DRAFTS = "transition_drafts";
    public static final String COLOR = "color";
    public static final String DISPLAY_TYPE = "display_type";

    /**
     * This group holds upper-case text equal to each constant's name. LIFE_CYCLE_FAILURE
     * ("LIFE_CYCLE_FAILURE") and LIFE_CYCLE ("life_cycle") differ in case as well as in the
     * suffix.
     */
    public static final String LIFE_CYCLE_FAILURE = "LIFE_CYCLE_FAILURE";
    public static final String LIFE_CYCLE_FAILURE_SOURCE = "LIFE_CYCLE_FAILURE_SOURCE";
    public static final String LIFE_CYCLE_FAILURE_REASON = "LIFE_CYCLE_FAILURE_REASON";
    public static final String LIFE_CYCLE_FAILURE_REASON_PARAMS = "LIFE_CYCLE_FAILURE_REASON_PARAMS";
    public static final String EXECUTED_TRANSITION_NAME = "EXECUTED_TRANSITION_NAME";

    public static final String ASSOCIATE_WORKFLOW = "associate_workflow";
    public static final String DISSOCIATE_WORKFLOW = "dissociate_workflow";
    public static final String RESUME_WORKFLOW = "resume_workflow";
    public static final String APPROVAL_ACTION_JSON = "APPROVAL_ACTION_JSON";
    public static final String INVOKE_ACTION_JSON = "INVOKE_ACTION_JSON";
    public static final String ACTION_TYPE = "ACTION_TYPE";
    /**
     * IS_WORK_FLOW_HISTORY holds the camel-case "IsWorkFlowHistory", not snake case like its
     * constant name. WORKFLOW_HISTORY_JSON next to it holds upper-case snake case equal to its
     * name.
     */
    public static final String IS_WORK_FLOW_HISTORY = "IsWorkFlowHistory";
    public static final String WORKFLOW_HISTORY_JSON = "WORKFLOW_HISTORY_JSON";
    public static final String SCHEDULE_TIME = "schedule_time";
    public static final String DELETED_TIME = "deleted_time";
    public static final String SIMPLE_TIMER = "simple_timer";
    public static final String WORKFLOW_TIMER = "workflow_timer";
    public static final String IS_DYNAMIC_ENTITY = "is_dynamic_entity";

    public static final String IS_FLOW_JUMPED = "IS_FLOW_JUMPED";
    public static final String MAX_NODES_ALLOWED = "max_nodes_allowed";

    public static final String COMMON_TRANSITIONS = "common_transitions";
    public static final String ASSOCIATION = "association";
    public static final String FAILURE_EVENT_TIME = "failure_event_time";
    public static final String GET_FLOW_BUILDER_FEATURE_CONFIG = "get_flow_builder_feature_config";
    public static final String FLOW_BUILDER_FEATURE_CONFIG = "flow_builder_feature_config";
    public static final String ENTITY_DISPLAY_NAME = "entity_display_name";
    public static final String HELPDESKID = "HELPDESKID";
    public static final String ADVANCED_SEARCH_FILTER = "advanced_search_filter";
    public static final String LIST_VIEW_FILTER = "list_view_filter";
    public static final String IS_REEXECUTED = "is_reexecuted";
    public static final String FAILED_ACTION_ORDER = "failed_action_order";
    public static final String SUB_ENTITIES = "sub_entities";
    public static final String AIAGENT = "aiagent";
    public static final String OPERATION_AIAGENT_ACTION = "WORKFLOW_AIAGENT_ACTION";

    public static final String COPIED_FROM = "copied_from";
    public static final String COMMENT = "comment";
    public static final String DUPLICATE = "duplicate";

    /**
     * The three INCLUDE_ values are distinct upper-case strings that do not repeat their constant
     * names; INCLUDE_ONLY_ORG holds "ORG_ROLES_ONLY". INCLUDE_NO_ORG_ROLES ("NONE") and NONE
     * ("none") differ only in case: equals keeps them apart, equalsIgnoreCase does not.
     */
    public static final String INCLUDE_ALL_ORG_ROLES = "ALL";
    public static final String INCLUDE_ONLY_ORG      = "ORG_ROLES_ONLY";
    public static final String INCLUDE_NO_ORG_ROLES  = "NONE";

    /**
     * MAX_APPROVERS_COUNT holds "max_approvals_in_level", text that does not follow its constant
     * name, unlike MAX_TEMPLATES_COUNT ("max_templates_count"). A search for that value finds this
     * constant.
     */
    public static final String MAX_APPROVERS_COUNT = "max_approvals_in_level";
    public static final String APPROVAL_STATUS = "approval_status";
    public static final String APPROVERS = "approvers";

    /**
     * CONNECTORS_TO_BE_EXECUTED_JSON ("connectors_to_be_executed_json") and
     * CONNECTOR_TO_EXECUTE_JSON ("connector_to_execute_json") differ in three places (the "s",
     * "be_" and "d"). They are separate keys, and neither can stand in for the other.
     */
    public static final String CONNECTORS_TO_BE_EXECUTED_JSON = "connectors_to_be_executed_json";
}
