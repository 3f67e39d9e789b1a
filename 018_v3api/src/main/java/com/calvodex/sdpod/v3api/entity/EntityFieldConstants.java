/*
 * Shared string keys used as JSON property names across the API layer, plus one regular expression
 * for names. As interface fields every member is implicitly public, static and final, so classes
 * refer to them as EntityFieldConstants.X or implement the interface; DynamicField.getMetaInfo,
 * for example, writes its output under FIELD_NAME, TYPE, DISPLAY_TYPE and CONSTRAINTS. The string
 * values are the literal keys, so changing a value changes what is read and written wherever it is
 * used, while renaming a constant does not. Several keys are spelled differently from their
 * constant names, so lookups must use the value, not a guess from the name.
 */
package com.calvodex.sdpod.v3api.entity;

import java.util.regex.Pattern;

public interface EntityFieldConstants {

    public static final String ENTITY_NAME = "entity_name";

    public static final String PATH = "path";
    public static final String PATHS = "paths";
    public static final String HANDLER = "handler";
    public static final String PERSONALITY = "personality";
    public static final String LISTVIEW_PERSONALITY = "listview_personality";

    public static final String LISTENERS = "listeners";
    /**
     * DynamicField.getMetaInfo writes the field type here and may then overwrite it with "string"
     * or "lookup".
     */
    public static final String TYPE = "type";

    public static final String SYSLOG_MODULE = "syslog_module";

    public static final String BEAN = "bean";
    public static final String CACHE_KEY = "cache_key";
    public static final String ATTACHMENT_MODULE = "attachment_module";
    public static final String WORKFLOW = "workflow";

    public static final String FIELDS = "fields";
    public static final String UNIQUE = "unique";
    public static final String WRITE_PROTECT_CRITERIA = "write_protect_criteria";
    public static final String WRITE_PROTECT_RULES = "write_protect_rules";
    public static final String TRANSFORMER = "transformer";
    public static final String ENTITY_GROUP = "entity_group";
    public static final String HISTORY_FIELD = "history_field";
    public static final String HISTORY_DIFF_FIELD = "history_diff_field";
    public static final String HISTORY_TABLE = "history_table";
    public static final String HISTORY_DIFF_TABLE = "history_diff_table";
    public static final String HISTORY_FKCOLUMN = "history_fkcolumn";
    public static final String LOG_SUBENTITY_HISTORY = "log_subentity_history";
    public static final String FIELDNAME_IN_HISTORYDIFF = "fieldname_in_historydiff";
    public static final String LICENSE_TO_CHECK = "license_to_check";

    public static final String OPERATIONS = "operations";

    public static final String PUBLISH_API = "publish_api";
    public static final String PLURAL_NAME = "plural_name";
    public static final String EXTENDS = "extends";
    public static final String EXTENDS_ALL = "extends_all";
    public static final String ETAG = "etag";
    public static final String CACHEABLE = "cacheable";

    /**
     * The constant name differs from its key "name"; getMetaInfo stores the field's display value
     * under it.
     */
    public static final String FIELD_NAME = "name";
    public static final String IDENTIFIER = "identifier";
    public static final String DEFAULT_SORT_FIELD = "default_sort_field";

    /**
     * getMetaInfo adds this key only when the constraints object is non-null and has at least one
     * entry.
     */
    public static final String CONSTRAINTS = "constraints";
    public static final String SECURITY = "security";
    public static final String ENTITY = "entity";

    /**
     * Written by getMetaInfo alongside TYPE from the field's display type.
     */
    public static final String DISPLAY_TYPE = "display_type";
    public static final String LISTVIEW_DEFAULT = "listview_default";
    /**
     * Key text matches the word only; the read-only flag under READONLY is "readonly", while
     * getMetaInfo writes a separate literal "read_only".
     */
    public static final String EDITABLE = "editable";
    public static final String INTERNAL = "internal";
    public static final String PARTIAL_FIELD = "partial_field";
    public static final String COLLECTION = "collection";
    /**
     * One of the flag keys kept as plain lowercase words, unlike the hyphenated length and
     * occurrence keys further down.
     */
    public static final String NULLABLE = "nullable";
    public static final String STANDALONE_CRUD = "standalone_crud";
    public static final String DEFAULT = "default";
    public static final String ADD_REFERENCE_ENTITY = "add_reference_entity";
    /**
     * Stored as "readonly" with no underscore, which is a different key from the "read_only" that
     * getMetaInfo emits for sequence numbers.
     */
    public static final String READONLY = "readonly";
    public static final String DELETE = "delete";
    public static final String CASCADE = "cascade";
    public static final String ON_EDIT = "on_edit";
    public static final String FILL_ALLOWED_VALUES = "fill_allowed_values";
    public static final String GROUP_HOLDER = "group_holder";
    public static final String GROUP = "group";
    public static final String ALLOW_INACTIVE_VALUE = "allow_inactive_value";

    /**
     * These udf keys share the "udf_" prefix in both constant name and value, so they can be
     * searched for together.
     */
    public static final String UDF_MODULE_NAME = "udf_module_name";
    public static final String UDF_MODULE_EXTENSION = "udf_module_extension";
    public static final String UDF_TEMPLATE_TABLE_NAME = "udf_template_table_name";
    public static final String UDF_TEMPLATE_TABLE_PK = "udf_template_table_pk";

    public static final String RELATIONAL_MAPPING = "relational_mapping";
    public static final String RELATIONAL_FIELD = "relational_field";
    public static final String COLUMN_NAME = "column_name";
    public static final String DFS_MODULE_NAME = "dfs_module_name";
    public static final String CREATE_INDEX = "create_index";
    public static final String SINGULAR_NAME = "singular_name";
    public static final String TRIM_LENGTH = "trim_length";
    public static final String RELATIONAL_CRITERIA = "relational_criteria";
    public static final String VALIDATION_RULES = "validation_rules";
    public static final String SUFFIX = "suffix";
    public static final String FORM_FIELD = "form_field";
    public static final String DEPENDS_ON = "depends_on";
    public static final String REGEX = "regex";
    /**
     * Uses hyphens ("max-len"), unlike most keys here, so underscore spellings will not match.
     */
    public static final String MAX_LEN = "max-len";
    public static final String MIN_LEN = "min-len";
    /**
     * The key is "num_range", not "range".
     */
    public static final String RANGE = "num_range";
    public static final String MIN_PRECISION = "min-precision";
    public static final String MAX_PRECISION = "max-precision";
    /**
     * Occurrence and precision keys are hyphenated like the length keys.
     */
    public static final String MAX_OCCURRENCES = "max-occurrences";
    public static final String MIN_OCCURRENCES = "min-occurrences";
    public static final String TEMPLATE = "template";
    /**
     * Hyphenated as "json-array-size".
     */
    public static final String JSON_ARRAY_SIZE = "json-array-size";

    public static final String API_SCOPE = "api_scope";

    /**
     * The key has no separator ("oauthscope"), while the org variant below uses a hyphen
     * ("org-oauthscope").
     */
    public static final String OAUTH_SCOPE = "oauthscope";
    public static final String ORG_OAUTH_SCOPE = "org-oauthscope";
    public static final String AUTHENTICATION = "authentication";
    public static final String USER = "user";

    public static final String DURATION = "duration";
    public static final String THRESHOLD = "threshold";
    public static final String LOCK_PERIOD = "lock_period";
    public static final String ROLES = "roles";
    public static final String METHOD = "method";
    public static final String PARAMS = "params";
    
    public static final String BULK = "bulk";
    public static final String WITHOUT_ID = "without_id";

    public static final String DELETE_PRIORITY = "delete_priority";
    /**
     * The value abbreviates the constant name as "add_ref_entity_search_required".
     */
    public static final String ADD_REFERENCE_ENTITY_SEARCH_REQUIRED = "add_ref_entity_search_required";
    /**
     * The constant says class but the key is just "validator".
     */
    public static final String VALIDATOR_CLASS = "validator";

    /**
     * Key is the short form "gsearch".
     */
    public static final String G_SEARCH_FIELD = "gsearch";

    public static final String DISPLAY_NAME = "display_name";
    public static final String SEQUENCE_NAME = "sequence_name";
    public static final String MAX_IN_DB = "max_in_db";

    public static final String REFERENCE_FIELD = "reference_field";
    public static final String UDF_SUB_MODULE_NAME = "udf_sub_module_name";
    public static final String IS_TEMPLATE = "is_template";
    public static final String UDF_HOLDER = "udf_holder";

    public static final String TUPLE_PROPS = "tuple_properties";
    public static final String PORTALS = "portals";

    public static final String ENCRYPTED = "encrypted";

    public static final String TRANSIENT_KEYS = "transient_keys";

    /**
     * Requires at least two characters, a lowercase first letter and a lowercase letter or digit
     * last, with only lowercase letters, digits and underscores between; "first_name" and "ab"
     * match, while "a", "_x", "name_" and "Name" do not.
     */
    public static final Pattern NAMING_PATTERN = Pattern.compile("^[a-z]([a-z\\d_])*[a-z\\d]$");

    /**
     * Plain lowercase key, in the same style as "encrypted" above.
     */
    public static final String SELECTABLE = "selectable";
    
    public static final String API_CONF = "api_conf";
    public static final String ENTITY_CONF_DIR = "entity_conf_directory";

    public static final String SCOPE = "scope";

    /**
     * Lowercase with underscore, like display_name.
     */
    public static final String DISPLAY_KEY = "display_key";
    
    public static final String DO_FIELDS_AUTHORIZATION = "do_fields_authorization";
    /**
     * Flag keys here begin with "is_" or "do_" in the stored value as well.
     */
    public static final String IS_PII_FIELD = "is_pii_field";
    public static final String ENABLE_BEANGEN = "enable_beangen";
    
    //security module
    public static final String SECURITY_CONF = "security_conf";
    public static final String URI_PREFIX = "uri_prefix";
    public static final String DEFAULTS = "defaults";
    
    /**
     * Written "list_view" with an underscore, while the listview personality and default keys use
     * "listview" without one.
     */
    public static final String LISTVIEW = "list_view";
    public static final String CAN_BEAN_EXTEND_PARENT = "can_bean_extend_parent";
    /**
     * Same text as the "allowed_values" key the five-argument DynamicField constructor writes
     * literally, so the two must stay identical.
     */
    public static final String ALLOWED_VALUES = "allowed_values";
    /**
     * The value is "fw_default", unrelated in spelling to the constant name and distinct from
     * DEFAULT ("default") and DEFAULTS ("defaults").
     */
    public static final String DEFAULT_PORTAL = "fw_default";
    /**
     * Plural key with an underscore, "error_codes".
     */
    public static final String ERROR_CODES = "error_codes";
    
}
