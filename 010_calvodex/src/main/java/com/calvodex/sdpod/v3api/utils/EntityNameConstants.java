/*
 * Holds lowercase snake_case string constants, one per entity name, in a final class with a
 * private constructor, so it cannot be subclassed or instantiated. The class keeps no state and
 * has no behaviour; callers read the values directly. Several constants share one value, so code
 * that compares or keys on these strings cannot tell those constants apart.
 */
package com.calvodex.sdpod.v3api.utils;

public final class EntityNameConstants
{
	/**
	 * Private and empty, so the class only serves as a namespace for its static constants.
	 */
	private EntityNameConstants()
	{
	}

	/**
	 * Every field here is a static final String set from a literal, so the Java compiler inlines
	 * its value into each calling class; changing a value takes effect only after the callers are
	 * recompiled.
	 */
	public static final String MODULE = "module";
	public static final String REQUEST = "request";
	public static final String CHANGE = "change";
	public static final String PURCHASE_ORDER = "purchase_order";
	public static final String SOFTWARE = "software";
	public static final String PURCHASE_REQUEST = "purchase_request";
	/**
	 * REQUESTTEMPLATE ("requesttemplate") and REQUEST_TEMPLATE ("request_template") differ only by
	 * the underscore, so they are two distinct keys and are not interchangeable.
	 */
	public static final String REQUESTTEMPLATE = "requesttemplate";
	/**
	 * REQUEST_TASK_TEMPLATE, PROJECT_TASK_TEMPLATE and TASK_TEMPLATE further down are three
	 * separate strings; a lookup made with one never matches the others.
	 */
	public static final String REQUEST_TASK_TEMPLATE = "request_task_template";
	public static final String PROJECT_TASK_TEMPLATE = "project_task_template";
	public static final String LEVEL = "level";
	public static final String MODE = "mode";
	public static final String CATEGORY = "category";
	/**
	 * QUEUE holds "group", the same value as GROUP below, so a map keyed on these strings stores
	 * both under one entry, and a switch on the value can carry only one "group" case label.
	 */
	public static final String QUEUE = "group";
	public static final String TIMESHEET = "timesheet";
	public static final String SUBCATEGORY = "subcategory";
	public static final String ITEM = "item";
	public static final String IMPACT = "impact";
	public static final String URGENCY = "urgency";
	public static final String PRIORITY = "priority";
	public static final String STATUS = "status";
	public static final String REQUEST_TYPE = "request_type";
	public static final String SITE = "site";
	public static final String SLA = "sla";
	/**
	 * USER ("user") and ORGUSER ("orguser") are separate keys, and so are USER_GROUP at the end of
	 * the class and the group keys.
	 */
	public static final String USER = "user";
	public static final String ORGUSER = "orguser";
	public static final String DEPARTMENT = "department";
	public static final String TECHNICIAN = "technician";
	public static final String REQUESTER = "requester";
	public static final String RULE = "rule";
	public static final String SERVICE_CATEGORY = "service_category";
	/**
	 * Same value as QUEUE above; whichever constant a caller uses, the string compared or sent is
	 * "group".
	 */
	public static final String GROUP = "group";
	public static final String SUPPORT_GROUP = "support_group";
	public static final String CAB = "cab";
	public static final String REQUEST_NOTE = "request_note";
	public static final String CHANGE_NOTE = "change_note";
	public static final String ROLE = "role";
	public static final String NOTE = "note";
	/**
	 * The plural REQUEST_TEMPLATES is a different string from the singular REQUEST_TEMPLATE on the
	 * next line.
	 */
	public static final String REQUEST_TEMPLATES = "request_templates";
	public static final String REQUEST_TEMPLATE = "request_template";
	public static final String REQUEST_TEMPLATE_REQUEST = "request_template_request";
	public static final String REQUEST_TEMPLATE_MAINTENANCE = "request_template_maintenance";
	public static final String PROJECT = "project";
	public static final String TAGS = "tags";
	/**
	 * The singular ATTACHMENT differs from ATTACHMENTS ("attachments") further down, and also from
	 * the prefixed RELEASE_ATTACHMENT and CHANGE_ATTACHMENT.
	 */
	public static final String ATTACHMENT = "attachment";
	public static final String CUSTOM_FUNCTION = "custom_function";
	public static final String ARCHIVE_REQUEST = "archive_request";
	public static final String TASK = "task";
	public static final String BASE_TASK = "base_task";
	public static final String MILESTONE = "milestone";
	/**
	 * The value does not follow the constant name: it carries an "asset_sub_" prefix. Code must
	 * use the constant rather than spelling out "switch_port".
	 */
	public static final String SWITCH_PORT = "asset_sub_switch_port";

	public static final String TASK_DEPENDENCY = "task_dependency";
	public static final String TASK_TEMPLATE = "task_template";
	public static final String MILESTONE_TEMPLATE = "milestone_template";
	public static final String PROJECT_TEMPLATE = "project_template";
	public static final String TASK_TEMPLATE_DEPENDENCY = "task_template_dependency";
	public static final String COMMENT = "comment";
	public static final String PROJECT_STATUS = "project_status";
	public static final String NOTIFICATION_TEMPLATE = "notification_template";
	/**
	 * NOTIFICATION_TEMPLATES is the plural of the previous key, and USER_NOTIFICATION_TEMPLATE
	 * later is a third, distinct string.
	 */
	public static final String NOTIFICATION_TEMPLATES = "notification_templates";
	public static final String REPLY_TEMPLATE = "reply_template";
	public static final String REQUEST_DRAFT = "request_draft";
	public static final String PLACEHOLDER = "placeholder";
	public static final String WORKFLOW = "workflow";
	public static final String STATEMENT = "statement";
	public static final String CONNECTOR = "connector";
	public static final String FLOW_BUILDER = "flow_builder";
	public static final String FLOW_STATEMENT = "flow_statement";
	public static final String FLOW_CONNECTOR = "flow_connector";
	public static final String WORKFLOW_MODULE = "workflow_module";
	public static final String REQUEST_BUSINESS_RULE_GROUP = "request_business_rule_group";
	public static final String REQUEST_BUSINESS_RULE = "request_business_rule";
	public static final String REQUEST_CUSTOM_TRIGGER = "request_custom_trigger";
	public static final String TRANSITION = "transition";
	/**
	 * The wf* values from here on are written without separators, for example "wfrule", unlike
	 * WORKFLOW_ACTION, whose value is "workflow_action".
	 */
	public static final String WFGROUP = "wfgroup";
	public static final String WFRULE = "wfrule";
	public static final String WFEVENT = "wfevent";
	public static final String WFACTION = "wfaction";
	public static final String RULE_ACTION = "rule_action";
	public static final String REQUEST_RULE_ACTION = "request_rule_action";
	public static final String REQUEST_TIMER_STAGE_ACTION = "request_timer_stage_action";
	public static final String TIMER_STAGE_ACTION = "timer_stage_action";
	/**
	 * The name has underscores but the value does not: "wfnotificationaction". Any string built
	 * from the constant name would not match it.
	 */
	public static final String WF_NOTIFICATION_ACTION = "wfnotificationaction";
	public static final String WFNEGATEACTION = "wfnegateaction";
	public static final String WFEXTERNALACTION = "wfexternalaction";
	public static final String WFFIELDUPDATEACTION = "wffieldupdateaction";
	public static final String WFSLAACTION = "wfslaaction";
	public static final String WORKFLOW_ACTION = "workflow_action";
	/**
	 * The value equals CHANGE_REQUEST_INITIATED_BY_CHANGE further down, so the two constants
	 * cannot be told apart at runtime.
	 */
	public static final String CHANGE_INITIATED_REQUEST = "request_initiated_by_change";// NO I18N
	public static final String PROBLEM = "problem";
	/**
	 * The association keys are ordered strings: "problem_change_association" here and
	 * "change_problem_association" below are different values, even though they name the same pair
	 * of entities.
	 */
	public static final String PROBLEM_CHANGE_ASSOCIATION = "problem_change_association";
	public static final String PROBLEM_REQUEST_ASSOCIATION = "problem_request_association";
	public static final String PROBLEM_ARCREQUEST_ASSOCIATION = "problem_arcrequest_association";
	public static final String PROBLEM_TEMPLATE = "problem_template";
	public static final String PROBLEM_CLOSURE_FIELDS = "problem_closure_fields";
	public static final String PROBLEM_NOTE = "problem_note";
	public static final String PROJECT_CHANGE_ASSOCIATION = "project_change_association";
	public static final String SOLUTION = "solution";
	/**
	 * REQUEST_INITIATED_CHANGE, REQUEST_CAUSED_BY_CHANGE and the next key are three different
	 * strings. Only the third repeats a value, that of CHANGE_INITIATED_REQUEST.
	 */
	public static final String REQUEST_INITIATED_CHANGE = "request_initiated_change";
	public static final String REQUEST_CAUSED_BY_CHANGE = "request_caused_by_change";
	/**
	 * Same value as CHANGE_INITIATED_REQUEST, despite the different name.
	 */
	public static final String CHANGE_REQUEST_INITIATED_BY_CHANGE = "request_initiated_by_change";
	public static final String CHANGE_PROBLEM_ASSOCIATION = "change_problem_association";
	public static final String CHANGE_PROJECT_ASSOCIATION = "change_project_association";
	public static final String APPROVAL_STATUS = "approval_status";
	/**
	 * CHANGETEMPLATE further down holds the same "change_template" value, so either name yields
	 * the same key.
	 */
	public static final String CHANGE_TEMPLATE = "change_template";
	public static final String CHANGE_STAGE = "change_stage";
	public static final String CHANGE_STATUS = "change_status";
	public static final String CHANGE_ROLE = "change_role";
	public static final String CHANGE_TASK = "change_task";
	public static final String RISK = "risk";
	public static final String REASON_FOR_CHANGE = "reason_for_change";
	public static final String CHANGE_TYPE = "change_type";
	public static final String CLOSURE_CODE = "closure_code";
	public static final String CHANGE_CLOSURE_RULE = "change_closure_rule";
	public static final String CHANGE_CLOSURE_CODE = "change_closure_code";
	public static final String UDF_FIELD = "udf_field";
	public static final String OPTION = "option";
	public static final String WFACTIONSUBRULE = "wfactionsubrule";
	public static final String ANNOUNCEMENT = "announcement";
	public static final String PM_TASKS = "pm_tasks";
	/**
	 * The name is abbreviated, but the value is the full "resource_template_associations", plural.
	 */
	public static final String RESOURCE_TEMPLATE_ASSCN = "resource_template_associations";
	public static final String RESOURCES = "resources";

	public static final String MEDIA = "media";
	public static final String REQUEST_NOTIFICATION = "request_notification";
	public static final String CHANGE_NOTIFICATION = "change_notification";// NO I18N
	public static final String NOTIFICATION = "notification"; // NO I18N
	public static final String DRAFT = "draft";// NO I18N
	public static final String OAUTH_PROVIDER = "oauth_provider";// NO I18N
	public static final String OAUTH_FEATURE = "oauth_feature";// NO I18N
	public static final String OAUTH_FIELD_MAP_ENTRY = "oauth_field_map_entry";// NO I18N
	public static final String CM_NOTIFICATION = "cm_notification";// NO I18N
	public static final String DOWNTIME = "downtime";// NO I18N
	public static final String RELEASE_ATTACHMENT = "release_attachment";
	public static final String CHANGE_ATTACHMENT = "change_attachment";
	/**
	 * Same value as CHANGE_TEMPLATE; it adds no distinct key.
	 */
	public static final String CHANGETEMPLATE = "change_template";
	public static final String USER_NOTIFICATION_TEMPLATE = "user_notification_template";
	public static final String ORG_ROLE = "org_role";
	public static final String GROUP_ROLE = "group_role";// NO I18N
	public static final String COUNTRY = "country";
	public static final String REGION_ROLE_ASSOCIATION = "region_role_association";
	public static final String LIST_VIEW_FILTER = "list_view_filter";// NO I18N
	public static final String TIMEZONE = "timezone";
	public static final String SITE_ROLE_ASSOCIATION = "site_role_association";
	public static final String SUPPORT_GROUP_ROLE_ASSOCIATION = "support_group_role_association";
	public static final String TIMER = "timer";// NO I18N
	public static final String TIMER_STAGE = "timer_stage";// NO I18N
	public static final String TIMER_PRE_RULE = "timer_pre_rule";// NO I18N
	public static final String TIMER_POST_RULE = "timer_post_rule";// NO I18N
	public static final String REQUEST_TIMER = "request_timer";
	public static final String SCHEDULED_TIMER = "scheduled_timer";// NO I18N
	public static final String FLOW_INSTANCE = "flow_instance";
	public static final String CUSTOM_MODULE_TIMER = "custom_module_timer"; // NO I18N
	public static final String RELEASE = "release";
	public static final String ATTACHMENTS = "attachments";
	public static final String RELEASE_STAGE = "release_stage";
	public static final String RELEASE_STATUS = "release_status";
	public static final String RELEASE_ROLE = "release_role";
	public static final String RELEASE_TEMPLATE = "release_template";
	/**
	 * The name has a RELEASE_ prefix but the value is only "downtime_type", so a search for
	 * "release_" will not find it.
	 */
	public static final String RELEASE_DOWNTIME_TYPE = "downtime_type";
	public static final String RELEASE_CLOSURE_RULE = "release_closure_rule";// NO I18N
	public static final String RELEASE_APPROVAL_LEVEL = "release_approval_level";
	public static final String RELEASE_APPROVAL = "release_approval";
	public static final String RELEASE_NOTIFICATION = "release_notification";// NO I18N
	public static final String PROBLEM_NOTIFICATION = "problem_notification";// NO I18N
	public static final String RELEASE_TASK = "release_task";// NO I18N
	public static final String RELEASE_WORKLOG = "release_worklog";// NO I18N
	public static final String RELEASE_NOTE = "release_note";// NO I18N
	/**
	 * The value puts "release" first, the reverse of the constant name. The next constant follows
	 * the same order, "release_project_association".
	 */
	public static final String CHANGE_RELEASE_ASSOCIATION = "release_change_association";
	public static final String PROJECT_RELEASE_ASSOCIATION = "release_project_association";
	public static final String APPROVAL = "approval";
	public static final String APPROVAL_LEVEL = "approval_level";
	public static final String CHANGE_APPROVAL_LEVEL = "change_approval_level";
	public static final String MAINTENANCE = "maintenance";
	public static final String REQUEST_MAINTENANCE = "request_maintenance";
	public static final String BOT_COMMAND = "bot_command";
	/**
	 * The approval keys from here on come in pairs per prefix, an approval and its level.
	 * PR_APPROVAL and PURCHASE_APPROVAL are different strings.
	 */
	public static final String REQUEST_APPROVAL_LEVEL = "request_approval_level";
	public static final String REQUEST_APPROVAL = "request_approval";
	public static final String CHANGE_APPROVAL = "change_approval";
	public static final String PURCHASE_APPROVAL = "purchase_approval";
	public static final String PURCHASE_APPROVAL_LEVEL = "purchase_approval_level";
	public static final String PR_APPROVAL = "pr_approval";
	public static final String PR_APPROVAL_LEVEL = "pr_approval_level";
	public static final String CUSTOM_MODULE = "custom_module";// NO I18N
	public static final String ENTITY_STATUS = "entity_status";// NO I18N
	public static final String ENTITY_OPERATION = "entity_operation";// NO I18N
	/**
	 * SDP_APPROVAL_STATUS and the earlier APPROVAL_STATUS are distinct keys; one cannot stand in
	 * for the other.
	 */
	public static final String SDP_APPROVAL_STATUS = "sdp_approval_status";
	public static final String DOMAIN = "domain";
	public static final String ENTITY_CATEGORY_CONFIG = "entity_category_config";
	public static final String ZIA_PARSER = "zia_parser";
	public static final String OPERATIONAL_HOUR = "operational_hour";
	public static final String HOURS_OF_OPERATION = "hours_of_operation";
	public static final String WFAPPROVALACTION = "wfapprovalaction";
	public static final String FLOW_STATEMENT_TYPE = "flow_statement_type";
	public static final String FLOW_EXECUTION_STATUS = "flow_execution_status";
	public static final String ASSET = "asset";
	public static final String ASSET_CONSUMABLE = "asset_consumable";
	public static final String ASSET_ASSET = "asset_asset";
	public static final String ASSET_SOFTWARE = "asset_software";
	public static final String WORKSTATION = "workstation";
	public static final String VENDOR = "vendor";
	public static final String SOFTWARE_INSTALLATION = "software_installation";
	public static final String CMDB = "cmdb";
	public static final String SOFTWARE_SUITE = "software_suite";
	public static final String SOFTWARE_TYPE = "software_type";
	public static final String SOFTWARE_CATEGORY = "software_category";
	public static final String SOFTWARE_MANUFACTURER = "software_manufacturer";
	public static final String SOFTWARE_USAGE_TYPE = "software_usage_type";
	public static final String PRODUCT = "product";
	public static final String MOBILE_APPLICATION_INSTALLATION = "mobile_application_installation";
	public static final String SERVICE_PACK_INSTALLATION = "service_pack_installation";
	public static final String SERVICE_PACK = "service_pack";
	public static final String O365_ACCOUNT = "o365_account";

	public static final String ZIA_BOT_DETAIL = "zia_bot_detail"; // NO I18N
	public static final String MCP_SERVER = "mcp_server"; // NO I18N
	public static final String MCP_TOOL = "mcp_tool"; // NO I18N
	/**
	 * AGENT and ZIA_AGENT both hold "zia_agent", so the two constants are the same key.
	 */
	public static final String AGENT = "zia_agent"; // NO I18N
	public static final String ZIA_AGENT = "zia_agent"; // NO I18N
	public static final String FEATURE = "feature"; // NO I18N
	public static final String ENTITY_FEATURE = "entity_feature"; // NO I18N

	public static final String INSTANCE = "instance";
	public static final String TRANSITION_PRE_RULE = "transition_pre_rule";
	public static final String TRANSITION_POST_RULE = "transition_post_rule";
	public static final String REQUEST_WORKFLOW_BUILDER = "request_workflow_builder";// NO I18N
	public static final String CUSTOM_TRIGGER = "custom_trigger";
	public static final String INTEGRATION_KEY = "integration_key";
	public static final String CHILD_REQUEST_ASSOCIATION = "child_request_association";
	public static final String ACCESSIBLEPORTAL = "accessibleportal";
	public static final String MODULE_RELATIONSHIP = "module_relationship"; // NO I18N
	/**
	 * Holds the same "user_group" text as USER_GROUP in GroupConstants, so the two compare equal
	 * as strings.
	 */
	public static final String USER_GROUP = "user_group"; // NO I18N
}
