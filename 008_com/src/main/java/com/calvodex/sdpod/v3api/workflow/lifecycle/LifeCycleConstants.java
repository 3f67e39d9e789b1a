/*
 * Names the string keys and fixed values used for lifecycle workflow data, grouped by comment into
 * lifecycle, transition, rule, node and replacement keys. Because it is an interface that extends
 * WorkFlowConstants, a class that implements it can use these fields and the inherited ones
 * unqualified. Every field is a compile-time String constant, so its value is inlined into the
 * code that reads it.
 */
package com.calvodex.sdpod.v3api.workflow.lifecycle;

import com.calvodex.sdpod.v3api.workflow.WorkFlowConstants;

/** String constants used to identify workFlowEvent and its variants for LifeCycle Validation
 */
public interface LifeCycleConstants extends WorkFlowConstants {
    // Lifecycle details
    public final static String LIFE_CYCLE = "life_cycle";
    /**
     * LIFE_CYCLE_PRE and LIFE_CYCLE_POST both begin with the LIFE_CYCLE value, so a prefix test on
     * "life_cycle" matches all three keys.
     */
    public final static String LIFE_CYCLE_PRE = "life_cycle_pre";
    public final static String LIFE_CYCLE_POST = "life_cycle_post";
    public final static String DRAFT_ID = "draft_id";
    /**
     * LifeCycleInstanceData.getNodeEntityIdsConnectedToEnd reads this key from
     * LifeCycleUtil.getEndNode() to get the entity ID whose incoming transitions it walks.
     */
    public final static String ENTITY_ID = "entity_id";
    public final static String PUBLISHED_TIME = "published_time";
    public final static String TRANSITIONS = "transitions";
    public final static String NODES = "nodes";
    public final static String IS_PUBLISHED = "is_published";
    public final static String HAS_DRAFT = "has_draft";

    //Transition specific grouping
    public final static String ACTION_ID = "action_id";
    public final static String BEFORE = "before";
    /**
     * The value is the singular "before_rule", unlike "during_rules" and "after_rules", so it
     * cannot be built by appending "_rules" to a phase name.
     */
    public final static String BEFORE_RULE = "before_rule";
    public final static String DURING = "during";
    public final static String DURING_RULES = "during_rules";
    public final static String MANDATORY_FIELDS = "mandatory_fields";
    public final static String OPTIONAL_FIELDS = "optional_fields";
    public final static String AFTER = "after";
    public final static String AFTER_RULES = "after_rules";

    //After rules
    public final static String NEGATE_ACTION_TYPE = "negate";
    public final static String SCRIPT_ACTION_TYPE = "script";
    public final static String SCRIPT_COMMAND = "script_command";

    public final static String PLACEHOLDERS = "placeholders";
    public final static String TICKET_OWNER_PLACEHOLDER = "ticket_owner";
    public final static String GROUP_MEMBERS_PLACEHOLDER = "group_members";

    //Nodes specific grouping
    public final static String SOURCE_NODE = "source_node";
    public final static String TARGET_NODE = "target_node";
    public final static String UI_ATTRIBUTES = "ui_attributes";

    //hardcoded node Names
    public final static String NODE_NONE = "None";
    /**
     * These values are lowercase, but NODE_NONE above is "None". Under a case-sensitive comparison
     * such as String.equals, NODE_NONE's "None" and NONE's "none" do not match.
     */
    public final static String NODE_START = "start";
    public final static String NODE_END = "end";

    //GroupByField all
    public final static String NONE = "none";

    //Ticket Status on Action
    public final static String HELP_TEXT = "help_text";

    //Life cycle process related keys
    public final static String PRE_RULE_SATISFIED = "pre_rule_satisfied";
    public final static String MANDATORY_FIELDS_NOT_FILLED = "mandatory_fields_not_filled";

    //Transition Drafts
    public final static String TRANSITION_DRAFTS = "transition_drafts";

    //Nodes
    public final static String COLOR = "color";
    public final static String IS_ACTIVE = "is_active";
    public final static String DISPLAY_TYPE = "display_type";
    public final static String FOR = "for";
    /**
     * The value is upper-case and equal to the constant's name, unlike the snake-case keys around
     * it. The HISTORY_, LIFE_CYCLE_END/FAILURE and EXECUTED_ keys below follow the same form.
     */
    public final static String LIFECYCLE_TRANSIENT_OBJECT = "LIFECYCLE_TRANSIENT_OBJECT";

    //WF Rules
    public final static String PUBLISH = "publish";
    public final static String DRAFTS = "drafts";
    public final static String GET_CONNECTED_NODES = "get_connected_nodes";
    public final static String VALIDATE_DRAFT = "validate_draft";
    public final static String NODE_ENTITY_ID = "node_entity_id";
    public final static String REQUEST_TEMPLATES = "request_templates";

    public final static String HISTORY_DATA = "HISTORY_DATA";
    public final static String HISTORY_COMMENTS = "HISTORY_COMMENTS";

    //Lifecycle specific replacement objects
    public final static String LIFE_CYCLE_END = "LIFE_CYCLE_END";
    /**
     * LIFE_CYCLE_FAILURE_SOURCE, _REASON and _REASON_PARAMS all begin with this value, so a
     * startsWith test on "LIFE_CYCLE_FAILURE" matches all four keys.
     */
    public final static String LIFE_CYCLE_FAILURE = "LIFE_CYCLE_FAILURE";
    public final static String LIFE_CYCLE_FAILURE_SOURCE = "LIFE_CYCLE_FAILURE_SOURCE";
    public final static String LIFE_CYCLE_FAILURE_REASON = "LIFE_CYCLE_FAILURE_REASON";
    public final static String LIFE_CYCLE_FAILURE_REASON_PARAMS = "LIFE_CYCLE_FAILURE_REASON_PARAMS";

    public final static String EXECUTED_TRANSITION_NAME = "EXECUTED_TRANSITION_NAME";
    public final static String NODES_LIST_INFO = "nodes_list_info";

    public final static String LIFECYCLE_CONFIG = "lifecycle_config";
    public final static String REFERRING_FIELD = "referring_field";

    public final static String DISPLAY_MESSAGE = "display_message";
    public final static String MARK_AS_ACTIVE = "mark_as_active";
    public final static String MARK_AS_INACTIVE = "mark_as_inactive";
    public final static String IS_DELETED_NODE = "is_deleted_node";

    /**
     * UDF's "udf_" is a prefix of "udf_fields", so a startsWith check on UDF also matches the
     * UDF_FIELDS key itself.
     */
    public final static String UDF_FIELDS = "udf_fields";
    public final static String UDF = "udf_";

    /**
     * Follows EXECUTED_TRANSITION_NAME: an upper-case value equal to the constant's name.
     */
    public final static String EXECUTED_RULE_NAME = "EXECUTED_RULE_NAME";
}
