/*
 * Defines the string keys read from entity definitions: entity-level settings first, then history
 * settings, then per-field attributes and limits. Lookups on these keys are exact string matches,
 * so hyphens, underscores and case must be kept exactly as written.
 */
package com.calvodex.sdpod.v3api.entity;

public interface EntityFieldConstants
{
	/**
	 * Keys at the level of a whole entity definition.
	 */
	String ENTITY_NAME					= "entity_name";
	String PATH							= "path";
	String PATHS						= "paths";
	String HANDLER						= "handler";
	String PERSONALITY					= "personality";
	String LISTVIEW_PERSONALITY			= "listview_personality";
	String LISTENERS					= "listeners";
	String TYPE							= "type";
	/**
	 * Unlike the other constants, this is capitalised; comparisons against it are case-sensitive.
	 */
	String ENTITY_TYPE_SETTINGS			= "Settings";
	String ENTITY_TYPE_RELATIONSHIP		= "relationship";
	String SYSLOG_MODULE				= "syslog_module";
	String BEAN							= "bean";
	String CACHE_KEY					= "cache_key";
	String ATTACHMENT_MODULE			= "attachment_module";
	String WORKFLOW						= "workflow";
	String FIELDS						= "fields";
	String UNIQUE						= "unique";
	String WRITE_PROTECT_CRITERIA		= "write_protect_criteria";
	String WRITE_PROTECT_RULES			= "write_protect_rules";
	String TRANSFORMER					= "transformer";
	String ENTITY_GROUP					= "entity_group";
	// For entity history
	String HISTORY_TABLE					= "history_table";
	String HISTORY_DIFF_TABLE			= "history_diff_table";
	String HISTORY_FKCOLUMN				= "history_fkcolumn";
	String LOG_SUBENTITY_HISTORY   		= "log_subentity_history";//for logging history
	String FIELDNAME_IN_HISTORYDIFF		= "fieldname_in_historydiff";
	String LICENSE_TO_CHECK				= "license_to_check";
	String INCLUDE_PARENT_ENTITY_DETAILS	= "include_parent_entity_details";
	String OPERATIONS					= "operations";
	String PUBLISH_API					= "publish_api";
	String PLURAL_NAME					= "plural_name";
	String EXTENDS						= "extends";
	String ETAG							= "etag";
	String CACHEABLE					= "cacheable";
	// fields
	String FIELD_NAME					= "name";
	String IDENTIFIER					= "identifier";
	String CONSTRAINTS					= "constraints";
	String SECURITY						= "security";
	String ENTITY						= "entity";
	String DISPLAY_TYPE					= "display_type";
	String LISTVIEW_DEFAULT				= "listview_default";
	String EDITABLE						= "editable";
	String INTERNAL						= "internal";
	String PARTIAL_FIELD				= "partial_field";
	String COLLECTION					= "collection";
	String NULLABLE						= "nullable";
	String STANDALONE_CRUD				= "standalone_crud";
	String DEFAULT						= "default";
	String ADD_REFERENCE_ENTITY			= "add_reference_entity";
	String READONLY						= "readonly";
	String DELETE						= "delete";
	String CASCADE						= "cascade";
	String ON_EDIT							= "on_edit";
	String FILL_ALLOWED_VALUES			= "fill_allowed_values";
	String GROUP_HOLDER					= "group_holder";
	String GROUP						= "group";
	String ALLOW_INACTIVE_VALUE			= "allow_inactive_value";
	String UDF_MODULE_NAME				= "udf_module_name";
	String UDF_MODULE_EXTENSION			= "udf_module_extension";
	String UDF_TEMPLATE_TABLE_NAME		= "udf_template_table_name";
	String UDF_TEMPLATE_TABLE_PK			= "udf_template_table_pk";
	String RELATIONAL_MAPPING				= "relational_mapping";
	String COLUMN_NAME					= "column_name";
	String DFS_MODULE_NAME				= "dfs_module_name";
	String CREATE_INDEX					= "create_index";
	String SINGULAR_NAME					= "singular_name";
	String TRIM_LENGTH					= "trim_length";
	String RELATIONAL_CRITERIA			= "relational_criteria";
	String VALIDATION_RULES				= "validation_rules";
	/**
	 * SUFFIX, REGEX, MAX_LEN, MIN_LEN and RANGE have the same text as the keys of
	 * Constraint.FieldConstraint's SUFFIX, REGEX, MAX_LENGTH, MIN_LENGTH and NUM_RANGE, so
	 * changing one spelling without the other breaks the key match between them.
	 */
	String SUFFIX							= "suffix";
	String FORM_FIELD						= "form_field";
	String DEPENDS_ON						= "depends_on";
	String REGEX							= "regex";
	String MAX_LEN						= "max-len";
	String MIN_LEN						= "min-len";
	String RANGE							= "num_range";
	/**
	 * These keys use hyphens like "max-len", whereas Constraint.FieldConstraint's max_count key
	 * uses an underscore, so each must be spelled exactly as shown.
	 */
	String MAX_OCCURRENCES				= "max-occurrences";
	String MIN_OCCURRENCES				= "min-occurrences";
	String TEMPLATE						= "template";
	String JSON_ARRAY_SIZE				= "json-array-size";
	/**
	 * Keys in this part cover API scope, authentication and operation settings of a definition.
	 */
	String API_SCOPE						= "api_scope";
	String OAUTH_SCOPE					= "oauthscope";
	String AUTHENTICATION					= "authentication";
	String USER							= "user";
	String DURATION						= "duration";
	String THRESHOLD						= "threshold";
	String LOCK_PERIOD					= "lock_period";
	String ROLES							= "roles";
	String METHOD							= "method";
	String PARAMS							= "params";
	String BULK							= "bulk";
	String WITHOUT_ID						= "without_id";
	String DELETE_PRIORITY				= "delete_priority";
	/**
	 * The constant name is longer than its value, so search configuration for the value
	 * "add_ref_entity_search_required", not for the constant name.
	 */
	String ADD_REFERENCE_ENTITY_SEARCH_REQUIRED = "add_ref_entity_search_required";
	/**
	 * The constant is named VALIDATOR_CLASS but its key is just "validator".
	 */
	String VALIDATOR_CLASS				= "validator";
	String G_SEARCH_FIELD					= "gsearch";
	String DISPLAY_NAME					= "display_name";
}
