/*
 * Defines the shared string constants for the work-order (request) code. They cover view names
 * built from a status word plus a scope suffix, snake_case JSON keys for request API definitions
 * and list paging, prefixes for user-defined field names, status labels, i18n message keys, and
 * settings used when a request is moved. Every interface field is implicitly public, static and
 * final, so each value here is a compile-time constant that Java copies into each class that reads
 * it. A changed value only takes effect after those classes are recompiled. Some names share one
 * string, and some values equal the concatenation of others, so one edit can change several keys
 * at once.
 */
package com.calvodex.servicedesk.workorder.util;

/**
 * Declares no methods and only groups constants. Callers can write WorkOrderConstants.NAME, or use
 * the bare name in a class that implements the interface.
 */
public interface WorkOrderConstants {

	/**
	 * Lowercase suffix appended to the status words in the next seven view names, so "Open" +
	 * "_site" gives "Open_site". ALL_SITE below is spelled "All_Site" with a capital S, and
	 * String.equals is case sensitive, so "All" + SITE_VIEW_SUFFIX ("All_site") is a different key
	 * from ALL_SITE.
	 */
	static final String SITE_VIEW_SUFFIX = "_site";
	
	
	/**
	 * Joining a literal and a constant is folded at compile time, so OPEN_SITE is itself a
	 * constant expression and can serve as a case label in a switch on strings.
	 */
	static final String OPEN_SITE = "Open"+SITE_VIEW_SUFFIX;
	
	static final String ONHOLD_SITE = "Onhold"+SITE_VIEW_SUFFIX;
	
	static final String CLOSED_SITE = "Closed"+SITE_VIEW_SUFFIX;
	
	static final String PENDING_SITE = "Pending"+SITE_VIEW_SUFFIX;
	
	static final String COMPLETED_SITE = "Completed"+SITE_VIEW_SUFFIX;
	
	static final String OVERDUE_SITE = "Overdue"+SITE_VIEW_SUFFIX;
	
	/**
	 * Starts with the same word as OVERDUE_OPEN_PREFIX, giving "OverdueOpen_site".
	 */
	static final String OVERDUE_OPEN_SITE = "OverdueOpen"+SITE_VIEW_SUFFIX;
	
	/**
	 * From here on the view names are written out in full rather than built from the suffix
	 * constants, but many still follow the status word, underscore, scope pattern. For example,
	 * "Open_Account" equals OPEN + ACCOUNT_VIEW_SUFFIX, so a name assembled at run time from those
	 * parts matches the literal exactly.
	 */
	static final String ALL_SITE = "All_Site";
	
	static final String ALL_ACCOUNT = "All_Account";
	
	static final String ALL_COMPLETED = "All_Completed";
	
	static final String ALL_COMPLETED_REQUESTER = "All_Completed_Requester";
	
	static final String ALL_COMPLETED_USER = "All_Completed_User";
	
	static final String ALL_DEPARTMENT = "All_Department";
	
	static final String ALL_PENDING = "All_Pending";
	
	static final String ALL_PENDING_REQUESTER = "All_Pending_Requester";
	
	static final String ALL_PENDING_REQUESTS_TASKS_USER = "All_Pending_Requests_Tasks_User";
	
	static final String ALL_PENDING_USER = "All_Pending_User";
	
	/**
	 * Entirely in capitals, unlike its neighbours. It equals "ALL" + QUEUE_VIEW_SUFFIX, and "All"
	 * + that suffix would give a different string.
	 */
	static final String ALL_QUEUE = "ALL_QUEUE";
	
	static final String ALL_REQUESTER = "All_Requester";
	
	static final String ALL_REQUESTS = "All_Requests";
	
	static final String ALL_USER = "All_User";
	
	static final String ASSIGNED_OVERDUE_SYSTEM = "Assigned_Overdue_System";
	
	static final String ASSIGNED_SYSTEM = "Assigned_System";
	
	static final String CLOSED_ACCOUNT = "Closed_Account";
	
	/**
	 * Two word orders occur: CLOSED_ALL is "Closed_All" while ALL_COMPLETED is "All_Completed". A
	 * lookup has to use the exact order of the constant, because swapping the words gives another
	 * key.
	 */
	static final String CLOSED_ALL = "Closed_All";
	
	static final String CLOSED_DEPARTMENT = "Closed_Department";
	
	static final String CLOSED_REQUESTER = "Closed_Requester";
	
	static final String CLOSED_SYSTEM = "Closed_System";
	
	static final String CLOSED_USER = "Closed_User";
	
	static final String COMPLETED_ACCOUNT = "Completed_Account";
	
	static final String COMPLETED_ALL = "Completed_All";
	
	static final String COMPLETED_DEPARTMENT = "Completed_Department";
	
	static final String DUE_TODAY_USER = "Due_Today_User";
	
	static final String MYOPEN_OR_UNASSIGNED = "MyOpen_Or_Unassigned";
	
	static final String MY_PENDING_APPROVAL = "My_Pending_Approval";
	
	static final String MY_PENDING_CLARIFICATION = "My_Pending_Clarification";
	
	/**
	 * This value ends in a lowercase "approval", while the other words are capitalised. A
	 * comparison has to reproduce that casing exactly.
	 */
	static final String MY_PENDING_REQUEST_AWAITING_APPROVAL = "My_Pending_Request_Awaiting_approval";
	
	static final String OLA_OVERDUE_OPEN_SYSTEM = "OLA_Overdue_Open_System";
	
	static final String OLA_OVERDUE_SYSTEM = "OLA_Overdue_System";
	
	static final String ONHOLD_ACCOUNT = "Onhold_Account";
	
	static final String ONHOLD_ALL = "Onhold_All";
	
	static final String ONHOLD_DEPARTMENT = "Onhold_Department";
	
	static final String ONHOLD_REQUESTER = "Onhold_Requester";
	
	static final String ONHOLD_SYSTEM = "Onhold_System";
	
	static final String ONHOLD_USER = "Onhold_User";
	
	static final String OPEN_ACCOUNT = "Open_Account";
	
	static final String OPEN_ALL = "Open_All";
	
	static final String OPEN_DEPARTMENT = "Open_Department";
	
	static final String OPEN_REQUESTER = "Open_Requester";
	
	static final String OPEN_SYSTEM = "Open_System";
	
	static final String OPEN_USER = "Open_User";
	
	static final String OVERDUE_ACCOUNT = "Overdue_Account";
	
	static final String OVERDUE_ALL = "Overdue_All";
	
	static final String OVERDUE_DEPARTMENT = "Overdue_Department";
	
	/**
	 * Each OVERDUE_OPEN_* value starts with OVERDUE_OPEN_PREFIX. For instance, "OverdueOpen" +
	 * ALL_VIEW_SUFFIX gives "OverdueOpen_All", the value here.
	 */
	static final String OVERDUE_OPEN_ALL = "OverdueOpen_All";
	
	static final String OVERDUE_OPEN_DEPARTMENT = "OverdueOpen_Department";
	
	static final String OVERDUE_OPEN_REQUESTER = "OverdueOpen_Requester";
	
	static final String OVERDUE_OPEN_SYSTEM = "OverdueOpen_System";
	
	static final String OVERDUE_REQUESTER = "Overdue_Requester";
	
	static final String OVERDUE_SYSTEM = "Overdue_System";
	
	static final String OVERDUE_SYSTEM_TODAY = "Overdue_System_Today";
	
	static final String OVERDUE_USER = "Overdue_User";
	
	static final String PENDING_ACCOUNT = "Pending_Account";
	
	static final String PENDING_ALL = "Pending_All";
	
	static final String PENDING_APPROVAL = "Pending_Approval";
	
	static final String PENDING_DEPARTMENT = "Pending_Department";
	
	static final String REQUESTS_ALL = "Requests_All";


	static final String SEARCH_N_WORKORDER = "SearchNWorkOrder";

	/**
	 * TRASH_VIEW and UNAPPROVED_VIEW are single upper-case words that carry none of the scope
	 * suffixes, so they cannot be derived from a status word plus a suffix.
	 */
	static final String TRASH_VIEW = "TRASH";

	static final String UNAPPROVED_VIEW = "UNAPPROVED";
	
	static final String UNASSIGNED_OVERDUE_SYSTEM = "Unassigned_Overdue_System";
	
	static final String UNASSIGNED_SYSTEM = "Unassigned_System";
	
	static final String UPDATED_BY_ME = "Updated_By_Me";
	
	static final String WAITING_UPDATE = "Waiting_Update";
	
	static final String ALL_MAINTENANCES="All_Maintenances";
	
	static final String GROUP_OLA_OVERDUE="Group_OLA_Overdue";
	
	static final String INCIDENT_REQUESTS="Incident_Requests";
	
	static final String OLA_OVERDUE_SYSTEM_TODAY="OLA_Overdue_System_Today";
	
	static final String SERVICE_REQUESTS="Service_Requests";
	
	/**
	 * Equals SHARE_VIEW_PREFIX + ALL_REQUESTS ("Share_" + "All_Requests"). Likewise SHARE_PENDING
	 * equals the prefix + "Pending".
	 */
	static final String SHARE_ALL_REQUESTS="Share_All_Requests";
	
	static final String SHARE_PENDING="Share_Pending";
	
	/**
	 * Fully lowercase, unlike the other view names, so callers have to match this exact casing.
	 */
	static final String CLOSED_CHAT_REQUESTS = "closed_chat_requests";
	
	static final String MISSED_CHAT_REQUESTS = "missed_chat_requests";
	

	// Now View Suffix
	
	static final String ACCOUNT_VIEW_SUFFIX = "_Account";
	
	/**
	 * Appending this to a status word gives the matching broad view. For example, "Onhold" +
	 * "_All" gives "Onhold_All", the value of ONHOLD_ALL.
	 */
	static final String ALL_VIEW_SUFFIX = "_All";
	
	static final String DEPARTMENT_VIEW_SUFFIX = "_Department";
	
	static final String MY_VIEW_SUFFIX = "_MyView";
	
	/**
	 * Upper case, matching ALL_QUEUE, which is "ALL" + "_QUEUE".
	 */
	static final String QUEUE_VIEW_SUFFIX = "_QUEUE";
	
	static final String REQUESTER_VIEW_SUFFIX = "_Requester";
	
	/**
	 * The only entry in this group that goes before the status word rather than after it.
	 */
	static final String SHARE_VIEW_PREFIX = "Share_";
	
	static final String USER_VIEW_SUFFIX = "_User";
	
	
	/**
	 * "Overdue" is itself the start of "OverdueOpen", so startsWith("Overdue") also matches every
	 * OverdueOpen view. startsWith(OVERDUE_OPEN_PREFIX) matches only the OverdueOpen views and
	 * excludes plain Overdue ones.
	 */
	static final String OVERDUE_OPEN_PREFIX = "OverdueOpen";
	
	// keys used for API Defs
	
	// Generic request fields
	
	static final String ID = "id";
	
	/**
	 * Request keys from here on are lowercase snake_case strings. A JSON field name has to match
	 * one character for character, since the names of the constants carry no weight at run time.
	 */
	static final String SUBJECT = "subject";
	
	static final String REQUESTER = "requester";

	static final String IS_VIPUSER="is_vipuser";
	
	/**
	 * The constant name and its key differ: EMAIL maps to "email_id". When tracing where a field
	 * is read, search for the value as well as the name.
	 */
	static final String EMAIL = "email_id";
	
	static final String ON_BEHALF_OF = "on_behalf_of";
	
	static final String CREATED_BY = "created_by";
	
	static final String DESCRIPTION = "description";
	
	static final String TEMPLATE = "template";
	
	static final String SERVICE_CATEGORY = "service_category";
	
	static final String SLA = "sla";
	
	static final String SERVICE_SLA = "service_sla";
	
	/**
	 * The value is "sla_update_comments" without the "service_" part that the constant's name and
	 * SERVICE_SLA ("service_sla") carry.
	 */
	static final String SERVICE_SLA_UPDATE_COMMENTS = "sla_update_comments";
	
	static final String STATUS = "status";
	
	static final String PRIORITY = "priority";
	
	static final String COLOR = "color";
	
	static final String LEVEL = "level";
	
	static final String IMPACT = "impact";
	
	static final String URGENCY = "urgency";
	
	static final String IMPACT_DETAILS = "impact_details";
	
	static final String REQUEST_TYPE="request_type";
	
	static final String SITE = "site";
	
	static final String GROUP = "group";
	
	static final String TECHNICIAN = "technician";
	
	static final String MODE = "mode";
	
	static final String IS_SERVICE_REQUEST = "is_service_request";
	
	static final String IS_TRASHED = "is_trashed";
	
	static final String IS_UNKOWN = "is_unknown";

	static final String COMPLETED_TIME = "completed_time";
	
	static final String TIME_ELAPSED = "time_elapsed";
	
	static final String TIME_SPENT = "time_spent";
	
	static final String VIOLATION_TIME = "violation_time";
	
	static final String ALLOWED_TIME = "allowed_time";
	
	static final String IS_CURRENT_GROUP = "is_current_group";

	static final String OLA_VIOLATION_DETAILS = "ola_violation_details";
	
	static final String TOTAL_UNASSIGNED_TIME = "total_unassigned_time";
	
	static final String AGE_AFTER_VIOLATION = "age_after_violation";
	
	static final String SLA_VIOLATED_GROUP = "sla_violated_group";
	
	static final String SLA_VIOLATED_TECHNICIAN = "sla_violated_technician";
	
	static final String FR_SLA_VIOLATED_GROUP = "fr_sla_violated_group";
	
	static final String FR_SLA_VIOLATED_TECHNICIAN = "fr_sla_violated_technician";
	
	static final String AGE_AFTER_SLA_RESPONSE_VIOLATION = "age_after_sla_response_violation";
	
	static final String ONHOLD_TIME = "onhold_time";

	static final String EDITOR = "editor";

	static final String IS_EDITING_COMPLETED = "is_editing_completed";

	static final String EMAIL_IDS_TO_NOTIFY = "email_ids_to_notify";
	
	static final String CATEGORY = "category";
	
	static final String SUBCATEGORY = "subcategory";
	
	static final String ITEM = "item";

	static final String CREATED_TIME = "created_time";
	
	static final String FIRST_RESPONSE_DUE_BY_TIME = "first_response_due_by_time";
	
	static final String DUE_BY_TIME = "due_by_time";
	
	static final String RESPONDED_TIME = "responded_time";
	
	static final String RESOLVED_TIME = "resolved_time";
	
	static final String ASSIGNED_TIME = "assigned_time";
	
	static final String LAST_UPDATED_TIME = "last_updated_time";
	
	static final String LAST_UPDATED_BY = "last_updated_by";
	
	static final String APPROVAL_STATUS = "approval_status";
	
	/**
	 * A separate key from APPROVAL_STATUS ("approval_status"); the two are not interchangeable.
	 */
	static final String SDP_APPROVAL_STATUS = "sdp_approval_status";
	
	static final String IS_REOPENED = "is_reopened";
	
	static final String IS_OVERDUE = "is_overdue";
	
	static final String IS_FIRST_RESPONSE_OVERDUE = "is_first_response_overdue"; 
	
	static final String IS_PENDING_STATUS = "is_pending_status";  
	
	static final String IS_FCR = "is_fcr";

	static final String IS_SHARED = "is_shared";

	// Generic request closure info
	
	static final String CLOSURE_INFO = "closure_info";
	
	/**
	 * The closure keys are plain snake_case names like the generic fields above, with no prefix
	 * that marks them as closure data.
	 */
	static final String CLOSURE_CODE = "closure_code";
	
	static final String REQUESTER_ACK_RESOLUTION = "requester_ack_resolution";
	
	static final String REQUESTER_ACK_COMMENTS = "requester_ack_comments";
	
	static final String CLOSURE_COMMENTS = "closure_comments";
	
	// Generic request detail
	
	static final String COMMENTS = "comments";	

	static final String LINK_COMMENTS = "link_comments";
	
	static final String CONTENT = "content";
	
	static final String SUBMITTED_ON = "submitted_on";

	static final String SUBMITTED_BY = "submitted_by";
	
	static final String RESOLUTION_ATTACHMENTS = "resolution_attachments";
	
	// Inclusion fields
	
	static final String RESOLUTION = "resolution";
	
	static final String ASSETS = "assets";
	
	static final String UDF_FIELDS = "udf_fields";
	
	/**
	 * Equals UDF_FIELDS + "." + UDF, that is "udf_fields" + "." + "udf_". Because it ends in an
	 * underscore, text appended to it joins directly onto "udf_".
	 */
	static final String UDF_FIELDS_CONN = "udf_fields.udf_";
	
	static final String RESOURCES = "resources";
	
	static final String QUESTIONS = "questions";
	
	static final String ATTACHMENTS = "attachments";
	
	static final String EMAIL_TO = "email_to";
		
	static final String EMAIL_CC = "email_cc";

	static final String EMAIL_BCC = "email_bcc";

	static final String DEPARTMENT = "department";

	static final String SERVICE_APPROVERS = "service_approvers";

	static final String ORG_ROLES = "org_roles";
	
	/**
	 * The constant name says APPROVE_USERS, but the key is the generic "users".
	 */
	static final String APPROVE_USERS = "users";
	
	
	static final String STATUS_CHANGE_COMMENTS = "status_change_comments";
	
	static final String ONHOLD_SCHEDULER = "onhold_scheduler";
	
	static final String SCHEDULED_TIME = "scheduled_time";
	
	static final String HELD_BY = "held_by";
	
	static final String CHANGE_TO_STATUS = "change_to_status";
	
	static final String UPDATE_REASON = "update_reason";
	
	// ****ONLY FOR API DEF****

	static final String RESOURCEKEY = "res_"; //no i18n

	/**
	 * Like RESOURCEKEY and UDF, this ends in an underscore, so whatever follows it is joined
	 * without a separator.
	 */
	static final String QUESTIONKEY = "qstn_"; //no i18n

	static final String NAME = "name";

	static final String VALUE = "value";
	
	/**
	 * Also the opening four characters of each UDF_* type prefix further down. For example,
	 * UDF_LONG is "udf_" + "long_".
	 */
	static final String UDF = "udf_"; //no i18n
	
	// Trash Request member
	
	static final String TRASH_DELETED_ON = "deleted_on";
	
	static final String TRASH_DELETED_BY = "deleted_by";

	static final String DELETED_ASSETS = "deleted_assets";

	// Bulk operation fields
	static final String OPERATION = "operation";
	
	static final String IS_ACTIVE_REQUEST="is_active_request";

	//Manage Service fields for API def

	static final String EDITING_STATUS = "editing_status";

	static final String REQUEST_TEMPLATE_TASK_IDS = "request_template_task_ids";
	
	static final String REQUEST_TEMPLATE_CHECKLIST_IDS = "request_template_checklist_ids";
	
	static final String PRIMARY_ASSET = "primary_asset";
	
	static final String CURRENT_USER = "current_user";
	
	static final String REPEAT_COUNT = "repeat_count";
	
	static final String HAS_PROJECT = "has_project";

	static final String HAS_PROBLEM = "has_problem";
	
	static final String HAS_REQUEST_INITIATED_CHANGE = "has_request_initiated_change";
	
	static final String HAS_REQUEST_CAUSED_BY_CHANGE = "has_request_caused_by_change";
	
	static final String HAS_DRAFT = "has_draft";
	
	static final String HAS_LINKED_REQUESTS = "has_linked_requests";
	
	static final String HAS_DEPENDENCY = "has_dependency";
	
	static final String HAS_NOTES = "has_notes";
	
	static final String HAS_PURCHASE_ORDERS = "has_purchase_orders";
	
	static final String HAS_ATTACHMENTS = "has_attachments";
	
	static final String LINKED_TO_REQUEST = "linked_to_request";

	static final String LINKED_TO_REQUEST_OWNER = "linked_to_request_owner";
	
	static final String CALLBACK_URL = "callback_url";
	
	static final String TEMPLATE_FIELDS = "template_fields";
	
	static final String NOTIFICATION_STATUS = "notification_status";
	
	static final String UNREPLIED_COUNT = "unreplied_count";
	
	static final String WORKLOG_COUNT = "worklog_count";
	
	static final String HAS_PURCHASE_REQUESTS = "has_purchase_requests";

	static final String HAS_RESOLUTION_ATTACHMENT = "has_resolution_attachments";
	
	// ****### ONLY FOR API DEF ###****

	// End of request fields
	

	// ****ONLY FOR NOW API DEF****
	static final String CLOSED = "Closed";
	
	static final String RESOLVED = "Resolved";

	static final String OPEN = "Open";
	
	static final String ON_HOLD = "Onhold";
	
	static final String ASSIGNED = "Assigned";
	
	/**
	 * Differs from IN_PROGRESS further down ("in_progress") in case, separator and spacing, so the
	 * two never compare equal.
	 */
	static final String INPROGRESS = "In Progress";
	
	
	// ****### ONLY FOR NOW API DEF ###****
	
	
	// Common sub entities

	static final String LIST_INFO = "list_info";
	
	/**
	 * START_INDEX and ROW_COUNT are paging keys. SORT_FIELD and SORT_ORDER just below share their
	 * values with SORTFIELD and SORTORDER further down, so either pair of names yields the same
	 * key.
	 */
	static final String START_INDEX = "start_index";
	
	static final String ROW_COUNT = "row_count";
	
	static final String SORT_FIELD = "sort_field";
	
	static final String SORT_ORDER = "sort_order";
	
	static final String SEARCH_FIELDS = "search_fields";
	
	static final String GET_TOTAL_COUNT = "get_total_count";
	
	static final String FILTER_BY = "filter_by";
	
	static final String SEARCH_CRITERIA = "search_criteria";
	
	static final String FIELDS_REQUIRED = "fields_required";
	
	// UDF Related fields
	
	static final String INCIDENT_AND_COMMON = "udf_fields_incident";
	
	static final String SERVICE_COMMON = "udf_fields_servicecommon";
	
	
	// *****Constants******
	
	static final String NOT_AUTH = "Not-Auth"; //No I18N
	
	/**
	 * The value spells out the constant's own name in capitals, as WORKORDER_TRANSIENT_OBJECT_MAP
	 * does below.
	 */
	static final String WORKORDER_TRANSIENT_OBJECT="WORKORDER_TRANSIENT_OBJECT";
	
	static final String WORKORDER_TRANSIENT_OBJECT_MAP="WORKORDER_TRANSIENT_OBJECT_MAP";
	
	static final String IS_MANDATORY = "is_mandatory";
	
	static final String STRING_EMPTY = "";
	
	static final String SHORT_DESCRIPTION = "short_description";
	
	static final String IS_READ = "is_read";
	
	/**
	 * Tasks and checklists each have pending, completed and total count keys. The MY_TASK_* pair
	 * further down has pending and completed keys only, with no total.
	 */
	static final String TASK_PENDING_COUNT="task_pending_count";
	
	static final String TASK_COMPLETED_COUNT="task_completed_count";
	
	static final String CHECKLISTS_PENDING_COUNT="checklists_pending_count";
	
	static final String CHECKLISTS_COMPLETED_COUNT="checklists_completed_count";
	
	static final String CHECKLISTS_TOTAL_COUNT="checklists_total_count";
	
	static final String TASK_TOTAL_COUNT="task_total_count";
	
	static final String MY_TASK_PENDING_COUNT="my_task_pending_count";

	static final String MY_TASK_COMPLETED_COUNT="my_task_completed_count";
	
	static final String PURCHASE_ORDER_COUNT = "purchase_order_count";
	
	static final String PURCHASE_REQUEST_COUNT = "purchase_request_count";

	static final String LINK_REQUEST_COUNT = "link_request_count";

	static final String NOTE_COUNT = "note_count";

	static final String DEPENDENCY_COUNT = "dependency_count";

	static final String HAS_PENDING_DEPENDENCY = "has_pending_dependency";
	
	/**
	 * Singular "asset", a different key from ASSETS ("assets") above.
	 */
	static final String ASSET_ENTITY_NAME = "asset";

	static final String MULTISELECT = "multiselect";

	static final String PICKLIST = "picklist";
	
	static final String FILTER_CRITERIA = "filter_criteria";

	static final String FILTER_FIELDS = "filter_fields";
	
	static final String ASSOCIATED_SOLUTION_IDS = "associated_solution_ids";

	// Request Linked Information
	static final String ADD_TO_LINKED_REQUESTS = "add_to_linked_requests";

	/**
	 * Same value as NOTIFY_TECH further down, and SHOW_TO_REQUESTER below has the same value as
	 * SHOW_TO_REQ. Either name produces the same key, and editing one value without the other
	 * would split them.
	 */
	static final String NOTIFY_TECHNICIAN = "notify_technician";

	static final String SHOW_TO_REQUESTER = "show_to_requester";

	static final String ADDED_BY = "added_by";

	static final String ADDED_TIME = "added_time";
	// End of Request Linked Information

	static final String SHARED_TECHNICIANS = "shared_technicians";

	static final String REQUEST_PROJECT_ASSOCIATION = "request_project_association";
	
	static final String REQUEST_PROBLEM_ASSOCIATION = "request_problem_association";
	
	static final String REQUEST_PR_ASSOCIATION = "request_pr_association";
	
	static final String REQUEST_PO_ASSOCIATION = "request_po_association";
	
	static final String REQUEST_INITIATED_CHANGE = "request_initiated_change";
	
	static final String REQUEST_CAUSED_BY_CHANGE = "request_caused_by_change";
	
	static final String PROJECT = "project";

	static final String PROBLEM = "problem";

	static final String PURCHASE_REQUESTS = "purchase_requests";

	static final String PURCHASE_ORDERS = "purchase_orders";
	
	/**
	 * This prefix and the six after it each start with UDF ("udf_") and end in an underscore, so,
	 * for example, UDF_PICK is "udf_" + "pick_".
	 */
	static final String UDF_SLINE = "udf_sline_"; //No i18n
	
	static final String UDF_MLINE = "udf_mline_"; //No i18n
	
	static final String UDF_PICK = "udf_pick_"; //No i18n
	
	static final String UDF_MULTISELECT = "udf_multiselect_"; //No i18n
	
	static final String UDF_LONG = "udf_long_"; //No i18n
	
	static final String UDF_DATE = "udf_date_"; //No i18n
	
	static final String UDF_DECIMAL = "udf_decimal_"; //No i18n
	
	
	// API Validation
	
	static final String API_VALIDATION_SUCCESS = "success";
	
	static final String API_VALIDATION_FAILED = "failed";

	static final String UPDATE_VIA_NOTE = "Update_Via_Note"; //No i18n
	
	
	// Notifications to request
	
	static final String TASKS = "tasks";
	
	static final String CHECKLISTS = "checklists";
	
	static final String WORKLOG = "worklog";
	
	static final String FIELDS = "fields";
	
	static final String FIELD = "field";
	
	static final String DEPENDS_ON_REQUESTS = "depends_on_requests"; 

	static final String TOTAL_COST = "total_cost";

	static final String SERVICE_COST = "service_cost";
	
	static final String COST = "cost";
	
	static final String SCHEDULED_START_TIME = "scheduled_start_time";
	
	static final String SCHEDULED_END_TIME = "scheduled_end_time";
	
	/**
	 * BR_CRITERIA/BR_ACTION, RULE_CRITERIA/RULE_ACTION and SUBRULE_CRITERIA/SUBRULE_ACTION are
	 * three distinct key pairs, separated only by the prefix of each value.
	 */
	static final String BR_CRITERIA = "br_criteria";

	static final String BR_ACTION = "br_action"; 
	
	static final String DISPLAY_NAME="display_name";

	static final String DISPLAY_VALUE = "display_value";

	static final String HREF = "href";
	
	static final String TYPE = "type";

	static final String ALLOWED_CONDITIONS = "allowed_conditions";

	static final String SENDER = "sender";

	static final String MANDATORY_FIELDS = "mandatory_fields";

	static final String LIFECYCLE = "lifecycle";

	static final String REQUESTPROPERTIES = "requestproperties";
	
	static final String RULE_CRITERIA = "rule_criteria";

	static final String RULE_ACTION = "rule_action";

	static final String PLACEHOLDERS = "placeholders";

	static final String SCRIPT = "script";

	static final String NEGATE = "negate";

	static final String CLASS = "class";

	static final String CUSTOM_FUNCTION = "custom_function";

	static final String NOTIFICATION = "notification";

	static final String NOTIFICATIONS = "notifications";

	/**
	 * BEFORE, DURING and AFTER are bare lowercase words with no prefix, so the enclosing structure
	 * is what gives them meaning.
	 */
	static final String BEFORE = "before";

	static final String DURING = "during";

	static final String AFTER = "after";

	static final String TICKET_OWNER = "ticket_owner";

	static final String GROUP_MEMBERS = "group_members";

	static final String DISPLAY_TYPE = "display_type";

	/**
	 * Same value as USER_UDF_FIELDS further down, and TECHNICIAN_ADDITIONAL_FIELDS below has the
	 * same value as TECHNICIAN_UDF_FIELDS. Each pair names one key.
	 */
	static final String USER_ADDITIONAL_FIELDS = "user_udf_fields";

	static final String TECHNICIAN_ADDITIONAL_FIELDS = "technician_udf_fields";

	static final String SUB_RULES = "sub_rules";

	static final String SUBRULE_CRITERIA = "subrule_criteria";

	static final String SUBRULE_ACTION = "subrule_action";

	static final String CUSTOMFILTER = "customfilter";

	static final String LIST_VIEW_FILTER = "list_view_filter";

	static final String ADVANCED_SEARCH_FILTER = "advanced_search_filter";

	static final String REGION = "region";

	/**
	 * Short forms distinct from EMAIL_TO, EMAIL_CC and EMAIL_BCC ("email_to" and so on), so the
	 * two sets are different keys.
	 */
	static final String TO = "to";

	static final String CC = "cc";

	static final String BCC = "bcc";

	static final String TEMPLATE_ID = "template_id";

	static final String STATUS_ID = "status_id";

	static final String STATUS_MANDATORY_FIELDS = "status_mandatory_fields";

	static final String TO_BE_FILLED = "to_be_filled";
	
	static final String HASCONVERSATION = "has_conversation";
	
	/**
	 * Ends in an underscore, so a view identifier appended to it joins directly, giving a name
	 * that starts with "RequestsView_PERSVIEW_".
	 */
	static final String PERSVIEWNAME = "RequestsView_PERSVIEW_";
	
	static final String DESC = "desc";

	/**
	 * SORTFIELD and SORTORDER repeat the values of SORT_FIELD and SORT_ORDER in the list-info
	 * group above.
	 */
	static final String SORTINFO = "sort_info";

	static final String SORTFIELD = "sort_field";

	static final String SORTORDER = "sort_order";

	static final String CURRET_TIME = "current_time";

	/**
	 * Snake_case form, unlike INPROGRESS ("In Progress"), so the two never compare equal.
	 */
	static final String IN_PROGRESS = "in_progress";
	static final String STOP_TIMER = "stop_timer";

	static final String INTERNAL_NAME = "internal_name";

	static final String DELETED = "deleted";

	static final String CURRENT_TRANSITION_ID = "current_transition_id";

	static final String DEPENDENCY_REQ_CLOSE_FAILURE = "dependency_req_close_failure";

	static final String TEMPLATE_MANDATORY_FIELDS = "template_mandatory_fields";

	/**
	 * Dotted i18n message keys, not JSON fields. Each value has to match a key in the message
	 * resources exactly.
	 */
	static final String CLOSE_FAILURE_I18N_KEY = "api.request.close.failuremsg";
	static final String DEPENDENCY_FAILURE_I18N_KEY = "sdp.requests.closingrules.closedependentrequest";

	// Execute Timer API status
	static final String OPERATION_STATUS = "operation_status";
	static final String STATUS_CODE = "status_code";
	/**
	 * The constant name is OPERATION_MESSAGE, but the key is the plain "message".
	 */
	static final String OPERATION_MESSAGE = "message";

	static final String MAX_LENGTH = "max_length";

	static final String EXACT_LENGTH = "exact_length";

	static final String NUMBER_ONLY = "number_only";

	static final String IMAGES = "images";
	
	static final String ADDED_RESOLUTION_ATTACHMENTS = "added_resolution_attachments";
	
	static final String DELETED_RESOLUTION_ATTACHMENTS = "deleted_resolution_attachments";
	
	static final String FILE_NAME = "file_name";
	
	static final String SIZE = "size";
	
	static final String SLA_ESCALATIONS = "sla_escalations";
	
	static final String SLA_TYPE = "sla_type";
	
	static final String SLA_LEVEL = "sla_level";
	
	static final String ESCALATION_TIME = "escalation_time";
	
	/**
	 * REQUEST_VIEWNAME and REQUEST_GLOBALVIEWNAME carry their own names in capitals as their
	 * values.
	 */
	static final String REQUEST_VIEWNAME = "REQUEST_VIEWNAME";
	
	static final String REQUEST_GLOBALVIEWNAME = "REQUEST_GLOBALVIEWNAME";
	/**
	 * A single hyphen, unlike the key constants around it.
	 */
	static final String NONE = "-";

	/**
	 * These values mix camel case, title case and capitals. HAS_SERVICE_SLA_ASSOCIATIONS is all
	 * capitals, while SERVICE_SLA_ASSOCIATIONS is "Service_SLA_Associations", so the two are
	 * distinct strings.
	 */
	static final String NOTIFICATION_INPUT = "Notification_Input";
	static final String NOTIFY_REQ_SERVICESLAUPDATE = "ServiceSLAUpdate_Requester";
	static final String NOTIFY_TECH_SERVICESLAUPDATE = "ServiceSLAUpdate_Technician";
	static final String NOTIFY_VAR_SLA_UPDATE_COMMENTS = "SLAChangeComments";
	static final String CURRENT_SERVICE_SLA = "Current_Service_SLA";
	static final String SERVICE_SLA_ASSOCIATIONS = "Service_SLA_Associations";
	static final String HAS_SERVICE_SLA_ASSOCIATIONS = "HAS_SERVICE_SLA_ASSOCIATIONS";

	static final String RESPONSE_TIME_ELAPSED = "response_time_elapsed";

	/**
	 * Upper-case "INCIDENT" and "SERVICE" differ from INCIDENT_REQUEST ("incident_request") and
	 * from INCIDENT_REQUESTS ("Incident_Requests"), so none of these can stand in for another.
	 */
	static final String INCIDENT = "INCIDENT";
	static final String SERVICE = "SERVICE";

	static final String PENDING_REQUESTS = "pending_requests";
	static final String REQUESTS_OVERDUE_TODAY = "requests_overdue_today";
	static final String OVERDUE_REQUESTS = "overdue_requests";
	static final String APPROVED_CHANGES = "approved_changes";
	static final String UNAPPROVED_CHANGES = "unapproved_changes";
	static final String OPEN_PROBLEMS = "open_problems";
	static final String MY_PENDING_PROBLEMS = "my_pending_problems";
	static final String UNASSIGNED_PROBLEMS = "unassigned_problems";
	static final String AWAITING_APPROVAL = "awaiting_approval";
	static final String AWAITING_UPDATES = "awaiting_updates";

	/**
	 * The constant name says note, but the key is "assign_comments".
	 */
	static final String ASSIGN_NOTE = "assign_comments";
	static final String NOTE_COMMENTS = "note_comments";

	/**
	 * SHOW_TO_REQ and NOTIFY_TECH repeat the values of SHOW_TO_REQUESTER and NOTIFY_TECHNICIAN
	 * above.
	 */
	static final String SHOW_TO_REQ = "show_to_requester";
	static final String MARK_FIRST_RESPONSE = "mark_first_response";
	static final String NOTIFY_TECH = "notify_technician";

	static final String REQUEST_NOTE = "request_note";

	static final String OLA_DUE_BY_TIME = "ola_due_by_time";
	static final String OLA_GROUP = "ola_group";
	static final String OLA_GROUP_VIOLATION = "ola_group_violation";
	static final String IS_CURRENT_OLA_VIOLATED = "is_current_ola_violated";

	/**
	 * Labels with spaces and title case, written exactly as shown; "Not Violated" contains
	 * "Violated", so contains() alone cannot tell them apart.
	 */
	static final String VIOLATED = "Violated";
	static final String NOT_VIOLATED = "Not Violated";
	static final String NOT_CONFIGURED = "Not Configured";
	static final String REQUEST_LINK = "request_link";

	/**
	 * Each value is an entity name, a dot, then criteria or field_update.
	 * INCIDENT_REQUEST_BUSINESS_RULE + ".field_update" equals
	 * INCIDENT_REQUEST_BUSINESS_RULE_FIELD_UPDATE, and REQUEST_CUSTOM_TRIGGER + ".criteria" equals
	 * REQUEST_CUSTOM_TRIGGER_CRITERIA, so the bare names further down and these dotted forms
	 * change together.
	 */
	static final String REQUEST_TIMER_STAGE_FIELD_UPDATE = "request_timer_stage.field_update";
	static final String INCIDENT_REQUEST_BUSINESS_RULE_FIELD_UPDATE = "incident_request_business_rule.field_update";
	static final String INCIDENT_REQUEST_BUSINESS_RULE_CRITERIA = "incident_request_business_rule.criteria";
	static final String SERVICE_REQUEST_BUSINESS_RULE_FIELD_UPDATE = "service_request_business_rule.field_update";
	static final String SERVICE_REQUEST_BUSINESS_RULE_CRITERIA = "service_request_business_rule.criteria";
	static final String INCIDENT_REQUEST = "incident_request";
	static final String SERVICE_REQUEST = "service_request";
	static final String REQUEST_CUSTOM_TRIGGER_CRITERIA = "request_custom_trigger.criteria";
	static final String REQUEST_PRE_RULE_CRITERIA = "request_pre_rule.criteria";
	static final String REQUEST_PRE_RULE_FIELD_UPDATE = "request_pre_rule.field_update";
	static final String REQUEST_POST_RULE_CRITERIA = "request_post_rule.criteria";

	static final String MOVE = "move";

	static final String MOVECOMMENT="move_comment";

	/**
	 * MOVED_DATE through TO_PORTAL_NAME use CamelCase values with no underscores, unlike the
	 * snake_case MOVE and MOVECOMMENT keys just above.
	 */
	static final String MOVED_DATE="MovedDate";

	static final String FROM_PORTAL_ID="FromInstanceId";

	static final String FROM_PORTAL_NAME="FromInstanceName";

	static final String TO_PORTAL_ID = "ToInstanceId";

	static final String TO_PORTAL_NAME = "ToInstanceName";

	static final String MOVED_BY = "moved_by";

	/**
	 * MOVE_NOTIFATION_TYPE further down equals "notify" + this value, that is
	 * "notifyReqOnRequestMove".
	 */
	static final String REQUESTER_MOVENOTIFICATION="ReqOnRequestMove";
	
	static final String DOLLAR = "$";

	/**
	 * The old identifier maps to "RequestId", and NEW_TICKETID below maps to "NewRequestId", which
	 * is "New" + that value.
	 */
	static final String OLD_TICKETID = "RequestId";

	static final String NEW_TICKETID = "NewRequestId";

	static final String MOVE_NOTIFATION_TYPE="notifyReqOnRequestMove";

	static final String MOVED_REQUEST_URL = "MovedRequestLink";

	/**
	 * One category value, "Request_Move", followed by four parameter names within it. All five are
	 * title case with underscores.
	 */
	static final String MOVE_CONFIGURATION_CATEGORY="Request_Move";
	static final String MOVE_CONFIGURATION_PARAMETER="Delete_Or_Retain";
	static final String MOVE_STATUS_PARAMETER="Move_Status";
	static final String MOVE_CLOSURE_PARAMETER="Move_Closure_Code";
	static final String MOVE_MAX_LIMIT_PARAMETER="Move_Max_Limit";

	static final String REQUEST_MOVED_TO = "moved_to";
	
	static final String REQUEST_MOVED_FROM = "moved_from";


	/**
	 * Upper-case "MOVED", distinct from the lowercase REQUEST_MOVED_TO and REQUEST_MOVED_FROM keys
	 * above.
	 */
	static final String REQUEST_MOVED = "MOVED";

	static final String PORTAL_NAME = "portal_name";

	static final String OLD_ID = "old_id";

	static final String CHAT_TYPE = "chat_type";
	
	static final String ASSOCIATION_PROJECT = "association_project";

	static final String DEPENDENCY_STATUS = "dependency_status";
	
	static final String TECHNICIAN_TIMER = "technician_timer";
	
	static final String TIMER_STATUS = "timer_status";

	static final String TECH_COUNT = "tech_count"; //No i18N

	static final String OLA_STATUS = "ola_status";

	/**
	 * A title-case status label like CLOSED and OPEN. The cancel keys that follow are snake_case
	 * fields.
	 */
	static final String CANCEL_STATUS = "Cancelled";
	static final String REQUEST_FOR_CANCEL = "cancel_requested";
	static final String CANCEL_REQUESTED_IS_PENDING = "cancel_requested_is_pending";
	
	static final String REASON_FOR_REQUESTING_CANCEL = "reason_for_cancel";
	
	static final String CANCEL_REQUESTED_TIME = "cancel_requested_time";
	
	static final String CANCEL_REQUESTED_BY = "cancel_requested_by";
	
	static final String PO= "PO";
	
	static final String PR = "PR";
	
	/**
	 * HASPO, HASPR, HASCANCELLEDPO and HASCLOSEDPR have no underscores and are distinct from
	 * HAS_PURCHASE_ORDERS and HAS_PURCHASE_REQUESTS above.
	 */
	static final String HASPO = "haspo";
	
	static final String HASPR = "haspr";
	
	static final String HASCANCELLEDPO = "hascancelledpo";
	
	static final String HASCLOSEDPR = "hasclosedpr";
	
	static final String RECOMMEND_TEMPLATE = "RECOMMEND_TEMPLATE";
	
	static final String COPIED_FROM = "copied_from";
	
	static final String CONTENT_URL = "content_url";
	
	static final String REQUEST = "request";

	static final String CHAT = "chat";
	
	static final String EXPORT = "export";
	
	static final String TELEPHONY = "telephony";

	static final String NEWFORM = "newform";
	
	/**
	 * Same values as USER_ADDITIONAL_FIELDS and TECHNICIAN_ADDITIONAL_FIELDS above.
	 */
	static final String USER_UDF_FIELDS = "user_udf_fields";
	
	static final String TECHNICIAN_UDF_FIELDS = "technician_udf_fields";
	
	/**
	 * These three bare names are the leading parts of the dotted criteria and field_update keys
	 * above.
	 */
	static final String INCIDENT_REQUEST_BUSINESS_RULE = "incident_request_business_rule";
	
	static final String SERVICE_REQUEST_BUSINESS_RULE = "service_request_business_rule";
	
	static final String REQUEST_CUSTOM_TRIGGER = "request_custom_trigger";
	
	static final String TEMPLATE_CHANGED_IN_BR = "template_changed_in_br";
	
	/**
	 * BUSINESS_RULE_NEGATE and INTERNAL_EVENT_DESC are in capitals, unlike NEGATE ("negate") and
	 * the other snake_case keys.
	 */
	static final String BUSINESS_RULE_NEGATE = "BUSINESS_RULE_NEGATE";
	
	static final String INTERNAL_EVENT_DESC = "INTERNAL_EVENT_DESC";
	
	
	//Timer Common Parameters
	static final String DEFAULT_VALUE = "default_value";
	static final String IS_ENCRYPTED = "is_encrypted";
	// Template API Parameters
	static final String NOTIFICATION_TEMPLATES = "notification_templates";

	static final String SPACE = "space";
	static final String MAINTENANCE = "maintenance";
	static final String DASHBOARD = "dashboard";

	/**
	 * Built the same way as the dotted business-rule keys: "request_timer" + ".criteria".
	 */
	static final String REQUEST_TIMER_CRITERIA = "request_timer.criteria";
	static final String SCHEDULED_TIMERS = "scheduled_timers";
	static final String REQUEST_BUSINESS_RULE_UNIQUE_GROUP = "request_business_rule_unique_group";

	static final String UDF_MAPPING_NAMES = "udf_mapping_names";

	static final String REQUEST_OPTION = "request_option";
	static final String CITY = "city";
	
	/**
	 * The constant is POSTALCODE, but the key has an underscore: "postal_code".
	 */
	static final String POSTALCODE = "postal_code";
	
	static final String STATE = "state";
	
	static final String COUNTRY = "country";
	static final String NOTES = "notes";

	static final String APPLIED_OPERATIONAL_HOURS = "applied_operational_hours";

	static final String CHILD_REQUESTS = "child_requests";

	// Request Hierarchy
	static final String PARENT_REQUEST = "parent_request";
	/**
	 * Equals "/" + CHILD_REQ_ASSOCIATION_API_NAME, giving a path segment with a leading slash and
	 * the bare name on the next line.
	 */
	static final String CHILD_REQ_ASSOCIATION_ENTITY_PATH = "/associate_child_requests"; //No I18N
	static final String CHILD_REQ_ASSOCIATION_API_NAME = "associate_child_requests"; //No I18N
	static final String PORTAL = "portal";
	static final String INSTANCE = "instance";
	/**
	 * Dotted i18n message key, like CLOSE_FAILURE_I18N_KEY above, and not a JSON field.
	 */
	static final String PARENT_REQUEST_CLOSE_FAILURE_I18N = "closingrules.childrequest";

	static final String APPROVERS = "approvers";

	static final String CONFIGURATION_ITEMS = "configuration_items";

	static final String EXCLUDE_AI_AGENTS = "exclude_ai_agents";
	
	
}
