/*
 * Defines the shared string keys, display labels, service names and numeric status codes used when
 * integration data is synced into asset and CMDB records, so that callers building or reading JSON
 * payloads and result maps use the same spellings. The class only holds constants and cannot be
 * instantiated.
 */
package com.calvodex.sdpod.v3api.utils;

public class IntegrationSyncRuleConstants {
    /**
     * The private constructor keeps callers from creating instances, so every member is reached
     * statically.
     */
    private IntegrationSyncRuleConstants(){}
    /**
     * The lower-case value is the key form, and the next constant is the human-readable label for
     * the same concept.
     */
    public static final String INTEGRATION_SYNC_RULE = "integration_sync_rule";
    public static final String INTEGRATION_SYNC_RULE_STRING = "Integration Sync Rule";
    public static final String INTEGRATION_UNKNOWN_DEVICE_TYPE = "integration_unknown_device_type";
    public static final String INTEGRATION_SYNC_FAILURE = "integration_sync_failure";
    public static final String INTEGRATION_SYNC_RULES = "integration_sync_rules";
    /**
     * Codes from 4001 to 4009 are failure outcomes; each is a distinct Long, so a caller can
     * compare a stored reason code against these constants to tell which check rejected a sync.
     */
    public static final Long RULE_NOT_AVAILBLE = 4001L;
    public static final Long RULE_CRITERIA_NOT_MATCHING = 4002L;
    public static final Long UNKNOWN_ERROR = 4003L;
    public static final Long DELETE_NOT_CONFIGURED = 4004L;
    public static final Long DEVICE_NOT_AVAILABLE = 4005L;
    public static final Long SERVICE_NOT_ENABLED = 4006L;
	public static final Long RELATIONSHIP_NOT_AVAILABLE = 4007L;
	public static final Long RELATIONSHIP_AVAILABLE = 4008L;
	/**
	 * This is the only code here in the 2000 range, marking a successful bulk delete of
	 * relationships alongside the 4009 failure code.
	 */
	public static final Long RELATIONSHIP_BULK_DELETE_SUCCESS = 2001L;
    public static final Long RELATIONSHIP_BULK_DELETE_FAILURE = 4009L;
    /**
     * The upper-case values here and below, such as this one and DEVICE_VS_MODULE_FIELDS_MAP,
     * differ in style from the snake_case JSON keys, so they must be matched exactly as written.
     */
    public static final String INTEGRATION_DEVICE_TYPE_DO = "INTEGRATION_DEVICE_TYPE_DO";
    public static final String DEVICE_TYPE = "device_type";
    public static final String DEVICE_INFO = "device_info";
    public static final String DEVICE_ID = "device_id";
    public static final String DISPLAY_NAME = "display_name";
    public static final String META_INFO = "meta_info";
    public static final String API_PLURAL_NAME = "api_plural_name";
    public static final String DISPLAY_PLURAL_NAME = "display_plural_name";
    public static final String ICON = "icon";
    public static final String PARENT = "parent";
    public static final String CI_TYPE = "ci_type";
    public static final String CI_TYPES = "ci_types";
    /**
     * Singular and plural keys come in pairs, for example ci_type and ci_types, for single objects
     * and for lists of them.
     */
    public static final String ASSET_MODULE = "asset_module";
    public static final String ASSET_MODULES = "asset_modules";
    public static final String ADD_ATTRIBUTE_IF_NOT_EXISTS = "add_attribute_if_not_exists";
    public static final String ENABLE_DEBUG_PRINTS = "enable_debug_prints";
    public static final String DEVICE_VS_MODULE_FIELDS_MAP = "DEVICE_VS_MODULE_FIELDS_MAP";
    public static final String FIELD = "field";
    public static final String VALUE = "value";
    public static final String LOGICAL_OPERATOR = "logical_operator";
    public static final String CATEGORY = "category";
    public static final String UDF_FIELDS = "udf_fields";
    public static final String FIELD_TYPE = "field_type";
    public static final String ASSET_TYPE = "asset_type";
    public static final String ASSET_CATEGORY_FIELD = "asset_category";
    public static final String INTEGRATION_FIELD_MAPPING = "integration_field_mapping";
    public static final String INTEGRATION_DEVICE_TYPE = "integration_device_type";
    public static final String ID = "id";
    public static final String IDS = "ids";
    public static final String DESTINATION_MODULE = "destination_module";
    public static final String SOURCE_MODULE = "source_module";
    public static final String CONDITION = "condition";
    public static final String FIELD_MAPPING = "field_mapping";
    public static final String IS_ENABLED = "is_enabled";
    public static final String DESCRIPTION = "description";
    public static final String IDENTIFIER_RULE = "identifier_rule";
    public static final String CAN_ADD_REFER_ENTITY = "can_add_refer_entity";
    public static final String SOURCE_FIELD = "source_field";
    public static final String DESTINATION_FIELD = "destination_field";
    public static final String NAME = "name";
    public static final String INVERSE_NAME = "inverse_name";
    public static final String SERVICE = "service";
    /**
     * These four values are display names of monitoring sources, compared as exact strings
     * including spaces and case.
     */
    public static final String OPMANAGER = "OpManager";
    public static final String UEM_PRODUCT = "UEM Products";
	public static final String APPMANAGER = "Applications Manager";
    public static final String SITE27_7 = "Site27_7";
    public static final String INSTANCE_ID = "instance_id";
    public static final String ENTITY_ID = "entity_id";
    public static final String REASON = "reason";
    public static final String UNKNOWN_SERVICE = "Unknown Service";
    public static final String FIELDS = "fields";
    public static final String DISPLAY_TYPE = "display_type";
    public static final String INSTANCE_COLUMN = "instance_column";
    public static final String TYPE_COLUMN = "type_column";
    /**
     * ACTION_ID_COLUMN and ACTION_ID keep upper-case values while instance_column and type_column
     * are lower-case, so a lookup with the wrong case will not match.
     */
    public static final String ACTION_ID_COLUMN = "ACTION_ID_COLUMN";
    public static final String TO_BE_DELETED = "to_be_deleted";
    public static final String ACTIONS = "actions";
    public static final String REQUEST_CONFIGS = "request_configs";
    public static final String REQUEST_PARAMS = "request_params";
    public static final String URL = "url";
    /**
     * Prob-Name and Referer have the capitalisation of HTTP header names rather than of JSON keys.
     */
    public static final String PROBNAME = "Prob-Name";
    public static final String REFERER = "Referer";
    public static final String ACTION_ID = "ACTION_ID";
    public static final String SYNC_TO = "sync_to";
    public static final String DELETE_INSTANCE = "delete_instance";
    public static final String ASSET_STATE = "asset_state";
    public static final String ASSET = "asset";
    /**
     * CMDB and CI_CATEGORY share the value "cmdb", and ASSET and ASSET_CATEGORY share "asset", so
     * either name of a pair matches the same stored category.
     */
    public static final String CMDB = "cmdb";
    public static final String CI_CATEGORY = "cmdb";
    public static final String ASSET_CATEGORY = "asset";
    public static final String INTEGRATION_RELATIONSHIP = "integration_relationship";
    public static final String SOURCE_DEVICE = "source_device";
    public static final String DESTINATION_DEVICE = "destination_device";
    public static final String RELATIONSHIP_TYPE = "relationship_type";
    /**
     * The source and destination instance and device id keys, together with relationship_type_id,
     * describe the two ends and the type of one integration relationship.
     */
    public static final String SOURCE_INSTANCE_ID = "source_instance_id";
    public static final String DESTINATION_INSTANCE_ID = "destination_instance_id";
    public static final String RELATIONSHIP_TYPE_ID = "relationship_type_id";
    public static final String SOURCE_DEVICE_ID = "source_device_id";
    public static final String DESTINATION_DEVICE_ID = "destination_device_id";
	public static final String ASSOCIATION_CI_RELATIONSHIP = "association_ci_relationship";
	public static final String ASSOC_CI_RELATIONSHIPS = "assoc_ci_relationships";
    public static final String INTEGRATIONS = "integrations";
    public static final String FAILED = "failed";
    public static final String STATUS = "status";
    /**
     * This value names a logger channel rather than a payload key.
     */
    public static final String INTEGRATIONSYNCLOGGER = "IntegrationDataSync";
    public static final String ASSOCIATION_TYPE = "association_type";
    public static final String CIID = "ciid";
    public static final String ERROR_MSG = "error_msg";
    public static final String SDP_DEVICE_ID = "sdp_device_id";
    public static final String SDP_BEAN = "sdp_bean";
    public static final String STATUS_CODE = "status_code";
    /**
     * Asset history entries record their source using one of these two values, one per monitoring
     * integration.
     */
    public static final String ASSET_HISTORY_APM_SOURCE = "apm_integration";
    public static final String ASSET_HISTORY_OPM_SOURCE = "opm_integration";
    public static final String OPM_DNS_NAME = "sline_dns_name";
	public static final String CHILDREN = "children";
	public static final String OPM_EDITION = "opm_edition";
    public static final String SKIP_CONNECTION_TEST = "SKIP_CONNECTION_TEST";
    public static final String AUTO_CONFIGURE_SYNC_RULE = "auto_configure_sync_rule";
    /**
     * Upper-case values such as SKIP_CONNECTION_TEST and INTEGRATION_SYNC_IN_PROGRESS are used as
     * they stand; anything that stores or reads them must use the same exact string.
     */
    public static final String INTEGRATION_SYNC_IN_PROGRESS = "INTEGRATION_SYNC_IN_PROGRESS";
    public static final String HELPDESKID = "helpdeskid";
    public static final String USER_ID = "user_id";
}
