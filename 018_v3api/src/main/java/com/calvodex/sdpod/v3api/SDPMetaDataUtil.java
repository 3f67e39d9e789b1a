package com.calvodex.sdpod.v3api;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.EntityHandler;
import com.calvodex.sdpod.v3api.handlerimpl.PreDefaultEntityHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SDPMetaDataUtil {

    private static final Logger LOGGER = Logger.getLogger(SDPMetaDataUtil.class.getName());

    /**
     * Callers must pass a table and column present in the metadata, because neither lookup result
     * is checked for null before use.
     */
    public static boolean isNullable(String tableName, String colName) throws Exception {
        TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(tableName);
        ColumnDefinition colDef = tableDef.getColumnDefinitionByName(colName);
        return colDef.isNullable();
    }

    // Returns the column of the given table that refers Resources, if the mapping table also refers Resources
    public static String getColumnThatRefersResources(String tableName, String refEntityMappingTable) throws Exception {
        // Returns a value only when Resources is a master table of tableName and Resources also
        // has a foreign key to refEntityMappingTable. The result is tableName's own column that
        // refers to Resources.
        List tables = MetaDataUtil.getMasterTableNames(tableName);

        if (tables.contains("Resources")) {
            String colNameInResourcesTable = getReferringColumnName("Resources", refEntityMappingTable);
            if (colNameInResourcesTable != null) {
                return getReferringColumnName("Resources", tableName);
            }
        }
        return null;
    }
    
    
   /**
     * Returns the local column name of the first foreign key between the given tables.
     * @param parentTable
     * @param childTable
     * @return columnName
     */
    public static String getReferringColumnName(String parentTable, String childTable) throws Exception {
        return getReferringColumnName(parentTable, childTable, null);
    }

    
    /**
     * Returns the local column name of the first foreign key between the given tables.
     * Falls back to the entity's handler when no foreign key is defined.
     * @param parentTable
     * @param childTable
     * @param entity
     * @return columnName
     */
    public static String getReferringColumnName(String parentTable, String childTable, Entity entity) throws Exception {
        List<ForeignKeyDefinition> foreignKeys = MetaDataUtil.getForeignKeys(parentTable,childTable);
        // A null list means the metadata defines no foreign key at all, so only a
        // PreDefaultEntityHandler can supply the column. An empty list is handled below and also
        // yields null.
        if(foreignKeys == null) {
            if(entity != null) {
                EntityHandler handler = (EntityHandler) entity.getHandlerInstance();
                if(handler instanceof PreDefaultEntityHandler) {
                    return ((PreDefaultEntityHandler)handler).getParentColumnName(EntityFields.getIdentifierField(entity), parentTable, childTable);
                }
            }
            return null;
        }
        
        if(!foreignKeys.isEmpty()){
            // Only the first foreign key and its first column are read, so a composite key gives
            // just its first local column.
            List<ForeignKeyColumnDefinition> columnDefinitions = foreignKeys.get(0).getForeignKeyColumns();
            if(!columnDefinitions.isEmpty()){
                return columnDefinitions.get(0).getLocalColumnDefinition().getColumnName();
            }
        }
        return null;
    }
    
    /**
     * Constructs a SelectQuery on the given tables.
     * @param tables list of tables to be joined
     * @return SelectQuery constructed table.
     * @throws Exception 
     */
    @Deprecated
    public static SelectQuery getSelectQueryWithoutSelectColumns(List tables) throws Exception {
        return getSelectQuery(null, tables, null, true);
    }
    
    
    /**
     * Constructs a SelectQuery on the given tables.
     * @param entity the Entity object for which the tables have to be added. Can be null
     * @param tables list of tables to be joined
     * @return SelectQuery constructed table.
     * @throws Exception 
     */
    public static SelectQuery getSelectQueryWithoutSelectColumns(Entity entity, List tables) throws Exception {
        return getSelectQuery(entity, tables, null, true);
    }
    
    /**
     * Constructs a SelectQuery on the given tables.
     * @param entity the Entity object for which the tables have to be added
     * @param tables list of tables to be joined
     * @param criteria the criteria to be applied to the select query
     * @return SelectQuery constructed table.
     * @throws Exception 
     */
    public static SelectQuery getSelectQueryWithSelectColumns(Entity entity, List tables, Criteria criteria) throws Exception {
        return getSelectQuery(entity, tables, criteria, false);
    }
    
    private static SelectQuery getSelectQuery(Entity entity, List allTables, Criteria criteria, boolean removeSelectColumns) throws Exception {
        // Works on a copy, so the caller's list is never reordered or shortened.
        List allTables1 = new ArrayList();
        allTables1.addAll(allTables);
        List tablesWithoutFK = new ArrayList();
        // Only dynamic entities with more than one table are screened. All other tables go to
        // QueryConstructor unchanged.
        if(entity != null && entity.isDynamicEntity() && allTables.size() > 1) {
            for(int i =0; i< allTables.size();i++) {
                String table = (String) allTables.get(i);
                // Each table is checked against every other table still in the list. A table that
                // passes is re-added at the end. For [A,B,C] where only B has no suitable key, B
                // is dropped and the list ends as [A,C]. When every table passes, the loop rotates
                // the list back to its original order.
                allTables1.remove(table);
                if(QueryConstructor.getSuitableFK(allTables1, table) == null) {
                    tablesWithoutFK.add(table);
                }
                else {
                    allTables1.add(table);
                }
            }
        }
        
        boolean[] isLeftJoins = new boolean[allTables1.size()];
        // Every join is a left join, so rows of the first table survive even when a joined table
        // has no matching row.
        Arrays.fill(isLeftJoins, true);
        SelectQuery query = QueryConstructor.get(allTables1, isLeftJoins, criteria);
        if(!tablesWithoutFK.isEmpty()) {
            addTablesToQuery(entity, query, tablesWithoutFK);
        }
        if(removeSelectColumns) {
            // Stripping runs after addTablesToQuery, so the "*" columns added there are removed as
            // well.
            query = removeSelectColumns(query);
        }
        return query;
    }
    
    // Joins tables that have no suitable foreign key on the entity's identifier column
    private static void addTablesToQuery(Entity entity, SelectQuery query, List tables) {
        // The entity is non-null here, because tablesWithoutFK is only filled when an entity was
        // given.
        Field idField = entity.getIdentifierField();
        String primaryTableName = idField.getTableName();
        String primaryColumnName = idField.getColumnName();
        for(int i=0; i < tables.size(); i++) {
            String table  = (String) tables.get(i);
            // Both sides use the identifier column's name, so every table joined here must have a
            // column with that exact name.
            Join join = new Join(primaryTableName, table, new String[]{primaryColumnName}, new String[]{primaryColumnName}, 1);
            query.addJoin(join);
            query.addSelectColumn(Column.getColumn(table, "*"));
        }
    }
    
    /**
     * It will get a select query after removing all the SelectColumn. This is useful if you want to append something to the SelectQuery using append. It will construct a SelectQuery for
     * the given personality name.
     * @param entity the entity that corresponds to the personality
     * @param personalityName the personality name
     * @return SelectQuery after removing the select columns
     */
    public static SelectQuery getSelectQueryWithoutSelectColumns(Entity entity, String personalityName) throws DataAccessException {
        Criteria crit = null;
        SelectQuery query = QueryConstructor.getForPersonality(personalityName, crit);
        query = removeSelectColumns(query);
        return query;
    }
    
    
    /**
     * Removes the select columns from the select query
     * @param query SelectQuery
     * @return SelectQuery after removing select columns
     */
    public static SelectQuery removeSelectColumns(SelectQuery query) {
        // The given query is modified in place, and that same instance is returned.
        List<Column> selectCols = query.getSelectColumns();
        for(Column col : selectCols) {
            query.removeSelectColumn(col);
        }
        return query;
    }
    
    /**
     * Gets the child table names within the data object
     * @param dobj the DataObject
     * @param parentTable the name of the parent table
     * @return list of child table names
     * @throws Exception 
     */
    public static List<String> getChildTableNamesInDO(DataObject dobj, String parentTable) throws Exception {
        List<String> tables = new ArrayList<String>();
        List<String> tablesInDO = dobj.getTableNames();
        for(String table : tablesInDO) {
            // A table counts as a child when the metadata has at least one foreign key from
            // parentTable to it. Null and empty results both exclude it.
            List<ForeignKeyDefinition> foreignKeys = MetaDataUtil.getForeignKeys(parentTable, table);
            if(foreignKeys != null && foreignKeys.size() > 0) {
                tables.add(table);
            }
        }
        return tables;
    }

    
    /**
     * Only a type named "date" matches, ignoring case, so types such as datetime or timestamp
     * return false. Any lookup failure is logged and also returns false.
     */
    public static boolean isDateInDBColumn(Field field) {
        boolean isDate = false;
        try {
            TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(field.getTableName());
            ColumnDefinition colDef = tableDef.getColumnDefinitionByName(field.getColumnName());
            String dataType = colDef.getDataType();
            return dataType.equalsIgnoreCase("date");

        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
        }
        return isDate;
    }
}
