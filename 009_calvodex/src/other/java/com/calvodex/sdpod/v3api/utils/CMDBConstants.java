/*
 * Holds string keys, and a few display texts and one count limit, as named constants of a single
 * interface, so code that implements or references it can share the same literals. The interface
 * has no methods and does no work of its own. Every field is implicitly public, static and final.
 */
package com.calvodex.sdpod.v3api.utils;

public interface CMDBConstants {
    String METAINFO = "metainfo";
    String COPY = "copy";
    String SOURCE_MODULE ="source_module";
    String CI_TYPE = "ci_type";
    String PARENT = "parent";
    String API_PLURAL_NAME = "api_plural_name";
    String ICON = "icon";
    String DESCRIPTION = "description";
    String DISPLAY_NAME = "display_name";
    String DISPLAY_PLURAL_NAME = "display_plural_name";
    String IS_DEFAULT = "is_default";
    String CATEGORY = "category";
    String CAN_ASSOCIATE = "can_associate";
    String CMDB = "cmdb";
    String MODULE_RELATIONSHIP = "module_relationship";
    String CI_SYNC_RULE = "ci_sync_rule";
    String CI_STATUS = "ci_status";
    /**
     * Some values are upper-case identifiers such as "PARENT_COUNT_MAP" rather than lower snake
     * case keys, so callers must match the exact case.
     */
    String PARENT_COUNT_MAP = "PARENT_COUNT_MAP";
    String EDITABLE = "editable";
    String DISPLAY_VALUE = "display_value";
    String OPERATION = "operation";
    String DELETE = "delete";
    String ENTITY_CONFIGURATION = "entity_configuration";
    String ID = "id";
    String NAME = "name";
    String FIELDS = "fields";
    String DISPLAY_KEY = "display_key";
    String VALUE = "value";
    String FEATURES = "features";
    String FEATURE = "feature";
    /**
     * This is the string "true", not a boolean, so it compares only against text.
     */
    String TRUE = "true";
    String REPORT = "report";
    String STATUS="status";
    String CI="ci";
    String SITE = "site";
    String MODULE = "module";
    String CREATED_BY="created_by";
    String CREATED_TIME="created_time";
    String UPDATED_TIME="updated_time";
    String LAST_UPDATED_BY="last_updated_by";
    String LAST_UPDATED_TIME="last_updated_time";
    String UPDATED_BY="updated_by";
    String LINKED_INSTANCE = "linked_instance";
    String LINKED_ENTITY = "linked_entity";
    String ATTACHMENTS = "attachments";
    String UDF_FIELDS ="udf_fields";
    String INACTIVE ="inactive";
    String LIST_INFO ="list_info";
    /**
     * This value is a readable phrase with spaces rather than a key.
     */
    String RESOURCES_NOT_IN_ANY_SITE ="Resources not in any site";
    String MODIFY_CI_TYPE = "modify_ci_type";
    String RELEASE="release";
    String CHANGE="change";
    String PROBLEM="problem";
    String REQUEST="request";
    String RELEASES="releases";
    String CHANGES="changes";
    String PROBLEMS="problems";
    String REQUESTS="requests";
    String ASSOCIATION_FILTER = "association_filter";
    /**
     * This is the only int constant here. The explicit public static repeats what the interface
     * already implies, and the value 10 cannot be changed at runtime.
     */
    public static int MAX_COPY_CI_COUNT = 10;
    String NUMBER_OF_COPIES="number_of_copies";
    /**
     * The trailing space is part of the value, so prefixing a name with it needs no extra
     * separator.
     */
    String COPY_OF="Copy of ";
    String GETALLRELATIONSHIPS="get_all_relationships";
    String EDITMODE="EDITMODE";
    String ADVANCED_FILTER = "advanced_filter";
    String ASSOCIATIONS = "associations";
    String ASSOCIATION = "association";
    String IMPORT = "import";
    String SYNC_RULE = "sync_rule";
    String REPORTS = "reports";
    String DATA_FROM = "data_from";
    /**
     * These two values are dotted keys, unlike the underscore keys around them.
     */
    String HISTORY_CSV_IMPORT = "sdp.common.import";
    String HISTORY_MANUAL = "sdp.history.manual";
    String LOOKUP_ENTITY ="lookup_entity";
    String LOOKUP_FIELD ="lookup_field";
    String CARDINALITY ="cardinality";
    String COUNT = "count";
    String CI_NAME = "ci_name";
    String INSTANCE_RELATIONSHIP_ID = "instance_relationship_id";
    String ASSET_ASSET = "asset_asset";
    String ASSET_SUB_SWITCH_PORT = "asset_sub_switch_port";
    String ASSET_SWITCH = "asset_switch";
    String CI_TYPE_RELATIONSHIP = "ci_type_relationship";
    String ASSOCIATION_CI_RELATIONSHIP = "association_ci_relationship";
    String RELATIONSHIPS = "relationships";
    String LAYOUTS = "layouts";
    String SECTIONS = "sections";
    /**
     * These four are upper-case names identical to their constant names, unlike most entries,
     * whose values are lower case.
     */
    String MAX_CHILD_LEVEL_OF_CITYPE = "MAX_CHILD_LEVEL_OF_CITYPE";
    String MAX_COUNT_OF_CITYPE="MAX_COUNT_OF_CITYPE";
    String MAX_COUNT_OF_FIELDS_IN_LAYOUT="MAX_COUNT_OF_FIELDS_IN_LAYOUT";
    String MAX_COUNT_OF_REFER_FIELDS_IN_LAYOUT="MAX_COUNT_OF_REFER_FIELDS_IN_LAYOUT";
    /**
     * "CMDB" differs only in case from the CMDB constant "cmdb", so the two are not
     * interchangeable in case-sensitive comparisons.
     */
    String GLOBAL_CONFIG_CATEGORY="CMDB";
    String ASSET_FIELD ="assets";
    String SOFTWARE_FIELD ="software_installations";
    String SWITCH_FIELD ="switch";
    String USER_FIELD ="user";
    String GROUP_FIELD ="groups";
    String DEPARTMENT_FIELD ="department";
    String SERVICE_CATEGORY_FIELD ="service_category";
    String GET_PROBLEM_TEMPLATE_WITH_CI_FIELD="get_problem_templates_with_ci_field";
    String CI_ASSOCIATIONS_COUNT = "ci_association_count";
    String GET_REQUEST_TEMPLATE_WITH_CI_FIELD="get_request_templates_with_ci_field";
    String COLUMN_COUNT = "column_count";
    String COLLAPSED_STATE = "collapsed_state";
    String MANDATORY = "mandatory";
    String POSITION = "position";
    String CONTEXT = "context";
    String COL = "col";
    String ROW = "row";
    String COL_SIZE = "col_size";
    String ROW_SIZE = "row_size";
    String LAYOUT = "layout";
    String IS_SUBFORM = "is_subform";
    String ASSET_COMPUTER = "asset_computer";
    String ASSET = "asset";
    String CMDB_ADDITIONAL_FIELDS = "CMDB_ADDITIONAL_FIELDS";
    String FIELD_TYPE = "field_type";
    String REFER_FIELD = "refer_field";
    String FIELD_LIMIT = "field_limit";
    String REFER_FIELD_LIMIT = "refer_field_limit";
    String NEW_FORM = "new_form";
    /**
     * These two values are camelCase, "idMap" and "nameMap", and must be matched exactly.
     */
    String IDMAP = "idMap";
    String NAMEMAP = "nameMap";
    String MAX_CHILD_LEVEL = "max_child_level";
    String MAX_CHILD_LEVEL_OF_CI_TYPE_RESPONSE = "max_child_level_of_ci_type";
    String WORKSTATION = "workstation";
    String CAN_VIEW = "can_view";
    String CAN_DELETE = "can_delete";
    String CAN_VIEW_ASSOCIATED_INSTANCE = "can_view_associated_instance";
    String CI_TYPE_ASSOCIATION = "ci_type_association";
    String PARENT_LAYOUT_FIELDS="parent_layout_fields";
    /**
     * These three values are display names with spaces and capitals, not snake case keys.
     */
    String CISCO_IP_PHONE ="Cisco IP Phone";
    String IP_PHONE ="IP Phone";
    String VIRTUAL_HOST ="Virtual Host";
    String API="API";
    String SKIP_LAYOUT_VALIDATION = "skip_layout_validation";
    String VIRTUAL_MACHINE = "virtual_machine";
    String ASSET_SUB_VIRTUAL_MACHINE = "asset_sub_virtual_machine";
    String INTERNAL_NAME="internal_name";
    String GET_UNKNOWN_DEVICES="get_unknown_devices";
    String SKIP_LICENSE_VALIDATION = "SKIP_LICENSE_VALIDATION";
    String MERGE_RECORD ="merge_record";
    /**
     * "CI Merge" is a readable phrase, while MERGE_RECORD beside it is a snake case key.
     */
    String CI_MERGE ="CI Merge";
    String CREATED_FROM ="created_from";
    String LAST_UPDATED_FROM ="last_updated_from";
}
