package com.calvodex.servicedesk.additionalfields;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.calvodex.common.util.CustomModuleConstants.CustomFieldType;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.APICodes;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

/**
 * Additional (user-defined) fields: their settings per category of modules (conf/udf_config.json,
 * a JSON object per category with "general" for the rest), their agents, their ColumnAliases rows as
 * field definitions, and the fields that an entity's field holders hold.
 */
public class AdditionalFieldUtil {

    private static final JSONObject UDF_CONFIG = readConfig();
    private static final Map<String, AdditionalFieldAgent> AGENTS = new LinkedHashMap<>();

    private static JSONObject readConfig() {
        File file = new File(SDDataManager.getInstance().getConfDir() + "udf_config.json");
        try {
            return file.isFile() ? new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)) : new JSONObject();
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read " + file, e);
        }
    }

    /** The category's setting, else the general one; null when neither has it. */
    public static Object getConfig(String category, String key) {
        JSONObject config = UDF_CONFIG.optJSONObject(category);
        if (config == null || !config.has(key)) {
            config = UDF_CONFIG.optJSONObject("general");
        }
        return config == null ? null : config.opt(key);
    }

    /** The category's agent (the class that its "agent" setting names in this package, made with the category), one per category. */
    public static synchronized AdditionalFieldAgent getCategoryInstance(String category) throws Exception {
        AdditionalFieldAgent agent = AGENTS.get(category);
        if (agent == null) {
            String name = (String) getConfig(category, "agent");
            if (name == null) {
                throw new IllegalArgumentException("No additional field agent is set for " + category);
            }
            agent = (AdditionalFieldAgent) Class.forName(AdditionalFieldUtil.class.getPackage().getName() + "." + name).getConstructor(String.class).newInstance(category);
            AGENTS.put(category, agent);
        }
        return agent;
    }

    /** The table of the templates' values of each additional field table of the category, for the entity (its "template_tables" setting). */
    public static Map<String, String> getUDFTableVsTemplateTableMap(String category, String entityName) {
        Map<String, String> tables = new LinkedHashMap<>();
        Object setting = getConfig(category, "template_tables");
        JSONObject map = setting instanceof JSONObject ? ((JSONObject) setting).optJSONObject(entityName) : null;
        if (map != null) {
            map.keySet().forEach(udfTable -> tables.put(udfTable, map.getString(udfTable)));
        }
        return tables;
    }

    /** The id of the state of additional fields of that name (UDFFieldStatus), e.g. published. */
    public static Long getFieldStatusId(String statusName) throws Exception {
        return (Long) DBUtilities.getInstance().getResultObject("UDFFieldStatus", new Criteria(Column.getColumn("UDFFieldStatus", "NAME"), statusName, 0), "STATUSID");
    }

    /** The entity of the options of the fields of a category ({"id": ...}): its "option_entity" setting. */
    public static Entity getOptionEntityByCategory(JSONObject category) throws Exception {
        String name = (String) DBUtilities.getInstance().getResultObject("EntityCategory", new Criteria(Column.getColumn("EntityCategory", "ID"), category.getLong("id"), 0), "INTERNAL_NAME");
        return Entity.getByName((String) getConfig(name, "option_entity"));
    }

    /** The additional fields that the entity's field holders hold and the predicate takes, by name. */
    public static Map<String, Field> getDynamicFields(Entity entity, Predicate predicate) throws Exception {
        Map<String, Field> fields = new LinkedHashMap<>();
        for (Field holder : entity.getFields()) {
            if (holder.isUDFFieldHolder()) {
                for (Field field : UDFValueHandler.getDynamicFields(holder).values()) {
                    if (predicate == null || predicate.test(field)) {
                        fields.put(field.getName(), field);
                    }
                }
            }
        }
        return fields;
    }

    /** The definition of a field from its ColumnAliases row, its settings (MISC_PROPERTIES) merged in. */
    public static JSONObject getFieldJSONFromRow(String module, JSONObject base, Row columnAliasesRow, Row mappingRow) {
        JSONObject field = base == null ? new JSONObject() : base;
        String misc = (String) columnAliasesRow.get("MISC_PROPERTIES");
        if (misc != null && !misc.isEmpty()) {
            JSONObject properties = new JSONObject(misc);
            properties.keySet().forEach(key -> field.put(key, properties.get(key)));
        }
        field.put("name", columnAliasesRow.get("API_NAME"));
        field.put("display_name", columnAliasesRow.get("ALIASNAME"));
        field.put("type", columnAliasesRow.get("FIELD_TYPE"));
        // a field takes its table and column from "relational_mapping" (TABLE.COLUMN)
        field.put("relational_mapping", columnAliasesRow.get("TABLENAME") + "." + columnAliasesRow.get("COLUMNNAME"));
        field.put("column_name", columnAliasesRow.get("COLUMNNAME"));
        field.put("id", columnAliasesRow.get("COLUMNALIASESID"));
        if (Boolean.TRUE.equals(columnAliasesRow.get("TRANSLATED_FIELD"))) {
            // the field whose text is translated (TranslationUtil.changeTranslatedField sets the flag)
            field.put("kind", "translated");
        }
        if (mappingRow != null && mappingRow.get("IS_REMOVABLE") != null) {
            field.put("is_removable", mappingRow.get("IS_REMOVABLE"));
        }
        readOwnColumns(field, columnAliasesRow);
        return field;
    }

    /**
     * The settings that the older form of SDModuleUtil.addFieldAndMapping and a relationship's field
     * (AssociationUtil.createNonUDFFeild) keep in columns of their own: the API type apart from the display type
     * (FIELD_TYPE, e.g. "Pick List"), the referred module by its id, and the flags; MISC_PROPERTIES' value stands.
     */
    private static void readOwnColumns(JSONObject field, Row columnAliasesRow) {
        Object displayType = columnAliasesRow.get("FIELD_TYPE");
        if (columnAliasesRow.get("API_FIELD_TYPE") != null || (displayType != null && !isAPIType(displayType.toString()))) {
            field.put("type", columnAliasesRow.get("API_FIELD_TYPE"));
            field.put("display_type", displayType);
        }
        Object refEntityId = columnAliasesRow.get("REFERENCE_ENTITY_ID");
        if (refEntityId != null && !field.has("entity")) {
            try {
                field.put("entity", DBUtilities.getInstance().getResultObject("EntityDefinition", new Criteria(Column.getColumn("EntityDefinition", "ENTITY_ID"), refEntityId, 0), "API_NAME"));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        for (String column : new String[] {"IDENTIFIER", "LISTVIEW_DEFAULT", "PARTIAL_FIELD", "NULLABLE", "EDITABLE", "READONLY", "FILL_ALLOWED_VALUES", "COLLECTION", "STANDALONE_CRUD"}) {
            if (columnAliasesRow.get(column) != null && !field.has(column.toLowerCase())) {
                field.put(column.toLowerCase(), columnAliasesRow.get(column));
            }
        }
    }

    private static boolean isAPIType(String type) {
        try {
            com.calvodex.sdpod.v3api.entity.FieldType.valueOf(type.toUpperCase());
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /** The additional field of the module that a ColumnAliases row defines, in its holder. */
    public static Field getDynamicField(SDModule module, Field holder, Row columnAliasesRow, Row mappingRow) {
        JSONObject fieldJSON = getFieldJSONFromRow(module.getName(), null, columnAliasesRow, mappingRow);
        return new DynamicField(holder, fieldJSON, (Long) columnAliasesRow.get("COLUMNALIASESID"));
    }

    /** The definitions of the fields mapped to the entity (EntityFieldMapping) in the category. */
    public static JSONArray constructFieldsArray(String entityName, String portal, Long entityId, Long categoryId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("EntityFieldMapping"));
        query.addJoin(new Join("EntityFieldMapping", "ColumnAliases", new String[]{"FIELD_ID"}, new String[]{"COLUMNALIASESID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("EntityFieldMapping", "*"));
        query.addSelectColumn(Column.getColumn("ColumnAliases", "*"));
        Criteria criteria = new Criteria(Column.getColumn("EntityFieldMapping", "ENTITY_ID"), entityId, 0);
        if (categoryId != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("ColumnAliases", "CATEGORY_ID"), categoryId, 0));
        }
        query.setCriteria(criteria);
        DataObject fields = DBUtilities.getInstance().getRows(query);
        JSONArray array = new JSONArray();
        Iterator<?> rows = fields.getRows("ColumnAliases");
        while (rows.hasNext()) {
            Row field = (Row) rows.next();
            Row mapping = fields.getRow("EntityFieldMapping", new Criteria(Column.getColumn("EntityFieldMapping", "FIELD_ID"), field.get("COLUMNALIASESID"), 0));
            array.put(getFieldJSONFromRow(entityName, null, field, mapping));
        }
        return array;
    }

    /**
     * The properties of a CI type's (the template's) attribute as the user imports read them: its fieldName,
     * fieldType, templateId, its pick list's "values" (PicklistValues), and its description and defaultValue, which
     * no column keeps (empty).
     */
    public static JSONObject getAttributeProperties(Long attributeId, Long templateId) throws Exception {
        DataObject attribute = DataAccess.get("Attributes", new Criteria(Column.getColumn("Attributes", "ATTRIBUTEID"), attributeId, 0));
        if (!attribute.containsTable("Attributes")) {
            throw new IllegalArgumentException("No attribute " + attributeId);
        }
        ArrayList<String> values = new ArrayList<>();
        DataObject pickList = DataAccess.get("PicklistValues", new Criteria(Column.getColumn("PicklistValues", "ATTRIBUTEID"), attributeId, 0));
        for (Iterator<?> rows = pickList.getRows("PicklistValues"); rows.hasNext();) {
            values.add((String) ((Row) rows.next()).get("VALUE"));
        }
        JSONObject properties = new JSONObject();
        properties.put("fieldName", attribute.getFirstValue("Attributes", "ATTRIBUTE"));
        properties.put("fieldType", String.valueOf(attribute.getFirstValue("Attributes", "TYPEOFFIELD")));
        properties.put("templateId", templateId);
        properties.put("description", "");
        properties.put("defaultValue", "");
        properties.put("values", (Object) values.toArray(new String[0]));
        return properties;
    }

    /** As updateCIAttribute of the request's parameters "attributeId" and "addPick". */
    public static Long updateCIAttribute(javax.servlet.http.HttpServletRequest request) {
        Map<String, String> attribute = new LinkedHashMap<>();
        attribute.put("attributeId", request.getParameter("attributeId"));
        attribute.put("addPick", request.getParameter("addPick"));
        return updateCIAttribute(attribute);
    }

    /** Adds the value "addPick" to the pick list of the attribute "attributeId": the attribute's id, -1 when it fails. */
    public static Long updateCIAttribute(Map<String, String> attribute) {
        try {
            Long attributeId = Long.valueOf(attribute.get("attributeId"));
            Row value = new Row("PicklistValues");
            value.set("ATTRIBUTEID", attributeId);
            value.set("VALUE", attribute.get("addPick"));
            DataObject pickList = new WritableDataObject();
            pickList.addRow(value);
            DataAccess.add(pickList);
            return attributeId;
        } catch (Exception e) {
            return Long.valueOf(-1);
        }
    }

    /** The options of the field in its option table (FIELD_ID, VALUE_INDEX), those not deleted or all. */
    private static DataObject getOptions(String optionTable, Long fieldId, boolean withDeleted) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn(optionTable, "FIELD_ID"), fieldId, 0);
        if (!withDeleted) {
            criteria = criteria.and(new Criteria(Column.getColumn(optionTable, "IS_DELETED"), Boolean.TRUE, 1));
        }
        return DataAccess.get(optionTable, criteria);
    }

    /** The number of the field's options that are not deleted. */
    public static long getOptionsCountForAField(String optionTable, Long fieldId) throws Exception {
        return Math.max(0, getOptions(optionTable, fieldId, false).size(optionTable));
    }

    /** The place of a new option of the field counted from 1: one past the highest index (VALUE_INDEX, from 0) that its options took. */
    public static int getIndexForOption(String optionTable, Long fieldId) throws Exception {
        int highest = -1;
        for (Iterator<?> rows = getOptions(optionTable, fieldId, true).getRows(optionTable); rows.hasNext();) {
            Object index = ((Row) rows.next()).get("VALUE_INDEX");
            if (index != null) {
                highest = Math.max(highest, ((Number) index).intValue());
            }
        }
        return highest + 2;
    }

    /** The field (udf_field) whose options the request handles, kept for the request's thread as "udf_field_<id>", where an import's validation reads it. */
    public static EntityBeanObject getUdfFieldBean(APIRequest apiRequest, Long fieldId) throws Exception {
        EntityBeanObject field = (EntityBeanObject) APIContext.getThreadLocal().get("udf_field_" + fieldId);
        if (field == null) {
            field = SDPAPIUtil.getEntityBeanObject("udf_field", fieldId);
            APIContext.getThreadLocal().put("udf_field_" + fieldId, field);
        }
        return field;
    }

    /** Refuses adding more options than the category's agent allows for the field's type. */
    public static void checkOptionLimit(String category, String fieldType, Long fieldId, String optionTable, int adding) throws Exception {
        int limit = getCategoryInstance(category).getMaxOptionsAllowedLimit(CustomFieldType.getFieldType(fieldType));
        if (getOptionsCountForAField(optionTable, fieldId) + adding > limit) {
            throw new SDPAPIException(APICodes.CodeEnum.UDF_OPTIONS_LIMIT_EXCEEDED.getCode(), "options");
        }
    }

    /** Moves the field to draft (no options left) or published (its options added), then reloads the modules that hold it. */
    public static void updateStatusAndReloadModule(EntityBeanObject field, boolean toDraft) throws Exception {
        UpdateQuery update = new UpdateQueryImpl("ColumnAliases");
        update.setUpdateColumn("STATUS", getFieldStatusId(toDraft ? "draft" : "published"));
        update.setCriteria(new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), field.getId(), 0));
        DataAccess.update(update);
        for (Iterator<?> rows = DataAccess.get("EntityFieldMapping", new Criteria(Column.getColumn("EntityFieldMapping", "FIELD_ID"), field.getId(), 0)).getRows("EntityFieldMapping"); rows.hasNext();) {
            SDModuleUtil.resetSDModule((Long) ((Row) rows.next()).get("ENTITY_ID"));
        }
    }

    /** Refuses removing a field that the module's rules (WFRule criteria) still name. */
    public static void checkFieldUsageInFeature(SDModule module, String fieldName) throws Exception {
        ArrayList<String> rules = new ArrayList<>();
        for (Iterator<?> rows = DataAccess.get("WFRule", new Criteria(Column.getColumn("WFRule", "MODULEID"), module.getId(), 0)).getRows("WFRule"); rows.hasNext();) {
            Row rule = (Row) rows.next();
            Object criteria = rule.get("CRITERIAJSON");
            if (criteria != null && namesField(new JSONArray(criteria.toString()), fieldName)) {
                rules.add((String) rule.get("NAME"));
            }
        }
        if (!rules.isEmpty()) {
            throw new SDPAPIException("admin.rules.field.used", String.join(", ", rules), APICodes.CodeEnum.UDF_REFERENCE_IN_FEATURE.getCode(), "name");
        }
    }

    private static boolean namesField(JSONArray criteria, String fieldName) {
        for (int i = 0; i < criteria.length(); i++) {
            JSONObject condition = criteria.optJSONObject(i);
            if (condition == null) {
                continue;
            }
            String field = condition.optString("field");
            if (field.equals(fieldName) || field.startsWith(fieldName + ".")) {
                return true;
            }
            if (condition.optJSONArray("children") != null && namesField(condition.getJSONArray("children"), fieldName)) {
                return true;
            }
        }
        return false;
    }

    /** The fields (ColumnAliases) that others refer to (REFERENCE_COLUMN_ID), each with the ids of those that refer to it. */
    public static Map<Long, java.util.List<Long>> getParentVsChildColumnsMap() throws Exception {
        Map<Long, java.util.List<Long>> map = new LinkedHashMap<>();
        Iterator<?> rows = DataAccess.get("ColumnAliases", new Criteria(Column.getColumn("ColumnAliases", "REFERENCE_COLUMN_ID"), null, com.adventnet.ds.query.QueryConstants.NOT_EQUAL)).getRows("ColumnAliases");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            map.computeIfAbsent(row.getLong("REFERENCE_COLUMN_ID"), parent -> new ArrayList<>()).add(row.getLong("COLUMNALIASESID"));
        }
        return map;
    }

    /** Whether the category keeps a selectable field's value as its text rather than its option's id (setting `save_selectable_value_as_text`). */
    public static boolean saveSelectableValueAsText(String category) {
        return Boolean.TRUE.equals(getConfig(category, "save_selectable_value_as_text"));
    }

    /** Whether the category's fields take columns of its own naming (UDF_CHAR1, ...) rather than their API names (setting `internal_api_name`). */
    public static boolean isInternalAPIName(String category) {
        return Boolean.TRUE.equals(getConfig(category, "internal_api_name"));
    }

    /** Whether the entity is a module that is reloaded after its fields change: a module of the service desk (SDModule). */
    public static boolean isModuleAllowedToReload(Entity entity) {
        return entity != null && SDModuleUtil.getModuleDetails(entity.getName()) != null;
    }

    /** The names of the modules that hold the field (EntityFieldMapping) and that the test allows to reload. */
    public static java.util.List<String> getModulesToReload(Predicate<Entity> allowed, Long fieldId) throws Exception {
        java.util.List<String> names = new ArrayList<>();
        for (Iterator<?> rows = DataAccess.get("EntityFieldMapping", new Criteria(Column.getColumn("EntityFieldMapping", "FIELD_ID"), fieldId, 0)).getRows("EntityFieldMapping"); rows.hasNext();) {
            String name = SDModuleUtil.getEntityName((Long) ((Row) rows.next()).get("ENTITY_ID"));
            if (name != null && allowed.test(Entity.getByName(name)) && !names.contains(name)) {
                names.add(name);
            }
        }
        return names;
    }

    /** Reloads the modules. */
    public static void reloadModules(java.util.List<String> names) throws Exception {
        for (String name : names) {
            SDModuleUtil.resetSDModule(name);
        }
    }
}
