/*
 * Shared string constants for security generation. These are config keys passed to
 * SecuritySettings.getDefaultConfig, JSON keys read from parameter definitions, operation and
 * template names, HTTP method names and parameter type names. The private constructor keeps the
 * class from being instantiated.
 */
package com.calvodex.sdpod.apitools.securitygeneration;

public class SecurityConstants {

    public static final String GROUP_SETTINGS = "group_settings";
    public static final String ENTITY_SETTINGS = "entity_settings";
    public static final String DATA_DICTIONARY_MODULE_DIR = "data_dictionary_module_dir";
    public static final String SEPARATE_FILE_FOR_INTERNAL_URLS = "separate_file_for_internal_urls";
    public static final String INTERNAL_URL_FILENAME = "internal_url_filename";
    public static final String URL_FILE = "url_file";
    public static final String URL_DIR = "url_dir";
    public static final String USER_ENTITY_NAMES = "user_entity_names";
    public static final String FILE_ATTRIBUTE_NAME = "file_attribute_name";
    public static final String FILENAME_MAX_LEN = "filename_max_len";
    public static final String FILENAME_REGEX = "filename_regex";
    public static final String FILE_MAX_SIZE = "file_max_size";
    public static final String ADDITIONAL_PARAMS = "additional_params";
    /**
     * These three keys, with json_array_size, are passed to getDefaultConfig to seed a new Param's
     * defaults.
     */
    public static final String MAX_LEN = "max_len";
    public static final String MAX_OCCURRENCES = "max_occurrences";
    public static final String MIN_OCCURRENCES = "min_occurrences";
    public static final String JSON_ARRAY_SIZE = "json_array_size";
    public static final String DISABLE_EXTRA_KEY = "disable_extra_key";
    public static final String REGEX = "regex";
    public static final String HTML_REGEX = "html_regex";
    public static final String XSS = "xss";
    public static final String LOCK_PERIOD = "lock-period";
    public static final String APISCOPE = "apiscope";
    public static final String API_SCOPE = "api_scope";
    public static final String OAUTHSCOPE = "oauthscope";
    public static final String ORG_OAUTHSCOPE = "org_oauthscope";
    public static final String THRESHOLD = "threshold";
    public static final String DURATION = "duration";
    public static final String USER = "user";
    public static final String PUBLISH_API = "publish_api";
    public static final String AUTHENTICATION = "authentication";
    public static final String WITHOUT_PATH = "without_path";
    public static final String BASE = "base";
    public static final String UNIQUE = "unique";
    public static final String UNIQUE_WRAPPER = "unique_wrapper";
    /**
     * Name of the implied request-body parameter; addInputDataParam also checks it to avoid adding
     * it twice.
     */
    public static final String INPUT_DATA = "input_data";
    public static final String ADD = "add";
    public static final String EDIT = "edit";
    public static final String DELETE = "delete";
    public static final String GET = "get";
    public static final String GET_LIST = "get_list";
    public static final String ALLOWED_VALUES = "allowed_values";
    /**
     * Param tests this with String.contains, which is a substring test: an operation name such as
     * "allowed_values" matches as well as the full string.
     */
    public static final String ALLOWED_VALUES_FOR_FIELDS = "allowed_values_for_fields";
    public static final String UDF_ALLOWED_VALUES = "udf_allowed_values";
    public static final String LINKS = "_links";
    /**
     * The four values starting here are template names that addInputDataParam assigns to
     * input_data according to the operation.
     */
    public static final String INCLUDE = "include";
    public static final String LIST_INFO = "list_info";
    public static final String ALLOWED_VALUES_LIST_INFO = "allowed_values_list_info";
    public static final String LINKS_INPUT = "links_input";
    public static final String IDS = "ids";
    /**
     * Lowercase method names. Param compares put and post with case-sensitive equals when making
     * input_data required, but uses equalsIgnoreCase for the uploads POST check.
     */
    public static final String PUT = "put";
    public static final String POST = "post";
    public static final String TOTAL_COUNT = "_total_count";
    public static final String PRODUCT_CODE = "product_code";
    public static final String USER_TYPE = "user_type";
    /**
     * Type values for which setParamAttrs requires a template and forces allow-invalid to "false";
     * JSONArray also triggers the default array size.
     */
    public static final String JSON_ARRAY_TYPE = "JSONArray";
    public static final String JSON_OBJECT_TYPE = "JSONObject";
    public static final String EXCLUDE_EMPTY = "exclude_empty";
    public static final String CONTENT_TYPE = "content_type";
    public static final String UPLOAD_CONTENT_TYPE = "upload_content_type";
    public static final String IMAGE_CONTENT_TYPE = "image_content_type";
    /**
     * Hyphenated keys such as this one and the allow-* keys are read from parameter JSON with the
     * same spelling as their XML attribute names.
     */
    public static final String SECRET_PARAM = "secret";
    public static final String INTERNAL = "internal";
    public static final String THROTTLES = "throttles";
    public static final String LOCK_FACTOR = "lock-factor";
    public static final String REQUEST_BODY_LIMIT = "request-body-limit";
    public static final String VIOLATION_LIMIT = "violation-limit";
    public static final String WATCH_TIME = "watch-time";
    public static final String HISTORY = "history";
    public static final String ALLOW_INVALID = "allow-invalid";
    public static final String ALLOW_EMPTY = "allow-empty";
    public static final String CUSTOM_ATTR = "custom_attr";
    /**
     * Config keys for the root element's name, namespace and schema-location attributes, read in
     * the Security constructor.
     */
    public static final String SERVICE_NAME = "service_name";
    public static final String CORE_NAMESPACE = "core_namespace";
    public static final String SCHEMA_LOCATION = "schema_location";
    public static final String KEY = "key";
    public static final String SCOPE = "scope";
    public static final String WINDOW = "window";
    public static final String THROTTLE_CONFIG = "throttle_config";
    public static final String CORS_OPTIONS = "cors_options";
    public static final String HEADER = "header";
    public static final String COHEADERS = "coheaders";
    public static final String NAME = "name";
    public static final String GENERATE_URLS_FOR_METAINFO = "generate_urls_for_metainfo";
    public static final String METAINFO = "metainfo";

    private SecurityConstants() {
    }
}
