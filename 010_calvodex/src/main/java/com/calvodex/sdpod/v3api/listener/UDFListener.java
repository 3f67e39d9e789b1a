/*
 * Keeps the physical storage of user-defined fields in step with the field records that the entity
 * API adds, updates and deletes. Before an add, beforeDBEvent picks the field's table and derives
 * or validates a column name. It then creates the column, with any foreign key and copies in the
 * agent's extra tables, and writes table_name and column_name back onto the bean. Before an update
 * or delete it checks feature usage and stashes the modules to reload. After the write,
 * afterDBEvent updates field counts, drops columns on delete, notifies the ZR integration and
 * reloads module metadata; bulk adds and deletes defer the count update to bulkCompletionEvent
 * through the request's "category" transient value.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.common.util.CustomModuleConstants.CustomFieldType;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldAgent;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldConstants;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.DynamicMetaDataUtil;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.zrmeinteg.sdputils.ZRUDFHandler;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class UDFListener implements EntityListener {
	
	private static final Logger LOGGER = Logger.getLogger(UDFListener.class.getName());

    @Override
    public void beforeDBEvent(EntityEvent event) throws Exception {
        EventType type = event.getType();
        // A delete carries the field only in the read-only old bean, so that bean supplies the
        // field type and category for every branch below.
        EntityBeanObject udfBean = (type == EventType.DELETE) ? event.old_ro_beanobj :event.new_beanobj;
        String fieldTypeStr = udfBean.getString("field_type");
        CustomFieldType fieldType = CustomFieldType.getFieldType(fieldTypeStr);
        EntityBeanObject categoryBean = udfBean.getEntityBeanObject("category");
        String categoryName = categoryBean.getString("name");
        if(type == EventType.ADD) {
            boolean saveAsText = false;
            // A partial category bean is replaced by the full entity_category bean and put back on
            // the field bean, because the helpers below read "category" from udfBean again.
            if (categoryBean.isPartialObject()) {
                Long catId = categoryBean.getId();
                categoryBean = SDPAPIUtil.getEntityBeanObject("entity_category", catId);
                udfBean.put("category", categoryBean);
            }
            // Only a selectable field with neither reference_entity nor refer_field can be stored
            // as plain text, and the category decides whether it is; the flag steers both the
            // column prefix and the column data type.
            if (fieldType.isSelectable() && udfBean.isNull("reference_entity") && udfBean.isNull("refer_field")) {
                saveAsText = AdditionalFieldUtil.saveSelectableValueAsText(categoryName);
            }
            // The category agent supplies the table, the column data type, the extra tables and
            // the foreign key constraint used in the steps below.
            AdditionalFieldAgent udfAgent = AdditionalFieldUtil.getCategoryInstance(categoryName);
            String udfTable = udfAgent.getUDFTable(udfBean);
            // Stored before the column name is chosen because getNextFreeColumnName looks up the
            // table definition from table_name.
            udfBean.put("table_name", udfTable);
            String columnName;
            // Categories with internal API names get a generated numbered slot such as UDF_CHAR3.
            // Other categories derive the column from the field's API name, e.g. "cost" becomes
            // "COST", or "COST_" followed by the current helpdesk when the agent asks for the
            // suffix.
            if (AdditionalFieldUtil.isInternalAPIName(categoryName)) {
                columnName = getNextFreeColumnName(udfBean, fieldType, saveAsText);
            }else{
                StringBuilder c = new StringBuilder(udfBean.getString("name").toUpperCase());
                if (udfAgent.isHelpDeskIDAppendInColumnName(udfBean)) {
                    c.append("_").append(MDHThreadLocal.getHelpdesk());
                }
                columnName = c.toString();
                // A clash on the derived name is reported as the entity's "unique" error on the
                // name field, before any column has been created.
                if (isColumnNameAlreadyExists(udfBean, columnName)) {
                    LOGGER.log(Level.INFO,"There is already a column named: {0} with same api name for the given category: {1}",new Object[]{columnName,categoryName});
                    throw new SDPAPIException(event.getEntity().getErrorCode("unique").intValue(), List.of("name"));
                }
            }
            // The column is created before the field row itself is written. The extra tables below
            // get the same column name with forExtraTable set, so only this main-table call
            // records the agent's constraint on the bean.
            addDynamicColumn(udfTable, columnName, udfBean, fieldType, saveAsText, false);
            udfBean.put("column_name", columnName);
            List<String> extraTableList = udfAgent.getExtraTablesForColumnCreation(udfBean);
            if (!extraTableList.isEmpty()) {
                for (String table : extraTableList) {
                    addDynamicColumn(MDHSettings.getInstance().getDynamicTableName(table), columnName, udfBean, fieldType, saveAsText, true);
                }
            }
            // Pairs each key of the attribute config, in the JSON object's key iteration order,
            // with the next name from ADDITIONAL_ATTRIBUTES_COLUMNS; the loop stops when either
            // runs out, so keys beyond the list length get no column_name.
            if (!udfBean.isNull("options_additional_attribute_config")) {
                JSONObject additionalAttributes = udfBean.getJSONObject("options_additional_attribute_config");
                Iterator<String> iterator = additionalAttributes.keys();
                Iterator<String> columnIterator = AdditionalFieldConstants.ADDITIONAL_ATTRIBUTES_COLUMNS.iterator();
                while (iterator.hasNext() && columnIterator.hasNext()) {
                    String attribute = iterator.next();
                    String attrColumnName = columnIterator.next();
                    additionalAttributes.getJSONObject(attribute).put("column_name", attrColumnName);
                }
            }
        }
        // Modules to reload are gathered before the write and handed to afterDBEvent through the
        // "entity_names" transient value; an empty list sets nothing, so afterDBEvent then reloads
        // nothing.
        if(type == EventType.DELETE || type == EventType.UPDATE){
            checkFieldUsageInFeatures(event, categoryName);
            List<String> entityNames = AdditionalFieldUtil.getModulesToReload(AdditionalFieldUtil::isModuleAllowedToReload, udfBean.getId());
            if(!entityNames.isEmpty()){
                event.request.setTransientValue("entity_names",entityNames);
            }
        }
    }

    /**
     * Acts only on deletes. A config value of FALSE means the field belongs to one module, so only
     * that module is checked, and nothing is checked if the module no longer lists a field of that
     * name. Any other value, including null, checks every module mapped to the field in
     * EntityFieldMapping; the check itself is delegated to
     * AdditionalFieldUtil.checkFieldUsageInFeature.
     */
    private void checkFieldUsageInFeatures(EntityEvent event, String categoryName) throws Exception {
        if(!EventType.DELETE.equals(event.getType())){
            return;
        }
        EntityBeanObject fieldObj = event.old_ro_beanobj;
        Boolean isFieldShareable = (Boolean) AdditionalFieldUtil.getConfig(categoryName, "field_shareable");
        String fieldName = fieldObj.getString("name");
        if (Boolean.FALSE.equals(isFieldShareable)) {
            Long entityId = CustomModuleUtil.getEntityIDForField(fieldObj.getId());
            com.calvodex.servicedesk.v3api.entity.SDModule sdModule = SDModuleUtil.getModuleDetails(entityId);
            Field field = EntityFields.getFieldByName(sdModule, fieldName);
            if(field == null){
                return;
            }
            AdditionalFieldUtil.checkFieldUsageInFeature(sdModule, fieldName);
        } else {
            SelectQuery sql = new SelectQueryImpl(Table.getTable("EntityFieldMapping"));
            sql.addSelectColumn(Column.getColumn("EntityFieldMapping", "MAPPING_ID"));
            sql.addSelectColumn(Column.getColumn("EntityFieldMapping", "ENTITY_ID"));
            sql.setCriteria(new Criteria(Column.getColumn("EntityFieldMapping", "FIELD_ID"), fieldObj.getId(), 0));
            DataObject dObj = DataAccessUtil.getInstance().get(sql);
            Iterator<Row> iterator = dObj.getRows("EntityFieldMapping");
            while (iterator.hasNext()) {
                Row row = iterator.next();
                com.calvodex.servicedesk.v3api.entity.SDModule sdModule = SDModuleUtil.getModuleDetails(row.getLong("ENTITY_ID"));
                AdditionalFieldUtil.checkFieldUsageInFeature(sdModule, fieldName);
            }
        }
    }

    /**
     * Returns true when ColumnAliases already holds this exact COLUMNNAME for the field's
     * category. For a non-shareable field that names a module, the search is narrowed through
     * EntityFieldMapping to that module, so the same name can recur in other modules.
     */
    private boolean isColumnNameAlreadyExists(EntityBeanObject udfBean, String columnName) throws Exception {
        EntityBeanObject categoryBean = udfBean.getEntityBeanObject("category");
        String categoryName = categoryBean.getString("name");
        AdditionalFieldAgent udfAgent = AdditionalFieldUtil.getCategoryInstance(categoryName);
        EntityBeanObject categoryConfigBean = udfAgent.getCategoryConfigBean(udfBean);
        SelectQuery query = new SelectQueryImpl(Table.getTable("ColumnAliases"));
        query.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNALIASESID"));
        query.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNNAME"));
        Criteria crit = new Criteria(Column.getColumn("ColumnAliases", "CATEGORY_ID"), categoryBean.getId(), 0);
        crit = crit.and(new Criteria(Column.getColumn("ColumnAliases", "COLUMNNAME"), columnName, 0));
        if (!(Boolean) AdditionalFieldUtil.getConfig(categoryName, "field_shareable") && !udfBean.isNull("module")) {
            // fields that are not shareable are checked only within the given module
            query.addJoin(new Join("ColumnAliases", "EntityFieldMapping", new String[]{"COLUMNALIASESID"},
                    new String[]{"FIELD_ID"}, 1));
            crit = crit.and(new Criteria(Column.getColumn("EntityFieldMapping", "ENTITY_ID"),
                    udfBean.getEntityBeanObject("module").getId(), 0));
        }
        query.setCriteria(crit);
        DataObject dob;
        // A category config with a portal value is searched through the current data access;
        // otherwise the query runs across all helpdesks' data, so names used by any helpdesk
        // count.
        if (!categoryConfigBean.isNull("portal")) {
            dob = DataAccessUtil.getInstance().get(query);
        } else {
            dob = MDHSettings.getInstance().getAllHelpdeskData(query);
        }
        // Both the table's presence in the result and at least one COLUMNNAME value are required
        // for true.
        return dob.containsTable("ColumnAliases") && dob.get("ColumnAliases","COLUMNNAME").hasNext();
    }

    /**
     * Finds the lowest numbered free slot for the field's column prefix: a selectable field stored
     * as text uses UDF_CHAR and any other type uses its type's column name. Names in use are the
     * table's existing columns starting with the prefix plus the category's ColumnAliases names
     * filtered against it, read newest alias first.
     */
    private String getNextFreeColumnName(EntityBeanObject udfBean, CustomFieldType fieldType, Boolean saveAsText) throws Exception {
        String partialColName = fieldType.isSelectable() && saveAsText ? "UDF_CHAR" : fieldType.getColumnName();
        EntityBeanObject categoryBean = udfBean.getEntityBeanObject("category");
        String categoryName = categoryBean.getString("name");
        AdditionalFieldAgent udfAgent = AdditionalFieldUtil.getCategoryInstance(categoryName);
        EntityBeanObject categoryConfigBean = udfAgent.getCategoryConfigBean(udfBean);
        String tableName = udfBean.getString("table_name");
        TableDefinition tableDefinition = MetaDataUtil.getTableDefinitionByName(tableName);
        List<String> columnNames = tableDefinition.getColumnNames();
        Set<String> inUseColumns = new HashSet<>();
        // columns in use are those already in the table plus those mapped in ColumnAliases for this category
        SelectQuery query = new SelectQueryImpl(Table.getTable("ColumnAliases"));
        query.addSelectColumn(Column.getColumn("ColumnAliases","*"));
        Criteria crit = new Criteria(Column.getColumn("ColumnAliases", "CATEGORY_ID"), categoryBean.getId(), 0);
        crit = crit.and(new Criteria(Column.getColumn("ColumnAliases","COLUMNNAME"),partialColName,10));
        query.setCriteria(crit);
        SortColumn sortCol = new SortColumn(Column.getColumn("ColumnAliases","COLUMNALIASESID"), false);
        query.addSortColumn(sortCol);
        DataObject dob = null;
        // Same portal rule as isColumnNameAlreadyExists: without a portal value, aliases from
        // every helpdesk are treated as taken.
        if (!categoryConfigBean.isNull("portal")) {
            dob = DataAccessUtil.getInstance().get(query);
        } else {
            dob = MDHSettings.getInstance().getAllHelpdeskData(query);
        }
        for(String name:columnNames){
            if(name.startsWith(partialColName)){
                inUseColumns.add(name);
            }
        }
        if (dob.containsTable("ColumnAliases")) {
            Iterator<String> iter = dob.get("ColumnAliases", "COLUMNNAME");
            while (iter.hasNext()) {
                String obj = iter.next();
                inUseColumns.add(obj);
            }
        }
        // Tries prefix1, prefix2 and so on. With n names in use at most n of the first n+1
        // candidates can be taken, so the bound iterate <= colSize always ends on a free name.
        // E.g. with UDF_CHAR1 and UDF_CHAR2 in use, 1 and 2 are taken, iterate reaches 3 > 2 and
        // UDF_CHAR3 is returned; with nothing in use UDF_CHAR1 is returned at once.
        int iterate = 1;
        String columnName = partialColName + iterate;
        int colSize = inUseColumns.size();
        while (iterate <= colSize && inUseColumns.contains(columnName)) {
            iterate++;
            columnName = partialColName + iterate;
        }
        return columnName;
    }

    /**
     * Creates one column whose data type comes from the category agent. For a BIGINT column that
     * holds a reference or a selectable value, it also adds a foreign key to the identifier table
     * of the referenced entity.
     */
    private void addDynamicColumn(String tableName, String columnName, EntityBeanObject udfBean, CustomFieldType fieldType, Boolean saveAsText, boolean forExtraTable) throws Exception {
        String category = udfBean.getEntityBeanObject("category").getString("name");
        AdditionalFieldAgent udfAgent = AdditionalFieldUtil.getCategoryInstance(category);
        String dataType = udfAgent.getColumnDataType(udfBean, fieldType, saveAsText, tableName);
        DynamicMetaDataUtil.addDynamicColumn(tableName, columnName, dataType, -1, null, true);
        if ("BIGINT".equals(dataType) && (!udfBean.isNull("reference_entity") || fieldType.isSelectable())) {
            String refTable, refColumn;

            // Without a reference entity the values point at the category's option entity through
            // its PickListID column.
            if (udfBean.isNull("reference_entity")) {
                String entityName = (String) AdditionalFieldUtil.getConfig(category, "option_entity");
                Entity refEnt = Entity.getByName(entityName);
                refTable = refEnt.getIdentifierField().getTableName();
                refColumn = "PickListID"; //No I18N
                udfBean.put("fk_constraint", "restrict"); //No I18N
            } else {
                Entity refEnt;
                // Attachment fields always reference the attachment entity, whatever
                // reference_entity holds; other fields reference the named entity's identifier
                // field and column.
                if (fieldType == CustomFieldType.ATTACHMENT) {
                    refEnt = Entity.getByName("attachment"); //No I18N
                } else {
                    refEnt = Entity.getByName(udfBean.getEntityBeanObject("reference_entity").optString("name"));
                }
                Field idField = refEnt.getIdentifierField();
                refTable = idField.getTableName();
                refColumn = idField.getColumnName();
            }
            int fkConstraint = udfAgent.getFKConstraint(tableName, udfBean);
            // The agent's constraint code is recorded on the bean as its name from FK_CONSTRAINTS
            // only for the main table; the same code is still used for every table's foreign key.
            if (!forExtraTable) {
                udfBean.put("fk_constraint", AdditionalFieldConstants.FK_CONSTRAINTS.get(fkConstraint)); //No I18N
            }
            DynamicMetaDataUtil.addForeignKey(tableName, refTable, columnName, refColumn, fkConstraint);
        }
    }

    /**
     * For deletes, including marked-as-deleted ones, the field is read from the request's oldBean
     * rather than from a new bean.
     */
    @Override
    public void afterDBEvent(EntityEvent event) throws Exception {
        EventType type = event.getType();
        EntityBeanObject udfBean = (type == EventType.DELETE || type == EventType.MARKED_AS_DELETED) ? event.request.authInfo.oldBean : event.new_beanobj;
        EntityBeanObject categoryBean = udfBean.getEntityBeanObject("category");
        String category = categoryBean.getString("name");
        String tableName = udfBean.getString("table_name");
        String columnName = udfBean.getString("column_name");
        String fieldTypeStr = udfBean.getString("field_type");
        CustomFieldType customFieldType = CustomFieldType.getFieldType(fieldTypeStr);
        AdditionalFieldAgent udfAgent = AdditionalFieldUtil.getCategoryInstance(category);
        if ((type == EventType.ADD || type == EventType.DELETE)) {
            APIRequest apiRequest = event.request;
            // counts are updated per field unless this is a bulk operation
            if (!apiRequest.isBulkOperation()) {
                // In a bulk request only the first field's category id is kept;
                // bulkCompletionEvent then updates the count once for that category.
                udfAgent.updateFieldsCount(udfBean, categoryBean);
            } else if (apiRequest.getTransientValue("category") == null) {
                // category value stored so that bulk counts can be updated @bulkCompletion
                apiRequest.setTransientValue("category", categoryBean.getId());
            }

            if (type == EventType.DELETE) {
                // Attachments are flagged as deleted before the column is dropped, because
                // removeAssociatedAttachments reads the attachment ids from that column.
                if (customFieldType.equals(CustomFieldType.ATTACHMENT)) {
                    removeAssociatedAttachments(udfBean);
                }
                DynamicMetaDataUtil.removeColumn(tableName, columnName);
                // The same column was added to the agent's extra tables on add, so it is removed
                // from each of them too.
                List<String> extraTableList = udfAgent.getExtraTablesForColumnCreation(udfBean);
                if (!extraTableList.isEmpty()) {
                    for (String table : extraTableList) {
                        DynamicMetaDataUtil.removeColumn(MDHSettings.getInstance().getDynamicTableName(table), columnName);
                    }
                }
                SDModuleUtil.deleteOrphanCustomOperations();
            }
        }
        Map<String, FieldDiff> diff = event.differingValues;
        if (!udfBean.getBoolean("is_encrypted") && // encrypted fields are not sent to zr integration
                !customFieldType.equals(CustomFieldType.ATTACHMENT) && // attachment fields are not sent to zr integration
                !customFieldType.equals(CustomFieldType.HTML) && // html fields are not sent to zr integration
                !customFieldType.equals(CustomFieldType.COLOR) && // color fields are not sent to zr integration
                (type == EventType.ADD || type == EventType.DELETE || (diff != null && diff.containsKey("display_name")))) {
            // The operation is chosen in order add, delete, then rename; the enclosing condition
            // guarantees one of them applies.
            String operation = "";
            if (type == EventType.ADD) {
                operation = "add";
            } else if (type == EventType.DELETE) {
                operation = "delete";
            } else if (diff != null && diff.containsKey("display_name")) {
                operation = "rename";
            }

            String referEntityName = null;
            // A selectable field passes the entity its values reference: its reference_entity, or
            // the category's option entity unless the category stores selectable values as text.
            // Other types pass null.
            if (customFieldType.isSelectable()) {
                if (!udfBean.isNull("reference_entity")) {
                    referEntityName = udfBean.getEntityBeanObject("reference_entity").getString("name");
                } else if (!AdditionalFieldUtil.saveSelectableValueAsText(category)) {
                    referEntityName = (String) AdditionalFieldUtil.getConfig(category, "option_entity");
                }
            }
            // Integration failures are logged and swallowed so they do not fail the field
            // operation or skip the module handling below.
            try {
                ZRUDFHandler.getInstance().updateZRAdditionalFields(tableName, columnName, udfBean.getString("display_name"), true, fieldTypeStr, operation, referEntityName, udfBean.getId());
            } catch (Exception exception) {
                LOGGER.log(Level.SEVERE, "Error while calling updateZRAdditionalFields", exception);
            }
        }  //end of zr-integ updation part

        udfAgent.fieldsPostDBOperations(event);

        // The request's input bean decides the reload: an added field tied to a module, unless it
        // is a selectable field without reference_entity, resets that module's metadata when the
        // module may be reloaded.
        EntityBeanObject currentBean = event.request.inputData.getCurrentBeanObject();
        if (EventType.ADD == event.getType() && !currentBean.isNull("module") && // check for non additional_Field based udfs
                (!customFieldType.isSelectable() || !currentBean.isNull("reference_entity"))) {
            String entityName = currentBean.getEntityBeanObject("module").getString("name");
            Entity entity = Entity.getByName(entityName);
            if (AdditionalFieldUtil.isModuleAllowedToReload(entity)) {
                SDModuleUtil.resetSDModule(entityName);
            }
        } else if (event.request.getTransientValue("entity_names") != null &&
                EventType.MARKED_AS_DELETED != event.getType()) {
            // Otherwise the modules gathered in beforeDBEvent are reloaded, except for
            // marked-as-deleted events.
            AdditionalFieldUtil.reloadModules((List)event.request.getTransientValue("entity_names"));
        }
    }

    /**
     * Marks the SDeskAttachment rows referenced from the field's column as deleted in a single
     * update. It builds a subquery over that column, filtered against null, as the derived
     * ATTACHMENTID list instead of loading the rows.
     */
    void removeAssociatedAttachments(EntityBeanObject entityBeanObject) throws Exception {
        String tableName = entityBeanObject.getString("table_name");
        String columnName = entityBeanObject.getString("column_name");
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
        selectQuery.addSelectColumn(Column.getColumn(tableName, columnName));
        selectQuery.setCriteria(new Criteria(Column.getColumn(tableName, columnName), null, 1));
        DerivedColumn derivedColumn = new DerivedColumn("ATTACHMENTID", selectQuery);
        UpdateQuery updateQuery = new UpdateQueryImpl("SDeskAttachment");
        updateQuery.setUpdateColumn("ISDELETED", true);
        updateQuery.setCriteria(new Criteria(Column.getColumn("SDeskAttachment", "ATTACHMENTID"), derivedColumn, 8));
        DataAccessUtil.getInstance().update(updateQuery);
    }

    /**
     * Runs when a bulk add or delete of fields ends. If the API call succeeded it reads the
     * category id stored by afterDBEvent, builds a temporary category bean carrying its name and
     * updates the field count with no field bean.
     */
    @Override
    @ListenerEvents({
            @ListenerEvent(eventType = EventType.ADD, policyType = PolicyType.ALL),
            @ListenerEvent(eventType = EventType.DELETE, policyType = PolicyType.ALL),
    })
    public void bulkCompletionEvent(EntityEvent event) throws Exception {
        APIRequest apiRequest = event.request;
        if (SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
            Long categoryId = (Long) apiRequest.getTransientValue("category");
            String category = CustomModuleUtil.getCategoryName(categoryId);
            EntityBeanObject categoryBean = EntityBeanUtil.getTempObject(Entity.getByName("category"), categoryId);
            categoryBean.put("name", category);
            AdditionalFieldAgent udfAgent = AdditionalFieldUtil.getCategoryInstance(category);
            udfAgent.updateFieldsCount(null, categoryBean);
        }
    }
}
