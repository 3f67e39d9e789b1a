/*
 * Defines the features a custom module can switch on, and gives each feature hooks for
 * configuration validation, pre- and post-database processing, trash handling and field-usage
 * checks. When the enum is first loaded, the static block reads each constant's display name,
 * description, id, dynamic flag, default configuration and config-field map from the
 * FeatureDefinition table. Constants override the hooks they need, most often registering
 * operation definitions on ADD and removing them or dropping tables on DELETE. enable() first
 * follows the DEPENDENCIES and SUB_ENTITY_DEPENDENCIES maps, so turning on WORKFLOW also appends
 * its dependent feature beans to the same features array. getFeatureWithFieldUsage asks every
 * feature on a module whether a field is referenced before that field may be changed.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.ApiFieldPropertyConstants;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.genai.summary.AISummaryUtil;
import com.calvodex.servicedesk.lucene.util.LuceneIndexUtil;
import com.calvodex.servicedesk.v3api.entity.SDFeature;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.APICodes;
import com.calvodex.servicedesk.v3api.utils.DynamicMetaDataUtil;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.zrmeinteg.sdputils.ZRUDFHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.collections4.BidiMap;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each constant passes isInternal and the custom entity types it supports. A null list, as UDF and
 * TRANSLATION pass, skips the entity-type checks in validateAndPreProcessConfiguration and enable.
 */
public enum SDFeatureEnum
{

    /**
     * Enum Constant UDF
     */
    UDF(true, null),
    /**
     * Enum Constant TRANSLATION
     */
    TRANSLATION(true, null),
    /**
     * Enum Constant <code>WORKFLOW</code>
     */
    WORKFLOW(false, Arrays.asList((CustomModuleConstants.CustomEntityType[]) ((Object[]) new CustomModuleConstants.CustomEntityType[] { CustomModuleConstants.CustomEntityType.WEB_TAB })))
    {
        // Runs the base no-op first, then turns automation on when the feature is added and off
        // when it is deleted. Any other operation does nothing beyond the base call.
        public void preProcess(EntityEvent event) throws Exception {
            super.preProcess(event);
            if (EntityOperation.ADD.equals(event.request.operation)) {
                WorkFlowRuleUtil.enableAutomation(event);
            }
            else if (EntityOperation.DELETE.equals(event.request.operation)) {
                WorkFlowRuleUtil.disableAutomation(event);
            }
        }
        
        // Builds a comma-separated list of localized hook names and places it into the automation
        // tooltip template. WEB_TAB modules get two extra entries, timer action and workflow, so
        // their list has four items instead of two. It reads the entity id from APIContext, so an
        // API request must be active when this is called.
        @Override
        public String getDescription() {
            final StringBuilder toolTipString = new StringBuilder();
            toolTipString.append(SDPAPIUtil.getI18NString("custom.pre_hook")).append(", ");
            toolTipString.append(SDPAPIUtil.getI18NString("custom.post_hook"));
            if (CustomModuleConstants.CustomEntityType.WEB_TAB.equals(SDModuleUtil.getModuleDetails(APIContext.getAPIRequest().entityId).getCustomEntityType())) {
                toolTipString.append(", ").append(SDPAPIUtil.getI18NString("timer.action"));
                toolTipString.append(", ").append(SDPAPIUtil.getI18NString("common.workflow.label"));
            }
            return SDPAPIUtil.getI18NString("cm.automation.tooltip", new Object[] { toolTipString.toString() });
        }
        
        // Workflow tables are dropped only after the feature row has been deleted, because this
        // runs in postDB and not in preProcess.
        @Override
        public void postDB(final EntityEvent event) throws Exception {
            super.postDB(event);
            if (EntityOperation.DELETE.equals(event.request.operation)) {
                WorkFlowRuleUtil.dropWorkflowTables(event);
            }
        }
        
        // Usage is decided entirely by the workflow rules that reference the field in the named
        // module.
        @Override
        protected boolean isFieldInUsage(final String fieldName, final String moduleName) throws Exception {
            return WorkFlowRuleUtil.checkFieldUsage(fieldName, moduleName);
        }
    }, 
    /**
     * Enum Constant <code>IMPORT</code>
     */
    IMPORT(false, Arrays.asList((CustomModuleConstants.CustomEntityType[]) ((Object[]) new CustomModuleConstants.CustomEntityType[] { CustomModuleConstants.CustomEntityType.WEB_TAB })))
    {
        // Fills in a missing or empty import_types list with all five import modes before the base
        // validation runs, so the base step validates the completed configuration and not the
        // empty one.
        public void validateAndPreProcessConfiguration( Map<String, FieldDiff> diff,  APIRequest apiRequest,  EntityBeanObject currentBean) throws Exception
        {
                if(!currentBean.isNull("configuration")){

                    JSONObject job = new JSONObject(currentBean.optString("configuration"));

                    // isNull is true both for an absent key and for an explicit JSON null. Because
                    // the condition short-circuits, getJSONArray is only reached when the key
                    // holds a value.
                    if(job.isNull("import_types") || job.getJSONArray("import_types").isEmpty()) {
                        org.json.JSONArray jArray =  new org.json.JSONArray();
                        jArray.put("add");
                        jArray.put("update");
                        jArray.put("addAndUpdate");
                        jArray.put("deleteAndAdd");
                        jArray.put("ignoreDuplicate");
                        job.put("import_types", jArray);

                        // The modified object is written back, because job is a new object parsed
                        // from the bean's string form.
                        currentBean.put("configuration", job);
                    }

                }
                super.validateAndPreProcessConfiguration(diff, apiRequest, currentBean);
        }

        // Registers an "import" operation for the parent module when the feature is added and
        // removes it on delete. The base postDB is not called here.
        public void postDB(final EntityEvent event) throws Exception {
            final APIRequest request = event.request;
            if (request.operation.equals(EntityOperation.ADD)) {
                SDModuleUtil.insertOperationDefinition(request.navigationInfo.getParentId(), "import", "import", "post", null, null, null, true, false, false, true);
            }
            else if (request.operation.equals(EntityOperation.DELETE)) {
                final Long customModuleId = request.navigationInfo.getParentId();
                SDModuleUtil.deleteOperationDefinition(customModuleId, new String[]{"import"});
            }
        }
    }, 
    /**
     * Enum Constant <code>CUSTOM_VIEWS</code>
     */
    CUSTOM_VIEWS(false, Arrays.asList((CustomModuleConstants.CustomEntityType[]) ((Object[]) new CustomModuleConstants.CustomEntityType[] { CustomModuleConstants.CustomEntityType.WEB_TAB }))), 
    /**
     * Enum Constant LUCENE
     */
    LUCENE(false, Arrays.asList((CustomModuleConstants.CustomEntityType[]) ((Object[]) new CustomModuleConstants.CustomEntityType[] { CustomModuleConstants.CustomEntityType.WEB_TAB })))
    {
        // Moving a record to trash removes its entry from the search index, using the module's
        // identifier table and column. Restoring it looks up the search module id from the
        // identifier table name and re-indexes that single record.
        public void handleTrash( SDModule module,  Long id,  boolean moveToTrash) throws Exception
        {
            final Field field = EntityFields.getIdentifierField(module);
            if (moveToTrash) {
                final LuceneIndexUtil indexUtil = LuceneIndexUtil.getInstance();
                indexUtil.deleteIndexRow(new Long[] { id }, field.getTableName(), field.getColumnName());
            }
            else {
                final LuceneIndexUtil indexUtil = LuceneIndexUtil.getInstance();
                final Long searchModuleId = indexUtil.getModuleId(field.getTableName().toLowerCase(), field.getTableName());
                indexUtil.handleIndexRecord(searchModuleId, id, 1L);
            }
        }
    }, 
    /**
     * Enum Constant NONLOGIN
     */
    NONLOGIN(false, Arrays.asList((CustomModuleConstants.CustomEntityType[]) ((Object[]) new CustomModuleConstants.CustomEntityType[] { CustomModuleConstants.CustomEntityType.WEB_TAB })))
    {
        // Base validation runs first and may substitute default configuration. The primary field
        // is then marked as a non-login field before the configuration is required to be
        // non-empty. A missing or empty configuration string is rejected as INVALID_FIELD_VALUE
        // before the feature-specific validation runs.
        public void validateAndPreProcessConfiguration( final Map<String, FieldDiff> diff,  final APIRequest apiRequest,  final EntityBeanObject currentBean) throws Exception {
            super.validateAndPreProcessConfiguration(diff, apiRequest, currentBean);
            NonLoginAPIUtil.updatePrimaryFieldAsNonLoginField(apiRequest, currentBean);
            final String configJSONStr = currentBean.optString("configuration");
            if (configJSONStr == null || "".equals(configJSONStr)) {
                throw new SDPAPIException(APICodes.CodeEnum.INVALID_FIELD_VALUE.getCode());
            }
            NonLoginAPIUtil.validateNonLoginFeatureConfiguration(apiRequest, currentBean);
        }
        
        @Override
        protected boolean isFieldInUsage( final String fieldName,  final String moduleName) {
            final SDModule module = SDModuleUtil.getModuleDetails(moduleName);
            if (module != null && module.isFeatureEnabled("nonlogin")) {
                final SDFeature nonLoginFeature = module.getFeatureMap().get("nonlogin");
                final JSONObject featureConfig = nonLoginFeature.getConfigurations();
                if (featureConfig.has("non_login_filters")) {
                    final JSONArray nonLoginFilters = featureConfig.getJSONArray("non_login_filters");
                    for (int i = 0; i < nonLoginFilters.length(); ++i) {
                        final JSONObject filter = nonLoginFilters.getJSONObject(i);
                        if (filter.has("field") && filter.getString("field").equalsIgnoreCase(fieldName)) {
                            return true;
                        }
                    }
                }
                if (featureConfig.has("non_login_fields")) {
                    final JSONArray nonLoginFields = featureConfig.getJSONArray("non_login_fields");
                    // The field id is resolved once, before the loop, and then compared with each
                    // long value in non_login_fields.
                    final Long fieldId = CustomModuleUtil.getFieldId(module.getId(), fieldName);
                    for (int i = 0; i < nonLoginFields.length(); ++i) {
                        if (fieldId.equals(nonLoginFields.getLong(i))) {
                            return true;
                        }
                    }
                }
                // optString defaults to "none", so an absent verification_check counts as no
                // verification. "email_verification" selects the verification_email key; any other
                // value selects verification_sms. For example, with verification_check "sms_otp"
                // and verification_sms 42, the field is in use only if its id is 42.
                if (!"none".equals(featureConfig.optString("verification_check", "none"))) {
                    final boolean isEmailVerification = "email_verification".equals(featureConfig.getString("verification_check"));
                    final String verificationTypeField = isEmailVerification ? "verification_email" : "verification_sms";
                    final Long verificationFieldID = featureConfig.getLong(verificationTypeField);
                    if (verificationFieldID.equals(CustomModuleUtil.getFieldId(module.getId(), fieldName))) {
                        return true;
                    }
                }
            }
            return false;
        }
        
        // On delete, removes every DYNAMIC_URLS row tied to the parent module, then calls the base
        // postDB.
        public void postDB( final EntityEvent event) throws Exception {
            final APIRequest request = event.request;
            if (EntityOperation.DELETE.equals(request.operation)) {
                final Criteria moduleIdcriteria = new Criteria(new Column("DYNAMIC_URLS", "MODULE_ID"), (Object)request.navigationInfo.getParentId(), 0);
                DataAccessUtil.getInstance().delete(moduleIdcriteria);
            }
            super.postDB(event);
        }
    }, 
    /**
     * Enum Constant TRASH
     */
    TRASH(false, Arrays.asList((CustomModuleConstants.CustomEntityType[]) ((Object[]) new CustomModuleConstants.CustomEntityType[] { CustomModuleConstants.CustomEntityType.WEB_TAB })))
    {
        // Adding the feature registers two operations, trash (delete method) and restore (put
        // method). Deleting the feature removes both operations, then clears deleted_time on the
        // module's records and on the records of its standalone sub-entities.
        public void postDB(final EntityEvent event) throws Exception {
            final APIRequest request = event.request;
            if (request.operation.equals(EntityOperation.ADD)) {
                SDModuleUtil.insertOperationDefinition(request.navigationInfo.getParentId(), "trash", null, "delete", null, null, null, false, true, false, true);
                SDModuleUtil.insertOperationDefinition(request.navigationInfo.getParentId(), "restore", null, "put", null, null, null, false, true, false, true);
            }
            else if (request.operation.equals(EntityOperation.DELETE)) {
                final Long customModuleId = request.navigationInfo.getParentId();
                SDModuleUtil.deleteOperationDefinition(customModuleId, new String[] { "restore", "trash" });
                final SDModule sdmodule = SDModuleUtil.getModuleDetails(customModuleId);
                if (sdmodule != null) {
                    final Field deletedTimeField = sdmodule.getFieldByName("deleted_time");
                    // Clears deleted_time on the module's own table for the rows matched by the
                    // criteria on that same column. The updateQuery variable is reused below for
                    // each sub-entity.
                    UpdateQuery updateQuery = new UpdateQueryImpl(deletedTimeField.getTableName());
                    updateQuery.setUpdateColumn(deletedTimeField.getColumnName(), (Object)null);
                    updateQuery.setCriteria(new Criteria(new Column(deletedTimeField.getTableName(), deletedTimeField.getColumnName()), (Object)null, 1));
                    DataAccessUtil.getInstance().update(updateQuery);
                    final List<Field> standaloneCrudFields = EntityFields.getStandaloneCrudFields(sdmodule);
                    for (final Field subEntityField : standaloneCrudFields) {
                        final String subEntityFieldTable = subEntityField.getTableName();
                        // Sub-entity fields whose table has no definition are skipped, so no
                        // update is built against a table that does not exist.
                        if (MetaDataUtil.getTableDefinitionByName(subEntityFieldTable) == null) {
                            continue;
                        }
                        final Field deletedField = EntityFields.getFieldByName(subEntityField.getRefEntity(), "deleted_time");
                        final Field idField = EntityFields.getIdentifierField(subEntityField.getRefEntity());
                        // Sub-entities whose referenced entity has no deleted_time field are left
                        // untouched.
                        if (deletedField != null) {
                            updateQuery = new UpdateQueryImpl(deletedField.getTableName());
                            updateQuery.setUpdateColumn(deletedField.getColumnName(), (Object)null);
                            // The referenced entity's identifier column is joined to the
                            // sub-entity's mapping column. No criteria are set on this query, so
                            // the join alone limits which rows are updated.
                            final Join join1 = new Join(idField.getTableName(), subEntityField.getTableName(), new String[] { idField.getColumnName() }, new String[] { subEntityField.getColumnName() }, 1);
                            updateQuery.addJoin(join1);
                            DataAccessUtil.getInstance().update(updateQuery);
                        }
                    }
                }
            }
        }
    }, 
    /**
     * Enum Constant AUTO_DELETE
     */
    AUTO_DELETE(false, Arrays.asList((CustomModuleConstants.CustomEntityType[]) ((Object[]) new CustomModuleConstants.CustomEntityType[] { CustomModuleConstants.CustomEntityType.WEB_TAB }))), 
    /**
     * Enum Constant PRE_HOOK
     */
    PRE_HOOK(true, Arrays.asList((CustomModuleConstants.CustomEntityType[]) ((Object[]) new CustomModuleConstants.CustomEntityType[] { CustomModuleConstants.CustomEntityType.WEB_TAB }))), 
    /**
     * Enum Constant POST_HOOK
     */
    POST_HOOK(true, Arrays.asList((CustomModuleConstants.CustomEntityType[]) ((Object[]) new CustomModuleConstants.CustomEntityType[] { CustomModuleConstants.CustomEntityType.WEB_TAB }))), 
    /**
     * Enum Constant REPORT
     */
    REPORT(false, Arrays.asList((CustomModuleConstants.CustomEntityType[]) ((Object[]) new CustomModuleConstants.CustomEntityType[] { CustomModuleConstants.CustomEntityType.WEB_TAB })))
    {
        // Only moving a record to trash is recorded, keyed by the module's plural display name and
        // the record id. Restoring the record does nothing here.
        public void handleTrash( final SDModule module,  final Long id,  final boolean moveToTrash) throws Exception {
            if (moveToTrash) {
                final ZRUDFHandler zRUDFHandler = ZRUDFHandler.getInstance();
                zRUDFHandler.addDeleteRecord(module.getDisplayPluralName(), id);
            }
        }
    }, 
    /**
     * Enum Constant CUSTOM_FUNCTION
     */
    CUSTOM_FUNCTION(false, Arrays.asList((CustomModuleConstants.CustomEntityType[]) ((Object[]) new CustomModuleConstants.CustomEntityType[] { CustomModuleConstants.CustomEntityType.WEB_TAB })))
    {
        // On delete, removes the operation definitions reached through OperationAttributes whose
        // custom function belongs to the parent module. Both joins must match for a row to be
        // deleted.
        public void postDB(final EntityEvent event) throws Exception {
            final APIRequest request = event.request;
            if (request.operation.equals(EntityOperation.DELETE)) {
                final DeleteQuery deleteQuery = (DeleteQuery)new DeleteQueryImpl("OperationDefinition");
                deleteQuery.addJoin(new Join("OperationDefinition", "OperationAttributes", new String[] { "OPERATION_ID" }, new String[] { "OPERATION_ID" }, 1));
                deleteQuery.addJoin(new Join("OperationAttributes", "CustomFunctionDetails", new String[] { "CUSTOM_FUNCTION_ID" }, new String[] { "FUNCTIONID" }, 1));
                deleteQuery.setCriteria(new Criteria(new Column("CustomFunctionDetails", "MODULE_ID"), (Object)request.navigationInfo.getParentId(), 0));
                com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().delete(deleteQuery);
            }
        }
    }, 
    /**
     * Enum Constant SUMMARIZATION
     */
    SUMMARIZATION(false, Arrays.asList((CustomModuleConstants.CustomEntityType[]) ((Object[]) new CustomModuleConstants.CustomEntityType[] { CustomModuleConstants.CustomEntityType.WEB_TAB })))
    {
        // Base validation runs first. The configuration string is then rejected if it is null,
        // empty or exactly "{}". AISummaryUtil may return a different object than the one it was
        // given, and that returned object is what gets stored back on the bean.
        public void validateAndPreProcessConfiguration( final Map<String, FieldDiff> diff,  final APIRequest apiRequest,  final EntityBeanObject currentBean) throws Exception {
            super.validateAndPreProcessConfiguration(diff, apiRequest, currentBean);
            final String configJSONStr = currentBean.optString("configuration");
            if (configJSONStr == null || "".equals(configJSONStr) || "{}".equals(configJSONStr)) {
                throw new SDPAPIException(APICodes.CodeEnum.INVALID_FIELD_VALUE.getCode(), "Feature : Summary - configuration is empty");
            }
            JSONObject configJSON = new JSONObject(configJSONStr);
            configJSON = AISummaryUtil.validateSummaryFeatureObject(configJSON, apiRequest);
            currentBean.put("configuration", configJSON);
        }
        
        // Registers a "summarization" operation for the parent module on add and removes it on
        // delete, in the same way the IMPORT feature handles "import".
        public void postDB(final EntityEvent event) throws Exception {
            final APIRequest request = event.request;
            if (request.operation.equals(EntityOperation.ADD)) {
                SDModuleUtil.insertOperationDefinition(request.navigationInfo.getParentId(), "summarization", "summarization", "post", null, null, null, true, false, false, true);
            }
            else if (request.operation.equals(EntityOperation.DELETE)) {
                SDModuleUtil.deleteOperationDefinition(request.navigationInfo.getParentId(), new String[] { "summarization" });
            }
        }
        
        @Override
        public boolean isAiFeature() {
            return true;
        }
        
        // Loads the bridge implementation by class name and creates a new instance on every call,
        // then asks it whether summarization is active in the parent. The base validation consults
        // this only for dynamic features when the diff is null or non-empty.
        @Override
        public boolean isDynamicFeatureEnabled() throws Exception {
            final AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
            return sdpBridge.isFeatureActiveInParent("summarization");
        }
    }, 
    /**
     * Enum Constant TAG
     */
    TAG(false, Arrays.asList((CustomModuleConstants.CustomEntityType[]) ((Object[]) new CustomModuleConstants.CustomEntityType[] { CustomModuleConstants.CustomEntityType.WEB_TAB })))
    {
        // This override does not call the base validation, so TAG configuration is not checked
        // against a field map. On add, it creates a mapping table between the module's identifier
        // table and Tags, then registers a "tags" multi-select field that points at that table's
        // TAGID column.
        @Override
        public void validateAndPreProcessConfiguration( Map<String, FieldDiff> diff,  APIRequest apiRequest,  EntityBeanObject currentBean) throws Exception {
            if (EntityOperation.ADD.equals(apiRequest.operation)) {
                final Long customModuleId = apiRequest.navigationInfo.getParentId();
                final SDModule sdmodule = SDModuleUtil.getModuleDetails(customModuleId);
                final String tableName = DynamicMetaDataUtil.getMappingTableName(DynamicMetaDataUtil.TABLE_PREFIX.SUB_ENTITY_MAP);
                DynamicMetaDataUtil.createMappingTable(tableName, sdmodule.getIdentifierField().getTableName(), "Tags", sdmodule.getIdentifierField().getColumnName(), "TAGID");
                final Map<ApiFieldPropertyConstants, Object> fieldProperties = new HashMap<ApiFieldPropertyConstants, Object>();
                fieldProperties.put(ApiFieldPropertyConstants.DISPLAY_TYPE, "MultiSelect");
                fieldProperties.put(ApiFieldPropertyConstants.ADD_REFERENCE_ENTITY, "before");
                // The tuple properties cap the multi-select at a limit of 10.
                fieldProperties.put(ApiFieldPropertyConstants.TUPLE_PROPERTIES, "{\"limit\":\"10\"}");
                fieldProperties.put(ApiFieldPropertyConstants.ENTITY, SDModuleUtil.getEntityID("tag"));
                fieldProperties.put(ApiFieldPropertyConstants.NAME, "tags");
                fieldProperties.put(ApiFieldPropertyConstants.DISPLAY_NAME, "sdp.header.tags");
                fieldProperties.put(ApiFieldPropertyConstants.FORM_FIELD, false);
                fieldProperties.put(ApiFieldPropertyConstants.IS_REMOVABLE, false);
                fieldProperties.put(ApiFieldPropertyConstants.COLLECTION, true);
                fieldProperties.put(ApiFieldPropertyConstants.LISTVIEW_DEFAULT, false);
                // The field and its mapping rows are gathered in one DataObject and saved with a
                // single add call.
                final DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
                SDModuleUtil.addFieldAndMapping(dobj, customModuleId, sdmodule.getCategoryId(), fieldProperties, tableName, "TAGID", null);
                DataAccessUtil.getInstance().add(dobj);
            }
        }
        
        // On delete, finds the mapping table through the "tags" field and removes the
        // ColumnAliases rows for that table. It then drops the table, so no field metadata is left
        // pointing at a table that no longer exists.
        @Override
        public void postDB(final EntityEvent event) throws Exception {
            if (EntityOperation.DELETE.equals(event.request.operation)) {
                final Long customModuleId = event.request.navigationInfo.getParentId();
                final SDModule sdmodule = SDModuleUtil.getModuleDetails(customModuleId);
                final String mappingTableName = sdmodule.getFieldByName("tags").getTableName();
                DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), (Object)mappingTableName, 0));
                DynamicMetaDataUtil.dropTable(mappingTableName);
            }
        }
    }, 
    /**
     * Enum Constant SIMPLE_TIMERS
     */
    SIMPLE_TIMERS(true, Arrays.asList((CustomModuleConstants.CustomEntityType[]) ((Object[]) new CustomModuleConstants.CustomEntityType[] { CustomModuleConstants.CustomEntityType.WEB_TAB }))), 
    /**
     * Enum Constant <code>PRE_RULE</code>
     */
    PRE_RULE(true, Arrays.asList((CustomModuleConstants.CustomEntityType[]) ((Object[]) new CustomModuleConstants.CustomEntityType[] { CustomModuleConstants.CustomEntityType.WEB_TAB }))), 
    /**
     * Enum Constant <code>POST_RULE</code>
     */
    POST_RULE(true, Arrays.asList((CustomModuleConstants.CustomEntityType[]) ((Object[]) new CustomModuleConstants.CustomEntityType[] { CustomModuleConstants.CustomEntityType.WEB_TAB }))), 
    /**
     * Enum Constant TIMER_ACTION
     */
    TIMER_ACTION(true, Arrays.asList((CustomModuleConstants.CustomEntityType[]) ((Object[]) new CustomModuleConstants.CustomEntityType[] { CustomModuleConstants.CustomEntityType.WEB_TAB }))), 
    /**
     * Enum Constant <code>TIMER_ACTION_PRE_RULE</code>
     */
    TIMER_ACTION_PRE_RULE(true, Arrays.asList((CustomModuleConstants.CustomEntityType[]) ((Object[]) new CustomModuleConstants.CustomEntityType[] { CustomModuleConstants.CustomEntityType.WEB_TAB }))), 
    /**
     * Enum Constant <code>TIMER_ACTION_POST_RULE</code>
     */
    TIMER_ACTION_POST_RULE(true, Arrays.asList((CustomModuleConstants.CustomEntityType[]) ((Object[]) new CustomModuleConstants.CustomEntityType[] { CustomModuleConstants.CustomEntityType.WEB_TAB }))), 
    /**
     * Enum Constant FLOW_BUILDER
     */
    FLOW_BUILDER(true, Arrays.asList((CustomModuleConstants.CustomEntityType[]) ((Object[]) new CustomModuleConstants.CustomEntityType[] { CustomModuleConstants.CustomEntityType.WEB_TAB }))), 
    /**
     * Enum Constant MAILFETCHING
     */
    MAILFETCHING(true, Arrays.asList((CustomModuleConstants.CustomEntityType[]) ((Object[]) new CustomModuleConstants.CustomEntityType[] { CustomModuleConstants.CustomEntityType.WEB_TAB }))), 
    /**
     * Enum Constant SENTIMENTANALYSIS
     */
    SENTIMENTANALYSIS(false, Arrays.asList((CustomModuleConstants.CustomEntityType[]) ((Object[]) new CustomModuleConstants.CustomEntityType[] { CustomModuleConstants.CustomEntityType.WEB_TAB })))
    {
        // Does nothing outside a service-desk build. On add, the first time the feature is enabled
        // for a module, it adds a SENTIMENTID column, a foreign key, a "sentiment" field and a
        // prediction mapping. Later re-enables only set the existing mapping back to enabled.
        // Delete only disables the mapping; the column and field stay in place.
        public void postDB( final EntityEvent event) throws Exception {
            if (ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
                final APIRequest request = event.request;
                final long customModuleId = (long)request.navigationInfo.getParentId();
                final SDModule sdmodule = SDModuleUtil.getModuleDetails(Long.valueOf(customModuleId));
                final AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                // The prediction id is fetched before branching because both the add and the
                // delete paths filter on it.
                final Long sentimentpredictionID = sdpBridge.getPredictionidforName("sentimentanalysis");
                if (request.operation.equals(EntityOperation.ADD)) {
                    // If the module or its table definition is missing, the add path changes
                    // nothing.
                    if(sdmodule!=null){
                        boolean newField = true;
                        final String tableName = sdmodule.getIdentifierField().getTableName();
                        final TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(tableName);
                        if (tableDef != null) {
                        	final List<ColumnDefinition> columnList = tableDef.getColumnList();
                            if (columnList != null) {
                                // A case-insensitive match on the column name decides between the
                                // create path and the re-enable path, and the scan stops at the
                                // first hit.
                                for (final ColumnDefinition column : columnList) {
                                    if (column.getColumnName().equalsIgnoreCase("SENTIMENTID")) {
                                    	newField = false;
                                    	break;
                                    }
                                }
                                if (newField) {
                                    DynamicMetaDataUtil.addDynamicColumn(tableName, "SENTIMENTID", "BIGINT", 19, null, true);
                                    DynamicMetaDataUtil.addForeignKey(tableName, "ZiaSentiment", "SENTIMENTID", "ID", 1);
                                    // The alias row is filed under the custom_module category, and
                                    // its reference entity is the sentiment entity, displayed
                                    // through display_name.
                                    final long categoryId = CustomModuleUtil.getCategoryId("custom_module");
                                    final DataObject dobj = (DataObject)new WritableDataObject();
                                    final Row fieldRow = new Row("ColumnAliases");
                                    fieldRow.set("API_NAME", "sentiment");
                                    fieldRow.set("ALIASNAME", "zia.sentiment.label");
                                    fieldRow.set("TABLENAME", tableName);
                                    fieldRow.set("COLUMNNAME", "SENTIMENTID");
                                    fieldRow.set("IS_UDF", false);
                                    fieldRow.set("CATEGORY_ID", categoryId);
                                    fieldRow.set("SEARCHABLE", false);
                                    fieldRow.set("SORTABLE", false);
                                    fieldRow.set("REFERENCE_ENTITY_ID", SDModuleUtil.getEntityID("sentiment"));
                                    fieldRow.set("MISC_PROPERTIES", new JSONObject().put("reference_field", (Object)"display_name").toString());
                                    dobj.addRow(fieldRow);
                                    final Row mappingRow = new Row("EntityFieldMapping");
                                    mappingRow.set("ENTITY_ID", Long.valueOf(customModuleId));
                                    // The mapping row takes the alias row's COLUMNALIASESID value,
                                    // so both rows are linked when the DataObject is added.
                                    mappingRow.set("FIELD_ID", fieldRow.get("COLUMNALIASESID"));
                                    dobj.addRow(mappingRow);
                                    // The prediction mapping row is added only when the bridge
                                    // returned a prediction id for "sentimentanalysis".
                                    if(sentimentpredictionID!=null){
                                        final Row predictionRow = new Row("Zia_Module_Prediction_Mapping");
                                        predictionRow.set("MODULEID", Long.valueOf(customModuleId));
                                        predictionRow.set("PREDICTIONID", sentimentpredictionID);
                                        predictionRow.set("HELPDESKID", sdmodule.getHelpdeskId());
                                        predictionRow.set("ENABLED", true);
                                        dobj.addRow(predictionRow);
                                    }
                                    ResourcesUtil.getInstance().add(dobj);
                                }	else{
                                    // The column already exists, which means the feature was set
                                    // up before, so the existing prediction mapping for this
                                    // module is simply switched back on.
                                    final UpdateQuery ziaprediction = (UpdateQuery)new UpdateQueryImpl("Zia_Module_Prediction_Mapping");
                                    ziaprediction.setUpdateColumn("ENABLED", (Object)true);
                                    final Criteria actionCriteria = new Criteria(new Column("Zia_Module_Prediction_Mapping", "PREDICTIONID"), (Object)sentimentpredictionID, 0);
                                    final Criteria moduleCriteria = new Criteria(new Column("Zia_Module_Prediction_Mapping", "MODULEID"), (Object)Long.valueOf(customModuleId), 0);
                                    ziaprediction.setCriteria(actionCriteria.and(moduleCriteria));
                                    ResourcesUtil.getInstance().update(ziaprediction);
                                }
                            }
                        }
                    }
                }
                else if (request.operation.equals(EntityOperation.DELETE)) {
                    // Only the ENABLED flag is cleared on delete, so enabling the feature again
                    // later goes through the re-enable branch.
                    final UpdateQuery ziaprediction = (UpdateQuery)new UpdateQueryImpl("Zia_Module_Prediction_Mapping");
                    ziaprediction.setUpdateColumn("ENABLED", (Object)false);
                    final Criteria actionCriteria2 = new Criteria(new Column("Zia_Module_Prediction_Mapping", "PREDICTIONID"), (Object)sentimentpredictionID, 0);
                    final Criteria moduleCriteria2 = new Criteria(new Column("Zia_Module_Prediction_Mapping", "MODULEID"), (Object)Long.valueOf(customModuleId), 0);
                    ziaprediction.setCriteria(actionCriteria2.and(moduleCriteria2));
                    ResourcesUtil.getInstance().update(ziaprediction);
                }
            }
        }
        
        @Override
        public boolean isAiFeature() {
            return true;
        }
        
        // Uses the same reflective bridge as SUMMARIZATION, but checks the "sentimentanalysis"
        // feature in the parent.
        @Override
        public boolean isDynamicFeatureEnabled() throws Exception {
            final AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
            return sdpBridge.isFeatureActiveInParent("sentimentanalysis");
        }
    }
    ;
    
    /**
     * Holds the parsed CONFIGURATIONS column from FeatureDefinition, or null when that column is
     * null. It is the source of values when an empty configuration is filled with defaults.
     */
    private JSONObject defaultConfigJSON;
    /**
     * Maps a feature to the features enabled along with it. Only WORKFLOW has an entry, set in the
     * static block.
     */
    private static final Map<SDFeatureEnum, SDFeatureEnum[]> DEPENDENCIES;
    /**
     * Maps a feature to the sub-entities enabled along with it. Only SIMPLE_TIMERS has an entry,
     * which maps to SCHEDULED_TIMER.
     */
    private static final Map<SDFeatureEnum, SDSubEntityEnum[]> SUB_ENTITY_DEPENDENCIES;
    private static final Logger LOGGER;
    private final List<CustomModuleConstants.CustomEntityType> supportedModules;
    /**
     * Maps configuration field names to their ConfigField definitions. It is loaded per feature in
     * the static block and can be replaced later through the setter.
     */
    private Map<String, ConfigField> featureFieldMap;
    private String displayName;
    private String description;
    /**
     * This is the string form of the Long FEATURE_ID, and isFeaturePresent compares it with the
     * ids in incoming feature arrays.
     */
    private String featureId;
    private final boolean isInternal;
    /**
     * Read from IS_DYNAMIC_FEATURE. When it is true, validation with a non-empty or null diff also
     * requires isDynamicFeatureEnabled() to return true.
     */
    private boolean isDynamicFeature;
    
    /**
     * Runs as each constant is created, before the static block executes. Only these fields are
     * set here; the metadata fields stay unset until the static block fills them.
     */
    private SDFeatureEnum(final boolean isInternal, final List<CustomModuleConstants.CustomEntityType> supportedModules) {
        this.defaultConfigJSON = null;
        this.isInternal = isInternal;
        this.supportedModules = supportedModules;
    }
    
    /**
     * Rejects entity types outside a non-null supportedModules list. It then validates only when
     * the diff is non-null and empty, the feature is not dynamic, or the dynamic feature is
     * enabled, and throws UNSUPPORTED_FEATURE otherwise. Internal features and features without
     * config fields return here unchanged. An empty configuration is replaced with defaults;
     * otherwise each known, non-internal key is validated.
     */
    public void validateAndPreProcessConfiguration( final Map<String, FieldDiff> diff,  final APIRequest apiRequest,  final EntityBeanObject currentBean) throws Exception {
        final EntityBeanObject moduleBean = apiRequest.navigationInfo.getParentBean();
        if (this.supportedModules != null && !this.supportedModules.contains(CustomModuleConstants.CustomEntityType.valueOf(moduleBean.getString("entity_type").toUpperCase()))) {
            throw new SDPAPIException(APICodes.CodeEnum.UNSUPPORTED_FEATURE.getCode());
        }
        // Example: for a dynamic feature whose isDynamicFeatureEnabled() returns false, an empty
        // diff map still passes, but a null diff or a diff with entries falls through to the
        // UNSUPPORTED_FEATURE throw at the end.
        if ((diff != null && diff.isEmpty()) || !this.isDynamicFeature() || this.isDynamicFeatureEnabled()) {
            final String configJSONStr = currentBean.optString("configuration");
            // An empty configuration string is treated the same as a missing one, and leads to the
            // default-filling branch below.
            final JSONObject configJSON = (configJSONStr != null && !configJSONStr.isEmpty()) ? new JSONObject(configJSONStr) : null;
            final Map<String, ConfigField> configFieldMap = this.featureFieldMap;
            if (this.isInternal || configFieldMap == null || configFieldMap.isEmpty()) {
                return;
            }
            if (!this.supportedModules.contains(CustomModuleConstants.CustomEntityType.valueOf(moduleBean.getString("entity_type").toUpperCase()))) {
                throw new SDPAPIException(APICodes.CodeEnum.UNSUPPORTED_FEATURE.getCode());
            }
            if (configJSON == null || configJSON.isEmpty()) {
                final JSONObject defaultConfig = new JSONObject();
                // Only non-internal fields that also appear in defaultConfigJSON are copied. For
                // example, fields {a, b(internal)} with defaults {a:1, b:2, c:3} produce {"a":1}.
                // With no defaults at all, the result is an empty object.
                for (final String field : configFieldMap.keySet()) {
                    final ConfigField fieldConfig = configFieldMap.get(field);
                    if (fieldConfig != null && !fieldConfig.isInternal() && this.defaultConfigJSON != null && this.defaultConfigJSON.has(fieldConfig.getName())) {
                        defaultConfig.put(fieldConfig.getName(), this.defaultConfigJSON.get(fieldConfig.getName()));
                    }
                }
                currentBean.put("configuration", defaultConfig);
                return;
            }
            try {
                final Long id = moduleBean.getId();
                // Iterates over a copy of the keys so validateField can change configJSON without
                // disturbing the loop. Keys with no ConfigField, or with an internal one, are kept
                // as they are and not validated.
                for (final String field : new ArrayList<>(configJSON.keySet())) {
                    final ConfigField fieldConfig = configFieldMap.get(field);
                    if (fieldConfig != null && !fieldConfig.isInternal()) {
                        ConfigurationMetaUtil.validateField(configJSON, fieldConfig, id, configFieldMap);
                    }
                }
                // Stores the validated object, including any changes validateField made to it,
                // back on the bean.
                currentBean.put("configuration", configJSON);
            }
            catch (Exception e) {
                throw e;
            }
            return;
        }
        // Reached only for a dynamic feature that is not enabled when the diff is null or has
        // entries.
        throw new SDPAPIException(APICodes.CodeEnum.UNSUPPORTED_FEATURE.getCode());
    }
    
    /**
     * Enables the dependent features into the same features array first, then the sub-entity
     * dependencies. The sub_entities array comes from the current request's input bean, so an API
     * request must be active.
     */
    public void handleDependency( final EntityBeanObject currentBean,  final JSONArray features) throws Exception {
        updateDependencies(this, currentBean, features);
        final Long entityId = (Long)currentBean.getId();
        updateSubEntityDependencies(this, entityId, APIContext.getAPIRequest().inputData.getCurrentBeanObject().optJSONArray("sub_entities"));
    }
    
    /**
     * Default hooks do nothing; individual constants override the ones they need.
     */
    public void preProcess(final EntityEvent event) throws Exception {
    }
    
    public void handleTrash(final SDModule module, final Long id, final boolean moveToTrash) throws Exception {
    }
    
    public void postDB(final EntityEvent event) throws Exception {
    }
    
    /**
     * Defaults to false, so a feature without an override never blocks changes to a field.
     */
    protected boolean isFieldInUsage(final String fieldName, final String moduleName) throws Exception {
        return false;
    }
    
    /**
     * For each feature key on the module, the key is upper-cased and passed to valueOf, and the
     * feature is asked whether the field is in use. A check that throws is logged and counted as
     * in use. An empty result becomes Optional.empty(). Example: a field referenced only in a
     * non-login filter yields {NONLOGIN}.
     */
    public static Optional<EnumSet<SDFeatureEnum>> getFeatureWithFieldUsage(final String fieldName, final SDModule module) {
        if (module.getFeatureMap() == null) {
            return Optional.empty();
        }
        final EnumSet<SDFeatureEnum> resultFeature = EnumSet.noneOf(SDFeatureEnum.class);
        for (final String featureName : module.getFeatureMap().keySet()) {
            // valueOf sits outside the try block, so a feature key that matches no constant raises
            // IllegalArgumentException to the caller instead of being logged.
            final SDFeatureEnum sdFeatureEnum = valueOf(featureName.toUpperCase());
            try {
                if (!sdFeatureEnum.isFieldInUsage(fieldName, module.getName())) {
                    continue;
                }
                resultFeature.add(sdFeatureEnum);
            }
            catch (Exception exception) {
                SDFeatureEnum.LOGGER.log(Level.SEVERE, "Error while checking field usage", exception);
                resultFeature.add(sdFeatureEnum);
            }
        }
        if (resultFeature.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(resultFeature);
    }
    
    /**
     * Dependencies are handled first, outside the try block, so their exceptions propagate
     * unchanged. If this feature is not yet in the array, an entity_feature bean is built from the
     * feature id found under the lower-cased name and appended when the module type is supported.
     * Any failure in this step is logged and rethrown as SDPAPIException 4004.
     */
    public void enable( final EntityBeanObject currentBean,  final JSONArray features) throws Exception {
        handleDependency(currentBean, features);
        try {
            if (!this.isFeaturePresent(features)) {
                final Long entityId = (Long)currentBean.getId();
                SDModule entity = null;
                CustomModuleConstants.CustomEntityType customEntityType = null;
                // A null id means the module is not saved yet, so the entity type is read from the
                // bean's entity_type string.
                if (entityId != null) {
                    entity = SDModuleUtil.getModuleDetails(entityId);
                    customEntityType = entity.getCustomEntityType();
                }
                else {
                    customEntityType = CustomModuleConstants.CustomEntityType.valueOf(currentBean.getString("entity_type").toUpperCase());
                }
                final BidiMap<Long, String> featureMap = SDConfigurationUtil.getFeatureNameMap();
                final Long dependencyFeatureId = (Long)featureMap.getKey((Object)this.name().toLowerCase());
                final JSONObject featureObj = new JSONObject().put("feature", (Object)new JSONObject().put("id", (Object)dependencyFeatureId));
                final EntityBeanObject bean = EntityBeanObject.getNewBeanObject(Entity.getByName("entity_feature"), featureObj);
                // When the module already maps this feature, the bean reuses that mapping id
                // instead of being given a new one.
                if (entity != null && entity.getFeatureMap().containsKey(this.name().toLowerCase())) {
                    bean.setId(entity.getFeatureMap().get(this.name().toLowerCase()).getMappingId());
                }
                // A null supportedModules list accepts every entity type.
                if (this.supportedModules == null || (this.supportedModules != null && this.supportedModules.contains(customEntityType))) {
                    features.put((Object)bean);
                }
            }
        }
        catch (Exception e) {
            SDFeatureEnum.LOGGER.log(Level.SEVERE, "Error while Enabling feature", e);
            throw new SDPAPIException(4004, "Error while Enabling feature");
        }
    }
    
    /**
     * A feature counts as present if any element's nested "feature" object matches by id or by
     * name (case-insensitive). An absent id reads as 0 and is compared as "0". For example,
     * featureId "12" matches {"feature":{"id":12}}. Every element must contain a "feature" object
     * for getJSONObject to succeed.
     */
    private boolean isFeaturePresent( final JSONArray features) {
        for (int i = 0; i < features.length(); ++i) {
            final JSONObject featureJson = features.getJSONObject(i).getJSONObject("feature");
            if (this.getFeatureId().equals(String.valueOf(featureJson.optLong("id")))) {
                return true;
            }
            if (this.name().equalsIgnoreCase(featureJson.optString("name").toUpperCase())) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Each dependency's enable calls handleDependency again, so chains of dependencies are
     * followed. isFeaturePresent keeps a feature from being appended twice.
     */
    private static void updateDependencies( final SDFeatureEnum hook,  final EntityBeanObject currentBean,  final JSONArray features) throws Exception {
        if (SDFeatureEnum.DEPENDENCIES.get(hook) != null) {
            for (final SDFeatureEnum dependency : SDFeatureEnum.DEPENDENCIES.get(hook)) {
                dependency.enable(currentBean, features);
            }
        }
    }
    
    /**
     * Each sub-entity dependency is enabled for the module id, with null passed as the middle
     * argument.
     */
    private static void updateSubEntityDependencies(final SDFeatureEnum hook, final Long entityId, final JSONArray subEntityArray) throws Exception {
        if (SDFeatureEnum.SUB_ENTITY_DEPENDENCIES.get(hook) != null) {
            for (final SDSubEntityEnum dependency : SDFeatureEnum.SUB_ENTITY_DEPENDENCIES.get(hook)) {
                dependency.enable(entityId, null, subEntityArray);
            }
        }
    }
    
    public String getDisplayName() {
        return this.displayName;
    }
    
    public String getDescription() {
        return this.description;
    }
    
    public String getFeatureId() {
        return this.featureId;
    }
    
    public Map<String, ConfigField> getFeatureFieldMap() {
        return this.featureFieldMap;
    }
    
    public void setFeatureFieldMap(final Map<String, ConfigField> featureFieldMap) {
        this.featureFieldMap = featureFieldMap;
    }
    
    public boolean isInternal() {
        return this.isInternal;
    }
    
    public List<CustomModuleConstants.CustomEntityType> getSupportedModules() {
        return this.supportedModules;
    }
    
    /**
     * Returns null for every feature except WORKFLOW, because only WORKFLOW has an entry in
     * DEPENDENCIES.
     */
    public SDFeatureEnum[] getDependentFeatures() {
        return SDFeatureEnum.DEPENDENCIES.get(this);
    }
    
    public boolean isAiFeature() {
        return false;
    }
    
    /**
     * True when this constant appears in any dependency array; for example, PRE_HOOK is true
     * through WORKFLOW, while WORKFLOW itself is false.
     */
    public boolean isDependentInternalFeature() {
        return SDFeatureEnum.DEPENDENCIES.values().stream().anyMatch(dependencies -> Arrays.asList(dependencies).contains(this));
    }
    
    /**
     * Applies only to external requests whose configuration is present and non-empty. Unlike
     * validation, it calls transformField for every config field, internal ones included, and
     * skips internal features and features without config fields.
     */
    public void transformEntityJSON( final EntityBeanObject entityJSON,  final Long moduleId) throws Exception {
        if (APIContext.getAPIRequest() != null && !APIContext.getAPIRequest().isInternalReq && !entityJSON.isNull("configuration") && !entityJSON.optString("configuration").isEmpty()) {
            final JSONObject configJSON = entityJSON.getJSONObject("configuration");
            final Map<String, ConfigField> configFieldMap = this.featureFieldMap;
            if (this.isInternal || configFieldMap == null || configFieldMap.isEmpty()) {
                return;
            }
            for (final String field : configFieldMap.keySet()) {
                final ConfigField fieldConfig = configFieldMap.get(field);
                ConfigurationMetaUtil.transformField(configJSON, fieldConfig, moduleId, configFieldMap);
            }
        }
    }
    
    public boolean isDynamicFeature() {
        return this.isDynamicFeature;
    }
    
    /**
     * Only SUMMARIZATION and SENTIMENTANALYSIS override this; every other feature reports false.
     */
    public boolean isDynamicFeatureEnabled() throws Exception {
        return false;
    }
    
    public void processFeatureConfiguration( final SDFeature feature) throws Exception {
    }
    
    static {
        // The maps and logger are created here, in the same static block that then fills them,
        // after every constant already exists.
        DEPENDENCIES = new HashMap<SDFeatureEnum, SDFeatureEnum[]>();
        SUB_ENTITY_DEPENDENCIES = new HashMap<SDFeatureEnum, SDSubEntityEnum[]>();
        LOGGER = Logger.getLogger(SDFeatureEnum.class.getName());
        // Each constant is looked up in FeatureDefinition by its lower-cased name, so
        // TIMER_ACTION_PRE_RULE queries "timer_action_pre_rule". Any exception is wrapped in
        // RuntimeException, which makes initialization of the enum fail.
        for (final SDFeatureEnum feature : values()) {
            try {
                final SelectQuery selectQuery = (SelectQuery)new SelectQueryImpl(Table.getTable("FeatureDefinition"));
                selectQuery.addSelectColumn(Column.getColumn("FeatureDefinition", "FEATURE_ID"));
                selectQuery.addSelectColumn(Column.getColumn("FeatureDefinition", "DISPLAY_NAME"));
                selectQuery.addSelectColumn(Column.getColumn("FeatureDefinition", "DESCRIPTION"));
                selectQuery.addSelectColumn(Column.getColumn("FeatureDefinition", "CONFIGURATIONS"));
                selectQuery.addSelectColumn(Column.getColumn("FeatureDefinition", "IS_DYNAMIC_FEATURE"));
                selectQuery.setCriteria(new Criteria(Column.getColumn("FeatureDefinition", "NAME"), (Object)feature.name().toLowerCase(), 0));
                final DataObject dobj = DataAccessUtil.getInstance().get(selectQuery);
                final Row r = dobj.getFirstRow("FeatureDefinition");
                feature.displayName = r.getString("DISPLAY_NAME");
                feature.description = r.getString("DESCRIPTION");
                feature.featureId = r.getLong("FEATURE_ID").toString();
                feature.isDynamicFeature = r.getBoolean("IS_DYNAMIC_FEATURE");
                // A null CONFIGURATIONS column leaves defaultConfigJSON null, so filling an empty
                // configuration then produces an empty object.
                feature.defaultConfigJSON = ((r.get("CONFIGURATIONS") != null) ? new JSONObject(r.get("CONFIGURATIONS").toString()) : null);
                feature.setFeatureFieldMap(ConfigurationMetaUtil.getFeatureConfigFieldMap(feature.name().toLowerCase()));
            }
            catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        // Enabling WORKFLOW appends these ten features to the same features array through
        // updateDependencies.
        SDFeatureEnum.DEPENDENCIES.put(SDFeatureEnum.WORKFLOW, new SDFeatureEnum[] { SDFeatureEnum.PRE_HOOK, SDFeatureEnum.POST_HOOK, SDFeatureEnum.CUSTOM_FUNCTION, SDFeatureEnum.SIMPLE_TIMERS, SDFeatureEnum.FLOW_BUILDER, SDFeatureEnum.TIMER_ACTION, SDFeatureEnum.PRE_RULE, SDFeatureEnum.POST_RULE, SDFeatureEnum.TIMER_ACTION_PRE_RULE, SDFeatureEnum.TIMER_ACTION_POST_RULE });
        // Enabling SIMPLE_TIMERS also enables the SCHEDULED_TIMER sub-entity for the module.
        SDFeatureEnum.SUB_ENTITY_DEPENDENCIES.put(SDFeatureEnum.SIMPLE_TIMERS, new SDSubEntityEnum[] { SDSubEntityEnum.SCHEDULED_TIMER });
    }
}
