package com.calvodex.servicedesk.additionalfields;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.common.util.CustomModuleConstants.CustomFieldType;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handlerimpl.EntityCategoryConfigHandler;
import com.calvodex.servicedesk.v3api.utils.APICodes;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The additional fields' agent of a category that has no agent of its own: its fields' columns go to the table that
 * the module's configuration in the category names (EntityCategoryConfig.CURRENT_TABLE), else to the first of the
 * category's "current_tables" setting; its limits are the category's settings (udf_config.json: "max_options",
 * "max_options_to_select", "max_fields"; none when not set).
 */
public class DefaultUDFAgent implements AdditionalFieldAgent {

    protected final String category;

    public DefaultUDFAgent(String category) {
        this.category = category;
    }

    @Override
    public String getUDFTable(EntityBeanObject udfBean) throws Exception {
        String table = getCategoryConfigBean(udfBean).optString("current_table", null);
        if (table == null && AdditionalFieldUtil.getConfig(category, "current_tables") instanceof JSONArray) {
            table = ((JSONArray) AdditionalFieldUtil.getConfig(category, "current_tables")).optString(0, null);
        }
        if (table == null) {
            throw new IllegalStateException("No table holds the additional fields of " + category);
        }
        return table;
    }

    /** The database type of the field's type; a selectable field's value kept as its text is CHAR. */
    @Override
    public String getColumnDataType(EntityBeanObject fbean, CustomFieldType type, Boolean saveAsText, String tableName) throws Exception {
        return type.isSelectable() && Boolean.TRUE.equals(saveAsText) ? CustomModuleConstants.CustomDataType.CHAR.getDBDataType() : type.getDBDataType();
    }

    /** A display name longer than a field's name may be (250) is refused. */
    @Override
    public void validateDisplayName(EntityBeanObject fBean) throws Exception {
        if (fBean.optString("display_name").length() > 250) {
            throw new SDPAPIException(APICodes.CodeEnum.UDF_DISPLAY_NAME_LENGTH_EXCEEDED.getCode(), "display_name");
        }
    }

    @Override
    public int getMaxOptionsAllowedLimit(CustomFieldType type) {
        return setting("max_options");
    }

    @Override
    public int getMaxOptionsAllowedToSelect(CustomFieldType type) {
        return setting("max_options_to_select");
    }

    /** Each attribute that the field's options have (the field's configuration) must be given when mandatory, and be of its type. */
    @Override
    public void validateAdditionalAttributes(JSONObject attr, JSONObject unformattedAttributes) throws Exception {
        JSONObject given = unformattedAttributes.optJSONObject("additional_attributes");
        for (String name : attr.keySet()) {
            JSONObject config = attr.getJSONObject(name);
            Object value = given == null || given.isNull(name) ? null : given.get(name);
            if (value == null) {
                if (config.optBoolean("mandatory")) {
                    throw new SDPAPIException(APICodes.CodeEnum.OPTIONS_ADDITIONAL_ATTRIBUTE_VALUE_NOT_PROVIDED.getCode(), name);
                }
            } else if ("long".equals(config.optString("type")) ? !(value instanceof Number) : "boolean".equals(config.optString("type")) ? !(value instanceof Boolean) : !(value instanceof String)) {
                throw new SDPAPIException(APICodes.CodeEnum.OPTIONS_ADDITIONAL_ATTRIBUTE_TYPE_MISMATCH.getCode(), name);
            }
        }
    }

    @Override
    public boolean shouldDisplayNameBeUnique(EntityBeanObject udfBean) throws Exception {
        return true;
    }

    /** The field's delete rule (its "fk_constraint", as AdditionalFieldConstants.FK_CONSTRAINTS names them), else restrict. */
    @Override
    public int getFKConstraint(String type, EntityBeanObject fBean) throws Exception {
        return Math.max(0, AdditionalFieldConstants.FK_CONSTRAINTS.indexOf(fBean.optString("fk_constraint")));
    }

    /** The reports keep no columns of their own for a field (their tables are not in this program). */
    @Override
    public boolean isReportEntryNeededForReferEntityField(Long viewId, CustomFieldType type) throws Exception {
        return false;
    }

    @Override
    public List<String> getExtraTablesForColumnCreation(EntityBeanObject fieldEOB) {
        return new ArrayList<>();
    }

    /** The entity that the attribute's values are of ("base_entity"); null for none. */
    @Override
    public String getBaseEntity(JSONObject additionalAttribute) throws Exception {
        return additionalAttribute.optString("base_entity", null);
    }

    /** The configuration of the field's module in the category (EntityCategoryConfig), empty when it has none. */
    @Override
    public EntityBeanObject getCategoryConfigBean(EntityBeanObject additionalField) throws Exception {
        EntityBeanObject config = null;
        if (!additionalField.isNull("module")) {
            config = ((EntityCategoryConfigHandler) Entity.getByName("entity_category_config").getHandlerInstance())
                    .getEntityCategoryConfigBean(additionalField.getEntityBeanObject("category").getId(), additionalField.getEntityBeanObject("module").getId());
        }
        return config == null ? new EntityBeanObject() : config;
    }

    @Override
    public boolean isUniqueField(Map<String, FieldDiff> diffMap, EntityBeanObject additionalField, Entity entity) throws Exception {
        return additionalField.optBoolean("is_unique");
    }

    /** Counts again the fields of each module of the category (EntityCategoryConfig.TOTAL_FIELDS): those not marked to be deleted. */
    @Override
    public void updateFieldsCount(EntityBeanObject additionalField, EntityBeanObject categoryBean) throws Exception {
        Criteria ofCategory = new Criteria(Column.getColumn("ColumnAliases", "CATEGORY_ID"), categoryBean.getId(), 0)
                .and(new Criteria(Column.getColumn("ColumnAliases", "TO_DELETE"), true, 1));
        Iterator<?> configs = DataAccess.get("EntityCategoryConfig", new Criteria(Column.getColumn("EntityCategoryConfig", "CATEGORY_ID"), categoryBean.getId(), 0)).getRows("EntityCategoryConfig");
        while (configs.hasNext()) {
            Row config = (Row) configs.next();
            int count = 0;
            for (Iterator<?> fields = DataAccess.get("ColumnAliases", ofCategory).getRows("ColumnAliases"); fields.hasNext();) {
                Object fieldId = ((Row) fields.next()).get("COLUMNALIASESID");
                if (DataAccess.get("EntityFieldMapping", new Criteria(Column.getColumn("EntityFieldMapping", "FIELD_ID"), fieldId, 0)
                        .and(new Criteria(Column.getColumn("EntityFieldMapping", "ENTITY_ID"), config.get("ENTITY_ID"), 0))).containsTable("EntityFieldMapping")) {
                    count++;
                }
            }
            UpdateQuery update = new UpdateQueryImpl("EntityCategoryConfig");
            update.setUpdateColumn("TOTAL_FIELDS", (long) count);
            update.setCriteria(new Criteria(Column.getColumn("EntityCategoryConfig", "CONFIGID"), config.get("CONFIGID"), 0));
            DataAccess.update(update);
        }
    }

    /** Marks the field to be deleted (ColumnAliases.TO_DELETE). */
    @Override
    public void markAsDelete(EntityBeanObject additionalField, String category) throws Exception {
        UpdateQuery update = new UpdateQueryImpl("ColumnAliases");
        update.setUpdateColumn("TO_DELETE", true);
        update.setCriteria(new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), additionalField.getId(), 0));
        DataAccess.update(update);
    }

    @Override
    public boolean isFieldAllowedToDelete(EntityBeanObject additionalField) throws Exception {
        return true;
    }

    /** Every type of field that takes a column of its own (not the sub forms and sub entities). */
    @Override
    public JSONArray getSupportedFieldTypes(EntityBeanObject additionalAttributes, String category) throws Exception {
        JSONArray types = new JSONArray();
        for (CustomFieldType type : CustomFieldType.values()) {
            if (type != CustomFieldType.SUB_FORM && type != CustomFieldType.SUB_ENTITY) {
                types.put(type.getFieldName());
            }
        }
        return types;
    }

    /** The module's limit in the category (EntityCategoryConfig.MAX_FIELDS), else the category's "max_fields". */
    @Override
    public int getMaxFieldCount(EntityBeanObject additionalField, EntityBeanObject categoryBean) {
        try {
            EntityBeanObject config = additionalField == null ? new EntityBeanObject() : getCategoryConfigBean(additionalField);
            return config.isNull("max_fields") ? setting("max_fields") : config.getInt("max_fields");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** An option's name no longer than the field's type allows. */
    @Override
    public void validateOptionNameLength(EntityBeanObject additionalField, String optionName) throws Exception {
        int max = CustomFieldType.getFieldType(additionalField.getString("field_type")).getMaxLength();
        if (max > 0 && optionName.length() > max) {
            throw new SDPAPIException(APICodes.CodeEnum.MAX_LENGTH_EXCEEDED.getCode(), "name");
        }
    }

    private int setting(String key) {
        Object value = AdditionalFieldUtil.getConfig(category, key);
        return value instanceof Number ? ((Number) value).intValue() : Integer.MAX_VALUE;
    }
}
