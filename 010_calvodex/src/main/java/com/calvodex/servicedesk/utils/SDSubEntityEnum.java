/*
 * Describes each kind of sub-entity that can be attached to a module (notifications, tasks,
 * comments, approval levels, custom sub-modules and others) and how it is enabled, validated and
 * post-processed. enable is the entry point. It first enables dependent sub-entities through
 * handleDependency and resolves the target module. It then builds or completes the sub-entity bean
 * and appends it to the shared subEntityArray unless one with the same name is already there.
 * Finally it runs validateAndPreProcessConfiguration against the current API request. Constants
 * override the tuple limit hooks and the validation step to impose their own bounds and defaults,
 * and APPROVAL_LEVEL also reacts after database writes in postDB.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.servicedesk.approval.util.ApprovalSDModuleUtil;
import com.calvodex.servicedesk.setup.util.DelimiterUtil;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.DynamicMetaDataUtil;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Constructor arguments are, in order: singular name, plural field name, module name of the
 * sub-entity, and display key; the singular name comes first even though fieldName is the first
 * field stored.
 */
public enum SDSubEntityEnum {

    CM_NOTIFICATION("notification", "notifications", "cm_notification", "common.notifications") {
        @Override
        protected long getTupleMaxLimit(EntityBeanObject subEntityBean) {
            try {
                // Reads the upper limit from global configuration with a default of "1000"; if the
                // lookup or the number parse throws, the base limit of 100 is used instead.
                return Long.parseLong(GlobalConfigUtil.getInstance().getGlobalConfigValue("cm_notification_max_records_limit", "Notification", "1000"));
            } catch (Exception e) {
                return super.getTupleMaxLimit(subEntityBean);
            }
        }

        @Override
        protected long getTupleMinLimit(EntityBeanObject subEntityBean) {
            return 10;

        }

        public void validateAndPreProcessConfiguration(APIRequest apiRequest, EntityBeanObject subEntityBean, JSONArray subEntityArray) throws Exception {
            super.validateAndPreProcessConfiguration(apiRequest, subEntityBean, subEntityArray);
            EntityBeanObject currentBean = apiRequest.inputData.getCurrentBeanObject();
            if (apiRequest.operation.equals(EntityOperation.UPDATE)) {
                // On update, a mail configuration with a delimiter is ensured: a missing
                // configuration is created, and an empty one or one without a delimiter is reused,
                // before a delimiter is generated.
                JSONObject mailconfig = currentBean.has("mailconfigurations") ? currentBean.optJSONObject("mailconfigurations") : null;
                JSONObject delimiter = mailconfig != null && mailconfig.has("delimiter") ? mailconfig.optJSONObject("delimiter") : null;
                if (mailconfig == null || mailconfig.isEmpty() || delimiter == null || delimiter.isEmpty()) {
                    if (mailconfig == null) {
                        mailconfig = EntityBeanObject.getNewBeanObject(Entity.getByName("cm_mailconfiguration"));
                    }
                    // The delimiter is derived from the module's name and display name; when
                    // generation yields null or an empty string, nothing is stored and the bean is
                    // left as it was.
                    String newDelimiter = DelimiterUtil.getInstance().generateUniqueDelimiter((String) currentBean.get("name"), (String) currentBean.get("display_name"), null);
                    if (!MailUtilities.isNullOrEmptyString(newDelimiter)) {
                        EntityBeanObject delimiterBeanObject = EntityBeanObject.getNewBeanObject(Entity.getByName("delimiter"));
                        mailconfig.put("delimiter", delimiterBeanObject.put("delimiter", newDelimiter));
                        currentBean.put("mailconfigurations", mailconfig);
                    }
                }
                // Mail fetching is enabled on every update of this sub-entity, whether or not a
                // delimiter was just generated.
                SDFeatureEnum.MAILFETCHING.enable(currentBean, currentBean.getJSONArray("features"));

                if (currentBean.has("mailconfigurations") && currentBean.getJSONObject("mailconfigurations") == null) {
                    throw new SDPAPIException("jserror.delimiter", 4001);
                }
            }
        }
    },
    MEDIA("image", "images", "media", "Media") {
        @Override
        public Object getTupleDefaultLimit(EntityBeanObject subEntityBean) {
            // A null default means enable stores JSON null as tuple_properties when the parent
            // already has this field, so no row limit is set for images.
            return null;
        }
    },
    BASE_TASK("task", "tasks", "base_task", "sdp.admin.task.title") {
        public void validateAndPreProcessConfiguration(APIRequest apiRequest, EntityBeanObject subEntityBean, JSONArray subEntityArray) throws Exception {
            JSONObject configJSON;
            // When the bean carries no configuration, the module's stored sub-entity configuration
            // for "tasks" is used, so dependency handling still applies on requests that omit it.
            if (subEntityBean.isNull("configuration")) {
                configJSON = SDConfigurationUtil.getSubEntityConfigurations(SDModuleUtil.getModuleDetails(apiRequest.entityId).getName(), "tasks");
            } else {
                configJSON = new JSONObject(subEntityBean.optString("configuration"));
            }
            // Task dependencies are enabled before the base validation whenever the
            // configuration's "configuration" array lists "dependencies"; they are added to the
            // same subEntityArray.
            if (configJSON.has("configuration") && configJSON.getJSONArray("configuration").toList().contains("dependencies")) {
                TASK_DEPENDENCY.enable(apiRequest.entityId, null, subEntityArray);

            }
            super.validateAndPreProcessConfiguration(apiRequest, subEntityBean, subEntityArray);
        }
    },
    CHECKLIST("checklist", "checklists", "checklist", "rightpanel.checklists"),
    TASK_DEPENDENCY("task_dependency", "task_dependencies", "task_dependency", "sdp.project.gantt.taskdependencies") {
        @Override
        public String getMappingTableName(Long entityId) throws MetaDataException {
            // Null signals that task dependencies have no mapping table of their own, unlike the
            // shared one returned by the base method.
            return null;
        }
    },
    BASE_WORKLOG("worklog", "worklogs", "base_worklog", "common.worklogs"),
    CUSTOM_SUB_ENTITY(null, null, null, null) {
        @Override
        protected long getTupleMaxLimit(EntityBeanObject subEntityBean) {
            // Limits depend on the referenced module's custom entity type: sub-forms are capped at
            // 25 rows, other custom sub-modules at 100. The bean must carry a sub_entity with an
            // id or this lookup fails.
            SDModule subModuleDetails = SDModuleUtil.getModuleDetails(subEntityBean.getJSONObject("sub_entity").getLong("id"));
            return subModuleDetails.getCustomEntityType() == CustomModuleConstants.CustomEntityType.SUB_FORM ? 25 : 100;
        }

        @Override
        protected Object getTupleDefaultLimit(EntityBeanObject subEntityBean) {
            SDModule subModuleDetails = SDModuleUtil.getModuleDetails(subEntityBean.getJSONObject("sub_entity").getLong("id"));
            return subModuleDetails.getCustomEntityType() == CustomModuleConstants.CustomEntityType.SUB_FORM ? 25 : 100;
        }
    },
    CM_REMINDER("reminder", "reminders", "cm_reminder", "sdp.calendar.reminders"),

    COMMENT("comment", "comments", "comment", "sdp.common.comments") {
        @Override
        protected long getTupleMinLimit(EntityBeanObject subEntityBean) {
            return 10;
        }

        @Override
        protected long getTupleMaxLimit(EntityBeanObject subEntityBean) {
            return 1000;
        }

        @Override
        protected Object getTupleDefaultLimit(EntityBeanObject subEntityBean) {
            return 100;
        }
    },
    ATTACHMENT("attachment", "attachments", "attachment", "Attachments") {
        @Override
        protected long getTupleMinLimit(EntityBeanObject subEntityBean) {
            return 10;
        }
    },
    SCHEDULED_TIMER("scheduled_timer", "scheduled_timers", "scheduled_timer", "scheduled.timers"),
    APPROVAL_LEVEL("approval_level", "approval_levels", "approval_level", "approval.approvals") {
        // Approval levels allow between 1 and 10 rows, defaulting to 10, so a limit of 0 becomes 1
        // and 15 becomes 10 in the base clamp.
        @Override
        protected long getTupleMinLimit(EntityBeanObject subEntityBean) {
            return 1;
        }

        @Override
        protected long getTupleMaxLimit(EntityBeanObject subEntityBean) {
            return 10;
        }

        @Override
        protected Object getTupleDefaultLimit(EntityBeanObject subEntityBean) {
            return 10;
        }

        @Override
        public void validateAndPreProcessConfiguration(APIRequest apiRequest, EntityBeanObject subEntityBean, JSONArray subEntityArray) throws Exception {
            super.validateAndPreProcessConfiguration(apiRequest, subEntityBean, subEntityArray);
            if (apiRequest.operation.equals(EntityOperation.ADD) || apiRequest.operation.equals(EntityOperation.UPDATE)) {
                String configJSONStr = subEntityBean.optString("configuration");
                // Runs only on add or update; an absent or empty configuration string ends
                // validation here.
                JSONObject configJSON = configJSONStr != null && !configJSONStr.isEmpty() ? new JSONObject(configJSONStr) : null;
                if (configJSON == null) {
                    return;
                }
                if (configJSON.has("max_approvals_in_level")) {
                    int max_approvals = configJSON.getInt("max_approvals_in_level");
                    // Accepted range is 1 to 30 inclusive, so 0 or 31 is rejected with a range
                    // error naming those bounds.
                    if (max_approvals <= 0 || max_approvals > 30) {
                        throw new SDPAPIException("form.value.rangevalue.alert", new Object[]{"1", "30"}, 4001, ApiInterfaceUtil.getApiInterfaceImpl().getI18nMsg("approval.config.max.approvals"));
                    }
                } else {
                    // A missing value defaults to 10 and the parsed JSONObject, not the original
                    // string, is written back as the configuration.
                    configJSON.put("max_approvals_in_level", 10);
                    subEntityBean.put("configuration", configJSON);
                }
            }
        }

        @Override
        public void postDB(EntityEvent event) throws Exception {
            super.postDB(event);
            EventType type = event.getType();
            // For deletes only the old read-only bean holds the row, so the mapping table name is
            // read from it; adds and updates read the new bean.
            EntityBeanObject entityBeanObject = type != EventType.DELETE ? event.new_beanobj : event.old_ro_beanobj;
            Long parentID = event.request.navigationInfo.getParentId();
            SDModule parentModule = SDModuleUtil.getModuleDetails(parentID);

            String mappingTableName = entityBeanObject.getString("table_name");
            // Need to remove all/or Add the entries to the Approval cache and the Approval Status Entry Table. 
            if (event.getType().equals(EventType.DELETE)) {
                ApprovalSDModuleUtil.removeApprovalRelatedEntries(parentModule);
                ApprovalSDModuleUtil.deleteFromApprovalCache(parentID);
            } else if (event.getType().equals(EventType.ADD)) {
                // The approval entries are added first, then the parent module is reset by name
                // and fetched again so the cache entry is built from the refreshed module details;
                // updates change neither entries nor cache.
                ApprovalSDModuleUtil.addApprovalRelatedEntries(parentModule, mappingTableName);
                if (event.request.navigationInfo.getParentBean() != null && !event.request.navigationInfo.getParentBean().isEmpty()) {
                    SDModuleUtil.resetSDModule(event.request.navigationInfo.getParentBean().getString("name"));
                    parentModule = SDModuleUtil.getModuleDetails(parentID);
                }
                ApprovalSDModuleUtil.addToApprovalCache(parentModule, mappingTableName);
            }
        }
    };

    /**
     * Plural field name used for the sub-entity on the parent; null only for CUSTOM_SUB_ENTITY,
     * where names come from the request bean instead.
     */
    private String fieldName = null;
    private String singularName = null;
    private String entityName = null;
    private String displayPluralKey = null;

    /**
     * Maps a sub-entity to the sub-entities that updateDependencies enables before it.
     */
    private final static Map<SDSubEntityEnum, SDSubEntityEnum[]> DEPENDENCIES = new HashMap();
    private final static Map<SDSubEntityEnum, SDFeatureEnum[]> FEATURE_DEPENDENCIES = new HashMap();


    SDSubEntityEnum(String singularName, String fieldName, String entityName, String displayPluralKey) {
        this.fieldName = fieldName;
        this.singularName = singularName;
        this.entityName = entityName;
        this.displayPluralKey = displayPluralKey;
    }

    /**
     * Declared final so every constant enables its dependencies the same way before its own setup
     * in enable.
     */
    public final void handleDependency(Long entityId, JSONArray subEntityArray) throws Exception {
        updateDependencies(this, entityId, subEntityArray);
    }

    /**
     * Default tuple bounds used by the clamp in validateAndPreProcessConfiguration: 0 to 100 rows,
     * with 100 as the default limit applied by enable.
     */
    protected long getTupleMaxLimit(EntityBeanObject subEntityBean) {
        return 100;
    }

    protected long getTupleMinLimit(EntityBeanObject subEntityBean) {
        return 0;
    }

    protected Object getTupleDefaultLimit(EntityBeanObject subEntityBean) {
        return 100;
    }

    public void validateAndPreProcessConfiguration(APIRequest apiRequest, EntityBeanObject subEntityBean, JSONArray subEntityArray) throws Exception {
        // Built-in constants force their fixed names onto the bean; custom sub-entities keep
        // whatever names the bean already has, which must then be present or getString throws.
        subEntityBean.put("name", fieldName != null ? fieldName : subEntityBean.getString("name"));
        subEntityBean.put("singular_name", singularName != null ? singularName : subEntityBean.getString("singular_name"));
        if (!CUSTOM_SUB_ENTITY.name().equals(name())) { // No need for custom modules
            subEntityBean.put("display_name", displayPluralKey != null ? displayPluralKey : subEntityBean.getString("display_name"));
        }

        // The requested row limit is clamped into the constant's bounds; for COMMENT (10 to 1000)
        // a limit of 5 becomes 10 and 2000 becomes 1000. A tuple_properties object, when present,
        // must contain a numeric limit.
        if (subEntityBean.optJSONObject("tuple_properties") != null) {
            long tupleLimit = subEntityBean.getJSONObject("tuple_properties").getLong("limit");
            if (tupleLimit < getTupleMinLimit(subEntityBean)) {
                subEntityBean.getJSONObject("tuple_properties").put("limit", getTupleMinLimit(subEntityBean));
            } else if (tupleLimit > getTupleMaxLimit(subEntityBean)) {
                subEntityBean.getJSONObject("tuple_properties").put("limit", getTupleMaxLimit(subEntityBean));
            }
        }

        String configJSONStr = subEntityBean.optString("configuration");
        JSONObject configJSON = configJSONStr != null && !configJSONStr.isEmpty() ? new JSONObject(configJSONStr) : null;
        // Configuration field definitions are looked up by the id of the referenced sub-entity
        // module; with no configuration or no definitions there is nothing to validate.
        Map<String, ConfigField> configFieldMap = ConfigurationMetaUtil.getSubEntityConfigFieldMap(subEntityBean.getEntityBeanObject("sub_entity").getId());
        List<ConfigField> configFields = new ArrayList<>(configFieldMap.values());
        if (configJSON == null || configFields.isEmpty()) {
            return;
        }

        try {
            EntityBeanObject moduleBean = apiRequest.inputData.getCurrentBeanObject();
            Long id = moduleBean.getId();
            // Iterates over a copy of the keys so validateField may add or remove keys in
            // configJSON without disturbing the loop.
            for (String field : new ArrayList<>(configJSON.keySet())) {
                ConfigField fieldConfig = configFieldMap.get(field);
                if (fieldConfig == null) { // Skip configuration keys that have no field definition
                    continue;
                }
                ConfigurationMetaUtil.validateField(configJSON, fieldConfig, id, configFieldMap);
            }
        } catch (Exception e) {
            // Any failure while validating, including lookups of the current bean, is reported as
            // a single API error with code 4004.
            throw new SDPAPIException(4004);
        }
    }

    public static void updateDependencies(SDSubEntityEnum hook, Long entityId, JSONArray subEntityArray) throws Exception {
        // Each dependency receives a fresh empty sub_entity bean, so enable resolves it purely
        // from that constant's own names.
        if (SDSubEntityEnum.DEPENDENCIES.get(hook) != null) {
            for (SDSubEntityEnum dependency : SDSubEntityEnum.DEPENDENCIES.get(hook)) {
                dependency.enable(entityId, EntityBeanObject.getNewBeanObject(Entity.getByName("sub_entity")), subEntityArray);
            }
        }
    }

    public void enable(Long parentEntityId, EntityBeanObject subEntityBean, JSONArray subEntityArray) throws Exception {
        // Dependencies are enabled before this sub-entity, so they land in subEntityArray ahead of
        // it.
        if (subEntityBean == null) {
            subEntityBean = EntityBeanObject.getNewBeanObject(Entity.getByName("sub_entity"));
        }
        handleDependency(parentEntityId, subEntityArray);
        SDModule parentModule = SDModuleUtil.getModuleDetails(parentEntityId);
        SDModule subEntity;

        // The sub-entity module is resolved by the constant's module name, else by the id of the
        // referenced sub_entity, else by the bean's name.
        if (entityName != null) {
            subEntity = SDModuleUtil.getModuleDetails(entityName);
        } else {
            EntityBeanObject referringSubEntity = subEntityBean.getEntityBeanObject("sub_entity");
            if (referringSubEntity.getId() != null) {
                subEntity = SDModuleUtil.getModuleDetails(referringSubEntity.getId());
            } else {
                subEntity = SDModuleUtil.getModuleDetails(subEntityBean.getString("name"));
            }
        }
        // Built-in modules use the constant's names; custom modules take the names supplied in the
        // bean.
        String subEntityFieldName = !subEntity.isCustomModule() ? fieldName : subEntityBean.getString("name");
        String fieldSingularName = !subEntity.isCustomModule() ? singularName : subEntityBean.getString("singular_name");
        long subEntityId = subEntity.getId();

        // Without a parent id there is no existing field to match, so the bean is treated as a new
        // sub-entity.
        Field subEntityField = parentEntityId == null ? null : EntityFields.getFieldByName(parentModule, subEntityFieldName);

        // When the parent already has a field with this name, the bean is turned into that
        // existing field: its id and name are copied, a reference to the sub-entity module is
        // stored and delete is cleared.
        if (subEntityField != null) {
            subEntityBean.setId(subEntityField.getId());
            subEntityBean.put("name", subEntityField.getName());
            subEntityBean.put("sub_entity", EntityBeanUtil.getTempObject("module", subEntityId));
            if (getTupleDefaultLimit(subEntityBean) == null) {
                subEntityBean.put("tuple_properties", JSONObject.NULL);
            } else {
                subEntityBean.put("tuple_properties", subEntityBean.has("tuple_properties") ? subEntityBean.get("tuple_properties") : new JSONObject().put("limit", getTupleDefaultLimit(subEntityBean)));
            }
            subEntityBean.put("delete", JSONObject.NULL);
        } else {
            // For a new sub-entity, values already in the bean are kept and only missing name,
            // singular name, module reference and limit are filled in.
            subEntityBean.put("name", subEntityBean.has("name") ? subEntityBean.get("name") : subEntityFieldName);
            subEntityBean.put("singular_name", subEntityBean.has("singular_name") ? subEntityBean.get("singular_name") : fieldSingularName);
            subEntityBean.put("sub_entity", subEntityBean.has("sub_entity") ? subEntityBean.get("sub_entity") : EntityBeanUtil.getTempObject("module", subEntityId));
            subEntityBean.put("tuple_properties", subEntityBean.has("tuple_properties") ? subEntityBean.get("tuple_properties") : new JSONObject().put("limit", getTupleDefaultLimit(subEntityBean)));
        }
        // The bean is appended only when no entry with the same name exists and the parent's
        // custom entity type is supported, where null support means all types.
        if (!isFeaturePresent(subEntityBean, subEntityArray) && (this.getSupportedCustomEntityType() == null || getSupportedCustomEntityType().contains(parentModule.getCustomEntityType()))) {
            subEntityArray.put(subEntityBean);
        }
        // Validation always runs, even when the bean was not appended, using the request held by
        // the current API context.
        validateAndPreProcessConfiguration(APIContext.getAPIRequest(), subEntityBean, subEntityArray);
    }

    /**
     * Compares by the "name" key alone; every entry in subEntities and the bean itself must carry
     * a name string.
     */
    public static boolean isFeaturePresent(EntityBeanObject bean, JSONArray subEntities) {
        for (int i = 0; i < subEntities.length(); i++) {
            String fieldName = subEntities.getJSONObject(i).getString("name");
            if (fieldName.equals(bean.getString("name"))) {
                return true;
            }
        }
        return false;

    }

    public String getMappingTableName(Long entityId) throws MetaDataException {
        // All sub-entities share the mapping table for the sub-entity map prefix unless a constant
        // overrides this.
        return DynamicMetaDataUtil.getMappingTableName(DynamicMetaDataUtil.TABLE_PREFIX.SUB_ENTITY_MAP);
    }

    public void postDB(EntityEvent event) throws Exception {
    }

    /**
     * Custom modules always map to CUSTOM_SUB_ENTITY; otherwise the upper-cased module name
     * selects the constant, so a module named "comment" gives COMMENT and an unmatched name falls
     * back to CUSTOM_SUB_ENTITY.
     */
    public static SDSubEntityEnum fromString(SDModule module) {
        try {
            if (module.isCustomModule()) {
                return CUSTOM_SUB_ENTITY;
            }
            return valueOf(module.getName().toUpperCase());
        } catch (IllegalArgumentException e) {
            return CUSTOM_SUB_ENTITY;
        }
    }

    public List<CustomModuleConstants.CustomEntityType> getSupportedCustomEntityType() {
        return null; // Enabled for All CustomEntityTypes!!
    }

    public String getFieldName() {
        return fieldName;
    }

}
