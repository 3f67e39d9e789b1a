/*
 * Defines the contract an entity-specific agent fulfils for additional fields. Abstract setup
 * helpers settle the table, column data type, option limits, validation, foreign-key constraint
 * and report entry. API-time hooks cover authorization and the work after database writes. Those
 * hooks default to doing nothing, and a few lookups default to null or false, so an agent
 * overrides only what its entity needs. Separate methods handle deletion checks, marking as
 * deleted, field counts and uniqueness, several of them working with a category configuration
 * bean.
 */
package com.calvodex.servicedesk.additionalfields;

import com.adventnet.ds.query.Criteria;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.listener.EntityEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public interface AdditionalFieldAgent {

    /**
     * The fixed names are copied into an ArrayList, so unlike a bare Arrays.asList view the list
     * accepts add and remove. As an interface field it is one static instance shared by every
     * implementation.
     */
    List<String> RESERVED_KEY_WORDS = new ArrayList<>(Arrays.asList("template", "draft", "workflow", "tags",
                                                                    "images", "tasks", "comments", "reminders",
                                                                    "attachments", "task_dependencies",
                                                                    "notifications", "worklogs", "approvals",
                                                                    "upload", "cm_api_name", "approval_levels", "approval_status",
                                                                    "repeat_count", "timer_name", "current_sheduled_timer",
                                                                    "timer_stage_name", "transition_to_execute",
                                                                    "flow_instance", "sentiment"));

    // <editor-fold defaultstate="collapsed" desc="Utility Methods - Setups">

    String getUDFTable(EntityBeanObject udfBean) throws Exception;

    String getColumnDataType(EntityBeanObject fbean, CustomModuleConstants.CustomFieldType type, Boolean isEdit, String name) throws Exception;

    void validateDisplayName(EntityBeanObject fBean) throws Exception;

    int getMaxOptionsAllowedLimit(CustomModuleConstants.CustomFieldType type);

    int getMaxOptionsAllowedToSelect(CustomModuleConstants.CustomFieldType type);

    void validateAdditionalAttributes(JSONObject attr, JSONObject unformattedAttributes) throws Exception;

    boolean shouldDisplayNameBeUnique(EntityBeanObject udfBean) throws Exception;

    int getFKConstraint(String type, EntityBeanObject fBean) throws Exception;

    boolean isReportEntryNeededForReferEntityField(Long viewId, CustomModuleConstants.CustomFieldType type) throws Exception;

    List<String> getExtraTablesForColumnCreation(EntityBeanObject fieldEOB);

    //</editor-fold>

	// <editor-fold defaultstate="collapsed" desc="Utility Methods - Only for API">
    //<editor-fold defaultstate="collapsed" desc="Post database operations - only for API">
    default void fieldsPostDBOperations(EntityEvent entityEvent) {
        // Use this method to execute the post database operations code for field by implementing this method
    }

    /**
     * IsFromBulk tells the agent whether the option change came from a bulk operation; the default
     * ignores it, while UserUDFAgent returns early on it.
     */
    default void optionsPostDBOperations(EntityEvent entityEvent, boolean IsFromBulk) {
        // Use this method to execute the post database operations code for option by implementing this method
    }
    //</editor-fold>
    // <editor-fold defaultstate="collapsed" desc="user authorization api">
    
    default void fieldsAuthorization(AuthInfo authInfo, EntityBeanObject additionalField, APIRequest apiRequest) throws Exception {
    }

    /**
     * Both authorization defaults have empty bodies, so they neither throw nor record anything,
     * and any permission check belongs to the implementing agent.
     */
    default void optionsAuthorization(AuthInfo authInfo, EntityBeanObject additionalOption, APIRequest apiRequest) throws Exception {
    }
    //</editor-fold>
	//</editor-fold>

	String getBaseEntity(JSONObject additionalAttribute) throws Exception;

    EntityBeanObject getCategoryConfigBean(EntityBeanObject additionalField) throws Exception;

    boolean isUniqueField(Map<String, FieldDiff> diffMap, EntityBeanObject additionalField, Entity entity) throws Exception;

    void updateFieldsCount(EntityBeanObject additionalField, EntityBeanObject categoryBean) throws Exception;

    /**
     * Returns null unless an agent overrides it for the given table name.
     */
    default String getDisplayNameHistoryDiff(String tableName) {
        return null;
    }

    void markAsDelete(EntityBeanObject additionalField, String category) throws Exception;

    boolean isFieldAllowedToDelete(EntityBeanObject additionalField) throws Exception;

    JSONArray getSupportedFieldTypes(EntityBeanObject additionalAttributes, String category) throws Exception;

    int getMaxFieldCount(EntityBeanObject additionalField, EntityBeanObject categoryBean);

    /**
     * Returns null unless overridden, so callers receive no criteria for the given attributes.
     */
    default Criteria getCriteriaForFieldTypeUsage(JSONObject additionalAttributes) {
        return null;
    }

    void validateOptionNameLength(EntityBeanObject additionalField, String optionName) throws Exception;

    /**
     * False by default; UserUDFAgent overrides it to depend on a per-thread flag set during
     * authorization.
     */
    default boolean isHelpDeskIDAppendInColumnName(EntityBeanObject additionalField) {
        return false;
    }

    /**
     * Returns false unless an agent overrides it.
     */
    default boolean captureFieldGroupInHistory() {
        return false;
    }
}
