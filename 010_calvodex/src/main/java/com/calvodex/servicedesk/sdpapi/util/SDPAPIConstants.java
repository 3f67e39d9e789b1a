/*
 * Shared string keys and a few numeric and list values for the service-desk API layer. They cover
 * operation names, JSON field and parameter names, approval and clarification workflow keys,
 * search operators, HTTP header values, and size units for memory fields. Callers compare incoming
 * names against these values or use them to build output. Several constants with different names
 * hold the same string, so code that receives a value cannot tell which constant produced it.
 * MEMORY_ALLOWED_UNITS is the only field built at class load; every other field is a literal.
 */
package com.calvodex.servicedesk.sdpapi.util;

import java.util.Arrays;
import java.util.List;

/**
 * Every field is public static final, and the class declares no methods. String and primitive
 * fields set from literals are compile-time constants, which the compiler copies into each class
 * that reads them, so changing a value here only reaches a caller after that caller is recompiled.
 */
public class SDPAPIConstants {
	public static final String COPY = "copy";	
	public static final String EXPIRED = "expired";
	public static final String ACTIVE = "active";
	
	/**
	 * These outcome values start with a capital letter. String.equals is case-sensitive, so
	 * "failed" or "FAILED" will not match FAILED.
	 */
	public static final String FAILED="Failed"; 
	public static final String SUCCESS="Success";
	public static final String INFO="Info";
	public static final String WARNING="Warning";
	public static final String DETAILS_ELEMENT="Details";
	
	/**
	 * Uppercase operation names like these sit beside the lowercase verbs below. "ADD_REQUEST" and
	 * "add" are unrelated strings, so use whichever style the comparing code expects.
	 */
	public static final String ADD_REQUEST = "ADD_REQUEST"; 
	public static final String ADD_NOTE="ADD_NOTE";
	public static final String ADD_WORKLOG = "ADD_WORKLOG";
	
	/**
	 * Lowercase verbs. LISTS holds the singular "list", so go by the value rather than the field
	 * name.
	 */
	public static final String ADD = "add"; 
	public static final String UPDATE = "update"; 
	public static final String DELETE = "delete"; 
	public static final String READ = "read"; 
	public static final String COUNT = "count";
	public static final String LISTS = "list";
	public static final String LISTCIS = "cilist";
	public static final String CICOUNT = "cicount";
	/**
	 * PARAMETER, PARAMNAME and PARAMVALUE hold the same strings as RESOURCE_PARAM,
	 * RESOURCE_PARAM_NAME and RESOURCE_PARAM_VALUE. Editing one set does not change the other.
	 */
	public static final String PARAMETER = "parameter";
	public static final String PARAMNAME = "name";
	public static final String PARAMVALUE = "value";
	
	public static final String AUTHENTICATE = "AUTHENTICATE";  
	public static final String CHANGE_STATUS_REQUEST= "CHANGE_STATUS_REQUEST";
	/**
	 * ROLES_CHANGED mixes case ("Roles_Changed"), unlike the all-uppercase values around it.
	 */
	public static final String ROLES_CHANGED = "Roles_Changed";
	public static final String ALL = "all";
	
	//Form fields
	public static final String GET = "GET";
	public static final String GET_ALL = "GET_ALL";
	public static final String EDIT = "EDIT";
	
	//Request service request form details view template fields
	public static final String LEVEL = "level"; 
	public static final String STATUS="status";
	public static final String MODE="mode";
	public static final String IMPACT="impact";
	public static final String URGENCY="urgency";
	public static final String PRIORITY="priority";
	public static final String CATEGORY="category";
	public static final String SUBCATEGORY="subcategory";
	public static final String ITEM="item";
	public static final String REQUEST_TEMPLATE = "request_template";
	public static final String ADD_ATTACHMENT = "ADD_ATTACHMENT";
	public static final String SUPPORTGROUP="supportgroup";
	
	// Get request details fields
	public static final String GET_REQUEST_FIELDS = "GET_REQUEST_FIELDS";
	
	public static final String VALIDATE_KEY = "VALIDATE_KEY";
	
	//Helpdesk Beans / Exceptions
	public static final String RESOURCE = "resource";
	public static final String RESOURCE_TITLE = "title";
	public static final String RESOURCE_PARAM = "parameter";
	public static final String RESOURCE_PARAM_NAME = "name";
	public static final String RESOURCE_PARAM_VALUE = "value";
	 
	
	public static final String LICENSE_INFO = "LICENSE_INFO";
	
	//roles
	public static final String CHG_TRIGGER_UPDATE_ROLES = "UPDATE_ROLES";
	public static final String ADD_APPROVAL = "ADD_APPROVAL";
	public static final String ADD_APPROVAL_STAGE = "ADD_APPROVAL_STAGE";
	public static final String SET_APPROVAL = "SET_APPROVAL";
	public static final String SET_APPROVAL_STAGE = "SET_APPROVAL_STAGE";
	
	//Asset API Constants
	public static final String BARCODE="barcode";	
	public static final String PRODUCT_TYPES="product_types";
	public static final String PRODUCTS = "products";
	
	public static final String SUMMARY="summary";
	
	//Request Associations
	public static final String LINK_REQUESTS="link_requests"; 
	public static final String REQUEST_INITIATED_CHANGE="request_initiated_change";
	public static final String REQUEST_CAUSED_BY_CHANGE="request_caused_by_change";
	public static final String REQUEST_ASSOCIATIONS="request_associations";
	public static final String REQUEST_PROJECT="project";
	public static final String REQUEST_PROBLEM="problem";
	
	public static final String RESTORE_FROM_TRASH = "restore_from_trash";
	public static final String DELETE_FROM_TRASH  = "delete_from_trash";
	
	public static final String MARK_FCR="mark_fcr";
	public static final String UNMARK_FCR="unmark_fcr";
	
	/**
	 * Attachment field names. SIZE is "size", separate from the magnitude keys UNIT and BASE_VALUE
	 * used for memory values.
	 */
	public static final String ATTACHMENTS="attachments";
	public static final String FILE_ID="file_id";
	public static final String FILE_NAME="file_name";
	public static final String SIZE="size";
	
	/**
	 * ATTACH_KEY holds "key", the same string as APPROVAL_KEY.
	 */
	public static final String ATTACH_PATH="path";
	public static final String ATTACH_KEY="key";
	
	/**
	 * Lowercase HTTP verb names. No DELETE verb appears here; DELETE above holds "delete" for the
	 * operation list.
	 */
	public static final String GET_METHOD="get";
	public static final String POST="post";
	public static final String PUT="put";
	
	public static final String OUTPUT_DATA="OUTPUT_DATA";
	public static final String OUTPUT_STATUS = "OUTPUT_STATUS";
	
	/**
	 * The value contains a space. Code that splits or trims on whitespace will not keep it whole.
	 */
	public static final String LOCAL_AUTHENTICATION = "local authentication";
	
	public static final String UPDATE_TASK= "UPDATE_TASK";
	
	public static final String ADD_COMMENTS = "ADD_COMMENTS";
	public static final String UPDATE_PROJECT="UPDATE_PROJECT";
	
	/**
	 * A numeric code, not a string. It differs from APPROVAL_CLARIFICATION_VALIDATION_ERROR
	 * (4301), so the two kinds of validation error can be told apart by value.
	 */
	public static final int MULTI_LEVEL_APPROVAL_VALIDATION_ERROR = 4201;
	
	// Approvals
	 public static final String APPROVAL= "approval";
	 public static final String ALL_MODULES_APPROVAL= "all_modules_approval";
	 public static final String APPROVAL_LEVEL="approval_level";
	 public static final String APPROVALS="approvals";
	 public static final String APPROVALS_ID="id";
	 public static final String APPROVAL_LEVELS="approval_levels";
	 public static final String APPROVALS_ASSOCIATED_ENTITY="associated_entity";
	 public static final String APPROVAL_CALCULATIONS_TYPE="type";
	 public static final String APPROVAL_CALCULATIONS_PERCENTAGE="percent";
	 public static final String APPROVAL_CALCULATIONS_VALUE="value";
	 public static final String APPROVAL_CALCULATIONS_RULE="rule";
	 public static final String APPROVER="approver";
	 public static final String OBO_APPROVER="obo_approver";
	 public static final String APPROVAL_SEND_NOTIFICATION = "send_notification";
	 public static final String APPROVAL_RESET_LEVELS = "reset_levels";
	 public static final String APPROVAL_GET_NOTIFICATION_CONTENT = "get_notification_content";
	 /**
	  * These equal APPROVE and REJECT further down ("approve", "reject"). APPROVED and REJECTED
	  * hold the past-tense forms, which are different strings.
	  */
	 public static final String APPROVAL_ACTION_APPROVE="approve";
	 public static final String APPROVAL_ACTION_REJECT="reject";
	 /**
	  * All three level operations share the "change_approval_level_" prefix and differ only in the
	  * final word.
	  */
	 public static final String APPROVAL_LEVEL_ADD="change_approval_level_add";
	 public static final String APPROVAL_LEVEL_EDIT="change_approval_level_edit";
	 public static final String APPROVAL_LEVEL_DELETE="change_approval_level_delete";
	 public static final String APPROVAL_OPERATION_ADD="approval_add";
	 public static final String APPROVAL_OPERATION_DELETE="approval_delete";
	 public static final String APPROVAL_NOTIFICATION_TYPE="Approval_Change";
	 public static final String LAST_APPROVAL_LEVEL_MAP="last_approval_map";
	 public static final String APPROVAL_HANDLER = "handler";
	 public static final String APPROVAL_VALIDATOR = "validator";
	 public static final String APPROVAL_TRANSFORMER = "transformer";
	 public static final String APPROVAL_LISTENER = "listener";
	 public static final String APPROVAL_STAGEID = "stageid";
	 public static final String APPROVAL_EMPTY_EMAIL_LIST = "empty_email_approvals";
	 public static final String APPROVAL_MAIL_SENT_FAILED_LIST = "mail_sent_failed_approvals";
	 public static final String APPROVAL_MAIL_SENT_SUCCESS_LIST = "mail_sent_success_approvals";
	 public static final String APPROVAL_UNRESOLVED_ORG_ROLES = "unresolved_org_roles";
	 public static final String APPROVAL_ORG_ROLES_ALREADY_RESOLVED = "org_roles_already_resolved";
	 /**
	  * "StageID" is capitalised and differs from APPROVAL_STAGEID ("stageid"). A case-sensitive
	  * lookup with one will not find data stored under the other.
	  */
	 public static final String APPROVAL_STAGEID_COLUMN = "StageID";
	 public static final String APPROVAL_MODULE = "approval_module";
	 public static final String APPROVAL_MODULE_ID = "approval_module_id";
	 
	 public static final String APPROVALS_NAME="name";
	 public static final String APPROVAL_LEVEL_CURRENT="is_current";
	 public static final String APPROVAL_LEVEL_NAME="level_name";
	 public static final String APPROVAL_LEVEL_ID="level_id";
	 
	 /**
	  * COMMON_ID, APPROVALS_ID and PORTAL_ID all hold "id".
	  */
	 public static final String COMMON_ID = "id";
	 
	 public static final String PORTALID = "portalid"; 
	 
	 /**
	  * Filter names for pending approvals: one general filter and one per module (request, change,
	  * release, purchase), plus ALL_MY_APPROVALS_FILTER.
	  */
	 public static final String MY_PENDING_APPROVALS_FILTER = "my_pending_approvals";
	 public static final String MY_REQUEST_PENDING_APPROVALS = "my_request_pending_approvals";
	 public static final String MY_CHANGE_PENDING_APPROVALS = "my_change_pending_approvals";
	 public static final String MY_RELEASE_PENDING_APPROVALS = "my_release_pending_approvals";
	 public static final String MY_PURCHASE_PENDING_APPROVALS = "my_purchase_pending_approvals";
	 	 public static final String ALL_MY_APPROVALS_FILTER = "all_my_approvals";
	 
	 public static final String ORIGINAL_APPROVAL_LIST_QUERY = "original_approval_list_query";
	 public static final String ORIGINAL_APPROVAL_LIST_CRITERIA = "original_approval_list_criteria";
	 public static final String APPROVALS_IDS_LIST = "approval_ids_list";
	 /**
	  * Uppercase keys for objects passed between steps. ID_C_REF is mixed case ("id_C_REF"), so
	  * its exact spelling matters when it is compared.
	  */
	 public static final String APPROVAL_LEVEL_TRANSIENT_OBJECT = "APPROVAL_LEVEL_TRANSIENT_OBJECT";
	 public static final String APPROVAL_LEVEL_TRANSIENT_OBJECT_MAP = "APPROVAL_LEVEL_TRANSIENT_OBJECT_MAP";
	 public static final String APPROVAL_TRANSIENT_OBJECT = "APPROVAL_TRANSIENT_OBJECT";
	 public static final String INSTANCE_ID_P_REF = "INSTANCE_ID_P_REF";
	 public static final String ID_C_REF = "id_C_REF";
	 public static final String APPROVAL_STATUS = "APPROVAL_STATUS";
	 
	 //Approvals - Clarification
	 public static final int APPROVAL_CLARIFICATION_VALIDATION_ERROR = 4301;
	 /**
	  * Singular and plural pairs, such as "clarification" and "clarifications", are separate keys.
	  */
	 public static final String CLARIFICATION = "clarification";
	 public static final String CLARIFICATIONS = "clarifications";
	 public static final String APPROVAL_CLARIFICATION = "approval_clarification";
	 public static final String APPROVAL_CLARIFICATIONS = "approval_clarifications";
	 public static final String MARK_AS_RESOLVED="mark_as_resolved";
	 public static final String MARK_AS_PENDING="mark_as_pending";
	 public static final String APPROVAL_ID="approval_id";
	 public static final String CLARIFICATION_CONTENT = "content";
	 public static final String IS_RESOLVED = "is_resolved";
	 public static final String USERS = "users";
	 
	 public static final String GET_APPROVERS_HAVING_CLARIFICATION = "get_approvers_having_clarifications";	 
	 public static final String ENTITY_CLARIFICATIONS = "entity_clarifications";
	 
	 //Approval Details
	 public static final String APPROVAL_COMMENTS = "comments";
	 public static final String APPROVAL_ACTION_BY = "action_by";
	 public static final String APPROVAL_ACTION_TAKEN_ON = "action_taken_on";
	 public static final String APPROVAL_KEY = "key";
	 public static final String APPROVAL_SENT_BY = "sent_by";
	 public static final String APPROVAL_SENT_ON = "sent_on";
	 public static final String APPROVAL_ACTION_TAKEN_BY = "action_taken_by";
	 public static final String ORG_ROLE = "org_role";
	 public static final String DELETE_ATTACHMENT_FROM_TEMP = "delete_attachment_from_temp";
	 /**
	  * IS_DELETED holds "deleted" without the "is_" prefix that IS_RESOLVED keeps in
	  * "is_resolved".
	  */
	 public static final String IS_DELETED = "deleted";
	 
	//Support Notification
	public static final String NOTIFICATION="notification";
	public static final String NOTIFICATIONS="notifications";
	public static final String NOTIFICATION_TYPE="type";
	/**
	 * NOTIFICATION_TO_ARRAY is just "to". The field name's "ARRAY" is not part of the value.
	 */
	public static final String NOTIFICATION_TO_ARRAY="to";
	public static final String NOTIFICATION_TITLE="title";
	public static final String NOTIFICATION_DESCRIPTION="description";
	public static final String NOTIFICATION_DB_DESCRIPTION = "db_description";
	
	//Common
	public static final String CHANGE="change";
	public static final String STAGE="stage";
	
	//Labels
	public static final String APPROVAL_SUMMARY="approval_summary";
	public static final String PURCHASE_ORDER="purchase_order";
	public static final String APPROVAL_HISTORY="approval_history";
	public static final String COMMENTED_BY="commented_by";
	public static final String COMMENTED_ON="commented_on";
	public static final String COMMENT="comment";
	public static final String INTERNAL_NAME = "internal_name";
	public static final String NAME = "name";
	public static final String PROMINENT = "prominent";
	public static final String STATE = "state";
	public static final String STAGE_INDEX = "stage_index";
	public static final String RESPONSE_STATUS = "response_status";
	
	//Generic Search
	public static final String CONDITION_EQUAL="=";
	public static final String CONDITION_NOT_EQUAL="is not";
	public static final String CONDITION_GREATER = "gt";
	public static final String CONDITION_LESSER = "lt";
	public static final String ORDER_ASC = "asc";
	public static final String ORDER_DESC = "desc";
	
	public static final String LOGICAL_AND = "AND";
	
	/**
	 * The leading underscore is part of the value. The same holds for LINKS ("_links") and CANCEL
	 * ("_cancel").
	 */
	public static final String TOTAL_COUNT = "_total_count";
	
	//Get Total Count
	public static final String GET_TOTAL_COUNT = "get_total_count";
	
	//Metainfo
	public static final String METAINFO = "metainfo";
	public static final String LINKS = "_links";
	public static final String ROW_COUNT = "row_count";
	public static final String SORT_FIELD = "sort_field";
	public static final String SORT_ORDER = "sort_order";
	public static final String START_INDEX = "start_index";
	public static final String CONDITION="condition";
	public static final String FIELD="field";
	public static final String FIELDS="fields";
	public static final String VALUE="value";
	public static final String LOGICAL_OPERATOR="logical_operator";
	public static final String SEARCH_CRITERIA = "search_criteria";
	public static final String CHILDREN = "children";
	public static final String LIST_INFO="list_info";
	public static final String FOR="for";
	
	//Accept header
	public static final String ACCEPT_HEADER = "vnd.calvodex.v3+json";
	public static final String APICLIENT = "APICLIENT";
	public static final String SDP_MOBILE="sdp_mobile";
	public static final String NEW_ACCEPT_HEADER = "application/vnd.calvodex.sdp.v3+json";
	public static final String ACCEPT_HEADER_RECEIVED = "ACCEPT_HEADER_RECEIVED";
	public static final String AUTHTOKEN = "AUTHTOKEN";
	public static final String FROM_WEB_CLIENT = "fromWebClient";
	public static final String FROM_MOBILE_CLIENT = "fromMobileClient";
	//Internal SD resource bundle classes
	public static final String SD_RESOURCE_BUNDLE = "SDResourceBundle";
	/**
	 * "Referer" uses the spelling of the standard HTTP header name. HTTP header names are
	 * case-insensitive, but a String.equals check on this value is not.
	 */
	public static final String REFERER = "Referer";
	public static final String TEST_MODE = "TEST_MODE";
	
	//Approval backup
	public static final String CHECK_AVAILABILITY = "check_availability";
	public static final String BACKUP_APPROVERS = "backup_approvers";
	public static final String BACKUP_APPROVER = "backup_approver";
	public static final String BACKUP_USER = "backup_user";
	public static final String APPROVERS	 = "approvers";
	public static final String CANCEL="_cancel";
	public static final String IS_CANCELLED = "is_cancelled";
	public static final String COMMON_EMAILID = "email_id";
	public static final String USER = "user";
	public static final String REQUEST = "request";
	
	//resolution approval
	public static final String TEMPLATE_CONFIGURATIONS = "template_configurations";
	/**
	 * RT_NO_RESTRICTIONS and ANYONE_CAN_APPROVE both hold "anyone". ALL_MUST_APPROVE holds "all",
	 * the same as ALL.
	 */
	public static final String RT_NO_RESTRICTIONS="anyone";
	public static final String RT_SYSUSERS_ONLY="sysusers";
	public static final String RT_SRAPPROVERS_ONLY="srapprovers";
	public static final String SUBMIT_FOR_APPROVAL="submit_for_approval";
	public static final String TEMPLATE_CHANGE="template_change";
	public static final String ADD_APPROVAL_LEVEL = "ADD_APPROVAL_LEVEL"; 
	public static final String SET_APPROVAL_LEVEL = "SET_APPROVAL_LEVEL";
	public static final String APPROVAL_LEVEL_AUTO_APPROVED= "level_automated_by_system";
	public static final String OPERATION ="operation";
	public static final String ANYONE_CAN_APPROVE="anyone";
	/**
	 * Each rule has a short form and a longer "1" form, for example "anyone" and
	 * "anyone_approves", or "first_response" and "first_response_action". They are different
	 * strings, so code that accepts both must check both.
	 */
	public static final String ANYONE_CAN_APPROVE1="anyone_approves";
	public static final String ALL_MUST_APPROVE="all";
	public static final String ALL_MUST_APPROVE1="everyone_approves";
	public static final String FIRST_RESPONSE="first_response";
	public static final String FIRST_RESPONSE1="first_response_action";	
	public static final String MAJORITY_APPROVES ="majority";
	
	public static final String NOTIFICATION_STATUS = "notification_status";
	public static final String APPROVED ="approved";
	public static final String REJECTED="rejected";
	
	/**
	 * CONDITION_IN ("in") and LOGICAL_OR ("OR") extend the search operators above and keep the
	 * same case split: lowercase condition, uppercase logic word.
	 */
	public static final String CONDITION_IN = "in";
	public static final String LOGICAL_OR = "OR";
	public static final String INVALID_APPROVERS = "invalid_approvers";
	public static final String RESENDAPPROVAL = "RESENDAPPROVAL";
	public static final String REQAPPROVAL = "REQAPPROVAL";
	
	public static final String ADD_REPLY = "ADD_REPLY";
	public static final String UPDATE_REPLY = "UPDATE_REPLY";
	
	public static final String ADD_CLARIFICATION = "ADD_CLARIFICATION";
	public static final String UPDATE_CLARIFICATION = "UPDATE_CLARIFICATION";
	
	public static final String PENDING_CLARIFICATION_COUNT = "pending_clarification_count";
	
	public static final String READ_ONLY_MODE = "READ_ONLY_MODE";
	
	public static final String FROM_PUBLIC_API = "fromPublicApi";
	
	//Param Details
	public static final String STATUSMSG_PL = "messages";
	public static final String STATUS_CODE ="status_code";
	public static final String CREATED_BY = "created_by";
	public static final String CREATED_ON ="created_on";

	/**
	 * "If-Modified-Since" is the standard HTTP conditional request header name, spelled as the
	 * standard writes it.
	 */
	public static final String IF_MODIFIED_SINCE = "If-Modified-Since";
	
	// API Params - Received value Magnitude data type 
	public static final String UNIT = "unit";
	public static final String BASE_VALUE = "base_value";
	public static final String BYTE = "B";
	public static final String KILOBYTE = "KB";
	public static final String MEGABYTE = "MB";
	public static final String GIGABYTE = "GB";
	public static final String TERABYTE = "TB";
	public static final String PETABYTE = "PB";
	public static final String APPROVAL_DETAIL_HOLDER = "APPROVAL_DETAIL_HOLDER";
	
	public static final String MODULE_APPROVAL_COUNT = "module_approval_count";
	public static final String GET_APPROVAL_MODULES = "get_approval_modules";
	 public static final String APPROVE = "approve";
	 public static final String REJECT = "reject";
	 
	 public static final String REQUEST_DETAIL_BEAN = "REQUEST_DETAIL_BEAN";
	 public static final String REQUEST_UPDATE_BEAN = "REQUEST_UPDATE_BEAN";
	 public static final String LAST_LEVEL_NO = "lastLevelNo";
	 /**
	  * Equals Long.MAX_VALUE (2^63 − 1), the largest long, so a base value already held in a long
	  * can never be greater than this bound.
	  */
	 public static final long MEMORY_FIELD_MAX_BASE_VALUE = 9223372036854775807L;
	 /**
	  * Not a compile-time constant, so it is built when this class loads. Arrays.asList gives a
	  * fixed-size list: add or remove throws UnsupportedOperationException, but set can replace an
	  * element, and final only fixes the reference. Its contains check uses String.equals, so it
	  * is case-sensitive.
	  */
	 public static final List<String> MEMORY_ALLOWED_UNITS = Arrays.asList(BYTE, KILOBYTE, MEGABYTE, GIGABYTE, TERABYTE, PETABYTE);
	 
	 public static final String FIELDS_REQUIRED = "fields_required";
	 public static final String COLLECTION_FIELD_VALUES_FOR_REPORT = "COLLECTION_FIELD_VALUES_FOR_REPORT";
	 public static final String MISC_PROPERTIES = "misc_properties";
	 
	 /**
	  * Data type names in lowercase. JSON_OBJECT and JSON_ARRAY use an underscore, unlike the
	  * single-word primitive names.
	  */
	 public static final String STRING = "string";
	 public static final String LONG = "long";
	 public static final String BOOLEAN = "boolean";
	 public static final String FLOAT = "float";
	 public static final String DOUBLE = "double";
	 public static final String INT = "int";
	 public static final String JSON_OBJECT = "json_object";
	 public static final String JSON_ARRAY = "json_array";
	public static final String FEATURES = "features";
	
	/**
	 * PORTAL_ID and PORTAL_NAME are the generic "id" and "name", the same as COMMON_ID and NAME.
	 */
	public static final String GET_ACCESSIBLE_PORTALS = "get_accessible_portals";
	public static final String ACCESSIBLE_PORTAL_QUERY_MODIFICATION_IN_PROGRESS = "accessible_portal_query_modification_in_progress";
	public static final String PORTAL = "portal";
	public static final String PORTAL_IDS = "portal_ids";
	public static final String PORTAL_ID = "id";
	public static final String PORTAL_NAME = "name";
	public static final String UPDATED_LEVEL_JSON = "updatedLevelJSON";
	/**
	 * APIREQUEST ("APIRequest") and UPDATED_LEVEL_JSON ("updatedLevelJSON") are camel case, unlike
	 * the snake-case keys around them.
	 */
	public static final String APIREQUEST = "APIRequest";
	public static final String UPDATED_APPROVAL_OBJECT = "UPDATED_APPROVAL_OBJECT";
	public static final String DYNAMIC_FEATURES = "dynamic_features";
	public static final String NORMAL_FEATURES = "normal_features";
	
	/**
	 * Two request types, each as lowercase snake case.
	 */
	public static final String INCIDENT_REQUEST = "incident_request";
	public static final String SERVICE_REQUEST = "service_request";
}
